package im.crisp.client.internal.network.events.inbound;

import im.crisp.client.internal.model.SessionStatus;

import im.crisp.client.internal.data.SessionFlags;

import com.google.gson.annotations.SerializedName;

/**
 * The session the client joined, with its current status.
 */
public final class SessionJoinedEvent {

    @SerializedName("session_id")
    private String sessionId;
    @SerializedName("status")
    private SessionStatus status;
    @SerializedName("error")
    private boolean error;
    @SerializedName("no_reply_trigger")
    private boolean noReplyTrigger;
    /**
     * These defaults hold only when the key is absent from the JSON; an explicit null there
     * replaces them with null.
     */
    @SerializedName("availability")
    private Availability availability = Availability.ONLINE;
    @SerializedName("flags")
    private SessionFlags flags = new SessionFlags();
    @SerializedName("settings")
    private Settings settings = new Settings();

    /**
     * Whether the operators are there to answer soon.
     */
    public enum Availability {
        ONLINE,
        AWAY
    }

    public static final class Settings {
        @SerializedName("top_padding")
        private int topPaddingDp;

        /**
         * The space, in dp, the message list scrolls past when the session opens.
         */
        public int getTopPaddingDp() {
            return topPaddingDp;
        }
    }

    public String getSessionId() {
        return sessionId;
    }

    public SessionStatus getStatus() {
        return status;
    }

    /**
     * The status can be replaced after parsing, which changes what toString prints.
     */
    public void setStatus(SessionStatus status) {
        this.status = status;
    }

    /**
     * The session could not be joined as it was; the user may reconnect.
     */
    public boolean hasError() {
        return error;
    }

    /**
     * No operator replied in time, so the chat asks for a way to reach the user.
     */
    public boolean hasNoReplyTrigger() {
        return noReplyTrigger;
    }

    public Availability getAvailability() {
        return availability;
    }

    public SessionFlags getFlags() {
        return flags;
    }

    public Settings getSettings() {
        return settings;
    }

    @Override
    public String toString() {
        // The error and no-reply flags appear only when set.
        return "SessionJoinedEvent{" + sessionId + ", " + status + (error ? ", error" : "")
                + (noReplyTrigger ? ", no reply" : "") + ", " + availability + ", " + flags + '}';
    }
}
