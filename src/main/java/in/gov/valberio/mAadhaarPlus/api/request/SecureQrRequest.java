/*
 * Builds the attested REQ_QRC request; ApiClient reads its reply into SecureQRCodeResponse.
 */
package in.gov.valberio.mAadhaarPlus.api.request;

import in.gov.valberio.mAadhaarPlus.api.BaseRequest;
import in.gov.valberio.mAadhaarPlus.beans.SecureQRCodeResponse;

/**
 * Asks for the resident's secure QR code.
 */
public class SecureQrRequest extends BaseRequest {

    public SecureQrRequest(String uid, String attestation) {
        // The fields serialize as action, uid, attestation, in that order.
        super("REQ_QRC", uid, attestation, SecureQRCodeResponse.class);
    }
}
