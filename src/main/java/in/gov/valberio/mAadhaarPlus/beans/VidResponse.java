package in.gov.valberio.mAadhaarPlus.beans;

/**
 * Wraps the resident's virtual ID.
 */
public class VidResponse extends BaseModel {

    private VidResponseData response_data;

    public VidResponseData getResponseData() {
        return response_data;
    }

    /**
     * Inner class; it adds the vid to the base fields.
     */
    public class VidResponseData extends BaseResponseData {
        /**
         * The name matches the JSON key "vid".
         */
        private String vid;

        public String getVid() {
            return vid;
        }
    }
}
