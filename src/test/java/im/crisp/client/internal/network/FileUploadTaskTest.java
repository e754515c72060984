package im.crisp.client.internal.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import relay.ChatRelay;

@RunWith(RobolectricTestRunner.class)
public class FileUploadTaskTest {

    @Test
    public void uploadsEveryPartOfAStreamThatReportsNothingAvailable() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse("content://files/report.txt");
        // Between its parts a SequenceInputStream reports 0 bytes available.
        shadowOf(context.getContentResolver()).registerInputStream(uri, new SequenceInputStream(
                new ByteArrayInputStream("first part, ".getBytes(StandardCharsets.UTF_8)),
                new ByteArrayInputStream("second part".getBytes(StandardCharsets.UTF_8))));
        try (ChatRelay relay = new ChatRelay("Test support")) {
            FileUploadTask task = new FileUploadTask(context, uri, new URL(relay.getUploadUrl("report.txt")),
                    "text/plain", 23, null);
            assertEquals(FileUploadTask.STATUS_OK, (int) task.doInBackground());
            assertArrayEquals("first part, second part".getBytes(StandardCharsets.UTF_8), relay.getUpload("report.txt"));
        }
    }
}
