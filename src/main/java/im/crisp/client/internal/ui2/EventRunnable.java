package im.crisp.client.internal.ui2;

/**
 * Kind picks one ChatEventListener hook; values outside 0 to 5 refresh on update.
 */
public final class EventRunnable implements Runnable {
    public final int kind;
    public final ChatEventListener listener;

    public EventRunnable(ChatEventListener listener, int kind) {
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 5: ChatEventListener.invokeRebindTexts(this.listener);
                return;
            case 4: ChatEventListener.invokeShowOffline(this.listener);
                return;
            case 3: ChatEventListener.invokeResetDeadAndRefresh(this.listener);
                return;
            case 2: ChatEventListener.invokeHideOffline(this.listener);
                return;
            case 1: ChatEventListener.invokeRefreshOnJoin(this.listener);
                return;
            case 0: ChatEventListener.invokeRefreshOnEvent(this.listener);
                break;
            default:
                ChatEventListener.invokeRefreshOnUpdate(this.listener);
                break;
        }
    }
}
