package app.world;

/**
 * The type of CupidCanvas's form field, which nothing reads.
 */
public final class Form
{
}
