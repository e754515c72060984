/*
 * Runs FileUploadTask on the calling thread against a local ChatRelay and records each listener
 * callback as a string. One test feeds a stream whose available() reports zero between its parts
 * and checks that every byte arrives. The other test checks the status code the listener gets for
 * each failure: the server's 404, a 404 for a file that cannot be opened, 499 for a cancelled
 * task, and 512 when nothing listens.
 */
package im.crisp.client.internal.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import relay.ChatRelay;

@RunWith(RobolectricTestRunner.class)
public class FileUploadTaskTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Uri report = Uri.parse("content://files/report.txt");

    @Test
    public void uploadsEveryPartOfAStreamThatReportsNothingAvailable() throws Exception {
        // Between its parts a SequenceInputStream reports 0 bytes available.
        shadowOf(context.getContentResolver()).registerInputStream(report, new SequenceInputStream(
                new ByteArrayInputStream("first part, ".getBytes(StandardCharsets.UTF_8)),
                new ByteArrayInputStream("second part".getBytes(StandardCharsets.UTF_8))));
        try (ChatRelay relay = new ChatRelay("Test support")) {
            // 23 is the length of both parts together: 12 bytes for "first part, " plus 11 for
            // "second part".
            assertEquals(List.of("success"), upload(report, new URL(relay.getUploadUrl("report.txt")), 23, false));
            assertArrayEquals("first part, second part".getBytes(StandardCharsets.UTF_8), relay.getUpload("report.txt"));
        }
    }

    @Test
    public void eachFailureReachesTheListenerAsItsStatus() throws Exception {
        URL closed;
        try (ChatRelay relay = new ChatRelay("Test support")) {
            URL url = new URL(relay.getUploadUrl("report.txt"));
            // The server's own answer: the relay knows no /files/ path.
            shadowOf(context.getContentResolver()).registerInputStream(report, new ByteArrayInputStream(new byte[5]));
            // Resolving /files/report.txt against the upload URL keeps the relay's host and port
            // but replaces the path.
            assertEquals(List.of("error 404"), upload(report, new URL(url, "/files/report.txt"), 5, false));
            // A file that cannot be opened.
            assertEquals(List.of("error 404"), upload(Uri.fromFile(new File("/nonexistent/report.txt")), url, 5, false));
            shadowOf(context.getContentResolver()).registerInputStream(report, new ByteArrayInputStream(new byte[5]));
            // A task cancelled before it is executed reports 499.
            assertEquals(List.of("error 499"), upload(report, url, 5, true));
            closed = url;
        }
        // Nothing listens on the relay's port any more.
        shadowOf(context.getContentResolver()).registerInputStream(report, new ByteArrayInputStream(new byte[5]));
        // The URL saved before the relay closed is used again here, so the request finds no server
        // and reports 512.
        assertEquals(List.of("error 512"), upload(report, closed, 5, false));
    }

    /**
     * Runnable::run executes the task on the calling thread, and idling the main looper then
     * delivers the listener callbacks posted to it.
     */
    private List<String> upload(Uri uri, URL url, int length, boolean cancel) {
        List<String> results = new ArrayList<>();
        FileUploadTask.UploadListener listener = new FileUploadTask.UploadListener() {
            @Override
            public void onSuccess() {
                results.add("success");
            }

            @Override
            public void onError(int statusCode) {
                results.add("error " + statusCode);
            }
        };
        // length is the byte count the task is told to send, and it matches the stream's size in
        // each case.
        FileUploadTask task = new FileUploadTask(context, uri, url, "text/plain", length, listener);
        if (cancel) {
            task.cancel(false);
        }
        task.executeOnExecutor(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }
}
