package launch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.gallery.GalleryAdapter;
import im.crisp.client.internal.gallery.PhotoView;
import im.crisp.client.internal.gallery.PhotoViewTest;
import im.crisp.client.internal.store.ChatStore;
import im.crisp.client.internal.util.ClientUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import relay.ChatRelay;

/**
 * Stand-in for a host app of the chat library whose manifest declares the camera, for the
 * attachment and gallery run: it opens the chat screen against the chat relay stand-in on
 * 127.0.0.1 and plays the user, the system (permission answers), the camera and the file picker
 * (with files it makes), and the operator. It takes a photo with the camera permission granted,
 * sends a file, tries the camera again with the permission refused, then has the operator post two
 * images and looks at them in the gallery. After each step it prints what the screen shows and
 * saves a PNG under target/chat-run/. The -D property chat.file=NAME names the file sent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AttachmentLauncher {

    @Test
    public void run() throws Exception {
        String fileName = System.getProperty("chat.file", "vpn-log.txt");
        try (ChatRelay relay = new ChatRelay("Demo support")) {
            Application app = RuntimeEnvironment.getApplication();
            PackageInfo host = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
            host.requestedPermissions = append(host.requestedPermissions, Manifest.permission.CAMERA);
            ChatActivity activity = Screen.openChat(relay, "demo-website").get();
            ChatStore store = ChatStore.getInstance();
            String sessionId = store.getSessionJoined().getSessionId();
            ChatRelay.Session session = relay.getSession(sessionId);

            // A photo, with the camera permission granted.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
            DialogFragment choice = openAttachmentChoice(activity);
            Screen.save(choice.requireDialog().getWindow().getDecorView(), "a1-attachment-choice");
            System.out.println("  choice: " + Screen.texts(choice.requireView()));
            choice.requireView().findViewById(R.id.crisp_sdk_button_attachment_camera).performClick();
            Screen.settle();
            Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
            System.out.println("Camera started: " + camera.getAction());
            Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
                picture(640, 480, Color.rgb(38, 120, 200), "PHOTO").compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
            showNow(activity, "a2-photo-preparing");
            Screen.waitFor("photo message delivered", () -> lastIsDeliveredFile(store));
            printUpload(relay, store);
            Screen.show(activity, "a3-photo-sent");

            // A file, from the file picker.
            File file = new File(new File(app.getCacheDir(), "crisp_sdk_uploads"), fileName);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), "2026-12-13 04:40 connect: handshake timed out\n".getBytes(StandardCharsets.UTF_8));
            openAttachmentChoice(activity).requireView().findViewById(R.id.crisp_sdk_button_attachment_file).performClick();
            Screen.settle();
            Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            System.out.println("File picker started: " + picker.getAction() + " " + picker.getType());
            Uri picked = FileProvider.getUriForFile(app, ClientUtils.getUploadProviderAuthority(app), file);
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
            Screen.waitFor("file message delivered", () -> lastIsDeliveredFile(store) && store.getMessages().size() == 2);
            printUpload(relay, store);
            Screen.show(activity, "a4-file-sent");

            // The camera once more, refused before: the rationale, then nothing is sent.
            shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
            openAttachmentChoice(activity).requireView().findViewById(R.id.crisp_sdk_button_attachment_camera).performClick();
            Screen.settle();
            AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
            System.out.println("Rationale: " + Screen.texts(rationale.getWindow().getDecorView()));
            Screen.save(rationale.getWindow().getDecorView(), "a5-rationale");
            rationale.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            Screen.settle();
            Screen.show(activity, "a6-refused");
            System.out.println("  snackbar: " + Screen.texts(activity.findViewById(com.google.android.material.R.id.snackbar_text)));
            System.out.println("Relay holds " + session.messages.size() + " messages; camera started: "
                    + (shadowOf(activity).getNextStartedActivityForResult() != null));

            // Two images from the operator, looked at in the gallery.
            relay.postOperatorFile(sessionId, "Operator", "route-map.png", "image/png",
                    png(picture(1600, 900, Color.rgb(46, 160, 90), "ROUTE MAP")));
            relay.postOperatorFile(sessionId, "Operator", "settings.png", "image/png",
                    png(picture(900, 1600, Color.rgb(200, 90, 40), "SETTINGS")));
            Screen.waitFor("image rows", () -> store.getMessages().size() == 4 && listSize(activity) == 4);
            Screen.show(activity, "b1-images");
            RecyclerView list = activity.findViewById(R.id.crisp_sdk_fragment_messages);
            list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.crisp_sdk_message_text_preview).performClick();
            Screen.settle();
            DialogFragment gallery = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("gallery");
            View galleryView = gallery.requireView();
            ViewPager pager = (ViewPager) ((ViewGroup) galleryView.findViewById(R.id.crisp_sdk_gallery_pager_placeholder)).getChildAt(0);
            Screen.waitFor("tapped image", () -> loaded(pager));
            showGallery(gallery, pager, "b2-gallery-tapped");
            galleryView.findViewById(R.id.crisp_sdk_gallery_next).performClick();
            Screen.waitFor("next image", () -> loaded(pager));
            showGallery(gallery, pager, "b3-gallery-next");
            PhotoView page = pager.findViewWithTag(GalleryAdapter.TAG_PREFIX + pager.getCurrentItem());
            int fitted = page.getDrawable().getIntrinsicWidth();
            PhotoViewTest.pinch(page, 100, 300);
            Screen.settle();
            System.out.println("Pinch: image width " + fitted + " -> " + page.getDrawable().getIntrinsicWidth() + " px");
            showGallery(gallery, pager, "b4-gallery-zoomed");
            galleryView.findViewById(R.id.crisp_sdk_gallery_close).performClick();
            Screen.settle();
            System.out.println("Gallery closed: " + (activity.getSupportFragmentManager().findFragmentByTag("gallery") == null));
            Screen.show(activity, "b5-closed");
        }
    }

    private static DialogFragment openAttachmentChoice(ChatActivity activity) throws InterruptedException {
        View button = activity.findViewById(R.id.crisp_sdk_attachment_button);
        button.performClick();
        Screen.settle();
        return (DialogFragment) FragmentManager.findFragment(button).getChildFragmentManager().findFragmentByTag("attachment");
    }

    /** Prints and saves the screen as it is now, laid out but before posted work runs. */
    private static void showNow(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        System.out.println("== " + name);
        System.out.println("  attachment progress: " + Screen.texts(root.findViewById(R.id.crisp_sdk_attachment_progress)));
        Screen.save(root, name);
    }

    private static void showGallery(DialogFragment gallery, ViewPager pager, String name) throws Exception {
        View controls = gallery.requireView().findViewById(R.id.crisp_sdk_gallery_controls);
        System.out.println("== " + name + ": image " + (pager.getCurrentItem() + 1) + " of " + pager.getAdapter().getCount()
                + ", previous " + shown(gallery, R.id.crisp_sdk_gallery_previous) + ", next "
                + shown(gallery, R.id.crisp_sdk_gallery_next) + ", controls "
                + (controls.getVisibility() == View.VISIBLE ? "at y=" + (int) controls.getY() : "hidden"));
        Screen.save(gallery.requireDialog().getWindow().getDecorView(), name);
    }

    private static String shown(DialogFragment gallery, int id) {
        return gallery.requireView().findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    private static boolean loaded(ViewPager pager) {
        PhotoView page = pager.findViewWithTag(GalleryAdapter.TAG_PREFIX + pager.getCurrentItem());
        return page != null && page.getDrawable() != null;
    }

    private static void printUpload(ChatRelay relay, ChatStore store) {
        ChatMessage message = store.getMessages().get(store.getMessages().size() - 1);
        String url = message.getFile().getURL();
        System.out.println("Relay received " + relay.getUpload(url.substring(url.indexOf("/upload/") + 8)).length
                + " bytes for " + message.getFile());
    }

    private static boolean lastIsDeliveredFile(ChatStore store) {
        List<ChatMessage> messages = store.getMessages();
        return !messages.isEmpty() && messages.get(messages.size() - 1).getFile() != null
                && messages.get(messages.size() - 1).isDelivered();
    }

    private static int listSize(ChatActivity activity) {
        RecyclerView list = activity.findViewById(R.id.crisp_sdk_fragment_messages);
        return list.getAdapter().getItemCount();
    }

    /** A picture the run makes: a coloured field with a white disc and a word. */
    private static Bitmap picture(int width, int height, int color, String word) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 4f, paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(Math.min(width, height) / 10f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(word, width / 2f, height / 2f + paint.getTextSize() / 3, paint);
        return bitmap;
    }

    private static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static String[] append(String[] list, String item) {
        String[] longer = Arrays.copyOf(list, list.length + 1);
        longer[list.length] = item;
        return longer;
    }
}
