/*
 * Tests the compose box's attachment actions against a ChatRelay, using openChat and await from
 * PreviewFragmentTest. The choose helper opens the attachment dialog fragment and clicks one of
 * its buttons. Tests then read the activity shadow's started-for-result intents and permission
 * requests, answer them with receiveResult or onRequestPermissionsResult, and check the store, the
 * relay's session and the views. Disconnecting after each test stops the shared ChatClient from
 * keeping a connection to a relay that has been closed.
 */
package im.crisp.client.internal.ui.fragment;

import static im.crisp.client.internal.ui.fragment.PreviewFragmentTest.await;
import static im.crisp.client.internal.ui.fragment.PreviewFragmentTest.openChat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.data.message.content.FileContent;
import im.crisp.client.internal.chat.ChatClient;
import im.crisp.client.internal.store.ChatStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import relay.ChatRelay;

/**
 * The compose box's attachments: a picked file goes to the URL the relay hands out and is sent as a
 * file message; the camera is asked for when the app declares it, and a refusal sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void disconnect() {
        ChatClient.getInstance().disconnect();
    }

    @Test
    public void pickedFileIsUploadedToTheRelayAndSentAsAFileMessage() throws Exception {
        try (ChatRelay relay = new ChatRelay("Test support")) {
            ChatActivity activity = openChat(relay);
            Uri notes = Uri.parse("content://files/notes.txt");
            // The content resolver returns these bytes for the URI, so uploading the picked file
            // sends "VPN log".
            shadowOf(app.getContentResolver()).registerInputStream(notes,
                    new ByteArrayInputStream("VPN log".getBytes(StandardCharsets.UTF_8)));

            choose(activity, R.id.crisp_sdk_button_attachment_file);
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
            // The picked URI is delivered as the file picker's result. The progress view is
            // visible during the upload and gone once the message is delivered.
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(notes));
            View progress = activity.findViewById(R.id.crisp_sdk_attachment_progress);
            assertEquals(View.VISIBLE, progress.getVisibility());

            ChatStore store = ChatStore.getInstance();
            await(() -> store.getMessages().size() == 1 && store.getMessages().get(0).isDelivered());
            assertEquals(View.GONE, progress.getVisibility());
            FileContent sent = store.getMessages().get(0).getFile();
            // The name is the URI's last segment. No MIME type is registered for the URI, and the
            // type sent is application/octet-stream.
            assertEquals("notes.txt application/octet-stream", sent.getName() + " " + sent.getType());
            ChatRelay.Session session = relay.getSession(ChatStore.getInstance().getSessionJoined().getSessionId());
            assertEquals(sent.getURL(), session.messages.get(0).getAsJsonObject("file").get("url").getAsString());
            // The key is the text after "/upload/" in the URL: for ".../upload/abc" it is "abc",
            // which reads back the stored bytes from the relay.
            String key = sent.getURL().substring(sent.getURL().indexOf("/upload/") + "/upload/".length());
            assertEquals("VPN log", new String(relay.getUpload(key), StandardCharsets.UTF_8));
            RecyclerView list = activity.findViewById(R.id.crisp_sdk_fragment_messages);
            // The row's view holder exists only once the list has been laid out, so the test waits
            // before reading the title.
            await(() -> list.findViewHolderForAdapterPosition(0) != null);
            assertEquals("notes.txt", ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                    .findViewById(R.id.crisp_sdk_message_text_preview_title)).getText().toString());
        }
    }

    @Test
    public void cameraIsAskedForOnlyWhenDeclaredAndARefusalSendsNothing() throws Exception {
        try (ChatRelay relay = new ChatRelay("Test support")) {
            ChatActivity activity = openChat(relay);
            // This app's manifest does not declare the camera: it starts without asking.
            choose(activity, R.id.crisp_sdk_button_attachment_camera);
            // The camera intent starts without any permission request being recorded.
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
            assertNull(shadowOf(activity).getLastRequestedPermission());

            PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
            // Once the camera is added to the declared permissions, the same button asks for it,
            // and granting it starts the capture intent.
            info.requestedPermissions = new String[] {Manifest.permission.CAMERA};
            choose(activity, R.id.crisp_sdk_button_attachment_camera);
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

            // Refused before: the rationale, and "Not now" leaves it at that.
            while (shadowOf(activity).getNextStartedActivityForResult() != null) {
                // what was started so far
            }
            // The previously started intents are drained first, so the final assertNull sees only
            // what the refusal started. Denying the permission and setting the rationale flag
            // makes the button show the rationale dialog.
            shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
            choose(activity, R.id.crisp_sdk_button_attachment_camera);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Choosing the negative button shows the access-error snackbar, starts nothing and
            // sends no message.
            assertEquals(app.getString(R.string.crisp_sdk_attachment_snackbar_error_access),
                    ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
            assertEquals(0, ChatStore.getInstance().getMessages().size());
        }
    }

    /** Opens the attachment choice and picks one of its buttons. */
    private static void choose(ChatActivity activity, int button) {
        // Idling after each click lets the dialog fragment be added and the picked button's work
        // run. The dialog is found under the tag "attachment" in the child manager of the fragment
        // that owns the attach button.
        View attach = activity.findViewById(R.id.crisp_sdk_attachment_button);
        attach.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment choice = (DialogFragment) FragmentManager.findFragment(attach).getChildFragmentManager()
                .findFragmentByTag("attachment");
        choice.requireView().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
