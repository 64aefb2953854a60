/*
 * Abstract drawing surface the game paints through: a current color, a clip box reported by
 * getLeft, getTop, getWidth and getHeight, and outline, fill, round, glow and triangle shapes.
 * GlRenderer implements it over OpenGL ES.
 */
package platforms.Android;

public abstract class Graphics {
    /**
     * GlRenderer keeps the surface size in width and height and uses height to flip the scissor's
     * y.
     */
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;

    public abstract void setColor(int color);

    public abstract void setRgb(int r, int g, int b);

    public abstract void setClip(int x, int y, int w, int h);

    public abstract void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH);

    public abstract int getHeight();

    public abstract void fillRect(int x, int y, int w, int h);

    public abstract void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH);

    public abstract int getWidth();

    public abstract void drawRect(int x, int y, int w, int h);

    public abstract void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3);

    public abstract int getLeft();

    public abstract void drawFrame(int x, int y, int w, int h);

    public abstract int getTop();

    public abstract void drawGlow(int x, int y, int w, int h);

    public abstract int getColor();

    public abstract void setBounds(int x, int y, int w, int h);
}
