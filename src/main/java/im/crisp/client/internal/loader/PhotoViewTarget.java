package im.crisp.client.internal.loader;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import im.crisp.client.internal.gallery.PhotoView;

/**
 * Glide target of a gallery page: a loaded bitmap goes to the PhotoView's zoom handling, any other
 * drawable (e.g. an animated GIF) is shown as it is. The image is loaded at its own size, not the
 * page's, so that zooming in shows its detail.
 */
public final class PhotoViewTarget extends CustomTarget<Drawable> {

    private final PhotoView view;

    /**
     * The no-argument CustomTarget loads at the original image size, which keeps detail for
     * zooming.
     */
    public PhotoViewTarget(@NonNull PhotoView view) {
        this.view = view;
    }

    @Override
    public void onResourceReady(@NonNull Drawable resource,
                                @Nullable Transition<? super Drawable> transition) {
        // Only a bitmap goes through the zoom handling; an animated drawable such as a GIF is not
        // a BitmapDrawable and is shown as is, so it keeps animating.
        if (resource instanceof BitmapDrawable) {
            view.setBitmap(((BitmapDrawable) resource).getBitmap());
        } else {
            view.setDrawable(resource);
        }
    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        // The error drawable may be null, which leaves the page empty.
        view.setImageDrawable(errorDrawable);
    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
        // Glide may reuse the old resource after this, so the view must stop showing it.
        view.setImageDrawable(placeholder);
    }

    /**
     * Empties the page before a new load.
     */
    public void reset() {
        view.setImageDrawable(null);
    }
}
