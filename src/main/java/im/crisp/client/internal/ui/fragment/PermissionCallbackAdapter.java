/*
 * Adapts a PermissionManager callback into a call on a fragment, holding the fragment and a kind
 * that are both fixed at construction.
 */
package im.crisp.client.internal.ui.fragment;

import androidx.fragment.app.Fragment;

import java.util.Map;

import im.crisp.client.internal.ui.PermissionManager;

/**
 * Kind 0 sends the permission map to a ComposeFragment.
 */
public final class PermissionCallbackAdapter implements PermissionManager.PermissionCallback {
    public final int kind;
    public final Fragment fragment;

    public PermissionCallbackAdapter(Fragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onResult(Map map) {
        // Any kind other than 0 drops the result; for kind 0 the fragment must be a
        // ComposeFragment, or the cast throws ClassCastException.
        if (kind == 0) {
            ComposeFragment.onPermissionResult((ComposeFragment)fragment, map);
        }
    }
}
