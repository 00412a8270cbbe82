/*
 * A collectible item that hovers at a map position, bobs and animates, then applies its effect
 * when the hero's bounds overlap it, and may afterwards play a short light-column effect.
 * loadInfoTable must run before setup, since setup cuts each item's message out of the shared
 * static table by its "[n]" key. setup picks the sprite (loading it lazily into a shared
 * GameCanvas slot), sizes one frame and calls setActive(true). draw is then called once per frame;
 * it renders, advances every animation counter and handles pickup. The popup moves from hovering
 * to the light column (or skips it for types 11 and 12) and ends through setActive(false).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemPopup
{
    /**
     * itemType selects the sprite, the message key and the pickup effect. mode 0 draws fixed
     * cells, while mode 1 cycles through every cell; only type 15 uses mode 1.
     */
    private byte itemType, mode;
    /**
     * These are the sprite's top-left corner in map coordinates. Every draw and hit test converts
     * them with LevelManager.offsetFromCameraX and offsetFromCameraY.
     */
    private int x, y;
    private Image image;
    /**
     * width is one frame, the sheet width divided by frameCount. height is the full sheet height.
     */
    private int width, height;
    private String text;
    /**
     * frame is the current cell index, kept in 0 to frameCount-1 by draw's wrap.
     */
    private int frame;
    /**
     * counter is read only as counter % 4, to pick one of four 9-pixel cells.
     */
    private int counter;
    /**
     * tick has two uses. While hovering it alternates 0 and 1 to pace frame changes; in the light
     * column it is the step index 0 to 9.
     */
    private int tick;
    private int frameCount;
    /**
     * value is the amount from setup. For types 11 to 15 it is appended to the message, and it is
     * the amount added on pickup.
     */
    private int value;
    private boolean hovering;
    private boolean active;
    private int bobTick;

    /**
     * The table is shared by all popups. It is null until loadInfoTable succeeds and again after
     * releaseInfoTable.
     */
    private static String infoTable;

    public final static void loadInfoTable()
    {
        // On failure the stack trace is printed and infoTable keeps its previous value.
        try {
            infoTable = ResourceArchive.readUnicodeText("/info_item.bmt");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final static void releaseInfoTable()
    {
        infoTable = null;
    }

    /**
     * Every call resets the animation state and message, so one popup object can be reused for
     * successive items.
     */
    public final void setup(byte type, int amount, int posX, int posY)
    {
        itemType = type;
        mode = 0;
        // Frame count defaults to 2 and mode to 0. Only type 15 switches to mode 1 with 4 frames.
        frameCount = 2;
        value = amount;
        frame = 0;
        tick = 0;
        text = "";

        switch (itemType) {
            case 0:
                // Each sprite is cached in its own static GameCanvas slot, so it is loaded once
                // and then shared by every popup of that type.
                if (GameCanvas.itemImage0 == null)
                    GameCanvas.itemImage0 = GameCanvas.loadImageFile("res_item.bmi", "item_niekongcao");
                image = GameCanvas.itemImage0;
                text = Utils.substringBetween(infoTable, "[0]", "!!", 0);
                break;
            case 1:
                if (GameCanvas.itemImage1 == null)
                    GameCanvas.itemImage1 = GameCanvas.loadImageFile("res_item.bmi", "item_longyusuipian");
                image = GameCanvas.itemImage1;
                text = Utils.substringBetween(infoTable, "[1]", "!!", 0);
                break;
            case 2:
                if (GameCanvas.itemImage2 == null)
                    GameCanvas.itemImage2 = GameCanvas.loadImageFile("res_item.bmi", "item_lengjiajing");
                image = GameCanvas.itemImage2;
                text = Utils.substringBetween(infoTable, "[2]", "!!", 0);
                break;
            case 3:
                if (GameCanvas.itemImage3 == null)
                    GameCanvas.itemImage3 = GameCanvas.loadImageFile("res_item.bmi", "item_linglongxiangbao");
                image = GameCanvas.itemImage3;
                text = Utils.substringBetween(infoTable, "[3]", "!!", 0);
                break;
            case 4:
                if (GameCanvas.itemImage4 == null)
                    GameCanvas.itemImage4 = GameCanvas.loadImageFile("res_item.bmi", "item_jineshi");
                image = GameCanvas.itemImage4;
                text = Utils.substringBetween(infoTable, "[4]", "!!", 0);
                break;
            case 5:
                if (GameCanvas.itemImage5 == null)
                    GameCanvas.itemImage5 = GameCanvas.loadImageFile("res_item.bmi", "item_fulongdaofa");
                image = GameCanvas.itemImage5;
                text = Utils.substringBetween(infoTable, "[5]", "!!", 0);
                break;
            case 6:
                if (GameCanvas.itemImage6 == null)
                    GameCanvas.itemImage6 = GameCanvas.loadImageFile("res_item.bmi", "item_lingdan");
                image = GameCanvas.itemImage6;
                text = Utils.substringBetween(infoTable, "[6]", "!!", 0);
                break;
            case 7:
                if (GameCanvas.itemImage7 == null)
                    GameCanvas.itemImage7 = GameCanvas.loadImageFile("res_item.bmi", "item_shiyuezhan");
                image = GameCanvas.itemImage7;
                text = Utils.substringBetween(infoTable, "[7]", "!!", 0);
                break;
            case 8:
                if (GameCanvas.itemImage8 == null)
                    GameCanvas.itemImage8 = GameCanvas.loadImageFile("res_item.bmi", "item_shijiaolong");
                image = GameCanvas.itemImage8;
                text = Utils.substringBetween(infoTable, "[8]", "!!", 0);
                break;
            case 9:
                if (GameCanvas.itemImage9 == null)
                    GameCanvas.itemImage9 = GameCanvas.loadImageFile("res_item.bmi", "item_langtaotian");
                image = GameCanvas.itemImage9;
                text = Utils.substringBetween(infoTable, "[9]", "!!", 0);
                break;
            case 10:
                if (GameCanvas.itemImage10 == null)
                    GameCanvas.itemImage10 = GameCanvas.loadImageFile("res_item.bmi", "item_nitiandao");
                image = GameCanvas.itemImage10;
                text = Utils.substringBetween(infoTable, "[10]", "!!", 0);
                break;
            case 11:
                if (GameCanvas.itemImage11 == null)
                    GameCanvas.itemImage11 = GameCanvas.loadImageFile("res_item.bmi", "item_baozi");
                image = GameCanvas.itemImage11;
                // Types 11 to 15 append value and a unit character to the looked-up message, so
                // the text built here uses the amount passed to setup.
                text = (Utils.substringBetween(infoTable, "[11]", "!!", 0)) + value + "点";
                break;
            case 12:
                if (GameCanvas.itemImage12 == null)
                    GameCanvas.itemImage12 = GameCanvas.loadImageFile("res_item.bmi", "item_renshen");
                image = GameCanvas.itemImage12;
                text = (Utils.substringBetween(infoTable, "[12]", "!!", 0)) + value + "点";
                break;
            case 13:
                if (GameCanvas.itemImage13 == null)
                    GameCanvas.itemImage13 = GameCanvas.loadImageFile("res_item.bmi", "item_jiuziputi");
                image = GameCanvas.itemImage13;
                text = (Utils.substringBetween(infoTable, "[13]", "!!", 0)) + value + "点";
                break;
            case 14:
                if (GameCanvas.itemImage14 == null)
                    GameCanvas.itemImage14 = GameCanvas.loadImageFile("res_item.bmi", "item_qiannianlingzhi");
                image = GameCanvas.itemImage14;
                text = (Utils.substringBetween(infoTable, "[14]", "!!", 0)) + value + "点";
                break;
            case 15:
                if (GameCanvas.itemImage15 == null)
                    GameCanvas.itemImage15 = GameCanvas.loadImageFile("res_item.bmi", "item_yuanqiji");
                image = GameCanvas.itemImage15;
                text = (Utils.substringBetween(infoTable, "[15]", "!!", 0)) + value + "点";
                mode = 1;
                frameCount = 4;
                break;
        }

        // One frame is an equal slice of the horizontal strip; a 64-pixel-wide sheet with
        // frameCount 2 gives width 32.
        width = image.getWidth() / frameCount;
        height = image.getHeight();

        // Centres the sprite on posX and puts its top one and a half heights above posY. For
        // height 20, y is posY minus 30; integer division makes height 21 give the same 30.
        x = posX - width / 2;
        y = posY - (height / 2 * 3);

        // setActive(true) also sets hovering true, which starts the hover-and-collide phase on the
        // next draw.
        setActive(true);
    }

    /**
     * hovering is set in both directions. Activating starts the hover phase, and deactivating
     * leaves hovering true, so the next draw() runs the hover branch. With image null that branch
     * draws no sprite.
     */
    public final void setActive(boolean state)
    {
        active = state;
        hovering = true;

        if (!state) {
            text = null;
            image = null;
        }
    }

    public final boolean isActive()
    {
        return active;
    }

    public final void draw(Graphics g)
    {
        // hovering true means the hover-and-collide phase. hovering false means the light-column
        // phase that follows a pickup.
        if (hovering) {
            int hoverOffset = 0;

            // Ten-frame bob cycle rising 0 to 5 pixels and back. bobTick is wrapped below, so it
            // stays in 0 to 9.
            switch (bobTick) {
                case 0: hoverOffset = 0; break;
                case 1: hoverOffset = 1; break;
                case 2: hoverOffset = 2; break;
                case 3: hoverOffset = 3; break;
                case 4: hoverOffset = 4; break;
                case 5: hoverOffset = 5; break;
                case 6: hoverOffset = 4; break;
                case 7: hoverOffset = 3; break;
                case 8: hoverOffset = 2; break;
                case 9: hoverOffset = 1; break;
            }

            GraphicsUtil.drawImageClip(g, null,
                    LevelManager.offsetFromCameraX(x) + width / 2 - 4,
                    LevelManager.offsetFromCameraY(y) - height,
                    counter % 4 * 9, 0, 9, 24);

            // counter and bobTick advance once per hovering draw, before the sprite is drawn for
            // this frame.
            counter++;
            bobTick++;

            if (bobTick > 9)
                bobTick = 0;

            // Both modes move frame on every second draw. tick goes 0 to 1 on one draw, and on the
            // next draw it advances frame and returns to 0.
            switch (mode) {
                case 0:
                    // In mode 0, cell 1 is drawn on every draw; while frame is 0, cell 0 is drawn
                    // first underneath it at the same spot.
                    if (frame == 0) {
                        GraphicsUtil.drawImageClip(g, image,
                                LevelManager.offsetFromCameraX(x),
                                LevelManager.offsetFromCameraY(y) - hoverOffset,
                                0, 0, width, height);
                    }

                    GraphicsUtil.drawImageClip(g, image,
                            LevelManager.offsetFromCameraX(x),
                            LevelManager.offsetFromCameraY(y) - hoverOffset,
                            width, 0, width, height);

                    if (tick == 1) {
                        frame++;

                        if (frame > frameCount - 1)
                            frame = 0;

                        tick = 0;
                    } else {
                        tick++;
                    }
                    break;
                case 1:
                    // Mode 1 reads cell frame * width; with 4 frames 16 wide, frame 3 reads from
                    // source column 48. A full cycle takes eight draws.
                    GraphicsUtil.drawImageClip(g, image,
                            LevelManager.offsetFromCameraX(x),
                            LevelManager.offsetFromCameraY(y) - hoverOffset,
                            frame * width, 0, width, height);

                    if (tick == 1) {
                        frame++;

                        if (frame > frameCount - 1)
                            frame = 0;

                        tick = 0;
                    } else {
                        tick++;
                    }
                    break;
            }

            // The item rectangle is in map coordinates. Its right and bottom edges are x + width
            // and y + height.
            int targetLeft = x;
            int targetRight = x + width;
            int targetTop = y;
            int targetBottom = y + height;

            // The hero's bounds are compared against the item rectangle after offsetFromCamera
            // conversion. Each comparison is inclusive, so touching edges already count as a
            // pickup.
            if (LevelManager.hero.getBoundLeft() <= LevelManager.offsetFromCameraX(targetRight) &&
                    LevelManager.hero.getBoundRight() >= LevelManager.offsetFromCameraX(targetLeft) &&
                    LevelManager.hero.getBoundTop() <= LevelManager.offsetFromCameraY(targetBottom) &&
                    LevelManager.hero.getBoundBottom() >= LevelManager.offsetFromCameraY(targetTop)) {

                // Every case that returns sets hovering false without calling setActive(false). The
                // popup stays active and image stays set while the light column plays. Types 11
                // and 12 break instead and fall through to the shared pickup handling below.
                switch (itemType) {
                    case 0:
                        // Types 0 and 6 set both itemLevels flags and set the upgradeProgress entry
                        // to 200, so itemLevels must have at least 7 rows.
                        GameCanvas.itemLevels[0][0] = 1;
                        GameCanvas.itemLevels[0][1] = 1;
                        GameCanvas.upgradeProgress[0] = 200;
                        GameCanvas.applySetting(itemType);
                        GameCanvas.setMessage(text);
                        // The cloud goes at the sprite's horizontal centre, one height above its
                        // top and shifted down 10. For x 100, width 32, y 200 and height 20, that
                        // is (116, 190).
                        LevelManager.placeCloud(x + (targetRight - targetLeft) / 2, y - (targetBottom - targetTop) + 10);
                        hovering = false;
                        return;
                    case 1:
                    case 5:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        GameCanvas.setBlinking(true);

                        // The level is capped at 3. At level 3 the test 3 + 1 <= 3 fails, so the
                        // level, progress and setting stay unchanged, but the message, cloud and
                        // light column still happen.
                        if (GameCanvas.itemLevels[itemType][1] + 1 <= 3) {
                            GameCanvas.itemLevels[itemType][1]++;
                            GameCanvas.upgradeProgress[itemType] = 0;
                            GameCanvas.applySetting(itemType);
                        }

                        GameCanvas.setMessage(text);
                        LevelManager.placeCloud(x + (targetRight - targetLeft) / 2, y - (targetBottom - targetTop) + 10);
                        // Resetting tick starts the light column at step 0. Cases that don't reset
                        // it start from the hover value of tick, which is 0 or 1.
                        tick = 0;
                        hovering = false;
                        return;
                    case 2:
                    case 3:
                    case 4:
                        GameCanvas.setBlinking(true);
                        // Here there is no cap and no applySetting call, so the level rises by one
                        // on every such pickup.
                        GameCanvas.itemLevels[itemType][1]++;
                        GameCanvas.upgradeProgress[itemType] = 0;
                        GameCanvas.setMessage(text);
                        hovering = false;
                        return;
                    case 6:
                        GameCanvas.itemLevels[6][0] = 1;
                        GameCanvas.itemLevels[6][1] = 1;
                        GameCanvas.upgradeProgress[6] = 200;
                        GameCanvas.applySetting(itemType);
                        GameCanvas.setMessage(text);
                        LevelManager.placeCloud(x + (targetRight - targetLeft) / 2, y - (targetBottom - targetTop) + 10);
                        hovering = false;
                        return;
                    case 11:
                        // Heals up to maxHealth as the cap. For example, health 90 plus value
                        // 20 with maxHealth 100 gives 100.
                        if (LevelManager.hero.health + value < LevelManager.hero.maxHealth) {
                            LevelManager.hero.health += value;
                        } else {
                            LevelManager.hero.health = LevelManager.hero.maxHealth;
                        }
                        break;
                    case 12:
                        // value is overwritten, so the energy added is 300 whatever amount setup
                        // received. It is capped at maxEnergy in the same way as health.
                        value = 300;

                        if (LevelManager.hero.energy + value < LevelManager.hero.maxEnergy) {
                            LevelManager.hero.energy += value;
                        } else {
                            LevelManager.hero.energy = LevelManager.hero.maxEnergy;
                        }
                        break;
                    case 13:
                        // Raises the maximum and the current value by the same amount, and the bar
                        // extra by a fifth using integer division: value 50 adds 10, value 7 adds
                        // 1.
                        LevelManager.hero.maxHealth += value;
                        LevelManager.hero.health += value;
                        GameCanvas.healthBarExtra += value / 5;
                        GameCanvas.setMessage(text);
                        hovering = false;
                        return;
                    case 14:
                        LevelManager.hero.maxEnergy += value;
                        LevelManager.hero.energy += value;
                        GameCanvas.energyBarExtra += value / 5;
                        GameCanvas.setMessage(text);
                        hovering = false;
                        return;
                    case 15:
                        // value is added straight to bestScore.
                        GameCanvas.bestScore += value;
                        LevelManager.placeCloud(x + (targetRight - targetLeft) / 2, y - (targetBottom - targetTop) + 10);
                        GameCanvas.setMessage(text);
                        tick = 0;
                        hovering = false;
                        return;
                }

                // This is the shared pickup for the two break cases: apply the setting, show the
                // message and place the cloud, as the returning cases do.
                GameCanvas.applySetting(itemType);
                GameCanvas.setMessage(text);
                LevelManager.placeCloud(x + (targetRight - targetLeft) / 2, y - (targetBottom - targetTop) + 10);
                // Only types 11 and 12 reach here. setActive(false) leaves hovering true, so these
                // skip the light-column phase.
                setActive(false);
            }
        } else {
            g.setColor(0xFFFFFF);

            // Each column is drawn from screen row 0 with height lineHeight, so it ends
            // lineHeightExtra pixels below the sprite's screen top. That is the same amount setup
            // subtracted from posY.
            int lineHeightExtra = height / 2 * 3;
            int lineHeight = LevelManager.offsetFromCameraY(y) + lineHeightExtra;

            // Ten-step light burst centred on the sprite. It widens through steps 1 to 3 and
            // narrows through steps 4 to 8. At step 9 it finishes and deactivates without drawing,
            // and after that hovering is true again.
            switch (tick) {
                // Step 0 draws nothing; it only lets tick advance.
                case 0:
                    break;
                case 1:
                    // Every bar is placed relative to the sprite's horizontal centre on screen,
                    // offsetFromCameraX(x) + width / 2. Each bar is a full-height white strip of
                    // the given width.
                    g.fillRect(LevelManager.offsetFromCameraX(x) - 13 + width / 2, 0, 1, lineHeight);
                    g.fillRect(LevelManager.offsetFromCameraX(x) - 10 + width / 2, 0, 3, lineHeight);
                    g.fillRect(LevelManager.offsetFromCameraX(x) - 3 + width / 2, 0, 6, lineHeight);
                    g.fillRect(LevelManager.offsetFromCameraX(x) + 9 + width / 2, 0, 3, lineHeight);
                    g.fillRect(LevelManager.offsetFromCameraX(x) + 12 + width / 2, 0, 1, lineHeight);
                    break;
                case 2:
                case 3:
                    g.fillRect(LevelManager.offsetFromCameraX(x) - 21 + width / 2, 0, 1, lineHeight);
                    g.fillRect(LevelManager.offsetFromCameraX(x) - 18 + width / 2, 0, 2, lineHeight);
                    g.fillRect(LevelManager.offsetFromCameraX(x) - 13 + width / 2, 0, 5, lineHeight);
                    g.fillRect(LevelManager.offsetFromCameraX(x) - 4 + width / 2, 0, 7, lineHeight);
                    g.fillRect(LevelManager.offsetFromCameraX(x) + 7 + width / 2, 0, 5, lineHeight);
                    g.fillRect(LevelManager.offsetFromCameraX(x) + 15 + width / 2, 0, 2, lineHeight);
                    g.fillRect(LevelManager.offsetFromCameraX(x) + 20 + width / 2, 0, 1, lineHeight);
                    break;
                case 4:
                    g.fillRect(LevelManager.offsetFromCameraX(x) - 13 + width / 2, 0, 1, lineHeight);
                    g.fillRect(LevelManager.offsetFromCameraX(x) - 10 + width / 2, 0, 3, lineHeight);
                    g.fillRect(LevelManager.offsetFromCameraX(x) - 3 + width / 2, 0, 6, lineHeight);
                    g.fillRect(LevelManager.offsetFromCameraX(x) + 9 + width / 2, 0, 3, lineHeight);
                    g.fillRect(LevelManager.offsetFromCameraX(x) + 12 + width / 2, 0, 1, lineHeight);
                    break;
                case 5:
                    g.fillRect(LevelManager.offsetFromCameraX(x) - 6 + width / 2, 0, 1, lineHeight);
                    g.fillRect(LevelManager.offsetFromCameraX(x) - 2 + width / 2, 0, 4, lineHeight);
                    g.fillRect(LevelManager.offsetFromCameraX(x) + 5 + width / 2, 0, 1, lineHeight);
                    break;
                case 6:
                    g.fillRect(LevelManager.offsetFromCameraX(x) - 4 + width / 2, 0, 1, lineHeight);
                    g.fillRect(LevelManager.offsetFromCameraX(x) - 1 + width / 2, 0, 3, lineHeight);
                    g.fillRect(LevelManager.offsetFromCameraX(x) + 4 + width / 2, 0, 1, lineHeight);
                    break;
                case 7:
                    g.fillRect(LevelManager.offsetFromCameraX(x) - 3 + width / 2, 0, 1, lineHeight);
                    g.fillRect(LevelManager.offsetFromCameraX(x) - 1 + width / 2, 0, 1, lineHeight);
                    g.fillRect(LevelManager.offsetFromCameraX(x) + 1 + width / 2, 0, 1, lineHeight);
                    break;
                case 8:
                    g.fillRect(LevelManager.offsetFromCameraX(x) - 1 + width / 2, 0, 3, lineHeight);
                    break;
                case 9:
                    tick = 0;
                    setActive(false);
                    return;
            }

            // The light column moves one step per draw, so from tick 0 the effect lasts ten draws.
            tick++;
        }
    }

    /**
     * Drops the image and text references without changing active or hovering.
     */
    public final void clear()
    {
        image = null;
        text = null;
    }
}
