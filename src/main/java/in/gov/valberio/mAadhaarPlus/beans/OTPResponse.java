/*
 * Response wrapper that uses the common response fields directly, with no payload subclass.
 */
package in.gov.valberio.mAadhaarPlus.beans;

public class OTPResponse extends BaseModel {
    /**
     * Null until setResponseData runs.
     */
    private BaseResponseData response_data;

    public BaseResponseData getResponseData() {
        return response_data;
    }

    public void setResponseData(BaseResponseData response_data) {
        this.response_data = response_data;
    }
}
