/*
 * Model of biometric lock, notification and unlock preferences, with a text unlock expiry and two
 * timestamps. getBioUnlockExpiryTs turns the expiry text into epoch milliseconds, caches it in
 * bioUnlockExpiryTs and returns the cache. If parsing fails, the earlier value, or 0 if never set,
 * is returned. lastBioUnlockTs changes only through its setter.
 */
package in.gov.valberio.mAadhaarPlus.beans;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BiometricSettings extends BaseModel {

    private static String TAG = BiometricSettings.class.getSimpleName();
    /**
     * A separate flag from unlockBiometrics below; each has its own accessors.
     */
    private boolean boiUnlockStatus;
    private boolean enableBiometricsLock, notifyOnOTPAuth, notifyOnPinAuth, notifyOnBioAuth, notifyOnDemoAuth, notifyBioUnlock, notifyOnUpdate, unlockBiometrics;
    /**
     * Text form of the unlock expiry, read on each getBioUnlockExpiryTs call. When null, no parse
     * happens and the cached timestamp is returned unchanged.
     */
    private String unlockBiometricsExpiryTime;
    /**
     * Epoch milliseconds, 0 until set; no method here derives it.
     */
    private long lastBioUnlockTs = 0;
    /**
     * Cache written by each successful parse in getBioUnlockExpiryTs or by its setter; 0 by
     * default.
     */
    private long bioUnlockExpiryTs;

    /**
     * Reparses on every call, so the result follows the latest setUnlockBiometricsExpiryTime
     * value. It is a getter with a side effect: it overwrites bioUnlockExpiryTs.
     */
    public long getBioUnlockExpiryTs() {
        String bioUnlockExpiryTime = getUnlockBiometricsExpiryTime();
        if (bioUnlockExpiryTime != null) {
            // Replaces the IST zone with an explicit offset so the parser reads a fixed zone. For
            // example, "Mon Jan 01 10:00:00 IST 2024" becomes "... GMT+05:30 2024".
            String modifiedText = bioUnlockExpiryTime.replace(" IST ", " GMT+05:30 ");
            // The server writes the day and month names in English, whatever the device's language.
            SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
            // Lenient parsing rolls out-of-range fields over instead of failing, e.g. "Jan 32" is
            // read as 1 February.
            format.setLenient(true);
            try {
                // The text carries its own offset after the replacement, so the parsed instant
                // does not depend on the device's time zone.
                Date date = format.parse(modifiedText);
                setBioUnlockExpiryTs(date.getTime());
            } catch (ParseException e) {
                // Only the message is logged; the cached value is left as it was and returned
                // below.
                Log.e(TAG, "Exception::" + e.getMessage());
            }
        }
        // Also reached when the text is null, returning whatever was last stored.
        return bioUnlockExpiryTs;
    }

    public long getLastBioUnlockTs() {
        return lastBioUnlockTs;
    }

    public String getUnlockBiometricsExpiryTime() {
        return unlockBiometricsExpiryTime;
    }

    public boolean isBoiUnlockStatus() {
        return boiUnlockStatus;
    }

    public boolean isEnableBiometricsLock() {
        return enableBiometricsLock;
    }

    public boolean isNotifyBioUnlock() {
        return notifyBioUnlock;
    }

    public boolean isNotifyOnBioAuth() {
        return notifyOnBioAuth;
    }

    public boolean isNotifyOnDemoAuth() {
        return notifyOnDemoAuth;
    }

    public boolean isNotifyOnOTPAuth() {
        return notifyOnOTPAuth;
    }

    public boolean isNotifyOnPinAuth() {
        return notifyOnPinAuth;
    }

    public boolean isNotifyOnUpdate() {
        return notifyOnUpdate;
    }

    public boolean isUnlockBiometrics() {
        return unlockBiometrics;
    }

    /**
     * A later getBioUnlockExpiryTs call with non-null, parseable text replaces this value.
     */
    public void setBioUnlockExpiryTs(long bioUnlockExpiryTs) {
        this.bioUnlockExpiryTs = bioUnlockExpiryTs;
    }

    public void setBoiUnlockStatus(boolean boiUnlockStatus) {
        this.boiUnlockStatus = boiUnlockStatus;
    }

    public void setEnableBiometricsLock(boolean enableBiometricsLock) {
        this.enableBiometricsLock = enableBiometricsLock;
    }

    public void setLastBioUnlockTs(long lastBioUnlockTs) {
        this.lastBioUnlockTs = lastBioUnlockTs;
    }

    public void setNotifyBioUnlock(boolean notifyBioUnlock) {
        this.notifyBioUnlock = notifyBioUnlock;
    }

    public void setNotifyOnBioAuth(boolean notifyOnBioAuth) {
        this.notifyOnBioAuth = notifyOnBioAuth;
    }

    public void setNotifyOnDemoAuth(boolean notifyOnDemoAuth) {
        this.notifyOnDemoAuth = notifyOnDemoAuth;
    }

    public void setNotifyOnOTPAuth(boolean notifyOnOTPAuth) {
        this.notifyOnOTPAuth = notifyOnOTPAuth;
    }

    public void setNotifyOnPinAuth(boolean notifyOnPinAuth) {
        this.notifyOnPinAuth = notifyOnPinAuth;
    }

    public void setNotifyOnUpdate(boolean notifyOnUpdate) {
        this.notifyOnUpdate = notifyOnUpdate;
    }

    public void setUnlockBiometrics(boolean unlockBiometrics) {
        this.unlockBiometrics = unlockBiometrics;
    }

    public void setUnlockBiometricsExpiryTime(String unlockBiometricsExpiryTime) {
        this.unlockBiometricsExpiryTime = unlockBiometricsExpiryTime;
    }
}
