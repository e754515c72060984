/*
 * Tests PermissionManager against a Robolectric AppCompatActivity that hosts a plain fragment.
 * Requests go through that fragment. Granted and denied states are switched on the application
 * shadow, and the outcome is read in three places: the callback's results list, the last
 * permission request the activity shadow recorded, and the intents it started. The rationale path
 * is driven through the AlertDialog that the overload taking a title and message shows. That path
 * ends either in the app's settings screen followed by sendCachedResult, or in a refusal given to
 * the callback.
 */
package im.crisp.client.internal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import im.crisp.client.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A permission already granted is delivered at once; one missing is asked of the system, or, when
 * the user refused it before, explained in the rationale dialog first.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    private static final String[] CAMERA = {Manifest.permission.CAMERA};
    /**
     * The manager is a singleton shared by all tests, whereas results and callback are created
     * afresh for each test instance.
     */
    private final PermissionManager manager = PermissionManager.getInstance();
    /**
     * Each delivery is appended, so results.get(1) is the second answer in a test.
     */
    private final List<Map<String, Boolean>> results = new ArrayList<>();
    // Held here: PermissionManager keeps its callback weakly.
    private final PermissionManager.PermissionCallback callback = results::add;
    private AppCompatActivity activity;
    private Fragment fragment;

    @Before
    public void attach() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup() so the activity and the dialogs shown from it are built
        // with it.
        controller.get().setTheme(R.style.Theme_Crisp_SDK);
        activity = controller.setup().get();
        fragment = new Fragment();
        // Each test attaches a new fragment to the shared manager. commitNow adds the fragment
        // synchronously, so it is attached to the activity before any request is made.
        manager.attach(fragment);
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "host").commitNow();
    }

    @Test
    public void grantedIsDeliveredAtOnceAndMissingIsAskedOfTheSystem() {
        // Only what the manifest declares can be granted; this app declares no camera.
        assertTrue(manager.hasPermissionInManifest(activity, Manifest.permission.INTERNET));
        assertFalse(manager.hasPermissionInManifest(activity, Manifest.permission.CAMERA));

        // With the permission granted, the answer reaches the callback synchronously with true,
        // and no system request is recorded.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        manager.requestPermissions(fragment, CAMERA, callback);
        assertEquals(List.of(Map.of(Manifest.permission.CAMERA, true)), results);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // Now denied, with no rationale set, so the manager asks the system. The test then feeds a
        // denial back through the activity's onRequestPermissionsResult, and the callback gets
        // false.
        manager.requestPermissions(fragment, CAMERA, callback);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.CAMERA), List.of(asked.requestedPermissions));
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(Map.of(Manifest.permission.CAMERA, false), results.get(1));

        // A manifest that requests no permission at all.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).requestedPermissions = null;
        // With requestedPermissions set to null, even INTERNET counts as undeclared.
        assertFalse(manager.hasPermissionInManifest(activity, Manifest.permission.INTERNET));
    }

    @Test
    public void rationaleDialogSendsTheUserToSettingsOrDeliversTheRefusal() {
        // With the rationale flag set, the overload taking a title and message shows a dialog
        // instead of asking the system.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        manager.requestPermissions(fragment, CAMERA, "Camera", "To send photos", 0xFF1972F5, callback);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Settings", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings intent targets this app through a "package:" URI built from the package
        // name.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        // Back from the settings, where the user granted it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        manager.sendCachedResult(fragment);
        // Only one result is present, so clicking Settings delivered nothing; sendCachedResult
        // reads the permission as it is now and reports true.
        assertEquals(List.of(Map.of(Manifest.permission.CAMERA, true)), results);

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        manager.requestPermissions(fragment, CAMERA, "Camera", "To send photos", 0xFF1972F5, callback);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button delivers false as the second result, and the system is never asked.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Map.of(Manifest.permission.CAMERA, false), results.get(1));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
