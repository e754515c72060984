package im.crisp.client.internal.data;

import com.google.gson.annotations.SerializedName;

/**
 * Flags of the joined session: kept by the service across app starts, and whether messages
 * arrived below what the user sees.
 */
public final class SessionFlags {

    @SerializedName("persistent")
    private boolean persistent;
    /**
     * Only this flag can be changed locally; persistent stays as the JSON gave it.
     */
    @SerializedName("new_messages")
    private boolean newMessages;

    public boolean isPersistent() {
        return persistent;
    }

    public boolean hasNewMessages() {
        return newMessages;
    }

    public void setNewMessages(boolean newMessages) {
        this.newMessages = newMessages;
    }

    @Override
    public String toString() {
        return "flags{persistent=" + persistent + ", new messages=" + newMessages + '}';
    }
}
