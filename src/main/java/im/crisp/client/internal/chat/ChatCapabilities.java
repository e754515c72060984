package im.crisp.client.internal.chat;

/**
 * What the chat can do right now.
 */
public final class ChatCapabilities {

    /**
     * Whether the socket to the relay is open.
     */
    public static boolean isConnected() {
        // True from onOpen until the socket closes or fails, or disconnect runs.
        return ChatClient.getInstance().isConnected();
    }
}
