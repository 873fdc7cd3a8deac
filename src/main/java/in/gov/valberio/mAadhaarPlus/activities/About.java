/*
 * Builds its whole screen in code, with no layout resource: one padded TextView set as the content
 * view.
 */
package in.gov.valberio.maadhaarplus.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import in.gov.valberio.mAadhaarPlus.BuildConfig;
import in.gov.valberio.maadhaarplus.R;

/**
 * Shows the app's label and version.
 */
public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setPadding(32, 32, 32, 32);
		// Two lines: the app_label_name string, then "Version " followed by the build's version
		// name.
		text.setText(getString(R.string.app_label_name) + "\nVersion " + BuildConfig.VERSION_NAME);
		setContentView(text);
	}
}
