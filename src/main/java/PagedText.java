/*
 * Shows text split into pages and wrapped into lines inside a box, and scrolls it vertically by a
 * pixel offset. setPages or setSingleText wraps the text, sizes the box and computes maxScroll.
 * setScrollMode chooses how tickAuto and stepScroll scroll on their own, pausing at each end,
 * while scrollDown, scrollUp and the page methods move the text by hand. advanceSmooth starts a
 * move of one box of lines, which paintLines finishes over later paints using
 * GameCanvas.textScrollStep. paintLines draws the current page clipped to the box, then a scroll
 * bar and page counter.
 */
import javax.microedition.lcdui.Graphics;

public final class PagedText {
    /**
     * Indexed as pages[page][line], each page wrapped by Utils.wrapText.
     */
    public String[][] pages; // Pages array
    private int top, textColor;
    /**
     * Pixels the text is moved up; line i draws at y + i × fontHeight − scrollOffset. Normally
     * between 0 and maxScroll; setSingleText starts it negative.
     */
    public int scrollOffset; // Offset vertical scroll from top;
    /**
     * Text height minus box height for the current page; zero or negative when the page fits,
     * which the scroll methods check before moving.
     */
    public int maxScroll; // Scroll Limit
    private boolean autoScroll, scrollingBack, loopAtEnd, scrollBarVisible, dirty; //scroll state variables
    /**
     * Ticks waited at an end before moving; movement starts only once the counter exceeds
     * pauseTicks.
     */
    private byte pauseCounter;
    private byte mode; // Scroll mode
    private int pauseTicks, step; // Pause ticks, Scroll Step
    private int x, y, width, height; // Box Coordinates, Dimensions
    public int pendingScroll = 0; // Accumulated scroll distance
    public boolean scrollingActive = false; // Flag for accumulated scrolling active

    /**
     * Box height rounded down to whole lines, which is the distance of one advanceSmooth move.
     */
    private int visibleSpan;
    private int pageIndex;

    // Colors
    private int scrollBarColor;
    private int scrollThumbColor;

    /**
     * After this, setPages or setSingleText must run before any paint or scroll call, since they
     * all index pages.
     */
    public final void clear() {
        if (pages != null) {
            for (int i = 0; i < pages.length; ++i) {
                for (int j = 0; j < pages[i].length; ++j) {
                    pages[i][j] = null;
                }
            }
        }
        pages = null;
    }

    /**
     * Set the page content to display
     *
     * @param text        the source
     * @param lines       number of pages
     * @param x           Box left coordinate
     * @param y           Box top coordinate
     * @param w           Box width
     * @param h           Box height
     * @param color       Foreground color
     * @param showScrollBars Scroll Bars Visibility
     */
    public final void setPages(
            String[] text,
            int lines,
            int x,
            int y,
            int w,
            int h,
            int color,
            boolean showScrollBars
    ) {
        pages = null;
        pages = new String[lines][];
        // Wrap each page to the box width
        for (int i = 0; i < lines; ++i) {
            // Lines are wrapped 5 pixels narrower than the box, the width of the scroll bar drawn
            // at its right edge.
            pages[i] = Utils.wrapText(
                    text[i],
                    GameCanvas2.defaultFont,
                    w - 5
            );
        }

        pageIndex = 0;
        // With a scroll mode other than 0, set beforehand by setScrollMode, the box is trimmed to
        // whole lines and moved down by half the leftover so it stays centred. With h 100 and
        // fontHeight 14, y grows by 1 and h becomes 98.
        if (mode != 0) {
            y += (h % GameCanvas2.fontHeight) / 2;
            if (h % GameCanvas2.fontHeight > 0) {

                h = (GameCanvas2.fontHeight * (h / GameCanvas2.fontHeight));

            }
        }
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        scrollOffset = top = 0;
        this.textColor = color;
        pauseCounter = 0;
        autoScroll = true;
        scrollingBack = false;
        scrollBarVisible = showScrollBars;

        // Recomputes maxScroll and visibleSpan for page 0 from the trimmed height.
        initPage(pageIndex);
        dirty = true;

    }

    // Single page whose text starts below the box and scrolls into view
    public final void setSingleText(
            String[] text,
            int lines,
            int x,
            int y,
            int w,
            int h,
            int color,
            boolean showScrollBars
    ) {
        pages = null;
        pages = new String[1][];
        // Wrap the text to the box width
        for (int i = 0; i < 1; ++i) {
            // Only text[0] is wrapped, and the result is the single page.
            pages[i] = Utils.wrapText(
                    text[i],
                    GameCanvas2.defaultFont,
                    w - 5
            );
        }

        pageIndex = 0;

        // The height is trimmed to whole lines here whatever the scroll mode.
        if (h % GameCanvas2.fontHeight > 0) {

            this.height = (GameCanvas2.fontHeight * (h / GameCanvas2.fontHeight));

        } else {
            this.height = h;
        }

        // The box is placed at 30, 50, plus half the trimmed leftover, whatever x and y are
        // passed.
        this.x = 30;
        this.y = 50 + (h % GameCanvas2.fontHeight) / 2;
        width = w;
        scrollOffset = top = 0;
        textColor = color;
        pauseCounter = 0;
        autoScroll = true;
        scrollingBack = false;
        // The scroll bar stays off here whatever showScrollBars says.
        scrollBarVisible = false;

        // Starting at −h puts the first line h pixels below the box top, so the text enters from
        // the bottom. Raising maxScroll by h lets it leave through the top. With h 98, fontHeight
        // 14 and 10 lines, the offset runs from −98, with the first line at the box bottom, to 140
        // − 98 + 98 = 140, where the last line's bottom meets the box top.
        scrollOffset = 0 - h;
        maxScroll = (pages[0].length * GameCanvas2.fontHeight) - height + h;
        dirty = true;

    }

    /**
     * Mode 0 scrolls down, waits, scrolls back up and repeats; mode 1 jumps back to the top after
     * reaching the end. The pause is fixed at 5 ticks whatever ticks is. step is pixels per tick,
     * and end turns on the action at the ends; without it scrolling simply stops.
     */
    public final void setScrollMode(
            byte m,
            int ticks,
            int stepX,
            boolean end
    ) {
        mode = m;
        pauseTicks = 5;
        step = stepX;
        loopAtEnd = end;
    }

    public final void setPage(int i) {
        pageIndex = i;
        initPage(i);
    }

    public final int getPage() {
        return pageIndex;
    }

    /**
     * maxScroll is text height minus box height: 12 lines of 14 pixels in a 98-pixel box give 70.
     * visibleSpan rounds the height down to whole lines, so 100 becomes 98.
     */
    private void initPage(int i) {
        this.scrollOffset = 0;
        this.maxScroll = (pages[i].length * GameCanvas2.fontHeight) - height;

        visibleSpan = (height / GameCanvas2.fontHeight) * GameCanvas2.fontHeight;
    }

    /**
     * Called once per tick, and does nothing when the page fits the box. The upward pass runs
     * after stepScroll in the same tick, so the tick that turns scrollingBack on already counts
     * toward the pause before moving up.
     */
    public final void tickAuto() {
        if (pages[pageIndex].length * GameCanvas2.fontHeight > height) {
            if (autoScroll) {
                stepScroll();
            }
            if (scrollingBack) // Incremental scroll
            {
                if ((scrollOffset - step) >= 0) {
                    if (pauseCounter > pauseTicks) {
                        scrollOffset -= step; // Scroll back up
                    } else {
                        pauseCounter++;
                    }
                    if (scrollOffset == 0) {
                        pauseCounter = 0; //Reset the counter
                    }
                } else if (pauseCounter > pauseTicks) {
                    scrollOffset = 0; // Scroll Back
                    pauseCounter = 0; // Reset the counter
                } else {

                    pauseCounter++;
                }

                // Mode 0 turns downward scrolling back on after the pause at the top; mode 1 jumps
                // to the end instead.
                if ((this.scrollOffset == 0 && this.loopAtEnd)) {
                    pauseCounter++;
                    if (pauseCounter > pauseTicks) {
                        switch (mode) {
                            case 0:
                                pauseCounter = 0;
                                scrollingBack = false;
                                autoScroll = true;
                                break;

                            case 1:
                                pauseCounter = 0;
                                scrollOffset = maxScroll; // Jump to the end
                                break;

                        }
                    }
                }
            }
        }
    }

    // Incremental scroll
    public final void stepScroll() {
        // From a counter of 0, the first six calls only count up and the seventh moves by step.
        // The counter then stays above pauseTicks, so each later call moves until landing exactly
        // on maxScroll resets it. A step that would pass maxScroll waits out the pause and then
        // clamps to it.
        if ((scrollOffset + step) <= maxScroll) {
            if (pauseCounter > pauseTicks) {
                scrollOffset += step; // Scroll down
            } else {
                pauseCounter++;
            }
            if (scrollOffset == maxScroll) {
                pauseCounter = 0; //Reset the counter
            }
        } else if (pauseCounter > pauseTicks) {
            scrollOffset = maxScroll; // Clamp to the end
            pauseCounter = 0; // Reset the counter
        } else {

            pauseCounter++;
        }

        // At the end this block adds its own increment, so the counter climbs by two per call and
        // the end action fires on the third call. Mode 0 hands over to the upward pass in
        // tickAuto; mode 1 jumps back to 0.
        if ((this.scrollOffset == maxScroll && this.loopAtEnd)) {
            pauseCounter++;
            if (pauseCounter > pauseTicks) {
                switch (mode) {
                    case 0:
                        pauseCounter = 0;
                        autoScroll = false;
                        scrollingBack = true;
                        break;

                    case 1:
                        pauseCounter = 0;
                        scrollOffset = 0; // Jump back to the start

                        break;

                }
            }
        }
    }

    // Free Scroll
    public final void scrollDown(int step) {

        // Moves only when the page is taller than the box, and stops at maxScroll: at offset 60
        // with maxScroll 70, a step of 20 lands on 70.
        if ((GameCanvas2.fontHeight * pages[pageIndex].length) > height) {

            if ((scrollOffset + step) <= maxScroll) {
                scrollOffset += step;
            } else {
                scrollOffset = maxScroll;
            }
        }
    }

    // Free Scroll
    public final void scrollUp(int value) {
        // Stops at 0 rather than going negative.
        if ((GameCanvas2.fontHeight * pages[pageIndex].length) > height) {

            if ((scrollOffset - value) >= 0) {
                scrollOffset -= value;
            } else {
                scrollOffset = 0;
            }
        }
    }

    // Scroll to previous Page
    public final void prevPage() {
        // setPage recomputes maxScroll for the new page, and dirty makes paintLines draw it.
        if ((pageIndex - 1) >= 0) {
            setPage(--pageIndex);
            scrollOffset = 0;
            dirty = true;
        }
    }

    // Scroll to next Page
    public final void nextPage() {
        if ((pageIndex + 1) < pages.length) {
            setPage(++pageIndex);
            scrollOffset = 0;
            dirty = true;
        }
    }

    // Smooth Scroll
    public final boolean advanceSmooth() {
        // Returns false once the text is at its end, so a caller can tell that nothing was left to
        // scroll. With textScrollStep 0, a whole visibleSpan is jumped at once. Otherwise only the
        // first step is taken here, and scrollingActive lets paintLines finish the move. Near the
        // end the offset clamps to maxScroll.
        if (scrollOffset < maxScroll) {
            if (GameCanvas.textScrollStep != 0) {
                if ((scrollOffset + GameCanvas.textScrollStep) <= maxScroll) {
                    // Start Accumulated Scroll
                    if ((pendingScroll + GameCanvas.textScrollStep) <= visibleSpan) {
                        scrollDown(GameCanvas.textScrollStep);
                        pendingScroll += GameCanvas.textScrollStep;
                        scrollingActive = true;
                    } else {
                        scrollDown(visibleSpan - pendingScroll);
                        pendingScroll = 0;
                    }
                } else {
                    scrollOffset = maxScroll;
                }
            } else {
                // Scroll until the last full line.
                if ((scrollOffset + visibleSpan) <= maxScroll) {
                    scrollOffset += visibleSpan;
                } else {
                    scrollOffset = maxScroll;
                }
            }
            return true;
        }
        return false;
    }

    // Paint String in the box
    public final void paintString(Graphics g, String text, int start, int color) {

        // Draws one fontHeight below the box top, moved by scrollOffset; the clip keeps the text
        // inside the box and is then reset to the whole canvas.
        g.setClip(x, y, width, height);
        GraphicsUtil.drawText(g, text, x, y + GameCanvas2.fontHeight - scrollOffset, color, 0);
        g.setClip(0, 0, GameCanvas2.canvasWidth, GameCanvas2.canvasHeight);

    }

    // Paint Content in the box
    public final void paintContent(Graphics g, int start, int color) {

        g.setClip(x, y, width, height);

        // Only the first line of the current page is drawn, at the box top.
        GraphicsUtil.drawText(g, pages[pageIndex][0], x, y + 0 - scrollOffset, color, 0);

        g.setClip(0, 0, GameCanvas2.canvasWidth, GameCanvas2.canvasHeight);

    }

    // Paint Content
    public final void paintLines(Graphics gfx, int spread) {
        gfx.setClip(x, y, width, height);
        // Lines are drawn only while dirty, which the setup and page methods set.
        if (dirty) {
            for (int i = 0; i < pages[pageIndex].length; ++i) {
                GraphicsUtil.drawText(
                        gfx,
                        pages[pageIndex][i],
                        x,
                        y + (i * GameCanvas2.fontHeight) - scrollOffset,
                        textColor,
                        0
                );
            }
        }

        gfx.setClip(0, 0, GameCanvas2.canvasWidth, GameCanvas2.canvasHeight);

        // Continues a scroll started by advanceSmooth. pendingScroll tracks how far it has gone,
        // so the total move stops exactly at visibleSpan: with visibleSpan 96, pendingScroll 90
        // and textScrollStep 10, the last move is 6.
        if (scrollingActive && !GameCanvas.inMenu) {
            // While GameCanvas.inMenu is set the move waits, and it resumes on a later paint.
            if (GameCanvas.textScrollStep != 0) {
                // A step that would pass maxScroll ends the move at the end of the text.
                if ((scrollOffset + GameCanvas.textScrollStep) > maxScroll) {
                    scrollOffset = maxScroll;
                    scrollingActive = false;
                } else if ((pendingScroll + GameCanvas.textScrollStep) <= visibleSpan) {
                    scrollDown(GameCanvas.textScrollStep);
                    pendingScroll += GameCanvas.textScrollStep;
                } else {
                    scrollDown(visibleSpan - pendingScroll);
                    pendingScroll = 0;
                    scrollingActive = false;
                }
            } else {

                // With textScrollStep 0, the rest of the span is covered in one move.
                if ((scrollOffset + (visibleSpan - pendingScroll)) <= maxScroll) {
                    scrollOffset += visibleSpan - pendingScroll;
                } else {
                    scrollOffset = maxScroll;
                }
                pendingScroll = 0;
                scrollingActive = false;
            }
        }

        if (scrollBarVisible) {
            if ((pages[pageIndex].length * GameCanvas2.fontHeight) > height) {

                gfx.setColor(scrollBarColor);

                // The track is 5 pixels wide at the box's right edge and runs the box height minus
                // the arrow image height.
                gfx.fillRect(x + width - (5), y, 5, height - GameCanvas.pageImage.getHeight());

                int thumbHeight;
                // The thumb is the track scaled by the visible share: a 90-pixel track with
                // maxScroll 90 gives 90 × 90 / 180 = 45.
                if (maxScroll > 0) {
                    thumbHeight = (height - GameCanvas.pageImage.getHeight()) * (height - GameCanvas.pageImage.getHeight()) / (height - GameCanvas.pageImage.getHeight() + maxScroll);
                } else {
                    thumbHeight = height - GameCanvas.pageImage.getHeight();
                }
                // The thumb slides over the track's free length in proportion to the offset: a
                // 45-pixel thumb on a 90-pixel track, at offset 45 of 90, sits 22 pixels down.
                int thumbPosition = ((height - GameCanvas.pageImage.getHeight() - thumbHeight) * scrollOffset) / maxScroll;

                gfx.setColor(scrollBarColor);
                // A bar-coloured rectangle one pixel larger on each side outlines the thumb.
                gfx.fillRect(x + width - 5 - 1, y + thumbPosition - 1, 7, thumbHeight + 2);

                gfx.setColor(scrollThumbColor);
                gfx.fillRect(x + width - (5), y + thumbPosition, 5, thumbHeight);

                // The arrow above the box shows that text lies above; the copy drawn by
                // drawImageRotated at the bottom shows that more lies below.
                if (scrollOffset > 0) {
                    gfx.drawImage(GameCanvas.pageImage, x + width - 3 - (GameCanvas.pageImage.getWidth() / 2), y - GameCanvas.pageImage.getHeight() - 1, 0);
                }

                if (scrollOffset < maxScroll) {
                    GraphicsUtil.drawImageRotated(gfx, GameCanvas.pageImage, x + width - 3 - (GameCanvas.pageImage.getWidth() / 2), y + height + 1 - GameCanvas.pageImage.getHeight(), (byte) 2);
                }
            }
            gfx.setColor(0xFFFFFF);
            // Anchor 17 is HCENTER | TOP, which centres the page count under the box. The count
            // shows whenever scroll bars are on, even if the page fits.
            gfx.drawString((pageIndex + 1) + "/" + pages.length, GameCanvas2.canvasWidth / 2, y + height + 1, 17);
        }
    }

    public final void paintFrame(Graphics g, int color, int bgColor) {
        // Draws a background 4 pixels larger than the box on each side, with frames at 4 and 2
        // pixels out.
        GraphicsUtil.fillBox(g, x - 4, y - 4, width + 8, height + 8, bgColor);
        GraphicsUtil.drawFrame(g, x - 4, y - 4, width + 8, height + 8, color);
        GraphicsUtil.drawFrame(g, x - 2, y - 2, width + 4, height + 4, color);
    }

    /**
     * color1 fills the track and the outline around the thumb, and color2 fills the thumb itself.
     */
    public final void setColors(int color1, int color2) {
        this.scrollBarColor = color1;
        this.scrollThumbColor = color2;
    }
}
