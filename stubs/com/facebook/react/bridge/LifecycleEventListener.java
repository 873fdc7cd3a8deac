// Stand-in for React Native's com.facebook.react.bridge.LifecycleEventListener (react-android is
// not served).
package com.facebook.react.bridge;

/**
 * Told by the host when its activity resumes, pauses and is destroyed.
 */
public interface LifecycleEventListener {

    void onHostResume();

    void onHostPause();

    void onHostDestroy();
}
