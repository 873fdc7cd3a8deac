/*
 * Lets the user turn off the ask-password preference, which needs the current password.
 * initAskPasswordPref, run from onViewCreated, sets the checkbox from the value in ProfileStore,
 * and onPreferenceChange records the new state and key in fields. showPasswordDialog opens the
 * dialog whose callback keeps or clears the setting. The callback counts attempts as the QR screen
 * does: failures raise a count in ProfileStore, and reaching the maximum deletes every resident
 * profile and opens ResetPasswordActivity.
 */
package in.gov.valberio.mAadhaarPlus.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;

import in.gov.valberio.mAadhaarPlus.R;
import in.gov.valberio.mAadhaarPlus.beans.ResidentProfile;
import in.gov.valberio.mAadhaarPlus.callback.DialogCallback;
import in.gov.valberio.mAadhaarPlus.util.ProfileStore;
import in.gov.valberio.mAadhaarPlus.util.AppUtils;
import in.gov.valberio.mAadhaarPlus.ui.activity.BaseActivity;
import in.gov.valberio.mAadhaarPlus.ui.activity.ResetPasswordActivity;

import java.util.List;

public class SettingsFragment extends PreferenceFragment implements
		Preference.OnPreferenceChangeListener {

	/**
	 * Static, so the latest checkbox state can be read without a reference to this fragment; it is
	 * reset to false each time the preference is initialised.
	 */
	public static boolean askPasswordEnabled;
	private CheckBoxPreference askPasswordPref;
	private int attemptsLeft;
	private AlertDialog dialog;
	String preferenceKey;
	private int clickCount=0;
	private DialogCallback passwordListener = new DialogCallback() {

		@Override
		public void onCancel(View.OnClickListener listener) {
			// Cancelling re-checks the box, writes the key string as the setting and closes the
			// host activity.
			askPasswordPref.setChecked(true);
			ProfileStore.getInstance().setAskPasswordSetting(
					getString(R.string.settings__key__ask_password));
			if (dialog != null)
				dialog.dismiss();
			getActivity().finish();
		}

		@Override
		public void onSubmit(View.OnClickListener listener, String password) {
			String strMessage = "";
			if (!TextUtils.isEmpty(password)) {
				// The match is tested twice. This branch unchecks the box and clears the setting,
				// and the lockout test below still runs. With a correct password and the count
				// under the maximum, the later match branch then resets the count and finishes the
				// activity.
				boolean pwdMatchStatus = AppUtils.hash(password).equals(
						ProfileStore.getInstance().getPasswordHash());
				if (pwdMatchStatus) {
					askPasswordPref.setChecked(false);

					ProfileStore.getInstance().setAskPasswordSetting(getString(R.string.dialog__btn__no));

					if (dialog != null)
						dialog.dismiss();
				} else {
					// A wrong password shows this alert now and a second one with the attempts
					// left at the end of the method.
					strMessage = getString(R.string.alert__lbl__password_do_not_match);
					AppUtils.showAlert(strMessage);
				}
				int passCount = Integer.valueOf(ProfileStore.getInstance().getPasswordAttemptCount());
				if (passCount >= Integer.valueOf(ProfileStore.getInstance()
						.getMaxPasswordAttempts())) {
					strMessage = getString(R.string.alert_lbl_passwords_exceeds_count);
					AppUtils.showAlert(strMessage);
					// Unlike the QR screen, lockout here keeps the host activity open and sets
					// clickCount back to 0.
					List<ResidentProfile> residentList = ProfileStore
							.getInstance().getResidentProfiles();
					ResidentProfile profile = null;
					if (residentList != null && residentList.size() > 0) {
						for (int i = 0; i < residentList.size(); i++) {
							profile = residentList.get(i);
							String uid = null;
							if (profile != null) {
								uid = profile.getUid();
								ProfileStore.getInstance().setPasswordAttemptCount(getString(R.string.pc));
								ProfileStore.getInstance().deleteResidentProfile(uid);
							}
						}

					}
					if (dialog != null)
						dialog.dismiss();
					clickCount = 0;
					ProfileStore.getInstance().setPasswordStatus(String.valueOf(R.string.SH_EXPIRED));


					Intent intent = new Intent(getActivity(),
							ResetPasswordActivity.class);
					startActivityForResult(intent, 1);
					return;

				}

				else if (AppUtils.hash(password).equals(ProfileStore.getInstance()
						.getPasswordHash())) {
					if (dialog != null)
						dialog.dismiss();
					ProfileStore.getInstance().setPasswordAttemptCount(getString(R.string.pc));
					askPasswordPref.setChecked(false);

					ProfileStore.getInstance().setAskPasswordSetting(getString(R.string.dialog__btn__no));
					getActivity().finish();
					return;
				}

				else {
					// With a maximum of 5 and a stored count of 4, the count becomes 5 and the
					// message shows 0 attempts left; the next non-empty submit takes the lockout
					// branch.
					passCount = passCount + 1;
					ProfileStore.getInstance().setPasswordAttemptCount(
							String.valueOf(passCount));

					attemptsLeft = (Integer.valueOf(ProfileStore.getInstance()
							.getMaxPasswordAttempts()) - passCount);
					strMessage = getString(R.string.alert__lbl__password_do_not_match)
							+ "\n"
							+ getString(R.string.alert_lbl_password_attempts_left)
							+ attemptsLeft;
				}
			} else {

				strMessage = getActivity().getString(
						R.string.alert__lbl__provide_password);
			}
			AppUtils.showAlert(strMessage);
		}
	};

	private void initAskPasswordPref() {

		askPasswordEnabled = false;
		askPasswordPref=(CheckBoxPreference) findPreference(getString(R.string.settings__key__ask_password));

		askPasswordPref.setOnPreferenceChangeListener(this);
		// The box is checked only when the stored value equals the hash of the preference key
		// string.
		if(AppUtils.hash(getString(R.string.settings__key__ask_password)).equals(ProfileStore.getInstance().getAskPasswordSetting())){
			askPasswordPref.setChecked(true);

		}
		else{
			askPasswordPref.setChecked(false);

		}
			// When the box is off, the stored value is rewritten to the "no" string and the user
			// is advised to enable the setting.
			if (!askPasswordPref.isChecked()) {
				ProfileStore.getInstance().setAskPasswordSetting(getString(R.string.dialog__btn__no));
				((BaseActivity) getActivity())
						.showAlert(getString(R.string.alert__lbl__we_recommended_to_enable_the_password_settings));
			}

	}

	public void showPasswordDialog() {
		clickCount=clickCount+1;
		// Only the first call can open the dialog; the lockout, which dismisses it and keeps this
		// screen, sets clickCount back so that a later call opens it again.
		if(clickCount==1){
			if (dialog == null || !dialog.isShowing())
				dialog = AppUtils.showPasswordDialog(getActivity(),
						passwordListener);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_settings);
	}

	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue) {
		// The cast holds for the checkbox this listener is set on, and returning true lets the
		// preference store the change.
		boolean isChecked = (Boolean) newValue;

		preferenceKey=pref.getKey();
		askPasswordEnabled = isChecked;

		return true;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// attemptsLeft starts at the stored maximum and changes only on failed submits.
		attemptsLeft = Integer.valueOf(ProfileStore.getInstance()
				.getMaxPasswordAttempts());

		// This runs after onCreate has added the preferences, so findPreference can return the
		// checkbox.
		initAskPasswordPref();
	}
}
