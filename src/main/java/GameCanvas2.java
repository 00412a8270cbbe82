/*
 * Runs the game's display and input on a full-screen canvas. run loops while running is true and
 * forces a synchronous repaint on each pass. paint fills the view red and hands the Graphics to
 * the GameCanvas built in the constructor. Key events keep one bit per key in the static keyState
 * and are also passed to the game. Static isKeyTriggered polls those bits with a per-slot repeat
 * count that keyReleased resets, and each pass of the loop is padded to about 100 ms.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas2 extends FullCanvas implements Runnable {
    /**
     * Loop flag for run; setting it false ends the loop after the current pass.
     */
    public static boolean running = true;
    private static Graphics screenGraphics;
    public Display display;
    public static Font defaultFont = Font.getFont(0, 0, 8); // Font
    /**
     * Measured once from defaultFont; PagedText sizes its lines and boxes from it.
     */
    public static int fontHeight = defaultFont.getHeight(); // Font height in pixels
    private GameCanvas game;
    public static int canvasWidth = 240, canvasHeight = 320;
    public static int viewWidth = 240, viewHeight = 320;

    /**
     * One bit per key: codes -1 to -7 use bits 0 to 6, KEY_NUM0 to KEY_NUM9 use bits 7 to 16,
     * KEY_STAR uses bit 17 and KEY_POUND bit 18, which is why the per-key arrays have 19 slots.
     */
    private static int keyState = 0;
    /**
     * Per slot, how many isKeyTriggered calls have passed since the key was last reported; 0 means
     * freshly pressed.
     */
    private static int[] keyHeldFrames = new int[19];
    private static int[] keyTimers = new int[19];
    /**
     * Counted down by one on each pass of run; when a count reaches 0 the matching keyTimers slot
     * is cleared.
     */
    private static int[] keyCooldowns = new int[19];
    private long frameTime, frameStart;
    private int frameCount;
    private long lastFpsTime;
    private long loopCounter = 0L;

    protected GameCanvas2() {
        game = new GameCanvas();
    }

    public final void show() {
        // display is not set by the constructor, so it must be assigned before this is called.
        display.setCurrent(this);
    }

    // Handle key press events
    protected final void keyPressed(int code) {
        // Update keyState by adding the corresponding bitmask for the key

        keyState |= keyMask(code);
        // Codes with no mapping add no bit but are still passed to the game.
        game.handleKey(code);
    }

    /**
     * Setting the bit and then XORing it clears it whether or not it was set: with keyState 1010
     * and mask 0010 the result is 1000 either way. Resetting the hold count lets isKeyTriggered
     * report the next press at once.
     */
    protected final void keyReleased(int code) {
        // Update keyState by removing the corresponding bitmask for the key
        keyState = (keyState | keyMask(code)) ^ keyMask(code);

        // Reset the hold counter of the released key
        switch (code) {
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
                // Number keys use slots 7 to 16
                keyHeldFrames[code - Canvas.KEY_NUM0 + 7] = 0;
                break;
            case Canvas.KEY_STAR:
                keyHeldFrames[17] = 0;
                break;
            case Canvas.KEY_POUND:
                keyHeldFrames[18] = 0;
                break;
            case -1:
            case -2:
            case -3:
            case -4:
            case -5:
            case -6:
            case -7:
                // Arrow and soft keys (codes -1 to -7) use slots 0 to 6
                keyHeldFrames[-code - 1] = 0;
                break;
        }

        // The game hears every release, including codes that have no slot.
        game.handleKeyRelease(code);
    }

    // Returns the bitmask corresponding to the key
    private static int keyMask(int code) {
        int keyMask;
        // Bit n here is slot n of keyHeldFrames in keyReleased, so both must change together if a
        // key is remapped.
        switch (code) {
            case -7:
                keyMask = 1 << 6;
                break;
            case -6:
                keyMask = 1 << 5;
                break;
            case -5:
                keyMask = 1 << 4;
                break;
            case -4:
                keyMask = 1 << 3;
                break;
            case -3:
                keyMask = 1 << 2;
                break;
            case -2:
                keyMask = 1 << 1;
                break;
            case -1:
                keyMask = 1;
                break;
            case Canvas.KEY_POUND:
                keyMask = 1 << 18;
                break;
            case Canvas.KEY_STAR:
                keyMask = 1 << 17;
                break;
            case Canvas.KEY_NUM0:
                keyMask = 1 << 7;
                break;
            case Canvas.KEY_NUM1:
                keyMask = 1 << 8;
                break;
            case Canvas.KEY_NUM2:
                keyMask = 1 << 9;
                break;
            case Canvas.KEY_NUM3:
                keyMask = 1 << 10;
                break;
            case Canvas.KEY_NUM4:
                keyMask = 1 << 11;
                break;
            case Canvas.KEY_NUM5:
                keyMask = 1 << 12;
                break;
            case Canvas.KEY_NUM6:
                keyMask = 1 << 13;
                break;
            case Canvas.KEY_NUM7:
                keyMask = 1 << 14;
                break;
            case Canvas.KEY_NUM8:
                keyMask = 1 << 15;
                break;
            case Canvas.KEY_NUM9:
                keyMask = 1 << 16;
                break;
            default:
                // If the key code is not found, use the default value of 0
                keyMask = 0;
                break;
        }
        return keyMask;
    }

    /**
     * Polled with a slot from 0 to 18. With repeatTime r, a held key is reported on its first call
     * and then once every r + 1 calls. With r 3 the count goes 1, 2, 3, 4, and the fifth call sees
     * 4 > 3 and reports again. The count advances per call, not per frame, and does not change
     * while the key is up.
     */
    public static boolean isKeyTriggered(int slot, int repeatTime) {
        // Compute the bitmask for the specified key slot
        int keyMask = 1 << slot;

        // Check if the key is currently pressed
        if ((keyState & 1 << slot) == keyMask) {
            // No repeat delay: report the key on every call while held
            if (repeatTime == 0) {
                return true;
            }

            // First press, or the repeat delay has elapsed
            if (keyHeldFrames[slot] > repeatTime || keyHeldFrames[slot] == 0) {
                keyHeldFrames[slot] = 1;
                return true;
            }

            // Increment the duration for the key
            keyHeldFrames[slot]++;
        }

        return false;
    }

    // Called when the canvas is hidden
    protected final void hideNotify() {
        // Runs when the canvas leaves the screen: requests garbage collection, stops the music and
        // marks the game suspended.
        System.gc();
        GameCanvas.stopMusic(); // Stop audio
        game.suspended = true;
    }

    public final void paint(Graphics g) {
        // Kept in a static so that screenGraphics refers to the Graphics passed to the latest
        // paint.
        if (screenGraphics != g) {
            screenGraphics = g;
        }

        if (g.getFont() != defaultFont) {
            g.setFont(defaultFont);
        }
        // The whole view is filled red first, so any area that drawScene leaves untouched shows
        // red.
        screenGraphics.setColor(0xFF0000);
        screenGraphics.fillRect(0, 0, viewWidth, viewHeight);

        game.drawScene(screenGraphics);
    }

    public final void run() {
        while (running) {

            loopCounter++;

            frameStart = GameCanvas.getTimeMillis();
            // serviceRepaints blocks until paint has run, so frameTime covers the full draw of
            // this pass.
            repaint(0, 0, viewWidth, viewHeight);
            serviceRepaints();
            frameTime = GameCanvas.getTimeMillis() - frameStart;

            // 19 matches the number of key slots.
            for (int i = 0; i < 19; i++) {
                if (keyCooldowns[i] > 0) {
                    keyCooldowns[i]--;
                    if (keyCooldowns[i] == 0) {
                        keyTimers[i] = 0;
                    }
                }
            }

            // Pads each pass to 100 ms: a 30 ms draw sleeps 70 ms, while a draw of 100 ms or more
            // skips the sleep, so the loop runs at most about 10 passes per second. An interrupted
            // sleep is ignored.
            if (frameTime < 100L) {
                try {
                    Thread.sleep(100L - frameTime);
                } catch (Exception e) {
                }
            }

            // Updates the FPS count
            if (frameStart - lastFpsTime > 1000) {
                // Once more than 1000 ms have passed since lastFpsTime, the one-second window
                // restarts and frameCount, the passes counted in it, starts over.
                lastFpsTime = frameStart;
                frameCount = 0;
            } else {
                frameCount++;
            }
        }
    }

}
