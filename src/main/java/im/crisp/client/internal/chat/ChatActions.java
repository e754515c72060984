package im.crisp.client.internal.chat;

/**
 * Actions the chat offers, such as opening a page.
 */
public final class ChatActions {

    public static final class ChatAction {

        private final String url;

        public ChatAction(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
