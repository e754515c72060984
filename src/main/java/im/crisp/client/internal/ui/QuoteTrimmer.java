/*
 * Removes one pair of enclosing quotes from a session segment string. It returns null, with a
 * warning log, when the input is empty or nothing would be left after trimming.
 */
package im.crisp.client.internal.ui;

import java.util.Arrays;
import java.util.List;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;

public final class QuoteTrimmer {
    /**
     * Only single and double quotes count as quote characters.
     */
    private static final List<Character> quoteChars = Arrays.asList('\'', '"');

    public static String stripQuotes(String str) {
        String strippedStr = str;
        int length = str.length();

        if (length != 0) {
            char firstChar = str.charAt(0);
            char lastChar = str.charAt(length - 1);

            // The first and last characters need not match, so 'ab" becomes ab. A string with no
            // quote at either end is returned unchanged.
            if (quoteChars.contains(firstChar) && quoteChars.contains(lastChar)) {
                // At least one character must remain between the quotes. For example, "a" yields
                // a, while "" (length 2) or a lone quote (length 1, where the first and last
                // character are the same) yields null.
                if (length >= 3) {
                    strippedStr = str.substring(1, length - 1);
                } else {
                    Crisp.log(Logger.Level.WARN, "Crisp", "Session segment \""
                        + str
                        + "\" is empty after trimming quotes (' or \"), ignoring...");
                    strippedStr = null;
                }
            }
        } else {
            Crisp.log(Logger.Level.WARN, "Crisp", "Trying to set empty session segment, ignoring...");
            strippedStr = null;
        }

        return strippedStr;
    }
}
