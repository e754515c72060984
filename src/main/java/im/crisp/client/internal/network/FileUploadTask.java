/*
 * Streams the content of a content URI to a URL with an HTTP PUT on a background thread and
 * reports the outcome to a listener. doInBackground opens the input through the context's content
 * resolver and copies it to the connection in chunks, checking for cancellation between chunks. It
 * returns either the server's response code or one of this class's own status codes. onPostExecute
 * turns 200 into onSuccess and any other code into onError, and onCancelled reports
 * STATUS_CANCELLED. Context and listener are held weakly: a collected context ends the upload with
 * STATUS_NO_CONTEXT, and a collected listener means the result is dropped.
 */
package im.crisp.client.internal.network;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import im.crisp.client.external.Crisp;
import im.crisp.client.internal.util.ClientUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads the content of a URI with an HTTP PUT request.
 *
 */
public class FileUploadTask extends AsyncTask<Void, Void, Integer> {

    /**
     * HTTP Status constant.
     */
    public static final int STATUS_OK = 200;

    /**
     * HTTP Status constant.
     */
    public static final int STATUS_NOT_FOUND = 404;

    /**
     * Error: The context is no longer available.
     */
    public static final int STATUS_NO_CONTEXT = 452;

    /**
     * Error: The upload was cancelled.
     */
    public static final int STATUS_CANCELLED = 499;

    /**
     * Error: The upload failed.
     */
    public static final int STATUS_ERROR = 512;

    private final URL url;
    private final String contentType;
    /**
     * Sent as the Content-Length header as given; it is not checked against the number of bytes
     * actually copied from the URI.
     */
    private final int contentLength;
    /**
     * Weak, so a pending upload does not keep the listener (often a UI object) alive.
     */
    private final WeakReference<UploadListener> listener;
    private final Uri uri;
    private final WeakReference<Context> context;

    public FileUploadTask(Context context, Uri uri, URL url, String contentType,
                          int contentLength, UploadListener listener) {
        super();
        this.context = new WeakReference<>(context);
        this.uri = uri;
        this.url = url;
        this.contentType = contentType;
        this.contentLength = contentLength;
        this.listener = new WeakReference<>(listener);
    }

    @Override
    public Integer doInBackground(Void... voids) {
        InputStream streamIn = null;
        OutputStream streamOut = null;
        HttpURLConnection connection = null;
        Context context = this.context.get();

        // The context is needed to reach the content resolver; 452 reaches the listener through
        // onError.
        if (context == null) {
            return STATUS_NO_CONTEXT;
        }

        try {
            streamIn = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException | SecurityException e) {
            if (streamIn != null) {
                try {
                    streamIn.close();
                } catch (IOException closeError) {
                    Crisp.log("Crisp", closeError);
                }
            }

            return STATUS_NOT_FOUND;
        } catch (IllegalStateException ignored) {
            return STATUS_ERROR;
        }

        // openInputStream can return null without throwing, which is treated like a missing file.
        if (streamIn == null) {
            return STATUS_NOT_FOUND;
        }

        try {
            connection = (HttpURLConnection) url.openConnection();

            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("PUT");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Disposition", "attachment");
            // The declared length comes from the caller, not from the stream being read.
            connection.setRequestProperty("Content-Length", Integer.toString(contentLength));
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("User-Agent", ClientUtils.getUserAgent());

            streamOut = connection.getOutputStream();

            // Chunks are at most 1 MiB
            byte[] buffer = new byte[1048576];
            int bytesRead = streamIn.read(buffer);

            // read returns -1 at end of stream, which ends the loop.
            while (bytesRead > 0) {
                // Cancellation is checked before each write; a cancelled upload stops copying but
                // still flushes and then skips reading the response.
                if (isCancelled()) {
                    break;
                }

                streamOut.write(buffer, 0, bytesRead);

                bytesRead = streamIn.read(buffer);
            }

            streamOut.flush();

            // getResponseCode waits for the server's reply; only exactly 200 counts as success, so
            // a 201 or 204 reaches the listener through onError.
            return isCancelled() ? STATUS_CANCELLED : connection.getResponseCode();
        } catch (FileNotFoundException | SecurityException ignored) {
            return STATUS_NOT_FOUND;
        } catch (IOException | IllegalStateException ignored) {
            return STATUS_ERROR;
        } finally {
            if (streamIn != null) {
                try {
                    streamIn.close();
                } catch (IOException e) {
                    Crisp.log("Crisp", e);
                }
            }

            if (streamOut != null) {
                try {
                    streamOut.close();
                } catch (IOException e) {
                    Crisp.log("Crisp", e);
                }
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void onCancelled() {
        // The listener may have been collected, in which case the cancellation is not reported.
        UploadListener listener = this.listener != null
                ? this.listener.get()
                : null;

        if (listener != null) {
            listener.onError(STATUS_CANCELLED);
        }
    }

    @Override
    public void onPostExecute(Integer statusCode) {
        UploadListener listener = this.listener != null
                ? this.listener.get()
                : null;

        if (listener != null) {
            if (statusCode == STATUS_OK) {
                listener.onSuccess();
            } else {
                listener.onError(statusCode);
            }
        }
    }

    /**
     * onError receives either an HTTP status from the server or one of this class's codes: 404,
     * 452, 499 or 512.
     */
    public interface UploadListener {

        void onSuccess();

        void onError(int statusCode);

    }

}
