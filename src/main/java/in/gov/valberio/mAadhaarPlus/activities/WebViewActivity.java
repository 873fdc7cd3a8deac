package in.gov.valberio.maadhaarplus.activities;

import android.os.Bundle;

import in.gov.valberio.mAadhaarPlus.ui.activity.BaseActivity;
import in.gov.valberio.mAadhaarPlus.ui.fragment.WebViewFragment;

/**
 * Shows the web page of the "URL" extra, titled by the "TITLE" extra when there is one.
 */
public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra, the title stays as BaseActivity sets it.
        if (getIntent().hasExtra("TITLE")) {
            setTitleText(getIntent().getStringExtra("TITLE"));
        }
        // savedInstanceState is passed on to showFragment along with the fragment.
        showFragment(new WebViewFragment(), savedInstanceState);
    }
}
