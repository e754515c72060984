/*
 * Supplies a ViewPager with one full-size PhotoView per gallery image, creating each page on
 * demand from the image's URL and removing it when the pager discards it. Every page is tagged
 * with TAG_PREFIX plus its position, which is how refreshNeighbors later finds live pages in the
 * pager and makes them reload. The listener is held weakly and handed to each page as it is built.
 */
package im.crisp.client.internal.gallery;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import im.crisp.client.internal.data.GalleryImage;

import java.lang.ref.WeakReference;
import java.util.List;

public final class GalleryAdapter extends PagerAdapter {

    private final Context context;
    private final List<GalleryImage> items;
    /**
     * Weak so the adapter does not keep the listener alive; a page built after it is collected
     * receives null.
     */
    private final WeakReference<PhotoView.Listener> listener;
    public static final String TAG_PREFIX = "gallery_page_";

    public GalleryAdapter(Context context, List<GalleryImage> items,
                          PhotoView.Listener listener) {
        this.context = context;
        this.items = items;
        this.listener = new WeakReference<>(listener);
    }

    // Reloads the page at the given index and its two neighbours
    public void refreshNeighbors(ViewPager pager, @IntRange(from = 0) int index) {
        PhotoView current = pager.findViewWithTag(TAG_PREFIX + index);
        if (current != null) {
            current.reset();
        }
        // At index 0 this looks up the tag ending in -1, and at the last index a tag past the end;
        // no page carries those, so the lookup returns null and is skipped.
        PhotoView previous = pager.findViewWithTag(TAG_PREFIX + (index - 1));
        if (previous != null) {
            previous.reset();
        }
        PhotoView next = pager.findViewWithTag(TAG_PREFIX + (index + 1));
        if (next != null) {
            next.reset();
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position,
                            @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        PhotoView photoView = new PhotoView(context);
        photoView.setPosition(position);
        photoView.setTag(TAG_PREFIX + position);
        photoView.setListener(listener.get());
        // Setting the URL resets the page, so the image is loaded when the view is next measured.
        photoView.setImageURL(items.get(position).getUrl().toExternalForm());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        container.addView(photoView, layoutParams);
        return photoView;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Identity works because instantiateItem returns the page view itself as the key object.
        return view == object;
    }

}
