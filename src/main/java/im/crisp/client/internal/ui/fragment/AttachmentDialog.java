package im.crisp.client.internal.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import im.crisp.client.R;

/**
 * The attachment choice: take a photo, send a photo or send a file. The id of the button picked
 * goes back to the fragment that showed it, as the fragment result {@link #REQUEST_KEY}.
 */
public final class AttachmentDialog extends BottomSheetDialogFragment {

    public static final String REQUEST_KEY = "crisp_sdk_attachment";
    public static final String KEY_CHOICE = "choice";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_sdk_fragment_dialog_attachment, container, false);
        View.OnClickListener onClick = new IndexedClickListener(1);
        view.findViewById(R.id.crisp_sdk_button_attachment_camera).setOnClickListener(onClick);
        view.findViewById(R.id.crisp_sdk_button_attachment_photo).setOnClickListener(onClick);
        view.findViewById(R.id.crisp_sdk_button_attachment_file).setOnClickListener(onClick);
        return view;
    }

    /**
     * The view must sit inside this dialog's view tree; FragmentManager.findFragment throws
     * otherwise.
     */
    static void onClick(View view) {
        AttachmentDialog dialog = FragmentManager.findFragment(view);
        Bundle result = new Bundle();
        // The choice is the tapped button's view id, so a receiver compares it against the R.id
        // values of the three buttons.
        result.putInt(KEY_CHOICE, view.getId());
        // Set on the parent fragment manager, so only a listener registered there under
        // REQUEST_KEY receives it.
        dialog.getParentFragmentManager().setFragmentResult(REQUEST_KEY, result);
        // Dismissed after the result is set, so the result is sent even though the dialog closes.
        dialog.dismiss();
    }
}
