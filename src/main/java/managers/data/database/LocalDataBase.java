/*
 * Wraps SharedPreferences with typed getters and setters keyed by string, plus lists joined into
 * one string. Every setter saves through apply, which updates memory at once, so a get right after
 * a put already sees the new value before the disk write.
 */
package managers.data.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's settings store (MusicService.localDataBase), kept in the default SharedPreferences
 * file, <package>_preferences.xml, which the settings backup copies. Absent keys read as "",
 * false, 0 or an empty list. Writes are applied in the background; flushToDisk writes them out
 * before the process is killed. SharedPreferences is safe to use from any thread.
 */
public class LocalDataBase {

    private static final String TAG = LocalDataBase.class.getName();

    /**
     * Lists are kept as one string, their items joined by this separator.
     */
    private static final String LIST_SEPARATOR = "‚‗‚";

    private final SharedPreferences preferences;

    public LocalDataBase(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getString(String key) {
        // A key stored as another type makes getString throw ClassCastException.
        return preferences.getString(key, "");
    }

    /**
     * A null value removes the key, so it reads back as "".
     */
    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * A value written with putDouble is kept as a string; it reads back here cut to its whole
     * part, as the equalizer reads the band values it resets with putDouble.
     */
    public int getInt(String key) {
        try {
            // Example: putDouble(key, 3.7) stores "3.7", which getInt reads as 3; -3.7 reads as
            // -3, since the cast cuts toward zero. A string that is no number throws
            // NumberFormatException.
            return preferences.getInt(key, 0);
        } catch (ClassCastException e) {
            Object value = preferences.getAll().get(key);
            if (value instanceof String) {
                return (int) Double.parseDouble((String) value);
            }
            // Any other non-int number under the key, such as a long or float, is cut to int; a
            // float 2.9 reads as 2.
            return ((Number) value).intValue();
        }
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public long getLong(String key) {
        return preferences.getLong(key, 0);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public float getFloat(String key) {
        return preferences.getFloat(key, 0f);
    }

    public void putFloat(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    /**
     * SharedPreferences has no double, so the value is kept as its string form, without loss.
     */
    public void putDouble(String key, double value) {
        preferences.edit().putString(key, String.valueOf(value)).apply();
    }

    public ArrayList<String> getList(String key) {
        // TextUtils.split on "" gives no items, so an absent key reads as an empty list.
        return new ArrayList<>(Arrays.asList(TextUtils.split(preferences.getString(key, ""), LIST_SEPARATOR)));
    }

    public void putList(String key, ArrayList<String> list) {
        preferences.edit().putString(key, TextUtils.join(LIST_SEPARATOR, list.toArray(new String[0]))).apply();
    }

    public ArrayList<Integer> getListInt(String key) {
        ArrayList<Integer> list = new ArrayList<>();
        for (String item : getList(key)) {
            // An item that is not an integer makes parseInt throw NumberFormatException, and
            // nothing is returned.
            list.add(Integer.parseInt(item));
        }
        return list;
    }

    public void putListInt(String key, List<Integer> list) {
        ArrayList<String> items = new ArrayList<>();
        for (Integer item : list) {
            items.add(String.valueOf(item));
        }
        putList(key, items);
    }

    public boolean hasIntKey(String key) {
        // True for a value of any type under the key; containsBoolean below checks the same.
        return preferences.contains(key);
    }

    public boolean containsBoolean(String key) {
        return preferences.contains(key);
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    /**
     * Writes every pending change to the file now, for when the process is about to be killed.
     */
    public void flushToDisk() {
        // commit blocks the calling thread until the write ends and returns whether it succeeded,
        // which is what gets logged.
        boolean written = preferences.edit().commit();
        Log.d(TAG, "flushToDisk: " + written);
    }
}
