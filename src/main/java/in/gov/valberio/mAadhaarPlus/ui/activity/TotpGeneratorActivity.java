package in.gov.valberio.mAadhaarPlus.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import in.gov.valberio.mAadhaarPlus.R;
import in.gov.valberio.mAadhaarPlus.beans.ProfileResponse;
import in.gov.valberio.mAadhaarPlus.totp.CountdownTimer;
import in.gov.valberio.mAadhaarPlus.totp.RollingTimeSource;
import in.gov.valberio.mAadhaarPlus.totp.SecureStore;
import in.gov.valberio.mAadhaarPlus.totp.TotpCodec;
import in.gov.valberio.mAadhaarPlus.util.ProfileStore;

/**
 * The current time-based code of the stored profile in "bundle_key_uid" and the seconds it stays
 * valid, renewed each period; without a stored profile the screen closes.
 */
public class TotpGeneratorActivity extends BaseActivity {

    /**
     * Codes change every 30 seconds.
     */
    private final RollingTimeSource timeSource = new RollingTimeSource(30L);
    private SecureStore secureStore;
    private CountdownTimer countdownTimer;
    private TextView codeText, timeLeftText;
    private byte[] key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProfileResponse.ProfileResponseData data =
                ProfileStore.getInstance().getProfileData(getIntent().getStringExtra("bundle_key_uid"));
        // When no profile is stored for the uid, key stays null; onStart and onStop check key
        // before touching the timer.
        if (data == null) {
            finish();
            return;
        }
        // The key is the bytes of the sskey text in the platform charset, which is UTF-8 on
        // Android.
        key = data.getSskey().getBytes();
        setContentView(R.layout.activity_totp_generator);
        setTitleText(getString(R.string.profile__btn__show_totp));
        codeText = findViewById(R.id.totp__tv_code);
        timeLeftText = findViewById(R.id.totp__tv_time_left);
        secureStore = new SecureStore(this);
        // Ticks every 1000 ms.
        countdownTimer = new CountdownTimer(timeSource, secureStore, 1000L);
        countdownTimer.setListener(new CountdownTimer.CountdownListener() {
            @Override
            public void onTick(long remaining) {
                timeLeftText.setText(getString(R.string.totp__lbl__time_left,
                        TimeUnit.MILLISECONDS.toSeconds(remaining + 999)));
            }

            @Override
            public void onFinish() {
                // The next code is shown when each period ends.
                showCode();
            }
        });
    }

    private void showCode() {
        codeText.setText(TotpCodec.generate(key,
                timeSource.getCounter(TotpCodec.currentTime(secureStore.getTime()))));
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (key != null) {
            // The code is shown as soon as the screen is visible. The timer runs only between
            // onStart and onStop.
            showCode();
            countdownTimer.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (key != null) {
            countdownTimer.stop();
        }
    }
}
