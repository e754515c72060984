/*
 * Runs one of two offline-banner updates on its listener: kind 0 calls showOfflineIfVisible, and
 * any other kind calls hideOfflineIfOnline.
 */
package im.crisp.client.internal.ui.fragment;

public final class OfflineBannerRunnable implements Runnable {
    public final int kind;
    public final OnlineStateListener listener;

    public OfflineBannerRunnable(OnlineStateListener listener, int kind) {
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public final void run() {
        if (kind != 0) {
            this.listener.hideOfflineIfOnline();
        } else {
            this.listener.showOfflineIfVisible();
        }
    }
}
