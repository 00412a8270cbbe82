/*
 * Handles key releases, loads the images and scene data each game state needs, and frees what a
 * finished state held. handleKey2 reacts to releases according to LevelManager.currentState.
 * loadState works in three passes: create objects, load resources (and free the state being left),
 * then finish setup and call stateManager.changeState. freeState is called from loadState during
 * those transitions, for example state 1 when entering 2, state 3 when entering 11, and 11 or 31
 * when entering 30. Much shared state sits in static fields here and in LevelManager, and
 * freeState(31) leaves most of LevelManager's level fields null until they are built again.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    private LevelManager stateManager;
    private Snowflake effects;
    private SpriteAnimation scene;
    /**
     * Static, so one archive reader serves every state; state 3 opens res_cg.bmi through it and
     * closes that stream after the last intro frame.
     */
    private static ResourceArchive resourceLoader;
    private PagedText subMenu;
    /**
     * Sprite set whose image and data arrays freeState(31) clears entry by entry before dropping
     * the whole array.
     */
    public static SpriteLoader[] actors;
    public static int frameCount;
    public static int phase;
    public static int stepCount;
    public static int stateTimer;
    public static boolean paused;
    public static Image iconOk;
    public static Image iconBack;
    private Image imgPanel;
    private Image imgFrame;
    private Image imgIcon;
    private Image imgButton;
    private Image hpBarImage;
    public static Image background;
    private Image statusImage;
    private Image rings;
    public static Image headImage;
    /**
     * Reset to 0 by every loadState call, whatever the target state.
     */
    private byte menuIndex;
    private static int frameCount2;
    private Image coverImage;
    private Image stageBackground;
    public static boolean menuActive;
    public static int[] animTable;
    public static int[] damageValues;
    /**
     * Read by loadState when entering state 32: levelMap[5][0] must equal 1 for the extra info
     * screen on level 1.
     */
    public static int[][] levelMap;
    public static int[] layerTable;
    public static int bestScore;
    private boolean fireHeld2;
    private int cursorPos;
    public static boolean battleOver;
    public static Image helpKeyImage;
    public static Image helpNumImage;
    public static Image blinkIcon;
    public static Image arrowImage;
    /**
     * Restarts at 0 each time state 31 is entered.
     */
    private byte idleTicks;
    public static boolean active;
    private Image logoM;
    private Image logoS;
    private Image logoC;
    /**
     * The three blink counters are seeded together by setScrollLimit.
     */
    private int blinkTick;
    private int blinkTick2;
    private int blinkTick3;
    private Image fadeImage;
    /**
     * These four flags, with menuIndex and messageVisible, are cleared at the start of every
     * loadState call.
     */
    private boolean selectConfirmed;
    private boolean selectHovered;
    private boolean exitReached;
    private boolean inputLocked;
    private Image btnImgA;
    private Image btnImgB;
    private Image btnImgC;
    /**
     * Text lines released by freeState(30): every entry is nulled, then the array itself.
     */
    private String[] clewLines;
    public static Image cursorImage;
    public static Image buttonImage;
    public static Image imgMenu10;
    public static Image bgImage;
    public static Image imgMenu4;
    public static Image imgMenu6;
    public static Image imgMenu7;
    public static Image imgMenu8;
    public static Image imgMenu3;
    public static Image imgMenu9;
    public static Image imgMenu11;
    public static Image imgMenu12;
    public static Image imgMenu13;
    public static Image imgMenu14;
    public static Image flagImage;
    public static Image imgMenu15;
    public static Image imgMenu16;
    public static Image pageImage;
    public static Image headSmrImage;
    public static Image headXiaoyingImage;
    /**
     * Dropped when state 31 is freed.
     */
    private static int[][] bossTable;
    public static int bonusValue;
    public Image overlayImage;
    private Image gaugeImage;
    public Image imgJmPoint;
    public Image dotImage;
    public Image imgJmTile;
    public Image barImage;
    private Image arrowIcon;
    public Image effectImg;
    /**
     * Set to 0 each time state 32 is entered, together with autoScrollLimit and fireHeld2.
     */
    private int cursorY;
    private int autoScrollLimit;
    public static boolean dataReady;
    /**
     * Holds the key code only while handleKey2 runs; it is 0 whenever that method returns.
     */
    private int pendingKey2;
    /**
     * Static held-key mask that handleKey2 updates with XOR; a value of 0 is treated as no
     * direction held.
     */
    private static int keyMask;
    public static boolean netMode;
    public static boolean dialogOpen;
    private static boolean messageVisible;
    private static String messageText;
    /**
     * Entering state 11 starts stage music only when this is null, so an existing player does not
     * cause a second start.
     */
    private static Player midiPlayer;
    /**
     * Gates all music calls here: starting music in states 3, 11 and 33, and closeMusic in
     * freeState.
     */
    public static boolean debugMode2;

    /**
     * Handles a key release.
     */
    public final void handleKey2(int keyCode) {
        // Toggle this key's bit in the held-key mask
        keyMask ^= keyToMask(keyCode);
        // A code of 0 carries no key, so the method returns before any state-specific work;
        // pendingKey2 is already 0 in that case.
        pendingKey2 = keyCode;
        if (pendingKey2 == 0) {
            return;
        }

        // Only states 31 and 32 react to releases; in any other state the call only updates
        // keyMask.
        switch (LevelManager.currentState) {
            case 31: {
                // While dataReady or battleOver is set, releases leave the hero's movement flags
                // alone, although keyMask has already been updated above.
                if (dataReady || battleOver) {
                    break;
                }
                // 52 and 54 are the MIDP KEY_NUM4 and KEY_NUM6 codes, so the keypad digits and the
                // -3 and -4 codes are handled the same way; every other key is ignored here.
                switch (pendingKey2) {
                    case -4:
                    case -3:
                    case 52:
                    case 54:
                        // -4 / '6' release right, -3 / '4' release left
                        switch (pendingKey2) {
                            case -4:
                            case 54:
                                LevelManager.hero.moveRight = false;
                                break;
                            case -3:
                            case 52:
                                LevelManager.hero.moveLeft = false;
                                break;
                            default:
                                break;
                        }

                        // If all directions released, clear both
                        if (keyMask == 0) {
                            LevelManager.hero.moveLeft = false;
                            LevelManager.hero.moveRight = false;
                        }

                        // Update hero state based on movement
                        if (LevelManager.hero.isGrounded() && !LevelManager.hero.stateChanged) {
                            if (!LevelManager.hero.moveLeft && !LevelManager.hero.moveRight) {
                                LevelManager.hero.setState((byte) 0);
                            } else if (!LevelManager.hero.isGrounded()) {
                                if (LevelManager.hero.moveLeft) {
                                    LevelManager.hero.setWalking(true);
                                }
                                if (LevelManager.hero.moveRight) {
                                    LevelManager.hero.setWalking(false);
                                }
                            } else {
                                if (LevelManager.hero.moveLeft) {
                                    LevelManager.hero.setFacing((byte) 3);
                                }
                                if (LevelManager.hero.moveRight) {
                                    LevelManager.hero.setFacing((byte) 4);
                                }
                                LevelManager.hero.setState((byte) 1);
                            }
                        }

                        // For actionState 3, 6, 7, 8 or 11, any horizontal release also clears
                        // queuedA and queuedB, whether or not the pose above changed.
                        if (LevelManager.hero.actionState == 3
                                || LevelManager.hero.actionState == 6
                                || LevelManager.hero.actionState == 11
                                || LevelManager.hero.actionState == 8
                                || LevelManager.hero.actionState == 7) {
                            LevelManager.hero.queuedA = false;
                            LevelManager.hero.queuedB = false;
                        }
                        break;
                    default:
                        break;
                }
            }
            break;
            case 32:
                // In state 32 a release resets cursorPos to 0 only when fireHeld2 is set, and
                // clears that flag; a release without it does nothing.
                if (fireHeld2) {
                    fireHeld2 = false;
                    cursorPos = 0;
                }
                break;
            default:
                break;
        }

        // Cleared so the field never carries a key code from one call into the next.
        pendingKey2 = 0;
    }

    /**
     * Zeroes all three blink counters, then seeds blinkTick3 with max and blinkTick2 with half of
     * it, using integer division; blinkTick stays 0. Example: max 7 gives blinkTick3 7 and
     * blinkTick2 3.
     */
    private void setScrollLimit(int max) {
        blinkTick = 0;
        blinkTick2 = 0;
        blinkTick3 = 0;
        blinkTick3 = max;
        blinkTick2 = max / 2;
    }

    /**
     * Loads the resources of the given state and hands the state to the level manager.
     */
    private void loadState(byte state) {
        // Collects garbage before loading, so memory released by the previous state can be reused
        // for this state's images.
        System.gc();
        menuIndex = 0;
        selectHovered = false;
        exitReached = false;
        inputLocked = false;
        selectConfirmed = false;
        messageVisible = false;
        // The first pass creates objects that the resource pass below fills; the state 3 scene
        // must exist before its frames are assigned.
        switch (state) {
            case 3:
                scene = new SpriteAnimation();
                // The 6 matches the six frame images loaded below, the 19 matches the keyframe
                // rows filled in the third pass, and 136 equals the end value of the last row.
                scene.allocate(136, 6, 19);
                break;
            case 11:
                frameCount2 = 6;
                break;
            default:
                break;
        }

        // The second pass loads resources and, for some states, frees the state being left.
        switch (state) {
            case 1:
                logoM = ImageUtil.loadImage("logo_m");
                logoS = ImageUtil.loadImage("logo_s");
                logoC = ImageUtil.loadImage("logo_c");
                break;
            case 2:
                // Entering state 2 only releases the three logo images of state 1.
                freeState((byte) 1);
                break;
            case 3: {
                // All six frames are read through one stream, which is closed only after the last
                // read. frames[0] and frames[5] are filled out of read order, so the index
                // written, not the read position, decides each frame's slot.
                DataInputStream stream = resourceLoader.open("res_cg.bmi");
                scene.frames[1] = loadImage(stream, "cg1");
                scene.frames[2] = loadImage(stream, "cg2");
                scene.frames[3] = loadImage(stream, "cg3");
                scene.frames[4] = loadImage(stream, "cg4");
                scene.frames[0] = loadImage(stream, "cg_sword");
                scene.frames[5] = loadImage(stream, "cover");
                resourceLoader.close(stream);
                if (debugMode2) {
                    startStageMusic();
                }
                break;
            }
            case 11:
                // Entering state 11 frees the intro frames but reloads the cover on its own
                // through loadImageFile, so it does not depend on the freed scene frames.
                effects = new Snowflake();
                setBlinking(false);
                netMode = false;
                freeState((byte) 3);
                coverImage = loadImageFile("res_cg.bmi", "cover");
                fadeImage = loadImageFile("res_else.bmi", "else_text");
                pageImage = loadImageFile("res_ui.bmi", "ui_page");
                if (debugMode2 && midiPlayer == null) {
                    startStageMusic();
                }
                break;
            case 30:
                // LevelManager.currentState still holds the previous state here, because
                // changeState runs only at the end of this method; that is how state 30 knows
                // whether to free 11 or 31.
                switch (LevelManager.currentState) {
                    case 11:
                        freeState((byte) 11);
                        break;
                    case 31:
                        freeState((byte) 31);
                        break;
                    default:
                        break;
                }

                loadInfoScreen((byte) 7);
                btnImgB = loadImageFile("res_load.bmi", "loading_box");
                btnImgA = loadImageFile("res_load.bmi", "loading_bar");
                // The loading-screen map image depends on levelId; for example levelId 15 loads
                // load_map_room. An id outside these lists leaves btnImgC as it was.
                switch (LevelManager.levelId) {
                    case 1:
                    case 11:
                    case 21:
                    case 36:
                        btnImgC = loadImageFile("res_load.bmi", "load_map_tree");
                        break;
                    case 12:
                    case 13:
                    case 14:
                    case 17:
                        btnImgC = loadImageFile("res_load.bmi", "load_map_city");
                        break;
                    case 15:
                    case 16:
                        btnImgC = loadImageFile("res_load.bmi", "load_map_room");
                        break;
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                        btnImgC = loadImageFile("res_load.bmi", "load_map_cachot");
                        break;
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                        btnImgC = loadImageFile("res_load.bmi", "load_map_burrow");
                        break;
                    default:
                        break;
                }
                break;
            case 31:
                // Entering state 31 loads nothing in this pass; menuActive is cleared in the third
                // pass.
                idleTicks = 0;
                break;
            case 32:
                setBlinking(false);
                // When levelId is 1 this reads LevelManager.hud, which freeState(31) sets to null,
                // so the hud must still exist at this point. Info screen 3 is added only when all
                // four conditions hold, and info screen 2 is loaded in every case.
                if (LevelManager.levelId == 1 && LevelManager.hud.isCleared(0)
                        && levelMap[5][0] == 1 && !LevelManager.hud.flags[2]) {
                    loadInfoScreen((byte) 3);
                }

                loadInfoScreen((byte) 2);
                imgJmPoint = loadImageFile("res_jm.bmi", "jm_point");
                dotImage = loadImageFile("res_jm.bmi", "jm_body");
                imgJmTile = loadImageFile("res_jm.bmi", "jm_tile");
                barImage = loadImageFile("res_jm.bmi", "jm_title");
                arrowIcon = loadImageFile("res_else.bmi", "else_jmicon");
                effectImg = loadImageFile("res_jm.bmi", "jm_upgrade");
                // Hold, cursor and auto-scroll values of state 32 start fresh on every entry.
                fireHeld2 = false;
                cursorY = 0;
                autoScrollLimit = 0;
                break;
            case 33:
                if (debugMode2) {
                    startStageMusic();
                }
                break;
            default:
                break;
        }

        // The third pass does setup that needs the loaded resources, then the state hand-off
        // follows.
        switch (state) {
            case 3: {
                SpriteAnimation animation = scene;
                // Frame sizes are cached from the images loaded in the second pass, so all six
                // must have loaded; a null frame would throw here.
                for (int i = 0; i < animation.frames.length; i++) {
                    animation.frameWidths[i] = animation.frames[i].getWidth();
                    animation.frameHeights[i] = animation.frames[i].getHeight();
                }
                scene.mode = 5;
                // Intro scene keyframe table: 19 rows of 9 values
                scene.keyframes[0][0] = -1;
                scene.keyframes[0][1] = 0;
                scene.keyframes[0][2] = 0;
                scene.keyframes[0][3] = 10;
                scene.keyframes[0][4] = 0;
                scene.keyframes[0][5] = 0;
                scene.keyframes[0][6] = 0;
                scene.keyframes[0][7] = 0;
                scene.keyframes[0][8] = 0;
                scene.keyframes[1][0] = 1;
                scene.keyframes[1][1] = 0;
                scene.keyframes[1][2] = 11;
                scene.keyframes[1][3] = 21;
                scene.keyframes[1][4] = 13;
                scene.keyframes[1][5] = 28;
                scene.keyframes[1][6] = 0;
                scene.keyframes[1][7] = 0;
                scene.keyframes[1][8] = 0;
                scene.keyframes[2][0] = -1;
                scene.keyframes[2][1] = 0;
                scene.keyframes[2][2] = 22;
                scene.keyframes[2][3] = 23;
                scene.keyframes[2][4] = 0;
                scene.keyframes[2][5] = 0;
                scene.keyframes[2][6] = 0;
                scene.keyframes[2][7] = 0;
                scene.keyframes[2][8] = 0;
                scene.keyframes[3][0] = 0;
                scene.keyframes[3][1] = 0;
                scene.keyframes[3][2] = 24;
                scene.keyframes[3][3] = 34;
                scene.keyframes[3][4] = 0;
                scene.keyframes[3][5] = 60;
                scene.keyframes[3][6] = -90;
                scene.keyframes[3][7] = 0;
                scene.keyframes[3][8] = 0;
                scene.keyframes[4][0] = -1;
                scene.keyframes[4][1] = 0;
                scene.keyframes[4][2] = 35;
                scene.keyframes[4][3] = 36;
                scene.keyframes[4][4] = 0;
                scene.keyframes[4][5] = 0;
                scene.keyframes[4][6] = 0;
                scene.keyframes[4][7] = 0;
                scene.keyframes[4][8] = 0;
                scene.keyframes[5][0] = 2;
                scene.keyframes[5][1] = 0;
                scene.keyframes[5][2] = 37;
                scene.keyframes[5][3] = 47;
                scene.keyframes[5][4] = 0;
                scene.keyframes[5][5] = 188;
                scene.keyframes[5][6] = 0;
                scene.keyframes[5][7] = 0;
                scene.keyframes[5][8] = 0;
                scene.keyframes[6][0] = -1;
                scene.keyframes[6][1] = 0;
                scene.keyframes[6][2] = 48;
                scene.keyframes[6][3] = 49;
                scene.keyframes[6][4] = 0;
                scene.keyframes[6][5] = 0;
                scene.keyframes[6][6] = 0;
                scene.keyframes[6][7] = 0;
                scene.keyframes[6][8] = 0;
                scene.keyframes[7][0] = 0;
                scene.keyframes[7][1] = 0;
                scene.keyframes[7][2] = 50;
                scene.keyframes[7][3] = 60;
                scene.keyframes[7][4] = -90;
                scene.keyframes[7][5] = 60;
                scene.keyframes[7][6] = -90;
                scene.keyframes[7][7] = 0;
                scene.keyframes[7][8] = 0;
                scene.keyframes[8][0] = -1;
                scene.keyframes[8][1] = 0;
                scene.keyframes[8][2] = 61;
                scene.keyframes[8][3] = 62;
                scene.keyframes[8][4] = 0;
                scene.keyframes[8][5] = 0;
                scene.keyframes[8][6] = 0;
                scene.keyframes[8][7] = 0;
                scene.keyframes[8][8] = 0;
                scene.keyframes[9][0] = 3;
                scene.keyframes[9][1] = 0;
                scene.keyframes[9][2] = 63;
                scene.keyframes[9][3] = 73;
                scene.keyframes[9][4] = 0;
                scene.keyframes[9][5] = 32;
                scene.keyframes[9][6] = 0;
                scene.keyframes[9][7] = 0;
                scene.keyframes[9][8] = 0;
                scene.keyframes[10][0] = -1;
                scene.keyframes[10][1] = 0;
                scene.keyframes[10][2] = 74;
                scene.keyframes[10][3] = 75;
                scene.keyframes[10][4] = 0;
                scene.keyframes[10][5] = 0;
                scene.keyframes[10][6] = 0;
                scene.keyframes[10][7] = 0;
                scene.keyframes[10][8] = 0;
                scene.keyframes[11][0] = 0;
                scene.keyframes[11][1] = 0;
                scene.keyframes[11][2] = 76;
                scene.keyframes[11][3] = 86;
                scene.keyframes[11][4] = -180;
                scene.keyframes[11][5] = 60;
                scene.keyframes[11][6] = -90;
                scene.keyframes[11][7] = 0;
                scene.keyframes[11][8] = 0;
                scene.keyframes[12][0] = -1;
                scene.keyframes[12][1] = 0;
                scene.keyframes[12][2] = 87;
                scene.keyframes[12][3] = 88;
                scene.keyframes[12][4] = 0;
                scene.keyframes[12][5] = 0;
                scene.keyframes[12][6] = 0;
                scene.keyframes[12][7] = 0;
                scene.keyframes[12][8] = 0;
                scene.keyframes[13][0] = 4;
                scene.keyframes[13][1] = 0;
                scene.keyframes[13][2] = 89;
                scene.keyframes[13][3] = 99;
                scene.keyframes[13][4] = 125;
                scene.keyframes[13][5] = 28;
                scene.keyframes[13][6] = 0;
                scene.keyframes[13][7] = 0;
                scene.keyframes[13][8] = 0;
                scene.keyframes[14][0] = -1;
                scene.keyframes[14][1] = 0;
                scene.keyframes[14][2] = 100;
                scene.keyframes[14][3] = 101;
                scene.keyframes[14][4] = 0;
                scene.keyframes[14][5] = 0;
                scene.keyframes[14][6] = 0;
                scene.keyframes[14][7] = 0;
                scene.keyframes[14][8] = 0;
                scene.keyframes[15][0] = 0;
                scene.keyframes[15][1] = 0;
                scene.keyframes[15][2] = 102;
                scene.keyframes[15][3] = 112;
                scene.keyframes[15][4] = -270;
                scene.keyframes[15][5] = 60;
                scene.keyframes[15][6] = -90;
                scene.keyframes[15][7] = 0;
                scene.keyframes[15][8] = 0;
                scene.keyframes[16][0] = 0;
                scene.keyframes[16][1] = 0;
                scene.keyframes[16][2] = 113;
                scene.keyframes[16][3] = 123;
                scene.keyframes[16][4] = -360;
                scene.keyframes[16][5] = 60;
                scene.keyframes[16][6] = 0;
                scene.keyframes[16][7] = 0;
                scene.keyframes[16][8] = 0;
                scene.keyframes[17][0] = -1;
                scene.keyframes[17][1] = 0;
                scene.keyframes[17][2] = 124;
                scene.keyframes[17][3] = 125;
                scene.keyframes[17][4] = 0;
                scene.keyframes[17][5] = 0;
                scene.keyframes[17][6] = 0;
                scene.keyframes[17][7] = 0;
                scene.keyframes[17][8] = 0;
                scene.keyframes[18][0] = 5;
                scene.keyframes[18][1] = 0;
                scene.keyframes[18][2] = 126;
                scene.keyframes[18][3] = 136;
                scene.keyframes[18][4] = 0;
                scene.keyframes[18][5] = 0;
                scene.keyframes[18][6] = 0;
                scene.keyframes[18][7] = 0;
                scene.keyframes[18][8] = 0;
                // start() runs only after mode and all 19 rows are set.
                scene.start();
                break;
            }
            case 11:
                // menuActive is set on entering state 11 and cleared on entering 31; other states
                // leave it as it was.
                menuActive = true;
                break;
            case 31:
                menuActive = false;
                break;
            default:
                break;
        }

        // The hand-off comes last, so the whole loading sequence above still sees the previous
        // state in LevelManager.currentState.
        stateManager.changeState(state);
    }

    /**
     * Releases the resources held for the given state.
     */
    public final void freeState(byte state) {
        // Freeing any state except 3 closes music when debugMode2 is set. Leaving the intro
        // therefore keeps the player, and entering 11 starts music only when midiPlayer is null.
        switch (state) {
            case 3:
                break;
            default:
                if (debugMode2) {
                    closeMusic();
                }
                break;
        }

        switch (state) {
            case 1:
                logoC = null;
                logoS = null;
                logoM = null;
                break;
            case 3:
                // The scene may not exist if state 3 was never loaded. The SpriteAnimation object
                // is kept; only its frame images are dropped.
                if (scene != null) {
                    scene.frames[1] = null;
                    scene.frames[2] = null;
                    scene.frames[3] = null;
                    scene.frames[4] = null;
                    scene.frames[0] = null;
                    scene.frames[5] = null;
                }
                break;
            case 11:
                coverImage = null;
                break;
            case 30:
                btnImgB = null;
                btnImgA = null;
                btnImgC = null;
                // Each line is cleared before the array is dropped; a null array is skipped.
                if (clewLines != null) {
                    for (int i = 0; i < clewLines.length; i++) {
                        clewLines[i] = null;
                    }
                }
                clewLines = null;
                break;
            case 31:
                // State 31 owns almost all of LevelManager's level objects. Each is reset or
                // released, then its field is set to null, so these objects must be built again
                // before state 31 runs again.
                if (LevelManager.hud != null) {
                    LevelManager.hud.release();
                }
                LevelManager.hud = null;
                if (LevelManager.tileMap != null) {
                    LevelManager.tileMap.clear();
                }
                LevelManager.tileMap = null;
                dialogOpen = false;
                if (subMenu != null) {
                    subMenu.clear();
                }
                subMenu = null;
                blinkIcon = null;
                stageBackground = null;
                arrowImage = null;
                bossTable = null;
                LevelManager.slotTypes = null;
                LevelManager.slotImages = null;
                LevelManager.slotY = null;
                messageText = null;
                bonusValue = 0;
                // viewport, hero, ring, coin, gem, star, spark, arrow, orb, sky and the debris and
                // coins arrays are used without null checks, so all of them must be set when state
                // 31 is freed.
                LevelManager.viewport.dispose();
                LevelManager.viewport = null;
                LevelManager.hero.canUpdate();
                LevelManager.hero = null;
                if (LevelManager.companion != null) {
                    LevelManager.companion.canUpdate();
                }
                LevelManager.companion = null;

                for (int i = 0; i < LevelManager.debris.length; i++) {
                    LevelManager.debris[i].resetState();
                    LevelManager.debris[i] = null;
                }
                LevelManager.debris = null;
                LevelManager.ring.resetState();
                LevelManager.ring = null;
                // Optional groups are gated by their counts. A zero count leaves the field
                // untouched; a positive count is reset to 0 before the entries are released and
                // the field is nulled.
                if (LevelManager.hasKey > 0) {
                    LevelManager.hasKey = 0;
                    LevelManager.key.resetState();
                    LevelManager.key = null;
                }

                if (LevelManager.slotCount > 0) {
                    LevelManager.slotCount = 0;
                    LevelManager.spawnCount = 0;
                    for (int i = 0; i < LevelManager.actors.length; i++) {
                        LevelManager.actors[i].canUpdate();
                        LevelManager.actors[i] = null;
                    }
                    LevelManager.actors = null;
                }

                if (LevelManager.effectCount > 0) {
                    LevelManager.effectCount = 0;
                    for (int i = 0; i < LevelManager.effects.length; i++) {
                        LevelManager.effects[i].resetState();
                        LevelManager.effects[i] = null;
                    }
                    LevelManager.effects = null;
                }

                LevelManager.coin.resetState();
                LevelManager.coin = null;
                LevelManager.gem.resetState();
                LevelManager.gem = null;
                LevelManager.star.resetState();
                LevelManager.star = null;
                LevelManager.spark.resetState();
                LevelManager.spark = null;
                LevelManager.arrow.resetState();
                LevelManager.arrow = null;
                LevelManager.orb.resetState();
                LevelManager.orb = null;

                for (int i = 0; i < LevelManager.coins.length; i++) {
                    LevelManager.coins[i].resetState();
                    LevelManager.coins[i] = null;
                }
                LevelManager.coins = null;
                if (LevelManager.rockCount > 0) {
                    LevelManager.rockCount = 0;
                    for (int i = 0; i < LevelManager.boulders.length; i++) {
                        LevelManager.boulders[i].resetState();
                        LevelManager.boulders[i] = null;
                    }
                    LevelManager.boulders = null;
                }

                if (LevelManager.npcCount > 0) {
                    LevelManager.npcCount = 0;
                    for (int i = 0; i < LevelManager.npcs.length; i++) {
                        LevelManager.npcs[i].resetState();
                        LevelManager.npcs[i] = null;
                    }
                    LevelManager.npcs = null;
                }

                if (LevelManager.platformCount > 0) {
                    LevelManager.platformCount = 0;
                    for (int i = 0; i < LevelManager.platforms.length; i++) {
                        LevelManager.platforms[i].release();
                        LevelManager.platforms[i] = null;
                    }
                    LevelManager.platforms = null;
                }

                // The platform counters are zeroed even when there were no platforms to release.
                LevelManager.mainPlatformChunks = 0;
                LevelManager.mainPlatformExtent = 0;
                LevelManager.agilePlatforms = 0;
                LevelManager.originalAgilePlatforms = 0;
                if (LevelManager.particleCount > 0) {
                    LevelManager.particleCount = 0;
                    for (int i = 0; i < LevelManager.particles.length; i++) {
                        LevelManager.particles[i].resetState();
                        LevelManager.particles[i] = null;
                    }
                    LevelManager.particles = null;
                }

                if (LevelManager.hudCount > 0) {
                    LevelManager.hudCount = 0;
                    for (int i = 0; i < LevelManager.hudSprites.length; i++) {
                        LevelManager.hudSprites[i].resetState();
                        LevelManager.hudSprites[i] = null;
                    }
                    LevelManager.hudSprites = null;
                }

                // Dropping these image references lets the System.gc() at the end reclaim them.
                headImage = null;
                headSmrImage = null;
                headXiaoyingImage = null;
                LevelManager.sky.resetState();
                LevelManager.sky = null;
                iconOk = null;
                imgMenu10 = null;
                imgMenu11 = null;
                flagImage = null;
                imgMenu6 = null;
                imgMenu15 = null;
                imgMenu14 = null;
                imgMenu4 = null;
                imgMenu8 = null;
                imgMenu9 = null;
                buttonImage = null;
                imgMenu13 = null;
                imgMenu7 = null;
                bgImage = null;
                imgMenu3 = null;
                imgMenu12 = null;
                cursorImage = null;
                iconOk = null;
                imgMenu16 = null;
                helpNumImage = null;
                helpKeyImage = null;
                gaugeImage = null;
                hpBarImage = null;
                rings = null;
                statusImage = null;
                imgFrame = null;
                imgButton = null;
                imgPanel = null;
                background = null;
                imgIcon = null;
                iconBack = null;

                // Each SpriteLoader has its image and data arrays cleared before the entry is
                // dropped; actors must be non-null when state 31 is freed.
                for (int i = 0; i < actors.length; i++) {
                    SpriteLoader sprite;
                    (sprite = actors[i]).image = null;
                    sprite.frameData = null;
                    sprite.moduleData = null;
                    sprite.animData = null;
                    actors[i] = null;
                }
                actors = null;
                break;
            case 33:
                // Freeing state 33 drops its overlay image and clears the sub-menu if one exists.
                overlayImage = null;
                if (subMenu != null) {
                    subMenu.clear();
                }
                subMenu = null;
                break;
            default:
                break;
        }

        // Runs after every free, so dropped resources can be collected before the next state
        // loads; loadState also collects at its own start.
        System.gc();
    }
}
