/*
 * Displays one gallery image, fetched with Glide once the view is measured, fits it to the view
 * and, when it had to be shrunk, lets it be pinch-zoomed and dragged. setBitmap measures the fit,
 * draws the image centred above bottomOffset and reports its bottom edge to the listener. Zoom
 * renders a new scaled copy of the original bitmap while the image matrix carries only the
 * translation; scale, translateX and translateY are the state that scaleAround and translateBy
 * both read and update. Touches arrive through TouchListener, attached only when the fitted image
 * was shrunk.
 */
package im.crisp.client.internal.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Dimension;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import im.crisp.client.internal.loader.PhotoViewTarget;
import im.crisp.client.internal.ui.DisplayUtils;

import java.lang.ref.WeakReference;

public final class PhotoView extends AppCompatImageView {

    private static final int FIT_WIDTH = 0;
    private static final int FIT_HEIGHT = 1;
    /**
     * Upper bound on a scaled copy's byte size: a 1000×1000 bitmap at 4 bytes per pixel holds
     * 4,000,000 bytes, so scale 4 would reach 64,000,000 and is refused, while 3.9 (about
     * 60,840,000) passes.
     */
    private static final long MAX_BITMAP_BYTES = 64 * 1000 * 1000;
    /**
     * Scale of the displayed copy relative to the original bitmap; scaleAround takes its factor as
     * the new value of this, not as a multiplier.
     */
    private float scale;
    private float minScale;
    private float maxScale;
    /**
     * Axis that spans the whole view at minScale; scaleAround clamps translation only along this
     * axis.
     */
    private int fitMode;
    private boolean zooming;
    /**
     * True once an image or drawable is shown, which stops onMeasure from starting another load.
     */
    private boolean imageSet;
    private int viewWidth;
    private int viewHeight;
    private int imageWidth;
    private int imageHeight;
    private int availableHeight;
    private float initialScale;
    private float translateX;
    private float translateY;
    private Bitmap bitmap;
    private PhotoViewTarget imageTarget;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private WeakReference<Listener> listener;
    private String imageUrl;
    private RequestManager requestManager;
    @IntRange(from = 0)
    private int position;
    // Space kept free below the image when it is fitted to the view
    @Dimension
    private static int bottomOffset;

    public PhotoView(Context context) {
        super(context);
        init(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Static, so it is computed once as 98dp from the first context's density and then shared
        // by every instance.
        if (bottomOffset == 0) {
            bottomOffset = DisplayUtils.dpToPx(context, 98);
        }
        requestManager = Glide.with(context);
        imageTarget = new PhotoViewTarget(this);
        setScaleType(ImageView.ScaleType.MATRIX);
        setupDetectors(context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Each measure pass starts a load until an image is set, which is why reset's
        // requestLayout leads to a reload.
        if (imageUrl != null && !imageSet) {
            requestManager.load(imageUrl).into(imageTarget);
        }
    }

    private void setupDetectors(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new ScrollListener());
    }

    private void scaleAround(float factor, float focusX, float focusY) {
        Matrix matrix = new Matrix();
        matrix.setScale(factor, factor);
        // The size is checked before the scaled bitmap is made, so a step too large is dropped
        // without allocating it.
        if (bitmap.getByteCount() * factor * factor < MAX_BITMAP_BYTES) {
            Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, imageWidth,
                    imageHeight, matrix, false);
            setImageBitmap(scaled);
            // Keeps the focus point at the same place on screen while scaling
            float deltaX = (int) (focusX - translateX);
            float newDeltaX = (int) (deltaX / scale * factor);
            float translateDeltaX = newDeltaX - deltaX;
            float deltaY = (int) (focusY - translateY);
            float newDeltaY = (int) (deltaY / scale * factor);
            float translateDeltaY = newDeltaY - deltaY;
            float newTranslateX = translateX - translateDeltaX;
            float newTranslateY = translateY - translateDeltaY;
            int newWidth = (int) (imageWidth * factor);
            int newHeight = (int) (imageHeight * factor);
            // Since scale never drops below minScale, the fitted axis is at least as long as the
            // view and is held between the view size minus the image size and 0; the other axis
            // stays as computed until translateBy clamps it on the next drag.
            switch (fitMode) {
                case FIT_WIDTH:
                    if (newTranslateX < viewWidth - newWidth) {
                        newTranslateX = viewWidth - newWidth;
                    } else if (newTranslateX > 0) {
                        newTranslateX = 0;
                    }
                    break;
                case FIT_HEIGHT:
                    if (newTranslateY < viewHeight - newHeight) {
                        newTranslateY = viewHeight - newHeight;
                    } else if (newTranslateY > 0) {
                        newTranslateY = 0;
                    }
                    break;
            }
            Matrix translated = new Matrix();
            translated.setTranslate(newTranslateX, newTranslateY);
            setImageMatrix(translated);
            // State changes only when the step is applied, so a refused step leaves scale and
            // translation as they were.
            scale = factor;
            translateX = newTranslateX;
            translateY = newTranslateY;
        }
    }

    /**
     * Order matters: measureFit fills the sizes and scales that fitToView and notifyImageFitted read.
     */
    public void setBitmap(Bitmap bitmap) {
        imageSet = true;
        this.bitmap = bitmap;
        measureFit();
        fitToView();
        notifyImageFitted();
    }

    public void setListener(Listener listener) {
        this.listener = new WeakReference<>(listener);
    }

    /**
     * onScroll reports the previous minus the current position, so the distances are subtracted to
     * move the image with the finger.
     */
    private void translateBy(float deltaX, float deltaY) {
        float newTranslateX = translateX - deltaX;
        float newTranslateY = translateY - deltaY;
        int imageWidth = (int) (this.imageWidth * scale);
        int imageHeight = (int) (this.imageHeight * scale);
        // Keeps the image from being dragged past the view edges
        if (imageWidth >= viewWidth) {
            // An image wider than the view keeps translateX in [viewWidth - imageWidth, 0]; a
            // 1500-wide image in a 1000-wide view gets [-500, 0].
            if (!(newTranslateX >= 0)) {
                if (newTranslateX < viewWidth - imageWidth) {
                    newTranslateX = viewWidth - imageWidth;
                }
            } else {
                newTranslateX = 0;
            }
        } else {
            // A narrower image keeps translateX in [0, viewWidth - imageWidth], so it stays wholly
            // inside the view.
            if (!(newTranslateX <= 0)) {
                if (newTranslateX > viewWidth - imageWidth) {
                    newTranslateX = viewWidth - imageWidth;
                }
            } else {
                newTranslateX = 0;
            }
        }
        if (imageHeight >= viewHeight) {
            if (!(newTranslateY >= 0)) {
                if (newTranslateY < viewHeight - imageHeight) {
                    newTranslateY = viewHeight - imageHeight;
                }
            } else {
                newTranslateY = 0;
            }
        } else {
            if (!(newTranslateY <= 0)) {
                if (newTranslateY > viewHeight - imageHeight) {
                    newTranslateY = viewHeight - imageHeight;
                }
            } else {
                newTranslateY = 0;
            }
        }
        Matrix matrix = new Matrix();
        matrix.setTranslate(newTranslateX, newTranslateY);
        setImageMatrix(matrix);
        translateX = newTranslateX;
        translateY = newTranslateY;
    }

    private void measureFit() {
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        availableHeight = viewHeight - bottomOffset;
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
        // Fits the image into viewWidth and availableHeight. With a 1080×1920 view, a 294-pixel
        // bottomOffset and a 2160×1080 image, this is min(0.5, 1626/1080) = 0.5.
        initialScale = Math.min((float) viewWidth / imageWidth, (float) availableHeight / imageHeight);
        // Zoom bounds are set only when the fit shrinks the image; otherwise they keep earlier
        // values, which go unused because updateTouchListener then attaches no listener. In the
        // example minScale is min(0.5, 1920/1080) = 0.5, so fitMode is FIT_WIDTH, and maxScale is
        // max(2, 0.5625) = 2.
        if (initialScale < 1) {
            float fitWidthScale = (float) viewWidth / imageWidth;
            minScale = Math.min(fitWidthScale, (float) viewHeight / imageHeight);
            fitMode = minScale == fitWidthScale ? FIT_WIDTH : FIT_HEIGHT;
            maxScale = Math.max((float) imageWidth / viewWidth, (float) imageHeight / viewHeight);
        }
    }

    public void fitToView() {
        // Leaving zoom mode means drags are ignored again until the next pinch.
        zooming = false;
        updateTouchListener();
        scale = initialScale;
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, imageWidth, imageHeight, m, false));
        translateX = ((float) viewWidth - (imageWidth * scale)) / 2;
        // Centres the image in the area above bottomOffset; in the example translateY is (1626 -
        // 540) / 2 = 543.
        translateY = ((float) availableHeight - (imageHeight * scale)) / 2;
        Matrix matrix = new Matrix();
        matrix.setTranslate(translateX, translateY);
        setImageMatrix(matrix);
        imageSet = true;
    }

    public void reset() {
        // Cancels any load still bound to imageTarget before resetting it, then requestLayout
        // lets onMeasure start a fresh load.
        requestManager.clear(imageTarget);
        imageTarget.reset();
        imageSet = false;
        requestLayout();
    }

    private void startZooming() {
        // zooming makes handleTouch also feed the gesture detector, which is what enables
        // dragging.
        zooming = true;
        updateTouchListener();
        Listener listener = this.listener.get();
        if (listener != null) {
            listener.onZoomStarted(this);
        }
    }

    public void setDrawable(Drawable drawable) {
        setImageDrawable(drawable);
        imageSet = true;
    }

    @IntRange(from = 0)
    public void setPosition(int position) {
        this.position = position;
    }

    public void setImageURL(String url) {
        imageUrl = url;
        reset();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void updateTouchListener() {
        // initialScale below 1 means the image is larger than the available area, the only case
        // where zooming is offered.
        if (initialScale < 1) {
            setOnTouchListener(new TouchListener(0, this));
        } else {
            setOnTouchListener(null);
        }
    }

    public static boolean dispatchTouch(PhotoView photoView, View view, MotionEvent event) {
        return photoView.handleTouch(view, event);
    }

    private boolean handleTouch(View view, MotionEvent event) {
        // The scale detector sees every event; scroll gestures count only once zooming has
        // started, so before that single-finger drags are not consumed.
        boolean consumed = scaleDetector.onTouchEvent(event);
        if (zooming) {
            consumed |= gestureDetector.onTouchEvent(event);
        }
        return consumed;
    }

    private void notifyImageFitted() {
        Listener listener = this.listener.get();
        if (listener != null) {
            float imageHeight = this.imageHeight * initialScale;
            // Bottom edge of the fitted image: centring offset plus height, here (1626 - 540) / 2
            // + 540 = 1083.
            int bottom = (int) ((availableHeight - imageHeight) / 2f + imageHeight);
            listener.onImageFitted(position, bottom);
        }
    }

    public interface Listener {
        void onZoomStarted(PhotoView photoView);

        void onImageFitted(@IntRange(from = 0) int position, @Dimension int bottom);
    }

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        private ScaleListener() {}

        /**
         * The first pinch switches to zoom mode; the new scale is the current one times the
         * gesture's factor, clamped to [minScale, maxScale], so from 0.5 a factor of 1.1 asks for
         * 0.55.
         */
        @Override
        public boolean onScale(@NonNull ScaleGestureDetector detector) {
            if (!zooming) {
                startZooming();
            }
            float newScale = scale * detector.getScaleFactor();
            newScale = Math.max(minScale, Math.min(newScale, maxScale));
            scaleAround(newScale, detector.getFocusX(), detector.getFocusY());
            return true;
        }

    }

    public class ScrollListener extends GestureDetector.SimpleOnGestureListener {

        private ScrollListener() {}

        /**
         * Reached only while zooming, since handleTouch feeds the gesture detector only then.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            translateBy(distanceX, distanceY);
            return true;
        }

    }

}
