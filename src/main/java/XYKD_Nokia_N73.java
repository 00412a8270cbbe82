/*
 * Entry MIDlet. The first startApp creates a GameCanvas and starts its thread, and later startApp
 * calls go to resumeGame. destroyApp routes through quit, which closes music if allowed, stops the
 * GameCanvas2 loop and calls notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class XYKD_Nokia_N73 extends MIDlet {
    public static XYKD_Nokia_N73 instance = null;
    private GameCanvas2 game;

    public static int startCount = 0;

    protected void startApp() {
        if (startCount == 0) {
            new GameCanvas(this).startThread();
            startCount++;
        } else {
            resumeGame();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        quit();
    }

    public final void quit() {
        instance = null;
        if (GameCanvas.musicAllowed) {
            GameCanvas.closeMusic();
        }
        GameCanvas2.running = false;
        notifyDestroyed();
    }

    public void initGame() {
        instance = this;
        game = new GameCanvas2();
        // The display is set before the thread starts or show() runs.
        game.display = Display.getDisplay(this);
        new Thread(game).start();
        game.show();
    }

    public void resumeGame() {
    }

    public void startGame() {
        initGame();
    }

    public void restartGame() {
        resumeGame();
    }
}
