package im.crisp.client.internal.store;

import android.content.Context;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the chat state: the configured website, and what the relay sent for it.
 */
public final class ChatStore {

    /**
     * Built eagerly, so every caller shares this one store, whichever getInstance they use.
     */
    private static final ChatStore instance = new ChatStore();

    private String websiteId;
    private SettingsEvent settings;
    private SessionJoinedEvent sessionJoined;
    private final List<ChatMessage> messages = new ArrayList<>();
    private String draft;
    private int scrollOffset;

    public static ChatStore getInstance() {
        return instance;
    }

    /**
     * The context is unused; this returns the same instance as getInstance().
     */
    public static ChatStore getInstance(Context context) {
        return instance;
    }

    public synchronized String getWebsiteId() {
        return websiteId;
    }

    /**
     * Sets the website; the state of another website is dropped.
     */
    public synchronized void setWebsiteId(String websiteId) {
        // A null id throws here. Passing the current id again keeps everything. Switching website
        // keeps scrollOffset, which is not reset.
        if (!websiteId.equals(this.websiteId)) {
            settings = null;
            sessionJoined = null;
            messages.clear();
            draft = null;
        }
        this.websiteId = websiteId;
    }

    public synchronized SettingsEvent getSettings() {
        return settings;
    }

    public synchronized void setSettings(SettingsEvent settings) {
        this.settings = settings;
    }

    public synchronized SessionJoinedEvent getSessionJoined() {
        return sessionJoined;
    }

    public synchronized void setSessionJoined(SessionJoinedEvent sessionJoined) {
        this.sessionJoined = sessionJoined;
    }

    public synchronized List<ChatMessage> getMessages() {
        // A copy, so callers can iterate it while messages are added.
        return new ArrayList<>(messages);
    }

    public synchronized void addMessage(ChatMessage message) {
        messages.add(message);
    }

    /**
     * The last message when it is the user's and failed to reach the relay, so it can be resent;
     * null otherwise.
     */
    public synchronized ChatMessage getFailedLastMessage() {
        // An empty list gives null.
        ChatMessage last = messages.isEmpty() ? null : messages.get(messages.size() - 1);
        return last != null && last.getFrom() == ChatMessage.From.USER && last.isFailed() ? last : null;
    }

    /**
     * The nicknames of the operators who wrote in the session, in order of their first message.
     */
    public synchronized List<String> getOperators() {
        List<String> operators = new ArrayList<>();
        for (ChatMessage message : messages) {
            // Nicknames are compared with equals. A null nickname is listed at most once.
            if (message.getFrom() == ChatMessage.From.OPERATOR && !operators.contains(message.getNickname())) {
                operators.add(message.getNickname());
            }
        }
        return operators;
    }

    /**
     * Linear scan that returns the first match, or null when no message has this id.
     */
    public synchronized ChatMessage findMessage(long id) {
        for (ChatMessage message : messages) {
            if (message.getId() == id) {
                return message;
            }
        }
        return null;
    }

    public synchronized String getDraft() {
        return draft;
    }

    public synchronized void setDraft(String draft) {
        this.draft = draft;
    }

    public synchronized int getScrollOffset() {
        return scrollOffset;
    }

    /**
     * How far, in dp, the user scrolled the message list.
     */
    public synchronized void setScrollOffset(int scrollOffset) {
        this.scrollOffset = scrollOffset;
    }
}
