package in.gov.valberio.maadhaarplus.activities;

import static in.gov.valberio.maadhaarplus.activities.CreateProfileActivityTest.IMSI;
import static in.gov.valberio.maadhaarplus.activities.CreateProfileActivityTest.alertText;
import static in.gov.valberio.maadhaarplus.activities.CreateProfileActivityTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import in.gov.valberio.mAadhaarPlus.BaseApplication;
import in.gov.valberio.mAadhaarPlus.TestApp;
import in.gov.valberio.mAadhaarPlus.beans.ResidentProfile;
import in.gov.valberio.maadhaarplus.R;
import in.gov.valberio.maadhaarplus.beans.LocalUser;
import in.gov.valberio.maadhaarplus.util.DBHelper;
import in.gov.valberio.maadhaarplus.util.UserDBHelper;
import in.gov.valberio.maadhaarplus.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordActivityTest {

    private BaseApplication app;

    @Before
    public void setUp() throws Exception {
        app = TestApp.reset();
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId(IMSI);
    }

    /**
     * Stores a profile and its user as the create screen does.
     */
    static void storeProfile(BaseApplication app, String uid, String name, String password) {
        ResidentProfile profile = new ResidentProfile();
        profile.setUid(uid);
        profile.setEid("1234567890123420120314102233");
        profile.setName(name);
        profile.setMobile("9876543210");
        profile.setPincode("411005");
        profile.setResidentPhoto("");
        profile.setCreate_timestamp(System.currentTimeMillis());
        new DBHelper(app).insertResident(profile);
        LocalUser user = new LocalUser(uid, Utils.encryptString(IMSI + password, IMSI).hashCode());
        user.setIMSI_NUM(IMSI);
        user.setPHONE_NUM("9876543210");
        new UserDBHelper(app).insertUser(user);
    }

    private void reset(ResetPasswordActivity activity, String uid, String name) {
        ((EditText) activity.findViewById(R.id.txt_fp_uid)).setText(uid);
        ((EditText) activity.findViewById(R.id.txt_fp_eid)).setText("12345678901234");
        ((EditText) activity.findViewById(R.id.txt_fp_name)).setText(name);
        ((EditText) activity.findViewById(R.id.txt_fp_phonenum)).setText("9876543210");
        ((EditText) activity.findViewById(R.id.txt_fp_pincode)).setText("411005");
        activity.findViewById(R.id.btnResetPassword).performClick();
    }

    @Test
    public void matchingDetailsSetANewPasswordOthersAreRefused() {
        storeProfile(app, "999941057058", "Asha Rao", "secret123");
        ResetPasswordActivity activity = Robolectric.setupActivity(ResetPasswordActivity.class);

        reset(activity, "888841057059", "Asha Rao");
        assertEquals("No local profile for Aadhaar number 888841057059 found on this device", alertText());
        reset(activity, "999941057058", "Ravi Kumar");
        assertEquals("Information provided above does not match. Please retry", alertText());

        reset(activity, "999941057058", "asha rao");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0)).setText("nodigits");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.passwordpolicyerror), alertText());

        reset(activity, "999941057058", "asha rao");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(0)).setText("newpass456");
        ((EditText) form.getChildAt(1)).setText("newpass456");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Utils.encryptString(IMSI + "newpass456", IMSI).hashCode(),
                new UserDBHelper(app).getUserOnUid("999941057058").getPASSWORD());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutShowsTheLabelAndVersion() {
        About about = Robolectric.setupActivity(About.class);
        TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("mAadhaar\nVersion 3.9.0", text.getText().toString());
    }
}
