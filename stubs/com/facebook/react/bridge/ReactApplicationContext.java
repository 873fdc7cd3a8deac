// Stand-in for React Native's com.facebook.react.bridge.ReactApplicationContext (react-android is
// not served): holds the native modules and passes the host activity's resume, pause, destroy and
// results to the listeners that the modules register.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Application context of one React host, with its current activity.
 */
public class ReactApplicationContext extends ContextWrapper {

    private final List<NativeModule> mNativeModules = new CopyOnWriteArrayList<>();
    private final Set<ActivityEventListener> mActivityEventListeners = new CopyOnWriteArraySet<>();
    private final Set<LifecycleEventListener> mLifecycleEventListeners = new CopyOnWriteArraySet<>();
    private Activity mCurrentActivity;

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        mActivityEventListeners.add(listener);
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        mLifecycleEventListeners.add(listener);
    }

    /**
     * The resumed host activity, or null while none is.
     */
    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    /**
     * React Native's context has no such method, as its modules come from the bridge; here the
     * delegate adds them.
     */
    public void addNativeModules(List<NativeModule> modules) {
        mNativeModules.addAll(modules);
    }

    /**
     * The module of the given type, or null when no package created one.
     */
    public <T extends NativeModule> T getNativeModule(Class<T> type) {
        for (NativeModule module : mNativeModules) {
            if (type.isInstance(module)) {
                return type.cast(module);
            }
        }
        return null;
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostDestroy();
        }
        mCurrentActivity = null;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : mActivityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
