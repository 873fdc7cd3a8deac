package in.gov.valberio.maadhaarplus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import in.gov.valberio.mAadhaarPlus.BaseApplication;
import in.gov.valberio.mAadhaarPlus.TestApp;
import in.gov.valberio.mAadhaarPlus.beans.ResidentProfile;
import in.gov.valberio.mAadhaarPlus.receiver.SmsReceiverTest;
import in.gov.valberio.maadhaarplus.activities.CreateProfileActivity;
import in.gov.valberio.maadhaarplus.activities.ResidentProfileActivity;
import in.gov.valberio.maadhaarplus.beans.LocalUser;
import in.gov.valberio.maadhaarplus.util.DBHelper;
import in.gov.valberio.maadhaarplus.util.UserDBHelper;
import in.gov.valberio.maadhaarplus.util.Utils;
import server.AppServer;
import server.OlderApi;

/**
 * What the older screens' tests share: the device's identity, dialogs, stored profiles and the
 * create-profile flow as a person goes through it.
 */
public class OlderTests {

    /**
     * The IMSI is both the key and the prefix of every stored password hash in these tests.
     */
    public static final String IMSI = "404450123456789";

    /**
     * Gives the device its ids, starts the server and forgets the SMS sent by an earlier test.
     */
    public static BaseApplication device() throws Exception {
        BaseApplication app = TestApp.reset();
        AppServer.start();
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setDeviceId("356938035643809");
        shadowOf(telephony).setSubscriberId(IMSI);
        // Forgets the last sent SMS, so a test sees only the messages it sent itself.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        return app;
    }

    /**
     * Presses a dialog's button; the dialog hands the press on through the main looper.
     */
    public static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String alertText() {
        return shadowOf(dialog()).getMessage().toString();
    }

    /**
     * A profile as the server sends it, made on 15/11/2023.
     */
    public static ResidentProfile profile(String uid, String name) {
        ResidentProfile profile = new ResidentProfile();
        profile.setUid(uid);
        // The first 14 digits are the enrolment number. The remaining 14, yyyyMMddHHmmss, are
        // shown as the enrolment time.
        profile.setEid("1234567890123420120314102233");
        profile.setName(name);
        profile.setDob("1988-05-12");
        profile.setGender("F");
        profile.setMobile("9876543210");
        profile.setEmail("asha.rao@example.in");
        profile.setCareof("D/O Mohan Rao");
        profile.setVtcName("Pune");
        profile.setPincode("411005");
        profile.setResidentPhoto("");
        profile.setCreate_timestamp(1700049600000L);
        return profile;
    }

    /**
     * Stores a profile and its user on this device only, as the create screen does.
     */
    public static void store(BaseApplication app, ResidentProfile profile, String password) {
        new DBHelper(app).insertResident(profile);
        // The stored password is the hashCode of the IMSI-keyed encryption of IMSI + password. The
        // tests compare against the same formula.
        LocalUser user = new LocalUser(profile.getUid(), Utils.encryptString(IMSI + password, IMSI).hashCode());
        user.setIMSI_NUM(IMSI);
        user.setPHONE_NUM(profile.getMobile());
        new UserDBHelper(app).insertUser(user);
    }

    public static CreateProfileActivity openCreateProfile() throws InterruptedException {
        CreateProfileActivity activity = Robolectric.buildActivity(CreateProfileActivity.class).setup().get();
        // The request button is enabled only once the screen has finished starting.
        TestApp.await(() -> activity.findViewById(R.id.btnRequestRefNum).isEnabled());
        return activity;
    }

    public static void verify(CreateProfileActivity activity, String uid, String pincode, String name) {
        ((EditText) activity.findViewById(R.id.txtAdharNo)).setText(uid);
        ((EditText) activity.findViewById(R.id.pincode)).setText(pincode);
        ((EditText) activity.findViewById(R.id.nameofaadhaarholder)).setText(name);
        activity.findViewById(R.id.btnRequestRefNum).performClick();
    }

    /**
     * Confirms the SMS question, hands the sent text to the gateway as from the phone and
     * delivers the gateway's answer as an incoming SMS.
     */
    public static void sendAndAnswer(BaseApplication app, String phone) throws Exception {
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // The question's SMS must go to the short code from resources.
        assertEquals(app.getString(R.string.sms_service_short_code), sms.getDestinationAddress());
        // The server reads the sent text as coming from this phone. Its reply is then delivered
        // from the same short code as an incoming SMS.
        OlderApi.receiveSms(AppServer.start(), phone, sms.getText());
        app.sendBroadcast(SmsReceiverTest.incomingSms(sms.getDestinationAddress(), AppServer.start().lastSms(phone)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Makes a profile on the create screen, from the form to the download, with the SMS answered
     * from the phone; returns once the screen has closed.
     */
    public static void createProfile(BaseApplication app, String uid, String pincode, String name, String phone,
                                     String password) throws Exception {
        CreateProfileActivity activity = openCreateProfile();
        verify(activity, uid, pincode, name);
        sendAndAnswer(app, phone);
        AlertDialog form = dialog();
        // In the create form, children 1 and 2 are the password and its confirmation.
        LinearLayout fields = (LinearLayout) shadowOf(form).getView();
        ((EditText) fields.getChildAt(1)).setText(password);
        ((EditText) fields.getChildAt(2)).setText(password);
        press(form, AlertDialog.BUTTON_POSITIVE);
        // Terms are asked only after the password form is accepted.
        assertEquals("Terms & Conditions", shadowOf(dialog()).getTitle().toString());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The download finishes asynchronously, and the screen closes only when it is done.
        TestApp.await(activity::isFinishing);
    }

    /**
     * Opens the tabs of a profile (as JSON) as the grid does, at the part of the menu's index.
     */
    public static ResidentProfileActivity tabs(BaseApplication app, String json, int part) {
        ResidentProfileActivity tabs = Robolectric.buildActivity(ResidentProfileActivity.class,
                new Intent(app, ResidentProfileActivity.class).putExtra("residentdata", json)).setup().get();
        // The menu index chooses the tab to open.
        shadowOf(tabs).clickMenuItem(part);
        shadowOf(Looper.getMainLooper()).idle();
        return tabs;
    }
}
