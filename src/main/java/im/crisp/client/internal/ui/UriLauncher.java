/*
 * Opens a URI with an ACTION_VIEW intent and shows a long toast when that fails. It returns
 * whether an activity was started.
 */
package im.crisp.client.internal.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.widget.Toast;

public final class UriLauncher {

    public static boolean openUri(Context context, Uri uri) {
        String scheme = uri.getScheme();
        boolean isSuccessful = false;

        // file URIs are never launched and go straight to the failure toast.
        if (!"file".equals(scheme)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // The app's package name is passed as the browser application id, so a browser can
            // reuse the same window for links from this app.
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());

            try {
                context.startActivity(intent);
                isSuccessful = true;
            } catch (ActivityNotFoundException | SecurityException ignored) {}
        }

        if (!isSuccessful) {
            Toast.makeText(
                    context,
                    DisplayUtils.getStringResId(context, "crisp_link_open_failure"),
                    Toast.LENGTH_LONG)
                .show();
        }

        return isSuccessful;
    }

    public static boolean openUri(Context context, String uriString) {
        // normalizeScheme lowercases the scheme, so a FILE: URI is still caught by the file check.
        return openUri(context, Uri.parse(uriString).normalizeScheme());
    }
}
