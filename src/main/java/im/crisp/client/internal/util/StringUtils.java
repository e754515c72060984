/*
 * String helpers for chat text: time formatting, phone, email and URL checks, whitespace
 * normalization, underlining and operator first names.
 */
package im.crisp.client.internal.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.R;
import im.crisp.client.external.Crisp;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtils {

    private static final String spacesRegex = " +";
    private static final String tabsRegex = "\\t+";
    private static final Pattern newlinesPattern = Pattern.compile("\\n+");

    /**
     * 125 gives "2:05"; minutes are not capped, so 3700 gives "61:40".
     */
    public static String formatMinutesSeconds(long seconds) {
        long remainingSeconds = seconds % 60;

        StringBuilder sb = new StringBuilder(4);
        sb.append(seconds / 60).append(':');
        if (remainingSeconds < 10) {
            sb.append('0');
        }
        sb.append(remainingSeconds);
        return sb.toString();
    }

    public static boolean isPhoneNumber(String phone) {
        // matches() requires the whole string to fit the pattern; null gives false.
        return phone != null && Patterns.PHONE.matcher(phone).matches();
    }

    @Nullable
    public static URL toUrl(@NonNull String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException exception) {
            // A malformed URL is logged and turned into null instead of an exception.
            Crisp.log("Crisp", exception);
            return null;
        }
    }

    /**
     * Trims the string and replaces each run of spaces and each run of tabs with one space.
     * A single line break is kept as is, and two or more consecutive line breaks
     * are replaced with two line breaks.
     */
    public static String normalizeLineBreaks(String message) {
        // For example, " a  \n\n\n b " becomes "a \n\n b" after trimming, collapsing the spaces
        // and running the newline loop below.
        message = message.trim().replaceAll(spacesRegex, " ").replaceAll(tabsRegex, " ");

        int s, e, prev = 0;
        StringBuilder out = new StringBuilder();
        Matcher m = newlinesPattern.matcher(message);

        while( m.find() ) {
            s = m.start();
            e = m.end();
            // prev marks the end of the previous newline run, so the text between runs is copied
            // unchanged.
            out.append(message, prev, s);
            out.append( (e-s >= 2) ? "\n\n" : "\n" );
            prev = e;
        }

        return out.append(message.substring(prev)).toString();
    }

    @Nullable
    public static SpannableString underline(@Nullable String text) {
        if (text == null) {
            return null;
        }

        SpannableString spannableString = new SpannableString(text);
        // The span runs over the full length, so every character is underlined.
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
        return spannableString;
    }

    public static String getOperatorFirstName(Context context, String fullName) {
        String defaultName = context.getString(R.string.crisp_sdk_operator_firstname_default);

        if (fullName != null) {
            // "first last" gives "first"; a name made only of spaces splits into an empty array
            // and falls back to the default string.
            String[] arr = fullName.split(" ");

            if (arr.length != 0) {
                return arr[0];
            }
        }

        return defaultName;
    }

    public static boolean isEmail(String email) {
        // null gives false, as in isPhoneNumber.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
