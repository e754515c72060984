/*
 * Offsets list items by a fixed spacing along the layout axis, converted from dp to pixels once in
 * the constructor. Each item gets the spacing on both of its sides along that axis, except before
 * the first item and after the last. So with 8 px spacing, two neighbours are 16 px apart (8 below
 * one, 8 above the next) and the list edges get none. For horizontal lists in right-to-left
 * layouts the first item sits on the right, so the left and right sides are swapped.
 */
package im.crisp.client.internal.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.ui.DisplayUtils;

/**
 * Adds spacing between the items of a list.
 */
public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int orientation;
    private final int spacing;

    /**
     * Constructs a new spacing item decoration.
     *
     * @param context       The context for calculations.
     * @param orientation   The layout orientation.
     * @param spacingDp     The required spacing in dp.
     */
    public SpacingItemDecoration(Context context, int orientation, int spacingDp) {
        this.orientation = orientation;
        spacing = DisplayUtils.dpToPx(context, spacingDp);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int itemCount = parent.getAdapter().getItemCount();

        boolean isFirst = position == 0;
        // A list with a single item is both first and last, so it gets no offsets at all.
        boolean isLast = position == itemCount - 1;

        boolean isRtl = DisplayUtils.isRtl(view.getContext());

        if (orientation == RecyclerView.VERTICAL) {
            outRect.left = 0;
            outRect.right = 0;
            outRect.top = isFirst ? 0 : spacing;
            outRect.bottom = isLast ? 0 : spacing;
        } else {
            outRect.top = 0;
            outRect.bottom = 0;
            // In RTL the list starts at the right, so the first item's leading gap is on its right
            // side.
            if (isRtl) {
                outRect.right = isFirst ? 0 : spacing;
                outRect.left = isLast ? 0 : spacing;
            } else {
                outRect.left = isFirst ? 0 : spacing;
                outRect.right = isLast ? 0 : spacing;
            }
        }
    }

}
