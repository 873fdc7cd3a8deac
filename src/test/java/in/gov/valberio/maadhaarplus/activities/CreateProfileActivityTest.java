package in.gov.valberio.maadhaarplus.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.iid.InstanceID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import in.gov.valberio.mAadhaarPlus.BaseApplication;
import in.gov.valberio.mAadhaarPlus.TestApp;
import in.gov.valberio.mAadhaarPlus.beans.ResidentProfile;
import in.gov.valberio.mAadhaarPlus.receiver.SmsReceiverTest;
import in.gov.valberio.maadhaarplus.R;
import in.gov.valberio.maadhaarplus.beans.LocalUser;
import in.gov.valberio.maadhaarplus.util.DBHelper;
import in.gov.valberio.maadhaarplus.util.UserDBHelper;
import in.gov.valberio.maadhaarplus.util.Utils;
import server.AppServer;
import server.OlderApi;

@RunWith(RobolectricTestRunner.class)
public class CreateProfileActivityTest {

    static final String IMSI = "404450123456789";
    private static final String PHONE = "9876543210";
    private BaseApplication app;

    @Before
    public void setUp() throws Exception {
        app = TestApp.reset();
        AppServer.start();
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setDeviceId("356938035643809");
        shadowOf(telephony).setSubscriberId(IMSI);
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    /**
     * Presses a dialog's button; the dialog hands the press on through the main looper.
     */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String alertText() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private CreateProfileActivity open() throws InterruptedException {
        CreateProfileActivity activity = Robolectric.buildActivity(CreateProfileActivity.class).setup().get();
        TestApp.await(() -> activity.findViewById(R.id.btnRequestRefNum).isEnabled());
        return activity;
    }

    private void verify(CreateProfileActivity activity, String uid, String pincode, String name) {
        ((EditText) activity.findViewById(R.id.txtAdharNo)).setText(uid);
        ((EditText) activity.findViewById(R.id.pincode)).setText(pincode);
        ((EditText) activity.findViewById(R.id.nameofaadhaarholder)).setText(name);
        activity.findViewById(R.id.btnRequestRefNum).performClick();
    }

    /**
     * Confirms the SMS question, hands the sent text to the gateway as from the phone and
     * delivers the gateway's answer as an incoming SMS.
     */
    private void sendAndAnswer(String phone) throws Exception {
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(app.getString(R.string.sms_service_short_code), sms.getDestinationAddress());
        OlderApi.receiveSms(AppServer.start(), phone, sms.getText());
        app.sendBroadcast(SmsReceiverTest.incomingSms(sms.getDestinationAddress(), AppServer.start().lastSms(phone)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void verifiedAnswerLeadsThroughPasswordAndTermsToTheStoredProfile() throws Exception {
        CreateProfileActivity activity = open();
        verify(activity, "999941057058", "411005", "Asha Rao");
        sendAndAnswer(PHONE);

        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout form = (LinearLayout) shadowOf(password).getView();
        ((EditText) form.getChildAt(1)).setText("secret123");
        ((EditText) form.getChildAt(2)).setText("secret123");
        press(password, AlertDialog.BUTTON_POSITIVE);
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Terms & Conditions", shadowOf(terms).getTitle().toString());
        press(terms, AlertDialog.BUTTON_POSITIVE);

        TestApp.await(activity::isFinishing);
        ResidentProfile profile = new DBHelper(app).getResidentProfileOnUid("999941057058");
        assertEquals("Asha Rao", profile.getName());
        assertEquals("1988-05-12", profile.getDob());
        LocalUser user = new UserDBHelper(app).getUserOnUid("999941057058");
        assertEquals(InstanceID.getInstance(app).getToken(app.getString(R.string.google_sender_id), "GCM", null),
                user.getREGID());
        assertEquals(PHONE, user.getPHONE_NUM());
        assertEquals(Utils.encryptString(IMSI + "secret123", IMSI).hashCode(), user.getPASSWORD());
    }

    @Test
    public void invalidNumberShortPinCodeAndBlankNameAreRefused() throws Exception {
        CreateProfileActivity activity = open();
        verify(activity, "999941057057", "411005", "Asha Rao");
        assertEquals("Number entered is not a valid Aadhaar number", alertText());
        verify(activity, "999941057058", "41100", "Asha Rao");
        assertEquals("PIN Code should be 6 digit numeric only", alertText());
        verify(activity, "999941057058", "411005", "");
        assertEquals("Name of Aadhaar holder cannot be left blank", alertText());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void answerForAnotherPhoneIsUnregistered() throws Exception {
        CreateProfileActivity activity = open();
        verify(activity, "888841057059", "500016", "Ravi Kumar");
        sendAndAnswer("9000000001");
        assertEquals("Cannot proceed further because your mobile number 9000000001 is not registered with the"
                + " Aadhaar number provided", alertText());
        assertTrue(new DBHelper(app).getAllResidents().isEmpty());
    }
}
