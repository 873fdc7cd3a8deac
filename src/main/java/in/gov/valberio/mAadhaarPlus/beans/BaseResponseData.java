/*
 * Serializable base for response payloads: status, status code, body, data string, uid and
 * device_sskey. In this package it is extended by the Configuration and inner payload classes, and
 * used directly by OTPResponse.
 */
package in.gov.valberio.mAadhaarPlus.beans;

import java.io.Serializable;

public class BaseResponseData implements Serializable {
    private static String TAG = BaseResponseData.class.getSimpleName();
    /**
     * Gives "in.gov.valberio.mAadhaarPlus.beans.BaseResponseData". The package prefix is
     * hard-coded, so it must track the package line if the class moves.
     */
    public static String className = "in.gov.valberio.mAadhaarPlus.beans." + TAG;
    /**
     * All six start null. Subclasses inherit them, and static fields such as className are not
     * part of the serialized state.
     */
    private String device_sskey, response_body, response_data, response_status, status_code, uid;

    public BaseResponseData() {
    }

    public String getDeviceSskey() {
        return device_sskey;
    }

    public String getResponseBody() {
        return response_body;
    }

    public String getResponseData() {
        return response_data;
    }

    public String getResponseStatus() {
        return response_status;
    }

    public String getStatusCode() {
        return status_code;
    }

    public String getUid() {
        return uid;
    }

    public void setDeviceSskey(String device_sskey) {
        this.device_sskey = device_sskey;
    }

    public void setResponseBody(String response_body) {
        this.response_body = response_body;
    }

    public void setResponseData(String response_data) {
        this.response_data = response_data;
    }

    public void setResponseStatus(String response_status) {
        this.response_status = response_status;
    }

    public void setStatusCode(String status_code) {
        this.status_code = status_code;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
