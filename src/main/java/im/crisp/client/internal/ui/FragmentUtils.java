package im.crisp.client.internal.ui;

import androidx.fragment.app.Fragment;

/**
 * Fragment state checks for callbacks that may arrive after the fragment left its activity.
 */
public final class FragmentUtils {

    public static boolean isAttached(Fragment fragment) {
        // Null-safe. The context check also catches a fragment that is added but no longer has a
        // host.
        return fragment != null && fragment.isAdded() && fragment.getContext() != null;
    }

    /**
     * Attached and not being removed or torn down.
     */
    public static boolean isActive(Fragment fragment) {
        // A non-null view means the fragment is between onCreateView and onDestroyView, so its
        // views can be touched.
        return isAttached(fragment) && !fragment.isRemoving() && !fragment.isDetached()
                && fragment.getView() != null;
    }
}
