package im.crisp.client.internal.connection;

/**
 * The device's network became available or was lost.
 */
public final class NetworkEvent {

    /**
     * Fixed at construction; false means the network was lost.
     */
    private final boolean available;

    public NetworkEvent(boolean available) {
        this.available = available;
    }

    public boolean isAvailable() {
        return available;
    }
}
