package in.gov.valberio.mAadhaarPlus.service;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

import in.gov.valberio.mAadhaarPlus.util.ProfileStore;

/**
 * Counts down the temporary biometric unlock of each profile. Every second it sends the local
 * broadcast "broad_cast_action_count_down_timer" with the uid and the remaining milliseconds, and
 * -1 when the unlock has run out, which also clears the unlock from the stored settings.
 */
public class CountDownService {

    /**
     * The countdown started last.
     */
    public static CountDownTimer countDownTimer;
    /**
     * At most one timer per uid: start cancels any earlier one first.
     */
    private static final Map<String, CountDownTimer> timers = new HashMap<>();

    public static void start(Context context, final String uid, long millis) {
        // Cancelling first keeps two countdowns for one uid from racing to finish.
        cancel(uid);
        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        // Android's CountDownTimer calls back on the creating thread's Looper, so start must run
        // on a thread that has one.
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                broadcasts.sendBroadcast(tick(uid, millisUntilFinished));
            }

            @Override
            public void onFinish() {
                // Removed before the broadcast, so isRunning is already false when listeners get
                // -1.
                timers.remove(uid);
                ProfileStore.getInstance().clearBioUnlock(uid);
                // -1 marks the end. Real ticks are never negative.
                broadcasts.sendBroadcast(tick(uid, -1));
            }
        };
        // countDownTimer stays set to this timer even after it is cancelled or finishes.
        timers.put(uid, countDownTimer);
        countDownTimer.start();
    }

    public static boolean isRunning(String uid) {
        return timers.containsKey(uid);
    }

    public static void cancel(String uid) {
        CountDownTimer timer = timers.remove(uid);
        if (timer != null) {
            timer.cancel();
        }
    }

    private static Intent tick(String uid, long millis) {
        return new Intent("broad_cast_action_count_down_timer")
                .putExtra("bundle_key_uid", uid)
                .putExtra("bundle_key_count_down_timer", millis);
    }
}
