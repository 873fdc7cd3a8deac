// Stand-in for React Native's com.facebook.react.bridge.NativeModule (react-android is not served).
package com.facebook.react.bridge;

/**
 * A module that a package creates for the host, known by its name.
 */
public interface NativeModule {

    String getName();
}
