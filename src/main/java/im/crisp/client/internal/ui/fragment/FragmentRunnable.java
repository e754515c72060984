/*
 * Queues a media request on a ComposeFragment: kind 0 asks for the camera and any other kind asks
 * for the gallery.
 */
package im.crisp.client.internal.ui.fragment;

public final class FragmentRunnable implements Runnable {
    public final int kind;
    public final ComposeFragment fragment;

    public FragmentRunnable(ComposeFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // The nonzero test covers every value besides 0, negatives included.
        if (kind != 0) {
            ComposeFragment.onGalleryRequested(fragment);
        } else {
            ComposeFragment.onCameraRequested(fragment);
        }
    }
}
