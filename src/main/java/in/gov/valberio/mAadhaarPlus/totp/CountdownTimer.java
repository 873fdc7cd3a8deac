package in.gov.valberio.mAadhaarPlus.totp;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts down each period of the time source on the main thread: every interval it tells the
 * listener the milliseconds left in the current period, and when a new period has begun it first
 * tells it that the last one finished. It runs until it is stopped.
 */
public class CountdownTimer {

    /**
     * Told of the time left in the period and of each period's end.
     */
    public interface CountdownListener {
        void onTick(long remaining);

        void onFinish();
    }

    private final RollingTimeSource timeSource;
    private final SecureStore secureStore;
    private final long interval;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CountdownListener listener;
    /**
     * -1 means no period seen yet. Then the first tick reports no finish.
     */
    private long counter;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The clock never goes back, so the counter only grows.
            long now = secureStore.getTime();
            long current = timeSource.getCounter(TotpCodec.currentTime(now));
            // The period is in milliseconds here, while the counter is taken from whole seconds.
            long period = TotpCodec.toMillis(timeSource.getPeriod());
            if (listener != null) {
                // Ticks can be interval apart, so several periods can pass between them. Still,
                // onFinish fires once per change.
                if (counter != -1 && current != counter) {
                    listener.onFinish();
                }
                // Example: period 30 s and now 12 s into it gives 18000. The value is always from
                // 1 to the period.
                listener.onTick(period - now % period);
            }
            counter = current;
            handler.postDelayed(this, interval);
        }
    };

    public CountdownTimer(RollingTimeSource timeSource, SecureStore secureStore, long intervalMillis) {
        this.timeSource = timeSource;
        this.secureStore = secureStore;
        this.interval = intervalMillis;
    }

    public void setListener(CountdownListener listener) {
        this.listener = listener;
    }

    public void start() {
        // Stopping first keeps the tick from being posted twice.
        stop();
        counter = -1;
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
