package im.crisp.client.internal.connection;

/**
 * The state of the client's connection to the chat relay.
 */
public enum ConnectionState {
    CONNECTING,
    CONNECTED,
    DISCONNECTED
}
