package in.gov.valberio.mAadhaarPlus.api.request;

import in.gov.valberio.mAadhaarPlus.api.BaseRequest;
import in.gov.valberio.mAadhaarPlus.beans.BiometricSettingResponse;

/**
 * Fetches the resident's preferences, among them the biometric lock state.
 */
public class AttestationFetchRequest extends BaseRequest {

    public AttestationFetchRequest(String uid, String attestation) {
        // The reply is a BiometricSettingResponse, which ApiClient stores as the uid's settings on
        // success.
        super("GET_PRF", uid, attestation, BiometricSettingResponse.class);
    }
}
