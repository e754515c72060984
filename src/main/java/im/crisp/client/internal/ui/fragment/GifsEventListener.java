/*
 * Turns ChatClient callbacks into updates of one GifsFragment, reaching its views and state
 * through the fragment's static accessors. A change event's result list is posted through
 * AppExecutors and then shown in the adapter, with the list and the no-results view swapped by the
 * result count. A sent GIF clears the search text. showResults checks on each call that the
 * fragment is still active before touching anything.
 */
package im.crisp.client.internal.ui.fragment;

import android.view.View;

import im.crisp.client.internal.adapter.GifAdapter;
import im.crisp.client.internal.chat.ChatActions;
import im.crisp.client.internal.chat.ChatClient;
import im.crisp.client.internal.compose.ComposeState;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ContactChannels;
import im.crisp.client.internal.event.ChangeEvent;
import im.crisp.client.internal.event.ConversationEvent;
import im.crisp.client.internal.event.OperatorEvent;
import im.crisp.client.internal.event.TypingEvent;
import im.crisp.client.internal.connection.ConnectionState;
import im.crisp.client.internal.model.Gif;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.ui.AppExecutors;
import im.crisp.client.internal.ui.FragmentUtils;

import java.util.List;

/**
 * Chat listener for the GIF screen; only search results and sent GIFs are handled, all other
 * callbacks are ignored.
 */
class GifsEventListener implements ChatClient.ChatListener {
    /**
     * The fragment whose views are updated; the listener holds no other state.
     */
    final GifsFragment fragment;

    public GifsEventListener(GifsFragment fragment) {
        this.fragment = fragment;
    }

    private void showResults(final List<Gif> results) {
        GifsFragment gifsFragment = fragment;
        // Results that arrive after the fragment was removed or lost its view are dropped here.
        if (!FragmentUtils.isActive(gifsFragment)) {
            return;
        }
        final GifAdapter adapter = GifsFragment.getAdapter(gifsFragment);
        // A null adapter drops the results as well, before the search is marked as done.
        if (adapter == null) {
            return;
        }
        // Marked before the list changes, and only for results that are actually shown.
        GifsFragment.markSearchPerformed(gifsFragment);
        adapter.setGifs(results);
        int resultCount = results.size();
        // Exactly one of the two views is visible: 0 results show the no-results view and hide the
        // list, and 3 results do the reverse.
        GifsFragment.getNoResultsView(gifsFragment).setVisibility(resultCount > 0 ? View.GONE : View.VISIBLE);
        GifsFragment.getRecyclerView(gifsFragment).setVisibility(resultCount > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onChangeEvent(final ChangeEvent changeEvent) {
        final List<Gif> results = changeEvent.getResults();
        // The list is taken from the event at once, and showResults runs later through
        // AppExecutors.post, not on the thread that delivered the event.
        AppExecutors.post(() -> showResults(results));
    }

    @Override
    public void onGifSent(Gif event) {
        // Unlike search results, this runs directly on the calling thread, without the
        // active-fragment check.
        GifsFragment.clearSearchText(fragment);
    }

    @Override
    public void onConnected() {
        // do nothing
    }

    @Override
    public void onConnectionState(ConnectionState state) {
        // do nothing
    }

    @Override
    public void onMessageReceived(ChatMessage message) {
        // do nothing
    }

    @Override
    public void onMessageSent(ChatMessage message) {
        // do nothing
    }

    @Override
    public void onMessageUpdated(ChatMessage message) {
        // do nothing
    }

    @Override
    public void onMessageRemoved(ChatMessage message) {
        // do nothing
    }

    @Override
    public void onMessageDelivered(ChatMessage message) {
        // do nothing
    }

    @Override
    public void onMessageRead(ChatMessage message) {
        // do nothing
    }

    @Override
    public void onMessageFailed(ChatMessage message) {
        // do nothing
    }

    @Override
    public void onChatActions(List<ChatActions.ChatAction> actions) {
        // do nothing
    }

    @Override
    public void onChannelType(ContactChannels.ChannelType channelType) {
        // do nothing
    }

    @Override
    public void onEnabledChanged(boolean enabled) {
        // do nothing
    }

    @Override
    public void onReconnecting() {
        // do nothing
    }

    @Override
    public void onDisconnected() {
        // do nothing
    }

    @Override
    public void onSessionLoaded() {
        // do nothing
    }

    @Override
    public void onSessionReset() {
        // do nothing
    }

    @Override
    public void onHistoryLoaded() {
        // do nothing
    }

    @Override
    public void onHistoryEnd() {
        // do nothing
    }

    @Override
    public void onOperatorsAvailable() {
        // do nothing
    }

    @Override
    public void onChatOpened() {
        // do nothing
    }

    @Override
    public void onChatClosed() {
        // do nothing
    }

    @Override
    public void onUnreadCleared() {
        // do nothing
    }

    @Override
    public void onSocketTimeout() {
        // do nothing
    }

    @Override
    public void onSessionExpired() {
        // do nothing
    }

    @Override
    public void onComposeState(ComposeState state) {
        // do nothing
    }

    @Override
    public void onTypingEvent(TypingEvent typingEvent) {
        // do nothing
    }

    @Override
    public void onHelpdeskArticle(OperatorEvent.HelpdeskArticle article) {
        // do nothing
    }

    @Override
    public void onOperatorEvent(OperatorEvent operatorEvent) {
        // do nothing
    }

    @Override
    public void onConversationEvent(ConversationEvent conversationEvent) {
        // do nothing
    }

    @Override
    public void onSessionJoined(SessionJoinedEvent sessionJoinedEvent) {
        // do nothing
    }

    @Override
    public void onSettings(SettingsEvent settingsEvent) {
        // do nothing
    }

    @Override
    public void onNotice(String title, String message) {
        // do nothing
    }

    @Override
    public void onConnectedOperators(List<Long> connectedOperatorIds) {
        // do nothing
    }

    @Override
    public void onBlockedChanged(boolean isBlocked) {
        // do nothing
    }

    @Override
    public void onError(Throwable throwable) {
        // do nothing
    }
}
