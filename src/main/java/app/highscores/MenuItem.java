package app.highscores;

import platforms.Android.Graphics;
import platforms.common.Label;

/**
 * An item in a menu.
 */
public class MenuItem
{
    /** Text label */
    private String text;

    private int alignment;

    /** The item's listener */
    private SelectionListener listener;

    /** Whether the item is focused. */
    private boolean focused = false;

    /** Whether the item is enabled */
    private boolean enabled;

    /** The normal item text font */
    private Label normalFont;

    /** The selected item text font */
    private Label selectedFont;

    /** Whether the item should use the selected font for text */
    private boolean useSelectedFont;

    /**
     * Creates a new item.
     * 
     * @param text This item's text label.
     * @param normalFont The font for presenting the text, with or without focus
     *        styling.
     */
    public MenuItem(String text, Label normalFont)
    {
        // These items are disabled and have no selected font. They get no selectors and no glow,
        // and their text uses the full width.
        this(text, false, normalFont, null);
    }

    /**
     * Creates a new item with styling for focus.
     * 
     * @param text This item's text label.
     * @param normalFont The font for presenting the text without focus styling.
     * @param selectedFont The font for presenting the text with focus styling.
     */
    public MenuItem(String text, Label normalFont, Label selectedFont)
    {
        // Items made this way are enabled.
        this(text, true, normalFont, selectedFont);
    }

    /**
     * Creates a new item.
     * 
     * @param text This item's text label.
     * @param enabled Whether the item allows selection
     * @param normalFont The font for presenting the text.
     * @param selectedFont The font for presenting the text with focus styling
     *        or <code>null</code> if there is none.
     */
    public MenuItem(String text, boolean enabled, Label normalFont, Label selectedFont)
    {
        setText(text);
        resetAlignment();
        this.enabled = enabled;
        this.normalFont = normalFont;
        this.selectedFont = selectedFont;
        // Selected-font styling requires a selected font, and setUseSelectedFont keeps the same
        // rule.
        useSelectedFont = selectedFont != null;
    }

    /**
     * Sets the text.
     * 
     * @param text The new text label.
     */
    private void setText(String text)
    {
        this.text = text;
    }

    private void resetAlignment()
    {
        // In paint, 2 centers the text, 0 aligns it left and 1 aligns it right.
        alignment = 2;
    }

    private int getAlignment()
    {
        return alignment;
    }

    private boolean isFocused()
    {
        return focused;
    }

    /**
     * Notifies the item that it was selected.
     */
    public void notifyActivated()
    {
        // 256 is the 0x100 bit that handleKey forwards. Unlike handleKey, this requires a listener
        // to be set already.
        listener.onItemSelected(this, 256);
    }

    /**
     * "Fakes" a key press, depending on the key code's state.
     * 
     * @param state The key state bits.
     */
    public void handleKey(int state)
    {
        /* Only the select key and the two arrow keys are forwarded to the
           listener. */
        if ((state & 0x100) != 0 || (state & 4) != 0
                || (state & 0x20) != 0)
        {
            if (listener != null)
            {
                listener.onItemSelected(this, state);
            }
        }
    }

    /**
     * Sets the item's listener.
     * 
     * @param listener the new listener or null to unset.
     */

    public final void setListener(SelectionListener listener)
    {
        this.listener = listener;
    }

    /**
     * Renders the item.
     * 
     * @param g The graphics context to draw to.
     * @param x The x coordinate to draw to, relative to <code>g</code>.
     * @param y The y coordinate to draw to, relative to <code>g</code>.
     * @param width The total width of the area to paint.
     */
    public final void paint(Graphics g, int x, int y, int width)
    {
        Label font = (isEnabled() && useSelectedFont && isFocused()) ? selectedFont : normalFont;
        int oldColor = g.getColor();
        // Margins scale with the font height. A height of 16 gives selectorMargin 8,
        // selectorHeight 4 and textMargin 2, so an enabled item of width 200 gets textWidth 176
        // starting at textX 12.
        int selectorMargin = font.getLineHeight() / 2;
        int selectorHeight = font.getLineHeight() / 4;
        int textMargin = font.getLineHeight() / 8;
        int textX = 0, textWidth = width;

        /* Leave room for the selectors on both sides */
        if (isEnabled())
        {
            textWidth = width - (selectorMargin + textMargin * 2) * 2;
            textX = (width - textWidth) / 2;
        }
        int measuredWidth = font.textWidth(getDisplayText(), textWidth);
        // getHeight measures with normalFont, even when the selected font is drawn.
        int itemHeight = getHeight(width);

        if (focused && useSelectedFont)
        {
            g.setColor(-29696);
            // The glow spans the row inset by width/40 on each side; a width of 400 gives x+10 and
            // a glow 380 wide.
            g.drawGlow(width / 40 + x, y, width - width / 20, itemHeight);
        }
        // Each case leaves x at the text's left edge so the selectors below sit right beside the
        // text.
        switch (getAlignment())
        {
            case 0:
                x += textX;
                font.draw(getDisplayText(), x, y, textWidth, 0, true);
                break;
            case 1:
                font.draw(getDisplayText(), x + textX, y, textWidth, 2, true);
                x += width - measuredWidth - textX;
                break;
            case 2:
                font.draw(getDisplayText(), x + textX, y, textWidth, 1, true);
                x += (width - measuredWidth) / 2;
                break;
            default:
                /* Unreachable */
                break;
        }

        /* Draw the default-style selector */
        if (focused && !useSelectedFont)
        {
            g.setColor(-29696);
            g.drawGlow(x - selectorMargin - textMargin, y + (itemHeight - selectorHeight) / 2,
                    selectorMargin, selectorHeight);
            g.drawGlow(x + measuredWidth + textMargin, y + (itemHeight - selectorHeight) / 2,
                    selectorMargin, selectorHeight);
        }

        // Restores the caller's color, which either glow may have changed.
        g.setColor(oldColor);
    }

    /**
     * Sets whether the item should use the selected font for text.
     * 
     * @param use <code>true</code> to use the selected font for text,
     *        <code>false</code> to use the normal one.
     */
    public final void setUseSelectedFont(boolean use)
    {
        useSelectedFont = use && selectedFont != null;
    }

    /**
     * Gets the text, maybe modified, to show on the screen.
     * 
     * @return The text for displaying.
     */
    protected String getDisplayText()
    {
        return getText();
    }

    /**
     * Gets the item's height when rendered in the given width.
     * 
     * @param width The width available to the item.
     * @return This item's height in pixels.
     */
    public final int getHeight(int width)
    {
        int selectorMargin = normalFont.getLineHeight() / 2;
        int textMargin = normalFont.getLineHeight() / 8;
        int textWidth = isEnabled() ? (width - (selectorMargin + textMargin * 2) * 2) : width;

        return normalFont.wrappedHeight(getDisplayText(), textWidth) + textMargin * 2;
    }

    /**
     * Gets the item's text.
     * 
     * @return The item's text.
     */
    public final String getText()
    {
        return text;
    }

    /**
     * Lets the item know it has gained focus.
     */
    public final void focus()
    {
        focused = true;
    }

    /**
     * Lets the item know it has lost focus.
     */
    public final void blur()
    {
        focused = false;
    }

    /**
     * Retrieves the item's state.
     * 
     * @return <code>true</code> if the item is currently enabled,
     *         <code>false</code> if it has been disabled.
     */
    public final boolean isEnabled()
    {
        return enabled;
    }
}
