package in.gov.valberio.mAadhaarPlus.api.request;

import in.gov.valberio.mAadhaarPlus.api.BaseRequest;
import in.gov.valberio.mAadhaarPlus.beans.VidResponse;

/**
 * Generates (vid type "0") or retrieves (vid type "1") the resident's virtual ID with the OTP the
 * server sent.
 */
public class AttestedVidRequest extends BaseRequest {

    public AttestedVidRequest(String uid, String vidType, String otp, String attestation) {
        super("REQ_VID", uid, attestation, VidResponse.class);
        // vidType "0" generates and "1" retrieves; the server reads it as a string.
        put("vidType", vidType);
        put("otp", otp);
    }
}
