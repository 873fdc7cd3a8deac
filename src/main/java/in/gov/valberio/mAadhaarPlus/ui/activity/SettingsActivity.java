package in.gov.valberio.mAadhaarPlus.ui.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import in.gov.valberio.mAadhaarPlus.R;
import in.gov.valberio.mAadhaarPlus.ui.fragment.SettingsFragment;
import in.gov.valberio.mAadhaarPlus.util.AppUtils;
import in.gov.valberio.mAadhaarPlus.util.ProfileStore;

/**
 * The app settings. Switching the ask-password box on sets the password that the app then asks
 * for; switching it off needs that password (SettingsFragment's password dialog).
 */
public class SettingsActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private SettingsFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = showPreferences(new SettingsFragment());
    }

    private String askPasswordKey() {
        return getString(R.string.settings__key__ask_password);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered only while the screen is resumed, and onPause removes it.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Only the ask-password box is handled; other keys are ignored.
        if (!askPasswordKey().equals(key)) {
            return;
        }
        // stored is true when the kept setting equals the hash of the key text.
        boolean stored = AppUtils.hash(askPasswordKey()).equals(ProfileStore.getInstance().getAskPasswordSetting());
        boolean checked = preferences.getBoolean(key, false);
        // Ticking the box without a stored setting asks for a new password. Cancel unticks the
        // box, which calls this method again with unchecked and not stored, so nothing more
        // happens.
        if (checked && !stored) {
            askNewPassword(() -> ProfileStore.getInstance().setAskPasswordSetting(askPasswordKey()),
                    () -> ((CheckBoxPreference) fragment.findPreference(askPasswordKey())).setChecked(false));
        } else if (!checked && stored) {
            // Unticking while the setting is stored needs the current password. A box state that
            // already matches the stored state does nothing, so reverting the box does not loop.
            fragment.showPasswordDialog();
        }
    }
}
