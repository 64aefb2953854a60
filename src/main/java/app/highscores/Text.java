/*
 * Routes HighscoreScreen's measuring and drawing through the first font in Label.fonts, so all of
 * that screen's text shares one font.
 */
package app.highscores;

import platforms.common.Label;

/**
 * HighscoreScreen's text calls, drawn with Label.fonts[0].
 */
final class Text {
    static int lineHeight() {
        return Label.fonts[0].getLineHeight();
    }

    static int stringWidth(String s) {
        return Label.fonts[0].measureText(s);
    }

    static void draw(String s, int x, int y) {
        Label.fonts[0].drawText(s, x, y);
    }

    /** The anchors passed are 1 and 17: bit 1 centres the text on x; y is always the top. */
    static void draw(String s, int x, int y, int anchor) {
        // For example, a 40 px wide string drawn at x 100 with anchor 1 or 17 starts at x 80; any
        // other anchor starts it at x 100.
        draw(s, (anchor & 1) != 0 ? x - stringWidth(s) / 2 : x, y);
    }

    static void drawWrapped(String s, int x, int y, int width, int align, boolean wrap) {
        Label.fonts[0].draw(s, x, y, width, align, wrap);
    }
}
