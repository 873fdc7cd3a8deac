package in.gov.valberio.mAadhaarPlus.api.request;

import in.gov.valberio.mAadhaarPlus.api.BaseRequest;
import in.gov.valberio.mAadhaarPlus.beans.BiometricSettingResponse;
import in.gov.valberio.mAadhaarPlus.beans.BiometricSettings;

/**
 * Stores the resident's biometric preferences on the server, with the OTP the server sent.
 */
public class BioSettingsUpdateRequest extends BaseRequest {

    public BioSettingsUpdateRequest(String uid, String otp, BiometricSettings settings, String attestation) {
        super("UPD_PRF", uid, attestation, BiometricSettingResponse.class);
        put("otp", otp);
        // Gson writes the settings as a nested JSON object under "resident_prefs". A successful
        // reply is stored as the uid's settings.
        put("resident_prefs", settings);
    }
}
