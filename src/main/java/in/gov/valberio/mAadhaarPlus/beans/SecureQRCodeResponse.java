package in.gov.valberio.mAadhaarPlus.beans;

/**
 * Wraps the resident's secure QR code, a Base64 image.
 */
public class SecureQRCodeResponse extends BaseModel {

    private SecureQRCodeResponseData response_data;

    public SecureQRCodeResponseData getResponseData() {
        return response_data;
    }

    /**
     * Inner class; it adds the secureqrcode to the base fields.
     */
    public class SecureQRCodeResponseData extends BaseResponseData {
        /**
         * The name matches the JSON key "secureqrcode".
         */
        private String secureqrcode;

        public String getSecureqrcode() {
            return secureqrcode;
        }
    }
}
