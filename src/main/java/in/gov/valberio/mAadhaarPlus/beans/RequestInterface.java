package in.gov.valberio.mAadhaarPlus.beans;

import network.ApiCall;

/**
 * Sends a signed attestation; the result is a {@link Response}.
 */
public interface RequestInterface {

    /**
     * The txn value is passed alongside the signed attestation.
     */
    ApiCall<Response> getResult(JWSRequest jwsRequest, String txn);
}
