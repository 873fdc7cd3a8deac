/*
 * Sends API requests through ApiClient to the local AppServer and checks the status codes that
 * come back. call blocks on the main looper until one of the callbacks has filled a one-slot
 * array. attest asks for a nonce for a named action and joins it with a SafetyNet JWS for that
 * nonce as "nonce::jws". The tests use these to request OTPs, create a profile and fetch it, and
 * they show that attestations are single-use and bound to their nonce.
 */
package in.gov.valberio.mAadhaarPlus.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.safetynet.SafetyNet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import in.gov.valberio.mAadhaarPlus.BaseApplication;
import in.gov.valberio.mAadhaarPlus.TestApp;
import in.gov.valberio.mAadhaarPlus.api.BaseRequest;
import in.gov.valberio.mAadhaarPlus.api.request.AttestationFetchRequest;
import in.gov.valberio.mAadhaarPlus.api.request.AttestedOtpRequest;
import in.gov.valberio.mAadhaarPlus.api.request.CreateProfileRequest;
import in.gov.valberio.mAadhaarPlus.api.request.ProfileRequest;
import in.gov.valberio.mAadhaarPlus.beans.BaseModel;
import in.gov.valberio.mAadhaarPlus.beans.NounceResponse;
import in.gov.valberio.mAadhaarPlus.beans.ProfileResponse;
import in.gov.valberio.mAadhaarPlus.callback.ApiCallback;
import in.gov.valberio.mAadhaarPlus.util.ProfileStore;
import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private static final String UID = "777741057058";
    private static final String PHONE = "9988776655";
    private BaseApplication app;
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        app = TestApp.reset();
        server = AppServer.start();
    }

    /**
     * Sends the request and waits for what the client hands on: the reply bean on success or on an
     * API error status.
     */
    public static BaseModel call(BaseRequest request) throws Exception {
        // A one-element array is used because the anonymous callbacks can capture only effectively
        // final locals, while the slot inside stays writable.
        final BaseModel[] result = new BaseModel[1];
        new ApiClient(RuntimeEnvironment.getApplication()).send(request, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                result[0] = (BaseModel) response;
            }
        }, new ApiCallback() {
            @Override
            public void onApiError(BaseModel model) {
                result[0] = model;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A transport error throws on the main looper while await is idling, so the test
                // fails instead of waiting out the timeout.
                throw new AssertionError(error);
            }
        });
        // This waits for the ten-second default. A reply that never arrives makes await throw
        // "timed out".
        TestApp.await(() -> result[0] != null);
        return result[0];
    }

    /**
     * The chain every action runs: a nonce for the action, then its SafetyNet attestation.
     */
    public static String attest(String uid, String action) throws Exception {
        // The cast assumes the nonce request succeeded; a reply bean of another type throws
        // ClassCastException.
        String nonce = ((NounceResponse) call(new ProfileRequest(uid, action))).getResponseData().getNonce();
        // Tests that pull the nonce back out split the pair at the first "::".
        return nonce + "::" + SafetyNet.getClient(RuntimeEnvironment.getApplication()).attest(nonce.getBytes(), "key").getResult().getJwsResult();
    }

    /**
     * Attests against this class's own UID.
     */
    private static String attest(String action) throws Exception {
        return attest(UID, action);
    }

    private String otpBySms() throws Exception {
        assertEquals("200", call(new AttestedOtpRequest(UID, attest("REQ_OTP"))).getStatusCode());
        String sms = server.lastSms(PHONE);
        assertNotNull(sms);
        // The replacement reduces the SMS to its code only when its first run of digits is six
        // long. For example, "482913 is your code" gives "482913".
        return sms.replaceAll("\\D*(\\d{6}).*", "$1");
    }

    @Test
    public void otpRoundTripThenCreateProfileStoresIt() throws Exception {
        String otp = otpBySms();
        assertEquals(6, otp.length());

        // The deliberately wrong OTP is chosen so that it can never equal the real one: "111111"
        // if the real code is "000000", otherwise "000000".
        BaseModel wrong = call(new CreateProfileRequest(UID, otp.equals("000000") ? "111111" : "000000", attest("CRE_PRO")));
        assertEquals("512", wrong.getStatusCode());
        // A create that fails with 512 leaves the local profile list empty.
        assertTrue(ProfileStore.getInstance().getResidentProfiles().isEmpty());

        BaseModel created = call(new CreateProfileRequest(UID, otp, attest("CRE_PRO")));
        assertTrue(created instanceof ProfileResponse);
        assertEquals("200", created.getStatusCode());
        assertEquals("Meena Devi", ProfileStore.getInstance().getResidentProfiles().get(0).getName());
        // The sskey saved with the profile must match the fixed value that the server hands out.
        assertEquals("MFRGGZDFMZTWQ2LKNNWG23TPOBYXE43U", ProfileStore.getInstance().getProfileData(UID).getSskey());

        // A second create for a UID that already has a profile, even with a fresh OTP, is answered
        // with 721.
        assertEquals("721", call(new CreateProfileRequest(UID, otpBySms(), attest("CRE_PRO"))).getStatusCode());
        assertEquals("200", call(new AttestationFetchRequest(UID, attest("GET_PRF"))).getStatusCode());
        // The fetch writes the server's lock setting for the UID into ProfileStore, and here it is
        // expected to be on.
        assertTrue(ProfileStore.getInstance().getBiometricSettings(UID).isEnableBiometricsLock());
        server.nativeApi.activateElsewhere(UID);
        // Once the profile has been activated elsewhere, the same fetch returns 723.
        assertEquals("723", call(new AttestationFetchRequest(UID, attest("GET_PRF"))).getStatusCode());
    }

    @Test
    public void unknownUsedOrForgedAttestationIsRefused() throws Exception {
        // The JWS is genuine but signs a nonce the server never issued, so the pair is refused
        // with 308.
        String jws = SafetyNet.getClient(app).attest("made-up".getBytes(), "key").getResult().getJwsResult();
        assertEquals("308", call(new AttestedOtpRequest(UID, "made-up::" + jws)).getStatusCode());

        String attestation = attest("REQ_OTP");
        assertEquals("200", call(new AttestedOtpRequest(UID, attestation)).getStatusCode());
        // Sending an attestation a second time gives 308, so each attestation can be used only
        // once.
        assertEquals("308", call(new AttestedOtpRequest(UID, attestation)).getStatusCode());

        String other = attest("REQ_OTP");
        String nonce = other.substring(0, other.indexOf("::"));
        // A nonce the server did issue, paired with a JWS made for a different nonce, is also
        // refused with 308.
        assertEquals("308", call(new AttestedOtpRequest(UID, nonce + "::" + jws)).getStatusCode());
        // After these refusals a new OTP can still be requested and arrives by SMS.
        assertFalse(otpBySms().isEmpty());
    }
}
