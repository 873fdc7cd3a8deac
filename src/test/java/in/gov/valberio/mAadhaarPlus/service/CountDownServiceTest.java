/*
 * Checks the biometric unlock countdown that AppUtils.startBioUnlockTimer starts. unlockFor stores
 * settings with the lock and unlock both on and an expiry a given number of milliseconds from now.
 * The receiver in setUp records each tick broadcast. Robolectric's clock is then moved forward so
 * that the countdown can run out, and the stored unlock state is read afterwards.
 */
package in.gov.valberio.mAadhaarPlus.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import in.gov.valberio.mAadhaarPlus.BaseApplication;
import in.gov.valberio.mAadhaarPlus.TestApp;
import in.gov.valberio.mAadhaarPlus.beans.BiometricSettings;
import in.gov.valberio.mAadhaarPlus.util.AppUtils;
import in.gov.valberio.mAadhaarPlus.util.ProfileStore;

@RunWith(RobolectricTestRunner.class)
public class CountDownServiceTest {

    private static final String UID = "999941057058";
    private final List<Long> ticks = new ArrayList<>();
    private BaseApplication app;

    @Before
    public void setUp() throws Exception {
        app = TestApp.reset();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A tick for any other UID fails the test when it is delivered, because the
                // assertion runs inside the receiver.
                assertEquals(UID, intent.getStringExtra("bundle_key_uid"));
                // A broadcast without the extra is recorded as 0, which the first-tick check would
                // reject.
                ticks.add(intent.getLongExtra("bundle_key_count_down_timer", 0));
            }
        }, new IntentFilter("broad_cast_action_count_down_timer"));
    }

    private void unlockFor(long millis) {
        BiometricSettings settings = new BiometricSettings();
        settings.setEnableBiometricsLock(true);
        settings.setUnlockBiometrics(true);
        // The expiry is written in the Date.toString pattern. Locale.US keeps the day and month
        // names in English whatever the default locale is.
        settings.setUnlockBiometricsExpiryTime(new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US)
                .format(new Date(System.currentTimeMillis() + millis)));
        ProfileStore.getInstance().setBiometricSettings(UID, settings);
    }

    @Test
    public void unlockCountdownTicksThenEndsAndLocksAgain() {
        unlockFor(5000);
        // With these arguments and an expiry 5 s ahead, the countdown starts and the unlock reads
        // as active straight away.
        AppUtils.startBioUnlockTimer(UID, false, true);
        assertTrue(ProfileStore.getInstance().isBioUnlockActive(UID));

        // idleFor moves the virtual clock 6 s ahead, which is past the 5 s expiry, and runs every
        // tick posted within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(ticks.size() >= 3);
        assertTrue(ticks.get(0) > 0);
        // The last broadcast carries -1, marking the end of the countdown, after which the stored
        // unlock flag is off again.
        assertEquals(-1L, (long) ticks.get(ticks.size() - 1));
        assertFalse(ProfileStore.getInstance().isBioUnlockActive(UID));
        assertFalse(ProfileStore.getInstance().getBiometricSettings(UID).isUnlockBiometrics());
    }

    @Test
    public void expiredOrLockedUnlockStartsNoCountdown() {
        // An expiry a minute in the past: starting the timer clears the unlock instead of counting
        // down.
        unlockFor(-60000);
        AppUtils.startBioUnlockTimer(UID, true, true);
        assertFalse(ProfileStore.getInstance().isBioUnlockActive(UID));
        assertFalse(ProfileStore.getInstance().getBiometricSettings(UID).isUnlockBiometrics());

        unlockFor(60000);
        AppUtils.startBioUnlockTimer(UID, true, true);
        // Even with an expiry a minute ahead, neither of these argument combinations starts a
        // countdown, so no tick is ever broadcast.
        AppUtils.startBioUnlockTimer(UID, false, false);
        assertFalse(ProfileStore.getInstance().isBioUnlockActive(UID));
        assertTrue(ticks.isEmpty());
    }
}
