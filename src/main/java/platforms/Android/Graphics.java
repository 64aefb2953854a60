package platforms.Android;

/**
 * Base for drawing backends. width and height hold the surface size, while getWidth/getHeight
 * report the current bounds.
 */
public abstract class Graphics {
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;

    public abstract void setColor(int i);

    public abstract void setRgb(int i, int i1, int i2);

    public abstract void setClip(int i, int i1, int i2, int i3);

    public abstract void fillRoundRect(int i, int i1, int i2, int i3, int i4, int i5);

    public abstract int getHeight();

    public abstract void fillRect(int i, int i1, int i2, int i3);

    public abstract void drawRoundRect(int i, int i1, int i2, int i3, int i4, int i5);

    public abstract int getWidth();

    public abstract void drawRect(int i, int i1, int i2, int i3);

    public abstract void drawTriangle(int i, int i1, int i2, int i3, int i4, int i5);

    public abstract int getLeft();

    public abstract void drawFrame(int i, int i1, int i2, int i3);

    public abstract int getTop();

    public abstract void drawGlow(int i, int i1, int i2, int i3);

    public abstract int getColor();

    public abstract void setBounds(int i, int i1, int i2, int i3);
}
