/*
 * Base for on-screen widgets: holds bounds, a font, a listener and optional left and right
 * soft-key commands drawn along the bottom edge. handleKey and handlePointer are the entry points;
 * they send soft-key commands to the listener and pass other input to the onKey and onPointer
 * hooks that subclasses override. Bit 1 of the properties sets the selected flag and bit 4 lets
 * the widget take pointer input. paint draws the background and soft-key labels inside the
 * widget's bounds and restores the caller's clip.
 */
package app.highscores;

import app.cupid.BaseCanvas;
import app.world.Command;
import app.world.Renderable;
import platforms.Android.Graphics;
import platforms.common.Label;

public abstract class Widget {
    private Renderable listener;
    private Command leftCommand;
    private Command rightCommand;
    private boolean selected;
    private boolean leftActive = true;
    private boolean rightActive = true;
    private long lastKeyTime = 0;
    private boolean enabled = true;
    /**
     * True until makeModeless; here it is only read through isModal.
     */
    private boolean modal = true;
    /**
     * The background is drawn only after enableBackground, in a colour that starts at 0.
     */
    private boolean backgroundEnabled = false;
    private int backgroundColor = 0;
    private int width;
    private int height;
    private int x;
    private int y;
    private BaseCanvas screen;
    protected Label font;
    private int leftTextWidth;
    private int rightTextWidth;
    private boolean leftPressed;
    private boolean rightPressed;
    /**
     * Kept from the constructor's properties; only bit 4 is read, by isFocusable.
     */
    private int flags;

    public Widget(int x, int y, int width, int height, int properties, BaseCanvas screen, Label font) {
        this.setSelected((properties & 1) != 0);
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.screen = screen;
        this.font = font;
        leftTextWidth = 0;
        rightTextWidth = 0;
        leftPressed = false;
        rightPressed = false;
        this.flags = properties;
    }

    private void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Half-open test: with x 10 and w 5, px 10 to 14 is inside and 15 is not.
     */
    public static final boolean isInside(int px, int py, int x, int y, int w, int h) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    private void notifyListener(Command event) {
        // An event is dropped when there is no listener or the command is unset.
        if (this.listener != null && event != null) {
            this.listener.onCommand(event);
        }
    }

    protected final int getTop() {
        return this.y;
    }

    public final void handleKey(int keyCode) {
        long currentTime = System.currentTimeMillis();
        // Keys within 300 ms of the last accepted key are dropped, using wall-clock time, and a
        // zero code is ignored. onKey runs before any soft-key command, and if both soft-key bits
        // are set only the right command fires.
        if (currentTime - this.lastKeyTime > 300L && keyCode != 0) {
            this.lastKeyTime = currentTime;
            this.onKey(keyCode);
            if ((keyCode & 0x20000000) != 0) {
                this.notifyListener(this.rightCommand);
            } else if ((keyCode & 0x10000000) != 0) {
                this.notifyListener(this.leftCommand);
            }
        }
    }

    /**
     * A call with released false only arms a soft key when the point hits its zone. The next call
     * with released true fires the armed command instead of passing the event to onPointer.
     */
    public final void handlePointer(int px, int py, boolean released) {
        // Widgets without property bit 4 ignore all pointer input.
        if (this.isFocusable()) {
            if (released) {
                this.leftActive = true;
                this.rightActive = true;
                if (this.leftPressed) {
                    this.leftPressed = false;
                    this.notifyListener(this.leftCommand);
                } else if (this.rightPressed) {
                    this.rightPressed = false;
                    this.notifyListener(this.rightCommand);
                } else {
                    this.onPointer(px, py, released);
                }
            } else {
                this.leftPressed = false;
                this.rightPressed = false;
                // The zone spans the left third of the width and a band starting lineHeight + 10
                // above the bottom edge, lineHeight + 20 tall: with y 0, height 320 and line
                // height 20, y 290 to 329.
                if (this.leftActive && this.leftCommand != null &&
                        Widget.isInside(px, py, this.x, this.y + getHeight() - this.font.getLineHeight() - 10, getWidth() / 3, this.font.getLineHeight() + 20)) {
                    this.leftPressed = true;
                    this.leftActive = true;
                } else {
                    // A miss on the left zone clears leftActive. The right zone is then tested
                    // only while rightActive holds, and both flags are set back to true on the
                    // next release.
                    this.leftActive = false;
                    boolean rightInRange = this.rightActive && this.rightCommand != null ?
                            Widget.isInside(px, py,
                                    this.x + getWidth() * 2 / 3,
                                    this.y + getHeight() - this.font.getLineHeight() - 10,
                                    getWidth() / 3, this.font.getLineHeight() + 20) : false;
                    if (rightInRange) {
                        this.rightPressed = true;
                        this.rightActive = true;
                    } else {
                        this.rightActive = false;
                        this.onPointer(px, py, released);
                    }
                }
            }
        }
    }

    /**
     * Receives the elapsed time in milliseconds, as ScrollingText uses it.
     */
    public abstract void update(long deltaMs);

    public final void setListener(Renderable listener) {
        this.listener = listener;
    }

    public void paint(Graphics g) {
        if (this.isEnabled()) {
            int save_left = g.getLeft(), save_top = g.getTop();
            int save_width = g.getWidth(), save_height = g.getHeight();
            g.setBounds(this.x, this.y, this.width, this.height);
            if (this.backgroundEnabled) {
                int oldColor = g.getColor();
                // backgroundColor is passed as the fill colour for the background glow.
                g.setColor(this.backgroundColor);
                g.drawGlow(this.x, this.y, this.getWidth(), this.getHeight());
                g.setColor(oldColor);
            }
            if (this.leftCommand != null) {
                // Labels sit one line height above the bottom edge; a pressed key is outlined with
                // the same rectangle used for its hit zone.
                int inset = 3, labelY = this.y + this.getHeight() - this.font.getLineHeight();
                if (this.leftPressed) {
                    g.setColor(-1);
                    g.drawRect(this.x, labelY - 10, this.getWidth() / 3, this.font.getLineHeight() + 20);
                }
                this.font.drawText(this.leftCommand.getText(), this.x + inset, labelY);
            }
            if (this.rightCommand != null) {
                int inset = 3, labelY = this.y + this.getHeight() - this.font.getLineHeight();
                if (this.rightPressed) {
                    g.setColor(-1);
                    g.drawRect(this.x + this.width * 2 / 3, labelY - 10, this.width / 3, this.font.getLineHeight() + 20);
                }
                // The right label is right-aligned using the text width cached by setRightCommand.
                this.font.drawText(this.rightCommand.getText(), this.x + this.width - this.rightTextWidth - inset, labelY);
            }
            g.setBounds(save_left, save_top, save_width, save_height);
        }
    }

    public final void setLeftCommand(Command command) {
        this.leftCommand = command;
        // command must be non-null, because its text is measured at once.
        this.leftTextWidth = this.font.measureText(this.leftCommand.getText());
    }

    /**
     * The last line of height is left for the soft-key labels.
     */
    protected final int getContentHeight() {
        return this.getHeight() - this.font.getLineHeight();
    }

    protected void onKey(int keyCode) {
    }

    protected void onPointer(int px, int py, boolean released) {
    }

    public final void setRightCommand(Command command) {
        this.rightCommand = command;
        // A null command fails here, as in setLeftCommand.
        this.rightTextWidth = this.font.measureText(this.rightCommand.getText());
    }

    public final int getX() {
        return this.x;
    }

    public final void setHeight(int value) {
        this.height = value;
    }

    public final int getY() {
        return this.y;
    }

    public final void setWidth(int value) {
        this.width = value;
    }

    public final int getHeight() {
        return this.height;
    }

    public final void setX(int value) {
        this.x = value;
    }

    public final int getWidth() {
        return this.width;
    }

    public final void setY(int value) {
        this.y = value;
    }

    public final boolean getSelected() {
        return this.selected;
    }

    public final boolean isFocusable() {
        return (this.flags & 4) != 0;
    }

    protected final BaseCanvas getScreen() {
        return this.screen;
    }

    public final void disable() {
        this.enabled = false;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void makeModeless() {
        this.modal = false;
    }

    public final boolean isModal() {
        return this.modal;
    }

    protected final void resetBackgroundColor() {
        this.backgroundColor = 0;
    }

    protected final void enableBackground() {
        this.backgroundEnabled = true;
    }
}
