package im.crisp.client.internal.ui.fragment;

import androidx.annotation.NonNull;

import im.crisp.client.internal.chat.ChatClient;
import im.crisp.client.internal.chat.ChatActions.ChatAction;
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

import java.util.List;

/**
 * Listener for chat events that reapplies the theme when settings are updated.
 */
class HelpdeskDetailListener implements ChatClient.ChatListener {
    /**
     * Fragment whose theme is reapplied on each settings event.
     */
    final HelpdeskDetailFragment fragment;

    /**
     * Constructs a new listener for the helpdesk detail fragment.
     *
     * @param fragment The helpdesk detail fragment to receive theme updates.
     */
    public HelpdeskDetailListener(@NonNull HelpdeskDetailFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Applies theme if fragment is attached to context.
     */
    void applyThemeIfAttached() {
        // Settings can arrive after the fragment has detached, where requireContext would throw.
        if (FragmentUtils.isAttached(fragment)) {
            fragment.applyTheme(fragment.requireContext());
        }
    }

    /**
     * Of all the callbacks, only the settings one is handled; the others are required by the
     * interface and left empty.
     */
    @Override
    public void a() {
        // not used here
    }

    @Override
    public void onSettingsUpdated(@NonNull SettingsEvent event) {
        // Posted through AppExecutors rather than run inline, because the event can be delivered
        // outside the thread that owns the views.
        AppExecutors.post(this::applyThemeIfAttached);
    }

    @Override
    public void onNetworkEvent(@NonNull NetworkEvent event) {
        // not used here
    }

    @Override
    public void onConnectionState(@NonNull ConnectionState state) {
        // not used here
    }

    @Override
    public void a(@NonNull ChatMessage message) {
        // not used here
    }

    @Override
    public void a(@NonNull ChannelType channel) {
        // not used here
    }

    @Override
    public void onComposeState(@NonNull ComposeState state) {
        // not used here
    }

    @Override
    public void b() {
        // not used here
    }

    @Override
    public void b(@NonNull ChatMessage message) {
        // not used here
    }

    @Override
    public void b(@NonNull List<ChatAction> actions) {
        // not used here
    }

    @Override
    public void b(boolean hasSendFeature) {
        // not used here
    }

    @Override
    public void c() {
        // not used here
    }

    @Override
    public void c(@NonNull ChatMessage message) {
        // not used here
    }

    @Override
    public void d() {
        // not used here
    }

    @Override
    public void d(@NonNull ChatMessage message) {
        // not used here
    }

    @Override
    public void onTypingEvent(@NonNull TypingEvent data) {
        // not used here
    }

    @Override
    public void a(@NonNull HelpdeskArticle article) {
        // not used here
    }

    @Override
    public void e() {
        // not used here
    }

    @Override
    public void e(@NonNull ChatMessage message) {
        // not used here
    }

    @Override
    public void f() {
        // not used here
    }

    @Override
    public void f(@NonNull ChatMessage message) {
        // not used here
    }

    @Override
    public void onHelpdeskSearchResults(@NonNull OperatorEvent data) {
        // not used here
    }

    @Override
    public void g() {
        // not used here
    }

    @Override
    public void g(@NonNull ChatMessage message) {
        // not used here
    }

    @Override
    public void h() {
        // not used here
    }

    @Override
    public void i() {
        // not used here
    }

    @Override
    public void j() {
        // not used here
    }

    @Override
    public void k() {
        // not used here
    }

    @Override
    public void l() {
        // not used here
    }

    @Override
    public void onHelpdeskSuggestion(@NonNull ConversationEvent data) {
        // not used here
    }

    @Override
    public void m() {
        // not used here
    }

    @Override
    public void onChangeEvent(@NonNull ChangeEvent data) {
        // not used here
    }

    @Override
    public void onError(@NonNull Throwable err) {
        // not used here
    }

    @Override
    public void onSessionJoined(@NonNull SessionJoinedEvent data) {
        // not used here
    }

    @Override
    public void a(@NonNull String key, @NonNull String value) {
        // not used here
    }

    @Override
    public void a(@NonNull List<Long> ids) {
        // not used here
    }

    @Override
    public void a(boolean isTyping) {
        // not used here
    }
}
