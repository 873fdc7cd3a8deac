/*
 * Holds an unlock flag and a lock timeout, with plain accessors.
 */
package in.gov.valberio.mAadhaarPlus.beans;

public class BiometricUnlock extends BaseModel {

    /**
     * Long with no unit fixed in this class; Configuration has a field of the same name.
     */
    private long bioLockTimeout;
    private boolean unlockBiometrics;

    public long getBioLockTimeout() {
        return bioLockTimeout;
    }

    public boolean isUnlockBiometrics() {
        return unlockBiometrics;
    }

    public void setBioLockTimeout(long bioLockTimeout) {
        this.bioLockTimeout = bioLockTimeout;
    }

    public void setUnlockBiometrics(boolean unlockBiometrics) {
        this.unlockBiometrics = unlockBiometrics;
    }
}
