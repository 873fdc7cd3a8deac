/*
 * Shows a biometric lock checkbox for one resident profile and syncs it with the server through
 * attested request rounds. Each action (initial fetch, lock confirmation, OTP submission) sets one
 * pending flag and asks the server for a nonce. The nonce goes to SafetyNet attestation, and the
 * success listener reads the flag to send the matching follow-up request carrying nonce and JWS.
 * Changing the lock takes two rounds: the first ends in an OTP dialog, the second sends OTP plus
 * settings and closes the activity. onStart uses the flags to restart a round cut off while
 * stopped.
 */
package in.gov.valberio.mAadhaarPlus.ui.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import in.gov.valberio.mAadhaarPlus.R;
import in.gov.valberio.mAadhaarPlus.api.request.AttestationFetchRequest;
import in.gov.valberio.mAadhaarPlus.api.request.AttestedOtpRequest;
import in.gov.valberio.mAadhaarPlus.api.request.BioSettingsUpdateRequest;
import in.gov.valberio.mAadhaarPlus.api.request.ProfileRequest;
import in.gov.valberio.mAadhaarPlus.api.BaseRequest;
import in.gov.valberio.mAadhaarPlus.beans.BaseModel;
import in.gov.valberio.mAadhaarPlus.beans.BiometricSettingResponse;
import in.gov.valberio.mAadhaarPlus.beans.BiometricSettings;
import in.gov.valberio.mAadhaarPlus.beans.NounceResponse;
import in.gov.valberio.mAadhaarPlus.beans.ResidentProfile;
import in.gov.valberio.mAadhaarPlus.config.AppConfig;
import in.gov.valberio.mAadhaarPlus.network.ApiClient;
import in.gov.valberio.mAadhaarPlus.callback.ApiCallback;
import in.gov.valberio.mAadhaarPlus.callback.DialogCallback;
import in.gov.valberio.mAadhaarPlus.util.AppUtils;
import in.gov.valberio.mAadhaarPlus.util.ProfileStore;
import in.gov.valberio.mAadhaarPlus.util.store.ActivationStore;
import in.gov.valberio.mAadhaarPlus.ui.activity.BaseActivity;

public class BioPreferenceFragment extends PreferenceFragment implements
        Preference.OnPreferenceChangeListener {

    //Variables
    private static String TAG = "BioPreferenceFragment";
    /**
     * Read from the arguments in onCreate; its uid keys every store lookup and every server
     * request on this screen.
     */
    private ResidentProfile residentProfile;
    /**
     * Last raw value passed to onPreferenceChange.
     */
    private Boolean enableBioLock;
    /**
     * Settings sent with the OTP update; replaced by initPreferences and by every checkbox change,
     * and read by showDialog for the dialog's current lock state.
     */
    private BiometricSettings settings;
    /**
     * Holds whichever dialog was shown last (lock confirmation or OTP entry), so each callback can
     * dismiss it.
     */
    private AlertDialog dialog;
    /**
     * This screen's own progress dialog, made in onViewCreated.
     */
    public ProgressDialog progressDialog;
    /**
     * Static, so shared by all instances; true while the checkbox differs from the stored lock
     * value, which stops a fetch result from overwriting the user's choice. initPreferences resets
     * it.
     */
    public static boolean lockChanged;
    /**
     * Each request starter sets exactly one of the first three flags and clears the other two, so
     * at most one is true; attestationSuccessListener and onStart pick the next step from it.
     * awaitingResponse is true only between showing the progress dialog and the attestation or
     * nonce outcome.
     */
    boolean updatePending = false, otpUpdatePending = false, fetchPending = false, awaitingResponse = false;
    private String attestationJws;
    /**
     * enteredOtp is what the user typed and is kept for onStart to resend; otpValue is what the
     * update request sends; nonce is from the latest nonce response.
     */
    String enteredOtp, otpValue, nonce;

    private void initPreferences(View view) {
        lockChanged = false;
        CheckBoxPreference prefEnableBioLock =
                (CheckBoxPreference) findPreference(getString(R.string.biometric__key__enable_bio_lock));

        prefEnableBioLock.setOnPreferenceChangeListener(this);

        BiometricSettings biometricSettings = ProfileStore.getInstance().getBiometricSettings(residentProfile.getUid());
        BiometricSettings newBiometricSettings = new BiometricSettings();
        // The box shows locked only when the stored lock is on and there is no active unlock; for
        // example lock on, unlock status true and unlock active gives false, while lock on with
        // unlock status false gives true.
        boolean locked = biometricSettings.isEnableBiometricsLock()
                && (!biometricSettings.isBoiUnlockStatus() || !ProfileStore.getInstance().isBioUnlockActive(residentProfile.getUid()));
        prefEnableBioLock.setChecked(locked);
        newBiometricSettings.setEnableBiometricsLock(locked);
        // Replaces the settings with a fresh object carrying only the lock flag, so a later update
        // sends just that value.
        setSettings(newBiometricSettings);

    }

    /**
     * Runs on the UI thread and starts attestation with the nonce's bytes in the platform default
     * charset.
     */
    private void requestAttestation(NounceResponse response) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (response != null) {
                    // A null nonce ends the flow with the nonce failure message.
                    nonce = response.getResponseData().getNonce();
                    if (nonce != null) {
                        // The listeners are scoped to the activity, so the Tasks API drops them
                        // when the activity stops; a result arriving then is lost, which is what
                        // the awaitingResponse retry in onStart covers.
                        SafetyNet.getClient(getActivity())
                                .attest(nonce.getBytes(), "YOUR_SAFETYNET_API_KEY")
                                .addOnSuccessListener(getActivity(), attestationSuccessListener)
                                .addOnFailureListener(getActivity(), attestationFailureListener);
                    } else {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        awaitingResponse = false;
                        ((BaseActivity) getActivity()).showToast(getString(R.string.nonce_failed));
                    }
                }
            }
        });
    }

    /**
     * Deletes the local profile, tells the user, sends a local broadcast so any receiver for that
     * action can refresh its profile data, and closes the activity.
     */
    private void handleProfileActivatedOnOtherDevice() {
        ProfileStore.getInstance().deleteResidentProfile(residentProfile.getUid());
        AppUtils.showToast(getString(R.string.alert__lbl__please_verify_this_profile_activated_on_other_device));
        Intent intent = new Intent("broad_cast_action_update_profile");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        getActivity().finish();
    }

    //Listeners
    private DialogCallback bioLockDialogListener = new DialogCallback() {
        @Override
        public void onCancel(View.OnClickListener listener) {
            if (dialog != null)
                dialog.dismiss();
        }

        // Keeps the OTP in enteredOtp before validating so onStart can resend the same value if
        // the round is interrupted.
        @Override
        public void onSubmit(View.OnClickListener listener, String otp) {
            if (dialog != null)
                dialog.dismiss();
            enteredOtp = otp;
            // An OTP that fails validation is not sent; the user is told so.
            if (AppUtils.isValidOtp(enteredOtp))
                updateProfileWithOtp(residentProfile.getUid(), enteredOtp);
            else
                AppUtils.showAlert(getString(R.string.alert_lbl_invalid_otp));

        }
    };

    /**
     * Submit on the lock confirmation dialog starts round one: with only updatePending set, the
     * attestation result leads to an attested OTP request. Cancel leaves all state untouched.
     */
    private DialogCallback profileUpdateDialogListener = new DialogCallback() {
        @Override
        public void onSubmit(View.OnClickListener listener, String input) {
            if (dialog != null)
                dialog.dismiss();
            updatePending = true;
            otpUpdatePending = false;
            fetchPending = false;
            BaseRequest request = new ProfileRequest(residentProfile.getUid(), "UPD_PRF");
            new ApiClient(getActivity()).send(request, nonceResponseListener, nonceErrorListener);
        }

        @Override
        public void onCancel(View.OnClickListener listener) {
        }
    };

    /**
     * Final step of round two: records the unlock state from the server's settings, then closes
     * the activity.
     */
    private Response.Listener settingsUpdateListener = new Response.Listener() {

        @Override
        public void onResponse(Object response) {
            if (response != null) {
                BiometricSettingResponse biometricSettingResponse = (BiometricSettingResponse) response;
                BiometricSettings biometricSettings = biometricSettingResponse.getResponseData().getResidentPrefs();
                if (biometricSettings != null) {
                    // The stored unlock flag is the inverse of the returned lock, e.g. lock true
                    // stores unlocked false.
                    if (biometricSettings.isEnableBiometricsLock())
                        ProfileStore.getInstance().setBioUnlocked(residentProfile.getUid(), false);
                    else
                        ProfileStore.getInstance().setBioUnlocked(residentProfile.getUid(), true);

                }
                ((BaseActivity) getActivity()).showToast(
                        getString(R.string.biometric__settings_updated_successfully)
                );
                // Reached whenever the response is non-null, even if the settings inside were null
                // and nothing was stored.
                getActivity().finish();
            }
        }
    };

    private Response.Listener fetchResponseListener = new Response.Listener() {

        @Override
        public void onResponse(Object response) {
            // The client has stored the server's settings; the box shows them unless the user has
            // changed it meanwhile.
            if (response != null && getView() != null && !lockChanged)
                initPreferences(getView());
        }
    };

    /**
     * Success of the attested OTP request opens the OTP entry dialog, whose submit leads to
     * updateProfileWithOtp.
     */
    private Response.Listener attestDialogListener = new Response.Listener() {

        @Override
        public void onResponse(Object response) {
            if (response != null) {
                dialog = AppUtils.showOtpDialog(getActivity(), bioLockDialogListener);
            }

        }
    };

    /**
     * Shared by the settings update and the attested fetch, so a failed fetch also shows the
     * update failure message.
     */
    private ApiCallback settingsErrorListener = new ApiCallback() {
        @Override
        public void onErrorResponse(VolleyError error) {
            ((BaseActivity) getActivity()).showToast(
                    getString(R.string.alert__lbl__failed_to_update_settings)
            );
        }

        @Override
        public void onApiError(BaseModel model) {
            if (model.getStatusCode().equals("723")) {
                // The activation record is removed before the profile is deleted and the activity
                // closed.
                ActivationStore.getInstance().remove(residentProfile.getUid());
                handleProfileActivatedOnOtherDevice();
            } else if (model.getStatusCode().equals("308")) {
                AppUtils.showToast(getString(R.string.toast_lbl_invalid_apk_name));
            } else {
                ((BaseActivity) getActivity()).showToast(
                        getString(R.string.alert__lbl__failed_to_update_settings)
                );
            }
        }
    };

    /**
     * Clears awaitingResponse so onStart will not retry a round whose nonce request failed;
     * transport errors give no message.
     */
    private ApiCallback nonceErrorListener = new ApiCallback() {
        @Override
        public void onErrorResponse(VolleyError error) {
            awaitingResponse = false;
        }

        @Override
        public void onApiError(BaseModel model) {
            awaitingResponse = false;
            if (model.getStatusCode().equals("308")) {
                AppUtils.showToast(getString(R.string.toast_lbl_invalid_apk_name));
            } else {
                ((BaseActivity) getActivity()).showToast(
                        getString(R.string.nonce_failed)
                );
            }
        }
    };

    /**
     * Errors from the attested OTP request of round one.
     */
    private ApiCallback otpErrorListener = new ApiCallback() {
        @Override
        public void onErrorResponse(VolleyError error) {
            AppUtils.showToast(getString(R.string.toast__lbl__failed_to_get_otp));
        }

        @Override
        public void onApiError(BaseModel model) {
            String msg;
            // Only the listed codes close the screen after their toast; 308 and unknown codes keep
            // it open. When AppConfig.DEBUG is set, the code is appended, e.g.
            // "...(21)".
            if (model.getStatusCode().equals("21")) {
                msg = AppConfig.DEBUG ? (getString(
                        R.string.toast__lbl__this_device_is_not_authorized_to_use_this_app) + "(21)")
                        : getString(
                        R.string.toast__lbl__this_device_is_not_authorized_to_use_this_app);
            } else if (model.getStatusCode().equals("M103-1")
                    || model.getStatusCode().equals("M103-2")
                    || model.getStatusCode().equals("M103-3")
                    || model.getStatusCode().equals("M103-4")
                    || model.getStatusCode().equals("M103-5")
                    || model.getStatusCode().equals("M103-6")
                    || model.getStatusCode().equals("M103-7")) {
                // All seven M103 codes share this message and, unlike the numeric codes, get no
                // code suffix even in debug.
                msg = getString(R.string.alert_lbl_otp_not_sent);
            } else if (model.getStatusCode().equals("102")) {
                msg = AppConfig.DEBUG ? (getString(R.string.alert_lbl_mobile_not_verified) + "(102)")
                        : getString(R.string.alert_lbl_mobile_not_verified);
            } else if (model.getStatusCode().equals("103")) {
                msg = AppConfig.DEBUG ? (getString(R.string.alert_lbl_mobile_not_verified) + "(103)")
                        : getString(R.string.alert_lbl_mobile_not_verified);
            } else if (model.getStatusCode().equals("105")) {
                msg = AppConfig.DEBUG ? (getString(R.string.alert_lbl_invalid_device) + "(105)")
                        : getString(R.string.alert_lbl_invalid_device);
            } else if (model.getStatusCode().equals("106")) {
                msg = AppConfig.DEBUG ? (getString(R.string.alert_lbl_invalid_mobile_number) + "(106)")
                        : getString(R.string.alert_lbl_invalid_mobile_number);
            } else if (model.getStatusCode().equals("308")) {
                AppUtils.showToast(getString(R.string.toast_lbl_invalid_apk_name));
                return;
            } else {
                AppUtils.showToast(getString(R.string.toast__lbl__failed_to_get_otp));
                return;
            }
            AppUtils.showToast(msg);
            getActivity().finish();
        }
    };

    /**
     * Fills the shared OTP field from a local broadcast carrying an SMS code; empty codes are
     * ignored.
     */
    private BroadcastReceiver smsOtpReceiver =
            new BroadcastReceiver() {
                public void onReceive(final Context context, final Intent intent) {
                    if (intent != null) {
                        if (intent.getAction() == null)
                            return;
                        if (intent.getAction().equalsIgnoreCase("broad_cast_receiver_sms_otp_code")) {
                            String otpCodeStr = intent.getStringExtra("bundle_key_sms_otp_code");
                            if (!TextUtils.isEmpty(otpCodeStr)) {
                                try {
                                    // Any exception while filling the field is only logged.
                                    AppUtils.setText(AppUtils.otpField, otpCodeStr);
                                } catch (Exception e) {
                                    Log.e(TAG, "exception::" + e.getMessage());
                                }
                            }
                        }
                    }
                }
            };

    /**
     * Shows the progress dialog as non-cancelable before attestation; awaitingResponse is set only
     * when the dialog exists, so before onViewCreated no retry is armed.
     */
    private Response.Listener nonceResponseListener = new Response.Listener() {

        @Override
        public void onResponse(Object response) {
            if (response != null) {
                if (progressDialog != null) {
                    progressDialog.show();
                    awaitingResponse = true;
                    progressDialog.setCancelable(false);
                }

                requestAttestation((NounceResponse) response);
            }

        }
    };

    /**
     * Final step of every round's attestation: picks the follow-up request from the pending flag.
     */
    private OnSuccessListener<SafetyNetApi.AttestationResponse> attestationSuccessListener = new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
        @Override
        public void onSuccess(SafetyNetApi.AttestationResponse attestationResponse) {
            // Indicates communication with the service was successful.

            attestationJws = attestationResponse.getJwsResult();
            if (progressDialog != null)
                progressDialog.dismiss();
            awaitingResponse = false;

            BaseRequest request;
            ApiClient client;
            Response.Listener listener;
            ApiCallback callback;
            if (updatePending) {
                // The nonce and JWS travel joined with "::", the same format in all three
                // branches.
                request = new AttestedOtpRequest(residentProfile.getUid(), nonce + "::" + attestationJws);
                client = new ApiClient(getActivity());
                listener = attestDialogListener;
                callback = otpErrorListener;
            } else if (otpUpdatePending) {
                // Sends the OTP captured in updateProfileWithOtp and the settings last set by the
                // checkbox.
                request = new BioSettingsUpdateRequest(residentProfile.getUid(),
                        otpValue, settings, nonce + "::" + attestationJws);
                client = new ApiClient(getActivity());
                listener = settingsUpdateListener;
                callback = settingsErrorListener;
            } else if (fetchPending) {
                request = new AttestationFetchRequest(residentProfile.getUid(), nonce + "::" + attestationJws);
                client = new ApiClient(getActivity());
                listener = fetchResponseListener;
                callback = settingsErrorListener;
            } else {
                // With no flag set, the attestation result is discarded.
                return;
            }

            client.send(request, listener, callback);
        }
    };

    /**
     * Leaves the pending flag set but clears awaitingResponse, so the round is neither resumed in
     * onStart nor retried; the user must act again.
     */
    private OnFailureListener attestationFailureListener = new OnFailureListener() {
        @Override
        public void onFailure(Exception e) {
            String message = "ERROR! ";
            attestationJws = null;
            if (progressDialog != null)
                progressDialog.dismiss();
            awaitingResponse = false;
            if (e instanceof ApiException) {
                // An error with the Google Play Services API contains some
                // additional details.
                ApiException apiException = (ApiException) e;
                Log.e(TAG, "Error: "
                        + CommonStatusCodes.getStatusCodeString(apiException.getStatusCode())
                        + ": " + apiException.getStatusMessage());
            } else {
                // A different, unknown type of error occurred.
                Log.e(TAG, message + e.getMessage());
            }
            AppUtils.showAlert(getString(R.string.toast_safetynet_failure));
        }
    };

    /**
     * Needs settings to be non-null, which holds once initPreferences has run in onViewCreated.
     */
    public void showDialog() {
        dialog = AppUtils.showBioLockDialog(
                getActivity(), profileUpdateDialogListener, settings.isEnableBiometricsLock()
        );
    }

    public void setSettings(BiometricSettings settings) {
        this.settings = settings;
    }

    /**
     * Starts round two: asks for a nonce with the same request type as round one, but with
     * otpUpdatePending set so attestation leads to the settings update.
     */
    public void updateProfileWithOtp(String uid, String otp) {
        otpValue = otp;
        updatePending = false;
        otpUpdatePending = true;
        fetchPending = false;
        BaseRequest request = new ProfileRequest(uid, "UPD_PRF");
        new ApiClient(getActivity()).send(request, nonceResponseListener, nonceErrorListener);
    }

    /**
     * Starts the attested fetch; its result re-runs initPreferences unless the user has changed
     * the box.
     */
    private void fetchProfile() {
        updatePending = false;
        otpUpdatePending = false;
        fetchPending = true;
        BaseRequest request = new ProfileRequest(residentProfile.getUid(), "GET_PRF");
        new ApiClient(getActivity()).send(request, nonceResponseListener, nonceErrorListener);
    }

    //Framework Methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_biometric);
        // Requires arguments holding the profile, as getArguments is used without a null check.
        residentProfile = (ResidentProfile)
                getArguments().getSerializable("bundle_key_resident_data");
    }

    @Override
    public void onDestroyView() {
        // Unregisters again, matching onStop, so the receiver is gone once the view is.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(smsOtpReceiver);
        super.onDestroyView();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        enableBioLock = (Boolean) newValue;
        String key = preference.getKey();
        BiometricSettings settings = new BiometricSettings();

        if (settings != null) {
            if (key.equalsIgnoreCase(getString(R.string.biometric__key__enable_bio_lock))) {
                BiometricSettings biometricSettings =
                        ProfileStore.getInstance().getBiometricSettings(residentProfile.getUid());
                // Compares against the stored value, e.g. stored true and new false sets
                // lockChanged true; switching back to true clears it.
                lockChanged = enableBioLock != biometricSettings.isEnableBiometricsLock();
                settings.setEnableBiometricsLock(enableBioLock);
            }
        } else {
            settings.setEnableBiometricsLock(false);
        }
        setSettings(settings);
        // Returning true lets the checkbox take the new value.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter =
                new IntentFilter("broad_cast_receiver_sms_otp_code");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(smsOtpReceiver, intentFilter);
        // Set only when a round was cut off between the progress dialog and its outcome, e.g.
        // because the activity stopped and dropped the attestation listeners.
        if (awaitingResponse) {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            BaseRequest request;

            if (updatePending) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // The flags stay as they were, so the restarted nonce request resumes round one.
                request = new ProfileRequest(residentProfile.getUid(), "UPD_PRF");
                new ApiClient(getActivity()).send(request, nonceResponseListener, nonceErrorListener);
            }

            if (otpUpdatePending) {
                // Resends the OTP the user typed earlier; updateProfileWithOtp resets the flags
                // itself.
                updateProfileWithOtp(residentProfile.getUid(), enteredOtp);
            }

            if (fetchPending) {
                fetchProfile();
            }

            // Cleared here; nonceResponseListener sets it again once the restarted nonce arrives.
            awaitingResponse = false;
        }
    }

    @Override
    public void onStop() {
        // onStart registers the receiver again.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(smsOtpReceiver);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created before fetchProfile so nonceResponseListener can show it for the first round.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("mAadhaar");
        progressDialog.setMessage("Loading...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        initPreferences(view);
        // Starts an attested fetch each time the view is created, after initPreferences has shown
        // the stored value.
        fetchProfile();
    }
}
