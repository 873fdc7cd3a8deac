package in.gov.valberio.mAadhaarPlus.api.request;

import in.gov.valberio.mAadhaarPlus.api.BaseRequest;
import in.gov.valberio.mAadhaarPlus.beans.OTPResponse;

/**
 * Sends the resident's feedback; the reply carries its reference.
 */
public class FeedbackRequest extends BaseRequest {

    public FeedbackRequest(String uid, String message, String email) {
        // This request is not attested, so it has no "attestation" field.
        super("FEEDBACK", uid, OTPResponse.class);
        put("message", message);
        put("email", email);
    }
}
