package im.crisp.client.internal.ui2;

import android.content.Context;

import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.internal.ui.views.CrispSegmentedButton;

/**
 * One listener type shared by several screens; kind picks the target, and target's real type must
 * match that kind or the cast throws.
 */
public final class DelegatingCallback implements CrispSegmentedButton.OnSelectionChangedListener, CrispNotificationClient.Callback {
    public final int kind;
    public final Object target;

    public DelegatingCallback(int kind, Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onSelectionChanged(final int position) {
        // Kind 1 means a PreviewFragment target; every other kind is treated as a MediaFragment.
        switch(this.kind) {
            case 1: {
                PreviewFragment.onPageSelected(((PreviewFragment)this.target), position);
                return;
            }
            default: {
                MediaFragment.selectTabFrom(((MediaFragment)this.target), position);
                return;
            }
        }
    }

    /**
     * Here target must be a Context, whatever kind was given.
     */
    @Override
    public void onResult(final String value) {
        ConfirmDialog.showNotification(((Context)this.target), value);
    }
}
