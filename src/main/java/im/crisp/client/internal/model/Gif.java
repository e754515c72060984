/*
 * Holds one GIF search result as Gson maps it: its address under the key url and a preview address
 * under the key preview.
 */
package im.crisp.client.internal.model;

import com.google.gson.annotations.SerializedName;

/**
 * One GIF of a GIF search result.
 */
public final class Gif {

    @SerializedName("url")
    private String url;
    @SerializedName("preview")
    private String previewUrl;

    public String getUrl() {
        return url;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }
}
