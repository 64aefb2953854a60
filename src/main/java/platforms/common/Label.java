/*
 * Builds a glyph atlas by painting each printable ASCII character left to right into a bitmap.
 * When a glyph would pass x 512, painting moves down to a new row, lineHeight px lower, and each
 * glyph's cell is recorded. Text is measured by summing cell widths. It is drawn as one
 * BatchPainter quad per character, offset by CupidCanvas's screen offset, and the batch is flushed
 * at the end.
 */
package platforms.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import app.cupid.CupidCanvas;
import platforms.Android.GlRenderer;
import platforms.Android.tools.Texture;

/**
 * A font drawn with the machine's typeface: the characters 32 to 126 are painted once into a
 * 512x512 texture, so texture units (1/512) are pixels. Coordinates are game-area px, (x, y) the
 * top left of the text. Alignment: 0 left, 1 centre, 2 right within the width; wrap breaks lines
 * at spaces to fit the width. Each draw call is flushed at its end, under the current clip.
 */
public final class Label {
    public static Label[] fonts;

    Texture texture;
    private final int lineHeight;
    private final int[] glyphX = new int[95];
    private final int[] glyphY = new int[95];
    private final int[] glyphWidth = new int[95];

    Label(int size, int color, boolean bold) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(size);
        paint.setColor(color);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        // Size 16 gives a 20 px line, leaving 4 px below the baseline for descenders.
        this.lineHeight = size * 5 / 4;
        Bitmap atlas = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(atlas);
        int x = 0;
        int y = 0;
        for (int i = 0; i < 95; i++) {
            String c = String.valueOf((char) (32 + i));
            // Rounding up keeps neighbouring cells from overlapping.
            int w = (int) Math.ceil(paint.measureText(c));
            // For example, a glyph 10 px wide at x 505 moves to x 0 of the next row.
            if (x + w > 512) {
                x = 0;
                y += this.lineHeight;
            }
            // Text is painted at the baseline y + size, so the cell's top is y.
            canvas.drawText(c, x, y + size, paint);
            this.glyphX[i] = x;
            this.glyphY[i] = y;
            this.glyphWidth[i] = w;
            x += w;
        }
        // The Texture keeps the atlas bitmap, so it can upload again after the GL context is lost.
        this.texture = new Texture(atlas);
    }

    /** Characters outside 32..126 are drawn as '?'. */
    private static int glyph(char c) {
        // '?' sits at index 31.
        return c >= 32 && c <= 126 ? c - 32 : '?' - 32;
    }

    public int getLineHeight() {
        return this.lineHeight;
    }

    public int measureText(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += this.glyphWidth[glyph(s.charAt(i))];
        }
        return w;
    }

    /** The widest line of s wrapped to width. */
    public int textWidth(String s, int width) {
        int w = 0;
        for (String line : this.wrap(s, width)) {
            w = Math.max(w, this.measureText(line));
        }
        return w;
    }

    /** At least one line, even for "". */
    public int wrappedHeight(String s, int width) {
        // For example, "" wraps to one empty line and gives one lineHeight.
        return this.wrap(s, width).size() * this.lineHeight;
    }

    /** Lines of s: at each newline, and at the last space that keeps a line within width. */
    private ArrayList<String> wrap(String s, int width) {
        ArrayList<String> lines = new ArrayList<>();
        // The -1 limit keeps trailing empty pieces, so "a\n" gives two lines and repeated spaces
        // keep empty words.
        for (String paragraph : s.split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ", -1)) {
                String longer = line.length() == 0 ? word : line + " " + word;
                // A word wider than width still gets its own line and is never split.
                if (line.length() > 0 && this.measureText(longer) > width) {
                    lines.add(line);
                    line = word;
                } else {
                    line = longer;
                }
            }
            lines.add(line);
        }
        return lines;
    }

    public void drawText(String s, int x, int y) {
        // Width 0, left-aligned and unwrapped: one line starting at x.
        this.draw(s, x, y, 0, 0, false);
    }

    public void draw(String s, int x, int y, int width, int align, boolean wrap) {
        // When GlRenderer cannot draw, nothing is queued or flushed.
        if (!GlRenderer.getInstance().canDraw()) {
            return;
        }
        List<String> lines = wrap ? this.wrap(s, width) : Collections.singletonList(s);
        for (String line : lines) {
            int lx = x;
            if (align == 1) {
                // For example, width 100 and a 60 px line give lx + 20. A line wider than width
                // gets a negative offset and starts left of x.
                lx += (width - this.measureText(line)) / 2;
            } else if (align == 2) {
                lx += width - this.measureText(line);
            }
            for (int i = 0; i < line.length(); i++) {
                int g = glyph(line.charAt(i));
                // Each quad is the glyph's full cell, lineHeight tall, taken from the atlas at the
                // same pixel coordinates.
                GlRenderer.batch.draw(this.texture, CupidCanvas.screenOffsetX + lx, CupidCanvas.screenOffsetY + y, this.glyphWidth[g], this.lineHeight,
                        (short) this.glyphX[g], (short) this.glyphY[g], (short) this.glyphWidth[g], (short) this.lineHeight, 0f, 0);
                lx += this.glyphWidth[g];
            }
            y += this.lineHeight;
        }
        // Flushing here puts the text on screen under the current clip, before anything drawn
        // after it.
        GlRenderer.batch.flush();
    }
}
