/*
 * Shows a typing indicator as three dots that bounce one after another inside a themed card row of
 * a RecyclerView. The constructor converts two offsets to pixels once and shares them across all
 * holders. It then tints the card and dots and builds three endlessly repeating animators from one
 * shared keyframe set, each with its own start delay. Callers run start() to begin the bounce and
 * stop() to end it. applySpacing pulls the row up under the row above it with a negative top
 * margin.
 */
package im.crisp.client.internal.views;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.ui.ColorUtils;
import im.crisp.client.internal.ui.DisplayUtils;
import im.crisp.client.internal.util.Appearance.ThemeColor;

final class ComposeIndicatorHolder extends ThemedHolder {

    /**
     * Shared by every instance and filled from the first holder's context; both are negative, so
     * the bounce moves the dots upward and the margin overlaps the previous row.
     */
    private static int bounceHeight;
    private static int pullUpMargin;

    private final View dot1;
    private final View dot2;
    private final View dot3;
    private ObjectAnimator dot1Animator;
    private ObjectAnimator dot2Animator;
    private ObjectAnimator dot3Animator;

    public ComposeIndicatorHolder(@NonNull View itemView) {
        super(itemView);
        // A zero value means the offsets have not been computed yet, so later holders reuse the
        // stored pixels instead of converting again.
        if (bounceHeight == 0 || pullUpMargin == 0) {
            Context context = itemView.getContext();
            bounceHeight = DisplayUtils.dpToPx(context, -5);
            pullUpMargin = DisplayUtils.dpToPx(context, -11);
        }
        dot1 = itemView.findViewById(R.id.crisp_sdk_compose_dot_1);
        dot2 = itemView.findViewById(R.id.crisp_sdk_compose_dot_2);
        dot3 = itemView.findViewById(R.id.crisp_sdk_compose_dot_3);
        // The dots must be found before this call, because applyTheme tints them and
        // createAnimators targets them.
        applyTheme(itemView.getContext());
        createAnimators();
    }

    private void createAnimators() {
        // Over each 1500 ms cycle a dot rests until 0.17 (255 ms), reaches bounceHeight at 0.42
        // (630 ms), is back at 0 by 0.67 (1005 ms) and rests until the end.
        Keyframe keyframe1 = Keyframe.ofFloat(0.00f, 0f);
        Keyframe keyframe2 = Keyframe.ofFloat(0.17f, 0f);
        Keyframe keyframe3 = Keyframe.ofFloat(0.42f, bounceHeight);
        Keyframe keyframe4 = Keyframe.ofFloat(0.67f, 0f);
        Keyframe keyframe5 = Keyframe.ofFloat(1.00f, 0f);

        // One holder serves all three animators; each animator applies the same translationY curve
        // to its own dot.
        PropertyValuesHolder valuesHolder = PropertyValuesHolder.ofKeyframe("translationY",
                keyframe1, keyframe2, keyframe3, keyframe4, keyframe5);

        dot1Animator = ObjectAnimator.ofPropertyValuesHolder(dot1, valuesHolder);
        dot1Animator.setDuration(1500);
        dot1Animator.setRepeatCount(ObjectAnimator.INFINITE);

        dot2Animator = ObjectAnimator.ofPropertyValuesHolder(dot2, valuesHolder);
        dot2Animator.setDuration(1500);
        // The start delays of 0, 250 and 500 ms make the bounce travel from dot 1 to dot 3. The
        // delay applies only before the first run, not between repeats, so the offset stays fixed
        // while the animators loop.
        dot2Animator.setStartDelay(250);
        dot2Animator.setRepeatCount(ObjectAnimator.INFINITE);

        dot3Animator = ObjectAnimator.ofPropertyValuesHolder(dot3, valuesHolder);
        dot3Animator.setDuration(1500);
        dot3Animator.setStartDelay(500);
        dot3Animator.setRepeatCount(ObjectAnimator.INFINITE);
    }

    @Override
    public void applyTheme(@NonNull Context context) {
        super.applyTheme(context);

        ThemeColor theme = ThemeColor.getThemeColor();
        int primary = theme.getRegular(context);
        int accent = theme.getReverse(context);
        ColorStateList accentTint = ColorUtils.toTintList(accent);

        ((CardView) container).setCardBackgroundColor(primary);
        dot1.setBackgroundTintList(accentTint);
        dot2.setBackgroundTintList(accentTint);
        dot3.setBackgroundTintList(accentTint);

    }

    @Override
    public void applySpacing(boolean hideSender, boolean lastOfDay) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        // The margins ignore both arguments: the top is always the negative pull-up offset and the
        // bottom always uses the last-of-day dimension.
        params.topMargin = pullUpMargin;
        params.bottomMargin = itemView.getResources()
                .getDimensionPixelSize(R.dimen.crisp_sdk_message_lastOfDay_marginBottom);
        itemView.setLayoutParams(params);
        itemView.invalidate();
    }

    public void start() {
        dot1Animator.start();
        dot2Animator.start();
        dot3Animator.start();
    }

    public void stop() {
        // end() moves each animator to its final keyframe value of 0, so the dots stop on their
        // baseline rather than in mid-bounce.
        dot1Animator.end();
        dot2Animator.end();
        dot3Animator.end();
    }

    @Override
    public void hideSender(boolean gone) {
        // The gone flag is ignored. The avatar turns INVISIBLE, so it still takes up its space and
        // keeps the alignment, while the sender label is removed from layout.
        avatar.setVisibility(View.INVISIBLE);
        sender.setVisibility(View.GONE);
    }
}
