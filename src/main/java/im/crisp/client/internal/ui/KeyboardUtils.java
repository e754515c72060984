/*
 * Shows or hides the soft keyboard for a view, but never shows it while a hardware keyboard is
 * attached and exposed. hideKeyboard accepts a null view, while the other two methods call
 * getContext on it directly.
 */
package im.crisp.client.internal.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardUtils {

    public static void hideKeyboard(View view) {
        Context context = view != null ? view.getContext() : null;

        if (context != null) {
            InputMethodManager inputMethodManager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hiding works through the view's window token, with no flags.
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean hasHardwareKeyboardInUse(View view) {
        Context context = view.getContext();
        return context != null && isHardwareKeyboardInUse(context);
    }

    public static void showKeyboard(View view) {
        Context context = view.getContext();

        // With a hardware keyboard in use, showing the soft keyboard is skipped.
        if (context != null && !isHardwareKeyboardInUse(context)) {
            InputMethodManager inputMethodManager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private static boolean isHardwareKeyboardInUse(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // The check needs both conditions: the configuration must report a keyboard type other
        // than none, and that keyboard must not be hidden.
        return config.keyboard != Configuration.KEYBOARD_NOKEYS
            && config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
    }
}
