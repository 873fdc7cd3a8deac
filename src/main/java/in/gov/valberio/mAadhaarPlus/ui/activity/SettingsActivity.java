package in.gov.valberio.mAadhaarPlus.ui.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import in.gov.valberio.mAadhaarPlus.R;
import in.gov.valberio.mAadhaarPlus.callback.DialogCallback;
import in.gov.valberio.mAadhaarPlus.ui.fragment.SettingsFragment;
import in.gov.valberio.mAadhaarPlus.util.AppUtils;
import in.gov.valberio.mAadhaarPlus.util.ProfileStore;

/**
 * The app settings. Switching the ask-password box on sets the password that the app then asks
 * for; switching it off needs that password (SettingsFragment's password dialog).
 */
public class SettingsActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private SettingsFragment fragment;
    private AlertDialog passwordDialog;

    private final DialogCallback newPasswordListener = new DialogCallback() {
        @Override
        public void onCancel(View.OnClickListener listener) {
            passwordDialog.dismiss();
            ((CheckBoxPreference) fragment.findPreference(askPasswordKey())).setChecked(false);
        }

        @Override
        public void onSubmit(View.OnClickListener listener, String password) {
            if (TextUtils.isEmpty(password)) {
                showAlert(getString(R.string.alert__lbl__provide_password));
                return;
            }
            passwordDialog.dismiss();
            ProfileStore.getInstance().setPasswordHash(AppUtils.hash(password));
            ProfileStore.getInstance().setPasswordAttemptCount(getString(R.string.pc));
            ProfileStore.getInstance().setAskPasswordSetting(askPasswordKey());
        }
    };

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
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if (!askPasswordKey().equals(key)) {
            return;
        }
        boolean stored = AppUtils.hash(askPasswordKey()).equals(ProfileStore.getInstance().getAskPasswordSetting());
        boolean checked = preferences.getBoolean(key, false);
        if (checked && !stored) {
            passwordDialog = AppUtils.showConfirmDialog(getString(R.string.alert__lbl__set_the_password_the_app_asks_for),
                    this, newPasswordListener, getString(R.string.dialog__btn__ok), getString(R.string.dialog__btn__cancel));
        } else if (!checked && stored) {
            fragment.showPasswordDialog();
        }
    }
}
