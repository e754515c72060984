package im.crisp.client.internal.content;

import android.content.Context;
import android.net.Uri;

import im.crisp.client.internal.ui.UriLauncher;

/**
 * A text message's link: its title and preview image; performing it opens the link.
 */
public final class MessageTextContent {

    private final String url;
    private final String title;
    private final Uri previewUri;

    public MessageTextContent(String url, String title, Uri previewUri) {
        this.url = url;
        this.title = title;
        this.previewUri = previewUri;
    }

    public void perform(Context context) {
        UriLauncher.openUri(context, url);
    }

    public boolean isTitleless() {
        return title == null || title.isEmpty();
    }

    public CharSequence getTitle() {
        return title;
    }

    public boolean hasPreview() {
        return previewUri != null;
    }

    public Uri getPreviewUri() {
        return previewUri;
    }
}
