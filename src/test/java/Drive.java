import java.lang.reflect.Field;

/**
 * Runs inside MicroEmulator's MIDlet class loader (so resource reads go through the emulator) and
 * plays the game as a user does: keys go to the running GameCanvas2, answers come back as plain
 * values for the JUnit side.
 */
public class Drive {
    static GameCanvas2 screen() throws Exception {
        Field game = XYKD_Nokia_N73.class.getDeclaredField("game");
        game.setAccessible(true);
        return (GameCanvas2) game.get(XYKD_Nokia_N73.instance);
    }

    public static int state() {
        return LevelManager.currentState;
    }

    /** Presses and releases a key as the emulator's key events do. */
    public static void press(int key) throws Exception {
        GameCanvas2 screen = screen();
        screen.keyPressed(key);
        Thread.sleep(60);
        screen.keyReleased(key);
    }

    /** Waits until the game shows the given state; false when it does not within the time. */
    public static boolean waitFor(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (LevelManager.currentState != state && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return LevelManager.currentState == state;
    }

    /** Presses the key, every second, until the game leaves the given state. */
    public static boolean leave(int state, int key) throws Exception {
        for (int tries = 0; tries < 60 && LevelManager.currentState == state; tries++) {
            Thread.sleep(900);
            press(key);
            Thread.sleep(300);
        }
        return LevelManager.currentState != state;
    }
}
