// Stand-in for React Native's com.facebook.react.bridge.ReactContextBaseJavaModule (react-android
// is not served).
package com.facebook.react.bridge;

/**
 * A native module made for one React context.
 */
public abstract class ReactContextBaseJavaModule implements NativeModule {

    /**
     * A subclass keeps the context and registers its listeners with it.
     */
    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }
}
