/*
 * Tests the biometric lock setting end to end against AppServer. setUp imports the resident
 * through the OTP screen and then opens the settings screen once its first fetch is done.
 * clickLock toggles the first preference row. confirmAndAwaitOtp leaves the screen, confirms the
 * change and waits for the OTP dialog. The tests show that a correct OTP stores the lock on both
 * the server and the device, that a wrong OTP changes neither, and that the checkbox follows the
 * server's value.
 */
package in.gov.valberio.mAadhaarPlus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import in.gov.valberio.mAadhaarPlus.BaseApplication;
import in.gov.valberio.mAadhaarPlus.R;
import in.gov.valberio.mAadhaarPlus.TestApp;
import in.gov.valberio.mAadhaarPlus.beans.BiometricSettings;
import in.gov.valberio.mAadhaarPlus.receiver.SmsReceiverTest;
import in.gov.valberio.mAadhaarPlus.ui.fragment.BioPreferenceFragment;
import in.gov.valberio.mAadhaarPlus.util.ProfileStore;
import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class BiometricPreferencesActivityTest {

    private static final String UID = "888841057059";
    private static final String PHONE = "9123456780";
    private BaseApplication app;
    private AppServer server;
    private BiometricPreferencesActivity settings;

    /**
     * Imports the resident (lock off on the server) through the create-profile screen, whose fetch
     * of the preferences replaces a stale local lock, then opens the biometric settings and waits
     * for their own fetch behind the progress dialog.
     */
    @Before
    public void setUp() throws Exception {
        app = TestApp.reset();
        server = AppServer.start();
        // The server holds the lock off for this resident.
        server.nativeApi.prefs(UID).put("enableBiometricsLock", false);
        server.nativeApi.activateElsewhere(UID);
        // The device starts with the lock on, so the wait after verifying can only pass once the
        // import's fetch has replaced this value with the server's.
        BiometricSettings stale = new BiometricSettings();
        stale.setEnableBiometricsLock(true);
        ProfileStore.getInstance().setBiometricSettings(UID, stale);
        // The previous SMS is remembered so that the wait passes only once a new OTP has been
        // sent. It may be null when no SMS exists yet.
        String before = server.lastSms(PHONE);
        CreateProfileOTPActivity create = Robolectric.buildActivity(CreateProfileOTPActivity.class,
                new Intent(app, CreateProfileOTPActivity.class).putExtra("bundle_key_uid", UID)).setup().get();
        TestApp.await(() -> server.lastSms(PHONE) != null && !server.lastSms(PHONE).equals(before));
        ((EditText) create.findViewById(R.id.create__profile__et_otp)).setText(server.lastSms(PHONE).substring(0, 6));
        create.findViewById(R.id.create__profile__btn_verify).performClick();
        TestApp.await(() -> !ProfileStore.getInstance().getBiometricSettings(UID).isEnableBiometricsLock());

        Intent intent = new Intent(app, BiometricPreferencesActivity.class)
                .putExtra("bundle_key_resident_data", ProfileStore.getInstance().getResidentProfiles().get(0));
        settings = Robolectric.buildActivity(BiometricPreferencesActivity.class, intent).setup().get();
        // The fragment's progressDialog field is read directly.
        ProgressDialog progress = ((BioPreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame)).progressDialog;
        // Requiring the dialog to have been shown makes !isShowing mean the fetch has finished,
        // not that it has not started yet.
        TestApp.await(() -> ShadowDialog.getShownDialogs().contains(progress) && !progress.isShowing());
    }

    private void clickLock() {
        ListView list = settings.getFragmentManager().findFragmentById(R.id.content_frame).getView()
                .findViewById(android.R.id.list);
        // A click on row 0, with its view taken from the adapter, toggles the lock checkbox in the
        // same way a tap would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Leaves with the box changed and confirms: the server sends an OTP and its dialog opens.
     */
    private AlertDialog confirmAndAwaitOtp() throws Exception {
        String before = server.lastSms(PHONE);
        // Because the box was changed, going back asks for confirmation instead of finishing.
        settings.onBackPressed();
        assertEquals(app.getString(R.string.biometric__lbl__confirm_enable_bio_lock), TestApp.message(TestApp.dialog()));
        TestApp.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait passes only after a new SMS has arrived and the dialog shown is the enter-OTP
        // prompt.
        TestApp.await(() -> !server.lastSms(PHONE).equals(before) && TestApp.dialog() != null
                && TestApp.message(TestApp.dialog()).equals(app.getString(R.string.dialog__lbl__enter_otp)));
        return TestApp.dialog();
    }

    private boolean lockOnServer() {
        // Unboxing throws NullPointerException if the key is missing, but setUp always puts it.
        return (Boolean) server.nativeApi.prefs(UID).get("enableBiometricsLock");
    }

    @Test
    public void enablingTheLockWithTheSmsOtpStoresItOnTheServerAndTheDevice() throws Exception {
        clickLock();
        AlertDialog otp = confirmAndAwaitOtp();
        // The SMS goes to the app's own receiver, which puts the code into the open dialog, so the
        // test presses OK without typing anything.
        app.sendBroadcast(SmsReceiverTest.incomingSms("51969", server.lastSms(PHONE)));
        shadowOf(Looper.getMainLooper()).idle();
        otp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen finishes only after the server has accepted the change.
        TestApp.await(settings::isFinishing);
        assertEquals(app.getString(R.string.biometric__settings_updated_successfully), ShadowToast.getTextOfLatestToast());
        assertTrue(lockOnServer());
        // A fresh details screen reads the stored settings and shows the locked label.
        Intent details = new Intent(app, ProfileDetailsActivity.class)
                .putExtra("bundle_key_resident_data", ProfileStore.getInstance().getResidentProfiles().get(0));
        ProfileDetailsActivity profile = Robolectric.buildActivity(ProfileDetailsActivity.class, details).setup().get();
        assertEquals(app.getString(R.string.biometric_lbl__biometrics_locked),
                ((TextView) profile.findViewById(R.id.profile_details__tv_bio_status)).getText().toString());
    }

    @Test
    public void theBoxShowsTheLockThatTheServerHolds() throws Exception {
        // The server's value changes after setUp. A new activity on the same intent fetches again,
        // and the box is awaited because that fetch runs in the background.
        server.nativeApi.prefs(UID).put("enableBiometricsLock", true);
        settings = Robolectric.buildActivity(BiometricPreferencesActivity.class, settings.getIntent()).setup().get();
        PreferenceFragment shown = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
        CheckBoxPreference box = (CheckBoxPreference) shown.findPreference(app.getString(R.string.biometric__key__enable_bio_lock));
        TestApp.await(box::isChecked);
    }

    @Test
    public void aWrongOtpLeavesTheSettingAsItWas() throws Exception {
        clickLock();
        AlertDialog dialog = confirmAndAwaitOtp();
        // The wrong OTP is chosen so that it never equals the real one.
        TestApp.answer(dialog, server.lastSms(PHONE).startsWith("000000") ? "111111" : "000000", DialogInterface.BUTTON_POSITIVE);
        TestApp.await(() -> app.getString(R.string.alert__lbl__failed_to_update_settings).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(lockOnServer());
        assertFalse(ProfileStore.getInstance().getBiometricSettings(UID).isEnableBiometricsLock());

        // A second click puts the box back to its stored state, so going back asks nothing and
        // finishes at once.
        clickLock();
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }
}
