package im.crisp.client.internal.ui2;

import android.view.View;

import androidx.fragment.app.Fragment;

import im.crisp.client.internal.network.events.inbound.SettingsEvent;

/**
 * Kind 0 expects a ChatFragment with a SettingsEvent payload; any other kind expects a
 * ConfirmDialog with a Runnable.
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

    @Override
    public final void onClick(View view) {
        if (kind != 0) {
            ConfirmDialog.onConfirmClick((ConfirmDialog)fragment, (Runnable)payload, view);
        } else {
            ChatFragment.onDeadBannerClick((ChatFragment)fragment, (SettingsEvent)payload, view);
        }
    }
}
