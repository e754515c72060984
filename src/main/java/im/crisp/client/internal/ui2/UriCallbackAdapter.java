package im.crisp.client.internal.ui2;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.u1_2;

import result.ResultCallback;

/**
 * Kind 0 treats the result as an image Uri and any other kind as a file Uri; fragment results are
 * handled the same for both.
 */
public final class UriCallbackAdapter implements ResultCallback, u1_2 {
    public final int kind;
    public final ComposeFragment fragment;

    public UriCallbackAdapter(ComposeFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void onResult(Object uri) {
        if (kind != 0) {
            ComposeFragment.onFileSelected(fragment, (Uri) uri);
        } else {
            ComposeFragment.onImageSelected(fragment, (Uri) uri);
        }
    }

    @Override
    public void b(Bundle bundle) {
        ComposeFragment.onFragmentResult(fragment, bundle);
    }
}
