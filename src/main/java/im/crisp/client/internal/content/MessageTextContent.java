package im.crisp.client.internal.content;

import android.content.Context;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import im.crisp.client.internal.ui.UriLauncher;
import im.crisp.client.internal.ui.fragment.PreviewFragment;

import java.util.ArrayList;

/**
 * A text message's link: its title and preview image; performing it opens the link, or, for an
 * image of the conversation, the gallery of its images.
 */
public final class MessageTextContent {

    private final String url;
    private final String title;
    private final Uri previewUri;
    private final ArrayList<String> gallery;

    public MessageTextContent(String url, String title, Uri previewUri) {
        this(url, title, previewUri, null);
    }

    /**
     * @param gallery the URLs of the conversation's images, this one among them; null for a link
     */
    public MessageTextContent(String url, String title, Uri previewUri, ArrayList<String> gallery) {
        this.url = url;
        this.title = title;
        this.previewUri = previewUri;
        // The list is kept as passed, not copied.
        this.gallery = gallery;
    }

    public void perform(Context context) {
        if (gallery != null) {
            // Only reached when a gallery was given; the context must then be a FragmentActivity
            // or the cast throws. The gallery opens at the first entry equal to this URL, so the
            // URL must match one entry exactly.
            PreviewFragment.newInstance(gallery, gallery.indexOf(url))
                    .show(((FragmentActivity) context).getSupportFragmentManager(), "gallery");
        } else {
            UriLauncher.openUri(context, url);
        }
    }

    public boolean isTitleless() {
        // A null title and an empty one both count as having no title.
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
