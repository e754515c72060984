/*
 * Tests small helpers with Robolectric, so real string and plural resources are available:
 * equality weak references, text normalisation and formatting, relative times and durations, and
 * reserved message ids. The time tests compute dates from the current clock, so they pick offsets
 * that stay inside a range despite the few milliseconds that pass between building a date and
 * formatting it.
 */
package im.crisp.client.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import im.crisp.client.R;
import im.crisp.client.internal.data.ChatMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();

    @Test
    public void aClearedEqualityReferenceHashesLikeTheClearedOnesItEquals() {
        // Once cleared, the reference must hash the same as one made with null.
        EqualityWeakReference<Object> cleared = new EqualityWeakReference<>(new Object());
        cleared.clear();
        assertEquals(new EqualityWeakReference<>(null).hashCode(), cleared.hashCode());
    }

    @Test
    public void normalizeLineBreaksCollapsesSpacesTabsAndBlankLines() {
        // Runs of spaces and tabs become one space, three or more line breaks become one blank
        // line, and the ends are trimmed. For example, "\n\n\n\ne \n" becomes "\n\ne".
        assertEquals("a b c\nd\n\ne", StringUtils.normalizeLineBreaks("  a   b\t\tc\nd\n\n\n\ne \n"));
    }

    @Test
    public void stringRules() {
        assertEquals("2:05", StringUtils.formatMinutesSeconds(125));
        // 3660 s gives "61:00": minutes are not carried into hours.
        assertEquals("61:00", StringUtils.formatMinutesSeconds(3660));
        assertNull(StringUtils.toUrl("not a url"));
        // The first word of the name is kept. A null name falls back to the default string
        // resource.
        assertEquals("Jane", StringUtils.getOperatorFirstName(context, "Jane Doe"));
        assertEquals(context.getString(R.string.crisp_sdk_operator_firstname_default),
                StringUtils.getOperatorFirstName(context, null));
    }

    private String ago(long ms) {
        // Formats a date that lies the given number of milliseconds before now.
        return TimeFormatter.formatRelativeTime(context, new Date(System.currentTimeMillis() - ms));
    }

    @Test
    public void relativeTimeRanges() {
        // 15 s ago still counts as "now", while 16.5 s ago already uses the seconds string.
        assertEquals(res.getString(R.string.crisp_sdk_date_now), ago(15_000));
        assertEquals(res.getString(R.string.crisp_sdk_date_second), ago(16_500));
        // 3,599,000 ms is 59 min 59 s, which rounds down to 59 minutes.
        assertEquals(res.getQuantityString(R.plurals.crisp_sdk_date_minute, 59, 59), ago(3_599_000));
        // One second short of a day still counts in hours, 23. A full day switches to a medium
        // date.
        assertEquals(res.getQuantityString(R.plurals.crisp_sdk_date_hour, 23, 23), ago(24 * 3_600_000L - 1_000));
        Date old = new Date(System.currentTimeMillis() - 24 * 3_600_000L);
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(old),
                TimeFormatter.formatRelativeTime(context, old));
    }

    @Test
    public void durationRanges() {
        // 15,999 ms is still "now", and 60,000 ms is exactly one minute.
        assertEquals(res.getString(R.string.crisp_sdk_duration_now), TimeFormatter.formatDuration(context, 15_999));
        assertEquals(res.getQuantityString(R.plurals.crisp_sdk_duration_minute, 1, 1),
                TimeFormatter.formatDuration(context, 60_000));
        // A full day is shown with the days string, without a count.
        assertEquals(res.getString(R.string.crisp_sdk_duration_days),
                TimeFormatter.formatDuration(context, 24 * 3_600_000L));
    }

    @Test
    public void reservedMessagesAreTheSevenReservedIds() {
        // Ids -10001 through -10007 are reserved, and -10008 just past them is not.
        assertTrue(ClientUtils.isReservedMessage(new ChatMessage(-10001, ChatMessage.From.USER, "", 0)));
        assertTrue(ClientUtils.isReservedMessage(new ChatMessage(-10007, ChatMessage.From.USER, "", 0)));
        assertFalse(ClientUtils.isReservedMessage(new ChatMessage(-10008, ChatMessage.From.USER, "", 0)));
    }
}
