package in.gov.valberio.mAadhaarPlus.ui.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import in.gov.valberio.mAadhaarPlus.R;
import in.gov.valberio.mAadhaarPlus.util.AppUtils;

/**
 * Base of the native screens: it makes itself the screen that AppUtils shows messages on, shows
 * alerts and toasts, sets the title, and puts a screen's fragment into its content frame.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.updateContext(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.updateContext(this);
    }

    public void showAlert(String message) {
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
        android.app.Fragment shown = getFragmentManager().findFragmentById(R.id.content_frame);
        if (shown != null) {
            return (T) shown;
        }
        fragment.setArguments(getIntent().getExtras());
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        return fragment;
    }
}
