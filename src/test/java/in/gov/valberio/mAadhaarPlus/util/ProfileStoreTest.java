/*
 * Checks ProfileStore and ActivationStore under Robolectric. Stored values survive a reset of the
 * test app, and deleting a profile or clearing an activation removes only that UID's entries.
 * Password settings read back in the form the screens compare. Unreadable eKYC data is dropped
 * from the profile list, and the biometric-lock hint shows once per UID.
 */
package in.gov.valberio.mAadhaarPlus.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import in.gov.valberio.mAadhaarPlus.BaseApplication;
import in.gov.valberio.mAadhaarPlus.TestApp;
import in.gov.valberio.mAadhaarPlus.beans.ProfileResponse;
import in.gov.valberio.mAadhaarPlus.beans.ResidentProfile;
import in.gov.valberio.mAadhaarPlus.util.store.ActivationStore;

@RunWith(RobolectricTestRunner.class)
public class ProfileStoreTest {

    private BaseApplication app;

    @Before
    public void setUp() throws Exception {
        app = TestApp.reset();
    }

    /**
     * Builds stored profile data with eKYC from TestApp for the given UID and name, and an sskey
     * derived from the UID so each profile's key can be told apart.
     */
    private static ProfileResponse.ProfileResponseData data(String uid, String name) {
        // ProfileResponseData is an inner class, so it needs an enclosing ProfileResponse
        // instance.
        ProfileResponse.ProfileResponseData data = new ProfileResponse().new ProfileResponseData();
        data.setEkycData(TestApp.ekyc(uid, name));
        data.setSskey("sskey-" + uid);
        return data;
    }

    @Test
    public void applicationStartsItsStoresAndTheyKeepStateAcrossARestart() throws Exception {
        ActivationStore.getInstance().put("999941057058_activated", "yes");
        ActivationStore.getInstance().put("pref_key_otp_code", "123456");
        ProfileStore.getInstance().setProfileData("999941057058", data("999941057058", "Asha Rao"));
        ProfileStore.getInstance().setProfileData("888841057058", data("888841057058", "Ravi Kumar"));

        // ActivationStore is initialised again before the reset, so the reads after the reset show
        // only what was kept.
        ActivationStore.init(app, "BaseApplication");
        TestApp.reset();
        assertEquals("yes", ActivationStore.getInstance().get("999941057058_activated", null));
        List<ResidentProfile> profiles = ProfileStore.getInstance().getResidentProfiles();
        // The count comes back as a string; profiles come back in the order stored, with fields
        // such as the district read from the eKYC data.
        assertEquals("2", ProfileStore.getInstance().getProfileCount());
        assertEquals("Asha Rao", profiles.get(0).getName());
        assertEquals("sskey-999941057058", profiles.get(0).getSskey());
        assertEquals("Pune", profiles.get(0).getDistrictName());
        assertEquals("Ravi Kumar", profiles.get(1).getName());

        // Clearing one UID's activation removes its _activated entry but leaves shared keys such
        // as the OTP code.
        ActivationStore.getInstance().clearActivation("999941057058");
        ProfileStore.getInstance().deleteResidentProfile("999941057058");
        assertNull(ActivationStore.getInstance().get("999941057058_activated", null));
        assertEquals("123456", ActivationStore.getInstance().get("pref_key_otp_code", null));
        assertEquals(1, ProfileStore.getInstance().getResidentProfiles().size());
        assertNull(ProfileStore.getInstance().getProfileData("999941057058"));
    }

    @Test
    public void passwordValuesReadBackAsTheScreensCompareThem() {
        ProfileStore store = ProfileStore.getInstance();
        // Attempt counts are strings holding integers; a fresh store starts at 0 with a positive
        // maximum.
        assertEquals(0, Integer.parseInt(store.getPasswordAttemptCount()));
        assertTrue(Integer.parseInt(store.getMaxPasswordAttempts()) > 0);
        store.setPasswordAttemptCount("3");
        assertEquals("3", store.getPasswordAttemptCount());

        String key = "settings__key__ask_password";
        // The setting stores the hash of the value given, so turning it on means storing the
        // preference key, and any other value, such as No, reads back as not on.
        store.setAskPasswordSetting(key);
        assertEquals(AppUtils.hash(key), store.getAskPasswordSetting());
        store.setAskPasswordSetting("No");
        assertNotEquals(AppUtils.hash(key), store.getAskPasswordSetting());
    }

    @Test
    public void unreadableProfileDataIsLeftOutAndBioHintShowsOnce() {
        ProfileResponse.ProfileResponseData broken = data("777741057058", "X");
        // Replaced with text the eKYC reader cannot parse, so the profile list leaves this profile
        // out instead of failing.
        broken.setEkycData("bm90IHhtbA==");
        ProfileStore.getInstance().setProfileData("777741057058", broken);
        assertTrue(ProfileStore.getInstance().getResidentProfiles().isEmpty());

        // The first call returns true and records the showing; later calls for the same UID return
        // false.
        assertTrue(ProfileStore.getInstance().shouldShowBioLockHint("777741057058"));
        assertFalse(ProfileStore.getInstance().shouldShowBioLockHint("777741057058"));
    }
}
