/*
 * Chat-client listener for ChatWebViewFragment that reacts only to settings updates. On such an
 * update it queues a task through AppExecutors.post, and that task recolors the fragment's
 * progress bar, provided the fragment passes FragmentUtils.isActive. Every other callback is an
 * empty override and ignores its event.
 */
package im.crisp.client.internal.ui.fragment;

import androidx.annotation.NonNull;

import im.crisp.client.internal.chat.ChatActions.ChatAction;
import im.crisp.client.internal.compose.ComposeState;
import im.crisp.client.internal.connection.ConnectionState;
import im.crisp.client.internal.connection.NetworkEvent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ContactChannels.ChannelType;
import im.crisp.client.internal.event.ChangeEvent;
import im.crisp.client.internal.event.ConversationEvent;
import im.crisp.client.internal.event.OperatorEvent;
import im.crisp.client.internal.event.TypingEvent;
import im.crisp.client.internal.ui.AppExecutors;
import im.crisp.client.internal.ui.FragmentUtils;
import im.crisp.client.internal.chat.ChatClient;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;

import java.util.List;

class ChatWebViewListener implements ChatClient.ChatListener {

    /**
     * Back-reference to the fragment whose indicator is recolored. It is set once in the
     * constructor.
     */
    final ChatWebViewFragment fragment;

    public ChatWebViewListener(ChatWebViewFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The isActive check comes before requireContext, which throws if the fragment is not
     * attached. updateIndicatorColor also needs the fragment's view to exist.
     */
    void applyIndicatorColorIfNeeded() {
        if (FragmentUtils.isActive(fragment)){
            ChatWebViewFragment.updateIndicatorColor(fragment, fragment.requireContext());
        }
    }

    /**
     * The callbacks from here down to onFlagChanged have empty bodies. Connection, session,
     * message, typing and similar events reach this listener and are dropped.
     */
    @Override
    public void onConnecting() {}

    @Override
    public void onConnected() {}

    @Override
    public void onReconnecting() {}

    @Override
    public void onAuthenticated() {}

    @Override
    public void onDisconnected() {}

    @Override
    public void onChatOpened() {}

    @Override
    public void onChatClosed() {}

    @Override
    public void onOperatorsUpdated() {}

    @Override
    public void onSessionStarted() {}

    @Override
    public void onSessionEnded() {}

    @Override
    public void onSessionPaused() {}

    @Override
    public void onSessionResumed() {}

    /**
     * Errors reported to this listener are ignored as well. This fragment shows no error state for
     * them.
     */
    @Override
    public void onError(@NonNull Throwable t) {}

    @Override
    public void onMessageReceived(@NonNull ChatMessage message) {}

    @Override
    public void onMessageSent(@NonNull ChatMessage message) {}

    @Override
    public void onMessageUpdated(@NonNull ChatMessage message) {}

    @Override
    public void onMessageDeleted(@NonNull ChatMessage message) {}

    @Override
    public void onMessageFailed(@NonNull ChatMessage message) {}

    @Override
    public void onMessageRead(@NonNull ChatMessage message) {}

    /**
     * Actions, history loads and initialization have no visible effect on the web view.
     */
    @Override
    public void onActionsReceived(@NonNull List<ChatAction> actions) {}

    @Override
    public void onHistoryLoaded(boolean completed) {}

    @Override
    public void onInitialized() {}

    @Override
    public void onNetworkEvent(@NonNull NetworkEvent networkEvent) {}

    /**
     * Connection-state changes are ignored, so the page is neither reloaded nor blocked when the
     * connection changes.
     */
    @Override
    public void onConnectionStateChanged(ConnectionState connectionState) {}

    @Override
    public void onMessageAdded(@NonNull ChatMessage message) {}

    @Override
    public void onChannelChanged(@NonNull ChannelType channel) {}

    @Override
    public void onComposeStateChanged(@NonNull ComposeState state) {}

    @Override
    public void onTypingEvent(@NonNull TypingEvent event) {}

    @Override
    public void onArticleSelected(@NonNull OperatorEvent.HelpdeskArticle article) {}

    @Override
    public void onOperatorEvent(@NonNull OperatorEvent event) {}

    @Override
    public void onConversationEvent(@NonNull ConversationEvent event) {}

    @Override
    public void onChangeEvent(@NonNull ChangeEvent event) {}

    @Override
    public void onSessionJoined(@NonNull SessionJoinedEvent event) {}

    @Override
    public void onPropertyChanged(@NonNull String readReceiptKey,
                                  @NonNull String readReceiptValue) {}

    @Override
    public void onIdsReceived(@NonNull List<Long> ids) {}

    /**
     * This is the last of the ignored callbacks.
     */
    @Override
    public void onFlagChanged(boolean isPaused) {}

    /**
     * The event's contents are never read. Any settings update triggers a recolor from
     * Appearance's current theme color.
     */
    @Override
    public void onSettingsUpdated(final SettingsEvent event) {
        // The recolor is handed to AppExecutors.post and is not run directly inside the callback.
        AppExecutors.post(new Runnable() {
            public void run() {
                // The active check runs when the posted task executes, not when it is posted. A
                // fragment that stopped being active in between is skipped.
                applyIndicatorColorIfNeeded();
            }
        });
    }

}
