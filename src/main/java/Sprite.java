/*
 * Animates and draws a character assembled from regions of one sheet image. loadDefinition
 * installs the animation rows, part sets and sheet regions from a SpriteLoader; update advances
 * timed frames; paint draws the parts of the current frame that lie near the canvas, mirrored or
 * rotated through DirectGraphics when the transform is not 0. Position, facing and hit extents
 * produce a screen-space box used by overlaps and isOnScreen, while collidesWith tests per-frame
 * boxes stored in the part set. loadDefinition must run before any animation, flipping, drawing or
 * per-frame box method, because they all index the arrays it installs.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
  public byte kind;
  /**
   * Indexed as [part transform][sprite transform] to get the single transform code that drawPart
   * uses for a part drawn inside a transformed sprite.
   */
  private static int[][] transformTable = {
    {0, 1, 2, 3, 4, 5, 6, 7},
    {1, 0, 3, 2, 5, 4, 7, 6},
    {2, 3, 0, 1, 6, 7, 4, 5},
    {3, 2, 1, 0, 7, 6, 5, 4},
    {4, 6, 5, 7, 0, 2, 1, 3},
    {5, 7, 4, 6, 1, 3, 0, 2},
    {6, 4, 7, 5, 2, 0, 3, 1},
    {7, 5, 6, 4, 3, 1, 2, 0},
  };
  /**
   * Each row holds the frame count at [1], 1 at [2] if frames are timed, and the current transform
   * at [3]. From [4] it stores, per frame, either a part-set index and duration pair (timed) or a
   * single part-set index.
   */
  private int[][] animations;
  private int sequenceCount;
  /**
   * Each part set holds the number of drawn parts at [1] and the number of boxes at [2]. From [8]
   * come four ints per drawn part (region, x, y, transform), followed by four ints per box (x, y,
   * width, height).
   */
  private int[][] partSets;
  /**
   * Source rectangles in the sheet, each as x, y, width, height.
   */
  private int[][] partRects;
  private int currentAnim;
  private int frameIndex;
  Image sheet;
  private int posX;
  private int posY;
  private boolean visible;
  private long lastTickTime;
  private boolean frameStarted;
  private boolean frozen;
  private boolean active;
  private boolean flipped;
  /**
   * Screen-space box, recomputed only by setPosition from the position and the hit extents.
   */
  public int boundLeft;
  public int boundRight;
  public int boundTop;
  public int boundBottom;
  /**
   * hitOffsetX and hitWidth are the left and right extents from the position in the current
   * facing; setFlipped swaps them so the box mirrors.
   */
  public int hitOffsetX;
  public int hitWidth;
  public int hitOffsetY;
  private int hitHeight;
  private int absX;
  private int absY;
  public int animTicks;
  public int stepCount;

  static
  {
    // second lookup table, built but never stored
    int[][] cornerTable = {
      {6, 5, 2, 1},
      {7, 4, 3, 0},
      {4, 7, 0, 3},
      {5, 6, 1, 2},
      {1, 2, 5, 6},
      {0, 3, 4, 7},
      {3, 0, 7, 4},
      {2, 1, 6, 5},
    };
  }

  public final void setActive(boolean flag)
  {
    stepCount = 0;
    active = flag;
  }

  public final boolean isActive()
  {
    return active;
  }

  public final boolean isOnScreen()
  {
    // When GameCanvas.verifyHash13() returns true, the sprite counts as off screen regardless of
    // its box.
    if (GameCanvas.verifyHash13())
    {
      return false;
    }
    // Edges are inclusive: a box whose right edge is exactly 0 still counts as on screen.
    if (boundRight < 0 || boundLeft > GameCanvas2.canvasWidth || boundBottom < 0
            || boundTop > GameCanvas2.canvasHeight)
    {
      return false;
    }
    return true;
  }

  public final void setFlipped(boolean f)
  {
    // Swapping only on an actual change keeps repeated calls consistent. The bounds stay unchanged
    // until the next setPosition. Example: extents 10 and 30 at x 100 give 90..130 facing right,
    // and 70..110 after flipping and repositioning.
    if (f != flipped)
    {
      int tmp = hitOffsetX;
      hitOffsetX = hitWidth;
      hitWidth = tmp;
    }
    if (f)
    {
      setTransform(2);
      flipped = true;
    } else
    {
      setTransform(0);
      flipped = false;
    }
  }

  public final boolean isFlipped()
  {
    return flipped;
  }

  public final int getFrameCount()
  {
    return getSequenceLength();
  }

  /**
   * Arguments are given for the unflipped facing and are stored swapped when flipped, following
   * the same rule as setFlipped.
   */
  public final void setHitOffsets(int offsetX, int width, int offsetY, int height)
  {
    hitOffsetY = offsetY;
    hitHeight = height;

    if (flipped)
    {
      hitOffsetX = width;
      hitWidth = offsetX;
    } else
    {
      hitOffsetX = offsetX;
      hitWidth = width;
    }
  }

  public final int getBoundLeft()
  {
    return boundLeft;
  }

  public final int getBoundRight()
  {
    return boundRight;
  }

  public final int getBoundTop()
  {
    if (GameCanvas.verifyHash2())
    {
      return 0;
    } else
    {
      return boundTop;
    }
  }

  public final int getBoundBottom()
  {
    return boundBottom;
  }

  public final boolean overlaps(Sprite other)
  {
    // The test is inclusive, so boxes that only share an edge count as overlapping.
    if (other.boundLeft > boundRight || other.boundRight < boundLeft
            || other.boundTop > boundBottom || other.boundBottom < boundTop)
    {
      return false;
    }
    return true;
  }

  /**
   * The arrays are taken by reference from the loader and nothing is copied, so setTransform
   * writes into the loader's animation rows.
   */
  public final void loadDefinition(SpriteLoader loader)
  {
    sequenceCount = loader.sequenceCount;
    animations = loader.sequences;
    partSets = loader.frames;
    partRects = loader.regions;
    currentAnim = 0;
    frameIndex = 0;
    sheet = loader.image;
    posX = 0;
    posY = 0;
    visible = loader.visible;
    lastTickTime = 0L;
    frameStarted = false;
    frozen = false;
  }

  private boolean canUpdate()
  {
    if (frozen)
    {
      return false;
    }

    return true;
  }

  public final void setPosition(int x, int y)
  {
    posX = x;
    posY = y;
    absX = x;
    absY = y;
    boundLeft = absX - hitOffsetX;
    boundRight = absX + hitWidth;
    boundTop = absY - hitOffsetY;
    boundBottom = absY + hitHeight;
  }

  public final void setVisible(boolean flag)
  {
    visible = flag;
  }

  public final boolean isVisible()
  {
    return visible;
  }

  public final void setAnimation(int anim)
  {
    // Restarting at frame 0 with frameStarted false makes the next update start a fresh timer for
    // the first frame.
    if (anim < 0 || anim >= sequenceCount)
    {
      throw new IndexOutOfBoundsException();
    }
    currentAnim = anim;
    frameIndex = 0;
    frameStarted = false;
  }

  public final int getAnimation()
  {
    return currentAnim;
  }

  public final int getAnimStep()
  {
    if (GameCanvas.verifyHash13())
    {
      return 0;
    } else
    {
      // The count is one-based, so the first frame reports 1.
      return frameIndex + 1;
    }
  }

  private void setTransform(int t)
  {
    if (t < 0 || t > 7)
    {
      throw new IllegalArgumentException();
    }
    // The transform lives in the animation row, so it applies only to the current animation. paint
    // rewrites it from the facing on every call, which keeps a newly selected animation drawn the
    // right way round.
    animations[currentAnim][3] = t;
  }

  public final void advanceFrame()
  {
    // Wraps to 0 after the last frame; a frame count of 0 would make the modulo throw
    // ArithmeticException.
    frameIndex = (frameIndex + 1) % getSequenceLength();
    frameStarted = false;
  }

  public final void update()
  {
    if (!canUpdate())
    {
      return;
    }

    long now = GameCanvas.getTimeMillis();
    if (!canUpdate())
    {
      return;
    }

    // Only timed animations advance here; untimed ones move only when advanceFrame is called
    // directly.
    if (isLooping())
    {
      if (!frameStarted)
      {
        frameStarted = true;
        lastTickTime = now;
      }
      // The duration sits right after the frame's part-set index: frame 2 reads index 4 + 4 + 1 =
      // 9.
      int dur = animations[currentAnim][4 + (frameIndex << 1) + 1];
      // At most one frame advances per call, and the timer restarts at now, so time beyond the
      // duration is not carried over. A duration of 100 checked after 250 has elapsed still moves
      // only one frame.
      if (now - lastTickTime >= dur)
      {
        advanceFrame();
        animTicks = animTicks + 1;
        lastTickTime = now;
      }
    }
  }

  private int currentPartSet()
  {
    if (isLooping())
    {
      // Timed rows store pairs, so frame 2 reads index 8; untimed rows store one value per frame,
      // so frame 2 reads index 6.
      return animations[currentAnim][4 + (frameIndex << 1)];
    }
    return animations[currentAnim][4 + frameIndex];
  }

  private int getSequenceLength()
  {
    return animations[currentAnim][1];
  }

  public final boolean isLooping()
  {
    return animations[currentAnim][2] == 1;
  }

  private int getPartX(int index)
  {
    int partSet = currentPartSet();
    if (index < 0 || index >= partSets[partSet][2])
    {
      throw new ArrayIndexOutOfBoundsException();
    }

    // Boxes follow the drawn-part entries: with 3 parts, box 1 starts at 8 + 12 + 4 = 24 and holds
    // x, y, width and height at 24 to 27.
    int i = 8 + (partSets[partSet][1] << 2) + (index << 2);
    // The box x and y are stored relative to the position and converted to screen space here;
    // width and height are returned unchanged.
    return partSets[partSet][i] + posX;
  }

  private int getPartY(int index)
  {
    int partSet = currentPartSet();
    if (index < 0 || index >= partSets[partSet][2])
    {
      throw new ArrayIndexOutOfBoundsException();
    }

    int i = 8 + (partSets[partSet][1] << 2) + (index << 2) + 1;
    return partSets[partSet][i] + posY;
  }

  private int getPartWidth(int index)
  {
    int partSet = currentPartSet();
    if (index < 0 || index >= partSets[partSet][2])
    {
      throw new ArrayIndexOutOfBoundsException();
    }

    int i = 8 + (partSets[partSet][1] << 2) + (index << 2) + 2;
    return partSets[partSet][i];
  }

  private int getPartHeight(int index)
  {
    int partSet = currentPartSet();
    if (index < 0 || index >= partSets[partSet][2])
    {
      throw new ArrayIndexOutOfBoundsException();
    }

    int i = 8 + (partSets[partSet][1] << 2) + (index << 2) + 3;
    return partSets[partSet][i];
  }

  public final boolean collidesWith(Sprite other, int pixelLevel,
          int unused_0, int unused_1)
  {
    if (!other.visible || !visible)
    {
      return false;
    }

    // This sprite's current frame must define at least two boxes, since box 1 is tested below. The
    // other sprite's frame needs at least box 0, or its getters throw.
    if (partSets[currentPartSet()][2] < 2)
    {
      return false;
    }

    int otherX;
    int otherY = other.getPartY(0);
    int otherWidth = other.getPartWidth(0);
    int otherHeight = other.getPartHeight(0);
    // When flipped, the other box is reflected about this sprite's x before the comparison. With
    // position 100 and another box at x 110, width 20, the result is 70, so the box spans 70..90.
    if (flipped)
    {
      // mirror the other box around this sprite's origin
      otherX = posX - (other.getPartX(0) - posX) - otherWidth;
    } else
    {
      otherX = other.getPartX(0);
    }

    // the test always runs in overlap mode; the int parameters are ignored
    int mode = 1;
    int box = 1;

    if (!visible)
    {
      return false;
    }

    int boxX = getPartX(box);
    int boxY = getPartY(box);
    int boxWidth = getPartWidth(box);
    int boxHeight = getPartHeight(box);

    if (mode == 1)
    {
      // All four comparisons are inclusive, so touching boxes collide. Both boxes are in screen
      // space because the getters add each sprite's position.
      if (otherY + otherHeight >= boxY && otherY <= boxY + boxHeight && otherX + otherWidth >= boxX && otherX <= boxX + boxWidth)
      {
        return true;
      }
    } else if (mode == 2)
    {
      if (otherY >= boxY && otherY + otherHeight <= boxY + boxHeight && otherX >= boxX && otherX + otherWidth <= boxX + boxWidth)
      {
        return true;
      }
    } else
    {
      throw new ArithmeticException();
    }

    return false;
  }

  private static boolean isInView(int x, int y, int w, int h)
  {
    // Parts up to 50 pixels beyond any canvas edge are still drawn: with a 240-wide canvas, a part
    // starting at x 290 is drawn and one at 291 is skipped.
    final int margin = 50;
    if (x > GameCanvas2.canvasWidth + margin || x + w < -margin
            || y > GameCanvas2.canvasHeight + margin || y + h < -margin)
    {
      return false;
    }
    return true;
  }

  public final void paint(Graphics g)
  {
    if (!active)
    {
      return;
    }
    // Reapplied on every paint so the drawn transform always matches the current facing, even
    // after setAnimation has switched rows.
    if (flipped)
    {
      setTransform(2);
    } else
    {
      setTransform(0);
    }

    int x = posX;
    int y = posY;
    if (g == null)
    {
      throw new NullPointerException();
    }

    if (!visible)
    {
      return;
    }
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();

    int transform = animations[currentAnim][3];

    // Untransformed case: each part is drawn at its stored offset with its own transform.
    if (transform == 0)
    {
      int partIdx = currentPartSet();
      int partCount = partSets[partIdx][1];
      int idx = 8;
      for (int n = 0; n < partCount; ++n)
      {
        int regionIdx = partSets[partIdx][idx + 0];
        int cx = partSets[partIdx][idx + 1] + x;
        int cy = partSets[partIdx][idx + 2] + y;
        int partTransform = partSets[partIdx][idx + 3];

        int rx = partRects[regionIdx][0];
        int ry = partRects[regionIdx][1];
        int rw = partRects[regionIdx][2];
        int rh = partRects[regionIdx][3];

        if (isInView(cx, cy, rw, rh))
        {
          drawPart(g, sheet, rx, ry, rw, rh, partTransform, cx, cy, 20);
        }
        idx += 4;
      }
    } else
    {
      // transformed sprite: reposition each part and combine its own transform with the sprite's
      int partIdx = currentPartSet();
      int partCount = partSets[partIdx][1];
      int idx = 8;
      for (int n = 0; n < partCount; ++n)
      {
        int regionIdx = partSets[partIdx][idx + 0];
        int cx = partSets[partIdx][idx + 1] + x;
        int cy = partSets[partIdx][idx + 2] + y;
        int partTransform = partSets[partIdx][idx + 3];

        int rx = partRects[regionIdx][0];
        int ry = partRects[regionIdx][1];
        int rw = partRects[regionIdx][2];
        int rh = partRects[regionIdx][3];

        // dx and dy are the negated part offsets, used to mirror or swap each offset around the
        // sprite position.
        int dx = x - cx;
        int dy = y - cy;

        int combined = transformTable[partTransform][transform];

        // Transform 2 mirrors across x: with position 100, part offset 10 and width 20, the part
        // moves from 110..130 to 70..90. Transform 1 mirrors across y, 3 does both, and 4 to 7
        // swap the x and y offsets.
        switch (transform)
        {
          case 1:
            cy = y - (rh - dy);
            break;
          case 2:
            cx = x - (rw - dx);
            // When the combined transform rotates the part, its on-screen width is its source
            // height, so the mirror uses rh instead of rw.
            switch (combined)
            {
              case 4:
                cx = x + (-partSets[partIdx][idx + 1] - rh);
                break;
              case 5:
                cx = x - (partSets[partIdx][idx + 1] + rh);
                break;
              case 6:
                cx = x - (partSets[partIdx][idx + 1] + rh);
                break;
              case 7:
                cx = x + (-partSets[partIdx][idx + 1] - rh);
                break;
              default:
                break;
            }
            break;
          case 3:
            cx = x - (rw - dx);
            cy = y - (rh - dy);
            break;
          case 4:
            cx = x - dy;
            cy = y - dx;
            break;
          case 5:
            cx = x - (rh - dy);
            cy = y - dx;
            break;
          case 6:
            cx = x - dy;
            cy = y - (rw - dx);
            break;
          case 7:
            cx = x - (rh - dy);
            cy = y - (rw - dx);
            break;
          default:
            break;
        }

        if (isInView(cx, cy, rw, rh))
        {
          drawPart(g, sheet, rx, ry, rw, rh, combined, cx, cy, 20);
        }

        idx += 4;
      }
    }
  }

  /**
   * Draws one sheet region at dx, dy. It clips to the destination rectangle and draws the whole
   * sheet shifted so the region lands inside the clip. The caller's clip is saved first and
   * restored at the end, so it is unchanged after each part.
   */
  private void drawPart(Graphics g, Image img, int rx, int ry, int rw, int rh, int transform, int dx, int dy, int anchor)
  {
    // DirectGraphics flip/rotation flags and the source offset inside the transformed image
    int manipulation = 0;
    int offsetX = 0;
    int offsetY = 0;
    int clipWidth = rw;
    int clipHeight = rh;

    int sheetWidth = img.getWidth();
    int sheetHeight = img.getHeight();
    int savedClipX = g.getClipX();
    int savedClipY = g.getClipY();
    int savedClipWidth = g.getClipWidth();
    int savedClipHeight = g.getClipHeight();

    switch (transform)
    {
      case 1:
        // Flipping horizontally and rotating 180 degrees together gives a vertical flip, so the
        // region's y is measured from the bottom of the sheet.
        manipulation = DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.ROTATE_180;
        offsetX = rx;
        offsetY = sheetHeight - (ry + rh);
        break;
      case 2:
        manipulation = DirectGraphics.FLIP_HORIZONTAL;
        // In the mirrored sheet the region starts at sheetWidth - (rx + rw): with a 128-wide
        // sheet, rx 16 and rw 32, it starts at 80.
        offsetX = sheetWidth - (rx + rw);
        offsetY = ry;
        break;
      case 3:
        manipulation = DirectGraphics.ROTATE_180;
        offsetX = sheetWidth - (rx + rw);
        offsetY = sheetHeight - (ry + rh);
        break;
      case 4:
        manipulation = DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.ROTATE_270;
        offsetX = ry;
        offsetY = rx;
        // Quarter-turn transforms swap the sheet's axes, so each offset comes from the other axis
        // and the clip takes the region's height as its width.
        clipWidth = rh;
        clipHeight = rw;
        break;
      case 5:
        manipulation = DirectGraphics.ROTATE_270;
        offsetX = sheetHeight - (ry + rh);
        offsetY = rx;
        clipWidth = rh;
        clipHeight = rw;
        break;
      case 6:
        manipulation = DirectGraphics.ROTATE_90;
        offsetX = ry;
        offsetY = sheetWidth - (rx + rw);
        clipWidth = rh;
        clipHeight = rw;
        break;
      case 7:
        manipulation = DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.ROTATE_90;
        offsetX = sheetHeight - (ry + rh);
        offsetY = sheetWidth - (rx + rw);
        clipWidth = rh;
        clipHeight = rw;
        break;
      default:
        break;
    }

    if (transform == 0)
    {
      // Plain Graphics handles the untransformed case; only transformed parts go through
      // DirectGraphics.
      g.setClip(dx, dy, clipWidth, clipHeight);
      g.drawImage(img, dx - rx, dy - ry, 0);
    } else
    {
      DirectGraphics dg = DirectUtils.getDirectGraphics(g);
      g.setClip(dx, dy, clipWidth, clipHeight);
      dg.drawImage(img, dx - offsetX, dy - offsetY, 0, manipulation);
    }
    g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
  }
}
