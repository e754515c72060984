package im.crisp.client.internal.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.ArrayMap;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.button.MaterialButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A helper class for permission checking and requesting.
 *
 * <p>Each {@link PermissionManager.PermissionRequest} keeps weak references to its fragment and
 * callback in order to avoid memory leaks. A fragment is registered with {@link #attach(Fragment)}
 * and unregistered with {@link #detach(Fragment)}.
 */
public final class PermissionManager {
    /**
     * Lazily created without locking, so first access is expected on one thread.
     */
    private static PermissionManager instance;
    /**
     * Requests are looked up by fragment; at most one request per fragment, enforced by attach
     * calling detach first.
     */
    private final List<PermissionRequest> pendingRequests =
        Collections.synchronizedList(new ArrayList<>());

    public static PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    /**
     * Request permissions.
     *
     * @param fragment    Fragment that will handle permission checking.
     * @param permissions List of permissions to check.
     * @param callback    Callback to inform what permissions are granted and what aren't.
     */
    public void requestPermissions(
        Fragment fragment,
        String[] permissions,
        PermissionCallback callback
    ) {
        requestPermissions(fragment, permissions, null, null, 0, callback);
    }

    /**
     * Request permissions.
     *
     * @param fragment    Fragment that will handle permission checking.
     * @param permissions List of permissions to check.
     * @param title       Title for a permission dialog to inform what permissions are required and
     *                    why.
     * @param message     Message for a permission dialog.
     * @param tintColor   The tint color for a permission dialog.
     * @param callback    Callback to inform what permissions are granted and what aren't.
     */
    public void requestPermissions(
        Fragment fragment,
        String[] permissions,
        String title,
        String message,
        int tintColor,
        PermissionCallback callback
    ) {
        requestPermissions(fragment, permissions, title, message, tintColor, null, null, callback);
    }

    /**
     * Request permissions.
     *
     * @param fragment     Fragment that will handle permission checking.
     * @param permissions  List of permissions to check.
     * @param title        Title for a permission dialog to inform what permissions are required and
     *                     why.
     * @param message      Message for a permission dialog.
     * @param tintColor    The tint color for a permission dialog.
     * @param positiveText The action text for a permission dialog.
     * @param negativeText The "ignore" text for a permission dialog.
     * @param callback     Callback to inform what permissions are granted and what aren't.
     */
    public void requestPermissions(
        Fragment fragment,
        String[] permissions,
        String title,
        String message,
        int tintColor,
        String positiveText,
        String negativeText,
        PermissionCallback callback
    ) {
        requestPermissions(
            fragment,
            permissions,
            title,
            message,
            tintColor,
            positiveText,
            negativeText, null, callback);
    }

    /**
     * Request permissions.
     *
     * @param fragment     Fragment that will handle permission checking.
     * @param permissions  List of permissions to check.
     * @param title        Title for a permission dialog to inform what permissions are required and
     *                     why.
     * @param message      Message for a permission dialog.
     * @param tintColor    The tint color for a permission dialog.
     * @param action       The action performed by the dialog, if needed.
     * @param callback     Callback to inform what permissions are granted and what aren't.
     */
    public void requestPermissions(
        Fragment fragment,
        String[] permissions,
        String title,
        String message,
        int tintColor,
        PermissionDialogAction action,
        PermissionCallback callback
    ) {
        requestPermissions(
            fragment,
            permissions,
            title,
            message,
            tintColor,
            null,
            null,
            action,
            callback);
    }

    /**
     * Request permissions.
     *
     * @param fragment     Fragment that will handle permission checking.
     * @param permissions  List of permissions to check.
     * @param title        Title for a permission dialog to inform what permissions are required and
     *                     why.
     * @param message      Message for a permission dialog.
     * @param tintColor    The tint color for a permission dialog.
     * @param positiveText The action text for a permission dialog.
     * @param negativeText The "ignore" text for a permission dialog.
     * @param action       The actions to perform when
     *                     {@link DialogInterface.OnClickListener} is clicked. null for
     *                     {@link PermissionDialogAction#START_SETTINGS}.
     * @param callback     Callback to inform what permissions are granted and what aren't.
     */
    public void requestPermissions(
        Fragment fragment,
        String[] permissions,
        String title,
        String message,
        int tintColor,
        String positiveText,
        String negativeText,
        PermissionDialogAction action,
        PermissionCallback callback
    ) {
        // Nothing happens, and the callback is never called, for a fragment that was not attached.
        PermissionRequest request = findRequest(fragment);

        if (request != null) {
            // The new permissions and callback replace any earlier ones, so only the latest caller
            // is told the result.
            PermissionRequest.setPermissions(request, permissions);
            PermissionRequest.setCallback(request, callback);

            FragmentActivity activity = fragment.requireActivity();
            // The map starts with the current state of every permission and is what the dialog's
            // negative button or a direct delivery sends.
            ArrayMap<String, Boolean> result = new ArrayMap<>(permissions.length);
            boolean isRequestNeeded = false;

            for (String permission : permissions) {
                boolean isGranted = isPermissionGranted(activity, permission);

                result.put(permission, isGranted);

                if (!isGranted) {
                    isRequestNeeded = true;
                }
            }

            // The system request, and any dialog, only run when at least one permission is still
            // missing.
            if (isRequestNeeded) {
                boolean isRationale = false;

                // One permission needing a rationale is enough to take the rationale path for the
                // whole set.
                for (String permission : permissions) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                        isRationale = true;
                        break;
                    }
                }

                if (isRationale) {
                    // Without a title or message no dialog is shown and the current states are
                    // delivered as they are.
                    if (title != null || message != null) {
                        if (positiveText == null) {
                            positiveText =
                                activity.getString(
                                    DisplayUtils.getStringResId(
                                        activity,
                                        "crisp_permission_button_settings"));
                        }
                        if (negativeText == null) {
                            negativeText =
                                activity.getString(
                                    DisplayUtils.getStringResId(
                                        activity,
                                        "crisp_permission_button_ignore"));
                        }
                        // A null action defaults to opening app settings, matching the default
                        // "settings" button text.
                        if (action == null) {
                            action = PermissionDialogAction.START_SETTINGS;
                        }

                        DialogInterface.OnClickListener onPositive =
                            new PermissionRationaleClickListener(
                                action,
                                activity,
                                request,
                                permissions);
                        DialogInterface.OnClickListener onNegative =
                            new PermissionResultClickListener(request, result);
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                        builder.setTitle(title);
                        builder.setMessage(message);
                        builder.setPositiveButton(positiveText, onPositive);
                        builder.setNegativeButton(negativeText, onNegative);
                        // Not cancelable, so the user must pick a button and a result path always
                        // runs.
                        builder.setCancelable(false);

                        AlertDialog dialog = builder.create();

                        // The buttons are tinted after show because the dialog's buttons are only
                        // set up once it is shown.
                        dialog.show();

                        MaterialButton positiveButton = (MaterialButton) dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        positiveButton.setTextColor(tintColor);
                        ButtonTinter.setTint(positiveButton, tintColor);

                        MaterialButton negativeButton = (MaterialButton) dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        negativeButton.setTextColor(tintColor);
                        ButtonTinter.setTint(negativeButton, tintColor);
                    } else {
                        PermissionRequest.deliverResult(request, result);
                    }
                } else {
                    // No rationale is needed, so the system prompt is launched directly and its
                    // result arrives in the launcher callback.
                    PermissionRequest.getLauncher(request).launch(permissions);
                }
            } else {
                PermissionRequest.deliverResult(request, result);
            }
        }
    }

    /**
     * Checks again the permissions of the pending request for the given fragment, if there is
     * one, and sends their current states to its {@link PermissionCallback} without showing a
     * dialog.
     *
     * @param fragment Fragment that supposedly handled permission checking.
     */
    public void sendCachedResult(Fragment fragment) {
        PermissionRequest request = findRequest(fragment);

        if (request != null) {
            String[] permissions = PermissionRequest.getPermissions(request);
            PermissionCallback callback = PermissionRequest.getCallback(request);

            // Both are cleared after each delivery, so this only sends once per pending request.
            if (permissions != null && callback != null) {
                FragmentActivity activity = fragment.requireActivity();
                ArrayMap<String, Boolean> result = new ArrayMap<>(permissions.length);

                for (String permission : permissions) {
                    result.put(permission, isPermissionGranted(activity, permission));
                }

                PermissionRequest.deliverResult(request, result);
            }
        }
    }

    /**
     * Must be called while the fragment can still register for activity results, since the
     * constructor registers a launcher.
     */
    public void attach(Fragment fragment) {
        detach(fragment);

        synchronized (pendingRequests) {
            pendingRequests.add(new PermissionRequest(
                fragment));
        }
    }

    public void detach(Fragment fragment) {
        synchronized (pendingRequests) {
            Iterator<PermissionRequest> iterator = pendingRequests.iterator();
            boolean isFound = false;

            while (!isFound && iterator.hasNext()) {
                // Matched by equality with the referenced fragment; entries whose fragment was
                // collected never match and stay in the list.
                if (fragment.equals(PermissionRequest.getFragment(iterator.next()))) {
                    iterator.remove();
                    isFound = true;
                }
            }
        }
    }

    /**
     * Checks if a permission is granted.
     *
     * @param context    Context.
     * @param permission Permission to check.
     * @return True if a permission is granted, false otherwise.
     */
    public boolean isPermissionGranted(Context context, String permission) {
        int permissionState = ContextCompat.checkSelfPermission(context, permission);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks if an application has a permission in its manifest file.
     *
     * @param context    Context.
     * @param permission Permission to check.
     * @return {@code true} if a permission is presented in manifest file, {@code false} otherwise.
     */
    public boolean hasPermissionInManifest(Context context, String permission) {
        boolean isIn = false;

        try {
            PackageInfo packageInfo =
                context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest requests none.
            List<String> permissionsInManifest =
                Arrays.asList(
                    packageInfo.requestedPermissions != null ? packageInfo.requestedPermissions : new String[0]);

            isIn = permissionsInManifest.contains(permission);
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return isIn;
    }

    private PermissionRequest findRequest(Fragment fragment) {
        synchronized (pendingRequests) {
            Iterator<PermissionRequest> iterator = pendingRequests.iterator();
            PermissionRequest foundRequest = null;

            while (foundRequest == null && iterator.hasNext()) {
                PermissionRequest request = iterator.next();

                if (fragment.equals(PermissionRequest.getFragment(request))) {
                    foundRequest = request;
                }
            }

            return foundRequest;
        }
    }

    static void handleRationaleAction(
        PermissionDialogAction action,
        Activity activity,
        PermissionRequest request,
        String[] permissions,
        DialogInterface dialogInterface,
        int which
    ) {
        // Settings changes come back without a result, so the callback is only fired later via
        // sendCachedResult.
        if (action == PermissionDialogAction.START_SETTINGS) {
            Intent intent =
                new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } else {
            PermissionRequest.getLauncher(request).launch(permissions);
        }
    }

    static void dispatchDialogResult(
        PermissionRequest request,
        ArrayMap<String, Boolean> result,
        DialogInterface dialogInterface,
        int which
    ) {
        PermissionRequest.deliverResult(request, result);
    }

    public static final class PermissionRequest {
        private final ActivityResultLauncher<String[]> launcher;
        /**
         * Weak so a pending request never keeps a destroyed fragment alive.
         */
        private final WeakReference<Fragment>
            fragmentRef;
        /**
         * Weak as well: a callback held by nothing else can be collected and then its result is
         * dropped.
         */
        private WeakReference<PermissionCallback> callbackRef;
        private String[] permissions;

        private PermissionRequest(Fragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.launcher =
                fragment.registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    result -> {
                        // The launcher returns a map of permission name to granted flag, which is
                        // passed straight to the callback.
                        onResultReceived(result);
                    });
        }

        private static void setCallback(
            PermissionRequest request,
            PermissionCallback callback
        ) {
            request.setCallback(callback);
        }

        private static void setPermissions(
            PermissionRequest request,
            String[] permissions
        ) {
            request.setPermissions(permissions);
        }

        private static ActivityResultLauncher<String[]> getLauncher(PermissionRequest
                                                                request) {
            return request.getLauncher();
        }

        private static PermissionCallback getCallback(
            PermissionRequest request
        ) {
            return request.getCallback();
        }

        private static String[] getPermissions(PermissionRequest request) {
            return request.getPermissions();
        }

        private static void deliverResult(
            PermissionRequest request,
            ArrayMap<String, Boolean> result
        ) {
            request.onResultReceived(result);
        }

        private static Fragment getFragment(PermissionRequest
                                                                request) {
            return request.getFragment();
        }

        /**
         * Request state is cleared after each delivery so a later sendCachedResult has nothing to
         * resend.
         */
        private void onResultReceived(Map<String, Boolean> result) {
            PermissionCallback callback = getCallback();

            if (callback != null) {
                callback.onResult(result);
            }

            setPermissions(null);
            setCallback(null);
        }

        private String[] getPermissions() {
            return this.permissions;
        }

        private ActivityResultLauncher<String[]> getLauncher() {
            return this.launcher;
        }

        private PermissionCallback getCallback() {
            return this.callbackRef != null ? this.callbackRef.get() : null;
        }

        private Fragment getFragment() {
            return this.fragmentRef.get();
        }

        private void setPermissions(String[] permissions) {
            this.permissions = permissions;
        }

        private void setCallback(PermissionCallback callback) {
            this.callbackRef = new WeakReference<>(callback);
        }
    }

    /**
     * Permissions callback.
     */
    public interface PermissionCallback {
        /**
         * Invoked with the current permission states once a permission request completes, the
         * dialog is dismissed, or no request is needed.
         *
         * @param result Permissions mapped by result.
         */
        void onResult(Map<String, Boolean> result);
    }

    /**
     * Defines the action the dialog performs.
     */
    public enum PermissionDialogAction {
        /**
         * Opens the application details screen using
         * {@link Settings#ACTION_APPLICATION_DETAILS_SETTINGS}.
         */
        START_SETTINGS,

        /**
         * Launches the permission request again.
         */
        LAUNCH_PERMISSION;
    }
}
