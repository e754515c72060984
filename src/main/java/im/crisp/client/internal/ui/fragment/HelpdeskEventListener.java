/*
 * Receives chat client callbacks for the helpdesk search screen and reacts to only three of them:
 * helpdesk suggestions, settings updates and search results. None of these three callbacks touches
 * views directly. Each one posts a runnable through AppExecutors that carries an integer code and,
 * for two of them, the event. The private handlers that change the fragment's views are reachable
 * from outside only through the static dispatch methods. Each handler first checks
 * FragmentUtils.isAttached, so an event that arrives after the fragment detaches changes nothing.
 * Every other listener callback is left empty.
 */
package im.crisp.client.internal.ui.fragment;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.chat.ChatActions;
import im.crisp.client.internal.chat.ChatClient;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.event.ConversationEvent;
import im.crisp.client.internal.event.OperatorEvent;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.ui.AppExecutors;
import im.crisp.client.internal.ui.FragmentUtils;
import im.crisp.client.internal.util.Appearance;

import java.util.List;

class HelpdeskEventListener implements ChatClient.ChatListener {

    /**
     * The fragment whose views this listener updates. The fragment registers this listener with
     * ChatClient in onResume and removes it in onPause, so callbacks arrive only while it is
     * resumed.
     */
    final HelpdeskSearchFragment fragment;

    public HelpdeskEventListener(HelpdeskSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onHelpdeskSuggestion(@NonNull ConversationEvent conversationEvent) {
        // The event is passed along unchanged with code 11 instead of being handled on the calling
        // thread. The search results callback below does the same with code 10.
        AppExecutors.post(
                new ListUpdateRunnable(this, 11, conversationEvent)
        );
    }

    @Override
    public void onSettingsUpdated(@NonNull SettingsEvent settingsEvent) {
        AppExecutors.post(
                new IndexedRunnable(4, this)
        );
    }

    @Override
    public void onHelpdeskSearchResults(@NonNull OperatorEvent operatorEvent) {
        AppExecutors.post(
                new ListUpdateRunnable(this, 10, operatorEvent)
        );
    }

    /**
     * Shows the suggested completion as a hint. It then swaps the progress indicator, which
     * showLoading put up, back to the search icon.
     */
    private void onSuggestionLoaded(@NonNull ConversationEvent event) {
        if (FragmentUtils.isAttached(fragment)) {
            HelpdeskSearchFragment.dispatchApplySuggestion(fragment, event.getSuggestion());
            HelpdeskSearchFragment.dispatchResetSearchIcon(fragment);
        }
    }

    /**
     * Reruns the fragment's theming so that colours and the hint text follow new settings.
     * requireContext is reached only after the attach check, when a context exists.
     */
    private void reapplyTheme() {
        if (FragmentUtils.isAttached(fragment)) {
            HelpdeskSearchFragment.dispatchApplyTheme(fragment, fragment.requireContext());
        }
    }

    /**
     * Switches between the result list and the message view. With no articles, the list is hidden
     * and a message is shown. Otherwise, the message is hidden and the adapter receives the
     * articles.
     */
    private void renderSearchResults(@NonNull OperatorEvent event) {
        if (FragmentUtils.isAttached(fragment)) {
            Context context = fragment.requireContext();
            List<OperatorEvent.HelpdeskArticle> articles = event.getArticles();
            if (articles.isEmpty()) {
                String message;
                // Example: an empty query with no articles shows the empty-helpdesk message, while
                // the query "abc" with no articles shows the no-results message.
                if (event.getQuery().isEmpty()) {
                    message = Appearance.StringResolver.getHelpdeskEmptyMessage(context);
                } else {
                    message = Appearance.StringResolver.getHelpdeskNoResultsMessage(context);
                }
                HelpdeskSearchFragment.getResultsList(fragment).setVisibility(View.GONE);
                HelpdeskSearchFragment.getNoResultsView(fragment).setText(message);
                HelpdeskSearchFragment.getNoResultsView(fragment).setVisibility(View.VISIBLE);
            } else {
                HelpdeskSearchFragment.getNoResultsView(fragment).setVisibility(View.GONE);
                HelpdeskSearchFragment.getResultsList(fragment).setVisibility(View.VISIBLE);
                HelpdeskSearchFragment.getAdapter(fragment).setArticles(articles);
            }
            // This runs in both branches, so the spinner from showLoading is always replaced by
            // the search icon once results arrive.
            HelpdeskSearchFragment.dispatchResetSearchIcon(fragment);
        }
    }

    /**
     * Static entry points to the private handlers. Each one only forwards its argument to the
     * matching instance method.
     */
    public static void dispatchSuggestionLoaded(HelpdeskEventListener listener, ConversationEvent event) {
        listener.onSuggestionLoaded(event);
    }

    public static void dispatchReapplyTheme(HelpdeskEventListener listener) {
        listener.reapplyTheme();
    }

    public static void dispatchSearchResults(HelpdeskEventListener listener, OperatorEvent event) {
        listener.renderSearchResults(event);
    }

    /**
     * The remaining callbacks are required by ChatClient.ChatListener but are ignored on this
     * screen.
     */
    @Override
    public void onSessionJoined(@NonNull SessionJoinedEvent event) {}

    @Override
    public void onMessageAdded(@NonNull ChatMessage message) {}

    @Override
    public void onHelpdeskArticle(@Nullable OperatorEvent.HelpdeskArticle article) {}

    @Override
    public void onIdsUpdated(@NonNull List<Long> list) {}

    @Override
    public void onEndpointChanged(@NonNull String serverUrl, @NonNull String websiteId) {}

    @Override
    public void onConnected() {}

    @Override
    public void onLockChanged(boolean locked) {}

    @Override
    public void onDisconnected() {}

    @Override
    public void onMessageUpdated(@NonNull ChatMessage message) {}

    @Override
    public void onProactiveChanged(boolean proactiveAllowed) {}

    @Override
    public void onChatActions(@NonNull List<ChatActions.ChatAction> list) {}

    @Override
    public void onReconnecting() {}

    @Override
    public void onMessageRemoved(ChatMessage message) {}

    @Override
    public void onSessionLoaded() {}

    @Override
    public void onMessageSent(ChatMessage message) {}

    @Override
    public void onSessionCleared() {}

    @Override
    public void onMessageFailed(ChatMessage message) {}

    @Override
    public void onChatOpened() {}

    @Override
    public void onMessageReceived(ChatMessage message) {}

    @Override
    public void onChatClosed() {}

    @Override
    public void onMessageRead(ChatMessage message) {}

    @Override
    public void onTypingStarted() {}

    @Override
    public void onTypingStopped() {}

    @Override
    public void onHistoryLoaded() {}

    @Override
    public void onHistoryCleared() {}

    @Override
    public void onAvailabilityChanged() {}

    @Override
    public void onUnreadCleared() {}

    @Override
    public void onError(Throwable tr) {}
}
