/*
 * Receives picked content URIs and fragment results and forwards both to static ComposeFragment
 * handlers.
 */
package im.crisp.client.internal.ui.fragment;

import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResultCallback;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentResultListener;

public final class UriCallbackAdapter implements ActivityResultCallback<Uri>, FragmentResultListener {
    public final int kind;
    public final ComposeFragment fragment;

    public UriCallbackAdapter(ComposeFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void onActivityResult(Uri uri) {
        // Kind 0 treats the URI as an image and any other kind as a file; the URI is passed on
        // unchanged, null included.
        if (kind != 0) {
            ComposeFragment.onFileSelected(fragment, uri);
        } else {
            ComposeFragment.onImageSelected(fragment, uri);
        }
    }

    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
        // requestKey is not checked, so every result this adapter is registered for goes to the
        // same handler with only its bundle.
        ComposeFragment.onFragmentResult(fragment, bundle);
    }
}
