package im.crisp.client.internal.event;

import json.JsonKey;

/**
 * The operator started or stopped typing; the excerpt is what they typed so far, if shared.
 */
public final class TypingEvent {

    @JsonKey("typing")
    private boolean typing;
    @JsonKey("excerpt")
    private String excerpt;

    public boolean isTyping() {
        return typing;
    }

    public String getExcerpt() {
        return excerpt;
    }
}
