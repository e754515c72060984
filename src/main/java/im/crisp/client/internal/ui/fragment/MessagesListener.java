/*
 * Bridges ChatClient events into the messages list. Each callback that matters hands its work to
 * AppExecutors.post, and the posted handler first checks that the fragment is still attached and,
 * where it touches the list, that the adapter is non-null. Callbacks with no effect on the list
 * are left empty. The static invoke methods let other runnables in this package run the private
 * handlers directly, without the post.
 */
package im.crisp.client.internal.ui.fragment;

import im.crisp.client.internal.chat.ChatActions.ChatAction;
import im.crisp.client.internal.chat.ChatClient;
import im.crisp.client.internal.compose.ComposeState;
import im.crisp.client.internal.connection.ConnectionState;
import im.crisp.client.internal.connection.NetworkEvent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ContactChannels.ChannelType;
import im.crisp.client.internal.event.ChangeEvent;
import im.crisp.client.internal.event.ConversationEvent;
import im.crisp.client.internal.event.OperatorEvent;
import im.crisp.client.internal.event.OperatorEvent.HelpdeskArticle;
import im.crisp.client.internal.event.TypingEvent;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.ui.AppExecutors;
import im.crisp.client.internal.ui.FragmentUtils;
import im.crisp.client.internal.views.MessageAdapter;

import java.util.List;

/**
 * Silences the empty-method inspection that the many ignored callbacks would raise.
 */
@SuppressWarnings("EmptyMethod")
class MessagesListener implements ChatClient.ChatListener {

    /**
     * Held for the listener's whole life; every handler reaches the adapter and the scroll methods
     * through it.
     */
    final MessagesFragment fragment;

    public MessagesListener(MessagesFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * requireContext only yields a context while the fragment is attached, which is why the attach
     * check must come before the edge effect is reapplied and the settings are passed to the
     * adapter.
     */
    private void onSettingsEvent(SettingsEvent event) {
        if (!FragmentUtils.isAttached(fragment)) {
            return;
        }

        fragment.applyEdgeEffect(fragment.requireContext());

        MessageAdapter adapter = fragment.getAdapter();
        if (adapter != null) {
            adapter.applySettings(event);
        }
    }

    /**
     * Only forwards the join to the fragment; whether a scroll actually happens is decided there
     * by its pending and locked flags.
     */
    private void handleSessionJoined(SessionJoinedEvent event) {
        if (!FragmentUtils.isAttached(fragment)) {
            return;
        }

        fragment.scheduleInitialScroll(fragment.requireContext(), event);
    }

    /**
     * Replaces the adapter's list with the loaded ids; a detached fragment or a null adapter drops
     * the update.
     */
    private void onMessagesLoaded(List<Long> ids) {
        if (!FragmentUtils.isAttached(fragment)) {
            return;
        }

        MessageAdapter adapter = fragment.getAdapter();
        if (adapter != null) {
            adapter.setMessages(ids);
        }
    }

    private void handleMessageChanged(ChatMessage message) {
        if (!FragmentUtils.isAttached(fragment)) {
            return;
        }

        MessageAdapter adapter = fragment.getAdapter();
        if (adapter != null) {
            adapter.updateMessage(message);
        }
    }

    private void handleComposeChanged(ComposeState state) {
        if (!FragmentUtils.isAttached(fragment)) {
            return;
        }
        MessageAdapter adapter = fragment.getAdapter();
        if (adapter != null) {
            adapter.setComposeState(state);
        }
    }

    private void handleMessageDeleted(ChatMessage message) {
        if (!FragmentUtils.isAttached(fragment)) {
            return;
        }

        MessageAdapter adapter = fragment.getAdapter();
        if (adapter != null) {
            adapter.removeMessage(message);
        }
    }

    private void handleMessageStatusChanged(ChatMessage message) {
        if (!FragmentUtils.isAttached(fragment)) {
            return;
        }

        MessageAdapter adapter = fragment.getAdapter();
        if (adapter != null) {
            adapter.setMessageStatus(message);
        }
    }

    private void markReadIfVisible(ChatMessage message) {
        fragment.markVisibleMessageRead(message);
    }

    /**
     * Adds the message and then queues the read check as a separate task, so the check runs after
     * this task returns rather than during the add.
     */
    private void handleMessageAdded(ChatMessage message) {
        if (!FragmentUtils.isAttached(fragment)) {
            return;
        }

        MessageAdapter adapter = fragment.getAdapter();
        if (adapter == null) {
            return;
        }

        adapter.addMessage(message);
        // A delay of 0 still defers the check to a later task instead of running it inline.
        AppExecutors.postDelayed(() -> markReadIfVisible(message), 0);
    }

    /**
     * Unlike handleMessageAdded, an appended message gets no read check; onFinalScrollRequested
     * instead queues a scroll to the last item, which runs after this task and checks attachment
     * again.
     */
    private void onMessageInserted(ChatMessage message) {
        if (!FragmentUtils.isAttached(fragment)) {
            return;
        }

        MessageAdapter adapter = fragment.getAdapter();
        if (adapter != null) {
            adapter.addMessage(message);
            onFinalScrollRequested();
        }
    }

    /**
     * Reached from onMessageFocusRequested and from MessageRunnable kind 0; it replaces the
     * adapter's copy of the message.
     */
    private void handleMessageUpdated(ChatMessage message) {
        if (!FragmentUtils.isAttached(fragment)) {
            return;
        }

        MessageAdapter adapter = fragment.getAdapter();
        if (adapter != null) {
            adapter.replaceMessage(message);
        }
    }

    /**
     * channel may be null, and scrollToBottom then sets a scroll target without a channel.
     */
    private void onScrollRequested(ChannelType channel) {
        if (!FragmentUtils.isAttached(fragment)) {
            return;
        }

        fragment.scrollToBottom(channel);
    }

    private void onScrollToEndRequested() {
        if (!FragmentUtils.isAttached(fragment)) {
            return;
        }

        fragment.scrollToEnd();
    }

    /**
     * Scrolls until the message with this id is fully visible, and only then makes it the
     * adapter's scroll target.
     */
    private void onMessageScrollTarget(ChatMessage message) {
        if (!FragmentUtils.isAttached(fragment)) {
            return;
        }

        fragment.scrollToMessageId(message.getId());
    }

    /**
     * The handler reads fragment state when the posted task runs, not when the event arrives, so a
     * fragment detached in between is skipped.
     */
    @Override
    public void onSettingsUpdated(SettingsEvent event) {
        AppExecutors.post(() -> onSettingsEvent(event));
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        // Ignored
    }

    @Override
    public void onRefreshed() {
        // Ignored
    }

    @Override
    public void onDetached() {
        // Ignored
    }

    @Override
    public void onBusyChanged(boolean isBusy) {
        // Ignored
    }

    @Override
    public void onMessageArrived(ChatMessage event) {
        // The lambda captures this same ChatMessage, so the posted task works on the object the
        // client delivered.
        AppExecutors.post(() -> handleMessageAdded(event));
    }

    @Override
    public void onMessageDeleted(ChatMessage message) {
        AppExecutors.post(() -> handleMessageDeleted(message));
    }

    @Override
    public void onMessageStatusChanged(ChatMessage message) {
        AppExecutors.post(() -> handleMessageStatusChanged(message));
    }

    @Override
    public void onMessageAppended(ChatMessage message) {
        AppExecutors.post(() -> onMessageInserted(message));
    }

    @Override
    public void onMessageIdsLoaded(List<Long> ids) {
        // The ids list is handed to the adapter when the task runs; nothing here copies it.
        AppExecutors.post(() -> onMessagesLoaded(ids));
    }

    @Override
    public void onMessageChanged(ChatMessage message) {
        AppExecutors.post(() -> handleMessageChanged(message));
    }

    @Override
    public void onActionsChanged(List<ChatAction> event) {
        // Ignored
    }

    @Override
    public void onMessageFocusRequested(ChatMessage event) {
        // A focus request replaces the stored message rather than scrolling to it; scrolling to
        // one message goes through onMessageHighlighted.
        AppExecutors.post(() -> handleMessageUpdated(event));
    }

    @Override
    public void onSessionJoinedEvent(SessionJoinedEvent event) {
        AppExecutors.post(() -> handleSessionJoined(event));
    }

    /**
     * Called both by ChatClient and by onMessageInserted, so a scroll to the end is queued each
     * time a message is appended.
     */
    @Override
    public void onFinalScrollRequested() {
        AppExecutors.post(this::onScrollToEndRequested);
    }

    @Override
    public void onMessageHighlighted(ChatMessage message) {
        AppExecutors.post(() -> onMessageScrollTarget(message));
    }

    @Override
    public void onRequestScrollToChannel(ChannelType channel) {
        AppExecutors.post(() -> onScrollRequested(channel));
    }

    @Override
    public void onLoadStarted() {
        // Ignored
    }

    @Override
    public void onLoadFinished() {
        // Ignored
    }

    @Override
    public void onReconnected() {
        // Ignored
    }

    @Override
    public void onNetworkChanged() {
        // Ignored
    }

    @Override
    public void onHidden() {
        // Ignored
    }

    @Override
    public void onStarted() {
        // Ignored
    }

    @Override
    public void onStopped() {
        // Ignored
    }

    @Override
    public void onReset() {
        // Ignored
    }

    @Override
    public void onCleared() {
        // Ignored
    }

    @Override
    public void onIdle() {
        // Ignored
    }

    @Override
    public void onNetworkEvent(NetworkEvent event) {
        // Ignored
    }

    @Override
    public void onConnectionChanged(ConnectionState state) {
        // Ignored
    }

    @Override
    public void onError(Throwable error) {
        // Ignored
    }

    @Override
    public void onComposeChanged(ComposeState state) {
        AppExecutors.post(() -> handleComposeChanged(state));
    }

    @Override
    public void onChanged(ChangeEvent event) {
        // Ignored
    }

    @Override
    public void onOperatorChanged(OperatorEvent operator) {
        // Ignored
    }

    @Override
    public void onTyping(TypingEvent event) {
        // Ignored
    }

    @Override
    public void onArticleOpened(HelpdeskArticle article) {
        // Ignored
    }

    @Override
    public void onConversationChanged(ConversationEvent event) {
        // Ignored
    }

    @Override
    public void onPairReceived(String key, String data) {
        // Ignored
    }

    /**
     * Each invoke method runs the named private handler directly on the caller's thread, skipping
     * the AppExecutors.post step that the ChatListener callbacks add.
     */
    public static void invokeMessageChanged(MessagesListener listener, ChatMessage message) {
        listener.handleMessageChanged(message);
    }

    public static void invokeMessageScrollTarget(MessagesListener listener, ChatMessage message) {
        listener.onMessageScrollTarget(message);
    }

    public static void invokeSettingsEvent(MessagesListener listener, SettingsEvent event) {
        listener.onSettingsEvent(event);
    }

    public static void invokeMessageDeleted(MessagesListener listener, ChatMessage message) {
        listener.handleMessageDeleted(message);
    }

    public static void invokeMessageAdded(MessagesListener listener, ChatMessage message) {
        listener.handleMessageAdded(message);
    }

    public static void invokeMessageUpdated(MessagesListener listener, ChatMessage message) {
        listener.handleMessageUpdated(message);
    }

    /**
     * Callers must make sure the fragment's view and adapter exist, since this path reaches
     * markVisibleMessageRead with no attach or adapter check.
     */
    public static void invokeMarkReadIfVisible(MessagesListener listener, ChatMessage message) {
        listener.markReadIfVisible(message);
    }

    public static void invokeMessagesLoaded(MessagesListener listener, List<Long> ids) {
        listener.onMessagesLoaded(ids);
    }

    public static void invokeMessageStatusChanged(MessagesListener listener, ChatMessage message) {
        listener.handleMessageStatusChanged(message);
    }

    public static void invokeMessageInserted(MessagesListener listener, ChatMessage message) {
        listener.onMessageInserted(message);
    }

    public static void invokeSessionJoined(MessagesListener listener, SessionJoinedEvent event) {
        listener.handleSessionJoined(event);
    }

    public static void invokeScrollRequested(MessagesListener listener, ChannelType channel) {
        listener.onScrollRequested(channel);
    }

    /**
     * IndexedRunnable's default branch uses this to scroll the list to its last item.
     */
    public static void invokeScrollToEndRequested(MessagesListener listener) {
        listener.onScrollToEndRequested();
    }
}
