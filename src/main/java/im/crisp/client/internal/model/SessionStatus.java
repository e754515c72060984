package im.crisp.client.internal.model;

import java.util.Date;

import com.google.gson.annotations.SerializedName;

/**
 * The state of a session as the operator side reports it: active, or dead since a date.
 */
public final class SessionStatus {

    public enum SessionStatusType {
        ACTIVE,
        DEAD
    }

    @SerializedName("type")
    private SessionStatusType type;
    /**
     * Read as milliseconds since the epoch by getDate; 0 when absent.
     */
    @SerializedName("date")
    private long date;

    public SessionStatusType getType() {
        return type;
    }

    public Date getDate() {
        // A new Date each call, so callers cannot change the stored value.
        return new Date(date);
    }

    @Override
    public String toString() {
        return "SessionStatus{" + type + ", " + date + '}';
    }
}
