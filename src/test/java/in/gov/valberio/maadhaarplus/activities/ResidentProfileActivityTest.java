/*
 * Tests the older profile tabs, opened from a resident serialized as JSON the way the grid passes
 * it, and moved between by menu index: 0 details, 1 address, 2 QR codes, 3 a message list, 4
 * feedback. It checks formatted UID, date and enrolment values, decoded QR text, and feedback
 * validation and submission. It also checks that a feedback answer arriving after the tab is left
 * still shows its confirmation.
 */
package in.gov.valberio.maadhaarplus.activities;

import static in.gov.valberio.maadhaarplus.OlderTests.alertText;
import static in.gov.valberio.maadhaarplus.OlderTests.dialog;
import static in.gov.valberio.maadhaarplus.OlderTests.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import in.gov.valberio.mAadhaarPlus.BaseApplication;
import in.gov.valberio.mAadhaarPlus.TestApp;
import in.gov.valberio.maadhaarplus.OlderTests;
import in.gov.valberio.maadhaarplus.R;
import in.gov.valberio.maadhaarplus.util.DBHelper;

@RunWith(RobolectricTestRunner.class)
public class ResidentProfileActivityTest {

    private BaseApplication app;
    /**
     * Set by open; part, text and image act on it, so open must run first.
     */
    private ResidentProfileActivity tabs;

    @Before
    public void setUp() throws Exception {
        app = OlderTests.device();
    }

    /**
     * Opens the tabs of a stored profile as the grid does.
     */
    private void open(String uid, int part) {
        // Reads the stored resident back and serializes it with Gson, so the activity sees what
        // the database holds.
        tabs = OlderTests.tabs(app, new Gson().toJson(new DBHelper(app).getResidentProfileOnUid(uid)), part);
    }

    private void part(int index) {
        shadowOf(tabs).clickMenuItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) tabs.findViewById(id)).getText().toString();
    }

    private Bitmap image(int id) {
        // The image view must hold a BitmapDrawable, or the cast fails.
        return ((BitmapDrawable) ((ImageView) tabs.findViewById(id)).getDrawable()).getBitmap();
    }


    @Test
    public void tabsShowProfileAddressQrCodesMessagesAndFeedbackForm() throws Exception {
        OlderTests.createProfile(app, "999941057058", "411005", "Asha Rao", "9876543210", "secret123");
        open("999941057058", 0);
        // The UID is shown in groups of four digits, and the date of birth as day/month/year from
        // the stored year-month-day.
        assertEquals("9999 4105 7058", text(R.id.adhaar_number_tv));
        assertEquals("Asha Rao", text(R.id.uname_e_tv));
        assertEquals("F", text(R.id.gender_text));
        assertEquals("12/05/1988", text(R.id.dob_text));
        assertEquals("Enrolment Number: 12345678901234", text(R.id.enrolmentnum));
        assertEquals("Time: 14/03/2012 10:22:33", text(R.id.eidtmstmp));
        assertNotNull(image(R.id.barcodeimage));

        part(1);
        assertEquals("D/O Mohan Rao", text(R.id.careof));
        assertEquals("Near Post Office", text(R.id.landmark));
        assertEquals("9876543210", text(R.id.telephone));

        part(2);
        // The profile QR holds UID, name, gender and date of birth on separate lines; the address
        // QR ends with its last address lines and the PIN code.
        assertEquals("Aadhaar No: 999941057058\nAsha Rao\nF\n1988-05-12", TestApp.decodeQr(image(R.id.img_profileqrcode)));
        assertTrue(TestApp.decodeQr(image(R.id.img_addressqrcode)).endsWith("Pune\nMaharashtra\n411005"));

        part(3);
        assertNotNull(tabs.findViewById(R.id.recycler_view31));
        part(4);
        assertEquals("From: Asha Rao", text(R.id.lblFrom51));
        assertEquals("asha.rao@example.in", text(R.id.txtEmail51));

        // A second profile for another UID checks that the time shown comes from that profile, not
        // the first one.
        OlderTests.createProfile(app, "888841057059", "500016", "Ravi Kumar", "9123456780", "secret456");
        open("888841057059", 0);
        assertEquals("Time: 20/09/2011 15:10:05", text(R.id.eidtmstmp));
    }

    @Test
    public void feedbackWithAValidEmailIsSubmittedABlankOneOrABadEmailIsRefused() throws Exception {
        OlderTests.store(app, OlderTests.profile("999941057058", "Asha Rao"), "secret123");
        open("999941057058", 4);
        EditText email = tabs.findViewById(R.id.txtEmail51);
        EditText feedback = tabs.findViewById(R.id.txtFeedback);

        // Empty feedback is refused first; then an email missing its domain is refused.
        tabs.findViewById(R.id.btnLeaveFeedback).performClick();
        assertEquals("Feedback cannot be blank", alertText());
        feedback.setText("The QR code helps at the bank");
        email.setText("asha.rao@");
        tabs.findViewById(R.id.btnLeaveFeedback).performClick();
        assertEquals("Please provide a valid email Id", alertText());

        email.setText("asha.rao@example.in");
        tabs.findViewById(R.id.btnLeaveFeedback).performClick();
        // A valid email brings a confirmation dialog, and accepting it sends the feedback. The
        // wait covers the reply, after which the alert shows a numeric reference and the feedback
        // field is cleared.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        TestApp.await(() -> alertText().startsWith("Thank you"));
        assertTrue(alertText().matches("Thank you for submitting feedback. Reference No- \\d+"));
        assertEquals("", feedback.getText().toString());
    }

    @Test
    public void feedbackAnsweredAfterTheFormIsLeftIsStillConfirmed() throws Exception {
        OlderTests.store(app, OlderTests.profile("999941057058", "Asha Rao"), "secret123");
        open("999941057058", 4);
        // AsyncTasks go to a paused executor, so the submission is held until runAll, after the
        // user has moved to tab 1.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ((EditText) tabs.findViewById(R.id.txtFeedback)).setText("The QR code helps at the bank");
        tabs.findViewById(R.id.btnLeaveFeedback).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        part(1);
        background.runAll();
        // Idling the main looper delivers the task's result, which must still raise the thank-you
        // alert though the feedback tab is no longer shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alertText().startsWith("Thank you for submitting feedback."));
    }
}
