package in.gov.valberio.mAadhaarPlus.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import in.gov.valberio.mAadhaarPlus.ui.fragment.ProfileFragment;

/**
 * The details of the profile in "bundle_key_resident_data"; its up button goes back to Home, or
 * from a screen shown over the details (the secure QR code) back to them, as Back does.
 */
public class ProfileDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFragment(new ProfileFragment(), savedInstanceState);
        // The up arrow is shown on every create, including after recreation.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While a screen is stacked over the details, up pops it the same way Back does. With an
        // empty stack, the default up handling applies.
        if (item.getItemId() == android.R.id.home && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
