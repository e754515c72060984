/*
 * Negative-button listener for the permission rationale dialog. It sends the permission states
 * captured before the dialog was shown to the request's callback.
 */
package im.crisp.client.internal.ui;

import android.content.DialogInterface;
import android.util.ArrayMap;

final class PermissionResultClickListener implements DialogInterface.OnClickListener {
    public final PermissionManager.PermissionRequest request;
    public final ArrayMap result;

    public PermissionResultClickListener(
        PermissionManager.PermissionRequest request,
        ArrayMap result
    ) {
        this.request = request;
        this.result = result;
    }

    @Override
    public final void onClick(
        DialogInterface dialogInterface,
        int which
    ) {
        // The states are not checked again here. Delivering the result also clears the request's
        // permissions and callback.
        PermissionManager.dispatchDialogResult(
            this.request,
            this.result,
            dialogInterface,
            which
        );
    }
}
