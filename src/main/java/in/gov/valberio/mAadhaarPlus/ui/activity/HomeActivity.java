package in.gov.valberio.mAadhaarPlus.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import in.gov.valberio.mAadhaarPlus.R;
import in.gov.valberio.mAadhaarPlus.callback.DialogCallback;
import in.gov.valberio.mAadhaarPlus.ui.fragment.HomeFragment;
import in.gov.valberio.mAadhaarPlus.util.AppUtils;

/**
 * The app's start: the stored profiles, with a menu to add a profile and to open the settings.
 */
public class HomeActivity extends BaseActivity {

    private AlertDialog uidDialog;

    /**
     * uidDialog is set in onOptionsItemSelected before this dialog can be tapped.
     */
    private final DialogCallback uidListener = new DialogCallback() {
        @Override
        public void onCancel(View.OnClickListener listener) {
            uidDialog.dismiss();
        }

        @Override
        public void onSubmit(View.OnClickListener listener, String uid) {
            // Exactly 12 digits are accepted; empty and null fail isDigitsOnly. A wrong entry
            // leaves the dialog open so it can be corrected.
            if (!AppUtils.isDigitsOnly(uid) || uid.length() != 12) {
                showAlert(getString(R.string.alert__lbl__enter_valid_aadhaar_number));
                return;
            }
            uidDialog.dismiss();
            // The number goes to the next screen as "bundle_key_uid".
            startActivity(new Intent(HomeActivity.this, CreateProfileOTPActivity.class)
                    .putExtra("bundle_key_uid", uid));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFragment(new HomeFragment(), savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add_profile) {
            uidDialog = AppUtils.showUidDialog(this, uidListener);
            return true;
        } else if (item.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks before the app closes.
     */
    public void onBackKeyPressed() {
        // No only closes this dialog, and the screen stays.
        new AlertDialog.Builder(this).setMessage(R.string.alert__lbl__do_you_want_to_exit)
                .setPositiveButton(R.string.dialog__btn__yes, (dialog, which) -> finish())
                .setNegativeButton(R.string.dialog__btn__no, null).show();
    }

    public void navigateBack() {
        // Pops the top fragment of this screen's back stack. Nothing happens when the stack is
        // empty.
        getSupportFragmentManager().popBackStack();
    }

    public void resetNavigation() {
        // Puts the title back to the app name.
        setTitleText(getString(R.string.app_name));
    }
}
