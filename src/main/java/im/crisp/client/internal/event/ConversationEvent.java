package im.crisp.client.internal.event;

import json.JsonKey;

/**
 * A search suggestion for the helpdesk.
 */
public final class ConversationEvent {

    @JsonKey("suggestion")
    private String suggestion;

    public String getSuggestion() {
        return suggestion;
    }
}
