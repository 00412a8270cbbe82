import java.lang.reflect.Field;

/**
 * Test-only MIDlet: starts the game where the start-up canvas hands over once its loop has run
 * (startCount raised, then startGame). The licence check itself is untouched: no /_bb ships, so
 * its strings stay unset and every verifyHash caller still refuses.
 */
public class BehindCheck extends XYKD_Nokia_N73 {
    private boolean started;

    protected void startApp() {
        if (!started) {
            started = true;
            try {
                Field startCount = GameCanvas.class.getDeclaredField("startCount");
                startCount.setAccessible(true);
                startCount.setInt(null, 1);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            startGame();
        }
    }
}
