/*
 * Ties the compose views to ChatClient and ChatStore through listeners whose registration follows
 * the lifecycle. The upload URL listener lives from onCreateView to onDestroyView, the smiley
 * listener from onResume to onPause, and the PermissionManager link from onAttach to onDetach. An
 * attachment runs as a chain of callbacks: the child AttachmentDialog returns a button id, a
 * picker or the camera returns a content URI, and requestUpload records it and asks ChatClient for
 * a URL. The matching URL then starts a FileUploadTask, whose success or error ends the chain.
 * Only one upload is tracked at a time.
 */
package im.crisp.client.internal.ui.fragment;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import im.crisp.client.R;
import im.crisp.client.external.data.message.content.FileContent;
import im.crisp.client.internal.chat.ChatClient;
import im.crisp.client.internal.network.FileUploadTask;
import im.crisp.client.internal.store.ChatStore;
import im.crisp.client.internal.ui.AppExecutors;
import im.crisp.client.internal.ui.PermissionManager;
import im.crisp.client.internal.util.Appearance.ThemeColor;
import im.crisp.client.internal.util.ClientUtils;
import im.crisp.client.internal.util.StringUtils;
import im.crisp.client.internal.util.TypingWatcher;

import java.io.File;
import java.util.Map;

/**
 * The compose box under the messages: a text field that reports typing and keeps the draft, and a
 * send button, shown only while there is text to send. Its attachment button offers to take a
 * photo (asking for the camera first), pick a photo or pick a file; the file is uploaded to the URL
 * the relay hands out, with the progress showing, then sent as a file message.
 */
public final class ComposeFragment extends Fragment implements FileUploadTask.UploadListener {

    /**
     * Set in onCreateView; setDividerVisible checks for null because it can be called before the
     * view exists.
     */
    private View divider;
    private TextInputEditText input;
    private MaterialButton sendButton;
    /**
     * Puts a smiley picked in the media picker at the cursor, while the box is shown.
     */
    private final ChatClient.ChatListener smileyListener = new ChatClient.ChatListener() {
        @Override
        public void onSmileyPicked(String code) {
            Editable text = input.getText();
            // A selection end of -1 means the field has no cursor, and clamping to 0 puts the code
            // at the start. A selection from 2 to 5 is replaced by the code.
            text.replace(Math.max(input.getSelectionStart(), 0), Math.max(input.getSelectionEnd(), 0), code);
        }
    };
    private View attachmentProgress;
    private TextView attachmentProgressText;
    // Held here: PermissionManager keeps its callback weakly.
    private final PermissionCallbackAdapter permissionCallback = new PermissionCallbackAdapter(this, 0);
    /**
     * Registered in field initializers, while the fragment is being constructed, because the
     * Activity Result API accepts registration only before the fragment is created.
     */
    private final ActivityResultLauncher<String> photoPicker =
            registerForActivityResult(new ActivityResultContracts.GetContent(), new UriCallbackAdapter(this, 0));
    private final ActivityResultLauncher<String> filePicker =
            registerForActivityResult(new ActivityResultContracts.GetContent(), new UriCallbackAdapter(this, 1));
    /**
     * Set by takePhoto just before the camera launches; the camera callback reads it back to find
     * the photo.
     */
    private Uri photoUri;
    private final ActivityResultLauncher<Uri> camera =
            registerForActivityResult(new ActivityResultContracts.TakePicture(), taken -> {
                // False when the camera app was closed without a photo, and nothing is uploaded
                // then.
                if (taken) {
                    onImageSelected(this, photoUri);
                }
            });
    // The file being uploaded: its content, its id with the relay, then its name, URL and type.
    private Uri uploadUri;
    /**
     * Id returned by requestUploadUrl; startUpload ignores URLs for any other id. A newer
     * requestUpload overwrites it and drops the earlier file, and success or error sets it back to
     * null.
     */
    private String uploadId;
    /**
     * Created in requestUpload with an empty URL, then rebuilt with the URL in startUpload before
     * the file is sent.
     */
    private FileContent upload;
    private final ChatClient.ChatListener uploadUrlListener = new ChatClient.ChatListener() {
        @Override
        public void onUploadUrl(String id, String url) {
            // startUpload is handed to AppExecutors.post rather than called on the thread that
            // delivered the URL.
            AppExecutors.post(() -> startUpload(id, url));
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        PermissionManager.getInstance().attach(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AttachmentDialog is shown on the child manager and sets its result on its parent
        // manager, which is this child manager. With this fragment as lifecycle owner, the choice
        // arrives once the fragment is at least started.
        getChildFragmentManager().setFragmentResultListener(AttachmentDialog.REQUEST_KEY, this,
                new UriCallbackAdapter(this, 0));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.crisp_sdk_fragment_compose, container, false);
        divider = root.findViewById(R.id.crisp_sdk_divider);
        input = root.findViewById(R.id.crisp_sdk_compose_input_edittext);
        sendButton = root.findViewById(R.id.crisp_sdk_send);

        String draft = ChatStore.getInstance().getDraft();
        input.setText(draft);
        // Blank drafts hide the button: a draft of three spaces trims to empty and gives GONE.
        sendButton.setVisibility(draft == null || draft.trim().isEmpty() ? View.GONE : View.VISIBLE);
        input.addTextChangedListener(new TypingWatcher(sendButton, true));
        input.setOnKeyListener(new FragmentKeyListener(this, 0));
        sendButton.setOnClickListener(v -> send());
        root.findViewById(R.id.crisp_sdk_smiley_button)
                .setOnClickListener(v -> ChatClient.getInstance().setMediaPickerVisible(true));

        attachmentProgress = root.findViewById(R.id.crisp_sdk_attachment_progress);
        attachmentProgressText = root.findViewById(R.id.crisp_sdk_attachment_progress_text);
        // Shown on the child manager so that its result reaches the listener set in onCreate.
        root.findViewById(R.id.crisp_sdk_attachment_button).setOnClickListener(
                v -> new AttachmentDialog().show(getChildFragmentManager(), "attachment"));
        // Registered with the view so that a URL can start an upload only while the progress views
        // exist; removed in onDestroyView.
        ChatClient.getInstance().addListener(uploadUrlListener);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Smileys go into the field only while this fragment is resumed.
        ChatClient.getInstance().addListener(smileyListener);
        // Back from the app settings the rationale sent the user to.
        PermissionManager.getInstance().sendCachedResult(this);
    }

    @Override
    public void onPause() {
        ChatClient.getInstance().removeListener(smileyListener);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        ChatClient.getInstance().removeListener(uploadUrlListener);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        PermissionManager.getInstance().detach(this);
        super.onDetach();
    }

    public void setDividerVisible(boolean visible) {
        if (divider != null) {
            // INVISIBLE keeps the divider's space, so the layout does not shift when it is hidden.
            divider.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Enter, once released, sends the text.
     */
    static boolean onKeyPressed(ComposeFragment fragment, View view, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_ENTER) {
            return false;
        }
        // Both the down and up events of Enter are consumed, so no newline is inserted. Sending
        // only on up sends one message per press.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            fragment.send();
        }
        return true;
    }

    /**
     * The attachment choice: take a photo, pick a photo or pick a file.
     */
    static void onFragmentResult(ComposeFragment fragment, Bundle result) {
        // getInt gives 0 when the key is missing. Any id other than the file button, including 0,
        // goes to the runnable, which gets index 0 only for the camera button.
        int choice = result.getInt(AttachmentDialog.KEY_CHOICE);
        if (choice == R.id.crisp_sdk_button_attachment_file) {
            fragment.launch(fragment.filePicker, "*/*");
        } else {
            new FragmentRunnable(fragment, choice == R.id.crisp_sdk_button_attachment_camera ? 0 : 1).run();
        }
    }

    /**
     * The camera needs its permission when the app declares it; it is asked for first, with the
     * rationale when the user refused it before.
     */
    static void onCameraRequested(ComposeFragment fragment) {
        Context context = fragment.requireContext();
        PermissionManager permissions = PermissionManager.getInstance();
        // Android refuses the camera intent to an app that declares CAMERA without the grant, so
        // the permission is asked for only then; otherwise the camera starts at once.
        if (permissions.hasPermissionInManifest(context, Manifest.permission.CAMERA)) {
            permissions.requestPermissions(fragment, new String[] {Manifest.permission.CAMERA},
                    context.getString(R.string.crisp_sdk_permission_camera_title),
                    context.getString(R.string.crisp_sdk_permission_camera_why),
                    ThemeColor.getThemeColor().getRegular(context), fragment.permissionCallback);
        } else {
            fragment.takePhoto();
        }
    }

    static void onPermissionResult(ComposeFragment fragment, Map<String, Boolean> result) {
        // A missing entry counts as a refusal, since Boolean.TRUE.equals(null) is false.
        if (Boolean.TRUE.equals(result.get(Manifest.permission.CAMERA))) {
            fragment.takePhoto();
        } else {
            fragment.showError(R.string.crisp_sdk_attachment_snackbar_error_access);
        }
    }

    static void onGalleryRequested(ComposeFragment fragment) {
        fragment.launch(fragment.photoPicker, "image/*");
    }

    static void onImageSelected(ComposeFragment fragment, Uri uri) {
        fragment.requestUpload(uri);
    }

    static void onFileSelected(ComposeFragment fragment, Uri uri) {
        fragment.requestUpload(uri);
    }

    /**
     * The camera writes the photo into a new file of the app's cache, shared through the upload
     * file provider.
     */
    private void takePhoto() {
        Context context = requireContext();
        File photos = new File(context.getCacheDir(), "crisp_sdk_uploads");
        photos.mkdirs();
        // The authority must belong to a FileProvider whose paths cover this cache folder, or
        // getUriForFile throws IllegalArgumentException. The timestamp makes each photo a new
        // file.
        photoUri = FileProvider.getUriForFile(context, ClientUtils.getUploadProviderAuthority(context),
                new File(photos, "photo-" + System.currentTimeMillis() + ".jpg"));
        launch(camera, photoUri);
    }

    private <I> void launch(ActivityResultLauncher<I> launcher, I input) {
        try {
            // ActivityNotFoundException, thrown when no app handles the request, becomes a
            // snackbar instead of a crash.
            launcher.launch(input);
        } catch (ActivityNotFoundException e) {
            showError(R.string.crisp_sdk_attachment_snackbar_error_launch);
        }
    }

    /**
     * Asks the relay where to upload the file; nothing when the picker was closed without one.
     */
    private void requestUpload(@Nullable Uri uri) {
        if (uri == null) {
            return;
        }
        ContentResolver resolver = requireContext().getContentResolver();
        // Fallback name used when the provider gives no display name.
        String name = uri.getLastPathSegment();
        // Only DISPLAY_NAME is projected, so it is column 0. try-with-resources closes the cursor
        // and skips a null one.
        try (Cursor cursor = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        }
        String type = resolver.getType(uri);
        if (type == null) {
            type = "application/octet-stream";
        }
        // The URI and the partial content are recorded before asking for a URL, since startUpload
        // needs both when the URL comes.
        uploadUri = uri;
        upload = new FileContent(name, "", type);
        uploadId = ChatClient.getInstance().requestUploadUrl(name, type);
        showProgress(R.string.crisp_sdk_chat_chat_form_attach_wait_preparing);
    }

    private void startUpload(String id, String url) {
        // Drops URLs for another or an outdated request, and those that arrive after the fragment
        // lost its context.
        if (!id.equals(uploadId) || getContext() == null) {
            return;
        }
        upload = new FileContent(upload.getName(), url, upload.getType());
        showProgress(R.string.crisp_sdk_chat_chat_form_attach_wait_uploading);
        new FileUploadTask(requireContext(), uploadUri, StringUtils.toUrl(url), upload.getType(), -1, this).execute();
    }

    @Override
    public void onSuccess() {
        // ID_NULL hides the progress; the file message carries the URL set in startUpload.
        showProgress(ResourcesCompat.ID_NULL);
        ChatClient.getInstance().sendFile(upload);
        uploadId = null;
    }

    @Override
    public void onError(int statusCode) {
        showProgress(ResourcesCompat.ID_NULL);
        uploadId = null;
        showError(R.string.crisp_sdk_attachment_snackbar_error_cancelled);
    }

    /**
     * Shows the attachment progress with its text, or hides it for 0.
     */
    private void showProgress(@StringRes int text) {
        if (attachmentProgress != null) {
            // ResourcesCompat.ID_NULL is 0, so showProgress(0) hides the bar and clears its text.
            attachmentProgress.setVisibility(text != ResourcesCompat.ID_NULL ? View.VISIBLE : View.GONE);
            attachmentProgressText.setText(text != ResourcesCompat.ID_NULL ? getString(text) : null);
        }
    }

    private void showError(@StringRes int text) {
        if (getView() != null) {
            Snackbar.make(getView(), text, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the text and empties the field; blank text is not sent.
     */
    private void send() {
        String text = input.getText() != null ? input.getText().toString() : "";
        // Whitespace-only text stays in the field and is not sent. Other text is sent untrimmed,
        // so "  hi " goes out as is.
        if (text.trim().isEmpty()) {
            return;
        }
        ChatClient.getInstance().sendMessage(text);
        input.setText(null);
    }
}
