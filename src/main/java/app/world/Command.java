/*
 * Pairs a soft-key label with a kind number.
 */
package app.world;

/**
 * A soft-key command: the label shown for it and its kind. Handlers tell commands apart by
 * identity.
 */
public final class Command
{
    private final String text;
    public final int kind;

    public Command(final String text, final int kind) {
        this.text = text;
        this.kind = kind;
    }

    public Command(final String text) {
        // Commands built from a label alone get kind 0.
        this(text, 0);
    }

    public String getText() {
        return this.text;
    }
}
