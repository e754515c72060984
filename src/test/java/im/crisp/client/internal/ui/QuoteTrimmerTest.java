/*
 * Tests QuoteTrimmer.stripQuotes. It removes one leading and one trailing quote of either kind,
 * even when the two differ, keeps inner quotes, and leaves text with no leading quote unchanged.
 * Text that is empty or becomes empty gives null.
 */
package im.crisp.client.internal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuoteTrimmerTest {

    @Test
    public void stripsOneOuterPairOfAnyQuoteKind() {
        assertEquals("vip", QuoteTrimmer.stripQuotes("\"vip\""));
        assertEquals("vip", QuoteTrimmer.stripQuotes("'vip\""));
        assertEquals("'vip'", QuoteTrimmer.stripQuotes("\"'vip'\""));
        assertEquals("vip\"", QuoteTrimmer.stripQuotes("vip\""));
    }

    @Test
    public void emptyOrQuotesOnlyGivesNull() {
        assertNull(QuoteTrimmer.stripQuotes(""));
        assertNull(QuoteTrimmer.stripQuotes("''"));
        // A single quote character on its own also gives null.
        assertNull(QuoteTrimmer.stripQuotes("\""));
    }
}
