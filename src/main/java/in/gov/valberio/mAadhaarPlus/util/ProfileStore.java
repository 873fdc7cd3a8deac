package in.gov.valberio.mAadhaarPlus.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import in.gov.valberio.mAadhaarPlus.BaseApplication;
import in.gov.valberio.mAadhaarPlus.beans.BiometricSettings;
import in.gov.valberio.mAadhaarPlus.beans.NotificationResponse;
import in.gov.valberio.mAadhaarPlus.beans.ProfileResponse;
import in.gov.valberio.mAadhaarPlus.beans.ResidentProfile;
import in.gov.valberio.mAadhaarPlus.service.CountDownService;

/**
 * The stored resident profiles (their profile data from the server), their biometric settings,
 * notifications and unlock state, and the app password's setting, hash, attempt count and status,
 * kept in the app's preferences.
 */
public class ProfileStore {

    private static final String KEY_UIDS = "profile_uids";
    private static final String KEY_DATA = "profile_data_";
    private static final String KEY_BIO_SETTINGS = "bio_settings_";
    private static final String KEY_NOTIFICATIONS = "notifications_";
    private static final String KEY_BIO_LOCK_HINT = "bio_lock_hint_";
    private static final String KEY_ASK_PASSWORD = "ask_password";
    private static final String KEY_PASSWORD_HASH = "password_hash";
    private static final String KEY_PASSWORD_ATTEMPTS = "password_attempts";
    private static final String KEY_PASSWORD_STATUS = "password_status";
    /**
     * This is a string, like the stored attempt count.
     */
    private static final String MAX_PASSWORD_ATTEMPTS = "5";

    private static ProfileStore instance;
    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    private ProfileStore(Context context) {
        preferences = context.getSharedPreferences("profile_store", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two threads cannot each create an instance. The store is opened on the
     * application, not on an activity.
     */
    public static synchronized ProfileStore getInstance() {
        if (instance == null) {
            instance = new ProfileStore(BaseApplication.getInstance());
        }
        return instance;
    }

    private List<String> getUids() {
        // With nothing stored, this is an empty list. Each call gives a new list, so changing it
        // stores nothing until it is written back.
        return gson.fromJson(preferences.getString(KEY_UIDS, "[]"),
                new TypeToken<List<String>>() {}.getType());
    }

    private <T> T read(String key, Class<T> type) {
        String json = preferences.getString(key, null);
        return json == null ? null : gson.fromJson(json, type);
    }

    private void write(String key, Object value) {
        // apply writes to disk later, but the in-memory preferences change at once, so a read
        // right after sees the value.
        preferences.edit().putString(key, gson.toJson(value)).apply();
    }

    /**
     * Stores the profile data fetched for a uid; a new uid is added at the end of the list.
     */
    public void setProfileData(String uid, ProfileResponse.ProfileResponseData data) {
        List<String> uids = getUids();
        // A uid already in the list keeps its place and is not added twice; only its data is
        // replaced.
        if (!uids.contains(uid)) {
            uids.add(uid);
            write(KEY_UIDS, uids);
        }
        write(KEY_DATA + uid, data);
    }

    public ProfileResponse.ProfileResponseData getProfileData(String uid) {
        return read(KEY_DATA + uid, ProfileResponse.ProfileResponseData.class);
    }

    /**
     * The stored profiles, each parsed from its eKYC data with its sskey, in the order they were
     * added.
     */
    public List<ResidentProfile> getResidentProfiles() {
        List<ResidentProfile> profiles = new ArrayList<>();
        for (String uid : getUids()) {
            ProfileResponse.ProfileResponseData data = getProfileData(uid);
            // A uid whose data is missing or does not parse is skipped here but stays in the uid
            // list.
            ResidentProfile profile = data == null ? null : AppUtils.parseResidentProfile(data.getEkycData());
            if (profile != null) {
                profile.setUid(uid);
                profile.setSskey(data.getSskey());
                profiles.add(profile);
            }
        }
        return profiles;
    }

    public String getProfileCount() {
        // This counts stored uids, so it can be larger than the number of profiles
        // getResidentProfiles returns.
        return String.valueOf(getUids().size());
    }

    /**
     * Removes the profile and everything stored for it, and stops its unlock countdown.
     */
    public void deleteResidentProfile(String uid) {
        List<String> uids = getUids();
        // Only the first match is removed. An unknown uid leaves the list as it was, and its keys
        // are still cleared.
        uids.remove(uid);
        write(KEY_UIDS, uids);
        preferences.edit().remove(KEY_DATA + uid).remove(KEY_BIO_SETTINGS + uid)
                .remove(KEY_NOTIFICATIONS + uid).remove(KEY_BIO_LOCK_HINT + uid).apply();
        cancelCountDown(uid);
    }

    /**
     * The stored settings, or settings with every flag off when none are stored.
     */
    public BiometricSettings getBiometricSettings(String uid) {
        BiometricSettings settings = read(KEY_BIO_SETTINGS + uid, BiometricSettings.class);
        return settings == null ? new BiometricSettings() : settings;
    }

    public void setBiometricSettings(String uid, BiometricSettings settings) {
        write(KEY_BIO_SETTINGS + uid, settings);
    }

    public void setBioUnlocked(String uid, boolean unlocked) {
        // Read, change and write back, so the other flags of the settings are kept.
        BiometricSettings settings = getBiometricSettings(uid);
        settings.setBoiUnlockStatus(unlocked);
        setBiometricSettings(uid, settings);
    }

    /**
     * Ends a temporary unlock in the stored settings.
     */
    public void clearBioUnlock(String uid) {
        BiometricSettings settings = getBiometricSettings(uid);
        settings.setBoiUnlockStatus(false);
        settings.setUnlockBiometrics(false);
        setBiometricSettings(uid, settings);
    }

    /**
     * True while the unlock countdown of this profile runs.
     */
    public boolean isBioUnlockActive(String uid) {
        return CountDownService.isRunning(uid);
    }

    public void cancelCountDown(String uid) {
        CountDownService.cancel(uid);
    }

    /**
     * True only the first time it is asked for a profile.
     */
    public boolean shouldShowBioLockHint(String uid) {
        boolean show = !preferences.getBoolean(KEY_BIO_LOCK_HINT + uid, false);
        // The flag is set on the first call whether or not the caller shows the hint. Every later
        // call gives false.
        preferences.edit().putBoolean(KEY_BIO_LOCK_HINT + uid, true).apply();
        return show;
    }

    public NotificationResponse getNotificationResponse(String uid) {
        return read(KEY_NOTIFICATIONS + uid, NotificationResponse.class);
    }

    public void setNotificationResponse(String uid, NotificationResponse response) {
        write(KEY_NOTIFICATIONS + uid, response);
    }

    /**
     * Stored as the hash of the given value; the setting is on when it equals the hash of the
     * ask-password key.
     */
    public void setAskPasswordSetting(String value) {
        // Only the hash is stored; getAskPasswordSetting returns that hash, or an empty string
        // when none was ever set.
        preferences.edit().putString(KEY_ASK_PASSWORD, AppUtils.hash(value)).apply();
    }

    public String getAskPasswordSetting() {
        return preferences.getString(KEY_ASK_PASSWORD, "");
    }

    public String getPasswordHash() {
        return preferences.getString(KEY_PASSWORD_HASH, "");
    }

    public void setPasswordHash(String hash) {
        preferences.edit().putString(KEY_PASSWORD_HASH, hash).apply();
    }

    public String getPasswordAttemptCount() {
        // The count is a string; it is "0" before any attempt is stored.
        return preferences.getString(KEY_PASSWORD_ATTEMPTS, "0");
    }

    public void setPasswordAttemptCount(String count) {
        preferences.edit().putString(KEY_PASSWORD_ATTEMPTS, count).apply();
    }

    public String getMaxPasswordAttempts() {
        return MAX_PASSWORD_ATTEMPTS;
    }

    public void setPasswordStatus(String status) {
        preferences.edit().putString(KEY_PASSWORD_STATUS, status).apply();
    }
}
