package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Message;

/**
 * Class that represents a {@link Message} file and its metadata.
 */
public final class FileContent extends Content
{
    /**
     * The name of the file
     */
    @SerializedName("name")
    private final String name;

    /**
     * The URL of the file
     */
    @SerializedName("url")
    private final String url;

    /**
     * The MIME type of the file
     */
    @SerializedName("type")
    private final String type;

    /**
     * @param name The name of the file
     * @param url  The URL of the file
     * @param type The MIME type of the file
     */
    public FileContent(@NonNull final String name, @NonNull final String url, @NonNull final String type)
    {
        // The three Strings share one type, so swapping name, url and type compiles without
        // warning; none is checked for null.
        this.name = name;
        this.url = url;
        this.type = type;
    }

    /**
     * @return The name of the file
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return The MIME type of the file
     */
    public String getType()
    {
        return type;
    }

    /**
     * @return The URL of the file
     */
    public String getURL()
    {
        // Named getURL, not getUrl as in the other content classes.
        return url;
    }

    public String toString()
    {
        return "[" +
                Message.Type.FILE +
                ", {" +
                "name: \"" + name +
                "\", url: \"" + url +
                "\", type: \"" + type +
                "\"}]";
    }
}
