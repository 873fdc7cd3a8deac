/*
 * Wrapper holding a single Configuration payload.
 */
package in.gov.valberio.mAadhaarPlus.beans;

public class ConfigResponse extends BaseModel {
    /**
     * Unlike the other wrappers, this field is camelCase responseData, not response_data.
     */
    private Configuration responseData;

    public Configuration getResponseData() {
        return responseData;
    }

    public void setResponseData(Configuration responseData) {
        this.responseData = responseData;
    }
}
