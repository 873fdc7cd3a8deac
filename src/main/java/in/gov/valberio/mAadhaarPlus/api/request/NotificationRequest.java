package in.gov.valberio.mAadhaarPlus.api.request;

import in.gov.valberio.mAadhaarPlus.api.BaseRequest;
import in.gov.valberio.mAadhaarPlus.beans.NotificationResponse;

/**
 * Fetches the authentication records of the resident, with the five parts of the entry that the
 * notifications screen asks for.
 */
public class NotificationRequest extends BaseRequest {

    public NotificationRequest(String uid, String part0, String part1, String part2, String part3,
                               String part4, String attestation) {
        super("NFY_REP", uid, attestation, NotificationResponse.class);
        // Sent as one JSON array whose order is part0 to part4. Null parts are kept in their
        // place.
        put("parts", new String[]{part0, part1, part2, part3, part4});
    }
}
