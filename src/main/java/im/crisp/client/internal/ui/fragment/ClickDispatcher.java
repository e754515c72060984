/*
 * Routes a click to one of two HelpdeskDetailFragment handlers, chosen by the action code fixed at
 * construction: 0 calls onBackClicked, and any other value calls onOpenClicked.
 */
package im.crisp.client.internal.ui.fragment;

import android.view.View;

public final class ClickDispatcher implements View.OnClickListener {
    public final int action;
    public final HelpdeskDetailFragment target;

    public ClickDispatcher(HelpdeskDetailFragment helpdeskDetailFragment, int i) {
        this.action = i;
        this.target = helpdeskDetailFragment;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        HelpdeskDetailFragment helpdeskDetailFragment = this.target;
        switch (i) {
            case 0:
                helpdeskDetailFragment.onBackClicked(view);
                return;
            // Any code other than 0, including negative values, falls through to the open handler.
            default:
                helpdeskDetailFragment.onOpenClicked(view);
                return;
        }
    }
}
