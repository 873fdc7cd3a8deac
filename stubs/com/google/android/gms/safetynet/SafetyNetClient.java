package com.google.android.gms.safetynet;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Stand-in for Google Play services' SafetyNet client: attest answers at once with a completed
 * task whose JWS carries the nonce, the app's package and a digest of header and payload as its
 * signature, which the server stand-in checks.
 */
public class SafetyNetClient {

    private final Context context;

    SafetyNetClient(Context context) {
        this.context = context;
    }

    /**
     * apiKey is ignored and both integrity flags are always true; the real service checks the key
     * and reports the device.
     */
    public Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
        try {
            Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
            JSONObject payload = new JSONObject()
                    .put("nonce", Base64.getEncoder().encodeToString(nonce))
                    .put("timestampMs", System.currentTimeMillis())
                    .put("apkPackageName", context.getPackageName())
                    .put("ctsProfileMatch", true)
                    .put("basicIntegrity", true);
            String signed = base64.encodeToString("{\"alg\":\"SHA256\"}".getBytes(StandardCharsets.UTF_8))
                    + "." + base64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
            byte[] signature = MessageDigest.getInstance("SHA-256").digest(signed.getBytes(StandardCharsets.UTF_8));
            return Tasks.forResult(new SafetyNetApi.AttestationResponse(signed + "." + base64.encodeToString(signature)));
        } catch (JSONException | NoSuchAlgorithmException e) {
            return Tasks.forException(e);
        }
    }
}
