/*
 * Offers static shortcuts over one private SharedPreferences file: each call fetches the file from
 * the Context, then reads a key or writes it through an editor. Writes use apply, so the in-memory
 * value changes at once and the disk write runs in the background with no result returned.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtils {
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("zalrivex_sp", Context.MODE_PRIVATE);
    }

    public static void putInt(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).apply();
    }

    public static void putLong(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).apply();
    }

    public static void putString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Reading a key stored under another type throws ClassCastException instead of returning the
     * default.
     */
    public static int getInt(Context context, String key, int defaultValue){
        return getPrefs(context).getInt(key, defaultValue);
    }

    public static String getString(Context context, String key, String defaultValue){
        return getPrefs(context).getString(key, defaultValue);
    }

    public static long getLong(Context context, String key, long defaultValue){
        return getPrefs(context).getLong(key, defaultValue);
    }

}
