/*
 * Builds the main game canvas. The constructor creates the shared GameData and LevelManager, opens
 * a ResourceArchive, loads images from packed .bmi archives, starts background music, and sets up
 * map node coordinates and item limits. Most state lives in static fields, so other classes read
 * and write values such as phase, level, coinCount and the loaded images directly. A static
 * initializer reads a raw byte block before any constructor runs. The constructor must finish
 * before code that relies on resourceLoader, the item tables or the loaded icons.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Its static fields act as global game state, so creating a second instance reassigns the shared
 * loader, upgradeProgress, itemLevels and borderTiles.
 */
public final class GameCanvas extends Canvas implements Runnable {
	private Snowflake snowflake;
	/**
	 * Width of one of seven equal slots, using integer division: a 240-pixel canvas gives 34, and
	 * the leftover 2 pixels go unused. It is computed once at class load, from
	 * GameCanvas2.canvasWidth as it is at that moment.
	 */
	private static int slotWidth = GameCanvas2.canvasWidth / 7;
	public static int phase;
	public static int level;
	public static int coinCount;
	public static int frameCount;
	public static int comboSteps;
	public static int textScrollStep = 3;
	public static Image iconBack;
	private Image effGradual;
	public static Image iconOk;
	private Image smallDigitsImage;
	private Image bigDigitsImage;
	private Image hitTextImage;
	private Image hitDigitsImage;
	private Image hpBarImage;
	public static Image smallDigits2Image;
	private Image chooseSkillBox;
	private Image chooseSkillIcon;
	public static Image headImage;
	private Image bgA;
	private Image iconRightImage;
	private Image elseIconBack;
	private Image elseIconOk;
	/**
	 * These copy array references, not contents, so writes through these names change the GameData
	 * arrays too. They are captured at class load and do not follow a later reassignment of the
	 * GameData fields.
	 */
	public static int[] critChances = GameData.critChances;
	public static int[] cooldownFloors = GameData.cooldownFloors;
	public static int[] energyRefills = GameData.energyRefills;
	public static int[] attackBonuses = GameData.attackBonuses;
	public static int[] comboDamages = GameData.comboDamages;
	public static int[] skill6Damages = GameData.skill6Damages;
	public static int[] skill7Damages = GameData.skill7Damages;
	public static int[] skill7Costs = GameData.skill7Costs;
	public static int[] skill8Damages = GameData.skill8Damages;
	public static int[] skill8Costs = GameData.skill8Costs;
	public static int[] skill9Damages = GameData.skill9Damages;
	public static int[] skill9Costs = GameData.skill9Costs;
	public static int[] skill10Damages = GameData.skill10Damages;
	public static int[] skill10Costs = GameData.skill10Costs;
	private int cursorPos;
	public static Image helpNumImage;
	public static Image helpKeyImage;
	public static Image iconLeftImage;
	private static Image borderTiles;
	public static Image arrowImage;
	public static boolean fadeActive;
	/**
	 * Tile counts for a 24-pixel grid, where the +1 covers a partial tile at the edge. For
	 * example, a 176-pixel width gives 176/24 = 7, plus 1 = 8 columns.
	 */
	private static final int gridCols = GameCanvas2.canvasWidth / 24 + 1;
	private static final int gridRows = GameCanvas2.canvasHeight / 24 + 1;
	private Image bufA;
	private Image bufB;
	private Image bufC;
	private int blinkOn;
	private int blinkOff;
	private Image fadeImage;
	private boolean fireHeld;
	private Image loadingBarImage;
	private Image loadingBoxImage;
	private Image loadingMapImage;
	public static Image itemImage15;
	public static Image itemImage0;
	public static Image itemImage11;
	public static Image itemImage12;
	public static Image imgMenu4;
	public static Image itemImage13;
	public static Image itemImage14;
	public static Image itemImage3;
	public static Image itemImage8;
	public static Image itemImage1;
	public static Image itemImage5;
	public static Image itemImage7;
	public static Image itemImage10;
	public static Image overlayImage;
	public static Image flagImage;
	public static Image frameImage;
	public static Image valueImage;
	public static Image extraImage;
	public static Image headSmrImage;
	public static Image headXiaoyingImage;
	private static boolean blinking;
	private int pulseTick;
	public static boolean battleReady;
	public static boolean exitRequested;
	public static boolean slideOutQuit;
	public static boolean gameOver;
	public static int energyBarLength = GameData.energyBarLength;
	public static int healthBarExtra;
	public static int energyBarExtra;
	private int[] skillCooldownLengths;
	public static int bonusTimer;
	public static int bonusStage;
	public Image imgJmPoint;
	private Image itemDigitsImage;
	public Image itemBodyImage;
	public Image enemyImg;
	public Image imgJmTile;
	public Image itemTitleImage;
	private Image arrowIcon;
	public Image upgradeImage;
	public static boolean dataReady;
	public static boolean exitShown;
	public static byte lastSkillId;
	public static byte lastItemId;
	public static boolean lastTapRight;
	private static String infoText;
	private static String[] helpLines;
	private static boolean messageVisible;
	private static boolean messageActive;
	private static byte messageAlign;
	private int stringIndex = 0;
	private static int messageWidth;
	private static int messageSpeed = 5;
	private static int messageX;
	private static int messageTick;
	private static int messageDuration = 30;
	private static Player hitPlayer1;
	private static Player hitPlayer2;
	/**
	 * Table of 44 one- or two-character strings, some prefixed with Y, held per instance.
	 */
	private String[] glyphNames = new String[]{"\u5f00", "\u59cb", "\u6e38", "\u620f", "\u7ee7", "\u7eed", "\u8bbe", "\u7f6e", "\u5e2e", "\u5426", "\u52a9", "\u5173", "\u4e8e", "\u9000", "\u51fa", "\u58f0", "\u97f3", "\u5417", "\u5173", "\u662f", "\u6587", "\u5b57", "\u901f", "\u5ea6", "\u6162", "\u4e2d", "\u5feb", "\u4e3b", "\u83dc", "\uff1f", "\u5355", "\u8fd4", "\u56de", "\u4f60", "\u786e", "\u5b9a", "\u6311", "\u6218", "\u6a21", "\u5f0f", "Y\u8f7d", "Y\u5165", "Y\u4e2d", "Y\u3002"};
	private static String[] stringCache = new String[20];
	private static byte[] data;
	private long tickB;
	private static long elapsed;
	private static MIDlet midlet;
	private Image bufferImage;
	/**
	 * A 256-byte state table plus the two index registers rc4I and rc4J, the layout of an
	 * RC4-style keystream generator. The field is final, so the array reference is fixed while its
	 * contents can change.
	 */
	private final byte[] rc4State = new byte[256];
	private int rc4I;
	private int rc4J;
	private int stateA;
	private int stateB;
	private int stateC;
	private int cursorRow;
	private int cursorCol;
	private long byteCount;
	private int bufferLength;
	private byte[] byteBuf;
	private int[] intBuf;
	private static int cipherKey0 = -282501177;
	private static long cipherKey1 = 19551L;
	private static int expectedHash2 = -598366446;
	private static long expectedHash3 = -1938690742L;
	private static int cipherKey4 = 285017570;
	private static long cipherKey5 = -1597112596L;
	private static int cipherKey6 = 1402502940;
	private static long cipherKey7 = -270746416L;
	private static int cipherKey8 = -282501177;
	private static long cipherKey9 = -664336614L;
	private static int cipherKey10 = 2041371898;
	private static long cipherKey11 = 1249314696L;
	private static int cipherKey12 = -1312988850;
	private static long expectedHash13 = 987902690L;
	private static int cipherKey14 = -1256792633;
	private static long cipherKey15 = 19526L;
	private static int cipherKey16 = 815846602;
	private static long cipherKey17 = -1923111440L;
	private static int cipherKey18 = 1760009450;
	private static long cipherKey19 = 163930757L;
    /**
     * Paged text for the full-screen help, about, skill and enemy pages; dispatchMenuKey pages and
     * scrolls it, and loadInfoScreen sets it to null before rebuilding it.
     */
    private PagedText menu;
    public static boolean isPause;
    /**
     * Row count that bounds menuIndex: runCommand sets it to 2 for the quitConfirmShown list and
     * the options list, 6 after command 10 and 4 after command 11.
     */
    private static int menuRowCount;
    public static int[] enemyMaxPhase;
    public static int[] enemyDamageIndexes;
    public static int[][] enemySpriteData;
    /**
     * Screen flags: command 0 sets quitConfirmShown and command 2 clears it; commands 5, 6
     * and 7 open settings, help and about through optionsShown, helpShown and aboutShown, which
     * 10 and 11 clear. Command 8 flips soundEnabled.
     */
    private boolean soundEnabled;
    /**
     * Cycles 0, 1, 2 through command 9, selecting textScrollStep 1, 3 and 0 respectively.
     */
    private byte textSpeed;
    public static boolean leaveMenu;
    /**
     * Last key waiting for dispatch; both key handlers reset it to 0 afterwards, so each press
     * acts only once.
     */
    private int pendingKey;
    /**
     * Counts calls to throttleFrame; it only ever holds 0 or 1.
     */
    private static byte frameSkipCounter;
    /**
     * The space kept at each side of a message wider than the screen.
     */
    private static int messageMargin = 10;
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
    * Besides holding the current state, its pendingState serves here as a step counter: it picks
    * the splash image in state 1 and counts loading steps in state 30.
    */
   private LevelManager stateManager;
   /**
    * Menu snow system: each flakes row is {alive flag, x, y, size kind 0..2, sway counter}.
    * Loading step 2 sets it to null, so state 11 must not be drawn again until a new one is
    * created.
    */
   private Snowflake menuSnow;
   /**
    * Cut-scene animation for state 3; drawScene reads its frameIndex and finished flag and, once
    * it has finished, shows frames[5] as the still image.
    */
   private SpriteAnimation scene;
   /**
    * Actor slots, created as 51 fresh SpriteLoader objects at loading step 2; the notify loop at
    * step 14 covers the same index range 0..50.
    */
   public static SpriteLoader[] spriteSheets;
   public static int strainLevel;
   /**
    * In state 1, counts frames for the current splash image; it runs 0..25 and then resets as
    * pendingState moves on.
    */
   private int splashTicks;
   /**
    * Blink flag for the prompt text; state 3 toggles it through blinkTick2, and state 1 only reads
    * it.
    */
   private boolean promptVisible;
   /**
    * Blink tick counter: the prompt is hidden while it is at or below blinkOn, shown above that,
    * and the counter restarts once it passes blinkOff.
    */
   private int blinkTick2;
   /**
    * Used as the open flag of the about overlay in state 11 (drawAbout); it is cleared at loading
    * step 29.
    */
   private boolean aboutShown;
   /**
    * Tip lines shown on the loading screen. A single line is centred; more than one line is
    * left-aligned and stacked around y = 26.
    */
   private String[] clewLines;
   public static Image mapIconImage;
   /**
    * Bobbing offset for the level-40 pointer; it cycles 0, 2, 4, 0 so the icon nudges inward by up
    * to 4 pixels.
    */
   private int pointerBob;
   /**
    * The HP bar length is healthBarLength + healthBarExtra; the energy bar length is
    * energyBarLength + energyBarExtra. Both are in pixels.
    */
   public static int healthBarLength;
   /**
    * Rows of {x, y, width, timer} for 3-pixel flashes in the HUD. The timer picks the colour and
    * counts down once per frame; the table is reset to one zeroed row.
    */
   private static int[][] healthFlashes;
   /**
    * Bonus number shown in battle: bonusStage chooses the digit image, and bonusTimer counts down
    * to clearing bonusValue.
    */
   public static int bonusValue;
   /**
    * When set, drawScene ends every frame by calling throttleFrame.
    */
   private static boolean frameLocked;
   /**
    * Message bar state. messageAlign 0 scrolls the text from x = messageX leftward by messageSpeed
    * pixels per frame until it has moved messageWidth pixels past messageMargin. messageAlign 1
    * centres it for messageDuration + 1 frames, counted by messageTick.
    */
   private static String messageText;
    /**
     * skill6Costs, skill7Costs, skill8Costs, skill9Costs and skill10Costs serve as skill cost
     * tables in handleKey, for keys 0, 7, 9, * and # respectively. An entry is looked up by the
     * skill's level from itemLevels and subtracted from hero.energy when the skill fires.
     */
    public static int[] skill6Costs;
    /**
     * Only column 0 of rows 5 to 10 is read here. Rows 6, 7, 8, 9 and 10 hold the level of the
     * skills on keys 0, 7, 9, * and #, and that level indexes the matching cost table. A level of
     * 0 leaves the skill unusable. Row 5 is compared with 0 when the item screen is left during
     * the level 1 tutorial.
     */
    public static int[][] itemLevels;
    /**
     * Cleared when state 33 is closed with -7 and when state 34 returns to the main menu.
     */
    public static boolean autoPlay;
    /** The double-jump option that Player2 reads; nothing in the game turns it on. */
    public static boolean doubleJumpEnabled;
    /**
     * Set when state 33 is closed with -7. While true in state 31, hero control, the -6 and -7
     * shortcuts, the pause menu and the exit prompt all ignore keys; only the cutscene still
     * receives them.
     */
    public static boolean battleOver;
    public static Image panelImage;
    public static Image itemImage4;
    /**
     * When true in state 31, the keys drive a two-item exit prompt instead of the pause menu and
     * shortcuts.
     */
    public static boolean exitPending;
    /**
     * When true in state 31, the hero ignores keys, but the cutscene still gets every press and
     * release.
     */
    public static boolean inputLocked;
    /**
     * lastTapLeft and lastTapRight mark which way the last idle-state move went. A press in the
     * other direction zeroes cooldown, so a double press only counts when both presses go the same
     * way.
     */
    public static boolean lastTapLeft;
    /**
     * Chosen on the new-save screen (state 15): -7 leaves it false and loads the existing game,
     * while -6 sets it true and starts at level 1.
     */
    public static boolean startOver;
    /**
     * Shared by states 32, 33 and 34. In 32 it sends keys to subMenu paging, in 33 the first -7
     * only clears it, and in 34 it must be set before any key can return to the main menu.
     */
    public static boolean dialogOpen;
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
    private boolean optionsShown;
    /**
     * While true, every key except -5 and 53 is ignored. Either of those clears it and calls
     * resumeMusic before any state handling happens.
     */
    public static boolean suspended;
    /**
     * When set in state 11 or 31, keys are passed on to dispatchMenuKey, ahead of the menu cursor
     * and shortcut handling.
     */
    private boolean helpShown;
    /**
     * Window for the idle double press. A first press adds 5, and each later hero key event in
     * state 31 takes 1 off. A same-direction press that finds it above 0 counts as a double press.
     */
    private int doubleTapWindow;
    /**
     * When a skill fires, its slot is loaded from skillCooldownLengths at the same index.
     */
    private int[] skillCooldowns;
    /**
     * Static, so one archive reader serves every state; state 3 opens res_cg.bmi through it and
     * closes that stream after the last intro frame.
     */
    private static ResourceArchive resourceLoader;
    public static int stepCount;
    public static int stateTimer;
    private Image statusImage;
    private Image rings;
    private Image coverImage;
    private Image stageBackground;
    public static boolean menuActive;
    /**
     * Restarts at 0 each time state 31 is entered.
     */
    private int idleTicks;
    private Image logoM;
    private Image logoS;
    private Image logoC;
    /**
     * The three blink counters are seeded together by seedBlinkTicks.
     */
    private static int blinkTick;
    private int blinkTick3;
    /**
     * These four flags, with menuIndex and messageVisible, are cleared at the start of every
     * loadState call.
     */
    private boolean selectConfirmed;
    private boolean selectHovered;
    private boolean exitReached;
    public static Image itemImage2;
    public static Image itemImage6;
    public static Image itemImage9;
    public static Image imgMenu14;
    public static Image imgMenu15;
    public static Image imgMenu16;
    public static Image pageImage;
    /**
     * Set to 0 each time state 32 is entered, together with autoScrollLimit and buyHeld.
     */
    private int cursorY;
    /**
     * Holds the key code only while handleKeyRelease runs; it is 0 whenever that method returns.
     */
    private int releasedKey;
    /**
     * Static held-key mask that handleKeyRelease updates with XOR; a value of 0 is treated as no
     * direction held.
     */
    private static int keyMask;
    /**
     * Entering state 11 starts stage music only when this is null, so an existing player does not
     * cause a second start.
     */
    private static Player midiPlayer;
    /**
     * Gates all music calls here: starting music in states 3, 11 and 33, and closeMusic in
     * freeState.
     */
    public static boolean musicAllowed;
	/**
	 * Width of each of the eight stripes that drawStripeTransition paints across the screen.
	 */
	private static int stripeWidth;
	public static SpriteLoader[] loaders;
	public static int extraCount;
	private static int selection;
	public static int[] coolDownValues;
	/**
	 * Purchase progress per item, filled toward 200 + 100 * current level and reset to 0 after a
	 * level is bought.
	 */
	public static int[] upgradeProgress;
	public static boolean gameRunning;
	/**
	 * Ranges 0..3: step 1 and step 2 tile different 24-pixel columns of effGradual, step 3 fills
	 * the screen black, and step 0 draws nothing.
	 */
	private static byte fadeStep;
	/**
	 * A value of 1 moves fadeStep up toward 3, a value of 2 moves it down toward 0, and any other
	 * value holds it.
	 */
	private static byte fadeDirection;
	private int tickCounter;
	public static Image badgeImage;
	/**
	 * Moves between -8 (stripes fully closed, each stripeWidth + 8 wide) and stripeWidth (stripes
	 * fully open, zero width).
	 */
	private int stripeOffset;
	/**
	 * Per upgrade slot: skillReady marks a slot as ready, skillCooldowns is the remaining cooldown
	 * counter, and skillCooldownLengths is the counter's full value, used to size the refill bar.
	 */
	private boolean[] skillReady;
	/**
	 * Counts 0..10, so energy is refilled once every 11 passes through the gated section of
	 * updateGame.
	 */
	private byte refillTimer;
    /**
     * drawMapScreen tests this for null before painting it, but drawIntro paints and ticks it
     * whenever dialogOpen is set, so it must be assigned before the intro runs with a dialog open.
     */
    private PagedText subMenu;
    private Image elseIconSelect;
    /**
     * Needs at least 11 rows of {x, y}. Each y is relative: drawing adds 30 + nodeBgY (80 px) to
     * it.
     */
    private int[][] nodePositions;
    /**
     * Selected node, used as an index into nodePositions, itemLevels and upgradeProgress, and
     * multiplied by 13 to pick a slot column, so it must be valid for all four.
     */
    private byte currentItem;
    /**
     * Drawn right-aligned near the top-right corner of the map screen.
     */
    public static int bestScore;
    /**
     * When set on an unfinished node, the gauge remainder pulses in colour and the help prompt
     * stops bobbing.
     */
    private boolean buyHeld;
    /**
     * quitConfirmShown switches the pause menu to the yes/no rows. optionsShown, helpShown and
     * aboutShown each force drawButtons to show only the back icon.
     */
    private boolean quitConfirmShown;
    /**
     * Counts intro frames. Values 0 and 1 show the first pose, 2 onward the second, and 6 onward
     * add the shaking pair. It is never reset here.
     */
    private int introTick;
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
    private int blinkCounter;
	public static boolean paused = false;
	private static long tickA;
	private int bs;
	private static String[] strings = new String[20];
	/**
	 * Number of times the start-up loop has finished. It also gates getTimeMillis and
	 * openResource: while it is below 1, they return 0 and null.
	 */
	private static int startCount;
	private final byte[] cipherTable = new byte[256];
	private byte magic = 2;
	/** Tick interval (in milliseconds). */
	private int frameDelay;

	static {
		// The buffer is allocated at a fixed 1083 bytes, so resource bytes beyond that length are
		// never loaded.
		data = new byte[1083];
		// Fill data from the bundled resource; if it cannot be read, data stays zeroed
		try {
			// Looking up the resource through the String class with a leading slash resolves the
			// path from the classpath root rather than a package. A missing resource yields a null
			// stream, so read throws and the catch below absorbs it.
			InputStream resourceAsStream = "".getClass().getResourceAsStream("/_bb");
			resourceAsStream.read(data);
			resourceAsStream.close();
		} catch (Exception ex) {}
	}

	public GameCanvas() {
		magic = 2;
		menuIndex = 0;
		splashTicks = 0;
		textSpeed = 0;
		pointerBob = 0;
		refillTimer = 0;
		introTick = 0;
		effectState = 0;
		// GameData is instantiated before LevelManager and before skillCooldownLengths reads its
		// thresholds, so any setup its constructor performs is already in place for those steps.
		new GameData();
		// LevelManager gets this canvas while the constructor is still running. Fields assigned
		// further below are still unset if it reads them immediately.
		this.stateManager = new LevelManager(this);
		LevelManager.resetDamageNumbers();
		// The archive is stored statically before any image loading, and the res_else stream at
		// the end of the constructor is opened through it.
		resourceLoader = new ResourceArchive();
		this.effGradual = loadImageFile("res_eff.bmi", "eff_gradual");
		this.seedBlinkTicks(6);
		this.startMusic("/music_main.mid");
		// Eleven map nodes stored as (x, y) pairs. upgradeProgress and itemLevels are sized to the
		// same 11 entries, so one index fits all three arrays. Node 0 sits at (34, 2), and later
		// nodes mostly step downward in y, pairing left and right x values such as 23 and 45.
		this.nodePositions = new int[11][2];
		upgradeProgress = new int[11];
		itemLevels = new int[11][2];
		this.nodePositions[0][0] = 34;
		this.nodePositions[0][1] = 2;
		this.nodePositions[1][0] = 34;
		this.nodePositions[1][1] = 23;
		this.nodePositions[2][0] = 23;
		this.nodePositions[2][1] = 26;
		this.nodePositions[3][0] = 46;
		this.nodePositions[3][1] = 26;
		this.nodePositions[4][0] = 10;
		this.nodePositions[4][1] = 63;
		this.nodePositions[5][0] = 58;
		this.nodePositions[5][1] = 63;
		this.nodePositions[6][0] = 34;
		this.nodePositions[6][1] = 55;
		this.nodePositions[7][0] = 23;
		this.nodePositions[7][1] = 88;
		this.nodePositions[8][0] = 45;
		this.nodePositions[8][1] = 88;
		this.nodePositions[9][0] = 23;
		this.nodePositions[9][1] = 115;
		this.nodePositions[10][0] = 45;
		this.nodePositions[10][1] = 115;
		// Three parallel arrays indexed 0 to 4. skillCooldownLengths takes its five bounds from
		// GameData thresholds in this fixed order.
		this.skillCooldowns = new int[5];
		this.skillReady = new boolean[5];
		this.skillCooldownLengths = new int[5];
		this.skillCooldownLengths[0] = GameData.skill7Cooldown;
		this.skillCooldownLengths[1] = GameData.skill8Cooldown;
		this.skillCooldownLengths[2] = GameData.skill9Cooldown;
		this.skillCooldownLengths[3] = GameData.skill10Cooldown;
		this.skillCooldownLengths[4] = GameData.skill6Cooldown;
		// loadState runs only after nodePositions and the item arrays are allocated and filled, so
		// whatever it restores finds them ready.
		this.loadState((byte)1);
		// The four images are read in a fixed sequence from one stream that is opened once and
		// closed after the last load. borderTiles is static, so each construction replaces the
		// shared tile image.
		DataInputStream stream = resourceLoader.open("res_else.bmi");
		elseIconBack = loadImage(stream, "else_iconback");
		elseIconOk = loadImage(stream, "else_iconok");
		arrowIcon = loadImage(stream, "else_jmicon");
		borderTiles = loadImage(stream, "else_tile");
		resourceLoader.close(stream);
	}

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
     * Handles the option-list key. Select (-5 or 53) runs command 8 on row 0 or command 9 on row 1.
     * Codes -2 or 56 raise menuIndex and -1 or 50 lower it, never wrapping: with menuRowCount 2, a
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
                if (this.menuIndex < menuRowCount - 1) {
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
     * by GameCanvas2.fontHeight, and -7 leaves as in applyPendingKey. It calls this.menu directly,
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
                this.menu.prevPage();
                break;
            case -2:
            case 56:
                this.menu.scrollDown(GameCanvas2.fontHeight);
                break;
            case -1:
            case 50:
                this.menu.scrollUp(GameCanvas2.fontHeight);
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
    private void runCommand(byte command) {
        switch (command) {
            case 0:
                // In state 31, the first request opens a two-row list instead of exiting. Once
                // quitConfirmShown is set, or exitPending is true, the request sets the exit
                // flags.
                if (LevelManager.currentState == 31 && !this.quitConfirmShown && !exitPending) {
                    this.menuIndex = 0;
                    menuRowCount = 2;
                    this.quitConfirmShown = true;
                    return;
                }
                inMenu = false;
                exitRequested = true;
                battleOver = true;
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
                menuRowCount = 2;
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
                // textSpeed cycles 0 → 1 → 2 → 0; for example, from 2 it becomes 3, is reset to 0,
                // and textScrollStep becomes 1.
                ++this.textSpeed;
                if (this.textSpeed > 2) {
                    this.textSpeed = 0;
                }

                switch (this.textSpeed) {
                    case 0:
                        textScrollStep = 1;
                        return;
                    case 1:
                        textScrollStep = 3;
                        return;
                    case 2:
                        textScrollStep = 0;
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
                menuRowCount = 6;
                return;
            case 11:
                this.menuIndex = 0;
                this.helpShown = false;
                this.optionsShown = false;
                this.aboutShown = false;
                menuRowCount = 4;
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
                // Sets health to maxHealth and the hero's state to 0, then closes the menu.
                LevelManager.hero.health = LevelManager.hero.maxHealth;
                LevelManager.hero.setState((byte)0);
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
                this.menu.setScrollMode((byte)0, 5, 1, true);
                // The text box sits 12 px in from each side and runs from y 42 to 25 px above the
                // bottom; 16777215 is 0xFFFFFF, white.
                this.menu.setPages(helpLines, helpLines.length, 12, 42, GameCanvas2.canvasWidth-24, GameCanvas2.canvasHeight-42-25, 16777215, true);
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
                this.menu.setScrollMode((byte)0, 5, 1, true);
                this.menu.setPages(helpLines, helpLines.length, 14, 115, GameCanvas2.canvasWidth-28, 124, 16777215, false);
                break;
            case 2:
                try {
                    infoText = ResourceArchive.readUnicodeText("/info_jm.bmt");
                } catch (Exception error) {
                    error.printStackTrace();
                }

                // Builds one page per item row of itemLevels, joining the "_1" and "_2" sections
                // with a blank line; value 0, for example, uses the tags [jm0_1] and [jm0_2].
                helpLines = new String[itemLevels.length];

                for(value = 0; value < helpLines.length; ++value) {//得到所有的章节内容
                    helpLines[value] = Utils.substringBetween(infoText, "[jm" + value + "_1]", "!!", 0) + " \n \n" + Utils.substringBetween(infoText, "[jm" + value + "_2]", "!!", 0);
                }

                this.menu = new PagedText();
                this.menu.setScrollMode((byte)0, 5, 2, true);
                // The layout is chosen by canvas width; only 176 and 240 are handled, and other
                // widths get no setText call.
                switch(GameCanvas2.canvasWidth) {
                    case 176:
                        this.menu.setPages(helpLines, itemLevels.length, 79, 45, 85, 85, 16777215, false);
                        break;
                    case 240:
                        this.menu.setPages(helpLines, itemLevels.length, 79, 45, 149, 198, 16777215, false);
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
                this.subMenu.setScrollMode((byte)2, 5, 1, true);
                this.subMenu.setPages(helpLines, 2, 23, 78, 194, 65, 16777215, false);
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
                this.menu.setScrollMode((byte)0, 5, 1, true);
                this.menu.setPages(helpLines, helpLines.length, 12, 42, GameCanvas2.canvasWidth-24, GameCanvas2.canvasHeight-42-25, 16777215, true);
                this.menu.setColors(2236962, 4473924);
                break;
            case 5:
                dialogOpen = false;
                // Only levels 11, 12, 21 and 31 have a preface file; for any other level
                // dialogOpen stays false and subMenu is left unchanged.
                switch(LevelManager.currentLevel) {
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
                    this.subMenu.setScrollMode((byte)1, 5, 2, true);
                    this.subMenu.setSingleText(helpLines, 1, 30, 50, GameCanvas2.canvasWidth-60, GameCanvas2.canvasHeight-100, 16777215, false);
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
                this.subMenu.setScrollMode((byte)1, 5, 2, true);
                this.subMenu.setSingleText(helpLines, 1, 30, 50, GameCanvas2.canvasWidth-60, GameCanvas2.canvasHeight-100, 16777215, false);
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
     * Sets frameLocked only while LevelManager.hero.stateChanged is true; an existing lock stays
     * until throttleFrame clears it.
     */
    public static void lockFrame() {
        if (!frameLocked && LevelManager.hero.stateChanged) {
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
            GraphicsUtil.drawImageClipRotated(graphics, borderTiles, x + width - 24, y + offsetY + i * 24, 48, 0, 24, 24, (byte)4);
        }
        GraphicsUtil.drawImageClip(graphics, borderTiles, x, y, 0, 0, 24, 24);
        GraphicsUtil.drawImageClipRotated(graphics, borderTiles, x + width - 24, y, 96, 0, 24, 24, (byte)4);
        GraphicsUtil.drawImageClip(graphics, borderTiles, x, y + height - 24, 24, 0, 24, 24);
        GraphicsUtil.drawImageClipRotated(graphics, borderTiles, x + width - 24, y + height - 24, 72, 0, 24, 24, (byte)4);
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
     * stored in messageWidth and messageX placed at the right margin. messageTick restarts and the
     * message becomes visible.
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
                switch(LevelManager.currentLevel) {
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
                switch (LevelManager.currentLevel) {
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
    static void startMusicPlayer() {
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
     * Splits text into one-character strings, the form that drawGlyphs matches against glyphNames.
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
        // Looks up each character linearly in glyphNames; index j selects column j % 10 and row j
        // / 10 of the 11-pixel cells in fadeImage, so j = 23 gives source (33, 22). Both branches
        // compute the same cell for j up to 9. A character missing from the table draws nothing
        // but still takes its 12-pixel slot, because x is derived from i.
        for(int i=0; i<chars.length; ++i) {
            for(int j=0; j<this.glyphNames.length; ++j) {
                if(chars[i].equals(this.glyphNames[j])) {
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
                    j = this.glyphNames.length;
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
     * Returns the system clock only once startCount is at least 1, otherwise 0.
     */
    public static long getTimeMillis() {
        if(startCount >= 1){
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
        if(startCount >= 1){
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

/*
 * Paints one frame for whatever screen LevelManager.currentState selects, and also advances that
 * screen: it moves the splash and cut-scene timers, runs one loading step per frame, moves the
 * menu snow, ages damage numbers and messages, and calls updateGame during battle. Moves between
 * screens go through freeState, loadState and stateManager.changeState. Because of this, paint
 * order and call order decide when the game moves forward. Much of the state is static and shared
 * with LevelManager, GameCanvas2 and the UI helpers, which read and write these fields directly.
 * Every path ends with drawButtons and, when frameLocked is set, throttleFrame.
 */

/*
 * A Canvas that is also Runnable. Nearly all of its game data is public static, so flags such as
 * battleOver, autoPlay and inMenu act as globals that other classes both set and test.
 */

   /**
    * Called for each repaint. It draws into the given Graphics and mutates game state, so skipping
    * or repeating a call changes timing as well as what is shown.
    */
   public final void drawScene(Graphics graphics) {
      graphics.setColor(0);
      // Clears the full view area first; the state branches below clear only the canvas area,
      // which may be smaller.
      graphics.fillRect(0, 0, GameCanvas2.viewWidth, GameCanvas2.viewHeight);
      // The paused notice takes the place of all state drawing, but drawButtons and the throttle
      // at the end still run.
      if (this.suspended) {
         GraphicsUtil.drawText(
            graphics, "\u6682\u505c\u4e2d,\u63095\u952e\u7ee7\u7eed", GameCanvas2.canvasWidth / 2, GameCanvas2.canvasHeight / 2 - GameCanvas2.fontHeight / 2, 16759296, 17
         );
      } else {
         graphics.setColor(0);
         graphics.fillRect(0, 0, GameCanvas2.canvasWidth, GameCanvas2.canvasHeight);
         // No case returns early; each one falls through to drawButtons, so soft-key labels always
         // sit on top of the state's picture.
         switch (LevelManager.currentState) {
            case 1:
               graphics.setColor(16777215);
               graphics.fillRect(0, 0, GameCanvas2.canvasWidth, GameCanvas2.canvasHeight);
               // pendingState picks the splash image: 0 shows logoM, 1 shows logoS, and 2 or more
               // shows logoC, always centred on a filled background.
               if (this.stateManager.pendingState == 0) {
                  graphics.drawImage(this.logoM, GameCanvas2.canvasWidth / 2 - this.logoM.getWidth() / 2, GameCanvas2.canvasHeight / 2 - this.logoM.getHeight() / 2, 0);
               } else if (this.stateManager.pendingState == 1) {
                  graphics.drawImage(this.logoS, GameCanvas2.canvasWidth / 2 - this.logoS.getWidth() / 2, GameCanvas2.canvasHeight / 2 - this.logoS.getHeight() / 2, 0);
               } else if (this.stateManager.pendingState >= 2) {
                  graphics.drawImage(this.logoC, GameCanvas2.canvasWidth / 2 - this.logoC.getWidth() / 2, GameCanvas2.canvasHeight / 2 - this.logoC.getHeight() / 2, 0);
               }

               if (this.promptVisible) {
                  GraphicsUtil.drawOutlinedText(
                     graphics, "按任意键跳过", GameCanvas2.canvasWidth / 2, GameCanvas2.canvasHeight / 3 + GameCanvas2.canvasHeight / 2, 0, 16777215, 17
                  );
               }

               // Each image stays up for 26 frames: splashTicks climbs 0..25, then resets while
               // pendingState advances. After three images (78 frames) the next frame, with
               // pendingState at 3, swaps to state 2.
               if (this.stateManager.pendingState < 3) {
                  if (this.splashTicks < 25) {
                     this.splashTicks++;
                  } else {
                     this.splashTicks = 0;
                     this.stateManager.pendingState++;
                  }
               } else {
                  // The splash resources are freed before state 2 is loaded, so both sets are
                  // never held at the same time.
                  this.freeState((byte)1);
                  this.loadState((byte)2);
               }
               break;
            case 2:
               graphics.setColor(0);
               graphics.fillRect(0, 0, GameCanvas2.canvasWidth, GameCanvas2.canvasHeight);
               // Sound question screen. The left soft-key label sits at x = 1 with a top-left
               // anchor (0), and the right one at canvasWidth - 1 anchored right and top (24),
               // which keeps both labels on screen.
               GraphicsUtil.drawOutlinedText(
                  graphics,
                  "（关闭声音更流畅）",
                  GameCanvas2.canvasWidth / 2,
                  GameCanvas2.canvasHeight / 2 - GameCanvas2.fontHeight / 2 - GameCanvas2.fontHeight,
                  16759296,
                  0,
                  17
               );
               GraphicsUtil.drawOutlinedText(
                  graphics, "开启声音?", GameCanvas2.canvasWidth / 2, GameCanvas2.canvasHeight / 2 - GameCanvas2.defaultFont.getHeight() / 2, 16759296, 0, 17
               );
               GraphicsUtil.drawOutlinedText(graphics, "是", 1, GameCanvas2.canvasHeight - GameCanvas2.fontHeight - 1, 16759296, 0, 0);
               GraphicsUtil.drawOutlinedText(graphics, "否", GameCanvas2.canvasWidth - 1, GameCanvas2.canvasHeight - GameCanvas2.fontHeight - 1, 16759296, 0, 24);
               break;
            case 3:
               // While the cut-scene runs, its current frame is drawn and faded in the listed
               // ranges; after it finishes, frame 5 stays up with a blinking prompt 35 pixels
               // above the bottom edge.
               if (!this.scene.finished) {
                  this.scene.draw(graphics);
                  // frame ranges of the cut-scene that are drawn with a fade
                  if (this.scene.frameIndex >= 16 && this.scene.frameIndex <= 23
                     || this.scene.frameIndex >= 24 && this.scene.frameIndex <= 29
                     || this.scene.frameIndex >= 42 && this.scene.frameIndex <= 49
                     || this.scene.frameIndex >= 50 && this.scene.frameIndex <= 55
                     || this.scene.frameIndex >= 68 && this.scene.frameIndex <= 75
                     || this.scene.frameIndex >= 76 && this.scene.frameIndex <= 81
                     || this.scene.frameIndex >= 94 && this.scene.frameIndex <= 101
                     || this.scene.frameIndex >= 102 && this.scene.frameIndex <= 107
                     || this.scene.frameIndex >= 118 && this.scene.frameIndex <= 125
                     || this.scene.frameIndex >= 126 && this.scene.frameIndex <= 131) {
                     this.drawFade(graphics);
                  }
               } else {
                  graphics.drawImage(this.scene.frames[5], 0, 0, 0);
                  if (this.promptVisible) {
                     GraphicsUtil.drawText(graphics, "按5键继续", GameCanvas2.canvasWidth / 2, GameCanvas2.canvasHeight - 35 - GameCanvas2.fontHeight / 2, 16777215, 17);
                  }
               }

               // The first frame of each 8-frame span (16, 42, 68, 94, 118) starts fade mode 1,
               // and the first frame of each following 6-frame span (24, 50, 76, 102, 126) starts
               // mode 2. This runs after drawFade, so a new mode first shows on the next drawFade
               // call.
               if (this.scene.frameIndex >= 16 && this.scene.frameIndex <= 23
                  || this.scene.frameIndex >= 24 && this.scene.frameIndex <= 29
                  || this.scene.frameIndex >= 42 && this.scene.frameIndex <= 49
                  || this.scene.frameIndex >= 50 && this.scene.frameIndex <= 55
                  || this.scene.frameIndex >= 68 && this.scene.frameIndex <= 75
                  || this.scene.frameIndex >= 76 && this.scene.frameIndex <= 81
                  || this.scene.frameIndex >= 94 && this.scene.frameIndex <= 101
                  || this.scene.frameIndex >= 102 && this.scene.frameIndex <= 107
                  || this.scene.frameIndex >= 118 && this.scene.frameIndex <= 125
                  || this.scene.frameIndex >= 126 && this.scene.frameIndex <= 131) {
                  if (this.scene.frameIndex == 16
                     || this.scene.frameIndex == 42
                     || this.scene.frameIndex == 68
                     || this.scene.frameIndex == 94
                     || this.scene.frameIndex == 118) {
                     setFade(true, (byte)1);
                  }

                  if (this.scene.frameIndex == 24
                     || this.scene.frameIndex == 50
                     || this.scene.frameIndex == 76
                     || this.scene.frameIndex == 102
                     || this.scene.frameIndex == 126) {
                     setFade(true, (byte)2);
                  }
               }

               // Worked example with blinkOn 5 and blinkOff 10: ticks 1..5 hide the prompt and
               // ticks 6..11 show it; at tick 11 the counter drops to 0, giving a 5-frame off,
               // 6-frame on cycle.
               this.blinkTick2++;
               if (this.blinkTick2 > this.blinkOn) {
                  this.promptVisible = true;
                  if (this.blinkTick2 > this.blinkOff) {
                     this.blinkTick2 = 0;
                  }
               } else {
                  this.promptVisible = false;
               }
               break;
            case 11:
               // The menu picture and snow are drawn only when no overlay is open; an open overlay
               // is painted on the black background instead.
               if (!this.optionsShown && !this.aboutShown && !this.helpShown) {
                  graphics.drawImage(this.coverImage, 0, 0, 0);
                  drawPanel(graphics, 4, 93, GameCanvas2.canvasWidth - 8, 140);
                  String[] items = new String[]{"开始游戏", "继续游戏", "设置", "帮助", "关于", "退出游戏"};

                  for (int row = 0; row < items.length; row++) {
                     // Each label is horizontally centred by half its measured width, with rows 20
                     // pixels apart from y = 108 down to y = 208.
                     this.drawGlyphs(graphics, splitChars(items[row]), GameCanvas2.canvasWidth / 2 - measureText(items[row]) / 2, 108 + row * 20);
                  }

                  // The arrow sits 4 pixels left of the selected label's left edge, so its x
                  // changes with the width of the selected text.
                  graphics.drawImage(
                     this.arrowIcon,
                     GameCanvas2.canvasWidth / 2 - measureText(items[this.menuIndex]) / 2 - this.arrowIcon.getWidth() - 4,
                     63 + this.menuIndex * 20 - this.arrowIcon.getHeight() / 4 + 45,
                     0
                  );
                  // Each frame the snow is drawn, then moved, then possibly given one new flake;
                  // all three loops work on the same flakes array.
                  Snowflake snow = this.menuSnow;

                  for (int flake = 0; flake <= 18; flake++) {
                     // All three kinds come from one sprite sheet through clipping. Kind 0 shows a
                     // 19x19 cell at the sheet origin, kind 1 a 10x10 cell 19 pixels in, and kind
                     // 2 a 7x7 cell at (20, 10). A flake is drawn only while alive and above the y
                     // = 300 limit.
                     if (snow.flakes[flake][3] == 0) {
                        if (snow.flakes[flake][0] == 1 && snow.flakes[flake][2] + 10 < 300) {
                           graphics.setClip(snow.flakes[flake][1], snow.flakes[flake][2], 19, 19);
                           graphics.drawImage(snow.image, snow.flakes[flake][1], snow.flakes[flake][2], 20);
                        }
                     } else if (snow.flakes[flake][3] == 1) {
                        if (snow.flakes[flake][0] == 1 && snow.flakes[flake][2] + 7 < 300) {
                           graphics.setClip(snow.flakes[flake][1], snow.flakes[flake][2], 10, 10);
                           graphics.drawImage(snow.image, snow.flakes[flake][1] - 19, snow.flakes[flake][2], 20);
                        }
                     } else if (snow.flakes[flake][3] == 2 && snow.flakes[flake][0] == 1 && snow.flakes[flake][2] + 3 < 300) {
                        graphics.setClip(snow.flakes[flake][1], snow.flakes[flake][2], 7, 7);
                        graphics.drawImage(snow.image, snow.flakes[flake][1] - 20, snow.flakes[flake][2] - 10, 20);
                     }
                  }

                  // One roll per frame is shared by all flakes, so every flake of a kind falls the
                  // same distance that frame. With a roll of 41, kind 1 falls 41 % 3 + 5 = 7, kind
                  // 2 falls 5, and kind 0 falls 41 % 2 + 2 = 3.
                  snow.roll = Utils.randomInt(100);

                  for (int flake = 0; flake <= 18; flake++) {
                     if (snow.flakes[flake][3] == 1) {
                        snow.flakes[flake][2] += snow.roll % 3 + 5;
                        // When randomInt(4) returns 0 the flake drifts left; any other result
                        // drifts it right, so kinds 1 and 2 creep rightward over time.
                        if (Utils.randomInt(4) == 0) {
                           snow.flakes[flake][1] -= Utils.randomInt(3);
                        } else {
                           snow.flakes[flake][1] += Utils.randomInt(3);
                        }

                        // A flake below the canvas bottom is marked free; its old coordinates stay
                        // but are ignored until the slot is reused.
                        if (snow.flakes[flake][2] > GameCanvas2.canvasHeight) {
                           snow.flakes[flake][0] = 0;
                        }
                     } else if (snow.flakes[flake][3] == 2) {
                        snow.flakes[flake][2] += snow.roll % 3 + 3;
                        if (Utils.randomInt(4) == 0) {
                           snow.flakes[flake][1] -= Utils.randomInt(2);
                        } else {
                           snow.flakes[flake][1] += Utils.randomInt(2);
                        }

                        if (snow.flakes[flake][2] > GameCanvas2.canvasHeight) {
                           snow.flakes[flake][0] = 0;
                        }
                     } else {
                        // Kind 0 sways instead of drifting at random. Its counter modulo 16 splits
                        // time into 8-frame halves, and even and odd slots take opposite phases:
                        // at counter 3 an even slot moves left and an odd slot moves right.
                        snow.flakes[flake][2] += snow.roll % 2 + 2;
                        if (flake % 2 == 0) {
                           if (snow.flakes[flake][4] % 16 >= 8) {
                              snow.flakes[flake][1]++;
                           } else {
                              snow.flakes[flake][1]--;
                           }
                        } else if (snow.flakes[flake][4] % 16 < 8) {
                           snow.flakes[flake][1]++;
                        } else {
                           snow.flakes[flake][1]--;
                        }

                        if (snow.flakes[flake][2] > GameCanvas2.canvasHeight) {
                           snow.flakes[flake][0] = 0;
                        }

                        snow.flakes[flake][4]++;
                     }
                  }

                  // occasionally spawn a new flake in the first free slot
                  if (Utils.randomInt(10) < 3) {
                     // Math.abs keeps the roll non-negative before the modulo. Remainders 0..3
                     // pick kind 2, 4..6 kind 1 and 7..9 kind 0, a 40/30/30 split.
                     snow.roll = Math.abs(Utils.randomInt(100));
                     if (snow.roll % 10 < 4) {
                        snow.kind = 2;
                     } else if (snow.roll % 10 < 7) {
                        snow.kind = 1;
                     } else if (snow.roll % 10 < 10) {
                        snow.kind = 0;
                     }

                     int startX = Utils.randomInt(GameCanvas2.canvasWidth);
                     int kind = snow.kind;

                     // A new flake goes into the first free slot among 0..12 and starts at y = 50
                     // with a random x; if all of those slots are alive, nothing spawns this
                     // frame.
                     for (int slot = 0; slot <= 12; slot++) {
                        if (snow.flakes[slot][0] == 0) {
                           snow.flakes[slot][0] = 1;
                           snow.flakes[slot][1] = startX;
                           snow.flakes[slot][2] = 50;
                           snow.flakes[slot][3] = kind;
                           snow.flakes[slot][4] = 0;
                           break;
                        }
                     }
                  }

                  // The snow drawing left a small clip rectangle, so the full-canvas clip is
                  // restored before overlays and soft keys are drawn.
                  graphics.setClip(0, 0, GameCanvas2.canvasWidth, GameCanvas2.canvasHeight);
               }

               // Overlays are checked in a fixed order, settings then about then help, so if
               // several flags were set the later one would paint over the earlier.
               if (this.optionsShown) {
                  this.drawSettings(graphics);
               }

               if (this.aboutShown) {
                  this.drawAbout(graphics);
               }

               if (this.helpShown) {
                  this.drawHelp(graphics);
               }
               break;
            case 12:
               this.drawSettings(graphics);
               break;
            case 13:
               this.drawHelp(graphics);
               break;
            case 14:
               this.drawAbout(graphics);
               break;
            case 15:
               GraphicsUtil.fillBox(graphics, 0, 0, GameCanvas2.canvasWidth, GameCanvas2.canvasHeight, 0);
               GraphicsUtil.drawText(
                  graphics, "是否进入教学关？", GameCanvas2.canvasWidth / 2, GameCanvas2.canvasHeight / 2 - GameCanvas2.fontHeight / 2, 16777215, 17
               );
               GraphicsUtil.drawText(graphics, "是", 1, GameCanvas2.canvasHeight - GameCanvas2.fontHeight - 1, 16777215, 0);
               GraphicsUtil.drawText(graphics, "否", GameCanvas2.canvasWidth - 1, GameCanvas2.canvasHeight - GameCanvas2.fontHeight - 1, 16777215, 24);
               break;
            case 16:
               GraphicsUtil.fillBox(graphics, 0, 0, GameCanvas2.canvasWidth, GameCanvas2.canvasHeight, 0);
               GraphicsUtil.drawText(
                  graphics, "是否覆盖记录？", GameCanvas2.canvasWidth / 2, GameCanvas2.canvasHeight / 2 - GameCanvas2.fontHeight / 2, 16777215, 17
               );
               GraphicsUtil.drawText(graphics, "是", 1, GameCanvas2.canvasHeight - GameCanvas2.fontHeight - 1, 16777215, 0);
               GraphicsUtil.drawText(graphics, "否", GameCanvas2.canvasWidth - 1, GameCanvas2.canvasHeight - GameCanvas2.fontHeight - 1, 16777215, 24);
               break;
            case 30:
               GraphicsUtil.drawImageAt(graphics, this.loadingMapImage, 0, GameCanvas2.fontHeight * 3);
               this.drawGlyphs(graphics, new String[]{"Y载", "Y入", "Y中", "Y。", "Y。"}, GameCanvas2.canvasWidth / 2 - measureText("载入中。。") / 2, GameCanvas2.canvasHeight - 10 - 5);

               // Fills the strip above the progress bar with copies of btnImgB; the + 1 covers the
               // leftover when canvasWidth is not a multiple of the tile width.
               for (int tile = 0; tile < GameCanvas2.canvasWidth / this.loadingBoxImage.getWidth() + 1; tile++) {
                  GraphicsUtil.drawImageAt(graphics, this.loadingBoxImage, 0 + tile * this.loadingBoxImage.getWidth(), GameCanvas2.canvasHeight - 39);
               }

               // The progress value is capped at 29 before scaling, so the bar stops growing
               // during the final steps 30 and 31.
               byte step;
               if ((step = this.stateManager.pendingState) > 29) {
                  step = 29;
               }

               // Bar length in pixels. With a 240-pixel canvas and step 14: 14 * 240 / 28 = 120,
               // which gives 15 whole 8-pixel tiles and a 0-pixel partial tile.
               int progress = step * GameCanvas2.canvasWidth / 28;

               for (int tile = 0; tile < progress / 8; tile++) {
                  // Whole tiles go at tile << 3, that is tile * 8; the clipped call after the loop
                  // draws only the remaining progress % 8 pixels of the next tile.
                  GraphicsUtil.drawImageAt(graphics, this.loadingBarImage, tile << 3, GameCanvas2.canvasHeight - 33);
               }

               GraphicsUtil.drawImageClip(graphics, this.loadingBarImage, progress / 8 << 3, GameCanvas2.canvasHeight - 33, 3, 0, progress % 8, 11);
               // Several lines are stacked so their block is centred on y = 26. With 3 lines and
               // fontHeight 16, the first line's y is 26 - 2 * 16 / 2 = 10, then 26 and 42.
               if (this.clewLines.length != 1) {
                  for (int line = 0; line < this.clewLines.length; line++) {
                     GraphicsUtil.drawText(
                        graphics,
                        this.clewLines[line],
                        10,
                        26 - (this.clewLines.length - 1) * GameCanvas2.fontHeight / 2 + line * GameCanvas2.fontHeight,
                        16777215,
                        0
                     );
                  }
               } else {
                  GraphicsUtil.drawText(graphics, this.clewLines[0], GameCanvas2.canvasWidth / 2, 26 - GameCanvas2.fontHeight / 2, 16777215, 17);
               }

               // Asks for a collection on every loading frame so that objects released by earlier
               // steps can be reclaimed before the next step allocates.
               System.gc();
               // one loading step per frame
               if (this.stateManager.pendingState < 32) {
                  // Step 2 drops the menu snow, creates the 51 actor slots, a new tile map and
                  // HUD, resets battle flags, cursors and the boss flash table, and loads the UI
                  // images.
                  if (this.stateManager.pendingState == 2) {
                     if (this.menuSnow != null) {
                        this.menuSnow.image = null;
                     }

                     this.menuSnow = null;
                     spriteSheets = new SpriteLoader[51];

                     for (int index = 0; index < spriteSheets.length; index++) {
                        spriteSheets[index] = new SpriteLoader();
                     }

                     LevelManager.triggers = new TriggerManager();
                     (LevelManager.cutscene = new StageScreen()).resetState();
                     battleOver = false;
                     battleReady = false;
                     slideOutQuit = false;
                     exitRequested = false;
                     gameOver = false;
                     loadInfoScreen((byte)1);
                     this.cursorPos = 0;
                     this.buyHeld = false;
                     this.currentItem = 0;
                     this.quitConfirmShown = false;
                     autoPlay = true;
                     exitPending = false;
                     this.seedBlinkTicks(4);
                     this.introTick = 0;
                     this.pulseTick = 0;
                     lastSkillId = -1;
                     lastItemId = -1;
                     healthFlashes = new int[1][4];
                     // All UI images come from one stream of res_ui.bmi; it is closed only after
                     // the last read, and then the gauge digits come from res_jm.bmi.
                     DataInputStream stream = resourceLoader.open("res_ui.bmi");
                     arrowImage = loadImage(stream, "ui_arrow");
                     this.chooseSkillBox = loadImage(stream, "ui_chooseskill_box");
                     this.chooseSkillIcon = loadImage(stream, "ui_chooseskill_icon");
                     headImage = loadImage(stream, "ui_head");
                     helpKeyImage = loadImage(stream, "ui_help_key");
                     helpNumImage = loadImage(stream, "ui_help_num");
                     this.hpBarImage = loadImage(stream, "ui_hp");
                     iconLeftImage = loadImage(stream, "ui_iconl");
                     this.iconRightImage = loadImage(stream, "ui_iconr");
                     this.bigDigitsImage = loadImage(stream, "ui_num_big");
                     this.hitDigitsImage = loadImage(stream, "ui_num_hit");
                     this.smallDigitsImage = loadImage(stream, "ui_num_small");
                     smallDigits2Image = loadImage(stream, "ui_num_small2");
                     this.hitTextImage = loadImage(stream, "ui_text_hit");
                     this.imgJmPoint = loadImage(stream, "ui_title");
                     resourceLoader.close(stream);
                     this.itemDigitsImage = loadImageFile("res_jm.bmi", "jm_num");
                  }

                  if (this.stateManager.pendingState == 3) {
                     (LevelManager.map = new MapScene("xt_map.sce", "map0_1")).setPosition(0, 0);
                     LevelManager.map.setViewSize(GameCanvas2.canvasWidth, GameCanvas2.canvasHeight);
                  }

                  if (this.stateManager.pendingState == 5) {
                     // Clears the items gained during the previous level before the new one is
                     // built.
                     for (int index = 0; index < this.skillCooldowns.length; index++) {
                        this.skillCooldowns[index] = 0;
                        this.skillReady[index] = false;
                     }
                  }

                  if (this.stateManager.pendingState == 7) {
                     mapIconImage = Utils.loadImage("map_map_icon");
                  }

                  if (this.stateManager.pendingState == 11) {
                     LevelManager.map.loadLevelMap();
                  }

                  // For each of the 51 slots, loadSpriteSheet is called with ids that depend on the
                  // level, then with ids shared by every level. An unknown currentLevel sends only the
                  // shared ids.
                  if (this.stateManager.pendingState == 14) {
                     for (int index = 0; index < 51; index++) {
                        switch (LevelManager.currentLevel) {
                           case 1:
                              loadSpriteSheet((byte)1, index);
                              loadSpriteSheet((byte)2, index);
                              loadSpriteSheet((byte)11, index);
                              loadSpriteSheet((byte)7, index);
                              loadSpriteSheet((byte)25, index);
                              loadSpriteSheet((byte)30, index);
                              break;
                           case 11:
                              loadSpriteSheet((byte)7, index);
                              loadSpriteSheet((byte)11, index);
                              loadSpriteSheet((byte)9, index);
                              loadSpriteSheet((byte)30, index);
                              break;
                           case 12:
                              loadSpriteSheet((byte)10, index);
                              loadSpriteSheet((byte)9, index);
                              loadSpriteSheet((byte)7, index);
                              loadSpriteSheet((byte)8, index);
                              loadSpriteSheet((byte)11, index);
                              loadSpriteSheet((byte)31, index);
                              loadSpriteSheet((byte)50, index);
                              break;
                           case 13:
                              loadSpriteSheet((byte)11, index);
                              loadSpriteSheet((byte)9, index);
                              loadSpriteSheet((byte)32, index);
                              loadSpriteSheet((byte)33, index);
                              break;
                           case 14:
                              loadSpriteSheet((byte)11, index);
                              loadSpriteSheet((byte)9, index);
                              loadSpriteSheet((byte)32, index);
                              loadSpriteSheet((byte)33, index);
                              break;
                           case 15:
                              loadSpriteSheet((byte)11, index);
                              loadSpriteSheet((byte)9, index);
                              loadSpriteSheet((byte)7, index);
                              loadSpriteSheet((byte)8, index);
                              loadSpriteSheet((byte)32, index);
                              loadSpriteSheet((byte)33, index);
                              break;
                           case 16:
                              loadSpriteSheet((byte)4, index);
                              loadSpriteSheet((byte)10, index);
                              loadSpriteSheet((byte)27, index);
                              loadSpriteSheet((byte)32, index);
                              loadSpriteSheet((byte)33, index);
                              break;
                           case 21:
                              loadSpriteSheet((byte)7, index);
                              loadSpriteSheet((byte)9, index);
                              loadSpriteSheet((byte)11, index);
                              loadSpriteSheet((byte)1, index);
                              loadSpriteSheet((byte)25, index);
                              loadSpriteSheet((byte)30, index);
                              loadSpriteSheet((byte)19, index);
                              break;
                           case 22:
                              loadSpriteSheet((byte)7, index);
                              loadSpriteSheet((byte)9, index);
                              loadSpriteSheet((byte)11, index);
                              break;
                           case 23:
                              loadSpriteSheet((byte)11, index);
                              loadSpriteSheet((byte)7, index);
                              loadSpriteSheet((byte)9, index);
                              loadSpriteSheet((byte)19, index);
                              break;
                           case 24:
                              loadSpriteSheet((byte)11, index);
                              loadSpriteSheet((byte)9, index);
                              break;
                           case 25:
                              loadSpriteSheet((byte)11, index);
                              loadSpriteSheet((byte)9, index);
                              loadSpriteSheet((byte)7, index);
                              loadSpriteSheet((byte)19, index);
                              loadSpriteSheet((byte)26, index);
                              break;
                           case 26:
                              loadSpriteSheet((byte)5, index);
                              loadSpriteSheet((byte)3, index);
                              loadSpriteSheet((byte)40, index);
                              loadSpriteSheet((byte)41, index);
                              loadSpriteSheet((byte)26, index);
                              break;
                           case 31:
                              loadSpriteSheet((byte)3, index);
                              break;
                           case 32:
                              loadSpriteSheet((byte)11, index);
                              loadSpriteSheet((byte)12, index);
                              loadSpriteSheet((byte)7, index);
                              loadSpriteSheet((byte)8, index);
                              loadSpriteSheet((byte)9, index);
                              loadSpriteSheet((byte)10, index);
                              break;
                           case 33:
                              loadSpriteSheet((byte)12, index);
                              loadSpriteSheet((byte)9, index);
                              loadSpriteSheet((byte)10, index);
                              loadSpriteSheet((byte)8, index);
                              loadSpriteSheet((byte)26, index);
                              break;
                           case 34:
                              loadSpriteSheet((byte)10, index);
                              break;
                           case 35:
                              loadSpriteSheet((byte)9, index);
                              loadSpriteSheet((byte)10, index);
                              loadSpriteSheet((byte)12, index);
                              loadSpriteSheet((byte)8, index);
                              break;
                           case 36:
                              loadSpriteSheet((byte)11, index);
                              loadSpriteSheet((byte)9, index);
                              loadSpriteSheet((byte)8, index);
                              loadSpriteSheet((byte)12, index);
                              loadSpriteSheet((byte)10, index);
                              loadSpriteSheet((byte)30, index);
                              break;
                           case 37:
                              loadSpriteSheet((byte)5, index);
                              loadSpriteSheet((byte)40, index);
                              loadSpriteSheet((byte)26, index);
                              break;
                           case 38:
                              loadSpriteSheet((byte)10, index);
                              loadSpriteSheet((byte)12, index);
                              loadSpriteSheet((byte)7, index);
                              loadSpriteSheet((byte)8, index);
                              loadSpriteSheet((byte)13, index);
                              break;
                           case 39:
                              loadSpriteSheet((byte)13, index);
                              loadSpriteSheet((byte)10, index);
                              loadSpriteSheet((byte)12, index);
                              break;
                           case 40:
                              loadSpriteSheet((byte)6, index);
                              loadSpriteSheet((byte)19, index);
                              loadSpriteSheet((byte)26, index);
                              loadSpriteSheet((byte)44, index);
                              loadSpriteSheet((byte)43, index);
                              loadSpriteSheet((byte)41, index);
                              loadSpriteSheet((byte)46, index);
                              loadSpriteSheet((byte)45, index);
                              break;
                           default:
                              break;
                        }

                        loadSpriteSheet((byte)0, index);
                        loadSpriteSheet((byte)14, index);
                        loadSpriteSheet((byte)23, index);
                        loadSpriteSheet((byte)37, index);
                        loadSpriteSheet((byte)22, index);
                        loadSpriteSheet((byte)18, index);
                        loadSpriteSheet((byte)15, index);
                        loadSpriteSheet((byte)17, index);
                        loadSpriteSheet((byte)49, index);
                        loadSpriteSheet((byte)20, index);
                        loadSpriteSheet((byte)21, index);
                        loadSpriteSheet((byte)16, index);
                        loadSpriteSheet((byte)42, index);
                        loadSpriteSheet((byte)28, index);
                        loadSpriteSheet((byte)37, index);
                        loadSpriteSheet((byte)35, index);
                        loadSpriteSheet((byte)38, index);
                        loadSpriteSheet((byte)39, index);
                        loadSpriteSheet((byte)34, index);
                        loadSpriteSheet((byte)29, index);
                        loadSpriteSheet((byte)28, index);
                        loadSpriteSheet((byte)47, index);
                        if (index == 51) {
                           this.stateManager.pendingState++;
                        }
                     }
                  }

                  if (this.stateManager.pendingState == 16) {
                     ItemPopup.loadInfoTable();
                  }

                  // dataReady is cleared at the same step as the notify loop, after that loop has
                  // finished.
                  if (this.stateManager.pendingState == 14) {
                     dataReady = false;
                  }

                  // Steps 19, 20 and 22 run in this order: level data first, then the HUD stage
                  // for the same currentLevel, then population, which may rely on the first two.
                  if (this.stateManager.pendingState == 19) {
                     this.stateManager.initLevel(LevelManager.currentLevel);
                  }

                  if (this.stateManager.pendingState == 20) {
                     LevelManager.cutscene.loadStage(LevelManager.currentLevel);
                  }

                  if (this.stateManager.pendingState == 22) {
                     this.stateManager.populateLevel();
                  }

                  // The info table loaded at step 16 is held only until this step, so it covers
                  // initLevel and populateLevel.
                  if (this.stateManager.pendingState == 25) {
                     ItemPopup.releaseInfoTable();
                  }

                  // lowMemory acts as a one-shot skip: when it is set, the info screen load is
                  // skipped once and the flag is cleared for the next load.
                  if (this.stateManager.pendingState == 26) {
                     if (!LevelManager.skipInfoScreen) {
                        this.loadInfoScreen((byte)5);
                     } else {
                        LevelManager.skipInfoScreen = false;
                     }
                  }

                  // Only some levels load a portrait image; the others leave headSmrImage and
                  // headXiaoyingImage as they were.
                  if (this.stateManager.pendingState == 27) {
                     switch (LevelManager.currentLevel) {
                        case 1:
                        case 21:
                        case 40:
                           headSmrImage = loadImageFile("res_else.bmi", "head_smr");
                           break;
                        case 26:
                        case 31:
                           headXiaoyingImage = loadImageFile("res_else.bmi", "head_xiaoying");
                           break;
                        default:
                           break;
                     }
                  }

                  if (this.stateManager.pendingState == 28) {
                     for (int index = 0; index < itemLevels.length; index++) {
                        applySetting(index);
                     }
                  }

                  // Closes any menu overlay left open so that settings, help or about never show
                  // up when the battle starts.
                  if (this.stateManager.pendingState == 29) {
                     this.optionsShown = false;
                     this.helpShown = false;
                     this.aboutShown = false;
                  }

                  // A single increment after all checks keeps the rule of exactly one step per
                  // frame.
                  this.stateManager.pendingState++;
               } else {
                  // Loading is complete once pendingState reaches 32. Level 16 goes straight into
                  // battle with autoPlay off; every other level goes to the intro state 33.
                  this.freeState((byte)30);
                  if (LevelManager.currentLevel != 16) {
                     this.loadState((byte)33);
                  } else {
                     autoPlay = false;
                     this.stateManager.changeState((byte)31);
                  }
               }
               break;
            case 31:
               // The camera is updated before anything below converts world coordinates with
               // offsetFromCameraX and offsetFromCameraY.
               this.stateManager.updateCamera();
               graphics.setColor(0);
               graphics.fillRect(0, 0, 240, 320);
               // The world layer (backdrop, map, NPCs, boulders and tile map) is skipped while the
               // spark is active, or while the arrow is active with an action other than 1.
               if (!LevelManager.spark.isActive() && (!LevelManager.arrow.isActive() || LevelManager.arrow.state == 1)) {
                  switch (LevelManager.currentLevel) {
                     case 1:
                     case 11:
                     case 12:
                        // The backdrop's vertical offset depends on the level (0, 24 or 96 world
                        // pixels); other levels draw no backdrop image.
                        GraphicsUtil.drawImageAt(graphics, iconOk, 0, LevelManager.offsetFromCameraY(0));
                        break;
                     case 15:
                        GraphicsUtil.drawImageAt(graphics, iconOk, 0, LevelManager.offsetFromCameraY(24));
                        break;
                     case 16:
                        GraphicsUtil.drawImageAt(graphics, iconOk, 0, LevelManager.offsetFromCameraY(96));
                        break;
                     default:
                        break;
                  }

                  LevelManager.map.paint(graphics);
                  if (LevelManager.npcCount > 0) {
                     for (int index = 0; index < LevelManager.npcs.length; index++) {
                        if (LevelManager.npcs[index].isActive()) {
                           LevelManager.npcs[index].paint(graphics);
                        }
                     }
                  }

                  if (LevelManager.boulderCount > 0) {
                     for (int index = 0; index < LevelManager.boulders.length; index++) {
                        if (LevelManager.boulders[index].isActive()) {
                           LevelManager.boulders[index].paint(graphics);
                        }
                     }
                  }

                  LevelManager.triggers.draw(graphics);
                  // Items float and are picked up inside their own draw.
                  if (LevelManager.itemCount > 0) {
                     for (int index = 0; index < LevelManager.items.length; index++) {
                        if (LevelManager.items[index].isActive()) {
                           LevelManager.items[index].draw(graphics);
                        }
                     }
                  }
               }

               // The fade is applied after the world layer but before the HUD background and
               // actors, so it covers only the world.
               this.drawFade(graphics);
               LevelManager.cutscene.renderNodes(graphics);
               if (LevelManager.hudCount > 0) {
                  for (int index = 0; index < LevelManager.hudSprites.length; index++) {
                     if (LevelManager.hudSprites[index].isActive()) {
                        LevelManager.hudSprites[index].paint(graphics);
                     }
                  }
               }

               if (LevelManager.hasKey > 0 && LevelManager.key.isActive() && LevelManager.key.state != 21) {
                  LevelManager.key.paint(graphics);
               }

               switch (LevelManager.currentLevel) {
                  case 1:
                  case 12:
                  case 26:
                  case 31:
                     if (LevelManager.companion.isActive()) {
                        LevelManager.companion.paint(graphics);
                     }
                     break;
                  default:
                     break;
               }

               if (LevelManager.slotCount > 0) {
                  for (int index = 0; index < LevelManager.actors.length; index++) {
                     if (LevelManager.actors[index].isActive()) {
                        LevelManager.actors[index].paint(graphics);
                     }
                  }
               }

               if (LevelManager.hasKey > 0 && LevelManager.key.isActive() && LevelManager.key.state == 21) {
                  LevelManager.key.updateState();
                  LevelManager.key.paint(graphics);
               }

               if (LevelManager.effectCount > 0) {
                  for (int index = 0; index < LevelManager.effects.length; index++) {
                     if (LevelManager.effects[index].isVisible()) {
                        LevelManager.effects[index].paint(graphics);
                     }
                  }
               }

               if (LevelManager.hero.isActive()) {
                  LevelManager.hero.paint(graphics);
               }

               if (LevelManager.orb.isActive()) {
                  LevelManager.orb.paint(graphics);
               }

               if (LevelManager.spark.isActive()) {
                  // Spark kinds 21 to 32 get a filled 74x176 box behind them, centred on the
                  // spark's x and reaching 176 pixels up from its y.
                  switch (LevelManager.spark.kind) {
                     case 21:
                     case 22:
                     case 23:
                     case 24:
                     case 25:
                     case 26:
                     case 27:
                     case 28:
                     case 29:
                     case 30:
                     case 31:
                     case 32:
                        GraphicsUtil.fillBox(
                           graphics, LevelManager.offsetFromCameraX(LevelManager.spark.posX) - 37, LevelManager.offsetFromCameraY(LevelManager.spark.posY) - 176, 74, 176, 16316664
                        );
                        break;
                     default:
                        break;
                  }

                  LevelManager.spark.paint(graphics);
               }

               if (LevelManager.arrow.isActive()) {
                  LevelManager.arrow.paint(graphics);
               }

               for (int index = 0; index < LevelManager.debris.length; index++) {
                  if (LevelManager.debris[index].isActive()) {
                     LevelManager.debris[index].paint(graphics);
                  }
               }

               if (LevelManager.gem.isActive()) {
                  LevelManager.gem.paint(graphics);
               }

               if (LevelManager.star.isActive()) {
                  LevelManager.star.paint(graphics);
               }

               if (LevelManager.coin.isActive()) {
                  LevelManager.coin.paint(graphics);
               }

               if (!LevelManager.spark.isActive() && (!LevelManager.arrow.isActive() || LevelManager.arrow.state != 0) && LevelManager.particleCount > 0) {
                  for (int index = 0; index < LevelManager.particles.length; index++) {
                     if (LevelManager.particles[index].isActive()) {
                        LevelManager.particles[index].paint(graphics);
                     }
                  }
               }

               if (LevelManager.coins.length > 0) {
                  for (int index = 0; index < LevelManager.coins.length; index++) {
                     if (LevelManager.coins[index].isActive()) {
                        LevelManager.coins[index].paint(graphics);
                     }
                  }
               }

               // floating damage numbers: x, y, value, timer, active
               for (int index = 0; index < LevelManager.damageNumbers.length; index++) {
                  // The timer in column 3 runs 5 down to 0. At 5 the value is drawn with the large
                  // digits and rises 2 pixels; at 4 and 3 it stays still; at 2 and 1 it switches
                  // to the small digits and rises 10 pixels per frame; at 0 the slot is turned
                  // off.
                  if (LevelManager.damageNumbers[index][4] == 1) {
                     if (LevelManager.damageNumbers[index][3] < 1) {
                        LevelManager.damageNumbers[index][4] = 0;
                     } else if (LevelManager.damageNumbers[index][3] < 3) {
                        GraphicsUtil.drawNumber(
                           graphics,
                           this.smallDigitsImage,
                           LevelManager.damageNumbers[index][2],
                           LevelManager.offsetFromCameraX(LevelManager.damageNumbers[index][0]),
                           LevelManager.offsetFromCameraY(LevelManager.damageNumbers[index][1]),
                           10,
                           11,
                           0,
                           false,
                           1
                        );
                        LevelManager.damageNumbers[index][3]--;
                        LevelManager.damageNumbers[index][1] -= 10;
                     } else if (LevelManager.damageNumbers[index][3] < 5) {
                        GraphicsUtil.drawNumber(
                           graphics,
                           this.hitDigitsImage,
                           LevelManager.damageNumbers[index][2],
                           LevelManager.offsetFromCameraX(LevelManager.damageNumbers[index][0]),
                           LevelManager.offsetFromCameraY(LevelManager.damageNumbers[index][1]),
                           15,
                           14,
                           0,
                           false,
                           1
                        );
                        LevelManager.damageNumbers[index][3]--;
                     } else if (LevelManager.damageNumbers[index][3] < 6) {
                        GraphicsUtil.drawNumber(
                           graphics,
                           this.hitDigitsImage,
                           LevelManager.damageNumbers[index][2],
                           LevelManager.offsetFromCameraX(LevelManager.damageNumbers[index][0]),
                           LevelManager.offsetFromCameraY(LevelManager.damageNumbers[index][1]),
                           15,
                           14,
                           0,
                           false,
                           1
                        );
                        LevelManager.damageNumbers[index][3]--;
                        LevelManager.damageNumbers[index][1] -= 2;
                     }
                  }
               }

               // bonusStage counts down every frame: values 1 and 2 use the larger bigDigitsImage
               // digits, and 0 or below uses the imgButton digits. bonusTimer clears bonusValue
               // once it drops below zero.
               if (bonusValue > 0) {
                  if (bonusStage < 1) {
                     GraphicsUtil.drawNumber(graphics, this.hitDigitsImage, bonusValue, 150, GameCanvas2.canvasHeight / 4 - 32, 15, 14, 0, false, 2);
                     GraphicsUtil.drawImageAt(graphics, this.hitTextImage, 158, 41);
                  } else if (bonusStage < 3) {
                     GraphicsUtil.drawNumber(graphics, this.bigDigitsImage, bonusValue, 150, GameCanvas2.canvasHeight / 4 - 34, 20, 19, 0, false, 2);
                     GraphicsUtil.drawImageAt(graphics, this.hitTextImage, 158, 41);
                  }

                  bonusStage--;
                  if (--bonusTimer < 0) {
                     bonusValue = 0;
                  }
               }

               // level 40: point towards the distant enemy
               if (LevelManager.currentLevel == 40
                  && LevelManager.distanceX(LevelManager.hero, LevelManager.actors[0]) > GameCanvas2.canvasWidth / 2
                  && !LevelManager.cutscene.isActive()) {
                  // The pointer appears at the right edge when the enemy is to the right, and
                  // otherwise appears mirrored at the left edge. pointerBob goes 0 to 2 to 4 and
                  // then, since 4 + 2 is not below 5, back to 0.
                  if (LevelManager.hero.posX < LevelManager.actors[0].posX) {
                     GraphicsUtil.drawImageAt(graphics, mapIconImage, GameCanvas2.canvasWidth - 10 - mapIconImage.getWidth() - this.pointerBob, GameCanvas2.canvasHeight / 2 - 20);
                  } else {
                     GraphicsUtil.drawImageRotated(graphics, mapIconImage, 10 + this.pointerBob, GameCanvas2.canvasHeight / 2 - 20, (byte)2);
                  }

                  if (this.pointerBob + 2 < 5) {
                     this.pointerBob += 2;
                  } else {
                     this.pointerBob = 0;
                  }
               }

               if (LevelManager.sky.isActive()) {
                  LevelManager.sky.paint(graphics);
               }

               LevelManager.cutscene.render(graphics);
               // The health and energy bars are drawn only while the HUD is inactive; each bar is
               // a fill plus layered outline lines and an end cap image.
               if (!LevelManager.cutscene.isActive()) {
                  int upperWidth = healthBarLength + healthBarExtra;
                  int lowerWidth = energyBarLength + energyBarExtra;
                  graphics.setColor(4007726);
                  graphics.fillRect(27, 7, lowerWidth, 10);
                  graphics.setColor(3545355);
                  graphics.drawLine(27, 7, lowerWidth + 27, 7);
                  graphics.setColor(16250836);
                  graphics.drawLine(27, 8, lowerWidth + 27, 8);
                  graphics.setColor(11623685);
                  graphics.drawLine(27, 9, lowerWidth + 27, 9);
                  graphics.setColor(0);
                  graphics.drawLine(27, 10, lowerWidth + 27, 10);
                  GraphicsUtil.drawImageAt(graphics, this.hpBarImage, lowerWidth + 27, 7);
                  graphics.setColor(0);
                  graphics.drawLine(27, 14, lowerWidth + 27, 14);
                  graphics.setColor(16250836);
                  graphics.drawLine(27, 15, lowerWidth + 27, 15);
                  graphics.setColor(11623685);
                  graphics.drawLine(27, 16, lowerWidth + 27, 16);
                  graphics.setColor(0);
                  graphics.drawLine(27, 17, lowerWidth + 27, 17);
                  // Fill length = energy * barLength / maxEnergy, multiplied first to keep integer
                  // precision. With energy 30, maxEnergy 120 and a bar of 80 this gives 20 pixels.
                  // maxEnergy must not be zero, or the division throws ArithmeticException.
                  int energyWidth = LevelManager.hero.energy * lowerWidth / LevelManager.hero.maxEnergy;
                  graphics.setColor(1083348);
                  graphics.fillRect(27, 11, energyWidth, 3);
                  graphics.setColor(4007726);
                  graphics.fillRect(31, 4, upperWidth, 3);
                  graphics.setColor(3545355);
                  graphics.drawLine(27, 0, upperWidth + 31, 0);
                  graphics.setColor(16250836);
                  graphics.drawLine(27, 1, upperWidth + 31, 1);
                  graphics.setColor(11623685);
                  graphics.drawLine(27, 2, upperWidth + 31, 2);
                  graphics.setColor(0);
                  graphics.drawLine(27, 3, upperWidth + 31, 3);
                  graphics.setColor(0);
                  graphics.drawLine(27, 7, upperWidth + 31, 7);
                  graphics.setColor(16250836);
                  graphics.drawLine(27, 8, upperWidth + 31, 8);
                  graphics.setColor(11623685);
                  graphics.drawLine(27, 9, upperWidth + 31, 9);
                  graphics.setColor(0);
                  graphics.drawLine(27, 10, upperWidth + 31, 10);
                  GraphicsUtil.drawImageAt(graphics, this.hpBarImage, upperWidth + 31, 0);
                  // Same scaling for health: hp 45 of maxHp 90 on a 60-pixel bar fills 30 pixels.
                  // maxHp must be non-zero.
                  int hpWidth = LevelManager.hero.health * upperWidth / LevelManager.hero.maxHealth;
                  graphics.setColor(7066640);
                  graphics.fillRect(31, 4, hpWidth, 3);
                  GraphicsUtil.drawImageAt(graphics, this.arrowIcon, 31, 13);
                  // background holds 12 digit cells side by side, so the cell width is its width /
                  // 12.
                  GraphicsUtil.drawNumber(graphics, smallDigits2Image, bestScore, 44, 20, smallDigits2Image.getWidth() / 12, smallDigits2Image.getHeight(), 0, false, 0);
                  if (LevelManager.ring.isActive()) {
                     LevelManager.ring.paint(graphics);
                  }

                  GraphicsUtil.drawImageAt(graphics, headImage, -4, -16);

                  // Rows with a non-zero timer draw a 3-pixel-high flash. The timer picks one of
                  // seven colours, from 6 down to 0 and below, and drops by one each frame. A row
                  // below zero that is the last row resets the table to one zeroed row.
                  for (int index = 0; index < healthFlashes.length; index++) {
                     if (healthFlashes[index][3] != 0) {
                        if (healthFlashes[index][3] < 1) {
                           graphics.setColor(130, 0, 0);
                           if (index == healthFlashes.length - 1) {
                              healthFlashes = null;
                              healthFlashes = new int[1][4];
                           }
                        } else if (healthFlashes[index][3] < 2) {
                           graphics.setColor(155, 51, 51);
                        } else if (healthFlashes[index][3] < 3) {
                           graphics.setColor(180, 102, 102);
                        } else if (healthFlashes[index][3] < 4) {
                           graphics.setColor(205, 153, 153);
                        } else if (healthFlashes[index][3] < 5) {
                           graphics.setColor(230, 204, 204);
                        } else if (healthFlashes[index][3] < 6) {
                           graphics.setColor(155, 255, 255);
                        } else if (healthFlashes[index][3] < 7) {
                           graphics.setColor(255, 255, 255);
                        }

                        graphics.fillRect(healthFlashes[index][0], healthFlashes[index][1], healthFlashes[index][2], 3);
                        healthFlashes[index][3]--;
                     }
                  }

                  this.drawUpgradeSlots(graphics);
               }

               if (inMenu && !this.optionsShown && !this.helpShown) {
                  this.drawMenu(graphics);
               }

               if (this.optionsShown) {
                  this.drawSettings(graphics);
               }

               if (this.helpShown) {
                  this.drawHelp(graphics);
               }

               // scrolling or centred message bar
               if (!inMenu && !this.optionsShown && !this.helpShown) {
                  if (messageActive && isMessageVisible()) {
                     GraphicsUtil.fillBox(graphics, 0, 70, GameCanvas2.canvasWidth, GameCanvas2.fontHeight + 2, 0);
                     switch (messageAlign) {
                        case 0:
                           GraphicsUtil.drawText(graphics, messageText, messageX, 70 + (GameCanvas2.fontHeight + 2) / 2 - GameCanvas2.fontHeight / 2, 16777215, 0);
                           // Scroll end, worked example: with messageMargin 10, messageWidth 100
                           // and messageSpeed 3, the text moves left 3 pixels per frame and is
                           // cleared once its x drops below -90.
                           if ((messageX -= messageSpeed) < -messageWidth + messageMargin) {
                              messageVisible = false;
                              messageText = null;
                           }

                           // Black boxes are drawn over both side margins after the text, so the
                           // scrolling text appears cut off inside the margins.
                           GraphicsUtil.fillBox(graphics, 0, 70, messageMargin, GameCanvas2.fontHeight + 2, 0);
                           GraphicsUtil.fillBox(graphics, GameCanvas2.canvasWidth - messageMargin, 70, messageMargin, GameCanvas2.fontHeight + 2, 0);
                           break;
                        case 1:
                           GraphicsUtil.drawText(
                              graphics, messageText, GameCanvas2.canvasWidth / 2, 70 + (GameCanvas2.fontHeight + 2) / 2 - GameCanvas2.fontHeight / 2, 16777215, 17
                           );
                           // Centred text stays until messageTick reaches messageDuration; for
                           // example, messageTick starting at 0 with messageDuration 40 shows the
                           // text for 41 frames.
                           if (messageTick >= messageDuration) {
                              messageVisible = false;
                              messageText = null;
                              break;
                           }

                           messageTick++;
                           break;
                        default:
                           break;
                     }
                  }
               }

               if (exitPending && !battleOver) {
                  this.drawMainMenu(graphics);
               }

               if (LevelManager.cutscene != null && !LevelManager.cutscene.isActive()) {
                  this.drawBlinkIcon(graphics);
               }

               // Game logic runs from inside painting, after the frame is drawn, and only when no
               // quit, exit or battle-end flag is set. The game therefore advances at the repaint
               // rate.
               if (!slideOutQuit && !exitRequested && !battleOver) {
                  this.updateGame();
               }

               // With battleOver set, the slide transition is drawn instead of the game advancing.
               // The skip path in state 33 relies on this by setting battleOver before entering
               // state 31.
               if (battleOver) {
                  this.drawStripeTransition(graphics);
               }
               break;
            case 32:
               // The map screen is drawn first and the upgrade logic runs after it in the same
               // frame.
               this.drawMapScreen(graphics);
               this.updateUpgrades();
               break;
            case 33:
               // The listed levels skip the intro screen. They close the dialog, turn autoPlay
               // off, set battleOver and battleReady, free state 33 and enter battle straight
               // away.
               switch (LevelManager.currentLevel) {
                  case 13:
                  case 14:
                  case 16:
                  case 17:
                  case 22:
                  case 23:
                  case 24:
                  case 25:
                  case 26:
                  case 32:
                  case 33:
                  case 34:
                  case 35:
                  case 36:
                  case 37:
                  case 38:
                  case 39:
                  case 40:
                     dialogOpen = false;
                     autoPlay = false;
                     battleOver = true;
                     battleReady = true;
                     this.freeState((byte)33);
                     this.stateManager.changeState((byte)31);
                     break;
                  default:
                     this.drawIntro(graphics);
                     this.updateTransition();
                     break;
               }
               break;
            case 34:
               // The paged text is drawn four lines at a time and scrolled only while dialogOpen
               // is set; completeTransition runs every frame either way.
               if (dialogOpen) {
                  this.subMenu.paintLines(graphics, 4);
                  this.subMenu.stepScroll();
               }

               this.completeTransition();
               break;
            default:
               break;
         }
      }

      // Soft-key labels are drawn last, after any state or the paused notice, so they always stay
      // visible.
      this.drawButtons(graphics);
      // throttleFrame runs after all drawing and logic, so any delay it adds falls between frames.
      if (frameLocked) {
         throttleFrame();
      }
   }

/*
 * Turns raw key codes into game actions by branching on LevelManager.currentState: numbered screens
 * 2, 3 and 4, the main menu (11), save selection (15 and 16), in-level play (31), the item screen
 * (32) and two dialog states (33 and 34). Nearly everything it touches is static and shared,
 * including LevelManager's hero, cutscene, orb and actors and this class's own flags, so the method
 * returns nothing and acts only through those fields. Each key is first folded into keyMask and
 * kept in pendingKey. Branches read it, and a final reset clears it unless a branch returned early.
 * Screen changes go through loadState, freeState, runCommand or stateManager.changeState.
 */

/*
 * A Canvas that also implements Runnable. Most fields are public static, so each exists once per
 * program and can be reached without an instance. The instance fields hold the cursors and
 * sub-mode flags that handleKey keeps between presses.
 */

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
            if (suspended) {
                switch (this.pendingKey) {
                    case -5:
                    case 53: //5键
                        suspended = false;
                        resumeMusic();
                        break;
                }
            }
            else {
                // Each case handles one screen. Cases not listed, such as 30, ignore keys apart
                // from the mask and the final reset.
                switch (LevelManager.currentState) {
                    // Both -6 and -7 go on to state 3; they differ only in the musicAllowed value
                    // set first.
                    case 2:
                        switch (this.pendingKey) {
                            case -6:
                                musicAllowed = true;
                                this.loadState((byte)3);
                                break;

                            case -7:
                                musicAllowed = false;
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
                    // overrides currentLevel with 16 and enters state 30.
                    case 4:
                        switch (this.pendingKey) {
                            case -7:
                                this.loadState((byte)11);
                                break;

                            default:
                                LevelManager.loadGame(false);
                                LevelManager.currentLevel = 16;
                                this.loadState((byte)30);
                        }
                        break;

                    case 11:
                        // Sub-modes are checked in a fixed order: optionsShown, then helpShown,
                        // then aboutShown. These returns skip the final reset, so pendingKey keeps
                        // the key.
                        if (this.optionsShown) {
                            this.applyPendingKey();
                            return;
                        }

                        if (this.helpShown) {
                            this.dispatchMenuKey();
                            return;
                        }

                        // Text-view mode: up and down scroll by one line of GameCanvas2.fontHeight,
                        // left and right turn whole pages, and -7 leaves through command 10.
                        if (this.aboutShown) {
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
                                    this.menu.scrollUp(GameCanvas2.fontHeight);
                                    return;

                                case -2:
                                case 56: //8键（下）
                                    this.menu.scrollDown(GameCanvas2.fontHeight);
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

                        if (this.helpShown || this.aboutShown || this.optionsShown) {
                            return;
                        }

                        // Normal main-menu handling: up and down move menuIndex inside 0 to
                        // menuRowCount - 1, and select runs the item under it. With menuRowCount 6,
                        // down at index 5 stays at 5, which matches the six select cases below.
                        switch (this.pendingKey) {
                            case -1:
                            case 50: //2键（上）
                                if (this.menuIndex > 0) {
                                    --this.menuIndex;
                                }
                                break;

                            case -2:
                            case 56: //8键（下）
                                if (this.menuIndex < menuRowCount - 1) {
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
                                        // Item 1 first clears LevelManager.useBackup. It then runs
                                        // command 3 only when a record store named "xtSav" exists;
                                        // otherwise it frees state 11 and opens state 15.
                                        LevelManager.useBackup = false;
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

                    // Both keys create a new save and clear useBackup before entering state 30. -7
                    // also loads the game with false and leaves currentLevel as loadGame set it, while
                    // -6 sets currentLevel to 1 directly.
                    case 15:
                        switch (this.pendingKey) {
                            case -7:
                                LevelManager.createNewSave();
                                LevelManager.useBackup = false;
                                startOver = false;
                                LevelManager.loadGame(false);

                                this.loadState((byte)30);
                                break;

                            case -6:
                                LevelManager.createNewSave();
                                LevelManager.useBackup = false;
                                startOver = true;
                                LevelManager.currentLevel = 1;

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
                        // cutscene calls further down run whether or not this passes.
                        if (!inputLocked
                                && !inMenu
                                && !battleOver
                                && LevelManager.hero.isActive()
                                && LevelManager.hero.state != 97) {
                            // Level 1 tutorial stop: once actor 1 has no health or is inactive,
                            // debris 0 is inactive and cutscene trigger 0 has fired, the hero stops
                            // moving. Any key other than -7 advances the cutscene to stage 8
                            // instead.
                            if (LevelManager.currentLevel == 1
                                    && (LevelManager.actors[1].health == 0 || !LevelManager.actors[1].isActive())
                                    && !LevelManager.debris[0].isActive()
                                    && LevelManager.cutscene.isTriggered(0)) {
                                if (this.pendingKey != -7) {
                                    LevelManager.cutscene.enterStage(true, 8);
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
                                            LevelManager.hero.setFlipped(false);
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
                                            LevelManager.hero.setFlipped(true);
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
                                            // lastTapRight marks the last idle move as rightward.
                                            // If the previous one was leftward, the window restarts
                                            // from 0.
                                            if (LevelManager.hero.state == 0) {
                                                lastTapRight = true;
                                                if (lastTapLeft) {
                                                    lastTapLeft = false;
                                                    doubleTapWindow = 0;
                                                }

                                                // a second press while the counter still runs sets dodgeFlag
                                                doubleTapWindow += 5;
                                                // Trace: from cooldown 0 the first press makes 5,
                                                // which is below 6, so the hero takes a plain step
                                                // with setFacing(4). The decrement further down then
                                                // leaves 4. A second right press makes 4 + 5 = 9, so
                                                // dodgeFlag is set, the window is zeroed and both
                                                // direction markers are cleared.
                                                if (doubleTapWindow < 6) {
                                                    LevelManager.hero.setFacing((byte)4);
                                                    break;
                                                }
                                                doubleTapWindow = 0;
                                                LevelManager.hero.dodgeFlag = true;

                                                LevelManager.hero.setFacing((byte)4);
                                                lastTapRight = false;
                                                lastTapLeft = false;
                                                break;
                                            }

                                            // In state 2 with heading 3, the orb is shown at frame
                                            // 1 just beside the hero: 10 px to the right if the
                                            // hero is flipped, 10 px to the left if not, at the
                                            // hero's posY.
                                            if (LevelManager.hero.state == 2 && LevelManager.hero.heading == 3) {
                                                if (LevelManager.hero.isFlipped()) {
                                                    LevelManager.orb.setFlipped(true);
                                                    LevelManager.orb.posX = LevelManager.hero.posX + 10;
                                                }
                                                else {
                                                    LevelManager.orb.setFlipped(false);
                                                    LevelManager.orb.posX = LevelManager.hero.posX - 10;
                                                }
                                                LevelManager.orb.posY = LevelManager.hero.posY;
                                                LevelManager.orb.setAnimation(1);
                                                LevelManager.orb.setVisible(true);
                                                LevelManager.hero.setState((byte)0);
                                                LevelManager.hero.setFacing((byte)4);
                                            }
                                            // Reached for all states except 0, 8 and 5. Right sets
                                            // rightPressed and clears leftPressed, and the left
                                            // branch below does the opposite.
                                            LevelManager.hero.rightPressed = true;
                                            LevelManager.hero.leftPressed = false;
                                        }
                                        break;

                                    case -3:
                                    case 52: //4键
                                        if (LevelManager.hero.state != 8
                                                && LevelManager.hero.state != 5) {
                                            // Mirror of the right-hand double press: lastTapLeft
                                            // marks a leftward move and clears a pending rightward
                                            // window. The same 5 and 6 arithmetic then decides
                                            // between setFacing(3) and a double press.
                                            if (LevelManager.hero.state == 0) {
                                                lastTapLeft = true;
                                                if (lastTapRight) {
                                                    lastTapRight = false;
                                                    doubleTapWindow = 0;
                                                }

                                                doubleTapWindow += 5;
                                                if (doubleTapWindow < 6) {
                                                    LevelManager.hero.setFacing((byte)3);
                                                    break;
                                                }
                                                doubleTapWindow = 0;
                                                LevelManager.hero.dodgeFlag = true;

                                                LevelManager.hero.setFacing((byte)3);
                                                lastTapRight = false;
                                                lastTapLeft = false;
                                                break;
                                            }

                                            // Same orb launch as on the right, but it fires for
                                            // heading 4 and ends with setFacing(3).
                                            if (LevelManager.hero.state == 2 && LevelManager.hero.heading == 4) {
                                                if (LevelManager.hero.isFlipped()) {
                                                    LevelManager.orb.setFlipped(true);
                                                    LevelManager.orb.posX = LevelManager.hero.posX + 10;
                                                }
                                                else {
                                                    LevelManager.orb.setFlipped(false);
                                                    LevelManager.orb.posX = LevelManager.hero.posX - 10;
                                                }
                                                LevelManager.orb.posY = LevelManager.hero.posY;
                                                LevelManager.orb.setAnimation(1);
                                                LevelManager.orb.setVisible(true);
                                                LevelManager.hero.setState((byte)0);
                                                LevelManager.hero.setFacing((byte)3);
                                            }
                                            LevelManager.hero.rightPressed = false;
                                            LevelManager.hero.leftPressed = true;
                                        }
                                        break;

                                    case -2:
                                    case 56: //8键
                                        // Down only works in states 0 and 1. triggers.handleAction
                                        // is consulted only then, and setState(4) runs only when
                                        // handleAction returns false.
                                        if (LevelManager.hero.state != 0 && LevelManager.hero.state != 1
                                                || LevelManager.triggers.handleAction(this.pendingKey)) {
                                            break;
                                        }
                                        LevelManager.hero.setState((byte)4);
                                        break;

                                    case -1:
                                    case 50: //2键
                                        // Keys 2, 1 and 3 jump straight up, to the left and to the
                                        // right. They need the cutscene to be finished and the hero
                                        // not to be in states 5, 8 or 15 to 19.
                                        if (LevelManager.hero.state != 15
                                                && LevelManager.hero.state != 16
                                                && LevelManager.hero.state != 17
                                                && LevelManager.hero.state != 18
                                                && LevelManager.hero.state != 19
                                                && LevelManager.hero.state != 8
                                                && LevelManager.hero.state != 5
                                                && LevelManager.cutscene.isFinished()) {
                                            LevelManager.hero.setTurnDirection((byte)1);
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
                                                && LevelManager.cutscene.isFinished()) {
                                            LevelManager.hero.setTurnDirection((byte)0);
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
                                                && LevelManager.cutscene.isFinished()) {
                                            LevelManager.hero.setTurnDirection((byte)2);
                                        }
                                        break;
                                }

                                switch (this.pendingKey) {
                                    case -5:
                                    case 53: //5键（中）
                                        // Select can trigger two actions in one press.
                                        // setState(11) needs no state change yet this event and a
                                        // state other than 2. setState(12) additionally runs in
                                        // states 3 or 6 when attackLocked is false.
                                        if (!LevelManager.hero.stateChanged && LevelManager.hero.state != 2) {
                                            LevelManager.hero.setState((byte)11);
                                        }
                                        if (LevelManager.hero.state == 3 || LevelManager.hero.state == 6) {
                                            if (!LevelManager.hero.attackLocked) {
                                                LevelManager.hero.setState((byte)12);
                                            }
                                        }
                                }

                                // Runs for every key that reaches hero control, so the
                                // double-press window lasts four further key events. When it falls
                                // from 1 to 0, dodgeFlag is cleared.
                                if (doubleTapWindow > 0) {
                                    --doubleTapWindow;
                                    if (doubleTapWindow == 0) {
                                        LevelManager.hero.dodgeFlag = false;
                                    }
                                }

                                // skillPaid records that a skill was paid for, and skillKey holds
                                // the key so the effect stage below can tell which one.
                                boolean skillPaid = false;

                                int skillKey = this.pendingKey;

                                // skill keys: the cost comes off energy and the slot is locked until refreshed
                                if (LevelManager.hero.isGrounded() && (!LevelManager.hero.stateChanged || LevelManager.hero.state == 11)) {
                                    switch (skillKey) {
                                        case 35: //#键
                                            // A skill fires only when its level is above 0, energy
                                            // covers the cost, and the slot flag is ready. For
                                            // example, energy 30 and a cost of 12 leave 18. Firing
                                            // also sets hero.subState to 1, reloads the slot from
                                            // skillCooldownLengths and clears its flag.
                                            if (itemLevels[10][0] > 0
                                                    && LevelManager.hero.energy - skill10Costs[itemLevels[10][0]] >= 0
                                                    && skillReady[3]) {
                                                LevelManager.hero.subState = 1;
                                                LevelManager.hero.energy -= skill10Costs[itemLevels[10][0]];
                                                skillCooldowns[3] = this.skillCooldownLengths[3];
                                                skillReady[3] = false;
                                                skillPaid = true;
                                                break;
                                            }
                                            // The shortage message depends only on the cost, not
                                            // on the slot flag, so a slot that is still locked
                                            // shows nothing when the cost is covered.
                                            if (LevelManager.hero.energy - skill10Costs[itemLevels[10][0]] < 0) {
                                                setMessage("精力不足");
                                            }
                                            break;

                                        case 42: //*键
                                            if (itemLevels[9][0] > 0
                                                    && LevelManager.hero.energy - skill9Costs[itemLevels[9][0]] >= 0
                                                    && skillReady[2]) {
                                                LevelManager.hero.subState = 1;
                                                LevelManager.hero.energy -= skill9Costs[itemLevels[9][0]];
                                                skillCooldowns[2] = this.skillCooldownLengths[2];
                                                skillReady[2] = false;
                                                skillPaid = true;
                                                break;
                                            }
                                            if (LevelManager.hero.energy - skill9Costs[itemLevels[9][0]] < 0) {
                                                setMessage("精力不足");
                                            }
                                            break;

                                        case 48: //0键
                                            if (itemLevels[6][0] > 0
                                                    && LevelManager.hero.energy - skill6Costs[itemLevels[6][0]] >= 0
                                                    && skillReady[4]) {
                                                LevelManager.hero.subState = 1;
                                                LevelManager.hero.energy -= skill6Costs[itemLevels[6][0]];
                                                skillCooldowns[4] = this.skillCooldownLengths[4];
                                                skillReady[4] = false;
                                                skillPaid = true;
                                                break;
                                            }
                                            if (LevelManager.hero.energy - skill6Costs[itemLevels[6][0]] < 0) {
                                                setMessage("精力不足");
                                            }
                                            break;

                                        case 55: //7键
                                            if (itemLevels[7][0] > 0
                                                    && LevelManager.hero.energy - skill7Costs[itemLevels[7][0]] >= 0
                                                    && skillReady[0]) {
                                                LevelManager.hero.subState = 1;
                                                LevelManager.hero.energy -= skill7Costs[itemLevels[7][0]];
                                                skillCooldowns[0] = this.skillCooldownLengths[0];
                                                skillReady[0] = false;
                                                skillPaid = true;
                                                break;
                                            }
                                            if (LevelManager.hero.energy - skill7Costs[itemLevels[7][0]] < 0) {
                                                setMessage("精力不足");
                                            }
                                            break;

                                        case 57: //9键
                                            if (itemLevels[8][0] > 0
                                                    && LevelManager.hero.energy - skill8Costs[itemLevels[8][0]] >= 0
                                                    && skillReady[1]) {
                                                LevelManager.hero.subState = 1;
                                                LevelManager.hero.energy -= skill8Costs[itemLevels[8][0]];
                                                skillCooldowns[1] = this.skillCooldownLengths[1];
                                                skillReady[1] = false;
                                                skillPaid = true;
                                                break;
                                            }
                                            if (LevelManager.hero.energy - skill8Costs[itemLevels[8][0]] < 0) {
                                                setMessage("精力不足");
                                            }
                                            break;
                                    }
                                }

                                // Second stage: the effect of the skill just paid for. *, 0 and 9
                                // only start hero animations 17, 15 and 18, while # and 7 spawn
                                // objects and deactivate the hero.
                                if (skillPaid) {
                                    switch (skillKey) {
                                        case 35: //#键
                                            LevelManager.hero.setState((byte)0);
                                            // The # skill spawns spark at the hero's position and
                                            // refreshes particles. When slotCount is above 0, it
                                            // marks every active actor with health above 0 as
                                            // ready to interact.
                                            LevelManager.initSprite(LevelManager.spark, LevelManager.hero.posX, LevelManager.hero.posY, (byte)0, false, true, (byte)0, true);
                                            LevelManager.updateParticles();
                                            if (LevelManager.slotCount > 0) {
                                                for (int i = 0; i < LevelManager.actors.length; ++i) {
                                                    if (LevelManager.actors[i].isActive() && LevelManager.actors[i].health > 0) {
                                                        LevelManager.actors[i].vulnerable = true;
                                                    }
                                                }
                                            }
                                            LevelManager.hero.setActive(false);
                                            break;

                                        case 42: //*键
                                            LevelManager.hero.setState((byte)17);
                                            break;

                                        case 48: //0键
                                            LevelManager.hero.setState((byte)15);
                                            break;

                                        case 55: //7键
                                            LevelManager.hero.isFlipped();
                                            LevelManager.orb.setAnimation(0);
                                            // The 7 skill shows orb frame 0 above the hero, at
                                            // posY minus the hero's height. It then launches
                                            // arrow from the hero's position in the hero's facing
                                            // direction, with the hero's posX and
                                            // posY.
                                            LevelManager.orb.posX = LevelManager.hero.posX;
                                            LevelManager.orb.posY = LevelManager.hero.posY - LevelManager.hero.hitOffsetY;
                                            LevelManager.orb.setVisible(true);
                                            LevelManager.hero.setState((byte)0);
                                            LevelManager.initSprite(LevelManager.arrow, LevelManager.hero.posX, LevelManager.hero.posY, (byte)1, LevelManager.hero.isFlipped(), true, (byte)0, true);
                                            LevelManager.arrow.setPosition(LevelManager.hero.posX, LevelManager.hero.posY);
                                            LevelManager.hero.setActive(false);
                                            break;

                                        case 57: //9键
                                            LevelManager.hero.setState((byte)18);
                                            break;

                                        default:
                                            break;
                                    }
                                }
                            }
                        }

                        // The cutscene always gets the key as a release and then as a press, even
                        // when hero control was skipped.
                        LevelManager.cutscene.handleKeyRelease(this.pendingKey);
                        LevelManager.cutscene.handleKeyPress(this.pendingKey);

                        if (!battleOver) {
                            if (!exitPending) {
                                // The -6 and -7 shortcuts and the pause menu are skipped while a
                                // sub-mode (optionsShown or helpShown) owns the keys.
                                if (!this.optionsShown && !this.helpShown) {
                                    switch (this.pendingKey) {
                                        case -7:
                                            // -7 opens the item screen (state 32) when no menu is
                                            // open and the cutscene is idle. On level 1 it also
                                            // needs cutscene doneFlags[0].
                                            if (!inMenu
                                                    && !LevelManager.cutscene.isActive()
                                                    && (LevelManager.currentLevel != 1 || LevelManager.cutscene.doneFlags[0])) {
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
                                                    this.optionsShown = false;
                                                    this.helpShown = false;
                                                    this.aboutShown = false;
                                                    this.quitConfirmShown = false;
                                                    this.menuIndex = 0;
                                                }
                                                break;

                                            case -6:
                                            case -5:
                                            case 53: //5键
                                                // With quitConfirmShown set, select acts as a yes
                                                // or no: index 0 runs command 0, index 1 closes the
                                                // menu.
                                                if (this.quitConfirmShown) {
                                                    switch (this.menuIndex) {
                                                        case 0:
                                                            this.runCommand((byte)0);
                                                            break;

                                                        case 1:
                                                            this.quitConfirmShown = false;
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
                                                if (this.menuIndex < menuRowCount - 1) {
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
                                if (this.optionsShown) {
                                    this.applyPendingKey();
                                }
                                if (this.helpShown) {
                                    this.dispatchMenuKey();
                                }
                                break;
                            }

                            // Exit prompt: index 0 sets exitShown and runs command 3, index 1 runs
                            // command 0, and up and down move the cursor inside 0 to menuRowCount -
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
                                    if (this.menuIndex < menuRowCount - 1) {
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
                                    // During the level 1 tutorial (cutscene trigger 0 fired), only
                                    // item 5 can be chosen with select.
                                    if (LevelManager.currentLevel == 1
                                            && LevelManager.cutscene.isTriggered(0)
                                            && this.currentItem != 5) {
                                        break;
                                    }
                                    this.buyHeld = true;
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

                            if (!this.buyHeld && (this.pendingKey != 53 || this.pendingKey != -5)) {
                                this.autoScrollLimit = 0;
                                this.cursorY = 0;
                            }
                            this.blinkCounter = 0;

                            // -7 leaves for state 31. During the level 1 tutorial with itemLevels
                            // row 5 at 0, the menus are kept, doneFlags[2] is set and the cutscene
                            // moves to stage 8. In every other case both menus are cleared and
                            // dropped first.
                            if (this.pendingKey == -7 && LevelManager.currentState == 32) {
                                if (LevelManager.currentLevel == 1 && LevelManager.cutscene.isTriggered(0)) {
                                    if (itemLevels[5][0] == 0) {
                                        this.currentItem = 0;
                                        this.stateManager.changeState((byte)31);
                                        LevelManager.cutscene.doneFlags[2] = true;
                                        LevelManager.cutscene.enterStage(true, 8);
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
                                            this.subMenu.scrollingActive = false;
                                            this.subMenu.pendingScroll = 0;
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
                        if (dialogOpen && this.subMenu.scrollOffset == this.subMenu.maxScroll) {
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

/*
 * Handles key releases, loads the images and scene data each game state needs, and frees what a
 * finished state held. handleKeyRelease reacts to releases according to LevelManager.currentState.
 * loadState works in three passes: create objects, load resources (and free the state being left),
 * then finish setup and call stateManager.changeState. freeState is called from loadState during
 * those transitions, for example state 1 when entering 2, state 3 when entering 11, and 11 or 31
 * when entering 30. Much shared state sits in static fields here and in LevelManager, and
 * freeState(31) leaves most of LevelManager's level fields null until they are built again.
 */

    /**
     * Handles a key release.
     */
    public final void handleKeyRelease(int keyCode) {
        // Toggle this key's bit in the held-key mask
        keyMask ^= keyToMask(keyCode);
        // A code of 0 carries no key, so the method returns before any state-specific work;
        // releasedKey is already 0 in that case.
        releasedKey = keyCode;
        if (releasedKey == 0) {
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
                switch (releasedKey) {
                    case -4:
                    case -3:
                    case 52:
                    case 54:
                        // -4 / '6' release right, -3 / '4' release left
                        switch (releasedKey) {
                            case -4:
                            case 54:
                                LevelManager.hero.rightPressed = false;
                                break;
                            case -3:
                            case 52:
                                LevelManager.hero.leftPressed = false;
                                break;
                            default:
                                break;
                        }

                        // If all directions released, clear both
                        if (keyMask == 0) {
                            LevelManager.hero.leftPressed = false;
                            LevelManager.hero.rightPressed = false;
                        }

                        // Update hero state based on movement
                        if (LevelManager.hero.isGrounded() && !LevelManager.hero.stateChanged) {
                            if (!LevelManager.hero.leftPressed && !LevelManager.hero.rightPressed) {
                                LevelManager.hero.setState((byte) 0);
                            } else if (!LevelManager.hero.isGrounded()) {
                                if (LevelManager.hero.leftPressed) {
                                    LevelManager.hero.setFlipped(true);
                                }
                                if (LevelManager.hero.rightPressed) {
                                    LevelManager.hero.setFlipped(false);
                                }
                            } else {
                                if (LevelManager.hero.leftPressed) {
                                    LevelManager.hero.setFacing((byte) 3);
                                }
                                if (LevelManager.hero.rightPressed) {
                                    LevelManager.hero.setFacing((byte) 4);
                                }
                                LevelManager.hero.setState((byte) 1);
                            }
                        }

                        // For state 3, 6, 7, 8 or 11, any horizontal release also clears
                        // leftTriggered and rightTriggered, whether or not the pose above changed.
                        if (LevelManager.hero.state == 3
                                || LevelManager.hero.state == 6
                                || LevelManager.hero.state == 11
                                || LevelManager.hero.state == 8
                                || LevelManager.hero.state == 7) {
                            LevelManager.hero.leftTriggered = false;
                            LevelManager.hero.rightTriggered = false;
                        }
                        break;
                    default:
                        break;
                }
            }
            break;
            case 32:
                // In state 32 a release resets cursorPos to 0 only when buyHeld is set, and
                // clears that flag; a release without it does nothing.
                if (buyHeld) {
                    buyHeld = false;
                    cursorPos = 0;
                }
                break;
            default:
                break;
        }

        // Cleared so the field never carries a key code from one call into the next.
        releasedKey = 0;
    }

    /**
     * Zeroes all three blink counters, then seeds blinkTick3 with max and blinkTick2 with half of
     * it, using integer division; blinkTick stays 0. Example: max 7 gives blinkTick3 7 and
     * blinkTick2 3.
     */
    private void seedBlinkTicks(int max) {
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
                comboSteps = 6;
                break;
            default:
                break;
        }

        // The second pass loads resources and, for some states, frees the state being left.
        switch (state) {
            case 1:
                logoM = Utils.loadImage("logo_m");
                logoS = Utils.loadImage("logo_s");
                logoC = Utils.loadImage("logo_c");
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
                if (musicAllowed) {
                    startStageMusic();
                }
                break;
            }
            case 11:
                // Entering state 11 frees the intro frames but reloads the cover on its own
                // through loadImageFile, so it does not depend on the freed scene frames.
                menuSnow = new Snowflake();
                setBlinking(false);
                startOver = false;
                // The cursor ranges over the six main menu rows from the first entry on.
                menuRowCount = 6;
                freeState((byte) 3);
                coverImage = loadImageFile("res_cg.bmi", "cover");
                fadeImage = loadImageFile("res_else.bmi", "else_text");
                pageImage = loadImageFile("res_ui.bmi", "ui_page");
                if (musicAllowed && midiPlayer == null) {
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
                loadingBoxImage = loadImageFile("res_load.bmi", "loading_box");
                loadingBarImage = loadImageFile("res_load.bmi", "loading_bar");
                // The loading-screen map image depends on currentLevel; for example currentLevel 15 loads
                // load_map_room. An id outside these lists leaves btnImgC as it was.
                switch (LevelManager.currentLevel) {
                    case 1:
                    case 11:
                    case 21:
                    case 36:
                        loadingMapImage = loadImageFile("res_load.bmi", "load_map_tree");
                        break;
                    case 12:
                    case 13:
                    case 14:
                    case 17:
                        loadingMapImage = loadImageFile("res_load.bmi", "load_map_city");
                        break;
                    case 15:
                    case 16:
                        loadingMapImage = loadImageFile("res_load.bmi", "load_map_room");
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
                        loadingMapImage = loadImageFile("res_load.bmi", "load_map_cachot");
                        break;
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                        loadingMapImage = loadImageFile("res_load.bmi", "load_map_burrow");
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
                // When currentLevel is 1 this reads LevelManager.cutscene, which freeState(31) sets
                // to null, so the cutscene must still exist at this point. Info screen 3 is added
                // only when all four conditions hold, and info screen 2 is loaded in every case.
                if (LevelManager.currentLevel == 1 && LevelManager.cutscene.isTriggered(0)
                        && itemLevels[5][0] == 1 && !LevelManager.cutscene.doneFlags[2]) {
                    loadInfoScreen((byte) 3);
                }

                loadInfoScreen((byte) 2);
                imgJmPoint = loadImageFile("res_jm.bmi", "jm_point");
                itemBodyImage = loadImageFile("res_jm.bmi", "jm_body");
                imgJmTile = loadImageFile("res_jm.bmi", "jm_tile");
                itemTitleImage = loadImageFile("res_jm.bmi", "jm_title");
                arrowIcon = loadImageFile("res_else.bmi", "else_jmicon");
                upgradeImage = loadImageFile("res_jm.bmi", "jm_upgrade");
                // Hold, cursor and auto-scroll values of state 32 start fresh on every entry.
                buyHeld = false;
                cursorY = 0;
                autoScrollLimit = 0;
                break;
            case 33:
                if (musicAllowed) {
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
        // Freeing any state except 3 closes music when musicAllowed is set. Leaving the intro
        // therefore keeps the player, and entering 11 starts music only when midiPlayer is null.
        switch (state) {
            case 3:
                break;
            default:
                if (musicAllowed) {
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
                loadingBoxImage = null;
                loadingBarImage = null;
                loadingMapImage = null;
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
                if (LevelManager.cutscene != null) {
                    LevelManager.cutscene.release();
                }
                LevelManager.cutscene = null;
                if (LevelManager.triggers != null) {
                    LevelManager.triggers.release();
                }
                LevelManager.triggers = null;
                dialogOpen = false;
                if (subMenu != null) {
                    subMenu.clear();
                }
                subMenu = null;
                iconLeftImage = null;
                stageBackground = null;
                arrowImage = null;
                healthFlashes = null;
                LevelManager.slotTypes = null;
                LevelManager.slotX = null;
                LevelManager.slotY = null;
                messageText = null;
                bonusValue = 0;
                // map, hero, ring, coin, gem, star, spark, arrow, orb, sky and the debris and
                // coins arrays are used without null checks, so all of them must be set when state
                // 31 is freed.
                LevelManager.map.release();
                LevelManager.map = null;
                LevelManager.hero.resetState();
                LevelManager.hero = null;
                if (LevelManager.companion != null) {
                    LevelManager.companion.resetState();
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
                        LevelManager.actors[i].resetState();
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
                if (LevelManager.boulderCount > 0) {
                    LevelManager.boulderCount = 0;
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

                if (LevelManager.itemCount > 0) {
                    LevelManager.itemCount = 0;
                    for (int i = 0; i < LevelManager.items.length; i++) {
                        LevelManager.items[i].clear();
                        LevelManager.items[i] = null;
                    }
                    LevelManager.items = null;
                }

                // The item counters are zeroed even when there were no items to release.
                LevelManager.itemEnd = 0;
                LevelManager.itemStart = 0;
                LevelManager.triggerEnd = 0;
                LevelManager.triggerStart = 0;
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
                itemImage1 = null;
                itemImage2 = null;
                flagImage = null;
                itemImage13 = null;
                imgMenu15 = null;
                imgMenu14 = null;
                imgMenu4 = null;
                itemImage3 = null;
                itemImage8 = null;
                itemImage0 = null;
                itemImage9 = null;
                itemImage14 = null;
                itemImage12 = null;
                itemImage11 = null;
                itemImage6 = null;
                itemImage15 = null;
                iconOk = null;
                imgMenu16 = null;
                helpKeyImage = null;
                helpNumImage = null;
                itemDigitsImage = null;
                hpBarImage = null;
                rings = null;
                statusImage = null;
                bigDigitsImage = null;
                hitDigitsImage = null;
                smallDigitsImage = null;
                smallDigits2Image = null;
                hitTextImage = null;
                iconBack = null;

                // Each SpriteLoader has its image and data arrays cleared before the entry is
                // dropped; actors must be non-null when state 31 is freed.
                for (int i = 0; i < spriteSheets.length; i++) {
                    SpriteLoader sprite;
                    (sprite = spriteSheets[i]).image = null;
                    sprite.frames = null;
                    sprite.regions = null;
                    sprite.sequences = null;
                    spriteSheets[i] = null;
                }
                spriteSheets = null;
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

/*
 * Runs one game screen on a MIDP Canvas. Each frame, updateGame advances the hero, sprites, coins,
 * effects and NPCs held in LevelManager, refills energy and counts down item cooldowns. State
 * changes are drawn as overlays: a tiled fade (setFade or startFade, then drawFade every frame) and
 * an eight-stripe wipe, driven by the static flags battleReady, exitRequested, slideOutQuit and
 * gameOver. Upgrades are bought by moving bestScore into upgradeProgress until a level's target is
 * met; itemLevels then advances and applySetting recomputes the values that depend on it. Most
 * state is static so that other classes can set these flags and tables directly.
 */

	/** Loads the sprite data of the given slot only when it matches the expected id. */
	public static void loadSpriteSheet(byte id, int expected) {
		if(id==expected) {
			spriteSheets[id].loadAnimation(id);
		}
	}

	public static void setMenuRowCount(int value) {
		menuRowCount = value;
	}

	private void updateTransition() {
		// The dialog counts as finished once subMenu has paged to its end (position == length);
		// the null check covers the case where no sub menu exists.
		if(dialogOpen&&subMenu!=null&&subMenu.scrollOffset==subMenu.maxScroll) {
			if(musicAllowed)closeMusic();
			dialogOpen=false;
		}

		switch(LevelManager.currentLevel) {
			case 12:
				// Level 12 ends the battle only after the dialog has closed by itself, while the
				// levels in the next group force the dialog shut and end at once.
				if(!dialogOpen){
					gameRunning = false;
					battleOver = true;
					battleReady = true;
					freeState((byte)33);
					stateManager.changeState((byte)31);
				}
				break;
			case 13:
			case 14:
			case 16:
			case 17:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
				dialogOpen=false;
				gameRunning=false;
				battleOver=true;
				
				
				battleReady=true;
				freeState((byte)33);
				stateManager.changeState((byte)31);
				break;
			default:break;
		}
	}

	private void completeTransition() {
		// Once the dialog text is fully paged, clears the dialog and game-over flags and loads
		// state 11.
		if(dialogOpen&&subMenu.scrollOffset==subMenu.maxScroll) {
			if(musicAllowed)closeMusic();
			
			dialogOpen=false;
			gameOver=false;			
			loadState((byte)11);
		}
	}

	private void updateGame() {
		// The level tick runs even while a menu is open or the battle has ended; every other step
		// below is skipped in those cases.
		LevelManager.resetCamera();
		
		if(inMenu||battleOver)return;
		LevelManager.cutscene.updateStage();		
		// A blocking HUD freezes all gameplay updates for this frame after the HUD itself has
		// updated.
		if(LevelManager.cutscene.isLocked())return;
		
		if(doubleTapWindow>0)doubleTapWindow--;
			
		idleTicks++;
		if(idleTicks>300) {
			LevelManager.respawnOffscreen();

			idleTicks=0;
		}
			
		// The hero acts only while the orb is inactive or in a non-zero state, so an active orb in
		// state 0 holds the hero and arrow still.
		if(!LevelManager.orb.isActive()||LevelManager.orb.state!=0){
			if(LevelManager.hero.isActive()) {
				LevelManager.hero.updatePhysics();
					
				// Key 12 or key 4 starts action 11, but only when the hero is idle and no HUD is
				// showing.
				if(GameCanvas2.isKeyTriggered(12,1)
					||GameCanvas2.isKeyTriggered(4,1)
				){					
					if(LevelManager.hero.isActive()
						&&!LevelManager.hero.stateChanged&&!LevelManager.cutscene.isActive()){
						LevelManager.hero.setState((byte)11);
					}
				}
			}
			if(LevelManager.arrow.isActive())
				LevelManager.arrow.updateState();
		}
		if(LevelManager.star.isActive())
			LevelManager.star.updateState();
		if(LevelManager.spark.isActive())
			LevelManager.spark.updateState();
		if(LevelManager.sky.isActive())
			LevelManager.sky.updateState();
		
		LevelManager.map.updateAnimations(100L);
		
		if(LevelManager.hudCount>0){
			for(int i=0;i<LevelManager.hudSprites.length;i++){
				if(LevelManager.hudSprites[i].isActive()){
					LevelManager.hudSprites[i].updateState();
				}
			}
		}
		
		if(LevelManager.ring.isActive())
			LevelManager.ring.updateState();
			
		for(int i=0;i<LevelManager.coins.length;i++) {
			if(LevelManager.coins[i].isActive())
				LevelManager.coins[i].updateState();
		}
		
		for(int i=0;i<LevelManager.debris.length;i++) {
			if(LevelManager.debris[i].isActive())
				LevelManager.debris[i].updateState();
		}
			
		if(LevelManager.coin.isActive())
			LevelManager.coin.updateState();

		if(LevelManager.orb.isActive())
			LevelManager.orb.updateState();
			
		// Actors, the gem, energy refill, item cooldowns, the companion, the key and particles all
		// pause while the spark is active or the arrow is active in state 0.
		if(!LevelManager.spark.isActive()&&(!LevelManager.arrow.isActive()||LevelManager.arrow.state!=0)){

			if(LevelManager.slotCount>0){
				for(int i=0;i<LevelManager.actors.length;i++){
					if(LevelManager.actors[i].isActive()){
						LevelManager.actors[i].updatePhysics();
					}
				}
			}
			
			if(LevelManager.gem.isActive())
				LevelManager.gem.updateState();
			
			// regenerate energy every 10 ticks
			if(refillTimer==10){
				if(LevelManager.hero.energy<LevelManager.hero.maxEnergy){
					// The refill amount comes from energyRefills at the row-3 level and is clamped to
					// the maximum, e.g. energy 95, max 100, gain 10 gives 100 rather than 105.
					if(LevelManager.hero.energy+energyRefills[itemLevels[3][0]]<=LevelManager.hero.maxEnergy)
						LevelManager.hero.energy+=energyRefills[itemLevels[3][0]];
					else LevelManager.hero.energy=LevelManager.hero.maxEnergy;
				}
				refillTimer=0;
			}else refillTimer++;
			
			// count down item cooldowns and re-enable items that are ready
			for(int i=0;i<skillReady.length;i++){
				// Each counter falls to the floor given by cooldownFloors at the row-2 level rather
				// than to 0. At the floor, the slot is marked ready once and its coin sprite
				// restarts at frame 0 with animation 1; e.g. floor 20, counter 25 means five more
				// ticks.
				if(skillCooldowns[i]-cooldownFloors[itemLevels[2][0]]>0){
					skillCooldowns[i]--;
				}
				else if(!skillReady[i]){
					skillReady[i]=true;
					LevelManager.coins[i].frame=0;
					LevelManager.coins[i].setAnimation(1);
					LevelManager.coins[i].state = 0;
					LevelManager.coins[i].setActive(true);
				}
			}
			
			// Only levels 1, 12, 26 and 31 run the companion.
			switch (LevelManager.currentLevel) {
				case 1:
				case 12:
				case 26:
				case 31:
				if (LevelManager.companion.isActive()) {
					LevelManager.companion.updatePhysics();
				}
				break;
			default:
			}

			// The key updates only when hasKey is positive, and it freezes in state 21.
			if (LevelManager.hasKey > 0 && LevelManager.key.isActive() && LevelManager.key.state!=21)
				LevelManager.key.updateState();
			
			if (LevelManager.particleCount > 0) {
				for (int i = 0; i < LevelManager.particles.length; i++) {
					if (LevelManager.particles[i].isActive())
						LevelManager.particles[i].updateState();
				}
			}
		}
		
		// Effects, boulders and NPCs update even while the spark/arrow gate above is closed.
		if (LevelManager.effectCount > 0)
			for (int i = 0; i < LevelManager.effects.length; i++) {
				if (LevelManager.effects[i].isActive())
					LevelManager.effects[i].updateState();
			}

		if (LevelManager.boulderCount > 0)
			for (int i = 0; i < LevelManager.boulders.length; i++) {
				if (LevelManager.boulders[i].isActive())
					LevelManager.boulders[i].updateState();
			}
				
		if (LevelManager.npcCount > 0)
			for (int i = 0; i < LevelManager.npcs.length; i++){
				// NPCs freeze while the hero is in action 16.
				if (LevelManager.npcs[i].isActive()&&LevelManager.hero.state!=16)
					LevelManager.npcs[i].updateState();
			}

		LevelManager.triggers.update();
	}

	private void updateUpgrades() {
		int step=0;
		/** 购买 */
		if (!inMenu&&bestScore > 0&&buyHeld) {
			if((step=(200+(100*itemLevels[currentItem][0]))/20)>bestScore){
				step=bestScore;
			}
			if (itemLevels[currentItem][0] < itemLevels[currentItem][1]) {
				// Only item ids 0 to 10 can be bought; other ids still advance cursorPos without
				// spending.
				switch (currentItem) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
		
					if (GameCanvas.upgradeProgress[currentItem] < 200 + (100 * itemLevels[currentItem][0])) {
						if(GameCanvas.upgradeProgress[currentItem]+step<=200 + (100 * itemLevels[currentItem][0])){
							GameCanvas.upgradeProgress[currentItem] += step;
							GameCanvas.bestScore-=step;
						}else{
							// Trims the step to what the target still needs, e.g. progress 290,
							// step 15 and target 300 spends only 10.
							step-=GameCanvas.upgradeProgress[currentItem]+step-(200 + (100 * itemLevels[currentItem][0]));
							GameCanvas.bestScore-=step;
							GameCanvas.upgradeProgress[currentItem] =200 + (100 * itemLevels[currentItem][0]);
						}
						// When the target is reached, holding stops, the level rises and
						// applySetting refreshes dependent values. Progress resets only if more
						// levels remain, so a maxed item keeps a full bar.
						if (GameCanvas.upgradeProgress[currentItem] == 200 + (100 * itemLevels[currentItem][0])) {
							this.buyHeld = false;
							itemLevels[currentItem][0]++;
							applySetting(currentItem);
							if (itemLevels[currentItem][0] < itemLevels[currentItem][1]) 
								GameCanvas.upgradeProgress[currentItem] = 0;
						}
					}
					break;

				default:
					break;
				}
				cursorPos++;
			}
		}
		
		menu.tickAuto();
		// autoScrollLimit becomes 42 once cursorY passes 20, and cursorY advances only while no
		// dialog is open.
		if(cursorY>20)autoScrollLimit=42;
		if(!dialogOpen)cursorY++;
	}

	/**应用设置*/
	public static void applySetting(int itemId){
		// Item 0 turns autoPlay on at any level above 0. Item 5 is capped at level 3 (and max 3)
		// and maps levels 0, 1, 2 and 3 to comboSteps values 1, 2, 4 and 4, which are copied to
		// the hero's subStateCount when a hero exists. Items 1 to 4 change nothing here.
		switch (itemId) {
			case 0:
				if(itemLevels!=null){
					if(itemLevels[0][0]>0) autoPlay=true;
					else autoPlay=false;
				}
				break;
			case 1:
			case 2:
			case 3:
			case 4:
				break;
			case 5:
				if(itemLevels!=null){
					if(GameCanvas.itemLevels[5][0]>3){
						GameCanvas.itemLevels[5][0]=3;
						GameCanvas.itemLevels[5][1]=3;
					}
					switch(GameCanvas.itemLevels[5][0]){
						case 0:GameCanvas.comboSteps=1;break;
						case 1:GameCanvas.comboSteps=2;break;
						case 2:GameCanvas.comboSteps=4;break;
						case 3:GameCanvas.comboSteps=4;break;
					}
					if(LevelManager.hero!=null){
						LevelManager.hero.subStateCount=GameCanvas.comboSteps;
					}
				}
				break;
	
				default:break;
		}
	}

	/** 渐释图形 */
	/**进场效果*/
	private void drawFade(Graphics g){
		// Draws the current step first and advances it afterwards, so a fade with direction 1
		// shows steps 0, 1, 2 and 3 on successive frames and then stays black.
		if(fadeActive){
			switch(fadeStep){
				case 1:
					for(int r=0;r<gridRows;r++){
						for(int c=0;c<gridCols;c++){
							// Source x 24 selects the second 24x24 tile of effGradual for step 1,
							// and source x 0 selects the first tile for step 2.
							GraphicsUtil.drawImageClip(g,effGradual,c*24,r*24,24,0,24,24);
						}
					}
					break;
				case 2:
					for(int r=0;r<gridRows;r++){
						for(int c=0;c<gridCols;c++){
							GraphicsUtil.drawImageClip(g,effGradual,c*24,r*24,0,0,24,24);
						}
					}
					break;
				case 3:
					g.setColor(0);
					g.fillRect(0,0,GameCanvas2.canvasWidth,GameCanvas2.canvasHeight);
			}
			
			switch(fadeDirection){
				case 1:
					if(fadeStep<3)
						fadeStep++;
					break;
				case 2:
					if(fadeStep>0)
						fadeStep--;
			}
		}
	}

	/**
	 * Sets the starting step for the direction: direction 1 starts clear at 0 and darkens,
	 * direction 2 starts black at 3 and reveals.
	 */
	public static void setFade(boolean on,byte direction){
		fadeActive=on;
		fadeDirection=direction;
		switch(fadeDirection){
			case 1:
				fadeStep=0;
				break;
			case 2:
				fadeStep=3;
				break;
		}				
	}

	/**
	 * Fixes the fade at startStep with direction 0, so drawFade keeps redrawing that step. A start
	 * step of 0 turns the fade off through setFade(false, 0).
	 */
	public static void startFade(byte stepOffset, byte startStep) {
		fadeActive = true;
		fadeDirection = 0;
		switch(0){
		case 0:
			fadeStep=startStep;
			if(startStep==0){
				setFade(false, startStep);
			}
			break;
		case 1:
			fadeStep=0;
			break;
		case 2:
			fadeStep=3;
			break;
		}		
	}

	private void drawSettings(Graphics g) {
		drawPanel(g,4,63,GameCanvas2.canvasWidth-8,92);
		g.setColor(0x444444);
		g.drawLine(18,89,GameCanvas2.canvasWidth-36,89);
		String[] sets= new String[]{
				"设置","声音　","文字速度　"
		};
		// Each label is centred by subtracting half its measured width from the screen's midpoint.
		drawGlyphs(g, splitChars(sets[0]),GameCanvas2.canvasWidth*1/2-measureText(sets[0])/2,74);
		if(musicAllowed)drawGlyphs(g,splitChars(sets[1]+"开"),GameCanvas2.canvasWidth*1/2-measureText(sets[1]+"开")/2,100);
		else drawGlyphs(g,splitChars(sets[1]+"关"),GameCanvas2.canvasWidth*1/2-measureText(sets[1]+"关")/2,100);
		
		// textSpeed values 0, 1 and 2 choose the three text speed labels.
		switch(textSpeed){
			case 0:
				drawGlyphs(g,splitChars(sets[2]+"慢"),GameCanvas2.canvasWidth*1/2-measureText(sets[2]+"慢")/2,122);
				break;
			case 1:
				drawGlyphs(g,splitChars(sets[2]+"中"),GameCanvas2.canvasWidth*1/2-measureText(sets[2]+"中")/2,122);
				break;
			case 2:
				drawGlyphs(g,splitChars(sets[2]+"快"),GameCanvas2.canvasWidth*1/2-measureText(sets[2]+"快")/2,122);
				break;
		}
		
		// menuIndex must be 0 or 1, since it indexes sets[menuIndex + 1]. The arrow sits left of
		// the chosen row at y 100 or 122, less a quarter of its height.
		GraphicsUtil.drawImageAt(g,arrowIcon,
				GameCanvas2.canvasWidth*1/2-measureText(sets[menuIndex+1]+"　")/2-arrowIcon.getWidth()-4,
				100+menuIndex*22-arrowIcon.getHeight()/4);
	}

	private void drawHelp(Graphics g) {
		drawPanel(g,0,0,GameCanvas2.canvasWidth,GameCanvas2.canvasHeight);
		g.setColor(0x444444);
		g.drawLine(12,29,GameCanvas2.canvasWidth-24,29);
		
		drawGlyphs(g,splitChars("帮助"),GameCanvas2.canvasWidth/2-measureText("帮助")/2,12);
		menu.paintLines(g,4);
		menu.paintContent(g,0,0xFFBA00);
		g.setColor(0x444444);
		g.drawLine(12,292,GameCanvas2.canvasWidth-24,292);
	}

	private void drawAbout(Graphics g) {
		drawPanel(g,0,0,GameCanvas2.canvasWidth,GameCanvas2.canvasHeight);
		g.setColor(0x444444);
		g.drawLine(12,29,GameCanvas2.canvasWidth-24,29);
		drawGlyphs(g,splitChars("关于"),GameCanvas2.canvasWidth*1/2-measureText("帮助")/2,12);
		menu.paintLines(g,4);
		g.setColor(0x444444);
		g.drawLine(12,292,GameCanvas2.canvasWidth-24,292);
	}

	/**绘制闪光光标图标*/
	private void drawBlinkIcon(Graphics g){
		// The arrow bobs: blinkTick % 6 gives an offset of 0 for three frames and 3 for the next
		// three. It sits above iconLeftImage's height near the bottom-right corner.
		if(blinking && !helpShown){
			int offsetY = 0;
			switch(blinkTick%6){case 0:case 1:case 2:offsetY=0;break;case 3:case 4:case 5:offsetY=3;break;}
			g.drawImage(arrowImage,GameCanvas2.canvasWidth-iconLeftImage.getWidth()/2-arrowImage.getWidth()/2-1,GameCanvas2.canvasHeight-iconLeftImage.getHeight()-arrowImage.getHeight()-3-offsetY,0);
			blinkTick++;
		}
	}

	/**设置闪动开关 */
	public static void setBlinking(boolean on){
		blinking = on;
		// Resetting the tick makes each new blink start at the raised position.
		blinkTick = 0;		
	}

	private void drawMainMenu(Graphics g) {
		 final String[] items = new String[] {
			"菜单","继续游戏","主菜单"
		 };		
		drawPanel(g,5,119,GameCanvas2.canvasWidth-10,82);
		g.setColor(0x444444);
		g.drawLine(22,148,GameCanvas2.canvasWidth-22,148);
		
		drawGlyphs(g,splitChars(items[0]), GameCanvas2.canvasWidth*1/2-measureText(items[0])/2,132);
		drawGlyphs(g,splitChars(items[1]), GameCanvas2.canvasWidth*1/2-measureText(items[1])/2,154);
		drawGlyphs(g,splitChars(items[2]), GameCanvas2.canvasWidth*1/2-measureText(items[2])/2,173);
		// The arrow y equals 154 + menuIndex * 20 minus a quarter of its height, lining up with
		// the rows at 154 and 173.
		GraphicsUtil.drawImageAt(g,arrowIcon,GameCanvas2.canvasWidth*1/2-measureText(items[menuIndex+1])/2-arrowIcon.getWidth()-4,84+menuIndex*20-arrowIcon.getHeight()/4+70);
	}

	/** Vertical stripe wipe: opens the screen on entry, closes it before leaving. */
	private void drawStripeTransition(Graphics g) {
		if(battleReady){
			// Level 1 opens at once, with no stripe animation.
			if(LevelManager.currentLevel==1){
				stripeOffset=stripeWidth;
				battleOver=false;
				battleReady=false;
				return;
			}
			g.setColor(0);
			// Each stripe is stripeWidth - stripeOffset wide. Opening adds 4 per frame until the
			// offset reaches stripeWidth, e.g. stripeWidth 30 gives widths 30, 26, ..., 2 and then
			// 0 after the clamp.
			for(int i=0;i<8;i++){
				g.fillRect(0+i*stripeWidth,0,stripeWidth-stripeOffset,GameCanvas2.canvasHeight);
			}
			if(stripeOffset+4<=stripeWidth)
				stripeOffset+=4;
			else stripeOffset=stripeWidth;
			if(stripeOffset==stripeWidth){
				battleOver=false;
				battleReady=false;
				return;
			}
		}
		if(exitRequested||slideOutQuit||gameOver){
			g.setColor(0);
			for(int i=0;i<8;i++){
				g.fillRect(0+i*stripeWidth,0,stripeWidth-stripeOffset,GameCanvas2.canvasHeight);
			}
			// Closing lowers the offset by 4 per frame, clamped at -8, so stripes grow to
			// stripeWidth + 8 and cover any gap between them.
			if(stripeOffset-4>=-8)
				stripeOffset-=4;
			else stripeOffset=-8;
			// Once fully closed, slideOutQuit (a level switch) takes priority over exitRequested
			// (back to the main menu), and exitRequested over gameOver. Each path may close music,
			// updates the hero once more, and then loads or switches state.
			if(stripeOffset==-8){
				if(slideOutQuit){
					if(musicAllowed)closeMusic();
					LevelManager.hero.update();
					loadState((byte)30);
					exitPending=false;
					return;
				}
				if(exitRequested){
					if(musicAllowed)closeMusic();
					LevelManager.hero.update();
					freeState((byte)31);
					loadState((byte)11);
					return;
				}
				if(gameOver){
					if(musicAllowed)closeMusic();
					LevelManager.hero.update();
					freeState((byte)31);
					loadInfoScreen((byte)6);
					stateManager.changeState((byte)34);
					return;
				}
			}
			return;
		}
	}

	private void drawUpgradeSlots(Graphics g) {
		final int TOP= GameCanvas2.canvasHeight - 30 + 4;

		int iLeft = GameCanvas2.canvasWidth / 2 - chooseSkillBox.getWidth() / 2;

		GraphicsUtil.drawImageAt(g,chooseSkillBox,iLeft,TOP);
		// Slots 0 to 4 show items 7, 8, 9, 10 and 6. Each slot is 19 pixels apart, and xLoc picks
		// a 7-pixel-wide clip of background drawn at the slot's lower right.
		byte[] base = { 7, 8, 9, 10, 6 };
		int[] xLoc = { 7, 9, 10, 11, 0 };

		for (int i = 0; i < base.length; i++) {
			if (itemLevels[base[i]][0] > 0) {
				int visit = 0;
				switch(base[i]){
					case 6:
						// visit equals current energy minus the item's cost at its level, taken
						// from that item's table; it is negative when the hero cannot afford the
						// item.
						visit = LevelManager.hero.energy - skill6Costs[itemLevels[6][0]];
						break;
					case 7:
						visit = LevelManager.hero.energy - skill7Costs[itemLevels[7][0]];break;
					case 8:
						visit = LevelManager.hero.energy - skill8Costs[itemLevels[8][0]];break;
					case 9:
						visit = LevelManager.hero.energy - skill9Costs[itemLevels[9][0]];break;
					case 10:
						visit = LevelManager.hero.energy - skill10Costs[itemLevels[10][0]];break;
				}
				// Within chooseSkillIcon, source x i*16 is the coloured icon and 80 + i*16 is the
				// greyed icon.
				if (skillReady[i]) {
					if (visit >= 0) { // enough
						GraphicsUtil.drawImageClip(g,
							chooseSkillIcon, iLeft + 2 + 1+ i * (15+3+1), TOP + 4,
								0 + i * 16, 0, 16, 16);
					} else { // not enough
						GraphicsUtil.drawImageClip(g,
							chooseSkillIcon, iLeft + 2 + 1+ i * (15+3+1), TOP + 4,
								80 + i * 16, 0, 16, 16);
					}
				} else {
					int width = 0;
					// The fill height is (limit - counter) * 16 / (limit - floor), e.g. limit 100,
					// counter 60, floor 20 gives 40 * 16 / 80 = 8 pixels. The coloured part is
					// drawn over grey only when the item is affordable, with a line at the fill
					// edge.
					width =(skillCooldownLengths[i] - skillCooldowns[i]) << 4;
					width /= (skillCooldownLengths[i] - cooldownFloors[itemLevels[2][0]]);
					GraphicsUtil.drawImageClip(g,
							chooseSkillIcon, iLeft + 2 + 1+ i * (15+3+1), TOP + 4,
							80 + i * 16, 0, 16, 16);

					if (visit >= 0) { // enough
						GraphicsUtil.drawImageClip(g,
							chooseSkillIcon, iLeft + 2 + +1+ i * (15+3+1), TOP + 4,
							0 + i * 16, 0, 16, width);
					}
					int y = TOP + 4 + width;
					int x = iLeft + 2 +1 + i * (15+3+1);

					g.setColor(0x4D4D4D);
					g.drawLine(x, y, x + 15, y);
				}
			} else {//未购买
				GraphicsUtil.drawImageClip(g,chooseSkillIcon,iLeft + 2+1+ i * (15+3+1),TOP + 4,80+i*16,0,16,16);
			}
			// Each slot's coin sprite is drawn over its icon while active.
			if(LevelManager.coins[i].isActive()) LevelManager.coins[i].paint(g);
			GraphicsUtil.drawImageClip(g,
					smallDigits2Image, iLeft - 1 + i * (15+3+1)+ 16,TOP + 4 + 16 - 4,xLoc[i]*7,0,7,9);
		}
	}

	public static void addHealthFlash(int damage) {
		// Id 0 is ignored. maxHealth must be non-zero, or the integer division throws an
		// ArithmeticException.
		if(damage==0)return;
		// Start x equals hero progress scaled to the bar width plus 31, e.g. bar width 100,
		// maxHealth 200, health 50 gives 25 + 31 = 56. Width equals itemId scaled the same
		// way, at least 1.
		int startX = LevelManager.hero.health * (healthBarLength +healthBarExtra) / LevelManager.hero.maxHealth + 31;
		int width = damage * (healthBarLength +healthBarExtra) / LevelManager.hero.maxHealth;
		width=width == 0 ? 1 : width;

		// Old rows are copied into an array one row longer, and the new last row is filled with
		// start x, 4, width and 6.
		int[][] rows = new int[GameCanvas.healthFlashes.length + 1][4];
		for (int i = 0; i < GameCanvas.healthFlashes.length; i++) {
			for (int j = 0; j < GameCanvas.healthFlashes[i].length; j++) {
				rows[i][j] = GameCanvas.healthFlashes[i][j];
			}
		}

		rows[GameCanvas.healthFlashes.length][1] = 4;
		rows[GameCanvas.healthFlashes.length][2] = width;
		rows[GameCanvas.healthFlashes.length][0] = startX;
		rows[GameCanvas.healthFlashes.length][3] = 6;

		GameCanvas.healthFlashes = rows;
	}

/*
 * Paints the game's screens onto a MIDP Canvas: a level intro animation, the map screen with its
 * node graph, slot bar, progress gauge and score, the in-level pause menu with its yes/no
 * confirmation, and the soft-key icons. Which screen and variant is drawn depends on shared static
 * state, mainly LevelManager.currentLevel, LevelManager.currentState, LevelManager.cutscene,
 * itemLevels, upgradeProgress, inMenu and dialogOpen. The drawing methods also advance their own
 * animation counters (introTick, stateManager.pendingState, effectState, blinkCounter), so each
 * call paints a frame and moves the animation on by one step. All layout is computed from
 * GameCanvas2.canvasWidth, canvasHeight and fontHeight, plus fixed pixel offsets.
 */

/*
 * The paint helpers take the Graphics passed in and change no screen state except their counters,
 * so the caller decides which helper runs in a given frame.
 */

    //  关卡开场动画
    private void drawIntro(Graphics g) {
        // With a dialog open, the dialog replaces the animation and introTick does not advance.
        // The skip hint at the end is drawn in both cases.
        if (dialogOpen) {
            this.subMenu.paintLines(g, 4);
            this.subMenu.stepScroll();
        } else {
            // Only level ids 1, 11, 15, 21 and 31 have an intro, drawing one to five copies spaced
            // 8 px apart around the centre. For example, level 21 draws four copies at -12, -4, +4
            // and +12. Any other id draws only the skip hint.
            switch (LevelManager.currentLevel) {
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
                        int shakeX = Utils.randomInt(5);
                        int shakeY = Utils.randomInt(5);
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
                        int shakeX = Utils.randomInt(5);
                        int shakeY = Utils.randomInt(5);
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
                        int shakeX = Utils.randomInt(5);
                        int shakeY = Utils.randomInt(5);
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
                        int shakeX = Utils.randomInt(5);
                        int shakeY = Utils.randomInt(5);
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
                        int shakeX = Utils.randomInt(5);
                        int shakeY = Utils.randomInt(5);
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

        // Assumes both itemLevels and nodePositions have at least 11 rows.
        for (int i = 0; i < 11; i++) { // 11个节点
            // Nodes whose column 0 is positive use the dot at offset 0 (nodes 0 and 6) or offset
            // 27 (all others). The remaining nodes use offset 9, except the blinking case below.
            if (itemLevels[i][0] > 0) {
                switch (i) {
                    case 0:
                    case 6:
                        GraphicsUtil.drawImageClip(g, this.itemBodyImage, nodePositions[i][0] - 2, nodePositions[i][1] + 30 + nodeBgY, 0, 0, 9, 9);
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
                        GraphicsUtil.drawImageClip(g, this.itemBodyImage, nodePositions[i][0] - 2, nodePositions[i][1] + 30 + nodeBgY, 27, 0, 9, 9);
                        break;
                }
            } else {
                // On level 1 with the cutscene at step 0, node 5 cycles through offsets 27, 0 and
                // 9, two counts each, following pendingState % 6.
                if (LevelManager.currentLevel == 1 && LevelManager.cutscene.isTriggered(0)) {
                    if (i == 5) {
                        if (this.stateManager.pendingState % 6 < 2) {
                            GraphicsUtil.drawImageClip(g, this.itemBodyImage, nodePositions[i][0] - 2, nodePositions[i][1] + 30 + nodeBgY, 27, 0, 9, 9);
                        } else if (this.stateManager.pendingState % 6 < 4) {
                            GraphicsUtil.drawImageClip(g, this.itemBodyImage, nodePositions[i][0] - 2, nodePositions[i][1] + 30 + nodeBgY, 0, 0, 9, 9);
                        } else {
                            GraphicsUtil.drawImageClip(g, this.itemBodyImage, nodePositions[i][0] - 2, nodePositions[i][1] + 30 + nodeBgY, 9, 0, 9, 9);
                        }
                    } else {
                        GraphicsUtil.drawImageClip(g, this.itemBodyImage, nodePositions[i][0] - 2, nodePositions[i][1] + 30 + nodeBgY, 9, 0, 9, 9);
                    }
                } else {
                    GraphicsUtil.drawImageClip(g, this.itemBodyImage, nodePositions[i][0] - 2, nodePositions[i][1] + 30 + nodeBgY, 9, 0, 9, 9);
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
        GraphicsUtil.drawImageClip(g, this.itemBodyImage, nodePositions[currentItem][0] - 2, nodePositions[currentItem][1] + 30 + nodeBgY, 18, 0, 9, 9);
        this.menu.paintLines(g, 4);
        this.menu.paintContent(g, 0, 0xff0000);
        // For example, itemLevels[currentItem] = {2, 5} shows "等级:(2/5)" in orange.
        this.menu.paintString(g, new StringBuffer("等级:(").append(itemLevels[currentItem][0]).append("/").append(itemLevels[currentItem][1]).append(")").toString(), 1, 0xFFBA00);
        // 0xE1 is 225 and 0xEC is 236, so the panel and the slot bar move together with
        // autoScrollLimit.
        drawPanel(g, 37, 0xE1 + autoScrollLimit, 168, 65);
        GraphicsUtil.drawImageClip(g, this.itemTitleImage, 49, 0xEC + autoScrollLimit, 0, 25, 143, 25);

        for (int i = 0; i < itemLevels.length; i++) {
            // A pointer arrow bounces 0 or 3 px above slot 5 (x = 50 + 5 * 13 = 115), only on
            // level 1 at cutscene step 0 while itemLevels[5][0] is exactly 1.
            if (LevelManager.currentLevel == 1 && LevelManager.cutscene.isTriggered(0) && i == 5 && itemLevels[i][0] == 1) {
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
        for (int i = 0; i < itemLevels.length; i++) {
            if (itemLevels[i][1] > 0) {
                GraphicsUtil.drawImageClip(g, this.itemTitleImage, 49 + i * 13, 0xEC + autoScrollLimit, i * 13, 0, 13, 25);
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

        GraphicsUtil.drawImageAt(g, this.upgradeImage, 21, 291);
        // On a node whose column 0 does not exceed column 1, a held fire key pulses the red
        // channel through 0x7F, 0x9F, 0xBF, 0xDF and 0xFF, one step per frame. Otherwise a fixed
        // dark brown is used.
        if (buyHeld && itemLevels[currentItem][0] <= itemLevels[currentItem][1]) {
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
        // with upgradeProgress 300 gives a target of 400 and a fill of 300 * 149 / 400 = 111 px.
        if (itemLevels[currentItem][0] < itemLevels[currentItem][1]) {
            layerBarWidth = upgradeProgress[currentItem] * 149 / (200 + itemLevels[currentItem][0] * 100);
            GraphicsUtil.drawNumber(g, this.itemDigitsImage, 200 + itemLevels[currentItem][0] * 100, 213, 291, this.itemDigitsImage.getWidth() / 10, this.itemDigitsImage.getHeight(), 0, false, 0);
        } else if (itemLevels[currentItem][1] <= 0) {
            layerBarWidth = 0;
            GraphicsUtil.drawNumber(g, this.itemDigitsImage, 0, 213, 291, this.itemDigitsImage.getWidth() / 10, this.itemDigitsImage.getHeight(), 0, false, 0);
        } else {
            layerBarWidth = upgradeProgress[currentItem] * 149 / (200 + (itemLevels[currentItem][1] - 1) * 100);
            GraphicsUtil.drawNumber(g, this.itemDigitsImage, 200 + (itemLevels[currentItem][1] - 1) * 100, 213, 291, this.itemDigitsImage.getWidth() / 10, this.itemDigitsImage.getHeight(), 0, false, 0);
        }
        // The rectangle covers the part of the 149 px track to the right of the progress, starting
        // at x 24. With a fill of 111 px it starts at x 135 and is 38 px wide.
        g.fillRect(24 + layerBarWidth, 293, 149 - layerBarWidth, 7);
        layerIdx = upgradeProgress[currentItem];
        // The current value is drawn at x 206 and the target at x 213, with different alignment
        // arguments, and a separator piece is placed between them.
        GraphicsUtil.drawNumber(g, this.itemDigitsImage, layerIdx, 206, 291, this.itemDigitsImage.getWidth() / 10, this.itemDigitsImage.getHeight(), 1, false, 2);
        GraphicsUtil.drawImageClip(g, this.itemDigitsImage, 206, 291, 60, 0, 6, 10);

        GraphicsUtil.drawNumber(g, this.itemDigitsImage, bestScore, GameCanvas2.canvasWidth - 20, 7, this.itemDigitsImage.getWidth() / 10, this.itemDigitsImage.getHeight(), 1, false, 2);

        // The selected slot's bar column is repeated on its own at (4, 283).
        GraphicsUtil.drawImageClip(g, this.itemTitleImage, 4, 0x11B, currentItem * 13, 0, 13, 25);

        // The help prompt appears only while column 0 is below column 1. When fire is not held,
        // one frame in four (counter % 4 == 3) draws it 1 px lower, which makes it bob.
        if (itemLevels[currentItem][0] < itemLevels[currentItem][1]) {
            if (buyHeld) {
                GraphicsUtil.drawImageAt(g, helpKeyImage, GameCanvas2.canvasWidth - 73, GameCanvas2.canvasHeight - 37);
                GraphicsUtil.drawImageClip(g, helpNumImage, GameCanvas2.canvasWidth - 73 + 4, GameCanvas2.canvasHeight - 37 + 1 + 1, 25, 0, 5, 8);
            } else {
                if (blinkCounter % 4 > 2) {
                    GraphicsUtil.drawImageAt(g, helpKeyImage, GameCanvas2.canvasWidth - 73, GameCanvas2.canvasHeight - 37);
                    GraphicsUtil.drawImageClip(g, helpNumImage, GameCanvas2.canvasWidth - 73 + 4, GameCanvas2.canvasHeight - 37 + 1 + 1, 25, 0, 5, 8);
                    blinkCounter++;
                } else {
                    GraphicsUtil.drawImageAt(g, helpKeyImage, GameCanvas2.canvasWidth - 73, GameCanvas2.canvasHeight - 37 - 1);
                    GraphicsUtil.drawImageClip(g, helpNumImage, GameCanvas2.canvasWidth - 73 + 4, GameCanvas2.canvasHeight - 37 + 1, 25, 0, 5, 8);
                    blinkCounter++;
                }
            }
        }
        // The dialog overlay is drawn on the map screen only on level 1. 8947848 is 0x888888.
        if (dialogOpen && LevelManager.currentLevel == 1 && subMenu != null) {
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
            if (quitConfirmShown) {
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
        if (!this.suspended) {
            if (this.helpShown || this.aboutShown || this.optionsShown) {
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
                    // cutscene that exists and is not showing. On level 1 it is also hidden until
                    // itemLevels[5][0] exceeds 1.
                    if (!inMenu && !autoPlay) {
                        if (LevelManager.cutscene != null && !LevelManager.cutscene.isActive()) {
                            if (!(LevelManager.currentLevel == 1 && itemLevels[5][0] <= 1)) {
                                GraphicsUtil.drawImageAt(g, this.iconLeftImage,
                                        GameCanvas2.canvasWidth - this.iconLeftImage.getWidth() - 1,
                                        GameCanvas2.canvasHeight - this.iconLeftImage.getHeight() - 1);
                            }
                        }
                    }
                    // In the menu, select goes bottom-left and back goes bottom-right, and the OK
                    // icon marks select.
                    if (inMenu) {
                        GraphicsUtil.drawImageAt(g, this.elseIconOk, 1, GameCanvas2.canvasHeight - this.elseIconOk.getHeight() - 1);
                        GraphicsUtil.drawImageAt(g, this.elseIconBack,
                                (GameCanvas2.canvasWidth - this.elseIconBack.getWidth()) - 1,
                                (GameCanvas2.canvasHeight - this.elseIconBack.getHeight()) - 1);
                        return;
                    }
                    // Here cutscene is read without the null test used above, so state 31 needs
                    // LevelManager.cutscene to be set.
                    if (!LevelManager.cutscene.isActive()) {
                        GraphicsUtil.drawImageAt(g, this.elseIconOk, 1, GameCanvas2.canvasHeight - this.elseIconOk.getHeight() - 1);
                    }
                    return;
                case 32:
                    // The bouncing arrow is placed from iconLeftImage's size, centred on where that
                    // icon sits in state 31, and rises 3 px in the second half of each
                    // pendingState % 6 cycle. This state only wraps pendingState above 100 and
                    // never advances it.
                    if (LevelManager.currentLevel == 1 && LevelManager.cutscene.isTriggered(0)) {
                        if (itemLevels[5][0] > 1) {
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
                                    GameCanvas2.canvasWidth - this.iconLeftImage.getWidth() / 2 - this.arrowImage.getWidth() / 2 - 1,
                                    (GameCanvas2.canvasHeight - this.iconLeftImage.getHeight()) - this.arrowImage.getHeight() - 3 - arrowOffsetY, 0);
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

/*
 * Shows a splash canvas while a resource blob is decrypted and checked with a built-in SHA-1 keyed
 * by two transformed strings, then hands control to the MIDlet once a fixed tick budget runs out.
 * The constructor loads resources and shows the canvas, startThread runs the frame loop, paint
 * transforms one string per frame, and when the loop ends startCount is raised and the game is
 * started. The static strings and tickA are also read by the verifyHash methods, so their results
 * depend on how far the frame loop has run.
 */

	public static Displayable getCurrentDisplayable()
	{
		// Returns null both when nothing is displayed and until run has finished its loop at least
		// once.
		return (Display.getDisplay( midlet ).getCurrent() == null) ? null : (startCount < 1) ? null : Display.getDisplay( midlet ).getCurrent();
	}

	private void markStarted()
	{
		startCount++;
	}

	private byte[] loadData() {
		try
		{
			byte[] buf = new byte[16];
			// Two 8-byte transformed strings are concatenated into the 16-byte key; each must
			// yield at least 8 bytes or arraycopy throws and null is returned.
			String str = transformText( "g6;73a7c" );
			byte[] strBuf = str.getBytes();
			System.arraycopy( strBuf, 0, buf, 0, 8 );
			str = transformText( "24affa4e" );
			strBuf = str.getBytes();
			System.arraycopy( strBuf, 0, buf, 8, 8 );
			return verifyAndUnwrap( buf, data );
		} catch (Exception e) {
			return null;
		}
	}

	private void loadResources() {
		int offset = 0;
		try
		{
			data = loadData();
			for (int i=0; i<strings.length; i++)
			{
				// Each string starts as the decimal text of one big-endian int from the decrypted
				// payload, four bytes per entry, and is transformed later in paint.
				strings[i] = "" + (((data[offset] & 0xFF) << 24) |
					((data[offset+1] & 0xFF) << 16) |
					((data[offset+2] & 0xFF) << 8) |
					(data[offset+3] & 0xFF));
				offset += 4;
			}
			// Everything from byte 80 onward is treated as encoded image data; any exception,
			// including a null payload from loadData, ends the MIDlet.
			bufferImage = Image.createImage( data, 80, data.length - 80 );
			data = null;
			if (bufferImage == null)
				midlet.notifyDestroyed();
		} catch (Exception e) {
			data = null;
			midlet.notifyDestroyed();
		}
	}

	private static void writeInt( byte[] b, int offset, int i )
	{
		b[offset] = (byte) (i >>> 24);
		b[offset+1] = (byte) (i >>> 16);
		b[offset+2] = (byte) (i >>> 8);
		b[offset+3] = (byte) i;
	}

	private static int readInt( byte[] b, int offset )
	{
		return ((b[offset] & 0xFF) << 24) | ((b[offset+1] & 0xFF) << 16) |
			((b[offset+2] & 0xFF) << 8) | ((b[offset+3] & 0xFF));
	}

	/** Starts a new SHA-1 computation. */
	private final void resetState()
	{
		byteCount = (long) 0;
		stateA = 0x67452301;
		stateB = 0xefcdab89;
		cursorCol = 0;
		stateC = 0x98badcfe;
		cursorRow = 0x10325476;
		cursorCol = 0xc3d2e1f0;
		bufferLength = 0;
		byteBuf = new byte[64];
		intBuf = new int[80];
	}

	/** SHA-1 compression of one 64-byte block. */
	private void processBlock( byte[] buf, int offset )
	{
		int[] b = intBuf;
		int k = 0;
		int i = offset;
		while (k < 16)
		{
			// No mask is needed on the first byte because the shift by 24 pushes its sign-extended
			// bits out of the int.
			b[k] = (buf[i] << 24) |
				   ((buf[i+1] & 0xFF) << 16) |
				   ((buf[i+2] & 0xFF) << 8) |
				   (buf[i+3] & 0xFF);
			k++;
			i += 4;
		}

		for (k = 16; k < 80; k++)
		{
			int tmp = b[k-3] ^ b[k-8] ^ b[k-14] ^ b[k-16];
			b[k] = (tmp << 1) | (tmp >>> 31);
		}

		int a = stateA;
		int b1 = stateB;
		int c = this.stateC;
		int d = cursorRow;
		int e = cursorCol;
		int temp;

		for (k = 0; k < 20; k++)
		{
            temp = ((a << 5) | (a >>> 27)) + 
                ((b1 & c) | ((~b1) & d)) + e + b[k] + 0x5A827999;
			e = d;
            d = c;
            c = (b1 << 30) | (b1 >>> 2);
            b1 = a;
            a = temp;
		}

		for (k = 20; k < 40; k++)
		{
            temp = ((a << 5) | (a >>> 27)) + 
                (b1 ^ c ^ d) + e + b[k] + 0x6ED9EBA1;
			e = d;
            d = c;
            c = (b1 << 30) | (b1 >>> 2);
            b1 = a;
            a = temp;
		}

		for (k = 40; k < 60; k++)
		{
            temp = ((a << 5) | (a >>> 27)) + 
                ((b1 & c) | (b1 & d) | (c & d)) + e + b[k] + 0x8F1BBCDC;
			e = d;
            d = c;
            c = (b1 << 30) | (b1 >>> 2);
            b1 = a;
            a = temp;
		}

		for (k = 60; k < 80; k++)
		{
            temp = ((a << 5) | (a >>> 27)) + 
                (b1 ^ c ^ d) + e + b[k] + 0xCA62C1D6;
			e = d;
            d = c;
            c = (b1 << 30) | (b1 >>> 2);
            b1 = a;
            a = temp;
		}

		stateA += a;
		stateB += b1;
		this.stateC += c;
		cursorRow += d;
		cursorCol += e;
		// byteCount counts bits, so each 64-byte block adds 512.
		this.byteCount += (long) 512;
	}

	private final byte[] digest()
	{
		byte[] buf = new byte[20];
		finishDigest( buf, 0 );
		return buf;
	}

	private final void finishDigest( byte[] buf, int offset )
	{
		byte[] src = byteBuf;
		if (src != null)
		{
			int i = bufferLength;
			// Total message length in bits is the full blocks already counted plus the buffered
			// bytes times eight.
			long temp = byteCount + ((long) i << 3);
			src[i++] = (byte) 0x80;
			// When the 0x80 marker leaves no room for the 8-byte length, for example with 60 bytes
			// buffered and i now 61, the block is zero-filled and processed, and the length goes
			// into a fresh block.
			if (i > 56)
			{
				while (i < 64)
					src[i++] = 0;
				processBlock( src, 0 );
				i = 0;
			}
			while (i < 56)
				src[i++] = 0;
			writeInt( src, 56, (int) (temp >> 32) );
			writeInt( src, 60, (int) temp );
			processBlock( src, 0 );
			// Dropping the buffers means a second call skips padding and only rewrites the final
			// state.
			byteBuf = null;
			intBuf = null;
		}

		writeInt( buf, offset, stateA );
		writeInt( buf, offset+4, stateB );
		writeInt( buf, offset+8, this.stateC );
		writeInt( buf, offset+12, cursorRow );
		writeInt( buf, offset+16, cursorCol );
	}

	private final void update( byte[] data, int offset, int length )
	{
		int i = 0;
		// A partial buffer is completed first; with 10 bytes buffered and 100 incoming, 54 fill
		// the block, then the remaining 46 are buffered since they are under 64.
		if ((bufferLength > 0) && (length >= (i = 64 - bufferLength)))
		{
			System.arraycopy( data, offset, byteBuf, bufferLength, i );
			processBlock( byteBuf, 0 );
			bufferLength = 0;
			offset += i;
			length -= i;
		}

		while (length >= 64)
		{
			processBlock( data, offset );
			offset += 64;
			length -= 64;
		}

		System.arraycopy( data, offset, byteBuf, bufferLength, length );
		bufferLength += length;
	}

	private byte[] verifyAndUnwrap( byte[] key, byte[] buf )
	{
		int fileLen = buf.length;
		// The blob must be at least 36 bytes: an 8-byte header, an 8-byte inner header and a
		// 20-byte digest, and its first byte must equal magic.
		if ((fileLen >= 36) && (buf[0] == magic))
		{
			resetState();
			// Header bytes 1 to 7 plus the key are hashed and the digest seeds the cipher, so a
			// different key or header yields different plaintext.
			update( buf, 1, 7 );
			update( key, 0, key.length );
			initCipherState( digest() );
			byte[] data = new byte[fileLen - 8];
			cipherBlock( buf, 8, data, 0, fileLen - 8 );
			resetState();
			update( buf, 0, 8 );
			// The check covers the raw 8-byte header and all decrypted bytes except the trailing
			// 20, which hold the expected digest; with fileLen 100 that is 72 bytes hashed and a
			// digest at data[72..91].
			update( data, 0, fileLen - 28 );
			byte[] digest = digest();
			int i = 0;
			while (i < 20)
			{
				if (digest[i] != data[(fileLen - 28) + i])
					throw new IllegalArgumentException();
				i++;
			}

			int outLen = readInt( data, 0 );
			int i2 = readInt( data, 4 );
			byte[] out = new byte[outLen];
			// The second inner int must be -1; the payload after it is fileLen-36 bytes, 64 for a
			// 100-byte blob, copied into an array sized by the first int.
			if (i2 == -1)
			{
				System.arraycopy( data, 8, out, 0, fileLen - 36 );
				return out;
			}
			else
				throw new IllegalArgumentException();
		}
		else
			throw new IllegalArgumentException();
	}

	/** Per-frame update; does nothing. */
	private void tick()
	{
	}

	private static final void DrawEffect( Graphics g, String text, int px, int py )
	{
		// Drawing black copies one pixel up, left, right and down before the white copy gives the
		// text an outline; anchor 20 is TOP|LEFT.
		g.setColor(0);
		g.drawString( text, px, py-1, 20 );
		g.drawString( text, px-1, py, 20 );
		g.drawString( text, px+1, py, 20 );
		g.drawString( text, px, py+1, 20 );
		g.setColor(16777215);
		g.drawString( text, px, py, 20 );
	}

	/** Creates the canvas, loads its resources and shows it. */
	public GameCanvas( MIDlet midlet )
	{
		frameDelay = 64;
		// With 64 ms per frame and a limit of 2048, the loop ends after 32 shown frames with tickA
		// at exactly 2048.
		tickB = 2048L;
		tickA = 0L;
		GameCanvas.midlet = midlet;
		loadResources();
		setFullScreenMode( true );
		Display.getDisplay( midlet ).setCurrent( this );
	}

	/**
	 * Fails with ClassCastException if the MIDlet is not XYKD_Nokia_N73; run discards that
	 * exception.
	 */
	public void startGame() throws Exception
	{
		((XYKD_Nokia_N73) midlet).startGame();
		((XYKD_Nokia_N73) midlet).restartGame();
	}

	/** Runs the frame loop until the tick limit is reached, then starts the game. */
	public void run()
	{
		// tickA only advances while the canvas is shown, so hidden time does not count toward the
		// limit.
		while (tickA < tickB)
		{
			// If we're currently shown, proceed with the loop.
			if (isShown())
			{
				long started = System.currentTimeMillis();
				tick();
				repaint();
				serviceRepaints();
				// See how long we took.
				int duration = (int)(System.currentTimeMillis() - started);
				// If the frame finished early...
				if (duration < frameDelay)
					try
					{
						// Wait for next tick.
						Thread.sleep( frameDelay - duration );
					} catch (Exception ex) {}
				// Adds the nominal frame time rather than the measured one, so the tick total is
				// independent of real elapsed time.
				tickA += frameDelay;
			}
		}
		// Must come after the loop so paint stops its splash drawing and getCurrentDisplayable
		// begins returning the display before the game is started.
		markStarted();
		try
		{
			startGame();
		} catch (Exception e) {}
	}

	/** Starts the main thread. */
	public void startThread()
	{
		(new Thread(this)).start();
	}

	/** Until started, transforms one string per frame and draws the image on a black background. */
	public void paint( Graphics g )
	{
		if (startCount < 1)
		{
			// Only the first 20 entries are transformed, one per painted frame.
			if (stringIndex < 20)
			{
				strings[stringIndex] = transformText( strings[stringIndex] );
				stringIndex++;
			}

			g.setColor(0);
			g.fillRect( 0, 0, getWidth(), getHeight() );
			g.setColor(16777215);
			if (bufferImage != null)
				g.drawImage( bufferImage, getWidth() / -2, getHeight() / -2, 3 );
			return;
		}
	}

	/** Returns true when the hash of strings[2], less the tick counter, differs from the expected value. */
	public static boolean verifyHash2()
	{
		// tickA is subtracted, so after a full loop the comparison is against the hash minus 2048.
		return expectedHash2 != hashString( strings[2] ) - tickA;
	}

	/** Returns true when the hash of strings[13], less the tick counter, differs from the expected value. */
	public static boolean verifyHash13()
	{
		return expectedHash13 != hashString( strings[13] ) - tickA;
	}

	/** Returns true when the hash of strings[3], less the tick counter, differs from the expected value. */
	public static boolean verifyHash3()
	{
		return expectedHash3 != hashString( strings[3] ) - tickA;
	}
}
