package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the push service's token refresh listener (play-services-iid is not served
 * here): the local token never changes by itself, so {@link #onTokenRefresh} runs only when a
 * test or try calls it.
 */
public abstract class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
