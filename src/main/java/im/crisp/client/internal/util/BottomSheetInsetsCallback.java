/*
 * Lays out a bottom sheet around the system bars and the keyboard, and serves as both the insets
 * listener and the keyboard animation callback for one root view. onApplyWindowInsets sets the
 * root's margins and side padding and the sheet's bottom padding, and stores the view and the
 * insets. When onPrepare sees a keyboard animation, the layout is set for the animation's end
 * state, shifted by translationOffset. onProgress then slides the root by that offset, and onEnd
 * reapplies the stored insets in the resting layout.
 */
package im.crisp.client.internal.util;

import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import im.crisp.client.R;
import im.crisp.client.internal.ui.DisplayUtils;

import java.util.Collections;
import java.util.List;

/**
 * Listener for bottom sheet to handle IME insets.
 * This class overrides the window inset listener to handle the IME resizing.
 */

public final class BottomSheetInsetsCallback extends WindowInsetsAnimationCompat.Callback
        implements OnApplyWindowInsetsListener {

    // Inset type masks queried on the window insets
    private static final int
            imeType = WindowInsetsCompat.Type.ime(),
            systemBarsType = 647;

    // Extra spacing in pixels, computed once from 10dp
    private static int extraOffset = 0;

    /**
     * Set by onApplyWindowInsets; onProgress and onEnd leave the view alone until it is set.
     */
    private View rootView;
    private WindowInsetsCompat lastInsets;
    /**
     * Slide distance for a keyboard animation: negative when the keyboard opens, positive when it
     * closes, 0 at rest.
     */
    private int translationOffset;
    private boolean animating;

    public BottomSheetInsetsCallback(@NonNull Window window) {
        super(DISPATCH_MODE_STOP);
        // The window no longer pads its content for the system bars, so the margins and padding
        // set in onApplyWindowInsets must do it.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        if (extraOffset == 0) {
            extraOffset = DisplayUtils.dpToPx(window.getContext(), 10);
        }
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
        rootView = v;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) v.getLayoutParams();

        if (layoutParams == null) {
            // Should not happen but it never hurts to check ...
            return insets;
        }

        View bottomSheet = v.findViewById(R.id.crisp_sdk_bottomsheet);
        View header = v.findViewById(R.id.crisp_sdk_fragment_header_placeholder);
        if (bottomSheet == null || header == null) {
            return insets;
        }
        int headerHeight = header.getMeasuredHeight();

        lastInsets = insets;

        boolean keyboardOpen = isKeyboardOpen(insets);
        Insets sysInsets = getInsets(insets, systemBarsType);
        Insets imeInsets = getInsets(insets, imeType);

        int offsetTop = sysInsets.top + extraOffset;

        int topMargin = -headerHeight + sysInsets.top;
        int maxPadding = Math.max(imeInsets.bottom, sysInsets.bottom);

        // True when the slide distance exceeds the bottom padding. The distance then goes into a
        // negative bottom margin, because taking it from the padding would make the padding
        // negative.
        boolean hide = (extraOffset + headerHeight) > maxPadding;

        if (keyboardOpen) {
            if (!animating) {
                layoutParams.topMargin = topMargin;
                layoutParams.bottomMargin = 0;

                bottomSheet.setPadding(0, 0, 0, maxPadding);
            } else {
                // Manage animation
                translationOffset = -(extraOffset + headerHeight);

                layoutParams.topMargin = offsetTop;
                layoutParams.bottomMargin = hide ? translationOffset : 0;
                bottomSheet.setPadding(0, 0, 0, maxPadding + (hide ? 0 : translationOffset));
            }
        } else {
            layoutParams.bottomMargin = 0;

            if (!animating) {
                layoutParams.topMargin = offsetTop;
                bottomSheet.setPadding(0, 0, 0, maxPadding);
            } else {
                // Manage animation
                translationOffset = (extraOffset + headerHeight);

                layoutParams.topMargin = topMargin;
                bottomSheet.setPadding(0, 0, 0, maxPadding + translationOffset);
            }
        }

        // Only the side bar insets go on the root; top and bottom are handled through the margins
        // and the sheet padding.
        v.setPadding(sysInsets.left, 0, sysInsets.right, 0);
        v.setLayoutParams(layoutParams);

        return insets;
    }

    @Override
    public void onPrepare(@NonNull WindowInsetsAnimationCompat animation) {
        if (animation == null) {
            return;
        }

        List<WindowInsetsAnimationCompat> animations = Collections.singletonList(animation);
        // Animations whose type mask lacks the keyboard bit leave this false, so they slide
        // nothing.
        animating = findImeAnimation(animations) != null;
    }

    @Override
    public WindowInsetsCompat onProgress(@NonNull WindowInsetsCompat insets,
                                         @NonNull List<WindowInsetsAnimationCompat> animations) {
        if (animating) {
            WindowInsetsAnimationCompat imeAnimation = findImeAnimation(animations);

            if (imeAnimation != null && rootView != null) {
                // For example, an offset of -180 at interpolated fraction 0.5 moves the root up 90
                // px.
                rootView.setTranslationY(translationOffset * imeAnimation.getInterpolatedFraction());
            }
        }

        return insets;
    }

    @Override
    public void onEnd(@NonNull WindowInsetsAnimationCompat animation) {
        if (animation == null) {
            return;
        }

        if (!animating) {
            return;
        }

        // Reset before the re-dispatch so that onApplyWindowInsets takes its resting branches and
        // the translation below returns to 0.
        animating = false;
        translationOffset = 0;

        if (rootView != null && lastInsets != null) {
            ViewCompat.dispatchApplyWindowInsets(rootView, lastInsets);
            rootView.setTranslationY(translationOffset);
        }
    }

    // Get insets with specific types, like ime, system bars, etc
    private static Insets getInsets(WindowInsetsCompat insets, int type) {
        return insets.getInsets(type);
    }

    private static WindowInsetsAnimationCompat findImeAnimation(List<WindowInsetsAnimationCompat> animations) {
        for (WindowInsetsAnimationCompat animation : animations) {
            if ((animation.getTypeMask() & imeType) != 0) {
                return animation;
            }
        }
        return null;
    }

    private static boolean isKeyboardOpen(WindowInsetsCompat insets) {
        return insets.isVisible(imeType);
    }
}
