// Stand-in for React Native's com.facebook.react.bridge.BaseActivityEventListener (react-android
// is not served).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

/**
 * An {@link ActivityEventListener} that ignores every event unless overridden.
 */
public abstract class BaseActivityEventListener implements ActivityEventListener {

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
