package im.crisp.client.external.data.message.content;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Message;

/**
 * Class that represents a {@link Message} animation given by its MIME type and a url to its file.
 */
public final class AnimationContent extends Content
{
    /**
     * The MIME type of the animation
     */
    @SerializedName("type")
    private final String type;

    /**
     * The URL of the animation
     */
    @SerializedName("url")
    private final String url;

    /**
     * @param url  The URL of the animation
     * @param type The MIME type of the animation
     */
    public AnimationContent(final String url, final String type)
    {
        // The constructor takes url before type while the fields and JSON keys list type first, so
        // two swapped String arguments compile silently; neither value is checked for null.
        this.type = type;
        this.url = url;
    }

    /**
     * Creates an instance of {@link AnimationContent} type GIF.
     *
     * @param url The URL of the animation
     * @return An instance of {@link AnimationContent}
     */
    public static AnimationContent gif(final String url)
    {
        // Always fixes the MIME type to "image/gif", so gif("a.gif") yields type "image/gif" and
        // url "a.gif".
        return new AnimationContent(url, "image/gif");
    }

    /**
     * @return The MIME type of the animation
     */
    public String getType()
    {
        return type;
    }

    /**
     * @return The URL of the animation
     */
    public String getUrl()
    {
        return url;
    }

    /**
     * Debug form only: null fields print as the word null inside quotes, e.g. [ANIMATION, {type:
     * "null", url: "x"}] when Message.Type.ANIMATION prints as ANIMATION.
     */
    public String toString()
    {
        return "[" +
                Message.Type.ANIMATION +
                ", {" +
                "type: \"" + type +
                "\", url: \"" + url +
                "\"}]";
    }
}
