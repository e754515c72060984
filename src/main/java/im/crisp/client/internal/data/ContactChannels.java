package im.crisp.client.internal.data;

/**
 * The ways an operator can reach the user outside the chat.
 */
public final class ContactChannels {

    public enum ChannelType {
        EMAIL,
        PHONE
    }
}
