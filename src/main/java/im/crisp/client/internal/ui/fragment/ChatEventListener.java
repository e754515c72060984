/*
 * Turns chat client callbacks into ChatFragment banner updates. Seven callbacks do work: socket
 * disconnect and connect, message received, updated and sent, session joined, and settings
 * updated. Each one posts a helper method through AppExecutors instead of touching views inline.
 * Each helper first returns when FragmentUtils.isAttached reports the fragment is detached, and
 * then calls into the fragment. Socket changes drive the offline banner, message and session
 * events drive the alert (a received message also refreshes the dead banner), and new settings
 * rebind the banner texts.
 */
package im.crisp.client.internal.ui.fragment;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.chat.ChatClient;
import im.crisp.client.internal.compose.ComposeState;
import im.crisp.client.internal.network.NetworkUtils;
import im.crisp.client.internal.event.ChangeEvent;
import im.crisp.client.internal.event.ConversationEvent;
import im.crisp.client.internal.event.OperatorEvent;
import im.crisp.client.internal.event.TypingEvent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ContactChannels;
import im.crisp.client.internal.chat.ChatActions.ChatAction;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.connection.ConnectionState;
import im.crisp.client.internal.connection.NetworkEvent;
import im.crisp.client.internal.ui.AppExecutors;
import im.crisp.client.internal.ui.FragmentUtils;

import java.util.List;

/**
 * Holds the fragment for as long as this listener exists. ChatFragment adds it to the client in
 * onResume and removes it in onPause, so callbacks arrive only in between. A task posted just
 * before removal can still run later, which is why each helper checks attachment.
 */
class ChatEventListener implements ChatClient.ChatListener {

    final ChatFragment chatFragment;

    public ChatEventListener(@NonNull ChatFragment chatFragment) {
        this.chatFragment = chatFragment;
    }

    @Override
    public void onSocketDisconnected() {
        // A dropped socket asks for the offline banner with no further check.
        // setOfflineBannerVisible still gives way to a visible dead banner.
        AppExecutors.post(this::showOfflineState);
    }

    @Override
    public void onSocketConnected() {
        // A reconnected socket alone does not hide the banner, because hideOfflineIfConnected also
        // needs the device network to be available.
        AppExecutors.post(this::hideOfflineIfConnected);
    }

    @Override
    public void onConnectionState(ConnectionState state) {
        // No Op
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        // No Op
    }

    @Override
    public void onNetworkEvent(NetworkEvent networkEvent) {
        // No Op
    }

    @Override
    public void onChatActions(List<ChatAction> actionList) {
        // No Op
    }

    @Override
    public void onComposeState(ComposeState state) {
        // No Op
    }

    @Override
    public void onMessageReceived(@NonNull ChatMessage lastMessage) {
        // A new message can change both whether the session counts as dead and which alert
        // applies, so both are recomputed.
        AppExecutors.post(this::resetDeadAndRefresh);
    }

    @Override
    public void onMessageUpdated(@Nullable ChatMessage message) {
        AppExecutors.post(this::refreshAlertsOnUpdate);
    }

    @Override
    public void onMessageSent(@Nullable ChatMessage message) {
        AppExecutors.post(this::refreshAlertsOnEvent);
    }

    @Override
    public void onMessageDelivered(@NonNull ChatMessage lastMessage) {
        // No Op
    }

    @Override
    public void onMessageFailed(@NonNull ChatMessage lastMessage) {
        // No Op
    }

    @Override
    public void onSessionExpired() {
        // No Op
    }

    @Override
    public void onChangeEvent(@NonNull ChangeEvent changeEvent) {
        // No Op
    }

    @Override
    public void onComposeStopped() {
        // No Op
    }

    @Override
    public void onHistoryLoading() {
        // No Op
    }

    @Override
    public void onError(Throwable e) {
        // No Op
    }

    @Override
    public void onOperatorEvent(@NonNull OperatorEvent lastEvent) {
        // No Op
    }

    @Override
    public void onMessageDeleted(@NonNull ChatMessage lastMessage) {
        // No Op
    }

    @Override
    public void onConversationEvent(@NonNull ConversationEvent conversation) {
        // No Op
    }

    @Override
    public void onComposeStarted() {
        // No Op
    }

    @Override
    public void onMessageRead(@NonNull ChatMessage lastMessage) {
        // No Op
    }

    @Override
    public void onChannelRequested(ContactChannels.ChannelType channel) {
        // No Op
    }

    @Override
    public void onMessageIdChanged(@NonNull String placeholderId, @NonNull String originalId) {
        // No Op
    }

    @Override
    public void onHelpdeskArticle(@Nullable OperatorEvent.HelpdeskArticle article) {
        // No Op
    }

    @Override
    public void onTypingEvent(@NonNull TypingEvent typingEvent) {
        // No Op
    }

    @Override
    public void onMoreMessagesNeeded(boolean needMoreMessages) {
        // No Op
    }

    @Override
    public void onUnreadCleared() {
        // No Op
    }

    @Override
    public void onOperatorsUpdated() {
        // No Op
    }

    @Override
    public void onHistoryLoaded() {
        // No Op
    }

    @Override
    public void onHistoryEnd() {
        // No Op
    }

    @Override
    public void onHistoryFailed() {
        // No Op
    }

    @Override
    public void onMessagesLost(@Nullable List<Long> lostFragmentLengthList) {
        // No Op
    }

    @Override
    public void onSessionCleared() {
        // No Op
    }

    @Override
    public void onAvailabilityChanged() {
        // No Op
    }

    @Override
    public void onSessionJoined(@NonNull SessionJoinedEvent sessionJoined) {
        // The alert logic reads the joined session from ChatStore, and updateAlertState hides the
        // alert whenever the store has none.
        AppExecutors.post(this::refreshAlertsOnJoin);
    }

    @Override
    public void onSettingsUpdated(@NonNull SettingsEvent lastSettings) {
        // New settings can change the resolved strings and status options, so all banner texts are
        // bound again.
        AppExecutors.post(this::rebindBannerTexts);
    }

    void showOfflineState() {
        if (!FragmentUtils.isAttached(chatFragment)) {
            return;
        }
        chatFragment.setOfflineBannerVisible(true);
    }

    void hideOfflineIfConnected() {
        if (!FragmentUtils.isAttached(chatFragment)) {
            return;
        }
        // requireContext would throw on a detached fragment, which the check above rules out. The
        // application context is enough for the network query.
        final Context appContext = chatFragment.requireContext().getApplicationContext();
        // If the socket is up but the device reports no network, the banner is left as it is.
        if (NetworkUtils.isNetworkAvailable(appContext)) {
            chatFragment.setOfflineBannerVisible(false);
        }
    }

    /**
     * Re-reads ChatStore and shows the highest-priority alert, or hides it. The two methods below
     * do the same work for their own callbacks.
     */
    void refreshAlertsOnJoin() {
        if (!FragmentUtils.isAttached(chatFragment)) {
            return;
        }
        chatFragment.updateAlertState(chatFragment.requireContext());
    }

    void refreshAlertsOnUpdate() {
        if (!FragmentUtils.isAttached(chatFragment)) {
            return;
        }
        chatFragment.updateAlertState(chatFragment.requireContext());
    }

    void refreshAlertsOnEvent() {
        if (!FragmentUtils.isAttached(chatFragment)) {
            return;
        }
        chatFragment.updateAlertState(chatFragment.requireContext());
    }

    /**
     * The dead banner sets the message list's top inset and the alert sets its bottom padding, so
     * both can be on screen together.
     */
    void resetDeadAndRefresh() {
        if (!FragmentUtils.isAttached(chatFragment)) {
            return;
        }
        chatFragment.updateDeadBanner();
        chatFragment.updateAlertState(chatFragment.requireContext());
    }

    void rebindBannerTexts() {
        if (!FragmentUtils.isAttached(chatFragment)) {
            return;
        }
        // Only rewrites text, so visibility and insets stay untouched.
        chatFragment.bindBannerTexts(chatFragment.requireContext());
    }
}
