/*
 * Checks three things about NetworkUtils: that getWebsiteId escapes the website id held in the
 * shared ChatStore so it forms a single URL path segment, that a listener removing itself while
 * being notified does not stop the others from hearing the event, and that an empty id is
 * rejected. The websiteId helper writes into the ChatStore singleton first, so each call replaces
 * the id set by the one before.
 */
package im.crisp.client.internal.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import im.crisp.client.internal.errors.ConfigurationException;
import im.crisp.client.internal.store.ChatStore;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class NetworkUtilsTest {

    private static String websiteId(String id) throws ConfigurationException {
        ChatStore.getInstance().setWebsiteId(id);
        return NetworkUtils.getWebsiteId();
    }

    @Test
    public void websiteIdIsEscapedAsOnePathSegment() throws Exception {
        // The space becomes %20 and the percent sign %25; "team/site" keeps only "site", and
        // "site#part" loses "#part".
        assertEquals("a%20b%25c", websiteId("a b%c"));
        assertEquals("site", websiteId("team/site"));
        assertEquals("site", websiteId("site#part"));
    }

    @Test
    public void aListenerRemovingItselfLetsTheOthersBeNotified() {
        List<String> heard = new ArrayList<>();
        NetworkUtils.ConnectionListener once = new NetworkUtils.ConnectionListener() {
            @Override
            public void onConnected() {
                NetworkUtils.removeListener(this);
            }

            @Override
            public void onDisconnected() {}
        };
        NetworkUtils.ConnectionListener other = new NetworkUtils.ConnectionListener() {
            @Override
            public void onConnected() {
                heard.add("connected");
            }

            @Override
            public void onDisconnected() {}
        };
        NetworkUtils.addListener(once);
        NetworkUtils.addListener(other);
        NetworkUtils.onNetworkAvailable();
        // The listener list is static, so the test removes its own listener to keep it from
        // hearing events raised in later tests.
        NetworkUtils.removeListener(other);
        assertEquals(List.of("connected"), heard);
    }

    @Test
    public void emptyWebsiteIdIsAConfigurationError() {
        assertThrows(ConfigurationException.class, () -> websiteId(""));
    }
}
