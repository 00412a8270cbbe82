/*
 * Static drawing helpers over a MIDP Graphics: coloured outlines, boxes and text, outlined text,
 * whole images, clipped windows into a sprite sheet, and images drawn through a Nokia
 * DirectGraphics manipulation. drawImageClip saves the caller's clip, narrows it to one target
 * window and puts it back. drawNumber builds on drawImageClip to draw each digit from a horizontal
 * strip of equal-width digit cells. manipulationOf turns a small transform index into the
 * DirectGraphics manipulation value that drawImageRotated passes on.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil
{
    /**
     * Indices 1 to 3 give single rotations of 270, 180 and 90. Indices 4 to 7 give a horizontal
     * flip, added to no rotation, 270, 180 or 90 in that order. Index 0 and any value outside 0 to
     * 7 give 0, which means no manipulation.
     */
    private static int manipulationOf(final int transform)
    {
        int manipulation = 0;
        switch (transform) {
            case 0: default: manipulation = 0; break;
            case 1: manipulation = DirectGraphics.ROTATE_270; break;
            case 2: manipulation = DirectGraphics.ROTATE_180; break;
            case 3: manipulation = DirectGraphics.ROTATE_90; break;
            case 4: manipulation = DirectGraphics.FLIP_HORIZONTAL; break;
            case 5: manipulation = DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.ROTATE_270; break;
            case 6: manipulation = DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.ROTATE_180; break;
            case 7: manipulation = DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.ROTATE_90; break;
        }
        return manipulation;
    }

    public static void drawFrame(final Graphics g, final int x, final int y, final int w, final int h, final int color)
    {
        g.setColor(color);
        g.drawRect(x, y, w, h);
    }

    public static void fillBox(final Graphics g, final int x, final int y, final int w, final int h, final int color)
    {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public static void drawText(final Graphics g, final String text, final int x, final int y, final int color, final int anchor)
    {
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public static void drawOutlinedText(final Graphics g, final String text, final int x, final int y, final int color, final int outlineColor, final int anchor)
    {
        // The outline is four copies of the text, shifted one pixel right, left, down and up. The
        // main colour is drawn last so it sits on top of them.
        g.setColor(outlineColor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public static void drawImageAt(final Graphics g, final Image img, final int x, final int y)
    {
        if (img != null) {
            // Anchor 0 is treated by MIDP as TOP | LEFT, so (x, y) is the image's top-left corner.
            g.drawImage(img, x, y, 0);
        }
    }

    public static void drawImageClip(final Graphics g, final Image img, final int x, final int y, final int tx, final int ty, final int w, final int h)
    {
        // The window is drawn by clipping to the w by h target rectangle and drawing the whole
        // image shifted by minus tx and minus ty, so only source columns tx to tx+w-1 show; for tx
        // 18 and w 9 that is columns 18 to 26. setClip replaces the clip rather than intersecting
        // it, which is why the old clip is read first and restored afterwards.
        if (img == null || w <= 0 || h <= 0) return;
        final int clipX = g.getClipX(), clipY = g.getClipY();
        final int clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
        g.setClip(x, y, w, h);
        g.drawImage(img, x - tx, y - ty, 0);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static void drawImageRotated(final Graphics g, final Image img, final int x, final int y, final byte transform)
    {
        if (img != null) {
            final DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            dg.drawImage(img, x, y, 0, manipulationOf(transform));
        }
    }

    public static void drawImageClipRotated(final Graphics g, final Image img, final int x, final int y, final int tx, final int ty, final int w, final int h, final byte type)
    {
        if (img != null) {
            final int clipX = g.getClipX(), clipY = g.getClipY();
            final int clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
            final DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            g.setClip(x, y, 24, 24);
            dg.drawImage(img, x - tx, y, 0, manipulationOf(4));
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    public static void drawNumber(final Graphics g, final Image img, int num, int x, int y, final int cellWidth, final int cellHeight, final int spacing, final boolean outlined, final int alignment)
    {
        // The sign is dropped. Alignment 1 centres and alignment 2 right-aligns on x, using the
        // total advance of length times (cellWidth + spacing). For 305 with cells 8 wide and
        // spacing 1 that total is 27, so centring moves x left by 13. Any other alignment leaves x
        // as the left edge.
        final String digits = Integer.toString(Math.abs(num));
        final int length = digits.length();
        if (alignment != 0) {
            if (alignment == 1) {
                x -= length * (cellWidth + spacing) >> 1;
            }
            else if (alignment == 2) {
                x -= length * (cellWidth + spacing);
            }
        }
        for (int i = 0; i < digits.length(); ++i) {
            final char digit = digits.charAt(i);
            // Subtracting 48, the code of '0', gives the digit's cell index. So '3' reads its cell
            // starting at source column 3 times cellWidth.
            drawImageClip(g, img, x, y, (digit - 48) * cellWidth, 0, cellWidth, cellHeight);
            x += cellWidth + spacing;
        }
    }
}
