/*
 * Configuration payload that adds numeric settings to the common response fields: API and app
 * version codes, bio lock timeout, file version, auth-notification count and duration limits,
 * profile maximum and refresh interval. It also holds an SMS sender string. Each value has a plain
 * accessor.
 */
package in.gov.valberio.mAadhaarPlus.beans;

/**
 * A top-level class, unlike the inner payload classes, so it can be created without an enclosing
 * object.
 */
public class Configuration extends BaseResponseData {
    /**
     * All are long primitives that default to 0 when never set, so a missing value reads as 0
     * rather than as absent. Units are not fixed in this class.
     */
    private long apiVersion, appVersionCode, bioLockTimeout, fileVersion, maxAuthNotificationCount, maxAuthNotificationDuration, maxProfile, refreshInterval;
    /**
     * Null until set.
     */
    private String smsSender;

    /**
     * Explicit no-argument constructor; every field keeps its default value.
     */
    public Configuration() {
    }

    public long getApiVersion() {
        return apiVersion;
    }

    public long getAppVersionCode() {
        return appVersionCode;
    }

    public long getBioLockTimeout() {
        return bioLockTimeout;
    }

    public long getFileVersion() {
        return fileVersion;
    }

    public long getMaxAuthNotificationCount() {
        return maxAuthNotificationCount;
    }

    public long getMaxAuthNotificationDuration() {
        return maxAuthNotificationDuration;
    }

    public long getMaxProfile() {
        return maxProfile;
    }

    public long getRefreshInterval() {
        return refreshInterval;
    }

    public String getSmsSender() {
        return smsSender;
    }

    public void setApiVersion(long apiVersion) {
        this.apiVersion = apiVersion;
    }

    public void setAppVersionCode(long appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public void setBioLockTimeout(long bioLockTimeout) {
        this.bioLockTimeout = bioLockTimeout;
    }

    public void setFileVersion(long fileVersion) {
        this.fileVersion = fileVersion;
    }

    public void setMaxAuthNotificationCount(long maxAuthNotificationCount) {
        this.maxAuthNotificationCount = maxAuthNotificationCount;
    }

    public void setMaxAuthNotificationDuration(long maxAuthNotificationDuration) {
        this.maxAuthNotificationDuration = maxAuthNotificationDuration;
    }

    public void setMaxProfile(long maxProfile) {
        this.maxProfile = maxProfile;
    }

    public void setRefreshInterval(long refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public void setSmsSender(String smsSender) {
        this.smsSender = smsSender;
    }

}
