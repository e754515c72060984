package im.crisp.client.internal.ui2;

import android.view.View;

/**
 * One click listener for three dialog buttons: 0 cancels, 1 confirms, any other kind dismisses.
 */
public final class ClickListener implements View.OnClickListener {
    public final int kind;
    public final ConfirmDialog owner;

    public ClickListener(final ConfirmDialog owner, final int kind) {
        super();
        this.kind = kind;
        this.owner = owner;
    }

    @Override  // android.view.View$OnClickListener
    public final void onClick(final View view) {
        switch(this.kind) {
            case 0: {
                ConfirmDialog.onCancelClick(this.owner, view);
                return;
            }
            case 1: {
                ConfirmDialog.onConfirmClick(this.owner, view);
                return;
            }
            default: {
                ConfirmDialog.onDismissClick(this.owner, view);
                return;
            }
        }
    }
}
