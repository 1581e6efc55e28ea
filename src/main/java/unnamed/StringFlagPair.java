package unnamed;

/**
 * Simple pairing of a text label with a boolean flag.
 */
public final class StringFlagPair {
    public boolean checked;
    public String text;
}
