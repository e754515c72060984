package text;

public final class Text {
    private Text() {}

    /** The text without the white space around it. */
    public static String normalize(String s) {
        // Throws NullPointerException on null. Removes only leading and trailing chars at or below
        // U+0020.
        return s.trim();
    }
}
