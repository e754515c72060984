/*
 * Routes key events from a view to one of three fragments chosen by kind, and returns that
 * fragment's answer as whether the key was consumed.
 */
package im.crisp.client.internal.ui.fragment;

import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

public final class FragmentKeyListener implements View.OnKeyListener {
    public final int kind;
    public final Fragment fragment;

    public FragmentKeyListener(Fragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        // Kind 0 goes to ComposeFragment, 1 to GifsFragment and any other value to
        // HelpdeskSearchFragment; the stored fragment must be of the matching class or the cast
        // throws.
        if (kind != 0) {
            if (kind != 1) {
                return HelpdeskSearchFragment.dispatchViewKey((HelpdeskSearchFragment)fragment, view, keyCode, event);
            } else {
                return ((GifsFragment) fragment).onViewKey(view, keyCode, event);
            }
        } else {
            return ComposeFragment.onKeyPressed((ComposeFragment) fragment, view, keyCode, event);
        }
    }
}
