/*
 * Single selection listener for a segmented button that forwards each selection to one of two
 * fragments, depending on the kind it was built with.
 */
package im.crisp.client.internal.ui.fragment;

import im.crisp.client.internal.ui.views.CrispSegmentedButton;

public final class DelegatingCallback implements CrispSegmentedButton.OnSelectionChangedListener {
    /**
     * A value of 1 routes to PreviewFragment; any other value routes to MediaFragment.
     */
    public final int kind;
    /**
     * Must match kind: the cast in onSelectionChanged throws ClassCastException if it is the other
     * fragment type.
     */
    public final Object target;

    public DelegatingCallback(int kind, Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onSelectionChanged(final int position) {
        switch(this.kind) {
            case 1: {
                PreviewFragment.onPageSelected(((PreviewFragment)this.target), position);
                return;
            }
            default: {
                // Reached for every kind except 1, for example 0 or 2.
                MediaFragment.dispatchSelectTab(((MediaFragment)this.target), position);
                return;
            }
        }
    }
}
