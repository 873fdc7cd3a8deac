// Stand-in for React Native's com.facebook.react.ReactPackage (react-android is not served).
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/**
 * A set of native modules that the host creates for each React context.
 */
public interface ReactPackage {

    /**
     * React Native's interface also asks for createViewManagers; this stub has only the modules.
     */
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
