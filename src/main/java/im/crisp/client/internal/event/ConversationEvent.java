package im.crisp.client.internal.event;

import com.google.gson.annotations.SerializedName;

/**
 * A search suggestion for the helpdesk.
 */
public final class ConversationEvent {

    /**
     * Null when the JSON has no suggestion.
     */
    @SerializedName("suggestion")
    private String suggestion;

    public String getSuggestion() {
        return suggestion;
    }
}
