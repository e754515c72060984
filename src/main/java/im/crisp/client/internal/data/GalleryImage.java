package im.crisp.client.internal.data;

import java.net.URL;

/**
 * An image shown in the gallery.
 */
public final class GalleryImage {

    private final URL url;

    public GalleryImage(URL url) {
        this.url = url;
    }

    public URL getUrl() {
        return url;
    }
}
