/*
 * Holds byte values by string key in a HashMap for the SecurityStorage consumer. The
 * three-argument constructor seeds "key" and "app", and put also writes "key" to preferences as a
 * UTF-8 string. Nothing is read back from preferences, so a new instance knows only what its
 * constructor and later put calls supplied.
 */
package ru.quametix.armcassa.ralmedex;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ralmedex.java.lib.security.SecurityStorage;

import java.util.HashMap;
import java.util.Map;

import ru.quametix.armcassa.util.SharedPrefsHelper;
import ru.quametix.armcassa.util.UtilHelper;

/**
 * SecurityStorage backed by an in-memory map, with one entry also persisted to the
 * "armcassa_ralmedex_params" preferences.
 */
public class SimpleStorage implements SecurityStorage {

    private Map<String, byte[]> values = new HashMap<>();
    private SharedPreferences mSetSandyInfo;

    public SimpleStorage(Context ctx) {
        mSetSandyInfo = ctx.getSharedPreferences("armcassa_ralmedex_params", Context.MODE_PRIVATE);
    }

    /**
     * key.getBytes() and app.getBytes() use the platform default charset, while put decodes "key"
     * as UTF-8. These constructor values stay in memory only and are not written to preferences.
     */
    public SimpleStorage(Context context, String key, String app) {
        mSetSandyInfo = context.getSharedPreferences("armcassa_ralmedex_params", Context.MODE_PRIVATE);

        values.put("key", key.getBytes());
        values.put("app", app.getBytes());
    }

    @Override
    public boolean put(String key, byte[] value) {
        // If UTF-8 decoding throws, this initial value of vstr is what gets saved.
        String vstr = "";
        Log.w("SimpleStorage", "put key = " + key);
        values.put(key, value);

        // Only the "key" entry is written through to shared preferences, under
        // "ralmedex_private_key". Every other entry lives only in the in-memory map and is gone with
        // this instance.
        if (key.equals("key")) {
            try {
                vstr = new String(value, "UTF-8");
            } catch (Exception e) {
                UtilHelper.exceptionStacktraceToString(e);
            }

            Log.w("SimpleStorage", "save to prefs key = " + "RALMEDEX_PRIVATE_KEY");

            SharedPrefsHelper.saveStrValToPrefs(mSetSandyInfo, "ralmedex_private_key", vstr, "", 1);
        }

        return false;
    }

    @Override
    public boolean delete(String key) {
        // Removes only the in-memory entry and returns true even when the key was absent. A value
        // already saved under "ralmedex_private_key" stays in preferences.
        Log.w("SimpleStorage", "delete key = " + key);
        values.remove(key);
        return true;
    }

    @Override
    public byte[] get(String key) {
        Log.w("SimpleStorage", "get key = " + key);
        return values.get(key);
    }

    @Override
    public boolean contains(String key) {
        Log.w("SimpleStorage", "contains key = " + key);
        return values.containsKey(key);
    }
}
