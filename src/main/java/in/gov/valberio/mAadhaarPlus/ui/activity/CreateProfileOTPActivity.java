package in.gov.valberio.mAadhaarPlus.ui.activity;

import android.os.Bundle;

import in.gov.valberio.mAadhaarPlus.ui.fragment.CreateProfileOTPFragment;

/**
 * Imports a resident's profile with the OTP sent for the number in "bundle_key_uid".
 */
public class CreateProfileOTPActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent's extras, including "bundle_key_uid", become the fragment's arguments.
        showFragment(new CreateProfileOTPFragment(), savedInstanceState);
    }
}
