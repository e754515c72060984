package im.crisp.client.internal.ui2;

/**
 * One Runnable for several callback actions; kind picks the action, and any value of 10 or more
 * runs release.
 */
public final class ListActionRunnable implements Runnable {
    public final ConfirmDialog.Callbacks owner;
    public final int kind;

    public ListActionRunnable(final ConfirmDialog.Callbacks owner, final int kind) {
        super();
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Kinds 0 to 9 map onto the calls below; any other value, negative ones included, releases
        // the owner.
        switch(this.kind) {
            case 0: {
                ConfirmDialog.Callbacks.bindViews(this.owner);
                return;
            }
            case 1: {
                ConfirmDialog.Callbacks.setup(this.owner);
                return;
            }
            case 2: {
                ConfirmDialog.Callbacks.refresh(this.owner);
                return;
            }
            case 3: {
                ConfirmDialog.Callbacks.clear(this.owner);
                return;
            }
            case 4: {
                ConfirmDialog.Callbacks.reset(this.owner);
                return;
            }
            case 5: {
                ConfirmDialog.Callbacks.dismiss(this.owner);
                return;
            }
            case 6: {
                ConfirmDialog.Callbacks.show(this.owner);
                return;
            }
            case 7: {
                ConfirmDialog.Callbacks.hide(this.owner);
                return;
            }
            case 8: {
                ConfirmDialog.Callbacks.update(this.owner);
                return;
            }
            case 9: {
                ConfirmDialog.Callbacks.load(this.owner);
                return;
            }
            default: {
                ConfirmDialog.Callbacks.release(this.owner);
            }
        }
    }
}
