/*
 * Response wrapper with two payload fields: resp_data, a typed NotificationData, and
 * response_data, a plain string.
 */
package in.gov.valberio.mAadhaarPlus.beans;

public class NotificationResponse extends BaseModel {

    private static String TAG = NotificationResponse.class.getSimpleName();
    /**
     * Gives "in.gov.valberio.mAadhaarPlus.beans.NotificationResponse", with the package prefix
     * hard-coded.
     */
    public static String className = "in.gov.valberio.mAadhaarPlus.beans." + TAG;
    private NotificationData resp_data;
    private String response_data;


    public NotificationData getResp_data() {
        return resp_data;
    }

    public String getResponse_data() {
        return response_data;
    }

    public void setResp_data(NotificationData resp_data) {
        this.resp_data = resp_data;
    }

    public void setResponse_data(String response_data) {
        this.response_data = response_data;
    }

    /**
     * Inner, non-static and empty, so it carries only the common response fields.
     */
    public class NotificationData extends BaseResponseData {
    }
}
