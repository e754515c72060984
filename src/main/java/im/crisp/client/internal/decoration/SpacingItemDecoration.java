package im.crisp.client.internal.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.ui.DisplayUtils;

/**
 * ItemDecoration that pulls every item but the first one back by the given spacing,
 * on the right in right-to-left layouts and on the left otherwise.
 */
public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public SpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                               @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        Context context = view.getContext();
        int offset;
        // Only the item at adapter position 0 keeps a zero offset, so the list starts flush and
        // every later item overlaps its predecessor by the spacing.
        if (parent.getChildAdapterPosition(view) == 0) {
            offset = 0;
        } else {
            // Spacing is given in dp; the negative pixel value makes items overlap instead of
            // being spaced apart.
            offset = -DisplayUtils.dpToPx(context, spacing);
        }

        // Only the leading side is set, so the overlap follows layout direction.
        if (DisplayUtils.isRtl(context)) {
            outRect.right = offset;
        } else {
            outRect.left = offset;
        }
    }

}
