// Stand-in for React Native's com.facebook.react.ReactActivityDelegate (react-android is not
// served): on create it makes the React context and the native modules of the packages that the
// application hands over. There is no JS bundle, so no component is loaded.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;

import com.facebook.react.bridge.ReactApplicationContext;

/**
 * Per-activity part of the host, run by {@link ReactActivity}.
 */
public class ReactActivityDelegate {

    private final ReactActivity mActivity;
    ReactApplicationContext mReactContext;

    /**
     * mainComponentName is ignored here; React Native's delegate loads that component, this stub
     * loads none.
     */
    public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
        mActivity = activity;
    }

    protected void onCreate(Bundle savedInstanceState) {
        mReactContext = new ReactApplicationContext(mActivity);
        if (mActivity.getApplication() instanceof ReactApplication) {
            for (ReactPackage reactPackage : ((ReactApplication) mActivity.getApplication()).getPackages()) {
                mReactContext.addNativeModules(reactPackage.createNativeModules(mReactContext));
            }
        }
    }

    protected Context getContext() {
        return mActivity;
    }

    /**
     * Initial properties for the main component; none by default.
     */
    protected Bundle getLaunchOptions() {
        return null;
    }
}
