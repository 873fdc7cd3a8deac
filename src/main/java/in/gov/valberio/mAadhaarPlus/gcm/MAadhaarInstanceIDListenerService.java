/*
 * Handles Instance ID token refresh callbacks by showing a long toast; nothing else runs on
 * refresh.
 */
package in.gov.valberio.maadhaarplus.gcm;

import android.widget.Toast;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MAadhaarInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Toast.makeText(getApplicationContext(), "Registration token refreshed", Toast.LENGTH_LONG).show();
    }
}
