package im.crisp.client.internal.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

/**
 * Screen size conversions and layout direction.
 */
public final class DisplayUtils {

    public static int dpToPx(Context context, int dp) {
        // At density 2.0, 16 dp gives 32 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static int pxToDp(Context context, int px) {
        // Rounded to the nearest dp: 33 px at density 2.0 is 16.5, which gives 17.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public static boolean isRtl(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection()
                == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Id of a string resource looked up by name, 0 when there is none.
     */
    public static int getStringResId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
