package in.gov.valberio.mAadhaarPlus.api.request;

import in.gov.valberio.mAadhaarPlus.api.BaseRequest;
import in.gov.valberio.mAadhaarPlus.beans.NounceResponse;

/**
 * Asks for the nonce of one action (REQ_OTP, CRE_PRO, GET_PRF, ...) for a resident; the action's
 * own request then carries it, attested.
 */
public class ProfileRequest extends BaseRequest {

    public ProfileRequest(String uid, String operation) {
        // This request is unattested; it fetches the nonce that attested requests need.
        super("NONCE", uid, NounceResponse.class);
        put("operation", operation);
    }
}
