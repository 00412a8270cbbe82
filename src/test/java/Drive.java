import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs inside MicroEmulator's MIDlet class loader (so resource reads go through the emulator) and
 * plays the game as a user does: keys go to the running GameCanvas2, answers come back as plain
 * values for the JUnit side.
 */
public class Drive {
    static Object field(Class type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static GameCanvas2 screen() throws Exception {
        return (GameCanvas2) field(XYKD_Nokia_N73.class, XYKD_Nokia_N73.instance, "game");
    }

    static Object game() throws Exception {
        return field(GameCanvas2.class, screen(), "game");
    }

    /** A field of the running GameCanvas, or a static one of the named class, as text. */
    public static String value(String className, String name) throws Exception {
        Class type = Class.forName(className);
        Object owner = className.equals("GameCanvas") ? game() : null;
        return String.valueOf(field(type, owner, name));
    }

    /** The page the open PagedText shows. */
    public static int page() throws Exception {
        Object menu = field(GameCanvas.class, game(), "menu");
        return (Integer) field(PagedText.class, menu, "pageIndex");
    }

    /** The emulator hides the canvas, as an incoming call does. */
    public static void hide() throws Exception {
        screen().hideNotify();
    }

    public static int state() {
        return LevelManager.currentState;
    }

    /** Presses and releases a key as the emulator's key events do, then lets a frame pass. */
    public static void press(int key) throws Exception {
        Thread.sleep(600);
        GameCanvas2 screen = screen();
        screen.keyPressed(key);
        Thread.sleep(60);
        screen.keyReleased(key);
        Thread.sleep(300);
    }

    /** Waits until the game shows the given state; false when it does not within the time. */
    public static boolean waitFor(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (LevelManager.currentState != state && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return LevelManager.currentState == state;
    }

    /** Presses the key until the game leaves the given state; false when it stays. */
    public static boolean leave(int state, int key) throws Exception {
        for (int tries = 0; tries < 60 && LevelManager.currentState == state; tries++) {
            press(key);
        }
        return LevelManager.currentState != state;
    }

    public static boolean saved() {
        return LevelManager.storeExists("xtSav");
    }

    /** Reads the tagged section of a .bmt text as loadInfoScreen slices it. */
    public static String section(String path, String tag) throws Exception {
        return Utils.substringBetween(ResourceArchive.readUnicodeText(path), tag, "!!", 0);
    }

    /** Size of an image entry in a .bmi archive, or -1 when the entry is missing. */
    public static int entry(String archive, String name) {
        byte[] data = new ResourceArchive().loadEntry(archive, name);
        return data == null ? -1 : data.length;
    }

    /** Whether an image's sides are whole multiples of the tile size the first map of a pack names. */
    public static boolean cutsIntoTiles(String image, String pack) throws Exception {
        DataInputStream map = new DataInputStream(XYKD_Nokia_N73.class.getResourceAsStream(pack));
        map.skipBytes(4);
        for (int names = map.readByte(); names > 0; names--) {
            map.readUTF();
            map.readLong();
        }
        int tileWidth = map.readByte();
        int tileHeight = map.readByte();
        Image tiles = Image.createImage(image);
        return tiles.getWidth() % tileWidth == 0 && tiles.getHeight() % tileHeight == 0;
    }

    /** Steps the hero's sprite as a stage does, drawing every frame; the last frame drawn. */
    public static int heroFrames(int frames) throws Exception {
        SpriteLoader sheet = new SpriteLoader();
        sheet.loadAnimation(0);
        Player2 hero = new Player2();
        hero.loadDefinition(sheet);
        hero.setActive(true);
        Graphics screen = Image.createImage(240, 320).getGraphics();
        for (int frame = 0; frame < frames; frame++) {
            hero.advanceFrame3();
            hero.paint(screen);
        }
        return (Integer) field(Sprite.class, hero, "frameIndex");
    }
}
