/*
 * Tests the gallery (PreviewFragment) opened from a message row's image, with real bitmaps, since
 * the NATIVE graphics mode makes PNG encoding and decoding actually run. The single test has the
 * relay post two images, opens the first, and reads each page's image matrix to check how the
 * image is fitted and where the controls sit. It then steps to the second page, pinches it through
 * PhotoViewTest.pinch and closes the gallery. The static helpers openChat, png and await are
 * package-visible, and HelpdeskTest imports await.
 */
package im.crisp.client.internal.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.chat.ChatClient;
import im.crisp.client.internal.gallery.GalleryAdapter;
import im.crisp.client.internal.gallery.PhotoView;
import im.crisp.client.internal.gallery.PhotoViewTest;
import im.crisp.client.internal.store.ChatStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

import relay.ChatRelay;

/**
 * An image of a message row opens the gallery, which loads the conversation's images from the
 * relay, steps through them with its controls, hides the controls while an image is zoomed, and
 * closes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewFragmentTest {

    @Test
    public void tappedImageOpensTheGalleryWhichStepsZoomsAndCloses() throws Exception {
        // try-with-resources closes the relay, and the finally block disconnects the client even
        // if an assertion fails.
        try (ChatRelay relay = new ChatRelay("Test support")) {
            ChatActivity activity = openChat(relay);
            String sessionId = ChatStore.getInstance().getSessionJoined().getSessionId();
            // One wide image (2000x1000) and one tall image (1200x1600), so the fitting is checked
            // in both shapes.
            relay.postOperatorFile(sessionId, "Ana", "wide.png", "image/png", png(2000, 1000));
            relay.postOperatorFile(sessionId, "Ana", "tall.png", "image/png", png(1200, 1600));
            RecyclerView list = activity.findViewById(R.id.crisp_sdk_fragment_messages);
            // The test waits for both rows and for the second row's holder to be bound, so the
            // first row's preview is in place to be clicked.
            await(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);
            list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.crisp_sdk_message_text_preview).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            PreviewFragment gallery = (PreviewFragment) activity.getSupportFragmentManager().findFragmentByTag("gallery");
            View view = gallery.requireView();
            // The pager is created inside the placeholder as its first child, so it is taken from
            // there rather than looked up by id.
            ViewPager pager = (ViewPager) ((ViewGroup) view.findViewById(R.id.crisp_sdk_gallery_pager_placeholder)).getChildAt(0);
            View controls = view.findViewById(R.id.crisp_sdk_gallery_controls);
            View previous = view.findViewById(R.id.crisp_sdk_gallery_previous);
            View next = view.findViewById(R.id.crisp_sdk_gallery_next);

            PhotoView first = awaitPage(pager, 0);
            // The 2000x1000 image is fitted to the page's width, and the controls sit right under it.
            assertEquals(pager.getWidth(), first.getDrawable().getIntrinsicWidth());
            // The controls' top must lie within 1 px of the image's bottom edge.
            assertEquals(imageBottom(first), controls.getY(), 1);
            // On the first page only "next" shows, and on the last page only "previous" shows.
            // INVISIBLE keeps each button's place in the layout.
            assertEquals(View.INVISIBLE, previous.getVisibility());
            assertEquals(View.VISIBLE, next.getVisibility());

            next.performClick();
            PhotoView second = awaitPage(pager, 1);
            assertEquals(1, pager.getCurrentItem());
            assertEquals(View.VISIBLE, previous.getVisibility());
            assertEquals(View.INVISIBLE, next.getVisibility());
            assertEquals(imageBottom(second), controls.getY(), 1);

            PhotoViewTest.pinch(second, 100, 300);
            // Zoomed to half as wide again as the page: the image was loaded at its own size.
            assertTrue(second.getDrawable().getIntrinsicWidth() > 3 * pager.getWidth() / 2);
            // The controls are hidden while the image is zoomed.
            assertEquals(View.INVISIBLE, controls.getVisibility());

            view.findViewById(R.id.crisp_sdk_gallery_close).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Closing removes the fragment tagged "gallery".
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("gallery"));
        } finally {
            ChatClient.getInstance().disconnect();
        }
    }

    /** Opens the chat screen on the relay and waits for its session. */
    static ChatActivity openChat(ChatRelay relay) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Crisp.configure(app, "site-" + System.nanoTime());
        ChatClient.setEndpoint(relay.getEndpoint());
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class))
                .setup().get();
        await(() -> ChatStore.getInstance().getSessionJoined() != null);
        return activity;
    }

    /** A PNG of the given size. */
    static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Fills the bitmap with one opaque colour. PNG is lossless, so the quality argument of 100
        // has no effect.
        bitmap.eraseColor(0xFF3F8CFF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    private static PhotoView awaitPage(ViewPager pager, int position) throws InterruptedException {
        // Each page is tagged with the adapter's prefix plus its position. The image loads
        // asynchronously, so the test waits for the drawable.
        PhotoView page = pager.findViewWithTag(GalleryAdapter.TAG_PREFIX + position);
        await(() -> page.getDrawable() != null);
        return page;
    }

    private static float imageBottom(PhotoView page) {
        float[] values = new float[9];
        page.getImageMatrix().getValues(values);
        // The drawable's height is added to the vertical translation without the matrix scale.
        // This gives the on-screen bottom while the drawable is drawn at scale 1, as the fitted
        // pages are. For example, a drawable 200 px high translated down by 300 px ends at 500.
        return values[Matrix.MTRANS_Y] + page.getDrawable().getIntrinsicHeight();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // The condition is checked before the first sleep, so a condition that already holds
        // returns at once.
        while (!condition.getAsBoolean()) {
            assertTrue("condition met within 10 s", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
