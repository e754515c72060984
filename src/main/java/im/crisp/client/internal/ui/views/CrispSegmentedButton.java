package im.crisp.client.internal.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.IdRes;

import com.google.android.material.button.MaterialButtonToggleGroup;

/**
 * A row of buttons of which exactly one is checked; it reports the view id of the button that
 * becomes checked.
 */
public final class CrispSegmentedButton extends MaterialButtonToggleGroup {

    public interface OnSelectionChangedListener {
        void onSelectionChanged(@IdRes int id);
    }

    public CrispSegmentedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Together these make tapping the checked button leave it checked, so exactly one stays
        // checked.
        setSingleSelection(true);
        setSelectionRequired(true);
    }

    public void setCheckedButton(@IdRes int id) {
        check(id);
    }

    public void setOnButtonCheckedListener(OnSelectionChangedListener listener) {
        // Clearing first makes repeated calls replace the listener rather than stack. It also
        // drops listeners added through addOnButtonCheckedListener.
        clearOnButtonCheckedListeners();
        addOnButtonCheckedListener((group, id, isChecked) -> {
            // The uncheck of the previous button is filtered out, so each switch reports only
            // once, with the new id.
            if (isChecked) {
                listener.onSelectionChanged(id);
            }
        });
    }
}
