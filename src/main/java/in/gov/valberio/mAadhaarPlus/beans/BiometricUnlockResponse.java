/*
 * Response wrapper whose payload adds nothing to the common response fields.
 */
package in.gov.valberio.mAadhaarPlus.beans;

public class BiometricUnlockResponse extends BaseModel {

    private BiometricUnlockResponseData response_data;

    public BiometricUnlockResponseData getResponseData() {
        return response_data;
    }

    public void setResponseData(BiometricUnlockResponseData response_data) {
        this.response_data = response_data;
    }

    /**
     * Non-static inner class, so an instance is tied to an enclosing BiometricUnlockResponse.
     */
    public class BiometricUnlockResponseData extends BaseResponseData {

    }
}
