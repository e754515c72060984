package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Message;

/**
 * Class that represents a {@link Message} audio and its metadata.
 */
public final class AudioContent extends Content
{
    /**
     * The MIME type of the audio
     */
    @SerializedName("type")
    private final String type;
    
    /**
     * The URL of the audio
     */
    @SerializedName("url")
    private final String url;
    
    /**
     * Duration of the audio
     */
    @SerializedName("duration")
    private final int duration;
    
    /**
     * @param url      URL of the audio file
     * @param type     MIME type of the audio file
     * @param duration Duration of the audio
     */
    public AudioContent(@NonNull final String url, @NonNull final String type, final int duration)
    {
        // The @NonNull marks are hints for callers and tools; nothing here rejects null, so a null
        // url or type is stored as given.
        this.type = type;
        this.url = url;
        // Stored as given with no range check, so zero or negative durations pass through
        // unchanged; the unit is not fixed by this class.
        this.duration = duration;
    }
    
    /**
     * @return Duration of the audio
     */
    public int getDuration()
    {
        return duration;
    }
    
    /**
     * @return The MIME  type of the audio file
     */
    public String getType()
    {
        return type;
    }
    
    /**
     * @return Retrieve  URL of the audio file
     */
    public String getUrl()
    {
        return url;
    }
    
    /**
     * Duration is printed bare while type and url are quoted, matching their int and String kinds.
     */
    public String toString()
    {
        return "[" +
                Message.Type.AUDIO +
                ", {" +
                "type: \"" + type +
                "\", url: \"" + url +
                "\", duration: " + duration + "}]";
    }
}
