package in.gov.valberio.mAadhaarPlus.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import in.gov.valberio.mAadhaarPlus.R;
import in.gov.valberio.mAadhaarPlus.callback.DialogCallback;
import in.gov.valberio.mAadhaarPlus.util.AppUtils;
import in.gov.valberio.mAadhaarPlus.util.ProfileStore;

/**
 * Base of the native screens: it makes itself the screen that AppUtils shows messages on, shows
 * alerts and toasts, sets the title, and puts a screen's fragment into its content frame.
 */
public class BaseActivity extends AppCompatActivity {

    private AlertDialog passwordDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen for AppUtils messages; onResume does it again so a screen that
        // comes back to the front takes over from one that was opened on top of it.
        AppUtils.updateContext(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.updateContext(this);
    }

    public void showAlert(String message) {
        // Registered again just before the alert, so it shows on this screen even if another
        // screen registered in the meantime.
        AppUtils.updateContext(this);
        AppUtils.showAlert(message);
    }

    public void showToast(String message) {
        AppUtils.showToast(message);
    }

    public void setTitleText(String title) {
        setTitle(title);
    }

    /**
     * Shows the fragment in R.id.content_frame with the intent's extras as its arguments; a
     * recreated screen keeps the fragment it had.
     */
    protected void showFragment(Fragment fragment, Bundle savedInstanceState) {
        // The layout is set on every create, including recreation, because a restored fragment
        // needs the content frame to attach to. With a saved state the fragment manager has
        // already restored the earlier fragment, so the new one is not added and no second copy
        // appears.
        setContentView(R.layout.activity_base);
        if (savedInstanceState == null) {
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        }
    }

    /**
     * The same for the framework's preference screens; returns the fragment that is shown.
     */
    @SuppressWarnings("unchecked")
    protected <T extends android.app.Fragment> T showPreferences(T fragment) {
        setContentView(R.layout.activity_base);
        // A recreated screen already has its restored fragment in the frame. That fragment is
        // returned, so callers hold the one on screen and not the unused new one.
        android.app.Fragment shown = getFragmentManager().findFragmentById(R.id.content_frame);
        if (shown != null) {
            return (T) shown;
        }
        fragment.setArguments(getIntent().getExtras());
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        return fragment;
    }

    /**
     * Asks for the password that the app asks for; an empty entry is refused and the dialog stays.
     * A password is stored with a full attempt count before {@code stored} runs.
     */
    protected void askNewPassword(final Runnable stored, final Runnable cancelled) {
        // passwordDialog is assigned when showConfirmDialog returns. The callbacks read it only on
        // later button taps.
        passwordDialog = AppUtils.showConfirmDialog(getString(R.string.alert__lbl__set_the_password_the_app_asks_for),
                this, new DialogCallback() {
                    @Override
                    public void onCancel(View.OnClickListener listener) {
                        passwordDialog.dismiss();
                        cancelled.run();
                    }

                    @Override
                    public void onSubmit(View.OnClickListener listener, String password) {
                        // The buttons do not close the dialog themselves, so returning here keeps
                        // it open for another entry.
                        if (TextUtils.isEmpty(password)) {
                            showAlert(getString(R.string.alert__lbl__provide_password));
                            return;
                        }
                        passwordDialog.dismiss();
                        // Only the hash of the password is kept.
                        ProfileStore.getInstance().setPasswordHash(AppUtils.hash(password));
                        // The attempt count is reset to the value in R.string.pc.
                        ProfileStore.getInstance().setPasswordAttemptCount(getString(R.string.pc));
                        stored.run();
                    }
                }, getString(R.string.dialog__btn__ok), getString(R.string.dialog__btn__cancel));
    }
}
