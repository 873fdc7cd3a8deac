/*
 * Application object that records itself as a process-wide singleton on creation, then passes
 * itself to ActivationStore.init and ServiceInitializer.init. It keeps a static connected flag in
 * step with the Google API connection callbacks. It also gives the React Native host a single
 * package.
 */
package in.gov.valberio.mAadhaarPlus;

import android.os.Bundle;
import androidx.multidex.MultiDexApplication;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.google.android.gms.common.api.GoogleApiClient;

import in.gov.valberio.mAadhaarPlus.service.ServiceInitializer;
import in.gov.valberio.mAadhaarPlus.util.store.ActivationStore;

import java.util.Collections;
import java.util.List;

public class BaseApplication extends MultiDexApplication implements GoogleApiClient.ConnectionCallbacks, ReactApplication {
    private final static String TAG = BaseApplication.class.getSimpleName();
    /**
     * Assigned in initialize(), so getInstance() returns null until onCreate has run.
     */
    private static BaseApplication instance;
    /**
     * Static and unsynchronised. Within this class, onConnected sets it true and
     * onConnectionSuspended sets it false, and nothing else writes it.
     */
    public static boolean connected = false;

    public static BaseApplication getInstance() {
        return instance;
    }

    private void initialize() {
        // The null check keeps the first instance if initialize() is ever run again.
        if (instance == null)
            instance = this;
        // Order matters: instance is assigned before these calls, so getInstance() is already
        // non-null while they run.
        ActivationStore.init(this, TAG);
        ServiceInitializer.init(this);
    }

    @Override
    public void onConnected(Bundle bundle) {
        connected = true;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        connected = false;
    }

    /**
     * The React Native packages whose modules MainActivity's host creates.
     */
    @Override
    public List<ReactPackage> getPackages() {
        return Collections.singletonList(new InAppUpdatePackage());
    }

    @Override
    public void onCreate() {
        // Initialisation runs once per process, after the superclass's onCreate.
        super.onCreate();
        initialize();
    }
}
