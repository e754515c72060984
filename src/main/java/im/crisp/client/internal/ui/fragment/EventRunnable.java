/*
 * Wraps a ChatEventListener and a kind code so that one listener call can be queued as a Runnable;
 * run chooses which listener method to call from the kind.
 */
package im.crisp.client.internal.ui.fragment;

public final class EventRunnable implements Runnable {
    public final int kind;
    public final ChatEventListener listener;

    public EventRunnable(ChatEventListener listener, int kind) {
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // Kinds 0 to 5 each select one listener method, and any other value, including a negative
        // one, falls through to refreshAlertsOnUpdate; for example kind 3 calls
        // resetDeadAndRefresh and kind 7 calls refreshAlertsOnUpdate.
        switch (kind) {
            case 5: this.listener.rebindBannerTexts();
                return;
            case 4: this.listener.showOfflineState();
                return;
            case 3: this.listener.resetDeadAndRefresh();
                return;
            case 2: this.listener.hideOfflineIfConnected();
                return;
            case 1: this.listener.refreshAlertsOnJoin();
                return;
            case 0: this.listener.refreshAlertsOnEvent();
                break;
            default:
                this.listener.refreshAlertsOnUpdate();
                break;
        }
    }
}
