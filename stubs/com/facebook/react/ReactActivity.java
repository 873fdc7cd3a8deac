// Stand-in for React Native's com.facebook.react.ReactActivity (react-android is not served):
// an AppCompat activity that runs its ReactActivityDelegate through the activity lifecycle and
// passes activity results on. No JS bundle and no UI of its own.
package com.facebook.react;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.bridge.ReactApplicationContext;

/**
 * Host activity whose delegate creates the application's native modules.
 */
public abstract class ReactActivity extends AppCompatActivity {

    private ReactActivityDelegate mDelegate;

    protected String getMainComponentName() {
        return null;
    }

    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName());
    }

    /**
     * The context that holds this activity's native modules; null before onCreate.
     */
    public ReactApplicationContext getCurrentReactContext() {
        return mDelegate == null ? null : mDelegate.mReactContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDelegate = createReactActivityDelegate();
        mDelegate.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDelegate.mReactContext.onHostResume(this);
    }

    @Override
    protected void onPause() {
        mDelegate.mReactContext.onHostPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mDelegate.mReactContext.onHostDestroy();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mDelegate.mReactContext.onActivityResult(this, requestCode, resultCode, data);
    }
}
