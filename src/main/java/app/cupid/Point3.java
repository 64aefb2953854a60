/*
 * Holds three mutable ints; set assigns all three, storing its z argument in type.
 */
package app.cupid;

/**
 * Three-component integer tuple.
 */
final class Point3
{
    public int x;

    public int y;

    public int type;

    public final void set(int x, int y, int z)
    {
        this.x = x;
        this.y = y;
        this.type = z;
    }
}
