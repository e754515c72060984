/*
 * Keeps one process-wide OkHttp WebSocket to the relay and routes traffic both ways. User actions
 * go through send, which wraps them in a typed frame and returns false when no socket is open.
 * Incoming text goes through RelayListener to onFrame, which parses each frame by type, updates
 * ChatStore and fans the result out through dispatch. Listeners sit in a copy-on-write list. The
 * socket's lifetime is guarded by the instance lock: connect opens a socket only when none is
 * held, and closed lets only the current socket's end reset state and notify listeners.
 */
package im.crisp.client.internal.chat;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.external.data.message.content.FileContent;
import im.crisp.client.internal.chat.ChatActions.ChatAction;
import im.crisp.client.internal.compose.ComposeState;
import im.crisp.client.internal.connection.ConnectionState;
import im.crisp.client.internal.connection.NetworkEvent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ContactChannels.ChannelType;
import im.crisp.client.internal.data.MessagePicker;
import im.crisp.client.internal.errors.ConfigurationException;
import im.crisp.client.internal.event.ChangeEvent;
import im.crisp.client.internal.event.ConversationEvent;
import im.crisp.client.internal.event.OperatorEvent;
import im.crisp.client.internal.event.OperatorEvent.HelpdeskArticle;
import im.crisp.client.internal.event.TypingEvent;
import im.crisp.client.internal.model.Gif;
import im.crisp.client.internal.model.IdType;
import im.crisp.client.internal.network.NetworkUtils;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.store.ChatStore;
import im.crisp.client.internal.util.ClientUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;


import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The chat client: a WebSocket to the chat relay. It sends what the user does and dispatches
 * what the relay sends to the listeners, keeping the state in {@link ChatStore}.
 * <p>
 * Frames are JSON objects {@code {"type": ..., "data": {...}}}.
 */
public final class ChatClient {

    /**
     * Receives the chat events. Every method has an empty default; for each event the client
     * calls each method whose name and parameter describe it.
     */
    public interface ChatListener {
        default void onConnecting() {}
        default void onConnected() {}
        default void onSocketConnected() {}
        default void onDisconnected() {}
        default void onSocketDisconnected() {}
        default void onConnectionState(ConnectionState state) {}
        default void onConnectionStateChanged(ConnectionState state) {}
        default void onConnectionChanged(ConnectionState state) {}
        default void onNetworkEvent(NetworkEvent event) {}
        default void onGifSent(Gif gif) {}
        default void onConnectivityChanged(boolean isConnected) {}
        default void onNetworkChanged() {}
        default void onSettingsUpdated(SettingsEvent event) {}
        default void onSettings(SettingsEvent event) {}
        default void onSessionJoined(SessionJoinedEvent event) {}
        default void onSessionJoinedEvent(SessionJoinedEvent event) {}
        default void onMessageReceived(ChatMessage message) {}
        default void onMessageArrived(ChatMessage message) {}
        default void onMessageSent(ChatMessage message) {}
        default void onMessageAdded(ChatMessage message) {}
        default void onMessageAppended(ChatMessage message) {}
        default void onMessageDelivered(ChatMessage message) {}
        default void onMessageStatusChanged(ChatMessage message) {}
        default void onMessageUpdated(ChatMessage message) {}
        default void onMessageChanged(ChatMessage message) {}
        default void onMessageFailed(ChatMessage message) {}
        default void onMessageDeleted(ChatMessage message) {}
        default void onMessageRemoved(ChatMessage message) {}
        default void onMessageRead(ChatMessage message) {}
        default void onMessageFocusRequested(ChatMessage message) {}
        default void onMessageHighlighted(ChatMessage message) {}
        default void a(ChatMessage message) {}
        default void b(ChatMessage message) {}
        default void c(ChatMessage message) {}
        default void d(ChatMessage message) {}
        default void e(ChatMessage message) {}
        default void f(ChatMessage message) {}
        default void g(ChatMessage message) {}
        default void onTypingEvent(TypingEvent event) {}
        default void onTyping(TypingEvent event) {}
        default void onComposeState(ComposeState state) {}
        default void onComposeStateChanged(ComposeState state) {}
        default void onComposeChanged(ComposeState state) {}
        default void onComposeStarted() {}
        default void onComposeStopped() {}
        default void onTypingStarted() {}
        default void onTypingStopped() {}
        default void onChangeEvent(ChangeEvent event) {}
        default void onChanged(ChangeEvent event) {}
        default void onOperatorEvent(OperatorEvent event) {}
        default void onOperatorChanged(OperatorEvent event) {}
        default void onHelpdeskSearchResults(OperatorEvent event) {}
        default void onConversationEvent(ConversationEvent event) {}
        default void onConversationChanged(ConversationEvent event) {}
        default void onHelpdeskSuggestion(ConversationEvent event) {}
        default void onHelpdeskArticle(HelpdeskArticle article) {}
        default void onArticleOpened(HelpdeskArticle article) {}
        default void onArticleSelected(HelpdeskArticle article) {}
        default void a(HelpdeskArticle article) {}
        default void onChatActions(List<ChatAction> actions) {}
        default void onActionsChanged(List<ChatAction> actions) {}
        default void onActionsReceived(List<ChatAction> actions) {}
        default void b(List<ChatAction> actions) {}
        default void onChannelRequested(ChannelType channel) {}
        default void onChannelType(ChannelType channel) {}
        default void onChannelChanged(ChannelType channel) {}
        default void onRequestScrollToChannel(ChannelType channel) {}
        default void a(ChannelType channel) {}
        default void onFrameRequested(String title, String url) {}
        default void onUploadUrl(String uploadId, String url) {}
        default void onBackRequested() {}
        default void onMessageIdChanged(String placeholderId, String originalId) {}
        default void onNotice(String title, String message) {}
        default void onPropertyChanged(String key, String value) {}
        default void onPairReceived(String key, String value) {}
        default void onEndpointChanged(String serverUrl, String websiteId) {}
        default void a(String key, String value) {}
        default void onMessagesLost(List<Long> ids) {}
        default void onConnectedOperators(List<Long> ids) {}
        default void onMessageIdsLoaded(List<Long> ids) {}
        default void onIdsReceived(List<Long> ids) {}
        default void onIdsUpdated(List<Long> ids) {}
        default void a(List<Long> ids) {}
        default void onMoreMessagesNeeded(boolean value) {}
        default void onEnabledChanged(boolean value) {}
        default void onBlockedChanged(boolean value) {}
        default void onVisibilityChanged(boolean value) {}
        default void onBusyChanged(boolean value) {}
        default void onHistoryLoaded(boolean value) {}
        default void onFlagChanged(boolean value) {}
        default void onLockChanged(boolean value) {}
        default void onProactiveChanged(boolean value) {}
        default void a(boolean value) {}
        default void b(boolean value) {}
        default void onError(Throwable error) {}
        default void onReconnecting() {}
        default void onReconnected() {}
        default void onSocketTimeout() {}
        default void onAuthenticated() {}
        default void onInitialized() {}
        default void onSessionExpired() {}
        default void onSessionCleared() {}
        default void onSessionLoaded() {}
        default void onSessionReset() {}
        default void onSessionStarted() {}
        default void onSessionEnded() {}
        default void onSessionPaused() {}
        default void onSessionResumed() {}
        default void onHistoryLoading() {}
        default void onHistoryLoaded() {}
        default void onHistoryEnd() {}
        default void onHistoryFailed() {}
        default void onHistoryCleared() {}
        default void onUnreadCleared() {}
        default void onOperatorsUpdated() {}
        default void onOperatorsAvailable() {}
        default void onAvailabilityChanged() {}
        default void onChatOpened() {}
        default void onChatClosed() {}
        default void onRefreshed() {}
        default void onDetached() {}
        default void onFinalScrollRequested() {}
        default void onLoadStarted() {}
        default void onLoadFinished() {}
        default void onHidden() {}
        default void onStarted() {}
        default void onStopped() {}
        default void onReset() {}
        default void onCleared() {}
        default void onIdle() {}
        default void onMediaPickerVisibilityChanged(boolean visible) {}
        default void onFeedbackVisibilityChanged(boolean visible) {}
        default void onSmileyPicked(String code) {}
        default void a() {}
        default void b() {}
        default void c() {}
        default void d() {}
        default void e() {}
        default void f() {}
        default void g() {}
        default void h() {}
        default void i() {}
        default void j() {}
        default void k() {}
        default void l() {}
        default void m() {}
    }

    /**
     * Created eagerly when the class loads, so every caller shares this one instance, its socket
     * and its listeners.
     */
    private static final ChatClient instance = new ChatClient();

    /**
     * The relay's WebSocket URL; the WEBSITE ID is appended as the last path segment.
     */
    private static String endpoint;

    private final Gson gson = new Gson();
    /**
     * Copy-on-write, so dispatch can iterate on OkHttp's thread while the UI thread adds or
     * removes listeners without disturbing a loop already running. addIfAbsent keeps each listener
     * at most once, so no listener gets an event twice.
     */
    private final CopyOnWriteArrayList<ChatListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Turns NetworkUtils' availability callbacks into network events through dispatchNetwork. It
     * is registered in connect and removed in disconnect.
     */
    private final NetworkUtils.ConnectionListener networkListener = new NetworkUtils.ConnectionListener() {
        @Override
        public void onConnected() {
            dispatchNetwork(true);
        }

        @Override
        public void onDisconnected() {
            dispatchNetwork(false);
        }
    };
    /**
     * Built lazily on the first connect and reused afterwards; a reconnect replaces only the
     * socket.
     */
    private OkHttpClient httpClient;
    /**
     * The live socket, or null before the first connect and after the last one ended. It is read
     * and written only inside the synchronized methods connect, disconnect, send and closed.
     */
    private WebSocket socket;
    /**
     * Volatile because onOpen sets it on OkHttp's thread while isConnected is read from other
     * threads. It turns true only when the handshake completes, not when connect returns, so it
     * can lag behind the socket field.
     */
    private volatile boolean connected;
    /**
     * Ids of the newest GIF search and the newest helpdesk search. A result frame whose id differs
     * from these is dropped, so only the answer to the latest query reaches the listeners.
     */
    private volatile String lastGifSearchId, lastHelpdeskSearchId;

    public static ChatClient getInstance() {
        return instance;
    }

    /**
     * The endpoint is read at each connect, so a change applies from the next connect or reconnect
     * onward.
     */
    public static void setEndpoint(String endpoint) {
        ChatClient.endpoint = endpoint;
    }

    public void addListener(ChatListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(ChatListener listener) {
        listeners.remove(listener);
    }

    /**
     * Opens the socket to the relay and joins the stored session, or a new one.
     *
     * @throws ConfigurationException if the WEBSITE ID is not valid.
     */
    public synchronized void connect() throws ConfigurationException {
        // A socket that is opening or already open makes this a no-op, so two calls never open two
        // sockets.
        if (socket != null) {
            return;
        }
        // Built before any state changes. If the website id lookup throws ConfigurationException,
        // no network listener has been registered and nothing has been dispatched. With endpoint E
        // and website id W, the URL is E/W.
        String url = endpoint + "/" + NetworkUtils.getWebsiteId();
        if (httpClient == null) {
            httpClient = NetworkUtils.createHttpClient();
        }
        // Network watching starts together with the connection attempt, so availability changes
        // are reported while the handshake is still pending.
        NetworkUtils.addListener(networkListener);
        NetworkUtils.registerNetworkCallback(Crisp.getContext());
        // CONNECTING and onConnecting go out before the socket exists, so no relay callback for
        // this attempt can reach listeners ahead of them.
        dispatchState(ConnectionState.CONNECTING);
        listeners.forEach(ChatListener::onConnecting);
        // newWebSocket returns at once; the handshake continues on OkHttp's threads and ends in
        // RelayListener.onOpen or onFailure.
        socket = httpClient.newWebSocket(new Request.Builder().url(url).build(), new RelayListener());
    }

    public synchronized void disconnect() {
        if (socket != null) {
            // Code 1000 is the normal-closure status of the WebSocket protocol.
            socket.close(1000, null);
            // With the field cleared, the later onClosed for this socket fails the identity check
            // in closed, so the disconnect is dispatched only once, here.
            socket = null;
            connected = false;
            dispatchDisconnected();
        }
        // Runs even when no socket was open, so network watching also stops after a connection
        // that had already failed or closed.
        NetworkUtils.removeListener(networkListener);
        NetworkUtils.unregisterNetworkCallback(Crisp.getContext());
    }

    /**
     * Sends a text message from the user; it is kept in the store until the relay acknowledges it.
     */
    public ChatMessage sendMessage(String text) {
        return sendMessage(Message.Type.TEXT, text);
    }

    private ChatMessage sendMessage(Message.Type type, String content) {
        // The same instant supplies both the unique id and the stored time of the message.
        long now = System.currentTimeMillis();
        return post(new ChatMessage(ClientUtils.toUniqueId(new Date(now)), ChatMessage.From.USER, type, content, now));
    }

    /**
     * Sends a file the user uploaded, as a message whose content is the file's name, URL and type.
     */
    public ChatMessage sendFile(FileContent file) {
        long now = System.currentTimeMillis();
        return post(new ChatMessage(ClientUtils.toUniqueId(new Date(now)), ChatMessage.From.USER, file, now));
    }

    /**
     * The store and the listeners get the message before it is sent, so the UI shows it at once.
     * If the frame cannot be queued, the message stays in the store and is marked failed rather
     * than removed.
     */
    private ChatMessage post(ChatMessage message) {
        ChatStore.getInstance().addMessage(message);
        dispatch(l -> {
            l.onMessageSent(message);
            l.onMessageAdded(message);
            l.onMessageAppended(message);
        });
        // send returns false when there is no socket, or when OkHttp refuses the frame because the
        // socket is closing or its outgoing queue is full.
        if (!send("message:send", gson.toJsonTree(message).getAsJsonObject())) {
            fail(message);
        }
        return message;
    }

    /**
     * Sends again a message that failed to reach the relay.
     */
    public void resendMessage(ChatMessage message) {
        // Cleared before sending. fail sets it back if the frame still cannot be queued, so a
        // retry never leaves the flag wrong.
        message.setFailed(false);
        if (send("message:send", gson.toJsonTree(message).getAsJsonObject())) {
            dispatch(l -> {
                l.onMessageUpdated(message);
                l.onMessageStatusChanged(message);
            });
        } else {
            fail(message);
        }
    }

    /**
     * A failure reaches each listener as three calls in this order: the failure itself, then the
     * generic update hook and the status-change hook.
     */
    private void fail(ChatMessage message) {
        message.setFailed(true);
        dispatch(l -> {
            l.onMessageFailed(message);
            l.onMessageUpdated(message);
            l.onMessageStatusChanged(message);
        });
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Closes the socket and opens it again, joining the same session.
     */
    public void reconnect() {
        // Each step takes the lock on its own, so listeners see DISCONNECTED and then CONNECTING.
        // The session id kept in ChatStore lets onOpen rejoin the same session.
        disconnect();
        try {
            connect();
        } catch (ConfigurationException e) {
            // A configuration error here is only logged; with no socket opened, the client stays
            // disconnected.
            Crisp.log("Crisp", e);
        }
    }

    /**
     * Asks the relay for the session's messages; those not held yet are added, and the list
     * scrolls to the end.
     */
    public void requestMessages() {
        // The reply comes back as a message:history frame, which onFrame merges into the store.
        send("message:history:request", new JsonObject());
    }

    /**
     * Asks the operators to reply through {@code channel} and shows where the user gives it.
     */
    public void requestContactChannel(ChannelType channel) {
        JsonObject data = new JsonObject();
        data.addProperty("channel", channel.name());
        send("session:channel:request", data);
        // Listeners are told about the request whatever send returned.
        dispatch(l -> {
            l.onChannelRequested(channel);
            l.onRequestScrollToChannel(channel);
        });
    }

    /**
     * Marks the operator messages among {@code ids} that are still unread as read, here and on the
     * relay.
     */
    public void markMessagesRead(List<Long> ids) {
        // Only ids found in the store whose message is still unread are marked and sent. A
        // duplicate id is sent once, because the second lookup finds the message already read.
        // Example: ids [5, 7, 9], with 7 already read and 9 unknown, send fingerprints [5]. When
        // nothing qualifies, no frame goes out.
        ChatStore store = ChatStore.getInstance();
        JsonArray read = new JsonArray();
        for (Long id : ids) {
            ChatMessage message = store.findMessage(id);
            if (message != null && message.isUnread()) {
                message.setRead(true);
                read.add(id);
                dispatch(l -> l.onMessageRead(message));
            }
        }
        if (read.size() > 0) {
            JsonObject data = new JsonObject();
            data.add("fingerprints", read);
            send("message:read", data);
        }
    }

    /**
     * Sets the session's new-messages flag; the chat screen shows or hides its alert.
     */
    public void setNewMessagesVisible(boolean visible) {
        SessionJoinedEvent joined = ChatStore.getInstance().getSessionJoined();
        // Nothing happens before a session has been joined, or when the flag already holds this
        // value, so repeated calls do not dispatch again.
        if (joined != null && joined.getFlags().hasNewMessages() != visible) {
            joined.getFlags().setNewMessages(visible);
            dispatchSessionJoined(joined);
        }
    }

    /**
     * Keeps how far, in dp, the user scrolled the messages.
     */
    public void setScrollOffset(int offset) {
        ChatStore.getInstance().setScrollOffset(offset);
    }

    public void sendTyping(String excerpt, boolean isTyping) {
        // Without a socket, send returns false and the typing update is simply dropped.
        JsonObject data = new JsonObject();
        data.addProperty("typing", isTyping);
        data.addProperty("excerpt", excerpt);
        send("message:compose:send", data);
    }

    public void updateDraft(String draft) {
        ChatStore.getInstance().setDraft(draft);
    }

    /**
     * Sends the choice picked in the picker of the message sent at {@code timestamp}.
     */
    public void submitAnswer(long timestamp, MessagePicker picker) {
        // Sends one frame per selected choice, each with the same timestamp and picker id. If no
        // choice is selected, nothing is sent.
        for (MessagePicker.PickerChoice choice : picker.getChoices()) {
            if (choice.isSelected()) {
                JsonObject data = new JsonObject();
                data.addProperty("timestamp", timestamp);
                data.addProperty("id", picker.getId());
                data.addProperty("value", choice.getValue());
                send("message:picker:answer", data);
            }
        }
    }

    /**
     * Asks the chat screen to show {@code url} in its web frame.
     */
    public void openFrame(String title, String url) {
        dispatch(l -> l.onFrameRequested(title, url));
    }

    /**
     * Asks the chat screen to leave its web frame and show the chat again.
     */
    public void goBack() {
        dispatch(ChatListener::onBackRequested);
    }

    /**
     * Sends a GIF picked in the media picker as a message, whose content is the GIF's URL.
     */
    public ChatMessage sendGif(Gif gif) {
        // Goes through the ordinary message path, so the GIF message is stored, dispatched and can
        // fail like any other. onGifSent follows after that.
        ChatMessage message = sendMessage(Message.Type.ANIMATION, gif.getUrl());
        dispatch(l -> l.onGifSent(gif));
        return message;
    }

    /**
     * Puts a smiley picked in the media picker into the message being written.
     */
    public void pickSmiley(String code) {
        dispatch(l -> l.onSmileyPicked(code));
    }

    /**
     * Asks the chat screen to show or hide its smileys and GIFs picker.
     */
    public void setMediaPickerVisible(boolean visible) {
        dispatch(l -> l.onMediaPickerVisibilityChanged(visible));
    }

    /**
     * Asks the chat screen to show or hide its rating card.
     */
    public void setFeedbackVisible(boolean visible) {
        dispatch(l -> l.onFeedbackVisibilityChanged(visible));
    }

    /**
     * Sends the user's rating of the conversation (1 to 5) with a comment, then closes the card.
     */
    public void sendFeedback(int rating, String comment) {
        JsonObject data = new JsonObject();
        data.addProperty("rating", rating);
        data.addProperty("comment", comment);
        send("session:feedback:send", data);
        // The card is closed whether or not the frame could be queued.
        setFeedbackVisible(false);
    }

    /**
     * Asks the relay where to upload a file; the URL comes to the listeners' onUploadUrl with the
     * id returned here.
     */
    public String requestUploadUrl(String name, String type) {
        // The id is made before sending so the caller can match the later upload:url frame, which
        // onFrame passes to onUploadUrl together with this id.
        String id = ClientUtils.buildIdentifier(IdType.Kind.UPLOAD);
        JsonObject data = new JsonObject();
        data.addProperty("id", id);
        data.addProperty("name", name);
        data.addProperty("type", type);
        send("upload:request", data);
        return id;
    }

    public void searchGifs(String query) {
        // Each call replaces the id, so results of any earlier GIF search are ignored from now on.
        lastGifSearchId = ClientUtils.buildIdentifier(IdType.Kind.SEARCH);
        search("gifs:search", lastGifSearchId, query);
    }

    public void searchHelpdesk(String query) {
        // Each call replaces the id, so results of any earlier helpdesk search are ignored from
        // now on.
        lastHelpdeskSearchId = ClientUtils.buildIdentifier(IdType.Kind.SEARCH);
        search("helpdesk:search", lastHelpdeskSearchId, query);
    }

    /**
     * Sends a search whose id the caller has already kept as the last one, so that an answer
     * arriving before this returns is not dropped as stale.
     */
    private void search(String type, String id, String query) {
        JsonObject data = new JsonObject();
        data.addProperty("id", id);
        data.addProperty("query", query);
        send(type, data);
    }

    /**
     * Sharing the lock with connect and disconnect means the socket cannot be swapped between the
     * null check and the send. Example: type message:read with data {"fingerprints":[5]} goes out
     * as {"type":"message:read","data":{"fingerprints":[5]}}.
     */
    private synchronized boolean send(String type, JsonObject data) {
        if (socket == null) {
            return false;
        }
        JsonObject frame = new JsonObject();
        frame.addProperty("type", type);
        frame.add("data", data);
        return socket.send(frame.toString());
    }

    /**
     * Listeners run on the caller's thread, which for relay frames is OkHttp's thread, so a
     * listener that touches views must post to the main thread itself. An exception from one
     * listener stops the rest of this dispatch.
     */
    private void dispatch(Consumer<ChatListener> call) {
        for (ChatListener listener : listeners) {
            call.accept(listener);
        }
    }

    private void dispatchState(ConnectionState state) {
        dispatch(l -> {
            l.onConnectionState(state);
            l.onConnectionStateChanged(state);
            l.onConnectionChanged(state);
        });
    }

    private void dispatchNetwork(boolean available) {
        // One event object is shared by every listener in this dispatch.
        NetworkEvent event = new NetworkEvent(available);
        dispatch(l -> {
            l.onNetworkEvent(event);
            l.onConnectivityChanged(available);
            l.onNetworkChanged();
        });
    }

    /**
     * Runs on OkHttp's reader thread, once per text frame. Each branch updates ChatStore before
     * dispatching, so listeners that read the store see the new state.
     */
    private void onFrame(String type, JsonObject data) {
        ChatStore store = ChatStore.getInstance();
        switch (type) {
            case "settings": {
                SettingsEvent settings = gson.fromJson(data, SettingsEvent.class);
                store.setSettings(settings);
                dispatch(l -> {
                    l.onSettingsUpdated(settings);
                    l.onSettings(settings);
                });
                break;
            }
            case "session:joined":
            case "session:update": {
                SessionJoinedEvent joined = gson.fromJson(data, SessionJoinedEvent.class);
                // Both the joined frame and the update frame replace the stored session as a
                // whole.
                store.setSessionJoined(joined);
                dispatchSessionJoined(joined);
                break;
            }
            case "session:status": {
                // A status that arrives before any session was joined is ignored, since there is
                // no session to attach it to.
                SessionJoinedEvent joined = store.getSessionJoined();
                if (joined != null) {
                    joined.setStatus(gson.fromJson(data, im.crisp.client.internal.model.SessionStatus.class));
                    dispatchSessionJoined(joined);
                }
                break;
            }
            case "message:received": {
                ChatMessage message = gson.fromJson(data, ChatMessage.class);
                // Live messages are added without the duplicate check that history applies.
                store.addMessage(message);
                dispatch(l -> {
                    l.onMessageReceived(message);
                    l.onMessageArrived(message);
                });
                break;
            }
            case "message:acknowledge:delivered": {
                // The fingerprint is looked up as the message id; an unknown fingerprint is
                // ignored.
                ChatMessage message = store.findMessage(data.get("fingerprint").getAsLong());
                if (message != null) {
                    message.setDelivered(true);
                    dispatch(l -> {
                        l.onMessageDelivered(message);
                        l.onMessageStatusChanged(message);
                    });
                }
                break;
            }
            case "message:history": {
                List<Long> ids = new ArrayList<>();
                for (JsonElement element : data.getAsJsonArray("messages")) {
                    ChatMessage message = gson.fromJson(element, ChatMessage.class);
                    // Messages already held are skipped, so asking for history again does not add
                    // them twice. The id list then covers every stored message, old and new.
                    // Example: with 1 and 2 stored and a history of 2 and 3, only 3 is added and
                    // the ids 1, 2 and 3 are reported.
                    if (store.findMessage(message.getId()) == null) {
                        store.addMessage(message);
                    }
                }
                for (ChatMessage message : store.getMessages()) {
                    ids.add(message.getId());
                }
                dispatch(l -> {
                    l.onMessageIdsLoaded(ids);
                    l.onFinalScrollRequested();
                });
                // Loading the history also clears the new-messages alert.
                setNewMessagesVisible(false);
                break;
            }
            case "message:compose:receive": {
                TypingEvent typing = gson.fromJson(data, TypingEvent.class);
                // The flag is mapped to a compose state once, so every compose hook receives the
                // same value.
                ComposeState state = typing.isTyping() ? ComposeState.STARTED : ComposeState.STOPPED;
                dispatch(l -> {
                    l.onTypingEvent(typing);
                    l.onTyping(typing);
                    l.onComposeState(state);
                    l.onComposeStateChanged(state);
                    l.onComposeChanged(state);
                    if (typing.isTyping()) {
                        l.onComposeStarted();
                        l.onTypingStarted();
                    } else {
                        l.onComposeStopped();
                        l.onTypingStopped();
                    }
                });
                break;
            }
            case "gifs:results": {
                ChangeEvent results = gson.fromJson(data, ChangeEvent.class);
                // Results of an older search than the last one are dropped.
                if (results.getId().equals(lastGifSearchId)) {
                    dispatch(l -> {
                        l.onChangeEvent(results);
                        l.onChanged(results);
                    });
                }
                break;
            }
            case "session:feedback:request":
                // The relay can open the rating card directly, through the same path the UI uses.
                setFeedbackVisible(true);
                break;
            case "helpdesk:results": {
                OperatorEvent results = gson.fromJson(data, OperatorEvent.class);
                // The same data is parsed twice, once for each event type. Both events go out only
                // when the id matches the latest helpdesk search.
                ConversationEvent suggestion = gson.fromJson(data, ConversationEvent.class);
                if (results.getId().equals(lastHelpdeskSearchId)) {
                    dispatch(l -> {
                        l.onHelpdeskSuggestion(suggestion);
                        l.onConversationEvent(suggestion);
                        l.onConversationChanged(suggestion);
                        l.onHelpdeskSearchResults(results);
                        l.onOperatorEvent(results);
                        l.onOperatorChanged(results);
                    });
                }
                break;
            }
            case "upload:url": {
                // The id is the one requestUploadUrl returned, so the caller can tell which upload
                // this URL belongs to.
                String id = data.get("id").getAsString();
                String url = data.get("url").getAsString();
                dispatch(l -> l.onUploadUrl(id, url));
                break;
            }
            default:
                Crisp.log(Logger.Level.WARN, "Crisp", "Unknown relay frame: " + type);
        }
    }

    private void dispatchSessionJoined(SessionJoinedEvent joined) {
        dispatch(l -> {
            l.onSessionJoined(joined);
            l.onSessionJoinedEvent(joined);
        });
    }

    /**
     * Forgets the socket that closed; false when it was already replaced or closed by the client.
     */
    private synchronized boolean closed(WebSocket webSocket) {
        // A callback from a socket that disconnect already cleared, or that a newer connect
        // replaced, must not reset the current socket's state.
        if (socket != webSocket) {
            return false;
        }
        socket = null;
        connected = false;
        return true;
    }

    /**
     * Called from disconnect, onClosed and onFailure. Each of them clears the socket first, so for
     * any one socket this runs at most once.
     */
    private void dispatchDisconnected() {
        dispatchState(ConnectionState.DISCONNECTED);
        dispatch(l -> {
            l.onDisconnected();
            l.onSocketDisconnected();
        });
    }

    private final class RelayListener extends WebSocketListener {

        @Override
        public void onOpen(@NonNull WebSocket webSocket, @NonNull Response response) {
            // Set before any dispatch, so isConnected already returns true inside onConnected.
            connected = true;
            dispatchState(ConnectionState.CONNECTED);
            dispatch(l -> {
                l.onConnected();
                l.onSocketConnected();
            });
            JsonObject data = new JsonObject();
            SessionJoinedEvent joined = ChatStore.getInstance().getSessionJoined();
            // A stored session id asks the relay to resume that session; null asks for a new one.
            data.addProperty("session_id", joined != null ? joined.getSessionId() : null);
            data.addProperty("useragent", ClientUtils.getUserAgent());
            send("session:join", data);
        }

        @Override
        public void onMessage(@NonNull WebSocket webSocket, @NonNull String text) {
            // Each frame is expected to be an object with a string type and an object data; any
            // other shape throws on this thread.
            JsonObject frame = gson.fromJson(text, JsonObject.class);
            onFrame(frame.get("type").getAsString(), frame.getAsJsonObject("data"));
        }

        @Override
        public void onClosed(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
            // Only the current socket's close is dispatched here; a socket cleared by disconnect
            // was already reported there.
            if (closed(webSocket)) {
                dispatchDisconnected();
            }
        }

        @Override
        public void onFailure(@NonNull WebSocket webSocket, @NonNull Throwable t, Response response) {
            // For the current socket only, the failure is logged and passed to onError before the
            // disconnected events.
            if (closed(webSocket)) {
                Crisp.log("Crisp", t);
                dispatch(l -> l.onError(t));
                dispatchDisconnected();
            }
        }
    }
}
