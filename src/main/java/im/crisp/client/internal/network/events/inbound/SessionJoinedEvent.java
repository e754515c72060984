package im.crisp.client.internal.network.events.inbound;

import im.crisp.client.internal.model.SessionStatus;

import json.JsonKey;

/**
 * The session the client joined, with its current status.
 */
public final class SessionJoinedEvent {

    @JsonKey("session_id")
    private String sessionId;
    @JsonKey("status")
    private SessionStatus status;

    public String getSessionId() {
        return sessionId;
    }

    public SessionStatus getStatus() {
        return status;
    }

    public void setStatus(SessionStatus status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "SessionJoinedEvent{" + sessionId + ", " + status + '}';
    }
}
