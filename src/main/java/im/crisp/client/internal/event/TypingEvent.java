package im.crisp.client.internal.event;

import com.google.gson.annotations.SerializedName;

/**
 * The operator started or stopped typing; the excerpt is what they typed so far, if shared.
 */
public final class TypingEvent {

    @SerializedName("typing")
    private boolean typing;
    /**
     * Null when none is shared; typing is false when the key is absent.
     */
    @SerializedName("excerpt")
    private String excerpt;

    public boolean isTyping() {
        return typing;
    }

    public String getExcerpt() {
        return excerpt;
    }
}
