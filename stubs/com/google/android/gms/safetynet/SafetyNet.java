package com.google.android.gms.safetynet;

import android.content.Context;

/**
 * Stand-in for Google Play services' SafetyNet entry point (play-services-safetynet needs Google
 * Play services on the device, which is absent here).
 */
public final class SafetyNet {

    private SafetyNet() {
    }

    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient(context);
    }
}
