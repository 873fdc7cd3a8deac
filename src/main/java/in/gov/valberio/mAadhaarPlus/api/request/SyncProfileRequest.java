package in.gov.valberio.mAadhaarPlus.api.request;

import in.gov.valberio.mAadhaarPlus.api.BaseRequest;
import in.gov.valberio.mAadhaarPlus.beans.ProfileResponse;

/**
 * Fetches the resident's current profile again, with the OTP the server sent.
 */
public class SyncProfileRequest extends BaseRequest {

    public SyncProfileRequest(String uid, String otp, String attestation) {
        super("SYN_PRO", uid, attestation, ProfileResponse.class);
        // A successful reply replaces the uid's stored profile data.
        put("otp", otp);
    }
}
