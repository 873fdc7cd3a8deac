package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;

/**
 * Stand-in for the push service's topic subscriptions (play-services-gcm is not served here): a
 * subscription is recorded in the app's local store "push" as the topic with its token.
 */
public class GcmPubSub {

    private final SharedPreferences store;

    private GcmPubSub(Context context) {
        store = context.getSharedPreferences("push", Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context.getApplicationContext());
    }

    /**
     * Only writes the local store and never throws; the real call reaches the server and can throw
     * IOException.
     */
    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        store.edit().putString("topic|" + topic, registrationToken).apply();
    }
}
