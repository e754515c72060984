/*
 * Reads the mode once, from the private "settings" preferences, when an instance is built, with
 * high as the default. setMode writes through apply and leaves the mode field of existing
 * instances as it was, so a new get is needed to read the new mode.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's stored settings; the mode picks the Go core's memory tier. */
public final class SettingsStore {

    public enum Mode { low, mid, high }

    private final SharedPreferences prefs;
    public final Mode mode;

    private SettingsStore(Context context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        mode = Mode.valueOf(prefs.getString("mode", Mode.high.name()));
    }

    public static SettingsStore get(Context context) {
        return new SettingsStore(context.getApplicationContext());
    }

    public void setMode(Mode mode) {
        prefs.edit().putString("mode", mode.name()).apply();
    }
}
