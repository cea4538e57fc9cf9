/*
 * Wraps the app's default SharedPreferences in static typed getters and setters keyed by string.
 * Each call looks up the default preferences for the given context again, so the class holds no
 * state of its own. Writes use apply(), which updates memory at once and saves to disk later. The
 * typed getters catch any exception and return the caller's default. JSON values are stored as
 * their toString() text, so put(JSONObject) pairs with getJSONObject on the same key.
 */
package cloud.elrarex.bledebug;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Preferences {
    public static final String NET_SCAN_BLACKLIST = "netScanBlacklist";
    public static final String P_SD_VALUES = "ips";

    /**
     * Performs the same write as put(Context, String, String).
     */
    public static void setValue(Context context, String key, String value) {
        SharedPreferences sharedPref
                = PreferenceManager.getDefaultSharedPreferences(context);

        sharedPref.edit().putString(key, value).apply();
    }

    /**
     * A missing key and a key holding empty text read the same here; has() tells them apart.
     */
    public static String getString(Context context, String key) {
        return getString(context, key, "");
    }

    /**
     * If the key holds a non-string value, SharedPreferences throws ClassCastException, and def is
     * returned instead.
     */
    public static String getString(Context context, String key, String def) {
        try {
            SharedPreferences sharedPref
                    = PreferenceManager.getDefaultSharedPreferences(context);

            return sharedPref.getString(key, def);
        } catch (Exception e) {
        }
        return def;
    }

    /**
     * Has no try block, so unlike the getters, any exception reaches the caller.
     */
    public static boolean has(Context context, String key) {
        SharedPreferences sharedPref
                = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPref.contains(key);
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        try {
            SharedPreferences sharedPref
                    = PreferenceManager.getDefaultSharedPreferences(context);

            return sharedPref.getBoolean(key, def);
        } catch (Exception e) {
        }
        return def;
    }

    /**
     * After put(ctx, "k", 5L), getInt(ctx, "k", 0) throws ClassCastException internally and
     * returns 0. Read a key with the type it was written with.
     */
    public static int getInt(Context context, String key, int def) {
        try {
            SharedPreferences sharedPref
                    = PreferenceManager.getDefaultSharedPreferences(context);

            return sharedPref.getInt(key, def);
        } catch (Exception e) {
        }
        return def;

    }

    /**
     * An int literal selects the int overload of put, so put(ctx, "k", 5) followed by getLong
     * returns def.
     */
    public static long getLong(Context context, String key, long def) {
        try {
            SharedPreferences sharedPref
                    = PreferenceManager.getDefaultSharedPreferences(context);

            return sharedPref.getLong(key, def);
        } catch (Exception e) {
        }
        return def;

    }

    /**
     * Floats must be written with a float-typed value such as 1.5f. No put overload accepts a
     * double.
     */
    public static float getFloat(Context context, String key, float def) {
        try {
            SharedPreferences sharedPref
                    = PreferenceManager.getDefaultSharedPreferences(context);

            return sharedPref.getFloat(key, def);
        } catch (Exception e) {
        }
        return def;

    }

    /**
     * A missing key yields empty text, which JSONObject rejects, so the result is an empty object.
     * Text holding an array also parses to an empty object.
     */
    public static JSONObject getJSONObject(Context context, String key) {
        String str = getString(context, key);

        JSONObject json = new JSONObject();

        try {
            json = new JSONObject(str);
        } catch (Exception e) {
        }
        return json;
    }

    /**
     * A missing key, or text holding an object, gives an empty array.
     */
    public static JSONArray getJSONArray(Context context, String key) {
        String str = getString(context, key);

        JSONArray json = new JSONArray();

        try {
            json = new JSONArray(str);
        } catch (Exception e) {
        }
        return json;
    }

    /**
     * The overload is chosen by the argument's static type, which fixes the stored type that later
     * reads must match.
     */
    public static void put(Context context, String key, boolean value) {
        SharedPreferences sharedPref
                = PreferenceManager.getDefaultSharedPreferences(context);

        sharedPref.edit().putBoolean(key, value).apply();
    }

    public static void put(Context context, String key, int value) {
        SharedPreferences sharedPref
                = PreferenceManager.getDefaultSharedPreferences(context);

        sharedPref.edit().putInt(key, value).apply();
    }

    public static void put(Context context, String key, long value) {
        SharedPreferences sharedPref
                = PreferenceManager.getDefaultSharedPreferences(context);

        sharedPref.edit().putLong(key, value).apply();
    }

    public static void put(Context context, String key, float value) {
        SharedPreferences sharedPref
                = PreferenceManager.getDefaultSharedPreferences(context);

        sharedPref.edit().putFloat(key, value).apply();
    }

    public static void put(Context context, String key, String value) {
        SharedPreferences sharedPref
                = PreferenceManager.getDefaultSharedPreferences(context);

        sharedPref.edit().putString(key, value).apply();
    }

    /**
     * A null value throws NullPointerException from toString() before any edit starts.
     */
    public static void put(Context context, String key, JSONObject value) {
        SharedPreferences sharedPref
                = PreferenceManager.getDefaultSharedPreferences(context);

        sharedPref.edit().putString(key, value.toString()).apply();
    }

    public static void put(Context context, String key, JSONArray value) {
        SharedPreferences sharedPref
                = PreferenceManager.getDefaultSharedPreferences(context);

        sharedPref.edit().putString(key, value.toString()).apply();
    }

    public static void remove(Context context, String key) {
        SharedPreferences sharedPref
                = PreferenceManager.getDefaultSharedPreferences(context);

        sharedPref.edit().remove(key).apply();
    }

    /**
     * All removals share one editor and one apply(), so they are written together.
     */
    public static void remove(Context context, String[] keys) {
        SharedPreferences sharedPref
                = PreferenceManager.getDefaultSharedPreferences(context);


        SharedPreferences.Editor editor = sharedPref.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }

    /**
     * Every key starting with prefix is removed. "widget" removes "widgetUpdateInterval" but not
     * "stopWidgetMonitor". An empty prefix matches every key and clears all entries.
     */
    public static void removeWithPrefix(Context context, String prefix) {
        SharedPreferences sharedPref
                = PreferenceManager.getDefaultSharedPreferences(context);

        Map<String, ?> allEntries = sharedPref.getAll();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        List<String> toRemove = new ArrayList<String>();

        // Keys are first collected from the getAll() snapshot, and only then removed through the
        // editor.
        for (String key : allEntries.keySet()) {
            if (key.startsWith(prefix)) {
                toRemove.add(key);
            }
        }
        for (String key : toRemove) {
            editor.remove(key);
        }
        editor.apply();
    }
}
