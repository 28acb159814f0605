/*
 * Gives static access to one private SharedPreferences file named "options", looked up from the
 * Platform context on every call. Writes use apply(), so they reach memory at once and disk later.
 */
package yo.host.options.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import rs.lib.mp.Platform;

/** The app's options, kept in SharedPreferences. */
public final class OptionsStore {
    private static final String PREFS_NAME = "options";

    private OptionsStore() {
    }

    private static SharedPreferences prefs() {
        return Platform.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static long getLong(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }

    public static void setLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    /** The Uri stored as a string under the key, or null. */
    public static Uri getUri(String key) {
        String value = prefs().getString(key, null);
        // A missing key gives null rather than an empty Uri.
        return value == null ? null : Uri.parse(value);
    }
}
