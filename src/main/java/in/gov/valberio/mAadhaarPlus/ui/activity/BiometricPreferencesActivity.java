package in.gov.valberio.mAadhaarPlus.ui.activity;

import android.os.Bundle;

import in.gov.valberio.mAadhaarPlus.ui.fragment.BioPreferenceFragment;

/**
 * The biometric lock of the resident in "bundle_key_resident_data". Leaving with the lock box
 * changed asks to confirm the change, which then goes to the server with an OTP.
 */
public class BiometricPreferencesActivity extends BaseActivity {

    private BioPreferenceFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is the fragment on screen, which is the restored one after recreation, so Back can
        // reach its dialog.
        fragment = showPreferences(new BioPreferenceFragment());
    }

    @Override
    public void onBackPressed() {
        // While the lock box differs from its starting state, Back asks for confirmation and does
        // not leave.
        if (BioPreferenceFragment.lockChanged) {
            fragment.showDialog();
        } else {
            super.onBackPressed();
        }
    }
}
