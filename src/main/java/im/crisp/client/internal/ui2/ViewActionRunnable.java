package im.crisp.client.internal.ui2;

/**
 * One Runnable for several dialog actions; kind picks the action, and any value of 9 or more runs
 * retryLoad.
 */
public final class ViewActionRunnable implements Runnable {
    public final ConfirmDialog owner;
    public final int kind;

    public ViewActionRunnable(final ConfirmDialog owner, final int kind) {
        super();
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Kinds 0 to 8 map one to one onto the calls below; values outside that range, including
        // negative ones, fall through to the default.
        switch(this.kind) {
            case 0: {
                ConfirmDialog.hideProgress(this.owner);
                return;
            }
            case 1: {
                ConfirmDialog.showProgress(this.owner);
                return;
            }
            case 2: {
                ConfirmDialog.resetState(this.owner);
                return;
            }
            case 3: {
                ConfirmDialog.scrollToBottom(this.owner);
                return;
            }
            case 4: {
                ConfirmDialog.refreshList(this.owner);
                return;
            }
            case 5: {
                ConfirmDialog.clearInput(this.owner);
                return;
            }
            case 6: {
                ConfirmDialog.focusInput(this.owner);
                return;
            }
            case 7: {
                ConfirmDialog.closeDialog(this.owner);
                return;
            }
            case 8: {
                ConfirmDialog.notifyUpdate(this.owner);
                return;
            }
            default: {
                ConfirmDialog.retryLoad(this.owner);
                return;
            }
        }
    }
}
