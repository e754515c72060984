package im.crisp.client.internal.ui.fragment;

import im.crisp.client.internal.event.ConversationEvent;
import im.crisp.client.internal.event.OperatorEvent;

/**
 * Hands a helpdesk event to the search list on the main thread: kind 10 the search results,
 * kind 11 the query suggestion.
 */
final class ListUpdateRunnable implements Runnable {
    public final HelpdeskEventListener listener;
    public final int kind;
    public final Object event;

    public ListUpdateRunnable(HelpdeskEventListener listener, int kind, Object event) {
        this.listener = listener;
        this.kind = kind;
        this.event = event;
    }

    @Override
    public final void run() {
        // Only 10 is tested, so 11 and every other kind take the default branch.
        switch (kind) {
            case 10:
                HelpdeskEventListener.dispatchSearchResults(listener, (OperatorEvent) event);
                return;
            default:
                // Reached for any kind but 10, so event must then be a ConversationEvent or the
                // cast throws.
                HelpdeskEventListener.dispatchSuggestionLoaded(listener, (ConversationEvent) event);
                return;
        }
    }
}
