/*
 * Robolectric tests of MainActivity. They check the secure window and root check at start, how
 * capture results settle the promise held in Constants.glpromise, and how the update flow behaves
 * through InAppUpdateModule and request code 100. Answer records each settlement as a string that
 * the assertions compare. Constants.glpromise and ShadowAppUpdateManagerFactory.fake are static
 * and shared across tests, so a test sets them before the code under test reads them.
 */
package in.gov.valberio.mAadhaarPlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.facebook.react.bridge.Promise;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.InstallException;
import com.google.android.play.core.install.model.InstallErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import in.gov.valberio.mAadhaarPlus.utils.Constants;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Records how a promise was settled.
     */
    private static class Answer implements Promise {
        /**
         * Stays null until the promise is settled, so assertNull means no call reached it; a later
         * call overwrites the earlier text.
         */
        String value;
        Throwable error;

        public void resolve(Object value) {
            this.value = "resolved " + value;
        }

        public void reject(String code, String message) {
            value = "rejected " + code + " " + message;
        }

        public void reject(String code, Throwable throwable) {
            value = "rejected " + code;
            error = throwable;
        }

        public void reject(Throwable throwable) {
            value = "rejected";
            error = throwable;
        }
    }

    /**
     * setup() takes the activity through create, start and resume, so it is fully running.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Request code 789 carries the PID XML in the "response" extra, as a capture app returns it.
     */
    private static void capture(MainActivity activity, String pidXml) {
        activity.onActivityResult(789, Activity.RESULT_OK, new Intent().putExtra("response", pidXml));
    }

    @Test
    public void startsSecuredAndFindsNoRoot() {
        MainActivity activity = start();
        // The bit mask is nonzero only when FLAG_SECURE is among the window flags.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // The tag is matched exactly as the activity writes it.
        assertTrue(ShadowLog.getLogsForTag("Intial call check :").stream()
                .anyMatch(log -> log.msg.equals("Device is not rooted")));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void captureResultSettlesTheSharedPromise() {
        MainActivity activity = start();
        Answer answer = new Answer();
        Constants.glpromise = answer;
        String success = "<PidData><Resp errCode=\"0\" errInfo=\"Success\" fCount=\"1\"/><Data type=\"X\">a1b2</Data></PidData>";
        capture(activity, success);
        // With no userId in the default preferences, even a successful capture is rejected with
        // code userId.
        assertEquals("rejected userId No user id is saved", answer.value);
        Constants.glpromise = answer = new Answer();
        // A fresh Answer shows that request code 790 leaves the promise unsettled.
        activity.onActivityResult(790, Activity.RESULT_OK, new Intent().putExtra("response", success));
        assertNull(answer.value);

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("userId", "u1").commit();
        // After userId is saved, a cancelled result for 789 still settles nothing.
        activity.onActivityResult(789, Activity.RESULT_CANCELED, new Intent().putExtra("response", success));
        assertNull(answer.value);
        capture(activity, success);
        // With errCode 0 and a saved userId, the promise resolves with the whole XML.
        assertEquals("resolved " + success, answer.value);

        capture(activity, "<PidData><Resp errCode=\"720\" errInfo=\"Device not ready\"/></PidData>");
        // A nonzero errCode rejects with that code and the errInfo text, with no toast.
        assertEquals("rejected 720 Device not ready", answer.value);
        assertNull(ShadowToast.getLatestToast());

        Constants.glpromise = answer = new Answer();
        // Text that is not PID XML shows the toast and rejects through reject(Throwable), so value
        // is the bare word.
        capture(activity, "device busy");
        assertEquals("Something went wrong under handleCaptureResponse -Mainactivity", ShadowToast.getTextOfLatestToast());
        assertEquals("rejected", answer.value);
    }

    @Test
    public void updateChecksAnswerThatPlayStoreIsMissing() {
        // Robolectric has no Play Store, so both checks are expected to reject with
        // ERROR_PLAY_STORE_NOT_FOUND.
        InAppUpdateModule module = start().getCurrentReactContext().getNativeModule(InAppUpdateModule.class);
        Answer optional = new Answer();
        Answer mandatory = new Answer();
        module.checkInAppUpdate(optional);
        module.checkInAppUpdateMandatory("yes", mandatory);
        // Runs the callbacks queued on the main looper before the assertions read the answers.
        shadowOf(Looper.getMainLooper()).idle();
        for (Answer answer : new Answer[] {optional, mandatory}) {
            assertEquals("rejected", answer.value);
            assertEquals(InstallErrorCode.ERROR_PLAY_STORE_NOT_FOUND, ((InstallException) answer.error).getErrorCode());
        }
    }

    /**
     * Hands the module the library's FakeAppUpdateManager, as Play Store is absent here.
     */
    @Implements(AppUpdateManagerFactory.class)
    public static class ShadowAppUpdateManagerFactory {
        /**
         * Set by the test before the module asks the factory for a manager.
         */
        static FakeAppUpdateManager fake;

        @Implementation
        protected static AppUpdateManager create(Context context) {
            return fake;
        }
    }

    @Test
    @Config(shadows = ShadowAppUpdateManagerFactory.class, instrumentedPackages = "com.google.android.play.core.appupdate")
    public void mandatoryUpdateInProgressStaysMandatoryWhenTheHostResumes() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        FakeAppUpdateManager fake = ShadowAppUpdateManagerFactory.fake = new FakeAppUpdateManager(activity);
        // Offers an update with version code 2, so a mandatory check can open the immediate flow.
        fake.setUpdateAvailable(2);
        activity.getCurrentReactContext().getNativeModule(InAppUpdateModule.class)
                .checkInAppUpdateMandatory("yes", new Answer());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fake.isImmediateFlowVisible());
        fake.userAcceptsUpdate();

        // Pause and resume send the host through its resume path while the accepted update is
        // still pending; the later cancel must still close the activity.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onActivityResult(100, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledUpdateFlowCountsWhenOptionalAndClosesTheTaskWhenMandatory() {
        MainActivity activity = start();
        SharedPreferences counter = activity.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);
        // Neither an OK result nor request code 101 counts, so inAppCount stays 0.
        activity.onActivityResult(100, Activity.RESULT_OK, null);
        activity.onActivityResult(101, Activity.RESULT_CANCELED, null);
        assertEquals(0, counter.getInt("inAppCount", 0));
        // A cancelled optional flow adds one to inAppCount and keeps the activity open.
        activity.onActivityResult(100, Activity.RESULT_CANCELED, null);
        assertEquals(1, counter.getInt("inAppCount", 0));
        assertFalse(activity.isFinishing());

        activity.getCurrentReactContext().getNativeModule(InAppUpdateModule.class)
                .checkInAppUpdateMandatory("yes", new Answer());
        shadowOf(Looper.getMainLooper()).idle();
        activity.onActivityResult(100, Activity.RESULT_CANCELED, null);
        // Once a mandatory check has run, the same cancel closes the activity and leaves the count
        // at 1.
        assertTrue(activity.isFinishing());
        assertEquals(1, counter.getInt("inAppCount", 0));
    }
}
