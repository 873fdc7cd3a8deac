/*
 * A screen that imports a profile by one-time code, where every server step is first backed by a
 * SafetyNet attestation. requestOtp, submitCreateProfile, syncProfile and fetchProfile each set
 * one pending flag and ask the server for a nonce. nonceListener then shows the progress dialog,
 * handleNonce attests that nonce, and the attestation success listener reads the pending flag to
 * choose which attested request to send. The flags and requestInFlight are shared state, and
 * onStart uses them to re-issue a step whose attestation never reported back.
 */
package in.gov.valberio.mAadhaarPlus.ui.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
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
import in.gov.valberio.mAadhaarPlus.api.request.AttestationFetchRequest;
import in.gov.valberio.mAadhaarPlus.api.request.AttestedOtpRequest;
import in.gov.valberio.mAadhaarPlus.api.request.CreateProfileRequest;
import in.gov.valberio.mAadhaarPlus.api.request.ProfileRequest;
import in.gov.valberio.mAadhaarPlus.api.request.SyncProfileRequest;
import in.gov.valberio.mAadhaarPlus.config.AppConfig;
import in.gov.valberio.mAadhaarPlus.beans.BaseModel;
import in.gov.valberio.mAadhaarPlus.beans.NounceResponse;
import in.gov.valberio.mAadhaarPlus.controller.ActivityController;
import in.gov.valberio.mAadhaarPlus.network.ApiClient;
import in.gov.valberio.mAadhaarPlus.callback.ApiCallback;
import in.gov.valberio.mAadhaarPlus.util.AppUtils;
import in.gov.valberio.mAadhaarPlus.util.store.ActivationStore;
import in.gov.valberio.mAadhaarPlus.ui.activity.BaseActivity;
import in.gov.valberio.mAadhaarPlus.ui.activity.HomeActivity;

public class CreateProfileOTPFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "CreateProfileOTPFragment";
    /**
     * Holds the number passed in through the "bundle_key_uid" argument; each request method reads
     * its text again when it is called.
     */
    private EditText aadhaarNumberField;
    /**
     * Disabled in setupViews, so its text comes from the stored code, an SMS broadcast or
     * AppUtils.setText.
     */
    private EditText otpField;
    Button resendOtpButton;
    String aadhaarNumber;
    /**
     * The code captured when the user submits. Later attested create and sync requests read this
     * field, not the text box.
     */
    String otp;
    /**
     * This fragment's own dialog. onViewCreated replaces it each time the view is created.
     */
    public ProgressDialog progressDialog;
    /**
     * Set when a nonce arrives and the dialog is shown. Cleared only by the attestation callbacks,
     * requestErrorListener or the delayed home launch. If it is still true in onStart, the step is
     * repeated.
     */
    boolean requestInFlight = false;
    /**
     * Each request method sets one of these four flags and clears the other three, so at most one
     * is true at a time. The attestation success listener reads that flag to pick the request it
     * sends.
     */
    boolean otpRequestPending = false;
    boolean createProfilePending = false;
    boolean syncPending = false;
    boolean fetchProfilePending = false;
    /**
     * A non-null reply counts as a successful import. Create and sync both end in
     * onProfileImported.
     */
    private Response.Listener createProfileListener = new Response.Listener() {
        @Override
        public void onResponse(Object response) {
            if(response!=null){
                onProfileImported();
            }
        }
    };

    private Response.Listener syncProfileListener = new Response.Listener() {
        @Override
        public void onResponse(Object response) {
            if(response!=null){
                onProfileImported();
            }
        }
    };
    /**
     * Shared by the create and sync requests. Some codes keep the user on the screen to retry, and
     * the rest close the activity.
     */
    private ApiCallback createProfileErrorListener = new ApiCallback() {
        @Override
        public void onApiError(BaseModel model) {
            // Code 721 turns the create attempt into a sync. It starts a new nonce round with the
            // same captured code and does not show an alert.
            if (model.getStatusCode().equals("721")) {
                syncProfile();
                return;
            }
            // For 512 and 713 the code box is emptied and the method returns early, so the
            // activity stays open for a new code. In debug builds the code is added to the
            // message, for example the invalid-code text followed by "(512)".
            if (model.getStatusCode().equals("512")) {
                otpField.setText("");
                AppUtils.showAlert(AppConfig.DEBUG ? (getString(R.string.alert_lbl_invalid_otp)+"("+"512"+")") : getString(R.string.alert_lbl_invalid_otp));
                return;
            } else if (model.getStatusCode().equals("713")){
                otpField.setText("");
                AppUtils.showAlert(AppConfig.DEBUG ? (getString(R.string.alert__lbl__create_profile_error)+"("+"713"+")") : getString(R.string.alert__lbl__create_profile_error));
                return;
            } else if (model.getStatusCode().equals("102")) {
                AppUtils.showAlert(AppConfig.DEBUG ? (getString(R.string.alert_lbl_mobile_not_verified)+"("+"102"+")") : getString(R.string.alert_lbl_mobile_not_verified));
            } else if (model.getStatusCode().equals("103")) {
                AppUtils.showAlert(AppConfig.DEBUG ? (getString(R.string.alert_lbl_mobile_not_verified)+"("+"103"+")") : getString(R.string.alert_lbl_mobile_not_verified));
            } else if (model.getStatusCode().equals("105")) {
                AppUtils.showAlert(AppConfig.DEBUG ? (getString(R.string.alert_lbl_invalid_device)+"("+"105"+")") : getString(R.string.alert_lbl_invalid_device));
            } else if (model.getStatusCode().equals("106")) {
                AppUtils.showAlert(AppConfig.DEBUG ? (getString(R.string.alert_lbl_invalid_mobile_number)+"("+"106"+")") : getString(R.string.alert_lbl_invalid_mobile_number));
            } else if (model.getStatusCode().equals("724")) {
                AppUtils.showAlert(AppConfig.DEBUG ? (getString(R.string.alert_lbl_max_profiles)+"("+"724"+")") : getString(R.string.alert_lbl_max_profiles));
            } else if(model.getStatusCode().equals("308")){
                AppUtils.showAlert(getString(R.string.toast_lbl_invalid_apk_name));
            }else{
                AppUtils.showAlert("Failed to import the profile. Please try again");
            }
            // Reached by every branch from 102 onward, including unknown codes, so those errors
            // end the screen after the alert.
            activity.finish();
        }

        @Override
        public void onErrorResponse(VolleyError error) {

        }
    };

    /**
     * Only confirms that the code was sent. Entering and submitting the code is still left to the
     * user.
     */
    private Response.Listener otpSentListener = new Response.Listener() {
        @Override
        public void onResponse(Object response) {
            if (response != null) {
                AppUtils.showAlert(getString(R.string.alert__lbl__the_verification_code_is_send_it_to_your_registered_email_phone));
            }
        }
    };

    private ApiCallback otpSendErrorListener = new ApiCallback() {
        @Override
        public void onApiError(BaseModel model) {
          // Codes "21", "M103-1" through "M103-7" and "308" close the activity after the alert.
          // Any other code shows a generic alert and leaves the screen open, so the user can try
          // resend again.
          if(model.getStatusCode().equals("21")) {
                AppUtils.showAlert(AppConfig.DEBUG ? (getString(R.string.toast__lbl__this_device_is_not_authorized_to_use_this_app)+"("+"21"+")") : getString(R.string.toast__lbl__this_device_is_not_authorized_to_use_this_app));
                activity.finish();
          }else if(model.getStatusCode().equals("M103-1") || model.getStatusCode().equals("M103-2") || model.getStatusCode().equals("M103-3") || model.getStatusCode().equals("M103-4") || model.getStatusCode().equals("M103-5") || model.getStatusCode().equals("M103-6") || model.getStatusCode().equals("M103-7")) {
              AppUtils.showAlert(getString(R.string.alert_lbl_otp_not_sent));
              activity.finish();
          }else if(model.getStatusCode().equals("308")){
                AppUtils.showAlert(getString(R.string.toast_lbl_invalid_apk_name));
                activity.finish();
          } else {
                AppUtils.showAlert("Failed to send the OTP");
          }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            AppUtils.showAlert(activity.getString(R.string.alert_lbl_otp_not_sent));

        }
    };


    /**
     * Fills the code box from a local broadcast carrying the received SMS code. It is registered
     * in onStart and unregistered in onDestroyView.
     */
    private BroadcastReceiver smsOtpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared without regard to case, and an empty or missing extra leaves
            // the box unchanged.
            if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("broad_cast_receiver_sms_otp_code")) {
                String otpCode = intent.getStringExtra("bundle_key_sms_otp_code");
                if (!TextUtils.isEmpty(otpCode)) {
                    AppUtils.setText(otpField, otpCode);
                }
            }
        }
    };

    /**
     * Binds the views, starts the 30-second resend lock and pre-fills the inputs. It ends by
     * requesting the first code, so opening the screen sends a code at once.
     */
    private void setupViews(View view) {
        aadhaarNumberField = (EditText) view.findViewById(R.id.create__profile__et_aadhaar_num);
        otpField = (EditText) view.findViewById(R.id.create__profile__et_otp);
        otpField.setEnabled(false);
        // The keyboard's Done action submits just as the verify button does. Returning true
        // consumes the action only for Done.
        otpField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitCreateProfile();
                    return true;
                }
                return false;
            }
        });

        Button createProfileBtn = (Button) view.findViewById(R.id.create__profile__btn_verify);
        createProfileBtn.setOnClickListener(this);

        resendDisabledNote = (TextView) view.findViewById(R.id.resend_otp_disabled_note);
        resendDisabledNote.setVisibility(View.GONE);

        resendOtpButton = (Button) view.findViewById(R.id.create__profile__btn_resend_otp);
        resendOtpButton.setOnClickListener(this);
        resendOtpButton.setEnabled(false);
        resendOtpButton.setTextColor(getResources().getColor(R.color.DarkRed));
        resendDisabledNote.setVisibility(View.VISIBLE);
        // Resend stays disabled for 30*1000 = 30000 ms after the view is created. Then the note is
        // hidden and the normal text colour is restored.
        resendOtpButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                resendDisabledNote.setVisibility(View.GONE);
                resendOtpButton.setTextColor(BaseApplication.getInstance().getResources().getColor(R.color.secondary_text_color));
                resendOtpButton.setEnabled(true);
            }
        }, 30*1000);
        Button cancelBtn = (Button) view.findViewById(R.id.create__profile__btn_cancel);
        cancelBtn.setOnClickListener(this);

        // Assumes the fragment was created with arguments. A missing arguments bundle would fail
        // here.
        Bundle bundle = getArguments();
        String uid = bundle.getString("bundle_key_uid");
        AppUtils.setText(aadhaarNumberField, uid);
        // A code kept in ActivationStore under "pref_key_otp_code" pre-fills the box.
        // onProfileImported removes it after a successful import.
        String otp = ActivationStore.getInstance().get("pref_key_otp_code", null);
        if (!TextUtils.isEmpty(otp)) {
            AppUtils.setText(otpField, otp);
        }
        requestOtp();
    }
    String nonce;
    /**
     * Starts SafetyNet attestation on the server nonce. It posts to the UI thread because the Task
     * listeners are bound to the activity.
     */
    private void handleNonce(final NounceResponse nounceResponse) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null response does nothing, so the dialog that nonceListener showed stays up.
                // A response with no nonce dismisses the dialog but leaves requestInFlight set.
                if (nounceResponse != null) {
                    nonce = nounceResponse.getResponseData().getNonce();
                    if (nonce != null) {
                        // Activity-scoped Task listeners are removed when the activity stops. An
                        // attestation still running then never calls back, which is why onStart
                        // checks requestInFlight.
                        SafetyNet.getClient(getActivity())
                                .attest((nonce.getBytes()), "YOUR_SAFETYNET_API_KEY")
                                .addOnSuccessListener(getActivity(),
                                        safetyNetSuccessListener)
                                .addOnFailureListener(getActivity(),
                                        safetyNetFailureListener);
                    } else if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * First step of sending a code. The ApiClient sends it with the "REQ_OTP" action, and the real
     * code request goes out only after attestation succeeds.
     */
    private void requestOtp() {
        String aadhaarNumber = aadhaarNumberField.getText().toString();
        otpRequestPending = true;
        createProfilePending = false;
        syncPending  = false;
        fetchProfilePending = false;
        ProfileRequest req = new ProfileRequest(aadhaarNumber, "REQ_OTP");
        ApiClient client = new ApiClient(getActivity());
        client.send(req, nonceListener, requestErrorListener);
    }

    /**
     * Reached only from the 721 branch of createProfileErrorListener. It starts a nonce round with
     * the "SYN_PRO" action.
     */
    private void syncProfile() {
        String aadhaarNumber = aadhaarNumberField.getText().toString();
        // The sync request built after attestation uses the otp
        // field that submitCreateProfile last set.
        otpRequestPending = false;
        createProfilePending = false;
        syncPending  = true;
        fetchProfilePending = false;
        ProfileRequest req = new ProfileRequest(aadhaarNumber, "SYN_PRO");
        ApiClient client = new ApiClient(getActivity());
        client.send(req, nonceListener, requestErrorListener);
    }

    /**
     * Does nothing past validation when the input is bad, and validateOtpInput shows the alert. On
     * valid input it saves the number and code in fields before the nonce round.
     */
    private void submitCreateProfile() {
        if (validateOtpInput()) {
            aadhaarNumber = aadhaarNumberField.getText().toString();
            otp = otpField.getText().toString();
            otpRequestPending = false;
            createProfilePending = true;
            syncPending  = false;
            fetchProfilePending = false;
            ProfileRequest req = new ProfileRequest(aadhaarNumber, "CRE_PRO");
            ApiClient client = new ApiClient(getActivity());
            client.send(req, nonceListener, requestErrorListener);
        }
    }

    /**
     * Error path for every nonce request. It clears requestInFlight so onStart will not repeat the
     * step, and the pending flag stays set.
     */
    private ApiCallback requestErrorListener = new ApiCallback() {
        @Override
        public void onApiError(BaseModel error) {
            requestInFlight = false;
            // Code 308 gets its own alert. Any other API error shows a toast, which needs the host
            // activity to be a BaseActivity.
            if(error.getStatusCode().equals("308")){
                AppUtils.showAlert(getString(R.string.toast_lbl_invalid_apk_name));
            }else{
                ((BaseActivity) getActivity()).showToast(getString(R.string.nonce_failed));
            }

        }

        @Override
        public void onErrorResponse(VolleyError error) {
            requestInFlight = false;
            AppUtils.showAlert(activity.getString(R.string.nonce_failed));
        }
    };

    private Response.Listener nonceListener = new Response.Listener() {
        @Override
        public void onResponse(Object response) {
            // A nonce that comes after the screen has gone is dropped.
            if (getActivity() == null) {
                return;
            }
            // The dialog is made non-cancelable so the user cannot dismiss it while attestation
            // and the attested request run.
            if (response != null) {
                NounceResponse nounceResponse = (NounceResponse) response;
                if (progressDialog != null) {
                    progressDialog.show();
                    requestInFlight = true;
                    progressDialog.setCancelable(false);
                }
                handleNonce(nounceResponse);
            }
        }
    };

    /**
     * Every failing case shows its own alert, so callers only check the result. For example ""
     * asks for the code, "12345" and "12a456" are rejected as not correct, and "123456" passes.
     */
    private boolean validateOtpInput() {
        boolean validData = true;
        String otp = otpField.getText().toString();
        if (TextUtils.isEmpty(otp) || otp.length() == 0) {
            validData = false;
            AppUtils.showAlert(activity.getString(R.string.alert__lbl__please_enter_the_verification_code_that_was_sent_to_mobile_or_email));
        } else {
            if (!AppUtils.isDigitsOnly(otp) || otp.length() != 6) {
                validData = false;
                AppUtils.showAlert(activity.getString(R.string.alert__lbl__not_correct_otp));
            }
        }
        return validData;
    }

    /**
     * Finishes an import from either create or sync. It clears the stored code, shows a toast,
     * starts a background profile fetch and closes the screen one second later.
     */
    private void onProfileImported() {
        ActivationStore.getInstance().remove("pref_key_otp_code");
        String uid = aadhaarNumberField.getText().toString();
        ((BaseActivity) activity).showToast(getString(R.string.alert__lbl__your_profile_is_imported_successfully));
        // The fetch starts its own nonce and attestation round, which may still be running when
        // the delayed runnable finishes the activity.
        fetchProfile();
        Handler handler = new Handler();
        // Runs 1000 ms later on a Handler for the current thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only the first import launches the home screen
                if(AppConfig.importRetryCount <= 0) {
                    // The counter starts the home screen only while it is 0 or less. For example,
                    // the first import raises it from 0 to 1 and launches home, and a later import
                    // in the same process only finishes the activity.
                    AppConfig.importRetryCount = AppConfig.importRetryCount+1;
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    requestInFlight = false;
                    resendOtpButton.removeCallbacks(this);
                    ActivityController.INSTANCE.launchActivity(activity, HomeActivity.class);
                }
                // Runs whether or not home was launched, so this screen always closes after an
                // import.
                activity.finish();
            }
        }, 1000);
    }

    TextView resendDisabledNote;

    /**
     * Uses the "GET_PRF" action. The attested fetch that follows is sent silently with no
     * listeners, so its result is not handled here.
     */
    private void fetchProfile() {
        String aadhaarNumber = aadhaarNumberField.getText().toString();
        otpRequestPending = false;
        createProfilePending = false;
        syncPending  = false;;
        fetchProfilePending = true;
        ProfileRequest req = new ProfileRequest(aadhaarNumber, "GET_PRF");
        ApiClient client = new ApiClient(getActivity());
        client.send(req, nonceListener, requestErrorListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.create__profile__btn_resend_otp:
                // The resend button is locked again for 30000 ms from this click, which matches
                // the lock set in setupViews.
                requestOtp();
                resendOtpButton.setEnabled(false);
                resendOtpButton.setTextColor(getResources().getColor(R.color.DarkRed));
                resendDisabledNote.setVisibility(View.VISIBLE);
                resendOtpButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resendOtpButton.setEnabled(true);
                        resendDisabledNote.setVisibility(View.GONE);
                        resendOtpButton.setTextColor(BaseApplication.getInstance().getResources().getColor(R.color.secondary_text_color));
                    }
                }, 30*1000);
                break;
            case R.id.create__profile__btn_verify:
                submitCreateProfile();
                break;
            case R.id.create__profile__btn_cancel:
                activity.finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_createprofile, menu);
        // The menu is shared with another profile screen. Reset does not apply here, so it is
        // hidden.
        MenuItem resetItem = menu.findItem(R.id.mnu_resetform);
        resetItem.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_create_profile_otp, container, false);
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(smsOtpReceiver);
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mnu_download_guidelines) {
            // Opens a help page bundled with the app assets. The item is still passed to super.
            AppUtils.openWebPage(activity, "file:///android_asset/web/profile_download_guidelines.html", getString(R.string.title__lbl__usage_guide_line));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter("broad_cast_receiver_sms_otp_code");
        // Registered on each start so SMS codes fill the box while the screen is visible.
        LocalBroadcastManager.getInstance(activity).registerReceiver(smsOtpReceiver, intentFilter);

        // A step whose nonce arrived but whose attestation never reported back, for example
        // because the activity stopped, is repeated in full with a new nonce.
        if(requestInFlight)
        {
            // The stale dialog is dismissed here because the new nonce reply shows it again.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if(otpRequestPending) {
                requestOtp();
            }
            if(createProfilePending) {
                // Re-validates the current box text and sends it again. If the text no longer
                // passes, nothing is sent.
                submitCreateProfile();
            }
            if(syncPending) {
                syncProfile();
            }
            if(fetchProfilePending) {
                fetchProfile();
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created before setupViews, because setupViews already requests a code whose nonce reply
        // shows this dialog.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("mAadhaar");
        progressDialog.setMessage("Loading...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        setupViews(view);
    }

    /**
     * The JWS from the last successful attestation. It is set to null on failure.
     */
    private String attestationJws;
    private OnSuccessListener<SafetyNetApi.AttestationResponse> safetyNetSuccessListener =
            new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
                // Sends the attested request chosen by the pending flag, in the order code
                // request, create, sync and fetch. Each sends the proof as nonce, then "::", then
                // the JWS. For example nonce "abc" and JWS "x.y.z" give "abc::x.y.z".
                @Override
                public void onSuccess(SafetyNetApi.AttestationResponse response) {
                    attestationJws = response.getJwsResult();
                    if(progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Cleared before sending, so from here on, errors are handled by that
                    // request's own listeners and not by the onStart retry.
                    requestInFlight = false;
                    if(otpRequestPending) {
                        AttestedOtpRequest req = new AttestedOtpRequest(aadhaarNumberField.getText().toString(), nonce + "::" + attestationJws);
                        ApiClient client = new ApiClient(getActivity());
                        client.send(req, otpSentListener, otpSendErrorListener);
                    } else if(createProfilePending) {
                        CreateProfileRequest req = new CreateProfileRequest(
                                aadhaarNumberField.getText().toString(), otp, nonce + "::" + attestationJws);
                        ApiClient client = new ApiClient(getActivity());
                        client.send(req, createProfileListener, createProfileErrorListener);
                    } else if(syncPending) {
                        SyncProfileRequest req = new SyncProfileRequest(
                                aadhaarNumberField.getText().toString(), otp, nonce + "::" + attestationJws);
                        ApiClient client = new ApiClient(getActivity());
                        client.send(req, syncProfileListener, createProfileErrorListener);
                    } else if(fetchProfilePending) {
                        AttestationFetchRequest req = new AttestationFetchRequest(
                                aadhaarNumberField.getText().toString(), nonce + "::" + attestationJws);
                        ApiClient client = new ApiClient(getActivity());
                        // A silent client with null listeners sends the fetch without its result
                        // being handled here.
                        client.setSilent(true);
                        client.send(req, null, null);
                    }

                }
            };
    /**
     * Ends the round without sending the attested request. The pending flag stays set, but with
     * requestInFlight cleared no retry happens on restart.
     */
    private OnFailureListener safetyNetFailureListener =
            new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    attestationJws = null;
                    if(progressDialog.isShowing()) {
                        progressDialog.dismiss();
                   }
                    requestInFlight = false;
                    if (e instanceof ApiException) {
                        // An error with the Google Play Services API contains some additional details.
                        ApiException apiException = (ApiException) e;
                        // Logs the Play Services status name and message when the error carries
                        // them, and otherwise the exception message.
                        Log.e(TAG, "Error: " +
                                CommonStatusCodes.getStatusCodeString(apiException.getStatusCode()) + ": " +
                                apiException.getStatusMessage());
                    } else {
                        // A different type of error occurred.
                        Log.e(TAG, "ERROR! " + e.getMessage());
                    }
                    // The user is told attestation failed. They can retry with the verify or
                    // resend button.
                    AppUtils.showAlert(getString(R.string.toast_safetynet_failure));
                }
            };

}
