// Stand-in for React Native's com.facebook.react.bridge.ActivityEventListener (react-android is
// not served).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

/**
 * Told by the host of the results that its activity receives.
 */
public interface ActivityEventListener {

    /**
     * React Native's listener also has onNewIntent; this stub has only results.
     */
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
