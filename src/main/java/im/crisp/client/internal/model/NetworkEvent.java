package im.crisp.client.internal.model;

import json.JsonKey;

/**
 * One GIF of a GIF search result.
 */
public final class NetworkEvent {

    @JsonKey("url")
    private String url;
    @JsonKey("preview")
    private String previewUrl;

    public String getUrl() {
        return url;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }
}
