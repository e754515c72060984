/*
 * Builds a real 500 by 500 RecyclerView with three items and lays it out. It then asks each
 * decoration for the offsets of one child at a time and compares the resulting Rect as left, top,
 * right, bottom. Each test checks left-to-right first, then switches the runtime configuration to
 * right-to-left with the ldrtl qualifier and checks the mirrored values. Two classes share the
 * simple name SpacingItemDecoration, so the one from the decoration package is written with its
 * full name.
 */
package im.crisp.client.internal.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The three spacing decorations on a laid-out list of three items (density 1, so dp = px).
 */
@RunWith(RobolectricTestRunner.class)
public class SpacingItemDecorationTest {

    /**
     * The spacing passed to every decoration: 9 px, since density is 1.
     */
    private static final int S = 9;

    @Test
    public void betweenItemsHorizontalLtrAndRtl() {
        RecyclerView list = list(RecyclerView.HORIZONTAL);
        RecyclerView.ItemDecoration between = new SpacingItemDecoration(list.getContext(), RecyclerView.HORIZONTAL, S);
        assertOffsets(new int[]{0, 0, S, 0}, between, list, 0);
        // The middle item gets S on both sides, so together with item 0's right S the first gap is
        // 9 + 9 = 18 px.
        assertOffsets(new int[]{S, 0, S, 0}, between, list, 1);
        assertOffsets(new int[]{S, 0, 0, 0}, between, list, 2);
        RuntimeEnvironment.setQualifiers("+ldrtl");
        // The decoration and the list were built before the switch, so these mirrored values need
        // the direction to be read at each call rather than at construction.
        assertOffsets(new int[]{S, 0, 0, 0}, between, list, 0);
        assertOffsets(new int[]{0, 0, S, 0}, between, list, 2);
    }

    @Test
    public void outerEdgesVerticalAndHorizontalRtl() {
        RecyclerView list = list(RecyclerView.VERTICAL);
        RecyclerView.ItemDecoration vertical = new im.crisp.client.internal.decoration.EdgeSpacingItemDecoration(list.getContext(), RecyclerView.VERTICAL, S);
        // Only the outer edges get space: the first item's top and the last item's bottom, while
        // item 1 gets nothing.
        assertOffsets(new int[]{0, S, 0, 0}, vertical, list, 0);
        assertOffsets(new int[]{0, 0, 0, 0}, vertical, list, 1);
        assertOffsets(new int[]{0, 0, 0, S}, vertical, list, 2);
        RuntimeEnvironment.setQualifiers("+ldrtl");
        // This one is built after the switch; in right-to-left the first item's leading edge is
        // its right side.
        RecyclerView.ItemDecoration horizontal = new im.crisp.client.internal.decoration.EdgeSpacingItemDecoration(list.getContext(), RecyclerView.HORIZONTAL, S);
        assertOffsets(new int[]{0, 0, S, 0}, horizontal, list, 0);
        assertOffsets(new int[]{S, 0, 0, 0}, horizontal, list, 2);
    }

    @Test
    public void overlapPullsBackEveryItemButTheFirstOnItsLeadingSide() {
        RecyclerView list = list(RecyclerView.HORIZONTAL);
        RecyclerView.ItemDecoration overlap = new im.crisp.client.internal.decoration.SpacingItemDecoration(S);
        assertOffsets(new int[]{0, 0, 0, 0}, overlap, list, 0);
        // A negative left offset slides item 1 back over item 0 by 9 px, while item 0 keeps zero
        // on every side.
        assertOffsets(new int[]{-S, 0, 0, 0}, overlap, list, 1);
        RuntimeEnvironment.setQualifiers("+ldrtl");
        // In right-to-left the leading side is the right, so the -S moves to the right offset.
        assertOffsets(new int[]{0, 0, -S, 0}, overlap, list, 2);
    }

    private static void assertOffsets(int[] ltrb, RecyclerView.ItemDecoration decoration,
                                      RecyclerView list, int position) {
        Rect rect = new Rect();
        // Child index equals adapter position only because all three items were laid out from
        // position 0.
        decoration.getItemOffsets(rect, list.getChildAt(position), list, new RecyclerView.State());
        assertEquals(new Rect(ltrb[0], ltrb[1], ltrb[2], ltrb[3]), rect);
    }

    private static RecyclerView list(int orientation) {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context, orientation, false));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View item = new View(parent.getContext());
                // Fixed 50 px items take 150 px of the 500 in either orientation, so all three are
                // laid out.
                item.setLayoutParams(new RecyclerView.LayoutParams(50, 50));
                return new RecyclerView.ViewHolder(item) {};
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {}

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // Measuring and laying out by hand is what creates the child views; without it getChildAt
        // would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 500, 500);
        return list;
    }
}
