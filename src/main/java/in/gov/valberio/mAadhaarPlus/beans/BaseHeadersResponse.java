/*
 * Serializable holder for a set of request header values: API key, APK version id and name,
 * dev_sskey, device id and mobile, OS name, service point, timestamp and tx. Each value has a
 * getter and setter.
 */
package in.gov.valberio.mAadhaarPlus.beans;

import java.io.Serializable;

/**
 * Declares no serialVersionUID, so Java serialization computes one from the class shape. Adding or
 * renaming a field changes it and breaks reading objects serialized before the change.
 */
public class BaseHeadersResponse implements Serializable {

    /**
     * Field names are snake_case while accessors are camelCase. Field-based serializers see the
     * snake_case names. All fields start null.
     */
    private String api_key;
    private String apk_version_id;
    private String apk_version_name;
    private String dev_sskey;
    private String device_id;
    private String device_mobile;
    private String os_name;
    private String service_point;
    /**
     * Kept as text; nothing here parses or checks the timestamp.
     */
    private String timestamp;
    private String tx;

    public String getApiKey() {
        return api_key;
    }

    public String getApkVersionId() {
        return apk_version_id;
    }

    public String getApkVersionName() {
        return apk_version_name;
    }

    public String getDevSskey() {
        return dev_sskey;
    }

    public String getDeviceId() {
        return device_id;
    }

    public String getDeviceMobile() {
        return device_mobile;
    }

    public String getOsName() {
        return os_name;
    }

    public String getServicePoint() {
        return service_point;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getTx() {
        return tx;
    }

    public void setApiKey(String api_key) {
        this.api_key = api_key;
    }

    public void setApkVersionId(String apk_version_id) {
        this.apk_version_id = apk_version_id;
    }

    public void setApkVersionName(String apk_version_name) {
        this.apk_version_name = apk_version_name;
    }

    public void setDevSskey(String dev_sskey) {
        this.dev_sskey = dev_sskey;
    }

    public void setDeviceId(String device_id) {
        this.device_id = device_id;
    }

    public void setDeviceMobile(String device_mobile) {
        this.device_mobile = device_mobile;
    }

    public void setOsName(String os_name) {
        this.os_name = os_name;
    }

    public void setServicePoint(String service_point) {
        this.service_point = service_point;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setTx(String tx) {
        this.tx = tx;
    }
}
