/*
 * Paints the game's screens onto a MIDP Canvas: a level intro animation, the map screen with its
 * node graph, slot bar, progress gauge and score, the in-level pause menu with its yes/no
 * confirmation, and the soft-key icons. Which screen and variant is drawn depends on shared static
 * state, mainly LevelManager.levelId, LevelManager.currentState, LevelManager.hud, levelMap,
 * layerTable, inMenu and dialogOpen. The drawing methods also advance their own animation counters
 * (introTick, stateManager.pendingState, effectState, blinkCounter), so each call paints a frame
 * and moves the animation on by one step. All layout is computed from GameCanvas2.canvasWidth,
 * canvasHeight and fontHeight, plus fixed pixel offsets.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The paint helpers take the Graphics passed in and change no screen state except their counters,
 * so the caller decides which helper runs in a given frame.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Only its pendingState is used here, as a frame counter: it is read modulo 6 for two-phase
     * blinking and bouncing, and wrapped to 0 once it passes 100.
     */
    private LevelManager stateManager;
    /**
     * Painted on the map screen: its lines, its content in red, and in slot 1 the level text built
     * from levelMap[currentItem].
     */
    private PagedText menu;
    /**
     * drawMapScreen tests this for null before painting it, but drawIntro paints and ticks it
     * whenever dialogOpen is set, so it must be assigned before the intro runs with a dialog open.
     */
    private PagedText subMenu;
    public static SpriteLoader[] actors;
    public static int phase;
    public static int coinCount;
    public static int frameCount;
    public static int frameCount2;
    public static boolean paused;
    public static Image background;

    /**
     * Selected row of the pause or confirm menu, counted without the title row: 0..3 in the main
     * menu and 0..1 in the confirmation. It is always used as menuIndex + 1 into the item array.
     */
    private byte menuIndex;
    private Image elseIconOk;
    private Image elseIconBack;
    private Image elseIconSelect;
    public static boolean inMenu;
    /**
     * Needs at least 11 rows of {x, y}. Each y is relative: drawing adds 30 + nodeBgY (80 px) to
     * it.
     */
    private int[][] nodePositions;
    /**
     * Selected node, used as an index into nodePositions, levelMap and layerTable, and multiplied
     * by 13 to pick a slot column, so it must be valid for all four.
     */
    private byte currentItem;
    /**
     * Each row holds two counts that are shown as "等级:(a/b)". Column 0 picks the node's dot image
     * and the gauge target, and a positive column 1 makes the slot's bar column visible.
     */
    public static int[][] levelMap;
    /**
     * Per-node value drawn as a number and scaled against the gauge target into the 149 px
     * progress track.
     */
    public static int[] layerTable;
    /**
     * Drawn right-aligned near the top-right corner of the map screen.
     */
    public static int bestScore;

    /**
     * When set on an unfinished node, the gauge remainder pulses in colour and the help prompt
     * stops bobbing.
     */
    private boolean fireHeld2;
    /**
     * While true, drawButtons draws no soft-key icons at all.
     */
    public boolean dirty;
    public static boolean autoPlay;
    public static Image helpKeyImage;
    public static Image helpNumImage;
    public static Image blinkIcon;
    public static Image arrowImage;
    /**
     * confirmOpen switches the pause menu to the yes/no rows. confirmOpen2, blinkStopped and
     * downHeld each force drawButtons to show only the back icon.
     */
    private boolean confirmOpen;
    private boolean confirmOpen2;
    private boolean blinkStopped;
    private boolean downHeld;

    public static Image buttonImage;
    public static Image imgMenu3;
    public Image imgJmPoint;
    /**
     * Counts intro frames. Values 0 and 1 show the first pose, 2 onward the second, and 6 onward
     * add the shaking pair. It is never reset here.
     */
    private int introTick;
    private Image gaugeImage;
    public Image dotImage;
    public Image enemyImg;
    public Image imgJmTile;
    public Image barImage;
    private Image arrowIcon;
    public Image effectImg;
    /**
     * Cycles 0..4 and steps the gauge colour while it pulses.
     */
    private byte effectState;

    /**
     * Vertical offset added to the lower panel, the slot bar and both arrows on the map screen.
     */
    private int autoScrollLimit;

    /**
     * Advances only while the help prompt bobs. The value modulo 4 chooses the frame.
     */
    private byte blinkCounter;
    public static boolean dialogOpen;

    //  关卡开场动画
    private void drawIntro(Graphics g) {
        // With a dialog open, the dialog replaces the animation and introTick does not advance.
        // The skip hint at the end is drawn in both cases.
        if (dialogOpen) {
            this.subMenu.paintLines(g, 4);
            this.subMenu.tick();
        } else {
            // Only level ids 1, 11, 15, 21 and 31 have an intro, drawing one to five copies spaced
            // 8 px apart around the centre. For example, level 21 draws four copies at -12, -4, +4
            // and +12. Any other id draws only the skip hint.
            switch (LevelManager.levelId) {
                case 1:
                    // On ticks 0 and 1 the 23x24 piece is placed with its left edge on the copy's
                    // x. From tick 2 the taller 23x32 piece is shifted left by 11 px to centre it.
                    if (introTick < 2) {
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2, GameCanvas2.canvasHeight / 2 - 24, 0, 145, 23, 24);
                    } else {
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2 - 11, GameCanvas2.canvasHeight / 2 - 12, 0, 113, 23, 32);
                    }
                    // From tick 6 onward two pieces are drawn in the middle. The first is moved by
                    // a fresh random value minus 2 on each axis every frame, so it shakes around
                    // the fixed piece drawn after it. Each level passes its own pair of offsets:
                    // 11/0, 33/22, 55/44, 77/66 and 99/88.
                    if (introTick > 5) {
                        int shakeX = MathUtil.random(5);
                        int shakeY = MathUtil.random(5);
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2 - 11 - 2 + shakeX, GameCanvas2.canvasHeight / 2 - 2 - 2 + shakeY, 0, 11, 23, 11);
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2 - 11, GameCanvas2.canvasHeight / 2 - 2, 0, 0, 23, 11);
                    }
                    break;
                case 11:
                    if (introTick < 2) {
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2 - 4, GameCanvas2.canvasHeight / 2 - 24, 0, 145, 23, 24);
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2 + 4, GameCanvas2.canvasHeight / 2 - 24, 0, 145, 23, 24);
                    } else {
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2 - 11 - 4, GameCanvas2.canvasHeight / 2 - 12, 0, 113, 23, 32);
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2 - 11 + 4, GameCanvas2.canvasHeight / 2 - 12, 0, 113, 23, 32);
                    }
                    if (introTick > 5) {
                        int shakeX = MathUtil.random(5);
                        int shakeY = MathUtil.random(5);
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2 - 11 - 2 + shakeX, GameCanvas2.canvasHeight / 2 - 2 - 2 + shakeY, 0, 33, 23, 11);
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2 - 11, GameCanvas2.canvasHeight / 2 - 2, 0, 22, 23, 11);
                    }
                    break;
                case 15:
                    if (introTick < 2) {
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2 - 8, GameCanvas2.canvasHeight / 2 - 24, 0, 145, 23, 24);
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2, GameCanvas2.canvasHeight / 2 - 24, 0, 145, 23, 24);
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2 + 8, GameCanvas2.canvasHeight / 2 - 24, 0, 145, 23, 24);
                    } else {
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2 - 11 - 8, GameCanvas2.canvasHeight / 2 - 12, 0, 113, 23, 32);
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2 - 11, GameCanvas2.canvasHeight / 2 - 12, 0, 113, 23, 32);
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2 - 11 + 8, GameCanvas2.canvasHeight / 2 - 12, 0, 113, 23, 32);
                    }
                    if (introTick > 5) {
                        int shakeX = MathUtil.random(5);
                        int shakeY = MathUtil.random(5);
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2 - 11 - 2 + shakeX, GameCanvas2.canvasHeight / 2 - 2 - 2 + shakeY, 0, 55, 23, 11);
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2 - 11, GameCanvas2.canvasHeight / 2 - 2, 0, 44, 23, 11);
                    }
                    break;
                case 21:
                    if (introTick < 2) {
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2 - 12, GameCanvas2.canvasHeight / 2 - 24, 0, 145, 23, 24);
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2 - 4, GameCanvas2.canvasHeight / 2 - 24, 0, 145, 23, 24);
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2 + 4, GameCanvas2.canvasHeight / 2 - 24, 0, 145, 23, 24);
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2 + 12, GameCanvas2.canvasHeight / 2 - 24, 0, 145, 23, 24);
                    } else {
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2 - 11 - 12, GameCanvas2.canvasHeight / 2 - 12, 0, 113, 23, 32);
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2 - 11 - 4, GameCanvas2.canvasHeight / 2 - 12, 0, 113, 23, 32);
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2 - 11 + 4, GameCanvas2.canvasHeight / 2 - 12, 0, 113, 23, 32);
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2 - 11 + 12, GameCanvas2.canvasHeight / 2 - 12, 0, 113, 23, 32);
                    }
                    if (introTick > 5) {
                        int shakeX = MathUtil.random(5);
                        int shakeY = MathUtil.random(5);
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2 - 11 - 2 + shakeX, GameCanvas2.canvasHeight / 2 - 2 - 2 + shakeY, 0, 77, 23, 11);
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2 - 11, GameCanvas2.canvasHeight / 2 - 2, 0, 66, 23, 11);
                    }
                    break;
                case 31:
                    if (introTick < 2) {
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2 - 16, GameCanvas2.canvasHeight / 2 - 24, 0, 145, 23, 24);
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2 - 8, GameCanvas2.canvasHeight / 2 - 24, 0, 145, 23, 24);
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2, GameCanvas2.canvasHeight / 2 - 24, 0, 145, 23, 24);
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2 + 8, GameCanvas2.canvasHeight / 2 - 24, 0, 145, 23, 24);
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2 + 16, GameCanvas2.canvasHeight / 2 - 24, 0, 145, 23, 24);
                    } else {
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2 - 11 - 16, GameCanvas2.canvasHeight / 2 - 12, 0, 113, 23, 32);
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2 - 11 - 8, GameCanvas2.canvasHeight / 2 - 12, 0, 113, 23, 32);
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2 - 11, GameCanvas2.canvasHeight / 2 - 12, 0, 113, 23, 32);
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2 - 11 + 8, GameCanvas2.canvasHeight / 2 - 12, 0, 113, 23, 32);
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2 - 11 + 16, GameCanvas2.canvasHeight / 2 - 12, 0, 113, 23, 32);
                    }
                    if (introTick > 5) {
                        int shakeX = MathUtil.random(5);
                        int shakeY = MathUtil.random(5);
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2 - 11 - 2 + shakeX, GameCanvas2.canvasHeight / 2 - 2 - 2 + shakeY, 0, 99, 23, 11);
                        GraphicsUtil.drawImageClip(g, this.imgJmPoint, GameCanvas2.canvasWidth / 2 - 11, GameCanvas2.canvasHeight / 2 - 2, 0, 88, 23, 11);
                    }
                    break;
                default:
                    break;
            }
            // Advanced once per painted frame, so the pose switch happens after 2 frames and the
            // shaking starts after 6.
            introTick++;
        }
        // The hint is drawn one pixel above the bottom font line. The value 17 equals MIDP's
        // Graphics.TOP | Graphics.HCENTER.
        GraphicsUtil.drawText(g, "按右键跳过", GameCanvas2.canvasWidth / 2, GameCanvas2.canvasHeight - GameCanvas2.fontHeight - 1, 0xFFFFFF, 17);
    }

    //  地图主菜单
    private void drawMapScreen(Graphics g) {
        // The +1 lets a partial tile cover the leftover edge. For example, a width of 240 gives 11
        // columns spanning 264 px.
        int tileCount = GameCanvas2.canvasWidth / 24 + 1;
        int rowCount = GameCanvas2.canvasHeight / 24 + 1;
        // Fixed offsets and width passed for the three 48 px strips: 0/0 for the single piece at x
        // 4, 72/0 for the top row, and 120/0 for the first bottom row.
        int tileWidth = 48;
        int tileOffset0 = 0;
        int tileOffset1 = 0;
        int tileOffset4 = 120;
        int tileOffset5 = 0;
        int tileOffset6 = 72;
        int tileOffset7 = 0;

        for (int ty = 0; ty < rowCount; ty++) {
            for (int tx = 0; tx < tileCount; tx++) {
                GraphicsUtil.drawImageClip(g, this.imgJmTile, tx * 24, ty * 24, 48, 0, 24, 24);
            }
        }
        // The top row repeats the 48-wide piece canvasWidth / 48 + 1 times, and the single piece
        // is drawn on top of it afterwards.
        for (int tx = 0; tx < GameCanvas2.canvasWidth / 48 + 1; tx++) {
            GraphicsUtil.drawImageClip(g, this.imgJmTile, tx * 48, 0, tileOffset6, tileOffset7, tileWidth, 24);
        }
        GraphicsUtil.drawImageClip(g, this.imgJmTile, 4, 0, tileOffset0, tileOffset1, tileWidth, 24);

        g.setColor(0xFF);
        GraphicsUtil.drawImageAt(g, this.arrowIcon, GameCanvas2.canvasWidth - 15, 2);

        // For example, on a 240x320 canvas the panel starts at (72, 36) and is 165 wide and 216
        // high.
        drawPanel(g, 72, 32 + 4, GameCanvas2.canvasWidth - 3 - 72, GameCanvas2.canvasHeight - 72 - 32);
        // Node positions are stored relative to the panel, so every node y gets +30 + 50 = 80, and
        // line ends get a further 4 px.
        final int nodeBgY = 50;
        GraphicsUtil.drawImageAt(g, this.enemyImg, 0, 9 + 72);

        g.setColor(0xFF);
        // 节点间的连接线: 0-1, 1-2, 1-3, 1-3, 2-4, 3-5, 3-5, 1-6, 6-7, 6-8, 7-9, 8-10
        g.drawLine(nodePositions[0][0] + 2, nodePositions[0][1] + 30 + 4 + nodeBgY, nodePositions[1][0] - 2 + 4, nodePositions[1][1] + 30 + 4 + nodeBgY);
        // Each line runs from one node's x + 2 to the next node's x - 2 + 4 (also x + 2), at y +
        // 84. That is 4 px into the 9 px dot, so the lines meet the dots near their middle.
        // Repeated pairs draw the same segment twice.
        g.drawLine(nodePositions[1][0] + 2, nodePositions[1][1] + 30 + 4 + nodeBgY, nodePositions[2][0] - 2 + 4, nodePositions[2][1] + 30 + 4 + nodeBgY);
        g.drawLine(nodePositions[1][0] + 2, nodePositions[1][1] + 30 + 4 + nodeBgY, nodePositions[3][0] - 2 + 4, nodePositions[3][1] + 30 + 4 + nodeBgY);
        g.drawLine(nodePositions[1][0] + 2, nodePositions[1][1] + 30 + 4 + nodeBgY, nodePositions[3][0] - 2 + 4, nodePositions[3][1] + 30 + 4 + nodeBgY);
        g.drawLine(nodePositions[2][0] + 2, nodePositions[2][1] + 30 + 4 + nodeBgY, nodePositions[4][0] - 2 + 4, nodePositions[4][1] + 30 + 4 + nodeBgY);
        g.drawLine(nodePositions[3][0] + 2, nodePositions[3][1] + 30 + 4 + nodeBgY, nodePositions[5][0] - 2 + 4, nodePositions[5][1] + 30 + 4 + nodeBgY);
        g.drawLine(nodePositions[3][0] + 2, nodePositions[3][1] + 30 + 4 + nodeBgY, nodePositions[5][0] - 2 + 4, nodePositions[5][1] + 30 + 4 + nodeBgY);
        g.drawLine(nodePositions[1][0] + 2, nodePositions[1][1] + 30 + 4 + nodeBgY, nodePositions[6][0] - 2 + 4, nodePositions[6][1] + 30 + 4 + nodeBgY);
        g.drawLine(nodePositions[6][0] + 2, nodePositions[6][1] + 30 + 4 + nodeBgY, nodePositions[7][0] - 2 + 4, nodePositions[7][1] + 30 + 4 + nodeBgY);
        g.drawLine(nodePositions[6][0] + 2, nodePositions[6][1] + 30 + 4 + nodeBgY, nodePositions[8][0] - 2 + 4, nodePositions[8][1] + 30 + 4 + nodeBgY);
        g.drawLine(nodePositions[7][0] + 2, nodePositions[7][1] + 30 + 4 + nodeBgY, nodePositions[9][0] - 2 + 4, nodePositions[9][1] + 30 + 4 + nodeBgY);
        g.drawLine(nodePositions[8][0] + 2, nodePositions[8][1] + 30 + 4 + nodeBgY, nodePositions[10][0] - 2 + 4, nodePositions[10][1] + 30 + 4 + nodeBgY);

        // Assumes both levelMap and nodePositions have at least 11 rows.
        for (int i = 0; i < 11; i++) { // 11个节点
            // Nodes whose column 0 is positive use the dot at offset 0 (nodes 0 and 6) or offset
            // 27 (all others). The remaining nodes use offset 9, except the blinking case below.
            if (levelMap[i][0] > 0) {
                switch (i) {
                    case 0:
                    case 6:
                        GraphicsUtil.drawImageClip(g, this.dotImage, nodePositions[i][0] - 2, nodePositions[i][1] + 30 + nodeBgY, 0, 0, 9, 9);
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        GraphicsUtil.drawImageClip(g, this.dotImage, nodePositions[i][0] - 2, nodePositions[i][1] + 30 + nodeBgY, 27, 0, 9, 9);
                        break;
                }
            } else {
                // On level 1 with the hud at step 0, node 5 cycles through offsets 27, 0 and 9,
                // two counts each, following pendingState % 6.
                if (LevelManager.levelId == 1 && LevelManager.hud.isAtStep(0)) {
                    if (i == 5) {
                        if (this.stateManager.pendingState % 6 < 2) {
                            GraphicsUtil.drawImageClip(g, this.dotImage, nodePositions[i][0] - 2, nodePositions[i][1] + 30 + nodeBgY, 27, 0, 9, 9);
                        } else if (this.stateManager.pendingState % 6 < 4) {
                            GraphicsUtil.drawImageClip(g, this.dotImage, nodePositions[i][0] - 2, nodePositions[i][1] + 30 + nodeBgY, 0, 0, 9, 9);
                        } else {
                            GraphicsUtil.drawImageClip(g, this.dotImage, nodePositions[i][0] - 2, nodePositions[i][1] + 30 + nodeBgY, 9, 0, 9, 9);
                        }
                    } else {
                        GraphicsUtil.drawImageClip(g, this.dotImage, nodePositions[i][0] - 2, nodePositions[i][1] + 30 + nodeBgY, 9, 0, 9, 9);
                    }
                } else {
                    GraphicsUtil.drawImageClip(g, this.dotImage, nodePositions[i][0] - 2, nodePositions[i][1] + 30 + nodeBgY, 9, 0, 9, 9);
                }

                // The counter goes up once for each node with column 0 <= 0, so its speed depends
                // on how many such nodes there are. For example, three such nodes add 3 per frame.
                // Wrapping at 101 back to 0 keeps it small.
                this.stateManager.pendingState++;
                if (this.stateManager.pendingState > 100) {
                    this.stateManager.pendingState = 0;
                }
            }
        }

        //光标
        GraphicsUtil.drawImageClip(g, this.dotImage, nodePositions[currentItem][0] - 2, nodePositions[currentItem][1] + 30 + nodeBgY, 18, 0, 9, 9);
        this.menu.paintLines(g, 4);
        this.menu.paintContent(g, 0, 0xff0000);
        // For example, levelMap[currentItem] = {2, 5} shows "等级:(2/5)" in orange.
        this.menu.paintString(g, new StringBuffer("等级:(").append(levelMap[currentItem][0]).append("/").append(levelMap[currentItem][1]).append(")").toString(), 1, 0xFFBA00);
        // 0xE1 is 225 and 0xEC is 236, so the panel and the slot bar move together with
        // autoScrollLimit.
        drawPanel(g, 37, 0xE1 + autoScrollLimit, 168, 65);
        GraphicsUtil.drawImageClip(g, this.barImage, 49, 0xEC + autoScrollLimit, 0, 25, 143, 25);

        for (int i = 0; i < levelMap.length; i++) {
            // A pointer arrow bounces 0 or 3 px above slot 5 (x = 50 + 5 * 13 = 115), only on
            // level 1 at hud step 0 while levelMap[5][0] is exactly 1.
            if (LevelManager.levelId == 1 && LevelManager.hud.isAtStep(0) && i == 5 && levelMap[i][0] == 1) {
                int arrowFrame = 0;
                switch (this.stateManager.pendingState % 6) {
                    case 0:
                    case 1:
                    case 2:
                        arrowFrame = 0;
                        break;
                    case 3:
                    case 4:
                    case 5:
                        arrowFrame = 3;
                        break;
                }
                GraphicsUtil.drawImageAt(g, this.arrowImage, 50 + i * 13, arrowFrame + 0xE0 + autoScrollLimit);
            }
        }
        // Slot i copies its own 13 px column of barImage to x 49 + 13i, so the 143 px bar has room
        // for 11 slots.
        for (int i = 0; i < levelMap.length; i++) {
            if (levelMap[i][1] > 0) {
                GraphicsUtil.drawImageClip(g, this.barImage, 49 + i * 13, 0xEC + autoScrollLimit, i * 13, 0, 13, 25);
            }
        }
        // A second arrow, drawn with rotation code 2, marks the selected slot below the bar.
        GraphicsUtil.drawImageRotated(g, this.arrowImage, 50 + currentItem * 13, 263 + autoScrollLimit, (byte) 2);

        // Two bottom rows are drawn at y 272 (0x110) and y 296 (0x128), each covering the width in
        // 48 px steps.
        for (int i = 0; i < GameCanvas2.canvasWidth / 48 + 1; i++) {
            GraphicsUtil.drawImageClip(g, this.imgJmTile, i * 48, 0x110, tileOffset4, tileOffset5, tileWidth, 24);
            GraphicsUtil.drawImageClip(g, this.imgJmTile, i * 48, 0x128, 168, 0, 48, 24);
        }

        GraphicsUtil.drawImageAt(g, this.effectImg, 21, 291);
        // On a node whose column 0 does not exceed column 1, a held fire key pulses the red
        // channel through 0x7F, 0x9F, 0xBF, 0xDF and 0xFF, one step per frame. Otherwise a fixed
        // dark brown is used.
        if (fireHeld2 && levelMap[currentItem][0] <= levelMap[currentItem][1]) {
            switch (effectState) {
                case 0:
                    g.setColor(0x7F4D1E);
                    break;
                case 1:
                    g.setColor(0x9F4D1E);
                    break;
                case 2:
                    g.setColor(0xBF4D1E);
                    break;
                case 3:
                    g.setColor(0xDF4D1E);
                    break;
                case 4:
                    g.setColor(0xFF4D1E);
                    break;
            }
            effectState++;
            if (effectState > 4) {
                effectState = 0;
            }
        } else {
            g.setColor(0x3D1E01);
        }
        int layerBarWidth = 0;
        int layerIdx = 0;
        // The gauge target is 200 + 100 * column 0 while column 0 < column 1. For example, {2, 5}
        // with layerTable 300 gives a target of 400 and a fill of 300 * 149 / 400 = 111 px.
        if (levelMap[currentItem][0] < levelMap[currentItem][1]) {
            layerBarWidth = layerTable[currentItem] * 149 / (200 + levelMap[currentItem][0] * 100);
            GraphicsUtil.drawNumber(g, this.gaugeImage, 200 + levelMap[currentItem][0] * 100, 213, 291, this.gaugeImage.getWidth() / 10, this.gaugeImage.getHeight(), 0, false, 0);
        } else if (levelMap[currentItem][1] <= 0) {
            layerBarWidth = 0;
            GraphicsUtil.drawNumber(g, this.gaugeImage, 0, 213, 291, this.gaugeImage.getWidth() / 10, this.gaugeImage.getHeight(), 0, false, 0);
        } else {
            layerBarWidth = layerTable[currentItem] * 149 / (200 + (levelMap[currentItem][1] - 1) * 100);
            GraphicsUtil.drawNumber(g, this.gaugeImage, 200 + (levelMap[currentItem][1] - 1) * 100, 213, 291, this.gaugeImage.getWidth() / 10, this.gaugeImage.getHeight(), 0, false, 0);
        }
        // The rectangle covers the part of the 149 px track to the right of the progress, starting
        // at x 24. With a fill of 111 px it starts at x 135 and is 38 px wide.
        g.fillRect(24 + layerBarWidth, 293, 149 - layerBarWidth, 7);
        layerIdx = layerTable[currentItem];
        // The current value is drawn at x 206 and the target at x 213, with different alignment
        // arguments, and a separator piece is placed between them.
        GraphicsUtil.drawNumber(g, this.gaugeImage, layerIdx, 206, 291, this.gaugeImage.getWidth() / 10, this.gaugeImage.getHeight(), 1, false, 2);
        GraphicsUtil.drawImageClip(g, this.gaugeImage, 206, 291, 60, 0, 6, 10);

        GraphicsUtil.drawNumber(g, this.gaugeImage, bestScore, GameCanvas2.canvasWidth - 20, 7, this.gaugeImage.getWidth() / 10, this.gaugeImage.getHeight(), 1, false, 2);

        // The selected slot's bar column is repeated on its own at (4, 283).
        GraphicsUtil.drawImageClip(g, this.barImage, 4, 0x11B, currentItem * 13, 0, 13, 25);

        // The help prompt appears only while column 0 is below column 1. When fire is not held,
        // one frame in four (counter % 4 == 3) draws it 1 px lower, which makes it bob.
        if (levelMap[currentItem][0] < levelMap[currentItem][1]) {
            if (fireHeld2) {
                GraphicsUtil.drawImageAt(g, helpNumImage, GameCanvas2.canvasWidth - 73, GameCanvas2.canvasHeight - 37);
                GraphicsUtil.drawImageClip(g, helpKeyImage, GameCanvas2.canvasWidth - 73 + 4, GameCanvas2.canvasHeight - 37 + 1 + 1, 25, 0, 5, 8);
            } else {
                if (blinkCounter % 4 > 2) {
                    GraphicsUtil.drawImageAt(g, helpNumImage, GameCanvas2.canvasWidth - 73, GameCanvas2.canvasHeight - 37);
                    GraphicsUtil.drawImageClip(g, helpKeyImage, GameCanvas2.canvasWidth - 73 + 4, GameCanvas2.canvasHeight - 37 + 1 + 1, 25, 0, 5, 8);
                    blinkCounter++;
                } else {
                    GraphicsUtil.drawImageAt(g, helpNumImage, GameCanvas2.canvasWidth - 73, GameCanvas2.canvasHeight - 37 - 1);
                    GraphicsUtil.drawImageClip(g, helpKeyImage, GameCanvas2.canvasWidth - 73 + 4, GameCanvas2.canvasHeight - 37 + 1, 25, 0, 5, 8);
                    blinkCounter++;
                }
            }
        }
        // The dialog overlay is drawn on the map screen only on level 1. 8947848 is 0x888888.
        if (dialogOpen && LevelManager.levelId == 1 && subMenu != null) {
            subMenu.paintFrame(g, 8947848, 0);
            subMenu.paintLines(g, 4);
        }
    }

    //  关卡内暂停菜单
    private void drawMenu(Graphics g) {
        // Draws only while inMenu is set. The confirmation, when open, takes the place of the main
        // list.
        String[] menuItems;
        if (inMenu) {
            // The confirm panel spans y 119 to 201, with a divider at y 148. Its rows start at y
            // 132 and are spaced 20 px apart, with the title in row 0.
            if (confirmOpen) {
                menuItems = new String[]{"你确定吗？", "是", "否"};
                drawPanel(g, 5, 0x77, GameCanvas2.canvasWidth - 10, 82);
                g.setColor(0x444444);
                g.drawLine(22, 0x94, GameCanvas2.canvasWidth - 22, 0x94);
                for (int i = 0; i < menuItems.length; i++) {
                    drawGlyphs(g, splitChars(menuItems[i]),
                            (GameCanvas2.canvasWidth / 2) - (measureText(menuItems[i]) / 2),
                            0x84 + i * 0x14);
                }
                // The arrow sits left of the centred text of row menuIndex + 1, 4 px clear of it.
                // Its y is 84 + 20 * menuIndex + 70 - height / 4. For example, menuIndex 0 gives
                // 154 - h/4, next to "是" at y 152.
                GraphicsUtil.drawImageAt(g, this.arrowIcon,
                        (GameCanvas2.canvasWidth / 2) - (measureText(menuItems[menuIndex + 1]) / 2) - this.arrowIcon.getWidth() - 4,
                        0x54 + menuIndex * 0x14 - this.arrowIcon.getHeight() / 4 + 70);
                return;
            }
            // The main panel spans y 100 to 220, with a divider at y 129. Its rows start at y 114
            // (0x72), 20 px apart, so "返回" is at 134 and "主菜单" at 194.
            menuItems = new String[]{"菜单", "返回", "设置", "帮助", "主菜单"};
            drawPanel(g, 5, 100, GameCanvas2.canvasWidth - 10, 0x78);
            g.setColor(0x444444);
            g.drawLine(22, 129, GameCanvas2.canvasWidth - 22, 129);
            for (int w = 0; w < menuItems.length; w++) {
                drawGlyphs(g, splitChars(menuItems[w]),
                        (GameCanvas2.canvasWidth / 2) - (measureText(menuItems[w]) / 2),
                        0x72 + w * 0x14);
            }
            // The y is 135 + 20 * menuIndex - height / 4, which keeps the arrow about 1 px below
            // each selectable row's y. For example, menuIndex 3 gives 195 - h/4 beside "主菜单".
            GraphicsUtil.drawImageAt(g, this.arrowIcon,
                    (GameCanvas2.canvasWidth / 2) - (measureText(menuItems[menuIndex + 1]) / 2) - this.arrowIcon.getWidth() - 4,
                    0x54 + menuIndex * 0x14 - arrowIcon.getHeight() / 4 + 51);
            return;
        }
    }

    //  软键图标
    private void drawButtons(Graphics g) {
        // The back-only override is checked before the state switch, so it applies in every state.
        if (!this.dirty) {
            if (this.blinkStopped || this.downHeld || this.confirmOpen2) {
                GraphicsUtil.drawImageAt(g, this.elseIconBack,
                        (GameCanvas2.canvasWidth - this.elseIconBack.getWidth()) - 1,
                        (GameCanvas2.canvasHeight - this.elseIconBack.getHeight()) - 1);
                return;
            }
            // State 2 and any state without a case draw no icons.
            switch (LevelManager.currentState) {
                case 2:
                default:
                    return;
                case 31:
                    // The blink icon in the bottom-right corner needs no menu, no autoPlay and a
                    // hud that exists and is not showing. On level 1 it is also hidden until
                    // levelMap[5][0] exceeds 1.
                    if (!inMenu && !autoPlay) {
                        if (LevelManager.hud != null && !LevelManager.hud.isShowing()) {
                            if (!(LevelManager.levelId == 1 && levelMap[5][0] <= 1)) {
                                GraphicsUtil.drawImageAt(g, this.blinkIcon,
                                        GameCanvas2.canvasWidth - this.blinkIcon.getWidth() - 1,
                                        GameCanvas2.canvasHeight - this.blinkIcon.getHeight() - 1);
                            }
                        }
                    }
                    // In the menu, select goes bottom-left and back goes bottom-right, and the OK
                    // icon is skipped.
                    if (inMenu) {
                        GraphicsUtil.drawImageAt(g, this.elseIconSelect, 1, GameCanvas2.canvasHeight - this.elseIconSelect.getHeight() - 1);
                        GraphicsUtil.drawImageAt(g, this.elseIconBack,
                                (GameCanvas2.canvasWidth - this.elseIconBack.getWidth()) - 1,
                                (GameCanvas2.canvasHeight - this.elseIconBack.getHeight()) - 1);
                        return;
                    }
                    // Here hud is read without the null test used above, so state 31 needs
                    // LevelManager.hud to be set.
                    if (!LevelManager.hud.isShowing()) {
                        GraphicsUtil.drawImageAt(g, this.elseIconOk, 1, GameCanvas2.canvasHeight - this.elseIconOk.getHeight() - 1);
                    }
                    return;
                case 32:
                    // The bouncing arrow is placed from blinkIcon's size, centred on where that
                    // icon sits in state 31, and rises 3 px in the second half of each
                    // pendingState % 6 cycle. This state only wraps pendingState above 100 and
                    // never advances it.
                    if (LevelManager.levelId == 1 && LevelManager.hud.isAtStep(0)) {
                        if (levelMap[5][0] > 1) {
                            int arrowOffsetY = 0;
                            switch (this.stateManager.pendingState % 6) {
                                case 0:
                                case 1:
                                case 2:
                                    arrowOffsetY = 0;
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                    arrowOffsetY = 3;
                                    break;
                            }
                            // The anchor 0 passed to Graphics.drawImage is treated by MIDP as TOP
                            // | LEFT, which matches the corner arithmetic used for the icons.
                            g.drawImage(this.arrowImage,
                                    GameCanvas2.canvasWidth - this.blinkIcon.getWidth() / 2 - this.arrowImage.getWidth() / 2 - 1,
                                    (GameCanvas2.canvasHeight - this.blinkIcon.getHeight()) - this.arrowImage.getHeight() - 3 - arrowOffsetY, 0);
                        }
                        g.drawImage(this.elseIconBack,
                                (GameCanvas2.canvasWidth - this.elseIconBack.getWidth()) - 1,
                                (GameCanvas2.canvasHeight - this.elseIconBack.getHeight()) - 1, 0);
                        if (this.stateManager.pendingState > 100) {
                            this.stateManager.pendingState = 0;
                            return;
                        }
                        return;
                    }
                    g.drawImage(this.elseIconBack,
                            (GameCanvas2.canvasWidth - this.elseIconBack.getWidth()) - 1,
                            (GameCanvas2.canvasHeight - this.elseIconBack.getHeight()) - 1, 0);
                    return;
                // State 33 always shows only the back icon.
                case 33:
                    g.drawImage(this.elseIconBack,
                            (GameCanvas2.canvasWidth - this.elseIconBack.getWidth()) - 1,
                            (GameCanvas2.canvasHeight - this.elseIconBack.getHeight()) - 1, 0);
                    return;
            }
        }
    }
}
