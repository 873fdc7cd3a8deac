/*
 * Lets the user confirm a six-digit OTP for the resident's UID and then generate or retrieve a VID
 * through a three-step chain. First a ProfileRequest fetches a server nonce. Then SafetyNet
 * attests that nonce, and finally an attested request carrying "nonce::jws" is sent. requestOtp,
 * requestVid and requestRetrieveVid each set exactly one of three flags and store their inputs in
 * fields, and attestationListener reads those flags and fields to pick the final request and its
 * error callback. While attestation runs, isRequestPending is true, and onStart re-issues the
 * flagged request if the screen stopped before attestation finished. A local broadcast receiver
 * puts SMS codes into the OTP field, and a returned VID opens VIDShowFragment.
 */
package in.gov.valberio.mAadhaarPlus.ui.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import in.gov.valberio.mAadhaarPlus.BaseApplication;
import in.gov.valberio.mAadhaarPlus.R;
import in.gov.valberio.mAadhaarPlus.api.request.AttestedOtpRequest;
import in.gov.valberio.mAadhaarPlus.api.request.AttestedVidRequest;
import in.gov.valberio.mAadhaarPlus.api.request.ProfileRequest;
import in.gov.valberio.mAadhaarPlus.beans.BaseModel;
import in.gov.valberio.mAadhaarPlus.beans.NounceResponse;
import in.gov.valberio.mAadhaarPlus.beans.ResidentProfile;
import in.gov.valberio.mAadhaarPlus.beans.VidResponse;
import in.gov.valberio.mAadhaarPlus.network.ApiClient;
import in.gov.valberio.mAadhaarPlus.callback.ApiCallback;
import in.gov.valberio.mAadhaarPlus.util.AppUtils;
import in.gov.valberio.mAadhaarPlus.ui.activity.BaseActivity;

public class VIDGenerateFragment extends BaseFragment {
    private static String logTag = "VIDGenerateFragment";
    /**
     * This fragment's own dialog; onViewCreated makes it each time the view is created.
     */
    public ProgressDialog progressDialog;
    Button retrieveButton;
    Button generateButton;
    /**
     * Read from the resident profile in bindViews; the OTP request and every attested request use
     * it, while requestUid only feeds the nonce request.
     */
    String uid;
    Button retryOtpButton;
    TextView resendOtpNote;
    private ResidentProfile residentProfile;
    /**
     * Set by the attestation listeners: the JWS string on success and null on failure. It is
     * appended after the nonce and "::" to form the attestation string that the final requests
     * carry.
     */
    private String jwsResult;
    /**
     * Stored from the nonce response just before attestation, so the value that is attested is the
     * same one sent alongside the JWS; each new nonce response overwrites it.
     */
    private String nonce;
    /**
     * "0" when the Generate button is used and "1" when the Retrieve button is used; it is passed
     * unchanged into AttestedVidRequest.
     */
    private String vidType;
    /**
     * The OTP text captured when Generate or Retrieve was tapped, kept until attestation succeeds
     * and the VID request is built.
     */
    private String otp;
    private String requestUid;
    /**
     * After any of the three request methods runs, exactly one of these flags is true and the
     * other two are false; all three start false.
     */
    boolean isVidRequest;
    boolean isOtpRequest;
    boolean isRetrieveRequest;
    private EditText otpEditText;
    /**
     * True only while the progress dialog is up for attestation; it is cleared by both attestation
     * listeners and is read by onStart to decide on a retry.
     */
    boolean isRequestPending;
    private Response.Listener nonceListener = new Response.Listener() {
        @Override
        public void onResponse(Object response) {
            // A nonce that comes after the user has left the screen is dropped.
            if (getActivity() == null) {
                return;
            }
            // A null nonce response shows no dialog and starts no attestation, so the chain simply
            // stops.
            if (response != null) {
                if (progressDialog != null) {
                    progressDialog.show();
                    // Set only when a dialog exists, so without a dialog onStart would not retry
                    // an interrupted attestation.
                    isRequestPending = true;
                    // The dialog cannot be dismissed with Back, so the user waits for the
                    // attestation result.
                    progressDialog.setCancelable(false);
                }
                startSafetyNetAttestation((NounceResponse) response);
            }
        }
    };

    /**
     * Shared by all three nonce requests. Status "308" shows the package-name toast; any other API
     * error shows the nonce-failure alert. The screen stays open in both cases.
     */
    private ApiCallback requestErrorCallback = new ApiCallback() {

        @Override
        public void onApiError(BaseModel bm) {
            if (bm.getStatusCode().equals("308")) {
                AppUtils.showToast(getString(R.string.toast_lbl_invalid_apk_name));
            } else {
                BaseActivity activity = (BaseActivity) getActivity();
                activity.showAlert(getString(R.string.nonce_failed));
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            AppUtils.showToast(activity.getString(R.string.nonce_failed));

        }
    };
    /**
     * Each flag is checked on its own rather than in an else-chain, but because the request
     * methods leave only one flag set, only one final request goes out.
     */
    private OnSuccessListener<SafetyNetApi.AttestationResponse> attestationListener = new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
        @Override
        public void onSuccess(SafetyNetApi.AttestationResponse response) {
            jwsResult = response.getJwsResult();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            isRequestPending = false;
            if (isOtpRequest) {
                // The OTP request carries only the UID and the attestation string; no OTP or VID
                // type is sent.
                AttestedOtpRequest request = new AttestedOtpRequest(uid, nonce + "::" + jwsResult);
                ApiClient client = new ApiClient(activity);
                client.send(request, otpSentListener, otpErrorCallback);
            }
            if (isVidRequest) {
                // Generate and retrieve build the same AttestedVidRequest; they differ only in
                // vidType ("0" or "1") and in which error callback handles failures.
                AttestedVidRequest request = new AttestedVidRequest(uid, vidType, otp, nonce + "::" + jwsResult);
                ApiClient client = new ApiClient(activity);
                client.send(request, vidResponseListener, generateVidErrorCallback);
            }
            if (isRetrieveRequest) {
                AttestedVidRequest request = new AttestedVidRequest(uid, vidType, otp, nonce + "::" + jwsResult);
                ApiClient client = new ApiClient(activity);
                client.send(request, vidResponseListener, retrieveVidErrorCallback);
            }
        }
    };
    /**
     * Passes the VID to VIDShowFragment under "bundle_key_vid" and puts it on the back stack, so
     * Back returns to this screen. A VID that comes while the user is in another app is shown on
     * return; one that comes after the screen has closed is dropped.
     */
    private Response.Listener vidResponseListener = new Response.Listener() {
        @Override
        public void onResponse(Object response) {
            if (getActivity() == null) {
                return;
            }
            if (response != null) {
                VidResponse responseObject = (VidResponse) response;
                String vid = responseObject.getResponseData().getVid();
                Fragment fragment = new VIDShowFragment();
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                Bundle bundle = new Bundle();
                // VIDShowFragment.onCreate reads this same key with getSerializable and casts the
                // value back to String.
                bundle.putSerializable("bundle_key_vid", vid);
                fragment.setArguments(bundle);
                ft.replace(R.id.content_frame, fragment);
                // Putting the transaction on the back stack lets Back pop VIDShowFragment and
                // return here.
                ft.addToBackStack(null);
                ft.commitAllowingStateLoss();

            }
        }
    };
    /**
     * Compares the server's error message with three localized strings. A match shows that string,
     * and anything else shows the generic generate error, for example an unrecognised message.
     * Every API error then finishes the host activity, while network errors only show a toast and
     * keep the screen open.
     */
    private ApiCallback generateVidErrorCallback = new ApiCallback() {

        @Override
        public void onApiError(BaseModel bm) {
            // A null model shows nothing and leaves the activity running.
            if (bm != null) {
                String errorMsg = "";
                if (bm.getErrorMessage().equals(getString(R.string.alert_lbl_vid_not_found))) {
                    errorMsg = getString(R.string.alert_lbl_vid_not_found);
                } else if (bm.getErrorMessage().equals(getString(R.string.alert_lbl_auth_failed))) {
                    errorMsg = getString(R.string.alert_lbl_auth_failed);
                } else if (bm.getErrorMessage().equals(getString(R.string.alert_lbl_vid_expired))) {
                    errorMsg = getString(R.string.alert_lbl_vid_expired);
                } else {
                    errorMsg = getString(R.string.alert_lbl_vid_generate_response_error);
                }
                AppUtils.showToast(errorMsg);
                activity.finish();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            AppUtils.showToast(activity.getString(R.string.alert_lbl_vid_generate_response_error));

        }
    };
    /**
     * Same matching as the generate callback, but unmatched messages and network errors fall back
     * to the fetch-error text instead.
     */
    private ApiCallback retrieveVidErrorCallback = new ApiCallback() {

        @Override
        public void onApiError(BaseModel bm) {
            if (bm != null) {
                String errorMsg = "";
                if (bm.getErrorMessage().equals(getString(R.string.alert_lbl_vid_not_found))) {
                    errorMsg = getString(R.string.alert_lbl_vid_not_found);
                } else if (bm.getErrorMessage().equals(getString(R.string.alert_lbl_auth_failed))) {
                    errorMsg = getString(R.string.alert_lbl_auth_failed);
                } else if (bm.getErrorMessage().equals(getString(R.string.alert_lbl_vid_expired))) {
                    errorMsg = getString(R.string.alert_lbl_vid_expired);
                } else {
                    errorMsg = getString(R.string.alert_lbl_vid_fetch_response_error);
                }
                AppUtils.showToast(errorMsg);
                activity.finish();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            AppUtils.showToast(activity.getString(R.string.alert_lbl_vid_fetch_response_error));

        }
    };

    /**
     * Only confirms that the code was sent; the OTP field itself is filled by smsOtpReceiver.
     */
    private Response.Listener otpSentListener = new Response.Listener() {
        @Override
        public void onResponse(Object response) {
            if (response != null) {
                AppUtils.showToast(getString(R.string.alert__lbl__the_verification_code_is_send_it_to_your_registered_email_phone));
            }
        }
    };

    /**
     * Status "21", "M103-1" through "M103-7" and "308" each show their own toast and finish the
     * activity. Any other code shows a fixed English toast and keeps the screen open so the user
     * can retry after the cooldown.
     */
    private ApiCallback otpErrorCallback = new ApiCallback() {

        @Override
        public void onApiError(BaseModel bm) {
            if (bm.getStatusCode().equals("21")) {
                AppUtils.showToast(getString(R.string.toast__lbl__this_device_is_not_authorized_to_use_this_app));
                activity.finish();
            } else if (bm.getStatusCode().equals("M103-1") || bm.getStatusCode().equals("M103-2") || bm.getStatusCode().equals("M103-3") || bm.getStatusCode().equals("M103-4") || bm.getStatusCode().equals("M103-5") || bm.getStatusCode().equals("M103-6") || bm.getStatusCode().equals("M103-7")) {
                AppUtils.showToast(getString(R.string.alert_lbl_otp_not_sent));
                activity.finish();
            } else if (bm.getStatusCode().equals("308")) {
                AppUtils.showToast(getString(R.string.toast_lbl_invalid_apk_name));
                activity.finish();
            } else {
                AppUtils.showToast("Failed to send the OTP");
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            AppUtils.showToast(activity.getString(R.string.alert_lbl_otp_not_sent));

        }
    };
    private OnFailureListener safetyNetFailureListener = new OnFailureListener() {
        @Override
        public void onFailure(Exception e) {
            // Clearing the JWS means no stale token can be combined with a later nonce.
            jwsResult = null;
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Because this is cleared, onStart will not retry. The request flags stay set, but
            // nothing is sent until the user taps a button again.
            isRequestPending = false;
            if (e instanceof ApiException) {
                // An error with the Google Play Services API contains some additional details.
                ApiException apiException = (ApiException) e;
                Log.e(logTag, "Error: " +
                        CommonStatusCodes.getStatusCodeString(apiException.getStatusCode()) + ": " +
                        apiException.getStatusMessage());
            } else {
                // A different, unknown type of error occurred.
                Log.e(logTag, "ERROR! " + e.getMessage());
            }
            AppUtils.showToast(getString(R.string.toast_safetynet_failure));
        }
    };
    /**
     * Matches the action case-insensitively and ignores a missing or empty code. bindViews
     * disables the OTP field, so the field's text comes through here.
     */
    private BroadcastReceiver smsOtpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equalsIgnoreCase("broad_cast_receiver_sms_otp_code")) {
                    String otpVal = intent.getStringExtra("bundle_key_sms_otp_code");
                    if (!TextUtils.isEmpty(otpVal)) {
                        try {
                            // Any exception from filling the field is logged and swallowed, so a
                            // failed fill leaves the field as it was.
                            AppUtils.setText(otpEditText, otpVal);
                        } catch (Exception ex) {
                            Log.e(logTag, "exception::" + ex.getMessage());
                        }
                    }
                }
            }
        }
    };

    /**
     * Must run after onCreate, because it reads the UID from residentProfile; onViewCreated calls
     * it once the progress dialog exists.
     */
    private void bindViews(View v) {
        otpEditText = (EditText) v.findViewById(R.id.edit_text_otp);
        otpEditText.setEnabled(false);
        uid = residentProfile.getUid();
        resendOtpNote = (TextView) v.findViewById(R.id.resend_otp_disabled_note);
        resendOtpNote.setVisibility(View.GONE);
        retryOtpButton = (Button) v.findViewById(R.id.btn_retry_otp);
        retryOtpButton.setEnabled(false);
        // The resend button starts in cooldown: disabled, red, with the note shown for 30000 ms
        // (30 s). After that the runnable restores its colour and enables it.
        retryOtpButton.setTextColor(getResources().getColor(R.color.DarkRed));
        resendOtpNote.setVisibility(View.VISIBLE);
        retryOtpButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                resendOtpNote.setVisibility(View.GONE);
                retryOtpButton.setTextColor(BaseApplication.getInstance().getResources().getColor(R.color.secondary_text_color));
                retryOtpButton.setEnabled(true);
            }
        }, 30000L);
        retryOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The OTP request is sent first, then a fresh 30 s cooldown starts, so each tap
                // allows at most one request per 30 s.
                requestOtp();
                retryOtpButton.setEnabled(false);
                retryOtpButton.setTextColor(getResources().getColor(R.color.DarkRed));
                resendOtpNote.setVisibility(View.VISIBLE);
                retryOtpButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retryOtpButton.setEnabled(true);
                        resendOtpNote.setVisibility(View.GONE);
                        retryOtpButton.setTextColor(BaseApplication.getInstance().getResources().getColor(R.color.secondary_text_color));
                    }
                }, 30000L);
            }
        });
        generateButton = (Button) v.findViewById(R.id.btn_generate);
        retrieveButton = (Button) v.findViewById(R.id.btn_retrieve);
        generateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A blank or whitespace-only field shows the empty toast. Otherwise the text must
                // be all digits and exactly 6 characters long. For example, "12345" (length 5) or
                // " 12345" (a space is not a digit) are rejected, while "123456" is accepted.
                if (otpEditText.getText().toString().trim().equals("")) {
                    AppUtils.showToast(getString(R.string.alert_otp_empty));
                } else if (!AppUtils.isDigitsOnly(otpEditText.getText().toString()) || otpEditText.getText().toString().length() != 6) {
                    AppUtils.showToast(getString(R.string.alert__lbl__not_correct_otp));
                } else {
                    vidType = "0";
                    requestVid(vidType, otpEditText.getText().toString(), uid);
                }
            }
        });
        retrieveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (otpEditText.getText().toString().trim().equals("")) {
                    AppUtils.showToast(getString(R.string.alert_otp_empty));
                } else if (!AppUtils.isDigitsOnly(otpEditText.getText().toString()) || otpEditText.getText().toString().length() != 6) {
                    AppUtils.showToast(getString(R.string.alert__lbl__not_correct_otp));
                } else {
                    vidType = "1";
                    requestRetrieveVid(vidType, otpEditText.getText().toString(), uid);
                }
            }
        });
        Button cancelButton = (Button) v.findViewById(R.id.create__profile__btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes the whole host activity rather than popping this fragment.
                activity.finish();
            }
        });
    }

    /**
     * Runs on the UI thread because the success and failure listeners are bound to the activity. A
     * null nonce skips attestation and dismisses the progress dialog.
     */
    private void startSafetyNetAttestation(final NounceResponse response) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (response != null) {
                    // The nonce is saved to the field before attesting so that attestationListener
                    // can prefix it to the JWS.
                    nonce = response.getResponseData().getNonce();
                    if (nonce != null) {
                        // The nonce string is converted to bytes with the platform default
                        // charset, and those bytes are what SafetyNet signs.
                        SafetyNet.getClient(getActivity()).attest(nonce.getBytes(),
                                "YOUR_SAFETYNET_API_KEY").addOnSuccessListener(getActivity(), attestationListener)
                                .addOnFailureListener(getActivity(), safetyNetFailureListener);
                    } else if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Stores the inputs for the later attested request, marks this as a VID request and asks for a
     * nonce with "REQ_VID"; the nonce listener then continues the chain.
     */
    private void requestVid(String vidType, String otp, String requestUid) {
        this.vidType = vidType;
        this.otp = otp;
        this.requestUid = requestUid;
        isVidRequest = true;
        isRetrieveRequest = false;
        isOtpRequest = false;
        ProfileRequest r = new ProfileRequest(this.requestUid, "REQ_VID");
        ApiClient client = new ApiClient(getActivity());
        client.send(r, nonceListener, requestErrorCallback);
    }

    /**
     * Asks for a new OTP for the profile's UID.
     */
    private void requestOtp() {
        isOtpRequest = true;
        isVidRequest = false;
        isRetrieveRequest = false;
        // Uses "REQ_OTP" rather than "REQ_VID", and sends the profile UID directly without
        // touching requestUid.
        ProfileRequest r = new ProfileRequest(uid, "REQ_OTP");
        ApiClient client = new ApiClient(getActivity());
        client.send(r, nonceListener, requestErrorCallback);
    }

    private void requestRetrieveVid(String vidType, String otp, String requestUid) {
        this.vidType = vidType;
        this.otp = otp;
        this.requestUid = requestUid;
        isVidRequest = false;
        isRetrieveRequest = true;
        isOtpRequest = false;
        // Retrieval asks for its nonce with the same "REQ_VID" request as generation; the two
        // paths only differ after attestation.
        ProfileRequest r = new ProfileRequest(this.requestUid, "REQ_VID");
        ApiClient client = new ApiClient(getActivity());
        client.send(r, nonceListener, requestErrorCallback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must carry the profile under "bundle_key_resident_data"; bindViews later
        // reads the UID from it.
        residentProfile = (ResidentProfile) getArguments().getSerializable("bundle_key_resident_data");
        if (residentProfile != null) {
            ((BaseActivity) activity).setTitleText(getString(R.string.menu__lbl__vid_generation) + "-" + residentProfile.getUid());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_vid, container, false);
        return view;
    }

    /**
     * The receiver is also unregistered in onStop. A second unregister of an absent receiver is
     * harmless in LocalBroadcastManager.
     */
    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(smsOtpReceiver);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Registered in onStart and unregistered in onStop, so SMS codes fill the field while the
     * screen is visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter("broad_cast_receiver_sms_otp_code");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(smsOtpReceiver, intentFilter);
        // Re-issue a request that was interrupted while attestation was still pending
        if (isRequestPending) {
            if (progressDialog != null) {
                // The old dialog is dismissed because the re-issued nonce request will show it
                // again when its response arrives.
                progressDialog.dismiss();
            }
            if (isOtpRequest) {
                requestOtp();
            }
            if (isVidRequest) {
                // The retry takes the OTP from the field's current text and the UID from the
                // profile, not from the saved otp and requestUid fields.
                requestVid(vidType, otpEditText.getText().toString(), residentProfile.getUid());
            }
            if (isRetrieveRequest) {
                requestRetrieveVid(vidType, otpEditText.getText().toString(), residentProfile.getUid());
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // This matches the registration in onStart, so SMS codes stop reaching the field while the
        // screen is not visible.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(smsOtpReceiver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new dialog is built each time the view is created; it stays hidden until a nonce
        // response arrives.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("mAadhaar");
        progressDialog.setMessage("Loading...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        bindViews(view);
    }

}
