/*
 * Turns raw key codes into game actions by branching on LevelManager.currentState: numbered
 * screens 2, 3 and 4, the main menu (11), save selection (15 and 16), in-level play (31), the item
 * screen (32) and two dialog states (33 and 34). Nearly everything it touches is static and
 * shared, including LevelManager's hero, hud, orb and actors and this class's own flags, so the
 * method returns nothing and acts only through those fields. Each key is first folded into keyMask
 * and kept in pendingKey. Branches read it, and a final reset clears it unless a branch returned
 * early. Screen changes go through loadState, freeState, runCommand or stateManager.changeState.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * A Canvas that also implements Runnable. Most fields are public static, so each exists once per
 * program and can be reached without an instance. The instance fields hold the cursors and
 * sub-mode flags that handleKey keeps between presses.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int phase;
    public static int coinCount;
    public static int frameCount;
    public static int frameCount2;
    public static boolean paused;
    public static int keyCode;
    public static Image background;
    public static SpriteLoader[] actors;
    public static int[] enemyArray;
    public static int[] cooldowns;
    /**
     * animTable, buildCosts, fireRates, damages and maskTable serve as skill cost tables in
     * handleKey, for keys 0, 7, 9, * and # respectively. An entry is looked up by the skill's
     * level from levelMap and subtracted from hero.fallFrame when the skill fires.
     */
    public static int[] animTable;
    public static int[] bankLevels;
    public static int[] buildCosts;
    public static int[] colorTable;
    public static int[] fireRates;
    public static int[] damages;
    public static int[] maskTable;
    /**
     * Only column 0 of rows 5 to 10 is read here. Rows 6, 7, 8, 9 and 10 hold the level of the
     * skills on keys 0, 7, 9, * and #, and that level indexes the matching cost table. A level of
     * 0 leaves the skill unusable. Row 5 is compared with 0 when the item screen is left during
     * the level 1 tutorial.
     */
    public static int[][] levelMap;
    public static int[] layerTable;

    public static int bestScore;

    /**
     * Cleared when state 33 is closed with -7 and when state 34 returns to the main menu.
     */
    public static boolean autoPlay;
    /**
     * Set when state 33 is closed with -7. While true in state 31, hero control, the -6 and -7
     * shortcuts, the pause menu and the exit prompt all ignore keys; only the hud still receives
     * them.
     */
    public static boolean battleOver;
    public static Image arrowImage;
    public static Image panelImage;
    public static boolean active;
    public static Image buttonImage;
    public static Image imgMenu3;
    public static Image bgImage;
    public static Image imgMenu6;
    public static Image imgMenu7;
    public static Image imageX;
    public static Image imageY;
    public static Image imageZ;
    public static Image abFlag;
    public static Image adValue;
    /**
     * When true in state 31, the keys drive a two-item exit prompt instead of the pause menu and
     * shortcuts.
     */
    public static boolean exitPending;
    public static boolean battleReady;
    /**
     * When true in state 31, the hero ignores keys, but the hud still gets every press and
     * release.
     */
    public static boolean inputLocked;
    public static boolean gameOver;
    /**
     * leftHeld and debugMode mark which way the last idle-state move went. A press in the other
     * direction zeroes cooldown, so a double press only counts when both presses go the same way.
     */
    public static boolean leftHeld;
    public static boolean exitShown;
    public static boolean debugMode;
    /**
     * Chosen on the new-save screen (state 15): -7 leaves it false and loads the existing game,
     * while -6 sets it true and starts at level 1.
     */
    public static boolean netMode;
    /**
     * Shared by states 32, 33 and 34. In 32 it sends keys to subMenu paging, in 33 the first -7
     * only clears it, and in 34 it must be set before any key can return to the main menu.
     */
    public static boolean dialogOpen;
    /**
     * Set to true by -6 and to false by -7 on screen 2, just before both go to state 3.
     */
    public static boolean debugMode2;

    private LevelManager stateManager;
    private SpriteAnimation scene;
    private PagedText menu;
    private PagedText subMenu;
    /**
     * Upper bound for menuIndex in every list handled here: the cursor stays in 0 to animFrame -
     * 1.
     */
    private static int animFrame;
    /**
     * True while the in-level pause menu is open. It blocks hero control and makes up, down and
     * select move and pick within that menu.
     */
    public static boolean inMenu;
    /**
     * One cursor shared by the main menu, the pause menu, its confirm step and the exit prompt.
     * Whatever sets it is expected to leave it in range for the list on screen, and closing the
     * pause menu resets it to 0.
     */
    private byte menuIndex;
    /**
     * When set in state 11 or 31, keys go to applyPendingKey. In state 11 they bypass the normal
     * menu cursor, and in state 31 they also skip the -6 and -7 shortcuts and the pause menu.
     */
    private boolean confirmOpen2;
    /**
     * While true, every key except -5 and 53 is ignored. Either of those clears it and calls
     * resumeMusic before any state handling happens.
     */
    public boolean dirty;

    private int pendingKey;
    /**
     * When set in state 11 or 31, keys are passed on to dispatchMenuKey, ahead of the menu cursor
     * and shortcut handling.
     */
    private boolean blinkStopped;
    /**
     * Set by select on the item screen. While false, each key there resets autoScrollLimit and
     * cursorY.
     */
    private boolean fireHeld2;
    /**
     * When set in state 11, keys scroll and page the menu text instead of moving the menu cursor.
     */
    private boolean downHeld;
    /**
     * Turns the pause menu's select into a two-way choice: index 0 runs command 0, index 1 closes
     * the menu.
     */
    private boolean confirmOpen;

    /**
     * Window for the idle double press. A first press adds 5, and each later hero key event in
     * state 31 takes 1 off. A same-direction press that finds it above 0 counts as a double press.
     */
    private int cooldown;
    /**
     * Collects keyToMask bits for every key seen. handleKey only ever ORs into it.
     */
    private static int keyMask;
    /**
     * Item-screen selection, kept in 0 to 10 by wrapping at both ends and reset to 0 whenever the
     * screen is left with -7.
     */
    private byte currentItem;
    private int autoScrollLimit;
    private int cursorY;
    /**
     * Reset to 0 on every key handled on the item screen while no dialog is open.
     */
    private byte blinkCounter;
    /**
     * Ready flag per skill slot: index 0 for key 7, 1 for key 9, 2 for *, 3 for # and 4 for 0.
     * Using a skill clears its flag, and a cleared flag stops the skill from firing again.
     */
    private boolean[] itemFlags;
    /**
     * When a skill fires, its slot is loaded from itemLimits at the same index.
     */
    private int[] gainedItems;
    private int[] itemLimits;

    /**
     * A key code of 0 counts as no key. Only keyMask is touched, and pendingKey is left at 0.
     */
    public final void handleKey(int key) {
        // The mask is updated before the zero check, so every code, 0 included, goes through
        // keyToMask.
        keyMask |= keyToMask(key);

        this.pendingKey = key;
        if (this.pendingKey != 0) {
            // dirty takes priority over every state: while it is set, nothing else in this method
            // sees the key.
            if (dirty) {
                switch (this.pendingKey) {
                    case -5:
                    case 53: //5键
                        dirty = false;
                        resumeMusic();
                        break;
                }
            }
            else {
                // Each case handles one screen. Cases not listed, such as 30, ignore keys apart
                // from the mask and the final reset.
                switch (LevelManager.currentState) {
                    // Both -6 and -7 go on to state 3; they differ only in the debugMode2 value
                    // set first.
                    case 2:
                        switch (this.pendingKey) {
                            case -6:
                                debugMode2 = true;
                                this.loadState((byte)3);
                                break;

                            case -7:
                                debugMode2 = false;
                                this.loadState((byte)3);
                        }
                        break;

                    case 3:
                        switch (this.pendingKey) {
                            case 53: //5键
                            case -5:
                                // Select is ignored until the scene reports finished, so the
                                // sequence cannot be skipped early.
                                if (scene.finished) {
                                    this.loadState((byte)11);
                                }
                                break;
                        }
                        break;

                    // -7 returns to the main menu. Any other key loads the saved game with false,
                    // overrides levelId with 16 and enters state 30.
                    case 4:
                        switch (this.pendingKey) {
                            case -7:
                                this.loadState((byte)11);
                                break;

                            default:
                                LevelManager.loadGame(false);
                                LevelManager.levelId = 16;
                                this.loadState((byte)30);
                        }
                        break;

                    case 11:
                        // Sub-modes are checked in a fixed order: confirmOpen2, then blinkStopped,
                        // then downHeld. These returns skip the final reset, so pendingKey keeps
                        // the key.
                        if (this.confirmOpen2) {
                            this.applyPendingKey();
                            return;
                        }

                        if (this.blinkStopped) {
                            this.dispatchMenuKey();
                            return;
                        }

                        // Text-view mode: up and down scroll by one line of FontInfo.fontHeight,
                        // left and right turn whole pages, and -7 leaves through command 10.
                        if (this.downHeld) {
                            switch (this.pendingKey) {
                                case -7:
                                    // This inner switch reads the outer state again. Because the
                                    // outer case is 11 at this point, -7 here runs command 10.
                                    switch (LevelManager.currentState) {
                                        case 11:
                                            this.runCommand((byte)10);
                                            return;

                                        case 31:
                                            this.runCommand((byte)11);
                                            return;
                                    }
                                    return;

                                case 50: //2键（上）
                                case -1:
                                    this.menu.scrollUp(FontInfo.fontHeight);
                                    return;

                                case -2:
                                case 56: //8键（下）
                                    this.menu.scrollDown(FontInfo.fontHeight);
                                    return;

                                case 52: //4键（左）
                                case -3:
                                    this.menu.prevPage();
                                    return;

                                case -4:
                                case 54: //6键（右）
                                    this.menu.nextPage();
                                    return;
                            }
                            return;
                        }

                        if (this.blinkStopped || this.downHeld || this.confirmOpen2) {
                            return;
                        }

                        // Normal main-menu handling: up and down move menuIndex inside 0 to
                        // animFrame - 1, and select runs the item under it. With animFrame 6, down
                        // at index 5 stays at 5, which matches the six select cases below.
                        switch (this.pendingKey) {
                            case -1:
                            case 50: //2键（上）
                                if (this.menuIndex > 0) {
                                    --this.menuIndex;
                                }
                                break;

                            case -2:
                            case 56: //8键（下）
                                if (this.menuIndex < animFrame - 1) {
                                    ++this.menuIndex;
                                }
                                break;

                            case -5:
                            case 53: //5键（中）
                                switch (this.menuIndex) {
                                    case 0:
                                        this.runCommand((byte)1);
                                        break;

                                    case 1:
                                        // Item 1 first clears LevelManager.restoring. It then runs
                                        // command 3 only when a record store named "xtSav" exists;
                                        // otherwise it frees state 11 and opens state 15.
                                        LevelManager.restoring = false;
                                        if (LevelManager.storeExists("xtSav")) {
                                            this.runCommand((byte)3);
                                        }
                                        else {
                                            this.freeState((byte)11);
                                            this.loadState((byte)15);
                                        }
                                        break;

                                    case 2:
                                        this.runCommand((byte)5);
                                        break;

                                    case 3:
                                        this.runCommand((byte)6);
                                        break;

                                    case 4:
                                        this.runCommand((byte)7);
                                        break;

                                    case 5:
                                        this.runCommand((byte)99);
                                        break;
                                    default:
                                }
                                break;
                        }
                        break;

                    // Both keys create a new save and clear restoring before entering state 30. -7
                    // also loads the game with false and leaves levelId as loadGame set it, while
                    // -6 sets levelId to 1 directly.
                    case 15:
                        switch (this.pendingKey) {
                            case -7:
                                LevelManager.createNewSave();
                                LevelManager.restoring = false;
                                netMode = false;
                                LevelManager.loadGame(false);

                                this.loadState((byte)30);
                                break;

                            case -6:
                                LevelManager.createNewSave();
                                LevelManager.restoring = false;
                                netMode = true;
                                LevelManager.levelId = 1;

                                this.loadState((byte)30);
                                break;
                        }
                        break;

                    // -7 goes back to the main menu and -6 opens the new-save screen (state 15).
                    case 16:
                        switch (this.pendingKey) {
                            case -7:
                                this.loadState((byte)11);
                                break;

                            case -6:
                                this.loadState((byte)15);
                                break;
                        }
                        break;

                    case 31:
                        // Hero control only runs when input is not locked, no pause menu is open,
                        // the battle is not over, and the hero is active and not in state 97. The
                        // hud calls further down run whether or not this passes.
                        if (!inputLocked
                                && !inMenu
                                && !battleOver
                                && LevelManager.hero.isActive()
                                && LevelManager.hero.state != 97) {
                            // Level 1 tutorial stop: once actor 1 has no health or is inactive,
                            // debris 0 is inactive and hud trigger 0 has fired, the hero stops
                            // moving. Any key other than -7 advances the hud to stage 8 instead.
                            if (LevelManager.levelId == 1
                                    && (LevelManager.actors[1].health == 0 || !LevelManager.actors[1].isActive())
                                    && !LevelManager.debris[0].isActive()
                                    && LevelManager.hud.isTriggered(0)) {
                                if (this.pendingKey != -7) {
                                    LevelManager.hud.enterStage(true, 8);
                                }
                            }
                            else {
                                // First pass over the key: it sets the held-direction flags and
                                // turns the hero. States 8 and 5 block both, and states 11 and 15
                                // to 19 also block turning.
                                switch (this.pendingKey) {
                                    case -4:
                                    case 54: //6键
                                        if (LevelManager.hero.state != 8
                                                && LevelManager.hero.state != 5) {
                                            LevelManager.hero.rightPressed = true;
                                        }
                                    // The right cases above have no break, so 6 and right also
                                    // reach this turn check, while 3 only turns the hero without
                                    // setting rightPressed. Right-hand keys clear the flip and
                                    // left-hand keys set it.
                                    case 51: //3键
                                        if (LevelManager.hero.state != 8
                                                && LevelManager.hero.state != 5
                                                && LevelManager.hero.state != 11
                                                && LevelManager.hero.state != 15
                                                && LevelManager.hero.state != 16
                                                && LevelManager.hero.state != 17
                                                && LevelManager.hero.state != 18
                                                && LevelManager.hero.state != 19
                                                && LevelManager.hero.isFlipped()) {
                                            LevelManager.hero.setFlip(false);
                                        }
                                        break;

                                    case -3:
                                    case 52: //4键
                                        if (LevelManager.hero.state != 8
                                                && LevelManager.hero.state != 5) {
                                            LevelManager.hero.leftPressed = true;
                                        }
                                    // Same fall-through as on the right side: 4 and left set
                                    // leftPressed and then share this flip-setting check with key
                                    // 1.
                                    case 49: //1键
                                        if (LevelManager.hero.state != 8
                                                && LevelManager.hero.state != 5
                                                && LevelManager.hero.state != 11
                                                && LevelManager.hero.state != 15
                                                && LevelManager.hero.state != 16
                                                && LevelManager.hero.state != 17
                                                && LevelManager.hero.state != 18
                                                && LevelManager.hero.state != 19
                                                && !LevelManager.hero.isFlipped()) {
                                            LevelManager.hero.setFlip(true);
                                        }
                                        break;
                                }

                                // Second pass: the actual movement. Each direction has three
                                // parts: a double-press check from idle state 0, an orb launch
                                // from state 2, and a facing update for every other state that is
                                // not 8 or 5.
                                switch (this.pendingKey) {
                                    case -4:
                                    case 54: //6键
                                        if (LevelManager.hero.state != 8
                                                && LevelManager.hero.state != 5) {
                                            // debugMode marks the last idle move as rightward. If
                                            // the previous one was leftward, the window restarts
                                            // from 0.
                                            if (LevelManager.hero.state == 0) {
                                                debugMode = true;
                                                if (leftHeld) {
                                                    leftHeld = false;
                                                    cooldown = 0;
                                                }

                                                // a second press while the counter still runs sets hurtFrame
                                                cooldown += 5;
                                                // Trace: from cooldown 0 the first press makes 5,
                                                // which is below 6, so the hero takes a plain step
                                                // with runTile(4). The decrement further down then
                                                // leaves 4. A second right press makes 4 + 5 = 9, so
                                                // hurtFrame is set, the window is zeroed and both
                                                // direction markers are cleared.
                                                if (cooldown < 6) {
                                                    LevelManager.hero.runTile((byte)4);
                                                    break;
                                                }
                                                cooldown = 0;
                                                LevelManager.hero.hurtFrame = true;

                                                LevelManager.hero.runTile((byte)4);
                                                debugMode = false;
                                                leftHeld = false;
                                                break;
                                            }

                                            // In state 2 with heading 3, the orb is shown at frame
                                            // 1 just beside the hero: 10 px to the right if the
                                            // hero is flipped, 10 px to the left if not, at the
                                            // hero's jumpable height.
                                            if (LevelManager.hero.state == 2 && LevelManager.hero.heading == 3) {
                                                if (LevelManager.hero.isFlipped()) {
                                                    LevelManager.orb.setFlip(true);
                                                    LevelManager.orb.targetX = LevelManager.hero.tickCount + 10;
                                                }
                                                else {
                                                    LevelManager.orb.setFlip(false);
                                                    LevelManager.orb.targetX = LevelManager.hero.tickCount - 10;
                                                }
                                                LevelManager.orb.targetY = LevelManager.hero.jumpable;
                                                LevelManager.orb.setFrame(1);
                                                LevelManager.orb.setVisible(true);
                                                LevelManager.hero.hitsTile((byte)0);
                                                LevelManager.hero.runTile((byte)4);
                                            }
                                            // Reached for all states except 0, 8 and 5. Right sets
                                            // facingRight and clears wasBlocked, and the left
                                            // branch below does the opposite.
                                            LevelManager.hero.facingRight = true;
                                            LevelManager.hero.wasBlocked = false;
                                        }
                                        break;

                                    case -3:
                                    case 52: //4键
                                        if (LevelManager.hero.state != 8
                                                && LevelManager.hero.state != 5) {
                                            // Mirror of the right-hand double press: leftHeld
                                            // marks a leftward move and clears a pending rightward
                                            // window. The same 5 and 6 arithmetic then decides
                                            // between runTile(3) and a double press.
                                            if (LevelManager.hero.state == 0) {
                                                leftHeld = true;
                                                if (debugMode) {
                                                    debugMode = false;
                                                    cooldown = 0;
                                                }

                                                cooldown += 5;
                                                if (cooldown < 6) {
                                                    LevelManager.hero.runTile((byte)3);
                                                    break;
                                                }
                                                cooldown = 0;
                                                LevelManager.hero.hurtFrame = true;

                                                LevelManager.hero.runTile((byte)3);
                                                debugMode = false;
                                                leftHeld = false;
                                                break;
                                            }

                                            // Same orb launch as on the right, but it fires for
                                            // heading 4 and ends with runTile(3).
                                            if (LevelManager.hero.state == 2 && LevelManager.hero.heading == 4) {
                                                if (LevelManager.hero.isFlipped()) {
                                                    LevelManager.orb.setFlip(true);
                                                    LevelManager.orb.targetX = LevelManager.hero.tickCount + 10;
                                                }
                                                else {
                                                    LevelManager.orb.setFlip(false);
                                                    LevelManager.orb.targetX = LevelManager.hero.tickCount - 10;
                                                }
                                                LevelManager.orb.targetY = LevelManager.hero.jumpable;
                                                LevelManager.orb.setFrame(1);
                                                LevelManager.orb.setVisible(true);
                                                LevelManager.hero.hitsTile((byte)0);
                                                LevelManager.hero.runTile((byte)3);
                                            }
                                            LevelManager.hero.facingRight = false;
                                            LevelManager.hero.wasBlocked = true;
                                        }
                                        break;

                                    case -2:
                                    case 56: //8键
                                        // Down only works in states 0 and 1. tileMap.handleAction
                                        // is consulted only then, and hitsTile(4) runs only when
                                        // handleAction returns false.
                                        if (LevelManager.hero.state != 0 && LevelManager.hero.state != 1
                                                || LevelManager.tileMap.handleAction(this.pendingKey)) {
                                            break;
                                        }
                                        LevelManager.hero.hitsTile((byte)4);
                                        break;

                                    case -1:
                                    case 50: //2键
                                        // Keys 2, 1 and 3 switch the hero to states 1, 0 and 2.
                                        // They need the hud to be finished and the hero not to be
                                        // in states 5, 8 or 15 to 19.
                                        if (LevelManager.hero.state != 15
                                                && LevelManager.hero.state != 16
                                                && LevelManager.hero.state != 17
                                                && LevelManager.hero.state != 18
                                                && LevelManager.hero.state != 19
                                                && LevelManager.hero.state != 8
                                                && LevelManager.hero.state != 5
                                                && LevelManager.hud.isFinished()) {
                                            LevelManager.hero.changeState((byte)1);
                                        }
                                        break;

                                    case 49: //1键
                                        if (LevelManager.hero.state != 15
                                                && LevelManager.hero.state != 16
                                                && LevelManager.hero.state != 17
                                                && LevelManager.hero.state != 18
                                                && LevelManager.hero.state != 19
                                                && LevelManager.hero.state != 8
                                                && LevelManager.hero.state != 5
                                                && LevelManager.hud.isFinished()) {
                                            LevelManager.hero.changeState((byte)0);
                                        }
                                        break;

                                    case 51: //3键
                                        if (LevelManager.hero.state != 15
                                                && LevelManager.hero.state != 16
                                                && LevelManager.hero.state != 17
                                                && LevelManager.hero.state != 18
                                                && LevelManager.hero.state != 19
                                                && LevelManager.hero.state != 8
                                                && LevelManager.hero.state != 5
                                                && LevelManager.hud.isFinished()) {
                                            LevelManager.hero.changeState((byte)2);
                                        }
                                        break;
                                }

                                switch (this.pendingKey) {
                                    case -5:
                                    case 53: //5键（中）
                                        // Select can trigger two actions in one press.
                                        // hitsTile(11) needs no state change yet this event and a
                                        // state other than 2. hitsTile(12) additionally runs in
                                        // states 3 or 6 when idleFrame is false.
                                        if (!LevelManager.hero.stateChanged && LevelManager.hero.state != 2) {
                                            LevelManager.hero.hitsTile((byte)11);
                                        }
                                        if (LevelManager.hero.state == 3 || LevelManager.hero.state == 6) {
                                            if (!LevelManager.hero.idleFrame) {
                                                LevelManager.hero.hitsTile((byte)12);
                                            }
                                        }
                                }

                                // Runs for every key that reaches hero control, so the
                                // double-press window lasts four further key events. When it falls
                                // from 1 to 0, hurtFrame is cleared.
                                if (cooldown > 0) {
                                    --cooldown;
                                    if (cooldown == 0) {
                                        LevelManager.hero.hurtFrame = false;
                                    }
                                }

                                // temp records that a skill was paid for, and temp2 holds the key
                                // so the effect stage below can tell which one.
                                boolean temp = false;

                                int temp2 = this.pendingKey;

                                // skill keys: the cost comes off fallFrame and the slot is locked until refreshed
                                if (LevelManager.hero.updateVertical() && (!LevelManager.hero.stateChanged || LevelManager.hero.state == 11)) {
                                    switch (temp2) {
                                        case 35: //#键
                                            // A skill fires only when its level is above 0,
                                            // fallFrame covers the cost, and the slot flag is
                                            // ready. For example, fallFrame 30 and a cost of 12
                                            // leave 18. Firing also sets hero.solid to 1, reloads
                                            // the slot from itemLimits and clears its flag.
                                            if (levelMap[10][0] > 0
                                                    && LevelManager.hero.fallFrame - maskTable[levelMap[10][0]] >= 0
                                                    && itemFlags[3]) {
                                                LevelManager.hero.solid = 1;
                                                LevelManager.hero.fallFrame -= maskTable[levelMap[10][0]];
                                                gainedItems[3] = this.itemLimits[3];
                                                itemFlags[3] = false;
                                                temp = true;
                                                break;
                                            }
                                            // The shortage message depends only on the cost, not
                                            // on the slot flag, so a slot that is still locked
                                            // shows nothing when the cost is covered.
                                            if (LevelManager.hero.fallFrame - maskTable[levelMap[10][0]] < 0) {
                                                setMessage("精力不足");
                                            }
                                            break;

                                        case 42: //*键
                                            if (levelMap[9][0] > 0
                                                    && LevelManager.hero.fallFrame - damages[levelMap[9][0]] >= 0
                                                    && itemFlags[2]) {
                                                LevelManager.hero.solid = 1;
                                                LevelManager.hero.fallFrame -= damages[levelMap[9][0]];
                                                gainedItems[2] = this.itemLimits[2];
                                                itemFlags[2] = false;
                                                temp = true;
                                                break;
                                            }
                                            if (LevelManager.hero.fallFrame - damages[levelMap[9][0]] < 0) {
                                                setMessage("精力不足");
                                            }
                                            break;

                                        case 48: //0键
                                            if (levelMap[6][0] > 0
                                                    && LevelManager.hero.fallFrame - animTable[levelMap[6][0]] >= 0
                                                    && itemFlags[4]) {
                                                LevelManager.hero.solid = 1;
                                                LevelManager.hero.fallFrame -= animTable[levelMap[6][0]];
                                                gainedItems[4] = this.itemLimits[4];
                                                itemFlags[4] = false;
                                                temp = true;
                                                break;
                                            }
                                            if (LevelManager.hero.fallFrame - animTable[levelMap[6][0]] < 0) {
                                                setMessage("精力不足");
                                            }
                                            break;

                                        case 55: //7键
                                            if (levelMap[7][0] > 0
                                                    && LevelManager.hero.fallFrame - buildCosts[levelMap[7][0]] >= 0
                                                    && itemFlags[0]) {
                                                LevelManager.hero.solid = 1;
                                                LevelManager.hero.fallFrame -= buildCosts[levelMap[7][0]];
                                                gainedItems[0] = this.itemLimits[0];
                                                itemFlags[0] = false;
                                                temp = true;
                                                break;
                                            }
                                            if (LevelManager.hero.fallFrame - buildCosts[levelMap[7][0]] < 0) {
                                                setMessage("精力不足");
                                            }
                                            break;

                                        case 57: //9键
                                            if (levelMap[8][0] > 0
                                                    && LevelManager.hero.fallFrame - fireRates[levelMap[8][0]] >= 0
                                                    && itemFlags[1]) {
                                                LevelManager.hero.solid = 1;
                                                LevelManager.hero.fallFrame -= fireRates[levelMap[8][0]];
                                                gainedItems[1] = this.itemLimits[1];
                                                itemFlags[1] = false;
                                                temp = true;
                                                break;
                                            }
                                            if (LevelManager.hero.fallFrame - fireRates[levelMap[8][0]] < 0) {
                                                setMessage("精力不足");
                                            }
                                            break;
                                    }
                                }

                                // Second stage: the effect of the skill just paid for. *, 0 and 9
                                // only start hero animations 17, 15 and 18, while # and 7 spawn
                                // objects and deactivate the hero.
                                if (temp) {
                                    switch (temp2) {
                                        case 35: //#键
                                            LevelManager.hero.hitsTile((byte)0);
                                            // The # skill spawns spark at the hero's position and
                                            // refreshes particles. When slotCount is above 0, it
                                            // marks every active actor with health above 0 as
                                            // ready to interact.
                                            LevelManager.initSprite(LevelManager.spark, LevelManager.hero.tickCount, LevelManager.hero.jumpable, (byte)0, false, true, (byte)0, true);
                                            LevelManager.updateParticles();
                                            if (LevelManager.slotCount > 0) {
                                                for (int i = 0; i < LevelManager.actors.length; ++i) {
                                                    if (LevelManager.actors[i].isActive() && LevelManager.actors[i].health > 0) {
                                                        LevelManager.actors[i].interactReady = true;
                                                    }
                                                }
                                            }
                                            LevelManager.hero.setActive(false);
                                            break;

                                        case 42: //*键
                                            LevelManager.hero.hitsTile((byte)17);
                                            break;

                                        case 48: //0键
                                            LevelManager.hero.hitsTile((byte)15);
                                            break;

                                        case 55: //7键
                                            LevelManager.hero.isFlipped();
                                            LevelManager.orb.setFrame(0);
                                            // The 7 skill shows orb frame 0 above the hero, at
                                            // jumpable minus the hero's height. It then launches
                                            // arrow from the hero's position in the hero's facing
                                            // direction, with the hero's jumpSpeed and
                                            // verticalSpeed.
                                            LevelManager.orb.targetX = LevelManager.hero.tickCount;
                                            LevelManager.orb.targetY = LevelManager.hero.jumpable - LevelManager.hero.height;
                                            LevelManager.orb.setVisible(true);
                                            LevelManager.hero.hitsTile((byte)0);
                                            LevelManager.initSprite(LevelManager.arrow, LevelManager.hero.tickCount, LevelManager.hero.jumpable, (byte)1, LevelManager.hero.isFlipped(), true, (byte)0, true);
                                            LevelManager.arrow.setPosition(LevelManager.hero.jumpSpeed, LevelManager.hero.verticalSpeed);
                                            LevelManager.hero.setActive(false);
                                            break;

                                        case 57: //9键
                                            LevelManager.hero.hitsTile((byte)18);
                                            break;

                                        default:
                                            break;
                                    }
                                }
                            }
                        }

                        // The hud always gets the key as a release and then as a press, even when
                        // hero control was skipped.
                        LevelManager.hud.handleKeyRelease(this.pendingKey);
                        LevelManager.hud.handleKeyPress(this.pendingKey);

                        if (!battleOver) {
                            if (!exitPending) {
                                // The -6 and -7 shortcuts and the pause menu are skipped while a
                                // sub-mode (confirmOpen2 or blinkStopped) owns the keys.
                                if (!this.confirmOpen2 && !this.blinkStopped) {
                                    switch (this.pendingKey) {
                                        case -7:
                                            // -7 opens the item screen (state 32) when no menu is
                                            // open and the hud is idle. On level 1 it also needs
                                            // hud doneFlags[0].
                                            if (!inMenu
                                                    && !LevelManager.hud.isBusy()
                                                    && (LevelManager.levelId != 1 || LevelManager.hud.doneFlags[0])) {
                                                this.loadState((byte)32);
                                            }
                                            break;

                                        case -6:
                                            if (!inMenu) {
                                                this.runCommand((byte)11);
                                                // Zeroing the key here keeps this same -6 press from
                                                // acting on the pause menu below if inMenu is set by
                                                // then.
                                                this.pendingKey = 0;
                                            }
                                            break;
                                    }

                                    if (inMenu) {
                                        switch (this.pendingKey) {
                                            // -7 closes the pause menu and resets every sub-mode
                                            // flag and the cursor, so the next opening starts
                                            // clean.
                                            case -7:
                                                if (inMenu) {
                                                    inMenu = false;
                                                    this.confirmOpen2 = false;
                                                    this.blinkStopped = false;
                                                    this.downHeld = false;
                                                    this.confirmOpen = false;
                                                    this.menuIndex = 0;
                                                }
                                                break;

                                            case -6:
                                            case -5:
                                            case 53: //5键
                                                // With confirmOpen set, select acts as a yes or no:
                                                // index 0 runs command 0, index 1 closes the menu.
                                                if (this.confirmOpen) {
                                                    switch (this.menuIndex) {
                                                        case 0:
                                                            this.runCommand((byte)0);
                                                            break;

                                                        case 1:
                                                            this.confirmOpen = false;
                                                            inMenu = false;
                                                            this.menuIndex = 0;
                                                            break;
                                                    }
                                                    break;
                                                }
                                                // The pause menu lists four items, mapped to
                                                // commands 2, 5, 6 and 0. Zeroing the key afterwards
                                                // means the sub-mode calls just below see no key
                                                // from this press.
                                                switch (this.menuIndex) {
                                                    case 0:
                                                        this.runCommand((byte)2);
                                                        break;

                                                    case 1:
                                                        this.runCommand((byte)5);
                                                        break;

                                                    case 2:
                                                        this.runCommand((byte)6);
                                                        break;

                                                    case 3:
                                                        this.runCommand((byte)0);
                                                        break;
                                                }
                                                this.pendingKey = 0;
                                                break;

                                            case -2:
                                            case 56: //8键（下）
                                                if (this.menuIndex < animFrame - 1) {
                                                    ++this.menuIndex;
                                                }
                                                break;

                                            case -1:
                                            case 50: //2键（上）
                                                if (this.menuIndex > 0) {
                                                    --this.menuIndex;
                                                }
                                                break;
                                        }
                                    }
                                }
                                // These run even on a press the pause menu already handled, so
                                // sub-modes opened by a command still get this event.
                                if (this.confirmOpen2) {
                                    this.applyPendingKey();
                                }
                                if (this.blinkStopped) {
                                    this.dispatchMenuKey();
                                }
                                break;
                            }

                            // Exit prompt: index 0 sets exitShown and runs command 3, index 1 runs
                            // command 0, and up and down move the cursor inside 0 to animFrame -
                            // 1.
                            switch (this.pendingKey) {
                                case -5:
                                case 53: //5键
                                    switch (this.menuIndex) {
                                        case 0:
                                            exitShown = true;
                                            this.runCommand((byte)3);
                                            break;

                                        case 1:
                                            this.runCommand((byte)0);
                                            break;
                                    }
                                    break;

                                case -2:
                                case 56: //8键（下）
                                    if (this.menuIndex < animFrame - 1) {
                                        ++this.menuIndex;
                                    }
                                    break;

                                case -1:
                                case 50: //2键（上）
                                    if (this.menuIndex > 0) {
                                        --this.menuIndex;
                                    }
                                    break;
                            }
                        }
                        break;

                    case 32:
                        if (!dialogOpen) {
                            switch (this.pendingKey) {
                                case -3:
                                case 52: //4键
                                    // Left and right wrap through 0 to 10. Left from 0 gives -1,
                                    // which becomes 10, and right from 10 gives 11, which becomes
                                    // 0.
                                    --this.currentItem;
                                    if (this.currentItem < 0) {
                                        this.currentItem = 10;
                                    }
                                    break;

                                case -4:
                                case 54: //6键
                                    ++this.currentItem;
                                    if (this.currentItem > 10) {
                                        this.currentItem = 0;
                                    }
                                    break;

                                case -5:
                                case 53: //5键（中）
                                    // During the level 1 tutorial (hud trigger 0 fired), only item
                                    // 5 can be chosen with select.
                                    if (LevelManager.levelId == 1
                                            && LevelManager.hud.isTriggered(0)
                                            && this.currentItem != 5) {
                                        break;
                                    }
                                    this.fireHeld2 = true;
                                    break;
                            }

                            switch (this.pendingKey) {
                                case -1:
                                case 50: //2键
                                case -3:
                                case 52: //4键
                                case -4:
                                case 54: //6键
                                case -2:
                                case 56: //8键
                                    // Any direction, including up and down, which do not change
                                    // currentItem, shows the page for the current item.
                                    this.menu.setPage(this.currentItem);
                                    break;
                            }

                            if (!this.fireHeld2 && (this.pendingKey != 53 || this.pendingKey != -5)) {
                                this.autoScrollLimit = 0;
                                this.cursorY = 0;
                            }
                            this.blinkCounter = 0;

                            // -7 leaves for state 31. During the level 1 tutorial with levelMap
                            // row 5 at 0, the menus are kept, doneFlags[2] is set and the hud
                            // moves to stage 8. In every other case both menus are cleared and
                            // dropped first.
                            if (this.pendingKey == -7 && LevelManager.currentState == 32) {
                                if (LevelManager.levelId == 1 && LevelManager.hud.isTriggered(0)) {
                                    if (levelMap[5][0] == 0) {
                                        this.currentItem = 0;
                                        this.stateManager.changeState((byte)31);
                                        LevelManager.hud.doneFlags[2] = true;
                                        LevelManager.hud.enterStage(true, 8);
                                    }
                                    else {
                                        this.currentItem = 0;
                                        if (this.subMenu != null) {
                                            this.subMenu.clear();
                                        }
                                        this.subMenu = null;
                                        if (this.menu != null) {
                                            this.menu.clear();
                                        }
                                        this.menu = null;
                                        this.stateManager.changeState((byte)31);
                                    }
                                }
                                else {
                                    this.currentItem = 0;
                                    if (this.subMenu != null) {
                                        this.subMenu.clear();
                                    }
                                    this.subMenu = null;
                                    if (this.menu != null) {
                                        this.menu.clear();
                                    }
                                    this.menu = null;
                                    this.stateManager.changeState((byte)31);
                                }
                            }
                        }
                        else {
                            // With a dialog open, subMenu must be set. -7 and select first let
                            // advanceSmooth finish its scroll. After that they turn from page 0 to
                            // page 1 with the scroll reset, and on page 1 or later they close the
                            // dialog.
                            switch (this.pendingKey) {
                                case -7:
                                case -5:
                                case 53: //5键
                                    if (!this.subMenu.advanceSmooth()) {
                                        if (this.subMenu.getPage() < 1) {
                                            this.subMenu.scrolling = false;
                                            this.subMenu.pageIndex = 0;
                                            this.subMenu.setPage(this.subMenu.getPage() + 1);
                                            break;
                                        }
                                        dialogOpen = false;
                                    }
                                    break;
                            }
                        }
                        // The item screen clears pendingKey itself, before the shared reset at the
                        // end.
                        this.pendingKey = 0;
                        break;

                    case 33:
                        switch (this.pendingKey) {
                            // The first -7 only closes an open dialog. The next one ends the
                            // battle, frees state 33 and returns to play in state 31.
                            case -7:
                                if (dialogOpen) {
                                    dialogOpen = false;
                                }
                                else {
                                    autoPlay = false;
                                    battleOver = true;
                                    battleReady = true;
                                    this.freeState((byte)33);
                                    this.stateManager.changeState((byte)31);
                                }
                                break;
                        }
                        break;

                    case 34:
                        // Any key returns to the main menu, but only once the dialog is open and
                        // subMenu has scrolled to scrollEnd. This also clears autoPlay, dialogOpen
                        // and gameOver.
                        if (dialogOpen && this.subMenu.scrollPos == this.subMenu.scrollEnd) {
                            autoPlay = false;
                            dialogOpen = false;
                            gameOver = false;
                            this.loadState((byte)11);
                        }
                        break;
                }
            }

            // Every path that does not return early ends here, so the next call starts with no
            // leftover key.
            this.pendingKey = 0;
        }
    }

}
