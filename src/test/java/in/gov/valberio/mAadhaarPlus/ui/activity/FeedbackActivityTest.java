/*
 * Tests FeedbackActivity's checks on input and its sending of feedback. setUp opens the screen for
 * a profile parsed from TestApp.ekyc with the local server running. submit fills both fields and
 * presses the button. The test counts the server's stored feedback for the UID before and after,
 * so that only the submission made here is checked.
 */
package in.gov.valberio.mAadhaarPlus.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import in.gov.valberio.mAadhaarPlus.BaseApplication;
import in.gov.valberio.mAadhaarPlus.R;
import in.gov.valberio.mAadhaarPlus.TestApp;
import in.gov.valberio.mAadhaarPlus.util.AppUtils;
import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    private static final String UID = "888841057059";
    private BaseApplication app;
    private AppServer server;
    private FeedbackActivity feedback;

    @Before
    public void setUp() throws Exception {
        app = TestApp.reset();
        server = AppServer.start();
        Intent intent = new Intent(app, FeedbackActivity.class)
                .putExtra("bundle_key_resident_data", AppUtils.parseResidentProfile(TestApp.ekyc(UID, "Ravi Kumar")));
        feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
    }

    private void submit(String email, String message) {
        ((EditText) feedback.findViewById(R.id.feedback__et_email)).setText(email);
        ((EditText) feedback.findViewById(R.id.feedback__et_message)).setText(message);
        feedback.findViewById(R.id.feedback__btn_submit_feedback).performClick();
    }

    /**
     * A bad e-mail and an empty message are refused before anything is sent; the feedback that
     * then goes is the only one the server gets.
     */
    @Test
    public void feedbackIsSentOnlyWithAValidEmailAndAMessage() throws Exception {
        // The count is taken first because the server may already hold feedback for this UID.
        int before = server.nativeApi.feedback(UID).size();
        // The e-mail field starts filled with the e-mail from the profile.
        assertEquals("a@b.in", ((EditText) feedback.findViewById(R.id.feedback__et_email)).getText().toString());
        // An address with nothing after the '@' is refused with a toast.
        submit("ravi.kumar@", "The card is easy to read");
        assertEquals(app.getString(R.string.alert__lbl__please_enter_a_valid_email_id), ShadowToast.getTextOfLatestToast());
        submit("ravi.kumar@example.in", "");
        assertEquals(app.getString(R.string.alert__lbl__feedback_message_should_not_be_empty), ShadowToast.getTextOfLatestToast());
        // After both refusals the screen is still open and nothing has been sent.
        assertFalse(feedback.isFinishing());

        submit("ravi.kumar@example.in", "The card is easy to read");
        // The send is asynchronous, and the screen finishes only after the reply.
        TestApp.await(feedback::isFinishing);
        assertEquals(app.getString(R.string.alert__lbl__thank_you_for_submitting_feedback), ShadowToast.getTextOfLatestToast());
        List<String[]> sent = server.nativeApi.feedback(UID);
        assertEquals(before + 1, sent.size());
        // Only entries 1 and 2 of the stored record, the e-mail and the message, are compared;
        // entry 0 is not checked.
        assertArrayEquals(new String[]{"ravi.kumar@example.in", "The card is easy to read"},
                Arrays.copyOfRange(sent.get(before), 1, 3));
    }
}
