package in.gov.valberio.mAadhaarPlus.ui.activity;

import android.os.Bundle;

import in.gov.valberio.mAadhaarPlus.ui.fragment.ProfileFragment;

/**
 * The details of the profile in "bundle_key_resident_data"; its up button goes back to Home.
 */
public class ProfileDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFragment(new ProfileFragment(), savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
