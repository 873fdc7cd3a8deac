/*
 * A single-instance enum, so callers go through ActivityController.INSTANCE; both overloads end in
 * one explicit Intent started from the given activity.
 */
package in.gov.valberio.mAadhaarPlus.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts the app's screens, handing on the extras of the calling screen.
 */
public enum ActivityController {
    INSTANCE;

    public void launchActivity(Activity activity, Class<? extends Activity> target) {
        launchActivity(activity, null, target);
    }

    public void launchActivity(Activity activity, Bundle extras, Class<? extends Activity> target) {
        Intent intent = new Intent(activity, target);
        // A null Bundle, which the two-argument overload passes, starts the target with no extras.
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivity(intent);
    }
}
