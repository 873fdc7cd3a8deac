// Stand-in for React Native's com.facebook.react.ReactApplication (react-android is not served):
// the application hands its packages to the host through it.
package com.facebook.react;

import java.util.List;

/**
 * Implemented by an application whose activities host React Native modules.
 */
public interface ReactApplication {

    /**
     * React Native's ReactApplication hands over a ReactNativeHost; this stub returns the packages
     * directly.
     */
    List<ReactPackage> getPackages();
}
