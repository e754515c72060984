package im.crisp.client.internal.ui2;

/**
 * Runnable that routes to one of three listener callbacks by action code: 0 primary, 1 secondary,
 * any other value the default.
 */
public final class DispatchRunnable implements Runnable {
    public final int action;
    public final ListenerHost.Listener target;

    public DispatchRunnable(ListenerHost.Listener listener, int i) {
        this.action = i;
        this.target = listener;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ListenerHost.Listener listener;
        switch (this.action) {
            case 0:
                listener = this.target;
                ListenerHost.Listener.dispatchPrimary(listener);
                return;
            case 1:
                listener = this.target;
                ListenerHost.Listener.dispatchSecondary(listener);
                return;
            default:
                listener = this.target;
                ListenerHost.Listener.dispatchDefault(listener);
                return;
        }
    }
}
