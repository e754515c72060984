/*
 * Maps one message to and from JSON with Gson, each field under its serialized key, e.g. the id
 * under fingerprint and the text under content. The three constructors chain into one, and
 * delivery, read and failure state change afterwards through the setters.
 */
package im.crisp.client.internal.data;

import im.crisp.client.external.data.message.Message;
import im.crisp.client.external.data.message.content.FileContent;

import com.google.gson.annotations.SerializedName;

/**
 * One message of the chat session, as the relay and the store hold it.
 */
public final class ChatMessage {

    /**
     * Who wrote a message.
     */
    public enum From {
        USER,
        OPERATOR
    }

    @SerializedName("fingerprint")
    private long id;
    @SerializedName("from")
    private From from;
    @SerializedName("type")
    private Message.Type type;
    @SerializedName("content")
    private String text;
    /**
     * No constructor or setter here sets picker or nickname, so they only get values through the
     * Gson mapping.
     */
    @SerializedName("picker")
    private MessagePicker picker;
    @SerializedName("file")
    private FileContent file;
    @SerializedName("nickname")
    private String nickname;
    @SerializedName("timestamp")
    private long timestamp;
    @SerializedName("delivered")
    private boolean delivered;
    @SerializedName("read")
    private boolean read;
    /** The relay could not be reached when it was sent; kept on this device only. */
    private transient boolean failed;

    public ChatMessage(long id, From from, String text, long timestamp) {
        this.id = id;
        this.from = from;
        this.type = Message.Type.TEXT;
        this.text = text;
        this.timestamp = timestamp;
    }

    /**
     * The chained constructor first sets TEXT; this line overwrites it with the given type.
     */
    public ChatMessage(long id, From from, Message.Type type, String content, long timestamp) {
        this(id, from, content, timestamp);
        this.type = type;
    }

    public ChatMessage(long id, From from, FileContent file, long timestamp) {
        // Passes null text, so a file message's getText returns null; the file is set only after
        // the chain returns.
        this(id, from, Message.Type.FILE, null, timestamp);
        this.file = file;
    }

    public long getId() {
        return id;
    }

    public From getFrom() {
        return from;
    }

    public Message.Type getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public MessagePicker getPicker() {
        return picker;
    }

    public FileContent getFile() {
        return file;
    }

    public String getNickname() {
        return nickname;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    public boolean isFailed() {
        return failed;
    }

    /**
     * Gson skips the transient failed field, so a message that is serialized and read back reports
     * not failed.
     */
    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    /**
     * An operator message the user has not read yet.
     */
    public boolean isUnread() {
        // User messages are never unread, whatever their read flag.
        return from == From.OPERATOR && !read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    @Override
    public String toString() {
        // The failed marker and the file are appended only when set; the text is always quoted,
        // even when it is null.
        return "ChatMessage{" + id + ", " + from + ", " + type + ", \"" + text + "\", delivered=" + delivered
                + ", read=" + read + (failed ? ", failed" : "") + (file != null ? ", " + file : "") + '}';
    }
}
