package im.crisp.client.internal.model;

import java.util.Date;

import json.JsonKey;

/**
 * The state of a session as the operator side reports it: active, or dead since a date.
 */
public final class SessionStatus {

    public enum SessionStatusType {
        ACTIVE,
        DEAD
    }

    @JsonKey("type")
    private SessionStatusType type;
    @JsonKey("date")
    private long date;

    public SessionStatusType getType() {
        return type;
    }

    public Date getDate() {
        return new Date(date);
    }

    @Override
    public String toString() {
        return "SessionStatus{" + type + ", " + date + '}';
    }
}
