/*
 * Gives a RecyclerView's overscroll edge effects the theme color.
 */
package im.crisp.client.internal.util;

import android.content.Context;
import android.widget.EdgeEffect;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public final class ThemedEdgeEffectFactory extends RecyclerView.EdgeEffectFactory {

    private final int color;

    public ThemedEdgeEffectFactory(@NonNull Context context) {
        super();
        // Resolved once at construction, so every edge effect this factory creates uses the color
        // that was current at that moment.
        color = Appearance.ThemeColor.getThemeColor().getRegular(context);
    }

    @Override
    public EdgeEffect createEdgeEffect(@NonNull RecyclerView view, int direction) {
        // The base factory builds the effect; only its color is changed.
        EdgeEffect edgeEffect = super.createEdgeEffect(view, direction);
        edgeEffect.setColor(color);
        return edgeEffect;
    }
}
