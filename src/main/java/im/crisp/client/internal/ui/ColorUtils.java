/*
 * Builds colours and single-colour tint lists from ARGB ints.
 */
package im.crisp.client.internal.ui;

import android.content.res.ColorStateList;
import android.graphics.Color;

/**
 * Colour helpers: tint lists and alpha.
 */
public final class ColorUtils {

    public static ColorStateList toTintList(int color) {
        return ColorStateList.valueOf(color);
    }

    /**
     * A 0..1 alpha as a 0..255 value.
     */
    public static int alphaValue(float alpha) {
        return Math.round(alpha * 255);
    }

    public static int withAlpha(int color, float alpha) {
        // Keeps the RGB channels and swaps the alpha: withAlpha(0xFF3366CC, 0.2f) gives
        // 0x333366CC, since 0.2 × 255 = 51 = 0x33.
        return Color.argb(alphaValue(alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
