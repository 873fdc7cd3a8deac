/*
 * Tests the home screen and the profile import that starts from it, against AppServer. addProfile
 * goes from Home's menu through the Aadhaar-number dialog to the OTP screen and waits for the OTP
 * SMS. verify types a code and presses verify. imported waits for the import, the fetch of
 * preferences that follows it, and the screen's delayed close. The tests cover a wrong OTP
 * followed by one filled in from the SMS, a second import of a profile deleted locally, and the
 * guidelines page together with the exit prompt.
 */
package in.gov.valberio.mAadhaarPlus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import in.gov.valberio.mAadhaarPlus.BaseApplication;
import in.gov.valberio.mAadhaarPlus.R;
import in.gov.valberio.mAadhaarPlus.TestApp;
import in.gov.valberio.mAadhaarPlus.receiver.SmsReceiverTest;
import in.gov.valberio.mAadhaarPlus.util.ProfileStore;
import in.gov.valberio.maadhaarplus.activities.WebViewActivity;
import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private static final String UID = "999941057058";
    private static final String PHONE = "9876543210";
    private BaseApplication app;
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        app = TestApp.reset();
        server = AppServer.start();
        // Every test imports a resident whose profile is marked as active on another device.
        server.nativeApi.activateElsewhere(UID);
    }

    private static int rows(HomeActivity home) {
        // The row count comes from the RecyclerView's adapter.
        return ((RecyclerView) home.findViewById(R.id.recycler_view)).getAdapter().getItemCount();
    }

    /**
     * From Home's menu to the OTP screen of the number entered; the OTP is requested on entry.
     */
    private ActivityController<CreateProfileOTPActivity> addProfile(HomeActivity home) throws Exception {
        String before = server.lastSms(PHONE);
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_profile));
        // A five-digit number is refused with an error dialog, and the menu has to be opened
        // again.
        TestApp.answer(TestApp.dialog(), "12345", DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.alert__lbl__enter_valid_aadhaar_number), TestApp.message(TestApp.dialog()));
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_profile));
        TestApp.answer(TestApp.dialog(), UID, DialogInterface.BUTTON_POSITIVE);
        // Home starts the OTP screen with the UID as an extra. Robolectric only records that
        // intent, so the screen is built from it by hand.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(UID, next.getStringExtra("bundle_key_uid"));
        ActivityController<CreateProfileOTPActivity> create =
                Robolectric.buildActivity(CreateProfileOTPActivity.class, next).setup();
        // The OTP screen requests an OTP as soon as it opens, so a new SMS must arrive.
        TestApp.await(() -> server.lastSms(PHONE) != null && !server.lastSms(PHONE).equals(before));
        return create;
    }

    private void verify(CreateProfileOTPActivity create, String otp) throws Exception {
        ((EditText) create.findViewById(R.id.create__profile__et_otp)).setText(otp);
        create.findViewById(R.id.create__profile__btn_verify).performClick();
    }

    /**
     * Waits for the import, the silent fetch of the preferences that follows it and the screen's
     * close.
     */
    private void imported() throws Exception {
        // The lock turns on once the fetch after the import has stored the server's settings.
        TestApp.await(() -> ProfileStore.getInstance().getBiometricSettings(UID).isEnableBiometricsLock());
        // The 2 s of virtual time let tasks run that the screen posted with a delay, such as
        // closing and going back to Home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void homeListsAProfileAddedWithTheOtpFromTheSms() throws Exception {
        ActivityController<HomeActivity> launcher = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = launcher.get();
        assertEquals(0, rows(home));

        CreateProfileOTPActivity create = addProfile(home).get();
        // Home is paused and stopped in the same way it would be behind the OTP screen, so that it
        // can be restarted later.
        launcher.pause().stop();
        // The wrong OTP is chosen so that it never equals the real one.
        verify(create, "000000".equals(server.lastSms(PHONE).substring(0, 6)) ? "111111" : "000000");
        TestApp.await(() -> TestApp.dialog() != null && TestApp.dialog().isShowing()
                && TestApp.message(TestApp.dialog()).equals(app.getString(R.string.alert_lbl_invalid_otp)));
        assertFalse(create.isFinishing());

        // The SMS goes to the app's receiver, which writes the code into the OTP field.
        app.sendBroadcast(SmsReceiverTest.incomingSms("51969", server.lastSms(PHONE)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(server.lastSms(PHONE).substring(0, 6),
                ((EditText) create.findViewById(R.id.create__profile__et_otp)).getText().toString());
        create.findViewById(R.id.create__profile__btn_verify).performClick();
        TestApp.await(() -> ProfileStore.getInstance().getResidentProfiles().size() == 1);
        assertEquals(app.getString(R.string.alert__lbl__your_profile_is_imported_successfully), ShadowToast.getTextOfLatestToast());
        imported();
        assertTrue(create.isFinishing());
        Intent back = shadowOf(create).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
        // Home is singleTask, so the intent goes back to the existing Home through newIntent
        // instead of a new instance.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.getPackageManager().getActivityInfo(back.getComponent(), 0).launchMode);
        launcher.newIntent(back).restart().start().resume();
        // Bringing Home back to the front reloads the list, which now holds the imported profile.
        assertEquals(1, rows(home));
    }

    @Test
    public void importOfAnActiveProfileGoesToSync() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        CreateProfileOTPActivity first = addProfile(home).get();
        verify(first, server.lastSms(PHONE).substring(0, 6));
        imported();
        // Deleting only the local copy means the second import finds the profile still active on
        // the server.
        ProfileStore.getInstance().deleteResidentProfile(UID);

        CreateProfileOTPActivity second = addProfile(home).get();
        verify(second, server.lastSms(PHONE).substring(0, 6));
        imported();
        // The second import stores the name that the server holds for this UID.
        assertEquals("Asha Rao", ProfileStore.getInstance().getResidentProfiles().get(0).getName());
    }

    @Test
    public void guidelinesOpenInTheWebViewAndBackOnHomeAsks() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        CreateProfileOTPActivity create = addProfile(home).get();
        shadowOf(create).clickMenuItem(R.id.mnu_download_guidelines);
        // The menu item opens WebViewActivity, which is recorded but not started, so it is built
        // from that intent.
        Intent page = shadowOf(create).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        assertEquals("file:///android_asset/web/profile_download_guidelines.html",
                shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(app.getString(R.string.title__lbl__usage_guide_line), web.getTitle().toString());

        // The back key is sent through the view that has focus in Home's window, the same way a
        // key press would arrive.
        home.findViewById(R.id.recycler_view).getRootView().findFocus()
                .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(app.getString(R.string.alert__lbl__do_you_want_to_exit), TestApp.message(TestApp.dialog()));
        // Home stays open while the exit question is showing.
        assertFalse(home.isFinishing());
        TestApp.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Finishing happens in a task posted by the click, so the looper is idled before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }
}
