package in.gov.valberio.mAadhaarPlus.api.request;

import in.gov.valberio.mAadhaarPlus.api.BaseRequest;
import in.gov.valberio.mAadhaarPlus.beans.DeleteProfileResponse;

/**
 * Removes the resident's profile from this device on the server.
 */
public class DeleteProfileRequest extends BaseRequest {

    public DeleteProfileRequest(String uid, String attestation) {
        // On success ApiClient deletes the uid's stored profile.
        super("DEL_PRF", uid, attestation, DeleteProfileResponse.class);
    }
}
