/*
 * Response wrapper whose response_data holds the common response fields plus a BiometricSettings
 * object of resident preferences.
 */
package in.gov.valberio.mAadhaarPlus.beans;

public class BiometricSettingResponse extends BaseModel {

    private BiometricSettingsResponseData response_data;

    public BiometricSettingsResponseData getResponseData() {
        return response_data;
    }

    public void setResponseData(BiometricSettingsResponseData response_data) {
        this.response_data = response_data;
    }

    /**
     * A non-static inner class, so each instance needs an enclosing BiometricSettingResponse. On
     * its own it must be created as outer.new BiometricSettingsResponseData().
     */
    public class BiometricSettingsResponseData extends BaseResponseData {
        private BiometricSettings resident_prefs;

        public BiometricSettings getResidentPrefs() {
            return resident_prefs;
        }

        public void setResidentPrefs(BiometricSettings resident_prefs) {
            this.resident_prefs = resident_prefs;
        }
    }
}
