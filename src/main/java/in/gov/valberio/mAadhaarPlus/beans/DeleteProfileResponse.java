/*
 * Response wrapper whose payload adds a resident mobile number string to the common response
 * fields.
 */
package in.gov.valberio.mAadhaarPlus.beans;

public class DeleteProfileResponse extends BaseModel {

    private DeleteProfileResponseData response_data;

    public DeleteProfileResponseData getResponseData() {
        return response_data;
    }

    public void setResponseData(DeleteProfileResponseData response_data) {
        this.response_data = response_data;
    }

    /**
     * Inner and non-static, so it needs an enclosing DeleteProfileResponse instance.
     */
    public class DeleteProfileResponseData extends BaseResponseData {
        private String resident_mobile_number;

        /**
         * Accessor names keep the field's snake_case, unlike most beans in this package.
         */
        public String getResident_mobile_number() {
            return resident_mobile_number;
        }

        public void setResident_mobile_number(String resident_mobile_number) {
            this.resident_mobile_number = resident_mobile_number;
        }
    }
}
