/*
 * Tests the profile details screen, opened the way a user would: from the first row on Home,
 * against the local test server seeded with two residents. Each test imports a resident through
 * direct API calls, then drives the screen's menu, dialogs and biometric status area, waiting on
 * `TestApp.await` for the asynchronous replies. The areas covered are updating, deleting and
 * showing the profile, temporary biometric unlock with TOTP codes, eKYC zip sharing, and the
 * secure QR code. Both the QR code and delete actions can sit behind the app password and its
 * attempt limit. The server keeps state between tests, so `tearDown` undoes the one server change
 * that would leak, and the default locale is restored.
 */
package in.gov.valberio.mAadhaarPlus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;


import net.lingala.zip4j.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import in.gov.valberio.mAadhaarPlus.BaseApplication;
import in.gov.valberio.mAadhaarPlus.R;
import in.gov.valberio.mAadhaarPlus.TestApp;
import in.gov.valberio.mAadhaarPlus.api.request.AttestationFetchRequest;
import in.gov.valberio.mAadhaarPlus.api.request.AttestedOtpRequest;
import in.gov.valberio.mAadhaarPlus.api.request.BiometricUnlockRequest;
import in.gov.valberio.mAadhaarPlus.api.request.CreateProfileRequest;
import in.gov.valberio.mAadhaarPlus.beans.ProfileResponse;
import in.gov.valberio.mAadhaarPlus.network.ApiClientTest;
import in.gov.valberio.mAadhaarPlus.util.AppUtils;
import in.gov.valberio.mAadhaarPlus.util.ProfileStore;
import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileDetailsActivityTest {

    /**
     * Seed residents: Meena's biometrics are locked, Ravi's lock is disabled.
     */
    private static final String MEENA = "777741057058", MEENA_PHONE = "9988776655";
    private static final String RAVI = "888841057059", RAVI_PHONE = "9123456780";
    private BaseApplication app;
    private AppServer server;
    /**
     * Saved in setUp because one test switches the JVM default locale to French.
     */
    private Locale locale;

    @Before
    public void setUp() throws Exception {
        locale = Locale.getDefault();
        app = TestApp.reset();
        server = AppServer.start();
    }

    /**
     * The server keeps its state for the tests that follow: an unlock made here ends.
     */
    @After
    public void tearDown() {
        // Only Meena's flag is reset; she is the only resident a test unlocks.
        server.nativeApi.prefs(MEENA).put("unlockBiometrics", false);
        Locale.setDefault(locale);
    }

    private String otp(String phone) {
        // The first six characters of the latest SMS to that phone. This only works once a request
        // has sent one.
        return server.lastSms(phone).substring(0, 6);
    }

    /**
     * Imports the resident on this device as the create-profile screen does, from any server state.
     */
    private void importProfile(String uid, String phone) throws Exception {
        // Marking the resident active elsewhere first puts the server in the same starting state
        // whatever earlier tests did. Then come the OTP request and profile creation, each with
        // its own attestation action, and the creation must return 200.
        server.nativeApi.activateElsewhere(uid);
        ApiClientTest.call(new AttestedOtpRequest(uid, ApiClientTest.attest(uid, "REQ_OTP")));
        assertEquals("200", ApiClientTest.call(new CreateProfileRequest(uid, otp(phone), ApiClientTest.attest(uid, "CRE_PRO"))).getStatusCode());
    }

    /**
     * Home, then a tap on the profile's row.
     */
    private static ProfileDetailsActivity tap() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Lets Home's posted work run so the list has its first row before it is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = home.findViewById(R.id.recycler_view);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The intent Home started on the tap is passed on unchanged, so details get exactly the
        // extras Home sends.
        Intent next = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(ProfileDetailsActivity.class, next).setup().get();
    }

    /**
     * The tapped profile's details once they show the lock status that the server sends.
     */
    private ProfileDetailsActivity open(int status) throws Exception {
        ProfileDetailsActivity details = tap();
        // The status text changes only after the server's lock state arrives, so reaching the
        // expected string means the fetch is done.
        TestApp.await(() -> text(details, R.id.profile_details__tv_bio_status).equals(app.getString(status)));
        return details;
    }

    private static String text(ProfileDetailsActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    private static int bioIcon(ProfileDetailsActivity details) {
        // Gives the resource id the icon was created from, which tests compare with `R.drawable`
        // ids.
        return shadowOf(((ImageView) details.findViewById(R.id.profile_details__iv_bio_status)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Waits for an alert with the message, also when a progress dialog came after it.
     */
    private void awaitMessage(int message) throws Exception {
        // Searches every shown dialog instead of the newest, since a progress dialog may sit on
        // top of the alert.
        TestApp.await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof AlertDialog
                && dialog.isShowing() && TestApp.message(dialog).equals(app.getString(message))));
    }

    private void awaitToast(int message) throws Exception {
        TestApp.await(() -> app.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void yes() {
        TestApp.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void detailsShowTheStoredProfileTheCardFlipsAndUpGoesHome() throws Exception {
        importProfile(MEENA, MEENA_PHONE);
        ProfileDetailsActivity details = open(R.string.biometric_lbl__biometrics_locked);
        assertEquals("Profile - Meena Devi", details.getTitle().toString());
        assertEquals("Meena Devi", text(details, R.id.profile_details__tv_name));
        // The 12-digit number is shown in three groups of four.
        assertEquals("7777 4105 7058", text(details, R.id.profile_details__tv_uid));
        assertEquals("34567890123456", text(details, R.id.profile_details__tv_enrolment_no));
        assertTrue(text(details, R.id.profile_details__tv_address).startsWith("W/O Suresh, 221, Gandhi Marg, Lal Kothi, Jaipur"));

        View front = details.findViewById(R.id.profile_details_card_front);
        View back = details.findViewById(R.id.profile_details_card_back);
        details.findViewById(R.id.profile_details__card_layout).performClick();
        // Half a second lets the flip animation finish before the visibility of each side is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals(View.GONE, front.getVisibility());
        assertEquals(app.getString(R.string.profile__lbl__back), text(details, R.id.profile_details__tv_card_status));
        details.findViewById(R.id.profile_details__card_layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, front.getVisibility());

        // The Up button starts Home and finishes details, not just a back navigation.
        shadowOf(details).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        assertTrue(details.isFinishing());
    }

    @Test
    public void updateAsksForTheOtpAndSyncsAndAWrongOtpIsRefused() throws Exception {
        importProfile(MEENA, MEENA_PHONE);
        String before = ProfileStore.getInstance().getProfileData(MEENA).getEkycData();
        ProfileDetailsActivity details = open(R.string.biometric_lbl__biometrics_locked);
        shadowOf(details).clickMenuItem(R.id.menu_update_profile);
        awaitMessage(R.string.dialog__lbl__enter_otp);
        // A code that differs from the real OTP; the refusal must leave the stored eKYC untouched.
        TestApp.answer(TestApp.dialog(), otp(MEENA_PHONE).equals("000000") ? "111111" : "000000", DialogInterface.BUTTON_POSITIVE);
        awaitMessage(R.string.alert_lbl_invalid_otp);
        assertEquals(before, ProfileStore.getInstance().getProfileData(MEENA).getEkycData());

        shadowOf(details).clickMenuItem(R.id.menu_update_profile);
        awaitMessage(R.string.dialog__lbl__enter_otp);
        TestApp.answer(TestApp.dialog(), otp(MEENA_PHONE), DialogInterface.BUTTON_POSITIVE);
        awaitToast(R.string.toast__lbl__successfully_updated_profile);
        // Only the right OTP changes the stored eKYC, while the shown name stays the same.
        assertNotEquals(before, ProfileStore.getInstance().getProfileData(MEENA).getEkycData());
        assertEquals("Meena Devi", text(details, R.id.profile_details__tv_name));
    }

    @Test
    public void deleteAsksThenDeletesOnTheServerAndHereAndHomeNoLongerListsIt() throws Exception {
        importProfile(MEENA, MEENA_PHONE);
        ProfileDetailsActivity details = open(R.string.biometric_lbl__biometrics_locked);
        shadowOf(details).clickMenuItem(R.id.menu_delete_profile);
        assertEquals(app.getString(R.string.alert__lbl__are_you_sure_want_to_delete_your_profile), TestApp.message(TestApp.dialog()));
        // Confirming starts the deletion on the server, then removes the profile locally.
        yes();
        TestApp.await(details::isFinishing);
        assertEquals(app.getString(R.string.toast__lbl__successfully_deleted_profile), ShadowToast.getTextOfLatestToast());
        assertTrue(ProfileStore.getInstance().getResidentProfiles().isEmpty());
        // After the delete, the server answers a fetch for this resident with 723 instead of 200.
        assertEquals("723", ApiClientTest.call(new AttestationFetchRequest(MEENA, ApiClientTest.attest(MEENA, "GET_PRF"))).getStatusCode());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(0, ((RecyclerView) home.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void aProfileActivatedElsewhereIsRemovedOnOpening() throws Exception {
        importProfile(MEENA, MEENA_PHONE);
        // The profile was imported here, and is now active elsewhere only on the server; opening
        // it must close the screen and drop the local copy.
        server.nativeApi.activateElsewhere(MEENA);
        ProfileDetailsActivity details = tap();
        TestApp.await(details::isFinishing);
        assertTrue(ProfileStore.getInstance().getResidentProfiles().isEmpty());
    }

    @Test
    public void temporaryUnlockSendsTheTotpTurnsGreenAndCountsDown() throws Exception {
        // The server writes the expiry with English names, on a device set to French.
        Locale.setDefault(Locale.FRANCE);
        importProfile(MEENA, MEENA_PHONE);
        ProfileDetailsActivity details = open(R.string.biometric_lbl__biometrics_locked);
        assertEquals(R.drawable.ic_bio_red, bioIcon(details));
        details.findViewById(R.id.profile_details__layout_bio_status).performClick();
        // Cancelling the confirm must leave the status area clickable for a second try.
        TestApp.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(details.findViewById(R.id.profile_details__layout_bio_status).isEnabled());
        details.findViewById(R.id.profile_details__layout_bio_status).performClick();
        assertEquals(app.getString(R.string.alert__lbl__your_biometric_will_be_temporarily_unlocked_do_you_want_to_continue),
                TestApp.message(TestApp.dialog()));
        yes();
        awaitMessage(R.string.alert__lbl__successfully_unlocked_your_bio_metrics);
        assertTrue(ProfileStore.getInstance().getBiometricSettings(MEENA).isUnlockBiometrics());
        // Two seconds of looper time let the countdown tick. The pattern accepts anything from
        // 00:09:50 to 00:09:59.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(R.drawable.ic_bio_green, bioIcon(details));
        assertTrue(text(details, R.id.profile_details__tv_bio_status), text(details, R.id.profile_details__tv_bio_status)
                .matches("Biometrics will lock in: 00:09:5\\d"));

        // While unlocked, delete is refused with an explanation instead of the usual confirm.
        shadowOf(details).clickMenuItem(R.id.menu_delete_profile);
        assertEquals(app.getString(R.string.alert__lbl__your_biometric_data_is_unlocked_you_can_not_access_it_right_now),
                TestApp.message(TestApp.dialog()));
    }

    /**
     * Stores the profile with another sskey, opens it and asks for the unlock.
     */
    private void unlockWithKey(String sskey) throws Exception {
        ProfileResponse.ProfileResponseData data = ProfileStore.getInstance().getProfileData(MEENA);
        // The app builds the unlock code from the stored sskey, so changing it here controls what
        // code is sent.
        data.setSskey(sskey);
        ProfileStore.getInstance().setProfileData(MEENA, data);
        open(R.string.biometric_lbl__biometrics_locked).findViewById(R.id.profile_details__layout_bio_status).performClick();
        yes();
    }

    @Test
    public void aWrongOrInvalidCodeIsRefused() throws Exception {
        importProfile(MEENA, MEENA_PHONE);
        // A well-formed key that is not the server's, so the server rejects the code.
        unlockWithKey("JBSWY3DPEHPK3PXPJBSWY3DPEHPK3PXP");
        awaitToast(R.string.alert_error_totp_mismatched);
        // With no key, no code can be made, and a different toast is shown.
        unlockWithKey(null);
        awaitToast(R.string.alert_error_totp_invalid);
        assertFalse(ProfileStore.getInstance().getBiometricSettings(MEENA).isUnlockBiometrics());
    }

    @Test
    public void aLockDisabledProfileOnlyExplains() throws Exception {
        // Set before import, so the profile arrives with the lock turned off.
        server.nativeApi.prefs(RAVI).put("enableBiometricsLock", false);
        importProfile(RAVI, RAVI_PHONE);
        ProfileDetailsActivity details = open(R.string.biometric_lbl__please_got_to_biometric_settings_to_enable_unlocking_biometrics);
        // A grey icon marks the lock as disabled, distinct from red for locked and green for
        // unlocked.
        assertEquals(R.drawable.ic_bio_grey, bioIcon(details));
        details.findViewById(R.id.profile_details__layout_bio_status).performClick();
        // The explanation dialog appears only after the looper runs for a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.alert__lbl__you_have_chosen_not_to_enable_biometric_lock_please_go_to_biometric_settings_and_set_your_preferences),
                TestApp.message(TestApp.dialog()));
        assertFalse(ProfileStore.getInstance().getBiometricSettings(RAVI).isUnlockBiometrics());
    }

    @Test
    public void shareEkycZipsWithAPasswordOfFourOrMoreOrWithoutOne() throws Exception {
        importProfile(MEENA, MEENA_PHONE);
        // Decoded once up front to compare with what comes out of the zip.
        String ekyc = AppUtils.decodeEkyc(ProfileStore.getInstance().getProfileData(MEENA).getEkycData());
        ProfileDetailsActivity details = open(R.string.biometric_lbl__biometrics_locked);
        shadowOf(details).clickMenuItem(R.id.menu_share_ekyc);
        AlertDialog ask = TestApp.dialog();
        TestApp.answer(ask, "abc", DialogInterface.BUTTON_POSITIVE);
        // Three characters is below the minimum of four; an alert is shown and the password dialog
        // stays open for another try.
        assertEquals(app.getString(R.string.alert__lbl__the_zip_password_is_minimum_4_characters_long), TestApp.message(TestApp.dialog()));
        assertTrue(ask.isShowing());
        TestApp.answer(ask, "abcd", DialogInterface.BUTTON_POSITIVE);
        ZipFile zip = shared(details);
        assertTrue(zip.isEncrypted());
        zip.setPassword("abcd".toCharArray());
        zip.extractAll(app.getCacheDir().getPath());
        // The first entry, decrypted with the same password, must match the decoded eKYC exactly.
        assertEquals(ekyc, Files.readString(new File(app.getCacheDir(), zip.getFileHeaders().get(0).getFileName()).toPath(),
                StandardCharsets.UTF_8));

        shadowOf(details).clickMenuItem(R.id.menu_share_ekyc);
        // The negative button shares without a password, so the zip comes out unencrypted.
        TestApp.answer(TestApp.dialog(), "", DialogInterface.BUTTON_NEGATIVE);
        assertFalse(shared(details).isEncrypted());
        // No plain .xml copy of the eKYC may be left beside the zip in the export folder.
        assertEquals(0, AppUtils.getExportDir().list((dir, name) -> name.endsWith(".xml")).length);
    }

    /**
     * The zip that the share sheet offers.
     */
    private ZipFile shared(ProfileDetailsActivity details) {
        // Share must go through a chooser; the real send intent is nested in it as `EXTRA_INTENT`.
        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getString(R.string.file_provider_authority), uri.getAuthority());
        // The last segment of the provider URI is the file's name inside the export folder.
        return new ZipFile(new File(AppUtils.getExportDir(), uri.getLastPathSegment()));
    }

    @Test
    public void theTotpScreenShowsACodeThatTheServerAcceptsAndANewOneAfterThePeriod() throws Exception {
        importProfile(MEENA, MEENA_PHONE);
        ProfileDetailsActivity details = open(R.string.biometric_lbl__biometrics_locked);
        details.findViewById(R.id.profile_show_totp).performClick();
        Intent next = shadowOf(details).getNextStartedActivity();
        TotpGeneratorActivity totp = Robolectric.buildActivity(TotpGeneratorActivity.class, next).setup().get();
        String code = ((TextView) totp.findViewById(R.id.totp__tv_code)).getText().toString();
        assertTrue(code.matches("\\d{6}"));
        assertTrue(((TextView) totp.findViewById(R.id.totp__tv_time_left)).getText().toString().startsWith("Valid for "));
        // The server accepts the shown code for an unlock, so screen and server derive the same
        // TOTP.
        assertEquals("200", ApiClientTest.call(new BiometricUnlockRequest(MEENA, true, code, ApiClientTest.attest(MEENA, "UNL_BIO"))).getStatusCode());

        TextView codeView = totp.findViewById(R.id.totp__tv_code);
        TestApp.await(() -> {
            // Each poll moves the main looper on by one second, so the screen's timer can roll to
            // a new code. 31 is the limit passed to `TestApp.await`.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !code.equals(codeView.getText().toString());
        }, 31);
        String renewed = codeView.getText().toString();
        // The renewed code must also be accepted.
        assertEquals("200", ApiClientTest.call(new BiometricUnlockRequest(MEENA, true, renewed, ApiClientTest.attest(MEENA, "UNL_BIO"))).getStatusCode());
    }

    /**
     * The app asks for this password before profile data is shown or shared.
     */
    private void askPassword(String password) {
        ProfileStore.getInstance().setPasswordHash(AppUtils.hash(password));
        // The setting holds the ask-password key, which turns the password check on.
        ProfileStore.getInstance().setAskPasswordSetting(app.getString(R.string.settings__key__ask_password));
    }

    /**
     * The secure QR code screen, opened from the menu; its share button.
     */
    private static View qrCode(ProfileDetailsActivity details) throws Exception {
        shadowOf(details).clickMenuItem(R.id.menu_show_qr_code);
        // The share button exists only once the QR code view has loaded, so its presence is the
        // sign to go on.
        TestApp.await(() -> details.findViewById(R.id.qrcode__btn_share) != null);
        return details.findViewById(R.id.qrcode__btn_share);
    }


    @Test
    public void secureQrCodeShowsTheServersImageAndSharesItAfterThePassword() throws Exception {
        importProfile(MEENA, MEENA_PHONE);
        askPassword("secret1");
        ProfileDetailsActivity details = open(R.string.biometric_lbl__biometrics_locked);
        shadowOf(details).clickMenuItem(R.id.menu_update_profile);
        awaitMessage(R.string.dialog__lbl__enter_otp);
        // Cancels an OTP dialog first, so the QR code is opened with that dialog already closed.
        TestApp.answer(TestApp.dialog(), "", DialogInterface.BUTTON_NEGATIVE);
        View share = qrCode(details);
        ImageView image = details.findViewById(R.id.profile_details__iv_qrcode);
        // Reads back the QR bitmap and checks it carries the resident's name.
        assertTrue(TestApp.decodeQr(((BitmapDrawable) image.getDrawable()).getBitmap()).contains("name=Meena Devi"));
        // Up from the QR code returns to the details view without finishing the activity.
        shadowOf(details).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Meena Devi", text(details, R.id.profile_details__tv_name));
        assertFalse(details.isFinishing());
        share = qrCode(details);

        share.performClick();
        AlertDialog password = TestApp.dialog();
        TestApp.answer(password, "wrong", DialogInterface.BUTTON_POSITIVE);
        // One wrong password leaves four attempts, and nothing is shared yet.
        assertTrue(TestApp.message(TestApp.dialog()).endsWith(app.getString(R.string.alert_lbl_password_attempts_left) + "4"));
        assertEquals(null, shadowOf(details).getNextStartedActivity());
        TestApp.answer(password, "secret1", DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(details).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getString(R.string.file_provider_authority), uri.getAuthority());
        assertTrue(new File(AppUtils.getStorageDirectory(), MEENA + ".jpg").length() > 0);
        // A correct password resets the attempt count to zero.
        assertEquals("0", ProfileStore.getInstance().getPasswordAttemptCount());
    }

    @Test
    public void reachingTheAttemptLimitWipesTheProfilesAndOpensTheResetScreen() throws Exception {
        importProfile(MEENA, MEENA_PHONE);
        askPassword("secret1");
        int max = Integer.parseInt(ProfileStore.getInstance().getMaxPasswordAttempts());
        // One attempt short of the limit, so the next wrong password uses up the last one.
        ProfileStore.getInstance().setPasswordAttemptCount(String.valueOf(max - 1));
        ProfileDetailsActivity details = open(R.string.biometric_lbl__biometrics_locked);
        qrCode(details).performClick();
        AlertDialog password = TestApp.dialog();
        TestApp.answer(password, "wrong", DialogInterface.BUTTON_POSITIVE);
        assertTrue(TestApp.message(TestApp.dialog()).endsWith(app.getString(R.string.alert_lbl_password_attempts_left) + "0"));
        // Using up the last attempt only warns; the profile is still stored.
        assertEquals(1, ProfileStore.getInstance().getResidentProfiles().size());

        // Once the limit is reached, even the correct password wipes every profile and moves to
        // the reset screen.
        TestApp.answer(password, "secret1", DialogInterface.BUTTON_POSITIVE);
        assertTrue(ProfileStore.getInstance().getResidentProfiles().isEmpty());
        assertTrue(details.isFinishing());

        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get();
        AlertDialog newPassword = TestApp.dialog();
        // An empty new password is refused, and the dialog stays open.
        TestApp.answer(newPassword, "", DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.alert__lbl__provide_password), TestApp.message(TestApp.dialog()));
        assertTrue(newPassword.isShowing());
        TestApp.answer(newPassword, "secret2", DialogInterface.BUTTON_POSITIVE);
        assertEquals(HomeActivity.class.getName(), shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
        assertTrue(reset.isFinishing());
        // After a reset, the attempt count holds the value of the `pc` string resource.
        assertEquals(app.getString(R.string.pc), ProfileStore.getInstance().getPasswordAttemptCount());

        importProfile(MEENA, MEENA_PHONE);
        ProfileDetailsActivity again = open(R.string.biometric_lbl__biometrics_locked);
        qrCode(again).performClick();
        password = TestApp.dialog();
        TestApp.answer(password, "secret1", DialogInterface.BUTTON_POSITIVE);
        // The old password no longer matches, and the count starts over at four attempts left.
        assertEquals("The password does not match\nAttempts left: 4", TestApp.message(TestApp.dialog()));
        TestApp.answer(password, "secret2", DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(again).getNextStartedActivity().getAction());
    }

    @Test
    public void deleteBehindThePasswordAlsoWipesAtTheLimit() throws Exception {
        importProfile(MEENA, MEENA_PHONE);
        askPassword("secret1");
        // The count starts at the limit, so the first password entry already triggers the wipe.
        ProfileStore.getInstance().setPasswordAttemptCount(ProfileStore.getInstance().getMaxPasswordAttempts());
        ProfileDetailsActivity details = open(R.string.biometric_lbl__biometrics_locked);
        shadowOf(details).clickMenuItem(R.id.menu_delete_profile);
        TestApp.answer(TestApp.dialog(), "secret1", DialogInterface.BUTTON_POSITIVE);
        assertTrue(ProfileStore.getInstance().getResidentProfiles().isEmpty());

        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get();
        // Leaving reset with the negative button keeps the old password hash.
        TestApp.answer(TestApp.dialog(), "secret2", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(reset.isFinishing());
        assertEquals(AppUtils.hash("secret1"), ProfileStore.getInstance().getPasswordHash());
    }
}
