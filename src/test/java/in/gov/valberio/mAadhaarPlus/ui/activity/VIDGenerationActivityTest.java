/*
 * Tests the VID screen against a local AppServer. Static helpers fetch a nonce for an action,
 * attest it through the SafetyNet client, request an OTP and create a profile on the server, then
 * open a screen with the first stored profile as an extra. Broadcast SMS fill the OTP field, and
 * the tests check generate then retrieve, the empty-OTP toast, the 30-second retry, a VID arriving
 * while the screen is stopped, and a wrong code closing the screen. The helpers must run in order:
 * a profile is imported before a screen is opened from it.
 */
package in.gov.valberio.mAadhaarPlus.ui.activity;

import static in.gov.valberio.mAadhaarPlus.network.ApiClientTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.safetynet.SafetyNet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import in.gov.valberio.mAadhaarPlus.BaseApplication;
import in.gov.valberio.mAadhaarPlus.R;
import in.gov.valberio.mAadhaarPlus.TestApp;
import in.gov.valberio.mAadhaarPlus.api.request.AttestedOtpRequest;
import in.gov.valberio.mAadhaarPlus.api.request.CreateProfileRequest;
import in.gov.valberio.mAadhaarPlus.api.request.ProfileRequest;
import in.gov.valberio.mAadhaarPlus.beans.NounceResponse;
import in.gov.valberio.mAadhaarPlus.receiver.SmsReceiverTest;
import in.gov.valberio.mAadhaarPlus.ui.fragment.VIDShowFragment;
import in.gov.valberio.mAadhaarPlus.util.ProfileStore;
import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class VIDGenerationActivityTest {

    /**
     * UID and phone of the test profile; the server's SMS to PHONE carries the OTP in its first
     * six characters.
     */
    static final String UID = "888841057059";
    static final String PHONE = "9123456780";
    private BaseApplication app;
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        app = TestApp.reset();
        server = AppServer.start();
    }

    /**
     * Returns the nonce and its attestation JWS joined by "::". The nonce comes from a
     * ProfileRequest for the same action, so each action needs its own attestation.
     */
    private static String attest(String action) throws Exception {
        String nonce = ((NounceResponse) call(new ProfileRequest(UID, action))).getResponseData().getNonce();
        return nonce + "::" + SafetyNet.getClient(RuntimeEnvironment.getApplication())
                .attest(nonce.getBytes(), "key").getResult().getJwsResult();
    }

    /**
     * The OTP that REQ_OTP had the server send by SMS.
     */
    static String sendOtp() throws Exception {
        call(new AttestedOtpRequest(UID, attest("REQ_OTP")));
        // The OTP is read back as the first six characters of the latest SMS sent to the profile's
        // phone.
        return AppServer.start().lastSms(PHONE).substring(0, 6);
    }

    static void importProfile() throws Exception {
        AppServer.start().nativeApi.activateElsewhere(UID);
        // Profile creation needs a fresh OTP and a second attestation under a different action, so
        // sendOtp runs first inside the arguments.
        call(new CreateProfileRequest(UID, sendOtp(), attest("CRE_PRO")));
    }

    /**
     * Sends REQ_OTP and hands the profile on as the profile screen does before it opens the
     * screen.
     */
    static Intent openedFromProfile(Class<?> screen) throws Exception {
        // A new OTP is sent on every opening, so the SMS read afterwards belongs to this opening;
        // the first stored resident profile goes in under bundle_key_resident_data.
        sendOtp();
        Bundle extras = new Bundle();
        extras.putSerializable("bundle_key_resident_data", ProfileStore.getInstance().getResidentProfiles().get(0));
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtras(extras);
    }

    static void receiveSms(String body) {
        // Delivers the body as an incoming SMS broadcast and idles the main looper so the receiver
        // and any UI update run before the caller asserts.
        RuntimeEnvironment.getApplication().sendBroadcast(SmsReceiverTest.incomingSms("51969", body));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private VIDGenerationActivity open() throws Exception {
        importProfile();
        return Robolectric.buildActivity(VIDGenerationActivity.class, openedFromProfile(VIDGenerationActivity.class)).setup().get();
    }

    private static String shownVid(VIDGenerationActivity screen) throws Exception {
        // The VID view exists only once the result is shown, so this waits for it rather than
        // reading at once.
        TestApp.await(() -> screen.findViewById(R.id.textview_vid_value) != null);
        return ((TextView) screen.findViewById(R.id.textview_vid_value)).getText().toString();
    }

    @Test
    public void generateWithTheOtpFromTheSmsShowsANewVidAndRetrieveTheSame() throws Exception {
        VIDGenerationActivity screen = open();
        receiveSms(server.lastSms(PHONE));
        assertEquals(server.lastSms(PHONE).substring(0, 6),
                ((EditText) screen.findViewById(R.id.edit_text_otp)).getText().toString());
        screen.findViewById(R.id.btn_generate).performClick();
        String vid = shownVid(screen);
        // A VID here is 16 digits with no leading zero.
        assertTrue(vid.matches("[1-9]\\d{15}"));

        // A second screen opened with a new OTP must retrieve, not generate, the same VID.
        VIDGenerationActivity again = Robolectric.buildActivity(VIDGenerationActivity.class,
                openedFromProfile(VIDGenerationActivity.class)).setup().get();
        receiveSms(server.lastSms(PHONE));
        again.findViewById(R.id.btn_retrieve).performClick();
        assertEquals(vid, shownVid(again));
    }

    /**
     * Retry, enabled after 30 seconds, has the OTP sent again for the profile's UID.
     */
    @Test
    public void generateBeforeAnyOtpArrivedAsksForItAndRetrySendsItAgain() throws Exception {
        VIDGenerationActivity screen = open();
        screen.findViewById(R.id.btn_generate).performClick();
        // Without an OTP, generate only shows a toast and the screen stays open.
        assertEquals(app.getString(R.string.alert_otp_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        assertFalse(screen.findViewById(R.id.btn_retry_otp).isEnabled());
        // Advancing the main looper's clock by 30 seconds enables retry without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(screen.findViewById(R.id.btn_retry_otp).isEnabled());
        String before = server.lastSms(PHONE);
        screen.findViewById(R.id.btn_retry_otp).performClick();
        // Retry goes over the network, so the test waits until the last SMS differs from the one
        // before.
        TestApp.await(() -> !server.lastSms(PHONE).equals(before));
        receiveSms(server.lastSms(PHONE));
        assertEquals(server.lastSms(PHONE).substring(0, 6),
                ((EditText) screen.findViewById(R.id.edit_text_otp)).getText().toString());
    }

    /**
     * The user goes to another app while the VID is on its way and finds it shown on return.
     */
    @Test
    public void aVidThatComesWhileTheScreenIsAwayIsShownOnReturn() throws Exception {
        importProfile();
        ActivityController<VIDGenerationActivity> screen = Robolectric.buildActivity(VIDGenerationActivity.class,
                openedFromProfile(VIDGenerationActivity.class)).setup();
        receiveSms(server.lastSms(PHONE));
        screen.get().findViewById(R.id.btn_generate).performClick();
        // The screen is stopped while the request is in flight; the wait below shows the result
        // fragment still replaces the content while stopped.
        screen.pause().stop();
        TestApp.await(() -> screen.get().getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof VIDShowFragment);
        screen.start().resume();
        assertTrue(shownVid(screen.get()).matches("[1-9]\\d{15}"));
    }

    @Test
    public void aCodeOtherThanTheOtpSentFailsAuthenticationAndCloses() throws Exception {
        VIDGenerationActivity screen = open();
        // Picks a six-digit code sure to differ from the real OTP: 000000, or 111111 when the OTP
        // itself is 000000.
        receiveSms("Your code " + ("000000".equals(server.lastSms(PHONE).substring(0, 6)) ? "111111" : "000000"));
        screen.findViewById(R.id.btn_retrieve).performClick();
        // Authentication failure finishes the screen and leaves a toast.
        TestApp.await(screen::isFinishing);
        assertEquals(app.getString(R.string.alert_lbl_auth_failed), ShadowToast.getTextOfLatestToast());
    }
}
