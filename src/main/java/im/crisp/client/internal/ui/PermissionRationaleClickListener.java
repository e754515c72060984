/*
 * Positive-button listener for the permission rationale dialog. It stores the chosen action, the
 * activity, the pending request and the permissions when the dialog is built, then hands them to
 * PermissionManager on click.
 */
package im.crisp.client.internal.ui;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

final class PermissionRationaleClickListener implements DialogInterface.OnClickListener {
    public final PermissionManager.PermissionDialogAction action;
    public final Activity activity;
    public final PermissionManager.PermissionRequest request;
    public final String[] permissions;

    public PermissionRationaleClickListener(
        PermissionManager.PermissionDialogAction action,
        FragmentActivity activity,
        PermissionManager.PermissionRequest request,
        String[] permissions
    ) {
        this.action = action;
        this.activity = activity;
        this.request = request;
        this.permissions = permissions;
    }

    @Override
    public final void onClick(
        DialogInterface dialogInterface,
        int which
    ) {
        // START_SETTINGS opens this app's details screen in system settings. Any other action
        // launches the permission request again for the same permissions through the request's
        // launcher.
        PermissionManager.handleRationaleAction(
            this.action,
            this.activity,
            this.request,
            this.permissions,
            dialogInterface,
            which);
    }
}
