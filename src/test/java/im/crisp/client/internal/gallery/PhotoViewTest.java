/*
 * Lays out a PhotoView at 1000 by 1098 px, gives it a 2000 by 1000 bitmap and checks the fit
 * reported to the listener. It then feeds in a synthetic two-finger pinch and checks that a zoom
 * start is reported and the drawn size grows. pinch and touch build the MotionEvents by hand: a
 * first finger down, a second pointer down, then eight moves that widen the gap between the
 * fingers in equal steps.
 */
package im.crisp.client.internal.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A gallery page fits a large photo to the view, and a pinch zooms it in.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewTest {
    private PhotoView.Listener listener;

    @Test
    public void pinchZoomsTheFittedPhotoAndReportsTheZoomStart() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PhotoView page = new PhotoView(activity);
        List<String> events = new ArrayList<>();
        // PhotoView holds its listener weakly: the field keeps it alive.
        page.setListener(listener = new PhotoView.Listener() {
            @Override
            public void onZoomStarted(PhotoView photoView) {
                events.add("zoom started");
            }

            @Override
            public void onImageFitted(int position, int bottom) {
                events.add("bottom " + bottom);
            }
        });
        page.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1098, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 1000, 1098);
        // Setting the bitmap reports the fitted image's bottom at once, before any touch.
        page.setBitmap(Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888));
        // 0.5 fits 2000 px into 1000; centred in the 1000 px above the 98 px band: 250 + 500.
        assertEquals(List.of("bottom 750"), events);
        // The drawable's intrinsic width is the fitted width: 2000 * 0.5 = 1000.
        assertEquals(1000, page.getDrawable().getIntrinsicWidth());

        // The fingers start 200 px apart and spread to 600 px, three times the gap.
        pinch(page, 200, 600);

        assertEquals(List.of("bottom 750", "zoom started"), events);
        assertTrue(page.getDrawable().getIntrinsicWidth() > 1000);
    }

    public static void pinch(View view, float fromGap, float toGap) {
        // Every event shares one down time, and the moves come 20 ms apart.
        long t = SystemClock.uptimeMillis();
        float c = 500;
        touch(view, t, MotionEvent.ACTION_DOWN, 1, c - fromGap / 2, c);
        // Pointer index 1 is packed into the high bits of the action, which makes this the second
        // finger going down.
        touch(view, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, c - fromGap / 2, c + fromGap / 2);
        for (int i = 1; i <= 8; i++) {
            // The gap moves i / 8 of the way from fromGap to toGap: with 200 and 600, i = 1 gives
            // 250 and i = 8 gives 600.
            float gap = fromGap + (toGap - fromGap) * i / 8;
            // Both fingers stay centred on x = 500 and move apart by the same amount on each side.
            touch(view, t + i * 20, MotionEvent.ACTION_MOVE, 2, c - gap / 2, c + gap / 2);
        }
    }

    private static void touch(View view, long time, int action, int count, float x0, float x1) {
        // count picks how many of the two x values are used; ids 0 and 1 keep each finger the same
        // pointer across all events.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        float[] xs = {x0, x1};
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 500;
        }
        // The values after coords are meta state, button state, x and y precision of 1, device id,
        // edge flags, source and flags, all set to zero.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
