/*
 * Turns a click on a view into a call on the ChatFragment it was built for, passing the stored
 * payload together with the clicked view.
 */
package im.crisp.client.internal.ui.fragment;

import android.view.View;

import androidx.fragment.app.Fragment;

import im.crisp.client.internal.network.events.inbound.SettingsEvent;

/**
 * Opens the dead banner's link of a ChatFragment; the payload is the SettingsEvent (kind 0).
 */
public final class FragmentClickListener implements View.OnClickListener {
    public final int kind;
    public final Object payload;
    public final Fragment fragment;

    public FragmentClickListener(Fragment fragment, Object payload, int kind) {
        this.kind = kind;
        this.fragment = fragment;
        this.payload = payload;
    }

    /**
     * Both casts run on every click, so fragment must be a ChatFragment and payload a
     * SettingsEvent, or the click throws a ClassCastException.
     */
    @Override
    public final void onClick(View view) {
        ((ChatFragment) fragment).openDeadLink((SettingsEvent) payload, view);
    }
}
