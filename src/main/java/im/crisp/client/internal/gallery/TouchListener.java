package im.crisp.client.internal.gallery;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import taps.TapTracker;

// Kind 0 forwards touches to a PhotoView, any other kind tracks taps on a TapTracker
public final class TouchListener implements View.OnTouchListener {
    public final int kind;
    public final Object target;

    public TouchListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // target must be a PhotoView for kind 0 and a TapTracker for any other kind, or the cast
        // fails.
        switch (kind) {
            case 0:
                return PhotoView.dispatchTouch((PhotoView) target, v, event);
            default:
                TapTracker tracker = (TapTracker) target;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A tap more than 300 ms after the previous one starts a new sequence
                    long delta = SystemClock.uptimeMillis() - tracker.lastTapTime;
                    // A negative delta is treated like a stale tap, so a clock going backwards
                    // never joins two taps.
                    if ((delta < 0L) || (delta > 300L)) {
                        tracker.recentTap = false;
                    }
                    tracker.handleTap();
                    // recentTap is set only after handleTap runs, so handleTap sees whether the
                    // previous tap was recent.
                    tracker.recentTap = true;
                    tracker.lastTapTime = SystemClock.uptimeMillis();
                }
                // Always returns false, so the touch still reaches the view's own handling.
                return false;
        }
    }
}
