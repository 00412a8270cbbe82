/*
 * Plays a fixed timeline of 19 sprite slots. allocate sizes the tables, and start derives each
 * slot's per-step movement from its keyframe row. Each draw call shows every slot whose frame
 * window covers the shared frameIndex, then advances that index. Each slot's image is a horizontal
 * strip of cells cut out by clipping. At frame 136 the index stops and finished is set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation {
    public Image[] frames;
    public int[] frameWidths;
    public int[] frameHeights;
    /**
     * One row per slot: [0] image index, where a negative value hides the slot; [1] last strip
     * cell; [2] and [3] start and end frame; [4] and [5] base position; [6] and [7] total move;
     * [8] steps taken; [9] extra frames the slot stays visible after the end.
     */
    public int[][] keyframes;
    private int[] stepX;
    private int[] stepY;
    private boolean[] visible;
    private int[] slotFrame;
    public int frameIndex = 0;
    public int mode;
    private int maxFrames;
    // 为 true 时不再推进各槽位的帧计数
    public boolean finished = false;

    public final void allocate(int imgCount, int posOffX, int posY) {
        maxFrames = 136;
        slotCount = 19;
        keyframes = new int[19][10];
        stepX = new int[19];
        stepY = new int[19];
        visible = new boolean[19];
        frames = new Image[6];
        slotFrame = new int[19];
        frameWidths = new int[6];
        frameHeights = new int[6];
    }

    public final void start() {
        for (int i = 0; i < slotCount; i++) {
            // Integer division: a move of 100 over frames 10 to 40 gives step 3, so the slot ends
            // at 90, not 100. Start and end frame must differ, since their difference is the
            // divisor.
            stepX[i] = keyframes[i][6]
                    / (keyframes[i][3] - keyframes[i][2]);
            stepY[i] = keyframes[i][7]
                    / (keyframes[i][3] - keyframes[i][2]);
        }
    }

    public final void draw(Graphics g) {
        for (int i = 0; i < slotCount; i++) {
            // With start 10, end 40 and extra 5 the slot shows on frames 10 to 45; the last five
            // hold the end position because steps stop at 30.
            if (frameIndex >= keyframes[i][2]
                    && frameIndex <= keyframes[i][3] + keyframes[i][9]) {
                visible[i] = true;
            } else {
                visible[i] = false;
            }
            // A negative image index keeps the slot from drawing and from advancing.
            if (visible[i] && keyframes[i][0] >= 0) {
                advanceSlot(keyframes[i][0], i);
                int idx = keyframes[i][0];
                Image image = frames[idx];
                int offsetX = keyframes[i][4] + stepX[i] * keyframes[i][8];
                int offsetY = keyframes[i][5] + stepY[i] * keyframes[i][8];
                if (image != null) {
                    g.setClip(offsetX, offsetY, frameWidths[idx], frameHeights[idx]);
                    // Shifting the strip left by cell times width puts the current cell under the
                    // clip window. The clip is then reset to the full canvas.
                    g.drawImage(image, offsetX - slotFrame[i] * frameWidths[idx], offsetY, 0);
                    g.setClip(0, 0, GameCanvas2.canvasWidth, GameCanvas2.canvasHeight);
                }
            }
        }
        frameIndex++;
        if (frameIndex > maxFrames) {
            frameIndex = maxFrames;
            finished = true;
        }
    }
    private int slotCount;

    // 推进槽位的帧序号和移动步数 (动画结束后不再推进)
    private void advanceSlot(int flag, int idx) {
        if (!finished) {
            slotFrame[idx]++;
            // Cells cycle 0 to [1]: with [1] = 3 the strip shows 0, 1, 2, 3, 0 and so on.
            if (slotFrame[idx] > keyframes[idx][1]) {
                slotFrame[idx] = 0;
            }
            keyframes[idx][8]++;
            // Steps are capped at the frame span, so the slot stops at base plus span times step.
            if (keyframes[idx][8] > keyframes[idx][3] - keyframes[idx][2]) {
                keyframes[idx][8]--;
            }
        }
    }

}
