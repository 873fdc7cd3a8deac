/*
 * Mutable data holder for one app entry: its name, provider, version, logo, headline and the
 * method and target used to invoke it. Each value has a plain getter and setter.
 */
package in.gov.valberio.mAadhaarPlus.beans;

public class ApplicationBean extends BaseModel {
    /**
     * Every field starts as an empty string, so a getter returns "" until its setter runs. Setters
     * store any value, null included, as given.
     */
    private String appName = "", appProvider = "", appVersion = "", appLogo = "", appInvokeMethod = "", appInvokeTarget = "", appHeadline = "";

    public ApplicationBean() {
    }

    public String getAppHeadline() {
        return appHeadline;
    }

    public String getAppInvokeMethod() {
        return appInvokeMethod;
    }

    public String getAppInvokeTarget() {
        return appInvokeTarget;
    }

    public String getAppLogo() {
        return appLogo;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppProvider() {
        return appProvider;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppHeadline(String appHeadline) {
        this.appHeadline = appHeadline;
    }

    public void setAppInvokeMethod(String appInvokeMethod) {
        this.appInvokeMethod = appInvokeMethod;
    }

    public void setAppInvokeTarget(String appInvokeTarget) {
        this.appInvokeTarget = appInvokeTarget;
    }

    /**
     * The setter's name differs from the field it writes: it sets appLogo, which getAppLogo
     * returns.
     */
    public void setAppLogoUrl(String appLogoUrl) {
        this.appLogo = appLogoUrl;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppProvider(String appProvider) {
        this.appProvider = appProvider;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
}
