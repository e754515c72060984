/*
 * Recolors the text-selection handles of a TextView and the cursor of a TextInputLayout to one
 * given color. On API 29 and later each method uses public framework or Material calls. On older
 * releases it writes private TextView and editor fields by reflection, so the result there depends
 * on those private field names existing. The two methods share no state and can be called in any
 * order.
 */
package im.crisp.client.internal.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import im.crisp.client.external.Crisp;
import im.crisp.client.internal.ui.ColorUtils;

import java.lang.reflect.Field;

public final class TextViewTints {

    @SuppressLint("DiscouragedPrivateApi")
    public static void tintTextSelectHandles(TextView textView, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The insertion, left and right handles are each fetched and tinted in place, and a
            // null one is skipped so the other handles still get tinted.
            Drawable handle = textView.getTextSelectHandle();
            if (handle != null) {
                handle.setTint(color);
            }
            handle = textView.getTextSelectHandleLeft();
            if (handle != null) {
                handle.setTint(color);
            }
            handle = textView.getTextSelectHandleRight();
            if (handle != null) {
                handle.setTint(color);
            }
        } else {
            // Older versions have no public API, so the editor's handle drawables are replaced by reflection.
            try {
                // Three passes follow one pattern: read a handle resource id from a private
                // TextView field, load a drawable for it, tint it, and store it in the matching
                // field of the TextView's editor object.
                Context context = textView.getContext();
                Field editorField = TextView.class.getDeclaredField("mEditor");
                editorField.setAccessible(true);
                // If the editor field holds null, getClass throws and the catch returns with no
                // handle changed.
                Object editor = editorField.get(textView);
                Class<?> editorClass = editor.getClass();
                Field selectHandleResField = TextView.class.getDeclaredField(
                        "mTextSelectHandleLeftRes");
                selectHandleResField.setAccessible(true);
                int selectHandleRes = selectHandleResField.getInt(textView);
                Drawable leftSelectHandle = ContextCompat.getDrawable(context, selectHandleRes);
                leftSelectHandle.setTint(color);
                Field selectHandleLeftField = editorClass.getDeclaredField("mSelectHandleLeft");
                selectHandleLeftField.setAccessible(true);
                selectHandleLeftField.set(editor, leftSelectHandle);

                // Any lookup that throws from here on is silently dropped by the catch, so a
                // handle replaced in an earlier pass stays replaced and the later ones keep their
                // old drawable.
                selectHandleResField = TextView.class.getDeclaredField(
                        "mTextSelectHandleRightRes");
                selectHandleResField.setAccessible(true);
                selectHandleRes = selectHandleResField.getInt(textView);
                Drawable rightSelectHandle = ContextCompat.getDrawable(context, selectHandleRes);
                rightSelectHandle.setTint(color);
                Field selectHandleRightField = editorClass.getDeclaredField("mSelectHandleRight");
                selectHandleRightField.setAccessible(true);
                selectHandleRightField.set(editor, rightSelectHandle);

                selectHandleResField = TextView.class.getDeclaredField("mTextSelectHandleRes");
                selectHandleResField.setAccessible(true);
                selectHandleRes = selectHandleResField.getInt(textView);
                Drawable centerSelectHandle = ContextCompat.getDrawable(context, selectHandleRes);
                centerSelectHandle.setTint(color);
                Field selectHandleCenterField = editorClass.getDeclaredField("mSelectHandleCenter");
                selectHandleCenterField.setAccessible(true);
                selectHandleCenterField.set(editor, centerSelectHandle);
            } catch (Throwable ignore) {
            }
        }
    }

    @SuppressLint("DiscouragedPrivateApi")
    public static void tintCursor(TextInputLayout textInputLayout, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The int color is turned into the tint list that setCursorColor takes by
            // ColorUtils.toTintList.
            textInputLayout.setCursorColor(ColorUtils.toTintList(color));
        } else {
            try {
                // Before API 29 the EditText's private cursor resource field is pointed at
                // crisp_sdk_textview_cursor, so the cursor takes that drawable's look. Failures
                // such as a missing field or a null EditText are logged under the "Crisp" tag
                // rather than thrown.
                Field cursorField = TextView.class.getDeclaredField("mCursorDrawableRes");
                cursorField.setAccessible(true);
                cursorField.set(
                        textInputLayout.getEditText(),
                        im.crisp.client.R.drawable.crisp_sdk_textview_cursor
                );
            } catch (Throwable e) {
                Crisp.log("Crisp", e);
            }
        }
    }

}
