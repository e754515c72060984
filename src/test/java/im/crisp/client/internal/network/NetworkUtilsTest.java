package im.crisp.client.internal.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import im.crisp.client.internal.errors.ConfigurationException;
import im.crisp.client.internal.store.ChatStore;

import org.junit.Test;

public class NetworkUtilsTest {

    private static String websiteId(String id) throws ConfigurationException {
        ChatStore.getInstance().setWebsiteId(id);
        return NetworkUtils.getWebsiteId();
    }

    @Test
    public void websiteIdIsEscapedAsOnePathSegment() throws Exception {
        assertEquals("a%20b%25c", websiteId("a b%c"));
        assertEquals("site", websiteId("team/site"));
        assertEquals("site", websiteId("site#part"));
    }

    @Test
    public void emptyWebsiteIdIsAConfigurationError() {
        assertThrows(ConfigurationException.class, () -> websiteId(""));
    }
}
