/*
 * Tests the older reset-password screen against a locally stored profile and user. An unknown UID
 * and mismatched details are refused, while a name that differs only in case opens the
 * new-password form. A password without digits fails the policy, and a valid one replaces the
 * stored hash and closes the screen. It also checks the About screen's label and version text.
 */
package in.gov.valberio.maadhaarplus.activities;

import static in.gov.valberio.maadhaarplus.OlderTests.IMSI;
import static in.gov.valberio.maadhaarplus.OlderTests.alertText;
import static in.gov.valberio.maadhaarplus.OlderTests.dialog;
import static in.gov.valberio.maadhaarplus.OlderTests.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import in.gov.valberio.mAadhaarPlus.BaseApplication;
import in.gov.valberio.maadhaarplus.OlderTests;
import in.gov.valberio.maadhaarplus.R;
import in.gov.valberio.maadhaarplus.util.UserDBHelper;
import in.gov.valberio.maadhaarplus.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordActivityTest {

    private BaseApplication app;

    @Before
    public void setUp() throws Exception {
        app = OlderTests.device();
    }

    /**
     * Fills every reset field with the stored profile's fixed values except the UID and name,
     * which each case varies, then submits.
     */
    private void reset(ResetPasswordActivity activity, String uid, String name) {
        ((EditText) activity.findViewById(R.id.txt_fp_uid)).setText(uid);
        ((EditText) activity.findViewById(R.id.txt_fp_eid)).setText("12345678901234");
        ((EditText) activity.findViewById(R.id.txt_fp_name)).setText(name);
        ((EditText) activity.findViewById(R.id.txt_fp_phonenum)).setText("9876543210");
        ((EditText) activity.findViewById(R.id.txt_fp_pincode)).setText("411005");
        activity.findViewById(R.id.btnResetPassword).performClick();
    }

    /**
     * The new-password dialog's view holds the two entries at children 0 and 1; both get the same
     * text so they match.
     */
    private static void newPassword(String password) {
        LinearLayout form = (LinearLayout) shadowOf(dialog()).getView();
        ((EditText) form.getChildAt(0)).setText(password);
        ((EditText) form.getChildAt(1)).setText(password);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void matchingDetailsSetANewPasswordOthersAreRefused() {
        OlderTests.store(app, OlderTests.profile("999941057058", "Asha Rao"), "secret123");
        ResetPasswordActivity activity = Robolectric.setupActivity(ResetPasswordActivity.class);

        reset(activity, "888841057059", "Asha Rao");
        assertEquals("No local profile for Aadhaar number 888841057059 found on this device", alertText());
        reset(activity, "999941057058", "Ravi Kumar");
        assertEquals("Information provided above does not match. Please retry", alertText());

        // The name differs from the stored one only in case and is accepted.
        reset(activity, "999941057058", "asha rao");
        // nodigits has no digit and is refused by the password policy; the form is then reached
        // again through a fresh reset.
        newPassword("nodigits");
        assertEquals(app.getString(R.string.passwordpolicyerror), alertText());
        reset(activity, "999941057058", "asha rao");
        newPassword("newpass456");
        // The stored value is compared through the same IMSI-keyed derivation that
        // OlderTests.store used.
        assertEquals(Utils.encryptString(IMSI + "newpass456", IMSI).hashCode(),
                new UserDBHelper(app).getUserOnUid("999941057058").getPASSWORD());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutShowsTheLabelAndVersion() {
        About about = Robolectric.setupActivity(About.class);
        // The About text view is taken as the first child of the content view.
        TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("mAadhaar\nVersion 3.9.0", text.getText().toString());
    }
}
