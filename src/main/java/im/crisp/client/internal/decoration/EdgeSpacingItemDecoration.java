/*
 * Adds spacing only on the outer edge of the first and last items of a list and sets every other
 * offset to zero. The spacing is converted from dp to pixels once, at construction. In a
 * horizontal list with a right-to-left layout the leading edge is on the right, so the two sides
 * swap.
 */
package im.crisp.client.internal.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.ui.DisplayUtils;

/**
 * {@link RecyclerView.ItemDecoration} for adding space before the first and after the last item.
 */

public final class EdgeSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing, orientation;

    public EdgeSpacingItemDecoration(@NonNull Context context,
                                 int orientation, int spacingDp)
    {
        this.orientation = orientation;
        spacing = DisplayUtils.dpToPx(context, spacingDp);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                               @NonNull RecyclerView parent, @NonNull RecyclerView.State state)
    {
        int itemPos = parent.getChildAdapterPosition(view);
        int itemCount = parent.getAdapter().getItemCount();
        // A single-item list is both first and last and gets spacing on both ends: with one item,
        // position 0 equals itemCount - 1 = 0.
        boolean isFirst = itemPos == 0;
        boolean isLast = itemPos == itemCount - 1;
        boolean isAlignedRight = DisplayUtils.isRtl(view.getContext());

        if (orientation == RecyclerView.VERTICAL) {
            outRect.left = 0;
            outRect.right = 0;
            outRect.top = isFirst ? spacing : 0;
            outRect.bottom = isLast ? spacing : 0;
        } else {
            outRect.top = 0;
            outRect.bottom = 0;
            // In right-to-left order position 0 sits at the right, so the first item gets right
            // spacing and the last item gets left spacing.
            if (isAlignedRight) {
                outRect.right = isFirst ? spacing : 0;
                outRect.left = isLast ? spacing : 0;
            } else {
                outRect.left = isFirst ? spacing : 0;
                outRect.right = isLast ? spacing : 0;
            }
        }
    }
}
