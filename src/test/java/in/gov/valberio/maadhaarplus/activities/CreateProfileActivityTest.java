/*
 * Tests the older create-profile screen through the OlderTests helpers. It covers the whole flow
 * from form through SMS verification, password and terms to the stored resident and local user,
 * and refusal of bad form input before any SMS is sent. It also covers an answer for an
 * unregistered phone followed by a successful retry after the activity is paused and resumed.
 * setUp gives the device fixed ids, starts the server and clears the last sent SMS.
 */
package in.gov.valberio.maadhaarplus.activities;

import static in.gov.valberio.maadhaarplus.OlderTests.IMSI;
import static in.gov.valberio.maadhaarplus.OlderTests.alertText;
import static in.gov.valberio.maadhaarplus.OlderTests.openCreateProfile;
import static in.gov.valberio.maadhaarplus.OlderTests.verify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.telephony.SmsManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.iid.InstanceID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import in.gov.valberio.mAadhaarPlus.BaseApplication;
import in.gov.valberio.mAadhaarPlus.beans.ResidentProfile;
import in.gov.valberio.maadhaarplus.OlderTests;
import in.gov.valberio.maadhaarplus.R;
import in.gov.valberio.maadhaarplus.beans.LocalUser;
import in.gov.valberio.maadhaarplus.util.DBHelper;
import in.gov.valberio.maadhaarplus.util.UserDBHelper;
import in.gov.valberio.maadhaarplus.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class CreateProfileActivityTest {

    private BaseApplication app;

    @Before
    public void setUp() throws Exception {
        app = OlderTests.device();
    }

    @Test
    public void verifiedAnswerLeadsThroughPasswordAndTermsToTheStoredProfile() throws Exception {
        // createProfile fills the form, answers the SMS from this phone, sets the password,
        // accepts the terms and waits for the screen to close.
        OlderTests.createProfile(app, "999941057058", "411005", "Asha Rao", "9876543210", "secret123");

        ResidentProfile profile = new DBHelper(app).getResidentProfileOnUid("999941057058");
        assertEquals("Asha Rao", profile.getName());
        assertEquals("1988-05-12", profile.getDob());
        LocalUser user = new UserDBHelper(app).getUserOnUid("999941057058");
        // The user row keeps the instance token for the sender id, the phone, and the int hashCode
        // of the IMSI-prefixed password encrypted with the IMSI, so the check repeats that
        // derivation.
        assertEquals(InstanceID.getInstance(app).getToken(app.getString(R.string.google_sender_id), "GCM", null),
                user.getREGID());
        assertEquals("9876543210", user.getPHONE_NUM());
        assertEquals(Utils.encryptString(IMSI + "secret123", IMSI).hashCode(), user.getPASSWORD());
    }

    @Test
    public void invalidNumberShortPinCodeAndBlankNameAreRefused() throws Exception {
        CreateProfileActivity activity = openCreateProfile();
        // Each case spoils one field, a UID that fails the number check, a five-digit PIN code and
        // a blank name, and each gets its own alert.
        verify(activity, "999941057057", "411005", "Asha Rao");
        assertEquals("Number entered is not a valid Aadhaar number", alertText());
        verify(activity, "999941057058", "41100", "Asha Rao");
        assertEquals("PIN Code should be 6 digit numeric only", alertText());
        verify(activity, "999941057058", "411005", "");
        assertEquals("Name of Aadhaar holder cannot be left blank", alertText());
        // None of the refusals reaches the SMS step, so no text was sent.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void answerForAnotherPhoneIsUnregisteredVerifiedAfterAResumeOpensOnePasswordForm() throws Exception {
        CreateProfileActivity activity = openCreateProfile();
        verify(activity, "888841057059", "500016", "Ravi Kumar");
        // The answer comes from a phone not registered with the UID, so no resident is stored.
        OlderTests.sendAndAnswer(app, "9000000001");
        assertEquals("Cannot proceed further because your mobile number 9000000001 is not registered with the"
                + " Aadhaar number provided", alertText());
        assertTrue(new DBHelper(app).getAllResidents().isEmpty());

        // After a pause and resume of the same activity the flow is run again; the count below
        // checks that only one verification dialog is shown, not one per resume.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        verify(activity, "888841057059", "500016", "Ravi Kumar");
        OlderTests.sendAndAnswer(app, "9123456780");
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(shown -> shown instanceof AlertDialog
                && "Successful Verification".equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle()))).count());
    }
}
