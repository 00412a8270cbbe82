/*
 * Drives the game's menus, info screens, on-screen message and audio on a MIDP Canvas, with most
 * state held in static fields shared with LevelManager and GameCanvas2. Key presses are stored in
 * pendingKey and consumed by applyPendingKey for option rows or dispatchMenuKey for paged text.
 * Both handlers route actions through runCommand and reset pendingKey to 0. runCommand flips menu
 * flags, builds info screens through loadInfoScreen (which slices tagged sections of .bmt text
 * resources into PagedText objects), and starts or stops music. Audio uses one looping MIDI
 * player, replaced per stage, and two lazily created WAV players for hits, all opened through
 * openResource.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas
extends Canvas
implements Runnable {
    /**
     * Archive reader used by loadImage and loadImageFile; both require it to be non-null before
     * any image is loaded.
     */
    private static ResourceArchive resourceLoader;
    /**
     * Paged text for the full-screen help, about, skill and enemy pages; dispatchMenuKey pages and
     * scrolls it, and loadInfoScreen sets it to null before rebuilding it.
     */
    private PagedText menu;
    /**
     * Paged text for the smaller dialogs built by loadInfoScreen types 3, 5 and 6, which also set
     * dialogOpen.
     */
    private PagedText subMenu;

    public static SpriteLoader[] actors;
    public static int phase;
    public static int coinCount, frameCount, frameCount2;
    public static boolean isPause;
    public static int keyCode;

    public static Image background;
    /**
     * Selected row of a short option list; applyPendingKey keeps it between 0 and animFrame - 1,
     * and runCommand resets it to 0 whenever it opens a new list.
     */
    private byte menuIndex;
    /**
     * Row count that bounds menuIndex: runCommand sets it to 2 for the quitConfirmShown list and
     * the options list, 6 after command 10 and 4 after command 11.
     */
    private static int animFrame;
    public static boolean inMenu;

    public static int[] enemyMaxPhase;
    public static int[] enemyDamageIndexes;
    public static int[][] enemySpriteData;
    public static boolean exitRequested;
    private static Image borderTiles;
    private int blinkTick2;
    private Image fadeImage;
    /**
     * Screen flags: quitConfirmShown is set by command 0 and cleared by command 2; optionsShown,
     * helpShown and aboutShown are set by commands 5, 6 and 7 and cleared by 10 and 11.
     */
    private boolean quitConfirmShown, optionsShown, helpShown, aboutShown, soundEnabled;
    /**
     * Cycles 0, 1, 2 through command 9, selecting keyCode 1, 3 and 0 respectively.
     */
    private byte inputMode;
    private String[] clewLines;
    public static boolean exitPending;
    public static boolean leaveMenu;
    /**
     * Last key waiting for dispatch; both key handlers reset it to 0 afterwards, so each press
     * acts only once.
     */
    private int pendingKey;

    private static String infoText;
    public static boolean dialogOpen;
    private static String[] helpLines;

    /**
     * Set by lockFrame and cleared by throttleFrame after it sleeps.
     */
    private static boolean frameLocked;
    /**
     * Counts calls to throttleFrame; it only ever holds 0 or 1.
     */
    private static byte frameSkipCounter;
    private static boolean messageVisible;
    private static boolean messageActive;
    private static String messageText;
    private static byte messageAlign;
    /**
     * State for a message wider than the screen: messageWidth is its pixel width, messageX its
     * starting x, and messageMargin the space kept at each side; setMessage resets messageTick to
     * 0.
     */
    private static int messageWidth, messageX, messageMargin, messageTick;
    private static Player midiPlayer;
    private static Player hitPlayer1, hitPlayer2;
    public static boolean musicOn;

    /**
     * Characters in atlas order: index j in this array picks the glyph cell that drawGlyphs draws.
     */
    private String[] glyphChars;
    /**
     * RC4 permutation of 0..255, filled by initCipherState and mixed further by cipherBlock; the
     * bytes are signed, so every index sum is masked with 255.
     */
    private final byte[] cipherState = new byte[256];
    /**
     * Keystream positions carried between cipherBlock calls, so that consecutive calls continue
     * one stream.
     */
    private int cipherI, cipherJ;
    private int auxValue, auxOffset, auxCount;
    private long auxTime;
    /**
     * Gate for getTimeMillis and openResource: while it is below 1, they return 0 and null.
     */
    private static int seedValue;

    // 将按键码转换为位掩码
    private static int keyToMask(int key) {
        // Gives each key its own bit so that masks can be OR-ed together. Codes -1 to -7 map to 1
        // to 64 (bit -key-1), and digit codes 48 to 57 map to 128 << (key - 48); 42 maps to 131072
        // and 35 to 262144. For example, 53 gives 128 << 5 = 4096. Any other code yields 0 and so
        // adds nothing to a combined mask.
        int mask = 0;
        switch (key) {
            case -7:
                mask = 64;
                break;
            case -6:
                mask = 32;
                break;
            case -5:
                mask = 16;
                break;
            case -4:
                mask = 8;
                break;
            case -3:
                mask = 4;
                break;
            case -2:
                mask = 2;
                break;
            case -1:
                mask = 1;
                break;
            case 35:
                mask = 262144;
                break;
            case 42:
                mask = 131072;
                break;
            case 48:
                mask = 128;
                break;
            case 49:
                mask = 256;
                break;
            case 50:
                mask = 512;
                break;
            case 51:
                mask = 1024;
                break;
            case 52:
                mask = 2048;
                break;
            case 53:
                mask = 4096;
                break;
            case 54:
                mask = 8192;
                break;
            case 55:
                mask = 16384;
                break;
            case 56:
                mask = 32768;
                break;
            case 57:
                mask = 65536;
                break;
            default:
                break;
        }
        return mask;
    }

    /**
     * Handles the option-list key. Select (-5 or 53) runs command 8 on row 0 or command 9 on row
     * 1. Codes -2 or 56 raise menuIndex and -1 or 50 lower it, never wrapping: with animFrame 2, a
     * raise at row 1 is ignored because 1 < 1 fails. Code -7 leaves through command 10 or 11,
     * depending on LevelManager.currentState.
     */
    private void applyPendingKey()
    {
        switch (this.pendingKey) {
            case -7:
                switch (LevelManager.currentState) {
                    case 11:
                        this.runCommand((byte)10);
                        break;
                    case 31:
                        this.runCommand((byte)11);
                        break;
                    default:
                        break;
                }
                break;
            case -5:
            case 53:
                switch (this.menuIndex) {
                    case 0:
                        this.runCommand((byte)8);
                        break;
                    case 1:
                        this.runCommand((byte)9);
                        break;
                    default:
                        break;
                }
                break;
            case -2:
            case 56:
                if (this.menuIndex < animFrame - 1) {
                    ++this.menuIndex;
                }
                break;
            case -1:
            case 50:
                if (this.menuIndex > 0) {
                    --this.menuIndex;
                }
                break;
            default:
                break;
        }

        this.pendingKey = 0;
    }

    /**
     * Handles keys while paged text is shown: -4/54 and -3/52 turn pages, -2/56 and -1/50 scroll
     * by GameCanvas2.scrollStep, and -7 leaves as in applyPendingKey. It calls this.menu directly,
     * so a loadInfoScreen type that builds menu must have run first. The -7 branch returns early
     * but still clears pendingKey on every path.
     */
    private void dispatchMenuKey()
    {
        switch(this.pendingKey)
        {
            case -7:
                switch (LevelManager.currentState) {
                    case 11:
                        this.runCommand((byte)10);
                        this.pendingKey = 0;
                        return;
                    case 31:
                        this.runCommand((byte)11);
                        this.pendingKey = 0;
                        return;
                    default:
                        this.pendingKey = 0;
                        return;
                }
            case -4:
            case 54:
                this.menu.nextPage();
                break;
            case -3:
            case 52:
                this.menu.previousPage();
                break;
            case -2:
            case 56:
                this.menu.scrollDown(GameCanvas2.scrollStep);
                break;
            case -1:
            case 50:
                this.menu.scrollUp(GameCanvas2.scrollStep);
                break;
            default:
                break;
        }

        this.pendingKey = 0;
    }

    /**
     * Central action switch for both key handlers; unlisted commands do nothing, and most cases
     * return at once, so each call performs a single action.
     */
    private void runCommand(byte var1) {
        switch (var1) {
            case 0:
                // In state 31, the first request opens a two-row list instead of exiting. Once
                // quitConfirmShown is set, or exitPending is true, the request sets the exit
                // flags.
                if (LevelManager.currentState == 31 && !this.quitConfirmShown && !exitPending) {
                    this.menuIndex = 0;
                    animFrame = 2;
                    this.quitConfirmShown = true;
                    return;
                }
                inMenu = false;
                exitRequested = true;
                leaveMenu = true;
                return;
            case 1:
                // Chooses state 16 when the "xtSav" record store exists and state 15 otherwise,
                // freeing state 11 first in both cases.
                if (!LevelManager.storeExists("xtSav"))
                {
                    this.freeState((byte)11);
                    this.loadState((byte)15);
                    return;
                }
                this.freeState((byte)11);
                this.loadState((byte)16);
                return;
            case 2:
                inMenu = false;
                this.quitConfirmShown = false;
                return;
            case 3:
                this.freeState((byte)11);
                LevelManager.loadGame(false);
                this.loadState((byte)30);
                return;
            case 5:
                this.optionsShown = true;
                this.menuIndex = 0;
                animFrame = 2;
                return;
            case 6:
                this.helpShown = true;
                this.loadInfoScreen((byte)0);
                return;
            case 7:
                this.aboutShown = true;
                this.loadInfoScreen((byte)4);
                return;
            case 8:
                // 切换音乐开关
                this.soundEnabled = !this.soundEnabled;
                // soundEnabled and musicOn are flipped together. Turning music on restarts the
                // track for the current state through startStageMusic; turning it off closes the
                // MIDI player, so the next start builds a new one.
                musicOn = !musicOn;
                if (musicOn) {
                    this.startStageMusic();
                    return;
                }
                closeMusic();
                return;
            case 9:
                // inputMode cycles 0 → 1 → 2 → 0; for example, from 2 it becomes 3, is reset to 0,
                // and keyCode becomes 1.
                ++this.inputMode;
                if (this.inputMode > 2) {
                    this.inputMode = 0;
                }

                switch (this.inputMode) {
                    case 0:
                        keyCode = 1;
                        return;
                    case 1:
                        keyCode = 3;
                        return;
                    case 2:
                        keyCode = 0;
                        break;
                    default:
                        break;
                }
                return;
            case 10:
                // Commands 10 and 11 both clear the screen flags and the selection; they differ in
                // the row count (6 or 4), and 11 also sets inMenu.
                this.menuIndex = 0;
                this.helpShown = false;
                this.optionsShown = false;
                this.aboutShown = false;
                animFrame = 6;
                return;
            case 11:
                this.menuIndex = 0;
                this.helpShown = false;
                this.optionsShown = false;
                this.aboutShown = false;
                animFrame = 4;
                inMenu = true;
                return;
            case 30:
                inMenu = false;
                this.loadState((byte)32);
                return;
            case 99:
                XYKD_Nokia_N73.instance.quit();//退出游戏
                return;
            case 101:
                // Copies jumpFrame into attackFrame before damageEnemies(0), then closes the menu.
                LevelManager.hero.attackFrame = LevelManager.hero.jumpFrame;
                LevelManager.hero.damageEnemies((byte)0);
                inMenu = false;
                break;
            default:
                break;
        }

    }

    /**
     * Reads one text resource for tipType, cuts sections out by tag (each ending at "!!") with
     * Utils.substringBetween, and hands them to a new PagedText. menu is nulled first, so only
     * types 0, 1, 2 and 4 leave a menu; types 3, 5 and 6 fill subMenu, and type 7 fills clewLines.
     * A failed read is printed and leaves infoText null for the slicing that follows.
     */
    private void loadInfoScreen(byte tipType) {
        infoText = null;
        helpLines = null;
        this.menu = null;
        int value = 0;
        switch (tipType) {
            case 0:
                try {
                    infoText = ResourceArchive.readUnicodeText("/info_help.bmt");
                } catch (Exception error) {
                    error.printStackTrace();
                }
                helpLines = new String[3];
                helpLines[0] = Utils.substringBetween(infoText, "[Explain]", "!!", 0);
                helpLines[1] = Utils.substringBetween(infoText, "[Control]", "!!", 0);
                helpLines[2] = Utils.substringBetween(infoText, "[Save]", "!!", 0);
                this.menu = new PagedText();
                this.menu.setup((byte)0, 5, 1, true);
                // The text box sits 12 px in from each side and runs from y 42 to 25 px above the
                // bottom; 16777215 is 0xFFFFFF, white.
                this.menu.setText(helpLines, helpLines.length, 12, 42, GameCanvas2.canvasWidth-24, GameCanvas2.canvasHeight-42-25, 16777215, true);
                this.menu.setColors(2236962, 4473924);
                break;
            case 1:
                try {
                    infoText = ResourceArchive.readUnicodeText("/info_chooseskill.bmt");
                } catch (Exception error) {
                    error.printStackTrace();
                }

                Utils.substringBetween(infoText, "[cs_help]", "!!", 0);
                helpLines = new String[5];

                for(value = 0; value < helpLines.length; ++value) {//得到所有的章节内容
                    helpLines[value] = Utils.substringBetween(infoText, "[cs_" + value + "]", "!!", 0);
                }

                this.menu = new PagedText();
                this.menu.setup((byte)0, 5, 1, true);
                this.menu.setText(helpLines, helpLines.length, 14, 115, GameCanvas2.canvasWidth-28, 124, 16777215, false);
                break;
            case 2:
                try {
                    infoText = ResourceArchive.readUnicodeText("/info_jm.bmt");
                } catch (Exception error) {
                    error.printStackTrace();
                }

                // Builds one page per row of enemySpriteData, joining the "_1" and "_2" sections
                // with a blank line; value 0, for example, uses the tags [jm0_1] and [jm0_2].
                helpLines = new String[enemySpriteData.length];

                for(value = 0; value < helpLines.length; ++value) {//得到所有的章节内容
                    helpLines[value] = Utils.substringBetween(infoText, "[jm" + value + "_1]", "!!", 0) + " \n \n" + Utils.substringBetween(infoText, "[jm" + value + "_2]", "!!", 0);
                }

                this.menu = new PagedText();
                this.menu.setup((byte)0, 5, 2, true);
                // The layout is chosen by canvas width; only 176 and 240 are handled, and other
                // widths get no setText call.
                switch(GameCanvas2.canvasWidth) {
                    case 176:
                        this.menu.setText(helpLines, enemySpriteData.length, 79, 45, 85, 85, 16777215, false);
                        break;
                    case 240:
                        this.menu.setText(helpLines, enemySpriteData.length, 79, 45, 149, 198, 16777215, false);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                dialogOpen = false;
                try {
                    infoText = ResourceArchive.readUnicodeText("/info_jm_help.bmt");
                } catch (Exception error) {
                    error.printStackTrace();
                }
                helpLines = new String[2];
                for(value = 0; value < helpLines.length; ++value) {// 得到所有的章节内容
                    helpLines[value] = Utils.substringBetween(infoText, "["+value+"]", "!!", 0);
                }
                this.subMenu = new PagedText();
                this.subMenu.setup((byte)2, 5, 1, true);
                this.subMenu.setText(helpLines, 2, 23, 78, 194, 65, 16777215, false);
                dialogOpen = true;
                break;
            case 4:
                try {
                    infoText = ResourceArchive.readUnicodeText("/info_about.bmt");
                } catch (Exception error) {
                    error.printStackTrace();
                }

                helpLines = new String[1];
                helpLines[0] = Utils.substringBetween(infoText, "[About]", "!!", 0);
                this.menu = new PagedText();
                this.menu.setup((byte)0, 5, 1, true);
                this.menu.setText(helpLines, helpLines.length, 12, 42, GameCanvas2.canvasWidth-24, GameCanvas2.canvasHeight-42-25, 16777215, true);
                this.menu.setColors(2236962, 4473924);
                break;
            case 5:
                dialogOpen = false;
                // Only levels 11, 12, 21 and 31 have a preface file; for any other level
                // dialogOpen stays false and subMenu is left unchanged.
                switch(LevelManager.levelId) {
                    case 11:
                        try {
                            infoText = ResourceArchive.readUnicodeText("/info_map_act1_1.bmt");
                        } catch (Exception error) {
                            error.printStackTrace();
                        }
                        dialogOpen = true;
                        break;
                    case 12:
                        try {
                            infoText = ResourceArchive.readUnicodeText("/info_map_act1_2.bmt");
                        } catch (Exception error) {
                            error.printStackTrace();
                        }
                        dialogOpen = true;
                        break;
                    case 21:
                        try {
                            infoText = ResourceArchive.readUnicodeText("/info_map_act2_1.bmt");
                        } catch (Exception error) {
                            error.printStackTrace();
                        }
                        dialogOpen = true;
                        break;
                    case 31:
                        try {
                            infoText = ResourceArchive.readUnicodeText("/info_map_act3_1.bmt");
                        } catch (Exception error) {
                            error.printStackTrace();
                        }
                        dialogOpen = true;
                        break;
                    default:
                        break;
                }

                if (dialogOpen) {
                    helpLines = new String[1];
                    helpLines[0] = Utils.substringBetween(infoText, "[preface]", "!!", 0);

                    this.subMenu = new PagedText();
                    this.subMenu.setup((byte)1, 5, 2, true);
                    this.subMenu.setTextBlock(helpLines, 1, 30, 50, GameCanvas2.canvasWidth-60, GameCanvas2.canvasHeight-100, 16777215, false);
                }
                break;
            case 6:
                dialogOpen = false;
                try {
                    infoText = ResourceArchive.readUnicodeText("/info_clearance.bmt");
                } catch (Exception error) {
                    error.printStackTrace();
                }
                dialogOpen = true;

                helpLines = new String[1];
                helpLines[0] = Utils.substringBetween(infoText, "[preface]", "!!", 0);

                this.subMenu = new PagedText();
                this.subMenu.setup((byte)1, 5, 2, true);
                this.subMenu.setTextBlock(helpLines, 1, 30, 50, GameCanvas2.canvasWidth-60, GameCanvas2.canvasHeight-100, 16777215, false);
                break;
            case 7:
                // The previous hint lines are cleared before the new list is built.
                if (this.clewLines != null) {
                    for (int i=0; i < this.clewLines.length; ++i) {
                        this.clewLines[i] = null;
                    }
                }
                this.clewLines = null;
                try {
                    infoText = ResourceArchive.readUnicodeText("/info_clew.bmt");
                } catch (Exception error) {
                    error.printStackTrace();
                }

                // Fourteen hint sections are read, tags [0] to [13]; one is picked with
                // Utils.randomInt(13) and wrapped to the canvas width minus 20 pixels.
                helpLines = new String[14];
                for (int i=0; i < helpLines.length; ++i) {
                    helpLines[i] = Utils.substringBetween(infoText, ("["+i+"]"), "!!", 0);
                }
                // 随机取一条提示并按屏幕宽度换行
                this.clewLines = Utils.wrapText(helpLines[Utils.randomInt(13)], GameCanvas2.defaultFont, GameCanvas2.canvasWidth-20);
                break;
            default:
                break;
        }

        // This cleanup runs for every tipType, including unknown ones where nothing was loaded.
        infoText = null;
        if (helpLines != null) {
            for(value = 0; value < helpLines.length; ++value) {
                helpLines[value] = null;
            }
        }

        helpLines = null;
    }

    /**
     * Sets frameLocked only while LevelManager.hero.actionFlag is true; an existing lock stays
     * until throttleFrame clears it.
     */
    public static void lockFrame() {
        if (!frameLocked && LevelManager.hero.actionFlag) {
            frameLocked = true;
        }
    }

    /**
     * Sleeps on every second call: the first call raises frameSkipCounter to 1, and the next
     * sleeps 50 ms, resets the counter to 0 and clears frameLocked. If the sleep throws, the
     * exception is swallowed and that reset is skipped.
     */
    private static void throttleFrame() {
        try {
            if (frameSkipCounter > 0) {
                Thread.sleep(50L);
                frameSkipCounter = 0;
                frameLocked = false;
            } else {
                ++frameSkipCounter;
            }
        } catch (Exception ignored) {
        }

    }

    // 用24像素的边框图块绘制面板
    public static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        // Fills the rectangle with 0x222222, lays 24-pixel edge tiles centred along each side,
        // then draws the four corners over them. For width 100, cols starts at 52 and offsetX =
        // (100 - 3*24)/2 = 14, so three tiles go at x+14, x+38 and x+62. At widths of 48 or less,
        // cols is not positive and only the corners are drawn. The source cells lie in one row of
        // borderTiles at x 0, 24, 48, 72 and 96; right-side pieces reuse them with transform 4.
        graphics.setColor(2236962);
        graphics.fillRect(x, y, width, height);
        int cols = width - 48;
        int offsetX = 0;
        if (cols > 0) {
            offsetX = (width - (cols / 24 + 1) * 24) / 2;
            cols = cols / 24 + 1;
        }
        int rows = height - 48;
        int offsetY = 0;
        if (rows > 0) {
            offsetY = (height - (rows / 24 + 1) * 24) / 2;
            rows = rows / 24 + 1;
        }
        for (int i = 0; i < cols; ++i) {
            GraphicsUtil.drawImageClip(graphics, borderTiles, x + offsetX + i * 24, y, 72, 0, 24, 24);
            GraphicsUtil.drawImageClip(graphics, borderTiles, x + offsetX + i * 24, y + height - 24, 96, 0, 24, 24);
        }
        for (int i = 0; i < rows; ++i) {
            GraphicsUtil.drawImageClip(graphics, borderTiles, x, y + offsetY + i * 24, 48, 0, 24, 24);
            GraphicsUtil.drawImageClipTransformed(graphics, borderTiles, x + width - 24, y + offsetY + i * 24, 48, 0, 24, 24, (byte)4);
        }
        GraphicsUtil.drawImageClip(graphics, borderTiles, x, y, 0, 0, 24, 24);
        GraphicsUtil.drawImageClipTransformed(graphics, borderTiles, x + width - 24, y, 96, 0, 24, 24, (byte)4);
        GraphicsUtil.drawImageClip(graphics, borderTiles, x, y + height - 24, 24, 0, 24, 24);
        GraphicsUtil.drawImageClipTransformed(graphics, borderTiles, x + width - 24, y + height - 24, 72, 0, 24, 24, (byte)4);
    }

    /**
     * Reads resourceId + ".png" from an already open stream through resourceLoader and decodes the
     * bytes as an image; loadImageFile does the same from a directory name.
     */
    private static Image loadImage(DataInputStream input, String resourceId) {
        String path = resourceId + ".png";
        byte[] data = resourceLoader.readEntry(input, path);
        return Image.createImage(data, 0, data.length);
    }

    public static Image loadImageFile(String resourceDir, String resourceId) {
        String path = resourceId + ".png";
        byte[] data = resourceLoader.loadEntry(resourceDir, path);
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Text that fits within the canvas width minus a margin on each side gets messageAlign 1; with
     * width 240 and margin 10, anything up to 220 px fits. Longer text gets 0, with its width
     * stored and messageX placed at the right margin. messageTick restarts and the message becomes
     * visible.
     */
    public static void setMessage(String text) {
        messageText = null;
        messageText = text;
        if(GameCanvas2.defaultFont.stringWidth(messageText)<=GameCanvas2.canvasWidth-2*messageMargin){
            messageAlign=1;
        }else{
            messageAlign=0;
            messageWidth=GameCanvas2.defaultFont.stringWidth(messageText);
            messageX=GameCanvas2.canvasWidth-messageMargin;
        }
        messageTick=0;
        messageVisible=true;
    }

    public static void setMessageFlag(boolean flag){
        messageActive=flag;
    }

    public static void hideMessage(){
        messageVisible=false;
    }

    public static boolean isMessageVisible(){
        return messageVisible;
    }


    /**
     * Replays a hit sound only while musicOn: false selects hitPlayer1 and true selects
     * hitPlayer2. A player in state 400, Player.STARTED, is stopped and deallocated before start.
     * All exceptions are ignored, including the one raised by a player that startStageMusic has
     * not yet created.
     */
    public static void restartSfx(boolean group) {
        if(musicOn){
            if(!group){
                try {
                    if (hitPlayer1.getState() == 400) {
                        hitPlayer1.stop();
                        hitPlayer1.deallocate();
                    }
                    hitPlayer1.start();
                } catch (Exception ex) {
                }
            }else{
                try {
                    if (hitPlayer2.getState() == 400) {
                        hitPlayer2.stop();
                        hitPlayer2.deallocate();
                    }
                    hitPlayer2.start();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Closes the current MIDI player, then picks a track from LevelManager.currentState. States 2,
     * 3 and 11 get the main theme, state 31 gets the fight track for the listed level ids, and
     * state 33 gets the preface track only for level 11; anything else leaves music off. The two
     * hit players are created once, prefetched, set to play once, and kept across calls.
     */
    public final void startStageMusic() {
        closeMusic();
        switch(LevelManager.currentState) {
            case 2:
            case 3:
            case 11:
                startMusic("/music_main.mid");
                startMusicPlayer();
                break;
            case 31:
                switch(LevelManager.levelId) {
                    case 1:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                        startMusic("/mid_fight1_1.mid");
                        startMusicPlayer();
                        break;
                    default:
                        break;
                }
                break;
            case 33:
                switch (LevelManager.levelId) {
                    case 11:
                        startMusic("/mid_preface1_1.mid");
                        startMusicPlayer();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        try {
            if (hitPlayer1 == null) {
                hitPlayer1 = Manager.createPlayer(GameCanvas.openResource(this.getClass(), "/sound_hit1.wav"), "audio/x-wav");
                hitPlayer1.prefetch();
                hitPlayer1.setLoopCount(1);
            }
            if (hitPlayer2 == null) {
                hitPlayer2 = Manager.createPlayer(GameCanvas.openResource(this.getClass(), "/sound_hit2.wav"), "audio/x-wav");
                hitPlayer2.prefetch();
                hitPlayer2.setLoopCount(1);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Always builds a new player, since closeMusic has just cleared midiPlayer; loop count -1
     * repeats the track until it is stopped. If createPlayer fails, midiPlayer stays null and
     * startMusicPlayer does nothing.
     */
    private void startMusic(String streamPath) {
        closeMusic();
        try {
            if (midiPlayer == null) {
                midiPlayer = Manager.createPlayer(GameCanvas.openResource(this.getClass(), streamPath), "audio/midi");
                midiPlayer.prefetch();
                midiPlayer.setLoopCount(-1);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Acts only while musicOn; a null player throws inside the try and is ignored. resumeMusic
     * below mirrors this with start.
     */
    public static void stopMusic() {
        if(musicOn){
            try {
                midiPlayer.stop();
            } catch (Exception ex) {
            }
        }
    }

    private static void resumeMusic() {
        if(musicOn){
            try {
                midiPlayer.start();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Sets musicOn to true whenever a player exists, even if start throws.
     */
    private static void startMusicPlayer() {
        if(midiPlayer != null){
            try {
                midiPlayer.start();
            } catch (Exception ex) {
            }
            musicOn = true;
        }
    }

    /**
     * Dropping the reference makes the next startMusic create a fresh player.
     */
    public static void closeMusic() {
        if(midiPlayer != null){
            midiPlayer.close();
            midiPlayer = null;
        }
    }

    /**
     * Splits text into one-character strings, the form that drawGlyphs matches against glyphChars.
     */
    private static String[] splitChars(String text) {
        String[] parts = new String[text.length()];
        for(int i=0; i<text.length(); ++i) {
            parts[i] = text.substring(i, i+1);
        }
        return parts;
    }

    /**
     * Width of text drawn in 11-pixel glyphs with 1-pixel gaps, matching the 12-pixel step in
     * drawGlyphs: "abc" gives 33 + 2 = 35, and an empty string gives -1.
     */
    private static int measureText(String text) {
        return text.length()*11+text.length()-1;
    }

    // 按字符表从图集中绘制11x11的字形
    private void drawGlyphs(Graphics graphics, String[] chars, int x, int y) {
        // Looks up each character linearly in glyphChars; index j selects column j % 10 and row j
        // / 10 of the 11-pixel cells in fadeImage, so j = 23 gives source (33, 22). Both branches
        // compute the same cell for j up to 9. A character missing from the table draws nothing
        // but still takes its 12-pixel slot, because x is derived from i.
        for(int i=0; i<chars.length; ++i) {
            for(int j=0; j<this.glyphChars.length; ++j) {
                if(chars[i].equals(this.glyphChars[j])) {
                    int sx;
                    int sy;
                    if(j > 9) {
                        sx = j%10*11;
                        sy = j/10*11;
                    } else {
                        sx = j*11;
                        sy = 0;
                    }
                    GraphicsUtil.drawImageClip(graphics, this.fadeImage, x+i*12, y, sx, sy, 11, 11);
                    // Setting j to the length ends the search after the first match.
                    j = this.glyphChars.length;
                }
            }
        }
    }

    // RC4 密钥编排
    private void initCipherState(byte[] key) {
        // The key must be non-empty, because i % key.length throws ArithmeticException on length
        // 0. Signed bytes cause no harm, since masking the sum with 255 gives the same value
        // modulo 256. Resetting cipherI and cipherJ restarts the keystream from its beginning.
        for(int i=0; i<256; ++i) {
            this.cipherState[i] = (byte)i;
        }
        int j=0;
        for(int i=0; i<256; ++i) {
            j = j+this.cipherState[i]+key[i%key.length]&255;
            byte tmp = this.cipherState[i];
            this.cipherState[i] = this.cipherState[j];
            this.cipherState[j] = tmp;
        }
        this.cipherI = 0;
        this.cipherJ = 0;
    }

    /**
     * Walks the bytes from last to first, multiplying by 147 and XOR-ing in each byte, with int
     * overflow wrapping. For "A" (65): 147 * 147 = 21609, and 21609 XOR 65 = 21544. An empty
     * string returns 147.
     */
    private static final int hashString(String text) {
        byte[] bytes = text.getBytes();
        int hash = 147;
        try {
            int i = bytes.length;
            while (i > 0) {
                i--;
                hash = hash*147^bytes[i];
            }
            return hash;
        } catch (Exception ex) {
            return hash;
        }
    }

    /**
     * Returns the system clock only once seedValue is at least 1, otherwise 0.
     */
    public static long getTimeMillis() {
        if(seedValue >= 1){
            return System.currentTimeMillis();
        }else{
            return 0L;
        }
    }

    /**
     * With a class given, that class's getResourceAsStream resolves the path. Without one,
     * String's class is used, and a leading "/" is added because a relative path would resolve
     * against that class's package.
     */
    public static InputStream openResource(Class type, String path) {
        if(seedValue >= 1){
            if(type != null){
                return type.getResourceAsStream(path);
            }else{
                if(!path.startsWith("/")){
                    path = "/" + path;
                }
                return "".getClass().getResourceAsStream(path);
            }
        }else{
            return null;
        }
    }

    /**
     * Maps the char c at position i to (c - 1) XOR i; "bb", for example, becomes 97 XOR 0 = 'a'
     * followed by 97 XOR 1 = 96, '`'.
     */
    private String transformText(String text) {
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        int shift = (char)0;
        for(int i=0; i<chars.length; ++i) {
            chars[i] = (char) (chars[i]-1^shift++);
        }
        return new String(chars);
    }

    // RC4 流加解密
    private void cipherBlock(byte[] buffer, int bufferIndex, byte[] alteration, int alterationIndex, int length) {
        // Produces one keystream byte per input byte and XORs it in, so the same call both
        // encrypts and decrypts. Each buffer byte is read before the matching alteration byte is
        // written, so both may be the same array for in-place work. initCipherState must run
        // first, and the saved i and j make split calls equal to one long call.
        int i = this.cipherI;
        int j = this.cipherJ;
        for(int k=0; k<length; ++k) {
            i = i+1&255;
            j = j+this.cipherState[i]&255;
            byte tmp = this.cipherState[i];
            this.cipherState[i] = this.cipherState[j];
            this.cipherState[j] = tmp;
            alteration[alterationIndex+k] = (byte)(buffer[bufferIndex+k]^this.cipherState[this.cipherState[i]+this.cipherState[j]&255]);
        }
        this.cipherI = i;
        this.cipherJ = j;
    }

}
