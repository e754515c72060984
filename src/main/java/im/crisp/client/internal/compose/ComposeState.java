package im.crisp.client.internal.compose;

/**
 * Whether the operator is composing a message.
 */
public enum ComposeState {
    STARTED,
    STOPPED
}
