package in.gov.valberio.mAadhaarPlus.util.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value state of the app's activations, kept in the app's preferences; entries of a profile
 * are keyed by its uid.
 */
public class ActivationStore {

    private static ActivationStore instance;
    private final SharedPreferences preferences;

    private ActivationStore(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void init(Context context, String name) {
        // The application context is kept so the store never holds an activity. getInstance
        // returns null until this runs.
        instance = new ActivationStore(context.getApplicationContext(), name);
    }

    public static ActivationStore getInstance() {
        return instance;
    }

    public String get(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    /**
     * Removes every entry of the profile with this uid.
     */
    public void clearActivation(String uid) {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : preferences.getAll().keySet()) {
            // This is a plain prefix match: uid "12" also removes a key "123_x", and an empty uid
            // removes every entry.
            if (key.startsWith(uid)) {
                editor.remove(key);
            }
        }
        // All the removals are applied in one edit.
        editor.apply();
    }
}
