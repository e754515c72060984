package im.crisp.client.internal.chat;

import com.google.gson.annotations.SerializedName;

/**
 * Actions the chat offers, such as opening a page.
 */
public final class ChatActions {

    /**
     * Filled by Gson from the field named helpdesk; null when the data has none.
     */
    @SerializedName("helpdesk")
    private ChatAction helpdesk;

    /**
     * The helpdesk's action (its address) when {@code helpdesk} is true; the chat offers no
     * other action, so false gives none.
     */
    public ChatAction getAction(boolean helpdesk) {
        // Even with true, this can be null when no helpdesk action was given.
        return helpdesk ? this.helpdesk : null;
    }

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
