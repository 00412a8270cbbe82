import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;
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
            hero.advanceAnimation();
            hero.paint(screen);
        }
        return (Integer) field(Sprite.class, hero, "frameIndex");
    }

    /** The lines Utils.wrapText gives in the default font, joined by "|". */
    public static String wrap(String text, int width) {
        StringBuffer joined = new StringBuffer();
        String[] lines = Utils.wrapText(text, Font.getDefaultFont(), width);
        for (int line = 0; line < lines.length; line++) {
            joined.append(line > 0 ? "|" : "").append(lines[line]);
        }
        return joined.toString();
    }

    /** Whether an entry read through open and readEntry from a stream that hands out one byte a read equals loadEntry's. */
    public static boolean readsInOneByteChunks(String archive, String name) {
        ResourceArchive reader = new ResourceArchive();
        final DataInputStream whole = reader.open(archive);
        DataInputStream chunked = new DataInputStream(new InputStream() {
            public int read() throws IOException {
                return whole.read();
            }

            public int read(byte[] buffer, int offset, int length) throws IOException {
                return whole.read(buffer, offset, Math.min(length, 1));
            }
        });
        byte[] entry = reader.readEntry(chunked, name);
        reader.close(whole);
        return java.util.Arrays.equals(entry, new ResourceArchive().loadEntry(archive, name));
    }

    /**
     * An idle boulder away in the last slot and an NPC right against the creature's left side,
     * then its right side: whether Creature's own step test finds each side blocked.
     */
    public static String blockedByNpcBesideBoulder() throws Exception {
        Creature boulder = new Creature();
        boulder.setActive(true);
        boulder.boundLeft = 500;
        boulder.boundRight = 520;
        Creature npc = new Creature();
        npc.setActive(true);
        npc.controllable = true;
        npc.boundTop = 0;
        npc.boundBottom = 40;
        Creature walker = new Creature();
        walker.boundLeft = 100;
        walker.boundRight = 120;
        walker.boundBottom = 40;
        LevelManager.boulders = new Creature[] {boulder};
        LevelManager.boulderCount = 1;
        LevelManager.npcs = new Creature[] {npc};
        LevelManager.npcCount = 1;
        String sides = "";
        for (int side = 0; side < 2; side++) {
            npc.boundLeft = side == 0 ? 80 : 121;
            npc.boundRight = side == 0 ? 99 : 140;
            Method test = Creature.class.getDeclaredMethod(side == 0 ? "hitsObjectLeft" : "hitsObjectRight");
            test.setAccessible(true);
            sides += (side == 0 ? "" : "/") + test.invoke(walker);
        }
        return sides;
    }

    /**
     * A kind-5 enemy (its sheet, and its run animation in slot 2, as setKind gives them, which
     * reads the map behind the licence check) turns while dodging: its state and animation.
     */
    public static String turnWhileDodging() throws Exception {
        SpriteLoader sheet = new SpriteLoader();
        sheet.loadAnimation(11);
        Player2 actor = new Player2();
        actor.loadDefinition(sheet);
        Field run = Player2.class.getDeclaredField("animRun");
        run.setAccessible(true);
        run.setByte(actor, (byte) 2);
        actor.type = 5;
        actor.dodgeFlag = true;
        actor.setFacing((byte) 3);
        return actor.state + "/" + actor.getAnimation();
    }

    /** Sets a stage message as the game does; the x the message bar then draws it from. */
    public static String messageStart(String text) throws Exception {
        GameCanvas.setMessage(text);
        return value("GameCanvas", "messageX");
    }
}
