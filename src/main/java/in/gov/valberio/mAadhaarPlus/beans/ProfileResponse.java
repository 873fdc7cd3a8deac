/*
 * Response wrapper for a profile payload. The payload adds e-KYC data, an sskey string and an
 * unlock flag to the common response fields. The class also publishes two name strings for the
 * payload class.
 */
package in.gov.valberio.mAadhaarPlus.beans;

public class ProfileResponse extends BaseModel {
    private static String TAG = ProfileResponse.class.getSimpleName();
    /**
     * Only the simple name, "ProfileResponseData", with no package or outer class.
     */
    public static String classNamee = ProfileResponseData.class.getSimpleName();
    /**
     * Must stay above className. Static fields initialise in textual order, so moving TAG or TAGG
     * below it would make className end in "null$null".
     */
    private static String TAGG = ProfileResponseData.class.getSimpleName();
    /**
     * Builds the binary nested-class name, with "$" separating outer and inner, e.g.
     * "in.gov.valberio.mAadhaarPlus.beans.ProfileResponse$ProfileResponseData".
     */
    public static String className = "in.gov.valberio.mAadhaarPlus.beans." + TAG + "$" + TAGG;
    /**
     * Null until setResponseData runs.
     */
    private ProfileResponseData response_data;

    public ProfileResponseData getResponseData() {
        return response_data;
    }

    public void setResponseData(ProfileResponseData response_data) {
        this.response_data = response_data;
    }

    public class ProfileResponseData extends BaseResponseData {
        /**
         * A per-instance copy of the same simple name; inside this class it shadows the outer
         * static TAGG.
         */
        private String TAGG = ProfileResponseData.class.getSimpleName();
        private String ekyc_data;
        private String sskey;
        /**
         * The field is spelled boiUnlockStatus while its accessors say BioUnlockStatus, so
         * field-name mapping uses the boi spelling.
         */
        private boolean boiUnlockStatus;

        public String getEkycData() {
            return ekyc_data;
        }

        public String getSskey() {
            return sskey;
        }

        public boolean isBioUnlockStatus() {
            return boiUnlockStatus;
        }

        public void setBioUnlockStatus(boolean boiUnlockStatus) {
            this.boiUnlockStatus = boiUnlockStatus;
        }

        public void setEkycData(String ekyc_data) {
            this.ekyc_data = ekyc_data;
        }

        public void setSskey(String sskey) {
            this.sskey = sskey;
        }
    }
}
