package in.gov.valberio.mAadhaarPlus.api.request;

import in.gov.valberio.mAadhaarPlus.api.BaseRequest;
import in.gov.valberio.mAadhaarPlus.beans.ProfileResponse;

/**
 * Imports the resident's profile to this device with the OTP the server sent.
 */
public class CreateProfileRequest extends BaseRequest {

    public CreateProfileRequest(String uid, String otp, String attestation) {
        // On success ApiClient stores the reply's data as the uid's profile.
        super("CRE_PRO", uid, attestation, ProfileResponse.class);
        put("otp", otp);
    }
}
