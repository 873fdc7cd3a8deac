package in.gov.valberio.mAadhaarPlus.service;

import android.app.Application;

import in.gov.valberio.mAadhaarPlus.beans.ResidentProfile;
import in.gov.valberio.mAadhaarPlus.util.AppUtils;
import in.gov.valberio.mAadhaarPlus.util.ProfileStore;

/**
 * Starts the app's services once the stores are ready: the unlock countdowns of the profiles
 * whose biometrics are still temporarily unlocked resume.
 */
public class ServiceInitializer {

    public static void init(Application application) {
        // The context is set before any unlock timer is started.
        AppUtils.updateContext(application);
        // Runs once for each stored profile, whether its biometrics are unlocked or not.
        for (ResidentProfile profile : ProfileStore.getInstance().getResidentProfiles()) {
            AppUtils.startBioUnlockTimer(profile.getUid(), true,
                    ProfileStore.getInstance().getBiometricSettings(profile.getUid()).isUnlockBiometrics());
        }
    }
}
