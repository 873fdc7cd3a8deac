package in.gov.valberio.mAadhaarPlus.api.request;

import in.gov.valberio.mAadhaarPlus.api.BaseRequest;
import in.gov.valberio.mAadhaarPlus.beans.BiometricSettingResponse;

/**
 * Unlocks the resident's biometrics for a while, proven by the time-based code of the profile's
 * sskey; the reply holds the updated preferences.
 */
public class BiometricUnlockRequest extends BaseRequest {

    public BiometricUnlockRequest(String uid, boolean unlockBiometrics, String totp, String attestation) {
        super("UNL_BIO", uid, attestation, BiometricSettingResponse.class);
        // Sent as a JSON boolean. On success ApiClient stores the returned preferences.
        put("unlockBiometrics", unlockBiometrics);
        put("totp", totp);
    }
}
