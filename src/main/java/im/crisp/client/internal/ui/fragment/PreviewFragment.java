package im.crisp.client.internal.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import im.crisp.client.R;
import im.crisp.client.internal.data.GalleryImage;
import im.crisp.client.internal.gallery.GalleryAdapter;
import im.crisp.client.internal.gallery.PhotoView;
import im.crisp.client.internal.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The image gallery: a full-screen dialog whose pager shows one zoomable page per image, with
 * previous, next and close controls under the current image.
 */
public final class PreviewFragment extends DialogFragment implements PhotoView.Listener {

    /**
     * Keys written by newInstance and read back in onCreateView.
     */
    private static final String ARG_URLS = "urls";
    private static final String ARG_POSITION = "position";

    private final DelegatingCallback pageCallback = new DelegatingCallback(1, this);
    // Bottom edge of each loaded image, by page
    private final SparseIntArray imageBottoms = new SparseIntArray();
    private ViewPager pager;
    private GalleryAdapter adapter;
    private View controls;
    private View previous;
    private View next;

    /**
     * The gallery of the images at {@code urls}, opened on the one at {@code position}.
     */
    public static PreviewFragment newInstance(ArrayList<String> urls, int position) {
        Bundle arguments = new Bundle();
        arguments.putStringArrayList(ARG_URLS, urls);
        arguments.putInt(ARG_POSITION, position);
        PreviewFragment fragment = new PreviewFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window theme that does not float makes the dialog fill the screen.
        setStyle(STYLE_NO_FRAME, R.style.Theme_Crisp_SDK);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_sdk_fragment_dialog_gallery, container, false);
        Context context = requireContext();
        List<GalleryImage> images = new ArrayList<>();
        // URLs that toUrl cannot parse are skipped, which shifts later indexes. With urls a, bad,
        // c, the image c is page 1, not 2.
        for (String url : requireArguments().getStringArrayList(ARG_URLS)) {
            URL imageUrl = StringUtils.toUrl(url);
            if (imageUrl != null) {
                images.add(new GalleryImage(imageUrl));
            }
        }
        adapter = new GalleryAdapter(context, images, this);
        pager = new ViewPager(context);
        pager.setAdapter(adapter);
        int position = requireArguments().getInt(ARG_POSITION);
        // false turns off the smooth scroll, so the dialog opens on the page without animating to
        // it.
        pager.setCurrentItem(position, false);
        // The listener is added after setCurrentItem, so no selection event fires for the first
        // page.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                pageCallback.onSelectionChanged(page);
            }
        });
        ((ViewGroup) view.findViewById(R.id.crisp_sdk_gallery_pager_placeholder)).addView(pager);

        controls = view.findViewById(R.id.crisp_sdk_gallery_controls);
        previous = view.findViewById(R.id.crisp_sdk_gallery_previous);
        next = view.findViewById(R.id.crisp_sdk_gallery_next);
        // The same listener instance is set on all three controls.
        View.OnClickListener onClick = new IndexedClickListener(6);
        previous.setOnClickListener(onClick);
        next.setOnClickListener(onClick);
        view.findViewById(R.id.crisp_sdk_gallery_close).setOnClickListener(onClick);
        // Needed because the page-change listener misses the initial page.
        showPage(position);
        return view;
    }

    static void onPageSelected(PreviewFragment fragment, int position) {
        fragment.showPage(position);
    }

    /**
     * The gallery's controls: previous, next and close.
     */
    static void onClick(View view) {
        // findFragment throws if the view belongs to no fragment.
        PreviewFragment fragment = FragmentManager.findFragment(view);
        int id = view.getId();
        if (id == R.id.crisp_sdk_gallery_close) {
            fragment.dismiss();
        } else {
            // Any control other than close and next steps back one page.
            int step = id == R.id.crisp_sdk_gallery_next ? 1 : -1;
            fragment.pager.setCurrentItem(fragment.pager.getCurrentItem() + step);
        }
    }

    private void showPage(int position) {
        // INVISIBLE rather than GONE keeps each button's space, so the row does not shift. With 3
        // pages, page 0 hides previous and page 2 hides next.
        previous.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
        next.setVisibility(position < adapter.getCount() - 1 ? View.VISIBLE : View.INVISIBLE);
        // This also brings back controls hidden by a zoom on an earlier page.
        controls.setVisibility(View.VISIBLE);
        placeControls(position);
        // The pages around are fitted again, so an image zoomed before is whole when shown again.
        adapter.refreshNeighbors(pager, position);
    }

    /**
     * Puts the controls right under the image of the page, in the band PhotoView keeps free below
     * it; until the image is loaded they stay at the bottom.
     */
    private void placeControls(int position) {
        // -1 marks a page whose image has not reported its bottom yet. With bottom 900 and top
        // 1500, the controls move up by 600.
        int bottom = imageBottoms.get(position, -1);
        controls.setTranslationY(bottom < 0 ? 0 : bottom - controls.getTop());
    }

    /**
     * A pinch began: the controls are hidden while the image is zoomed.
     */
    @Override
    public void onZoomStarted(PhotoView photoView) {
        controls.setVisibility(View.INVISIBLE);
    }

    /**
     * Every page's bottom is stored, but only the current page moves the controls now. The others
     * are used when that page is selected.
     */
    @Override
    public void onImageFitted(int position, int bottom) {
        imageBottoms.put(position, bottom);
        if (position == pager.getCurrentItem()) {
            placeControls(position);
        }
    }
}
