package im.crisp.client.internal.gallery;

import android.view.MotionEvent;
import android.view.View;

// Forwards touches to a PhotoView
public final class TouchListener implements View.OnTouchListener {
    public final int kind;
    public final Object target;

    public TouchListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // target must be a PhotoView, or the cast fails.
        return PhotoView.dispatchTouch((PhotoView) target, v, event);
    }
}
