package in.gov.valberio.mAadhaarPlus.beans;

/**
 * Wraps the one-time nonce that the next attested request must carry.
 */
public class NounceResponse extends BaseModel {

    /**
     * The name matches the JSON key "response_data".
     */
    private NounceResponseData response_data;

    public NounceResponseData getResponseData() {
        return response_data;
    }

    /**
     * Inner class; it adds the nonce to the base fields.
     */
    public class NounceResponseData extends BaseResponseData {
        /**
         * The name matches the JSON key "nonce".
         */
        private String nonce;

        public String getNonce() {
            return nonce;
        }
    }
}
