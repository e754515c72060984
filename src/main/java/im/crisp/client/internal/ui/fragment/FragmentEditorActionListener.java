/*
 * Routes a TextView editor action to one of two fragments, chosen by actionId, so a single
 * listener class serves both screens.
 */
package im.crisp.client.internal.ui.fragment;

import android.view.KeyEvent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public final class FragmentEditorActionListener implements TextView.OnEditorActionListener {
    public final int actionId;
    public final Fragment fragment;

    public FragmentEditorActionListener(Fragment fragment, int actionId) {
        this.actionId = actionId;
        this.fragment = fragment;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
        // Selects which fragment's editor handler to call
        switch (this.actionId) {
            case 0:
                return ((GifsFragment) this.fragment).onEditorAction(textView, action, keyEvent);
            default:
                return HelpdeskSearchFragment.dispatchEditorAction((HelpdeskSearchFragment) this.fragment, textView, action, keyEvent);
        }
    }
}
