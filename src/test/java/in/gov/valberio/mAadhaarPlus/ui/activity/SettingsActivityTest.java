/*
 * Drives the settings screen under Robolectric. Turning on the ask-password option needs a
 * non-empty new password, and it stores the option as a hash of its preference key alongside the
 * password's hash. A wrong password when turning it off leaves the option on and counts down the
 * attempts. Each test starts from a state reset by TestApp.
 */
package in.gov.valberio.mAadhaarPlus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import in.gov.valberio.mAadhaarPlus.BaseApplication;
import in.gov.valberio.mAadhaarPlus.R;
import in.gov.valberio.mAadhaarPlus.TestApp;
import in.gov.valberio.mAadhaarPlus.util.AppUtils;
import in.gov.valberio.mAadhaarPlus.util.ProfileStore;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private BaseApplication app;

    @Before
    public void setUp() throws Exception {
        app = TestApp.reset();
    }

    /**
     * Clicks the first row of the preference list inside the fragment in content_frame, which the
     * test treats as the ask-password option, then idles the main looper so the dialog the click
     * opens is showing before the caller reads it.
     */
    private static void clickAskPassword(SettingsActivity settings) {
        ListView list = settings.getFragmentManager().findFragmentById(R.id.content_frame).getView()
                .findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void askPasswordIsStoredWithItsPasswordAndSwitchedOffOnlyWithIt() {
        // Value the store holds while the option is on: the hash of the option's preference key,
        // not a plain flag.
        String on = AppUtils.hash(app.getString(R.string.settings__key__ask_password));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Opening the screen with the option off shows a recommendation dialog first.
        assertEquals(app.getString(R.string.alert__lbl__we_recommended_to_enable_the_password_settings),
                TestApp.message(TestApp.dialog()));

        clickAskPassword(settings);
        AlertDialog newPassword = TestApp.dialog();
        // An empty password is refused with a prompt and leaves the option off; the same dialog is
        // then answered again with a real password.
        TestApp.answer(newPassword, "", DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.alert__lbl__provide_password), TestApp.message(TestApp.dialog()));
        assertNotEquals(on, ProfileStore.getInstance().getAskPasswordSetting());
        TestApp.answer(newPassword, "secret1", DialogInterface.BUTTON_POSITIVE);
        assertEquals(on, ProfileStore.getInstance().getAskPasswordSetting());
        assertEquals(AppUtils.hash("secret1"), ProfileStore.getInstance().getPasswordHash());

        clickAskPassword(settings);
        // A wrong password when switching off reports the attempts left, 4 after one miss, keeps
        // the option on and keeps the screen open.
        TestApp.answer(TestApp.dialog(), "wrong", DialogInterface.BUTTON_POSITIVE);
        assertTrue(TestApp.message(TestApp.dialog()).endsWith(app.getString(R.string.alert_lbl_password_attempts_left) + "4"));
        assertEquals(on, ProfileStore.getInstance().getAskPasswordSetting());
        assertFalse(settings.isFinishing());
    }
}
