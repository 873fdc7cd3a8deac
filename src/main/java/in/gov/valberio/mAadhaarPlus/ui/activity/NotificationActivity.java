package in.gov.valberio.mAadhaarPlus.ui.activity;

import android.os.Bundle;

import in.gov.valberio.mAadhaarPlus.ui.fragment.NotificationFragment;

/**
 * Shows the authentication records of the profile in "bundle_key_resident_data".
 */
public class NotificationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent's extras, with the resident data, become the fragment's arguments.
        showFragment(new NotificationFragment(), savedInstanceState);
    }
}
