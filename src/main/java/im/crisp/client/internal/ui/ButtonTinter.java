package im.crisp.client.internal.ui;

import com.google.android.material.button.MaterialButton;

/**
 * Tints the press feedback of a dialog button with the given colour.
 */
public final class ButtonTinter {

    public static void setTint(MaterialButton button, int color) {
        // Press feedback uses the colour at 20% alpha. For example, 0xFF3366CC becomes 0x333366CC.
        button.setRippleColor(ColorUtils.toTintList(ColorUtils.withAlpha(color, 0.2f)));
    }
}
