package in.gov.valberio.mAadhaarPlus.api.request;

import in.gov.valberio.mAadhaarPlus.api.BaseRequest;
import in.gov.valberio.mAadhaarPlus.beans.OTPResponse;

/**
 * Asks the server to send an OTP to the resident's registered mobile number.
 */
public class AttestedOtpRequest extends BaseRequest {

    public AttestedOtpRequest(String uid, String attestation) {
        // The reply is a plain OTPResponse; ApiClient stores nothing for it.
        super("REQ_OTP", uid, attestation, OTPResponse.class);
    }
}
