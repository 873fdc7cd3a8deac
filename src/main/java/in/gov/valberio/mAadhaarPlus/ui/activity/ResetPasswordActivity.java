package in.gov.valberio.mAadhaarPlus.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import in.gov.valberio.mAadhaarPlus.util.ProfileStore;

/**
 * Opened after too many wrong app passwords: asks for the new app password, clears the expired
 * status and opens Home. Cancel closes the screen and changes nothing.
 */
public class ResetPasswordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The expired status is cleared only after the new password has been stored. Cancel
        // finishes without opening Home.
        askNewPassword(() -> {
            // null clears the status.
            ProfileStore.getInstance().setPasswordStatus(null);
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        }, this::finish);
    }
}
