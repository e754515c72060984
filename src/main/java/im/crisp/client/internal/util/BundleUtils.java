/*
 * Reads typed values out of an Android Bundle across platform versions and dumps a Bundle's
 * contents to the SDK debug log. From API 33 (TIRAMISU) the typed getters use the class-checked
 * Bundle methods and on older versions the untyped ones, returning null instead of throwing when a
 * cast fails.
 */
package im.crisp.client.internal.util;

import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;

import java.io.Serializable;
import java.util.ArrayList;

public final class BundleUtils {

    public static void logBundle(String tag, @Nullable Bundle bundle) {
        // The output looks like {"a": "1","b": "null",} with a trailing comma; a null bundle logs
        // {}.
        StringBuilder sb = new StringBuilder().append('{');
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                sb
                        .append('"')
                        .append(key)
                        .append("\": \"")
                        .append(value == null ? "null" : value)
                        .append("\",");
            }
        }
        sb.append('}');
        Crisp.log(Logger.Level.DEBUG,"BUNDLE", tag + ": " + sb);
    }

    public static <T extends Parcelable> ArrayList<T>
    getParcelableArrayListCompat(Bundle bundle, String key, Class<T> clazz)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return bundle.getParcelableArrayList(key, clazz);
        } else {
            try {
                // clazz is unused on this path, so the list's elements are not checked against it.
                return bundle.getParcelableArrayList(key);
            } catch (ClassCastException ignored) {
                return null;
            }
        }
    }

    public static <T extends Serializable>
    T getSerializableCompat(Bundle bundle, String key, Class<T> clazz) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return bundle.getSerializable(key, clazz);
        } else {
            try {
                // clazz.cast throws ClassCastException for a value of another type, which is
                // turned into null; a missing key already gives null.
                return clazz.cast(bundle.getSerializable(key));
            } catch (ClassCastException ignored) {
                return null;
            }
        }
    }

    public static <T extends Parcelable> T getParcelableCompat(Bundle bundle, String key, Class<T> clazz) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return bundle.getParcelable(key, clazz);
        } else {
            try {
                // Same cast-to-null pattern as getSerializableCompat.
                return clazz.cast(bundle.getParcelable(key));
            } catch (ClassCastException ignored) {
                return null;
            }
        }
    }
}
