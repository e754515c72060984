/*
 * Packs a deferred call on one of several listener or task objects into a Runnable, where the
 * action code chooses both the target's expected type and the method that is run.
 */
package im.crisp.client.internal.ui.fragment;

public final class IndexedRunnable implements Runnable {
    public final int action;
    public final Object target;

    public IndexedRunnable(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        // Actions 1 to 4 cast target to the class their call needs; every other value, 0 included,
        // treats target as a MessagesListener and asks it to scroll to the end, so a mismatched
        // target throws ClassCastException.
        switch (action) {
            case 4: HelpdeskEventListener.dispatchReapplyTheme((HelpdeskEventListener) this.target);
                return;
            case 3: SearchTask.dispatchShowLoadingState((SearchTask) this.target);
                return;
            case 2: ((HelpdeskDetailListener) this.target).applyThemeIfAttached();
                return;
            case 1: ((ChatWebViewListener) this.target).applyIndicatorColorIfNeeded();
                return;
            default:
                MessagesListener.invokeScrollToEndRequested((MessagesListener) this.target);
                break;
        }
    }
}
