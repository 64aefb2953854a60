/*
 * Full-screen viewer that scrolls a set of wrapped text lines and offers a back command that
 * closes the screen. scrollOffset is the y at which the text is drawn; update moves it up at a
 * fixed rate while autoScroll holds, and keys or pointer drags move it otherwise. Every move goes
 * through scrollBy, which wraps or clamps the offset and recomputes the page.
 */
package app.highscores;

import app.cupid.BaseCanvas;
import app.world.Command;
import app.world.Renderable;
import platforms.Android.Graphics;
import platforms.common.Label;
import platforms.common.StringTable;

public final class ScrollingText extends Widget implements Renderable {
    private Command backCommand = new Command(StringTable.strings[38]);
    private int textAlign;
    private String[] lines;
    private int textWidth;
    private int thumbLength = 20;
    private boolean autoScroll;
    private final int scrollbarWidth = 4;
    private boolean scrolling = false;
    private int lastPointerY = -1;
    private int scrollOffset;
    private long fractionalTime;
    private int[] arrowPoints;
    private int page;
    private final int pageCount;
    private int viewTop, margin, lineHeight, viewportHeight;
    private int pageIndex;
    private int textStart;
    private int textAreaTop;
    private int totalHeight;

    public ScrollingText(int width, int height, String[] lines, BaseCanvas screen, Label font) {
        // Properties 7 set the selected flag and, through bit 4, let the widget take pointer
        // input.
        super(0, 0, width, height, 7, screen, font);

        this.margin = font.getLineHeight() / 4;
        this.lineHeight = font.getLineHeight();
        this.viewTop = this.lineHeight + this.margin;
        this.textStart = this.viewTop;
        this.textAreaTop = this.viewTop;
        this.lines = lines;
        this.autoScroll = true;
        this.setLeftCommand(this.backCommand);

        this.textWidth = this.getWidth();
        this.textStart = 0;
        this.textWidth -= this.scrollbarWidth;
        // textStart is 0 here, so the view is the height minus a top band of one line plus margin.
        this.viewportHeight = this.getHeight() - (this.textStart + this.textAreaTop);

        /* Calculate the total text height */
        for (int i = 0; i < this.lines.length; i++)
            this.totalHeight += font.wrappedHeight(this.lines[i], textWidth);

        // reset reads autoScroll and textStart, so it runs after both are set.
        this.reset();
        this.setListener(this);


        this.resetBackgroundColor();
        this.enableBackground();
        textAlign = 1;

        /* Calculate the total number of pages */
        this.pageCount = (this.totalHeight / this.viewportHeight) +
                (this.totalHeight % this.viewportHeight != 0 ? 1 : 0);
        // pageCount above is a ceiling division: 250 pixels of text in a 100-pixel view give 3
        // pages.
        this.page = 1;
        // The thumb is at least two lines tall, otherwise proportional: with line height 10, a
        // 100-pixel view over 400 pixels of text gives 25.
        this.thumbLength = Math.max(font.getLineHeight() * 2, this.viewportHeight * this.viewportHeight / this.totalHeight);
    }

    private final void scrollBy(long dy) {
        // A positive dy moves the text up.
        this.scrollOffset -= dy;
        if (this.autoScroll) {
            // Once the text has scrolled wholly past the top of the view, it restarts lower down
            // at height minus viewTop.
            if (-this.scrollOffset + this.textStart >= this.totalHeight)
                this.scrollOffset = this.getHeight() - this.viewTop;
        } else {
            // Manual scrolling stops at the start and at the end, where the last full view of text
            // stays visible; text shorter than the view is pinned at 0.
            if (this.scrollOffset > this.textStart)
                this.scrollOffset = this.textStart;
            else if (this.totalHeight - (-this.scrollOffset) < this.viewportHeight) {
                if (this.totalHeight > this.viewportHeight)
                    this.scrollOffset = -(this.totalHeight - this.viewportHeight);
                else this.scrollOffset = 0;
            }
        }
        // Pages count from 1: with viewTop 25, a 100-pixel view and offset -180, (25 + 180) / 100
        // + 1 = 3.
        this.page = (this.viewTop - this.scrollOffset) / this.viewportHeight + 1;
    }

    @Override
    public final void update(long deltaMs) {
        if (this.autoScroll) {
            // Capping the step at 100 ms keeps a long pause from jumping the text. Speed is 20
            // pixels per second, carried in thousandths: four 16 ms frames reach 1280, moving 1
            // pixel and carrying 280.
            if (deltaMs > 100L) deltaMs = 100L;
            long timeElapsed = deltaMs * 20L + this.fractionalTime;
            this.fractionalTime = timeElapsed % 1000;
            this.scrollBy(timeElapsed / 1000);
        }
    }

    @Override
    public final void onCommand(Command event) {
        if (event == this.backCommand) {
            this.getScreen().closeScreen();
        }
    }

    @Override
    public final void paint(Graphics g) {
        if (this.isEnabled()) {
            super.paint(g);
            if (!this.autoScroll) {
                if (this.scrollOffset < this.textStart) {
                    g.setColor(-29696);
                    g.drawTriangle(this.arrowPoints[0], this.arrowPoints[1], this.arrowPoints[2], this.arrowPoints[3], this.arrowPoints[4], this.arrowPoints[5]);
                }
                if (this.scrolling && this.totalHeight > this.viewportHeight) {
                    g.setColor(-29696);
                    // The thumb moves in proportion to the scrolled distance, from 0 at the start
                    // to viewportHeight minus thumbLength at the end.
                    int thumbY = (this.viewportHeight - this.thumbLength) * -this.scrollOffset / (this.totalHeight - this.viewportHeight);
                    g.drawGlow(BaseCanvas.screenWidth - 4, thumbY, this.scrollbarWidth, this.thumbLength);
                }
            }
            int save_left = g.getLeft(), save_top = g.getTop();
            int save_width = g.getWidth(), save_height = g.getHeight();
            // Text is clipped to the column left of the scrollbar strip and painted over a filled
            // backdrop.
            g.setBounds(this.getX(), this.getY() + textStart, this.textWidth, this.viewportHeight);
            g.setColor(0);
            g.drawGlow(0, 0, this.textWidth, this.viewportHeight);
            g.setColor(16777215);
            int rowOffset = 0;
            for (int i = 0; i < this.lines.length; i++) {
                String line = this.lines[i];
                this.font.draw(line, 0, scrollOffset + rowOffset, this.textWidth, textAlign, true);
                // Lines advance by the same wrapped heights summed into totalHeight, so drawing
                // and scroll limits agree.
                rowOffset += this.font.wrappedHeight(line, this.textWidth);
            }
            g.setBounds(save_left, save_top, save_width, save_height);
        }
    }

    @Override
    protected final void onKey(int keyCode) {
        if (!this.autoScroll) {
            // Ignored while scrolling is automatic. Bits 256 or 64 move one view back toward the
            // start, and bit 2 moves one view on.
            if ((keyCode & 256) != 0 || (keyCode & 64) != 0) {
                this.scrollBy(this.viewportHeight * -1);
            }
            else if ((keyCode & 2) != 0) {
                this.scrollBy(-this.viewportHeight * -1);
            }
        }
    }

    @Override
    protected final void onPointer(int px, int py, boolean released) {
        // A release ends a drag. Later calls record y first and then scroll by each change.
        if (released) {
            this.scrolling = false;
            this.lastPointerY = -1;
        }
        else {
            this.scrolling = true;
            // A drag upward gives a positive step and moves the text up; drags move the text while
            // autoScroll holds too.
            if (this.lastPointerY == -1) this.lastPointerY = py;
            else {
                this.scrollBy(this.lastPointerY - py);
                this.lastPointerY = py;
            }
        }
    }

    public final void reset() {
        // Auto-scroll starts the text a third of the way down the widget, manual mode at the top;
        // scrollBy(0) then applies the limits and sets page.
        if (this.autoScroll) this.scrollOffset = this.getHeight() / 3;
        else this.scrollOffset = this.textStart;
        this.pageIndex = 0;
        this.fractionalTime = 0;
        this.scrollBy(0);
    }
}
