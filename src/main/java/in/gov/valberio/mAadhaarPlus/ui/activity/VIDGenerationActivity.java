package in.gov.valberio.mAadhaarPlus.ui.activity;

import android.os.Bundle;

import in.gov.valberio.mAadhaarPlus.ui.fragment.VIDGenerateFragment;

/**
 * Generates or retrieves the Virtual ID of the profile in "bundle_key_resident_data".
 */
public class VIDGenerationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFragment(new VIDGenerateFragment(), savedInstanceState);
    }
}
