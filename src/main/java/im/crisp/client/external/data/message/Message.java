package im.crisp.client.external.data.message;

/**
 * A chat message as the SDK exposes it.
 */
public final class Message {

    /**
     * The kind of content a message carries.
     */
    public enum Type {
        TEXT,
        FILE,
        /**
         * ChatClient sends GIFs with this type and the GIF's URL as content.
         */
        ANIMATION,
        AUDIO,
        PICKER,
        FIELD,
        CAROUSEL
    }
}
