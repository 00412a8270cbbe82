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
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Its static fields act as global game state, so creating a second instance reassigns the shared
 * loader, layerTable, levelMap and borderTiles.
 */
public final class GameCanvas extends Canvas implements Runnable {
	private LevelManager stateManager;
	private Snowflake snowflake;
	/**
	 * Width of one of seven equal slots, using integer division: a 240-pixel canvas gives 34, and
	 * the leftover 2 pixels go unused. It is computed once at class load, from
	 * GameCanvas2.canvasWidth as it is at that moment.
	 */
	private static int slotWidth = GameCanvas2.canvasWidth / 7;
	private SpriteAnimation scene;
	private static ResourceArchive resourceLoader;
	private PagedText menu;
	private PagedText subMenu;
	public static SpriteLoader[] actors;
	public static int phase;
	public static int level;
	public static int coinCount;
	public static int frameCount;
	public static int frameCount2;
	public static boolean paused;
	public static int keyCode = 3;
	public static Image iconBack;
	private Image effGradual;
	public static Image iconOk;
	private Image imgPanel;
	private Image imgFrame;
	private Image imgIcon;
	private Image imgButton;
	private Image hpBarImage;
	public static Image background;
	private Image chooseSkillBox;
	private Image chooseSkillIcon;
	public static Image headImage;
	private byte menuIndex;
	private static int animFrame;
	private Image bgA;
	private Image bgB;
	private Image elseIconBack;
	private Image elseIconOk;
	public static boolean inMenu;
	private int[][] nodePositions;
	/**
	 * These copy array references, not contents, so writes through these names change the GameData
	 * arrays too. They are captured at class load and do not follow a later reassignment of the
	 * GameData fields.
	 */
	public static int[] enemyArray = GameData.enemyArray;
	public static int[] upgradeCosts = GameData.upgradeCosts;
	public static int[] cooldowns = GameData.cooldowns;
	public static int[] heightTable = GameData.heightTable;
	public static int[] damageValues = GameData.damageValues;
	public static int[] hitTable = GameData.hitTable;
	public static int[] animTable = GameData.animTable;
	public static int[] bankLevels = GameData.bankLevels;
	public static int[] buildCosts = GameData.buildCosts;
	public static int[] colorTable = GameData.colorTable;
	public static int[] fireRates = GameData.fireRates;
	public static int[] offsetTable = GameData.offsetTable;
	public static int[] damages = GameData.damages;
	public static int[] clipTable = GameData.clipTable;
	public static int[] maskTable = GameData.maskTable;
	private byte currentItem;
	public static int[][] levelMap;
	public static int[] layerTable;
	public static int bestScore;
	private boolean fireHeld2;
	private int cursorPos;
	public boolean dirty;
	public static boolean autoPlay;
	public static boolean battleOver;
	private int menuState;
	public static Image helpKeyImage;
	public static Image helpNumImage;
	public static Image blinkIcon;
	private static Image borderTiles;
	public static Image arrowImage;
	private byte idleTicks;
	private static byte fadeStep;
	public static boolean active;
	private static byte fadeDirection;
	/**
	 * Tile counts for a 24-pixel grid, where the +1 covers a partial tile at the edge. For
	 * example, a 176-pixel width gives 176/24 = 7, plus 1 = 8 columns.
	 */
	private static final int gridCols = GameCanvas2.canvasWidth / 24 + 1;
	private static final int gridRows = GameCanvas2.canvasHeight / 24 + 1;
	private Image bufA;
	private Image bufB;
	private Image bufC;
	private boolean needRedraw;
	private int blinkTick2;
	private int blinkOn;
	private int blinkOff;
	private Image fadeImage;
	private boolean confirmOpen;
	private boolean confirmOpen2;
	private boolean blinkStopped;
	private boolean downHeld;
	private boolean fireHeld;
	private byte inputMode;
	private Image btnImgA;
	private Image btnImgB;
	private Image btnImgC;
	private String[] clewLines;
	public static Image cursorImage;
	public static Image buttonImage;
	public static Image imgMenu3;
	public static Image bgImage;
	public static Image imgMenu4;
	public static Image imgMenu6;
	public static Image imgMenu7;
	public static Image imgMenu8;
	public static Image imgMenu9;
	public static Image imgMenu10;
	public static Image imageX;
	public static Image imageY;
	public static Image imageZ;
	public static Image overlayImage;
	public static Image flagImage;
	public static Image frameImage;
	public static Image valueImage;
	public static Image extraImage;
	public static Image headSmrImage;
	public static Image headXiaoyingImage;
	private static boolean blinking;
	private static int blinkTick;
	private int menuCursor;
	public static boolean exitPending;
	private int pulseTick;
	public static boolean battleReady;
	public static boolean exitRequested;
	public static boolean slideOutQuit;
	public static boolean gameOver;
	public static int barWidthBase = GameData.tileSize;
	public static int colorB = GameData.cellHeight;
	public static int barWidthExtra;
	public static int colorD;
	private boolean[] itemFlags;
	private int[] gainedItems;
	private int[] itemLimits;
	private byte incomeTimer;
	private static int[][] bossTable;
	public static int bonusValue;
	public static int bonusTimer;
	public static int bonusStage;
	public Image imgJmPoint;
	private int introTick;
	private Image gaugeImage;
	public Image dotImage;
	public Image enemyImg;
	public Image imgJmTile;
	public Image barImage;
	private Image arrowIcon;
	public Image effectImg;
	private byte effectState;
	private int autoScrollLimit;
	private int cursorY;
	private byte blinkCounter;
	public static boolean dataReady;
	private int pendingKey;
	private int pendingKey2;
	public static boolean leftHeld;
	public static boolean exitShown;
	private int cooldown;
	private static int keyMask;
	public static byte lastSkillId;
	public static byte lastItemId;
	public static boolean debugMode;
	public static boolean netMode;
	private static String infoText;
	public static boolean dialogOpen;
	private static String[] helpLines;
	private static boolean frameLocked;
	private static byte frameSkipCounter;
	private static boolean messageVisible;
	private static boolean messageActive;
	private static String messageText;
	private static byte messageAlign;
	private int stringIndex = 0;
	private int frameDelay;
	private static int delayA;
	private static int delayB = 5;
	private static int delayC;
	private static int messageMargin = 10;
	private static int delayE;
	private static int delayF = 30;
	private static Player midiPlayer;
	private static Player hitPlayer1;
	private static Player hitPlayer2;
	public static boolean debugMode2 = false;
	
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
	private byte magic;
	/**
	 * A 256-byte state table plus the two index registers rc4I and rc4J, the layout of an
	 * RC4-style keystream generator. The field is final, so the array reference is fixed while its
	 * contents can change.
	 */
	private final byte[] rc4State;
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
	private static int seedValue = 0;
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
	
	public GameCanvas() {
		magic = 2;
		menuIndex = 0;
		rc4State = new byte[256];
		menuState = 0;
		inputMode = 0;
		menuCursor = 0;
		incomeTimer = 0;
		introTick = 0;
		effectState = 0;
		// GameData is instantiated before LevelManager and before itemLimits reads its thresholds,
		// so any setup its constructor performs is already in place for those steps.
		new GameData();
		// LevelManager gets this canvas while the constructor is still running. Fields assigned
		// further below are still unset if it reads them immediately.
		this.stateManager = new LevelManager(this);
		LevelManager.resetZones();
		// The archive is stored statically before any image loading, and the res_else stream at
		// the end of the constructor is opened through it.
		resourceLoader = new ResourceArchive();
		this.effGradual = loadImageFile("res_eff.bmi", "eff_gradual");
		this.setScrollLimit(6);
		this.startMusic("/music_main.mid");
		// Eleven map nodes stored as (x, y) pairs. layerTable and levelMap are sized to the same
		// 11 entries, so one index fits all three arrays. Node 0 sits at (34, 2), and later nodes
		// mostly step downward in y, pairing left and right x values such as 23 and 45.
		this.nodePositions = new int[11][2];
		layerTable = new int[11];
		levelMap = new int[11][2];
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
		// Three parallel arrays indexed 0 to 4. itemLimits takes its five bounds from GameData
		// thresholds in this fixed order.
		this.gainedItems = new int[5];
		this.itemFlags = new boolean[5];
		this.itemLimits = new int[5];
		this.itemLimits[0] = GameData.warningLevel;
		this.itemLimits[1] = GameData.scoreThreshold;
		this.itemLimits[2] = GameData.rankThreshold;
		this.itemLimits[3] = GameData.finalThreshold;
		this.itemLimits[4] = GameData.bossThreshold;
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
}
