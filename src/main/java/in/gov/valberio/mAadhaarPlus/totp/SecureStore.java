package in.gov.valberio.mAadhaarPlus.totp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The clock that the codes are made from: the device's time, but never earlier than the latest
 * time it gave before, which it keeps in the app's preferences, so that turning the device clock
 * back does not bring back codes that were already used.
 */
public class SecureStore {

    private static final String KEY_TIME = "secure_time";
    private final SharedPreferences preferences;
    private long latest;

    public SecureStore(Context context) {
        preferences = context.getSharedPreferences("secure_store", Context.MODE_PRIVATE);
        // The floor survives restarts. 0 on first use lets any device time through.
        latest = preferences.getLong(KEY_TIME, 0);
    }

    /**
     * The time in milliseconds.
     */
    public synchronized long getTime() {
        long now = System.currentTimeMillis();
        // Example: latest 10500 and a device time of 9000 returns 10500.
        if (now > latest) {
            // written once a second at most
            if (now / 1000 != latest / 1000) {
                // Example: latest 10500 and now 10900 share second 10, so nothing is written;
                // 11000 is written. The stored floor may lag the last returned time by under a
                // second.
                preferences.edit().putLong(KEY_TIME, now).apply();
            }
            latest = now;
        }
        return latest;
    }
}
