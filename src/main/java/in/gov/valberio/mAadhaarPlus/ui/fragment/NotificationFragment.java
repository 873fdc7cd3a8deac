/*
 * Fetches and lists notifications for one resident profile, behind a user input dialog, a server
 * nonce and a SafetyNet attestation. onCreate reads the profile and sets the title; initViews
 * shows any response saved in ProfileStore and builds the input dialog. On submit, the dialog text
 * is split into part0 to part4. If part0 passes AppUtils.isValidEntry, fetchNotifications asks for
 * a nonce, handleNonce hands it to SafetyNet, and attestSuccessListener sends a
 * NotificationRequest whose reply notificationsListener parses into the adapter. The nonce, part
 * and JWS fields are shared state set in that order along this chain; separately, an SMS receiver
 * fills AppUtils.otpField while the fragment is started.
 */
package in.gov.valberio.mAadhaarPlus.ui.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.gov.valberio.mAadhaarPlus.R;
import in.gov.valberio.mAadhaarPlus.api.request.NotificationRequest;
import in.gov.valberio.mAadhaarPlus.api.request.ProfileRequest;
import in.gov.valberio.mAadhaarPlus.beans.BaseModel;
import in.gov.valberio.mAadhaarPlus.beans.NotificationBean;
import in.gov.valberio.mAadhaarPlus.beans.NotificationResponse;
import in.gov.valberio.mAadhaarPlus.beans.NounceResponse;
import in.gov.valberio.mAadhaarPlus.beans.ResidentProfile;
import in.gov.valberio.mAadhaarPlus.callback.DialogCallback;
import in.gov.valberio.mAadhaarPlus.callback.ApiCallback;
import in.gov.valberio.mAadhaarPlus.network.ApiClient;
import in.gov.valberio.mAadhaarPlus.ui.activity.BaseActivity;
import in.gov.valberio.mAadhaarPlus.ui.adapter.NotificationAdapter;
import in.gov.valberio.mAadhaarPlus.ui.widget.ListItemDecoration;
import in.gov.valberio.mAadhaarPlus.util.AppUtils;
import in.gov.valberio.mAadhaarPlus.util.ProfileStore;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationFragment extends BaseFragment {

    private static String TAG = "NotificationFragment";
    private ResidentProfile residentProfile;
    /**
     * Input dialog from AppUtils.createInputDialog; both submit and cancel dismiss it, and cancel
     * also finishes the activity.
     */
    private AlertDialog dialog;
    /**
     * This fragment's own dialog; onViewCreated makes it each time the view is created.
     */
    public ProgressDialog progressDialog;
    /**
     * Receives everything typed in the dialog as one comma-joined string, which must not be null
     * because split is called on it.
     */
    private DialogCallback dialogCallback = new DialogCallback() {
        @Override
        public void onSubmit(View.OnClickListener onClickListener, String message) {
            if (dialog != null) {
                dialog.dismiss();

            }
            // Split the entered details
            parts = message.split(",", -1);

            // Limit -1 keeps trailing empty strings, so "1,2,,," gives five parts with the last
            // three empty, where the default limit would drop them. The fixed reads below need at
            // least five parts, which means at least four commas in the message.
            if (parts != null) {
                // The indexes are fixed at 0-4; empty fields are kept, so the dialog's five
                // fields always give five parts, and the server answers for an empty one.
                for (int i = 0; i <= parts.length; i++) {
                    part0 = parts[0];
                    part1 = parts[1];
                    part2 = parts[2];
                    part3 = parts[3];
                    part4 = parts[4];
                }
            }
            // Only part0 is checked; if it fails, nothing is sent and the user gets no message,
            // with the dialog already dismissed.
            if (AppUtils.isValidEntry(part0)){
                // Request a nonce before fetching notifications
                fetchNotifications();
            }
        }

        @Override
        public void onCancel(View.OnClickListener onClickListener) {
            if (dialog != null) {
                dialog.dismiss();
                // Finishing sits inside the null check, so a cancel with no dialog leaves the
                // activity open.
                activity.finish();
            }
        }
    };
    private Response.Listener nonceListener = new Response.Listener() {
        @Override
        public void onResponse(Object object) {
            // A nonce that comes after the user has left the screen is dropped.
            if (getActivity() == null) {
                return;
            }
            if (object != null) {
                if (progressDialog != null) {
                    // The spinner covers the whole attestation step. Either SafetyNet listener
                    // dismisses it, or handleNonce does when the nonce is null. Making it
                    // non-cancelable stops the back key from hiding it midway.
                    progressDialog.show();
                    progressDialog.setCancelable(false);
                }
                // The cast requires the nonce request to produce a NounceResponse.
                handleNonce((NounceResponse) object);
            }
        }
    };
    private ApiCallback nonceCallback = new ApiCallback() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // A network failure of the nonce call only shows a toast; the progress dialog is not
            // shown until a nonce arrives, so there is nothing to dismiss here.
            AppUtils.showToast(activity.getString(R.string.nonce_failed));
        }

        @Override
        public void onApiError(BaseModel baseModel) {
            // Status "308" gets its own toast and skips the alert; every other API error shows an
            // alert through the hosting BaseActivity. getStatusCode must not return null here.
            if (baseModel.getStatusCode().equals("308")) {
                AppUtils.showToast(getString(R.string.toast_lbl_invalid_apk_name));
                return;
            }
            ((BaseActivity) getActivity()).showAlert(getString(R.string.nonce_failed));
        }
    };
    private OnSuccessListener<SafetyNetApi.AttestationResponse>
            attestSuccessListener = new OnSuccessListener<SafetyNetApi.AttestationResponse>() {

        @Override
        public void onSuccess(SafetyNetApi.AttestationResponse attestationResponse) {
            // Indicates communication with the service was successful.
            jwsResult = attestationResponse.getJwsResult();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            /*
             * Make Notification request for all status fetching
             * */
            NotificationRequest notificationsRequest = new NotificationRequest(
                    residentProfile.getUid(),
                    part0,
                    part1,
                    part2,
                    part3,
                    part4,
                    nonce + "::" + jwsResult);
            // The last request argument joins the nonce and the JWS with "::", so nonce "n1" and
            // JWS "h.p.s" give "n1::h.p.s". Errors from this request go to attestCallback.
            new ApiClient(activity).send(notificationsRequest, notificationsListener, attestCallback);
        }
    };
    private Response.Listener notificationsListener = new Response.Listener() {
        @Override
        public void onResponse(Object object) {
            if (object != null) {
                NotificationResponse notificationsResponse = (NotificationResponse) object;
                // response_data is itself a JSON string holding a "notifications" array. It is
                // parsed with org.json first, and the array is then mapped to beans by Gson.
                String responseData = notificationsResponse.getResponse_data();
                try {
                    JSONObject responseJson = new JSONObject(responseData);
                    JSONArray notificationList = responseJson.getJSONArray("notifications");
                    Gson gson = new Gson();
                    // The anonymous TypeToken subclass keeps the generic List<NotificationBean>
                    // type at runtime, so Gson builds beans rather than maps.
                    Type type = new TypeToken<List<NotificationBean>>() {
                    }.getType();
                    List<NotificationBean> statusDetailsList = gson.fromJson(notificationList.toString(), type);
                    List<NotificationBean> notifications = new ArrayList<NotificationBean>();
                    for (int i = 0; i < statusDetailsList.size(); i++) {
                        notifications.add(statusDetailsList.get(i));
                    }
                    // An empty array returns without touching the views, so whatever was already
                    // shown, such as the stored list from initViews, stays visible.
                    if (notifications.isEmpty()) {
                        return;
                    }
                    if (notifications != null && notifications.size() > 0) {
                        adapter.setNotifications(notifications);
                        showNotifications(true);
                    } else {
                        showNotifications(false);
                    }
                } catch (JSONException e) {
                    // A missing "notifications" key or malformed JSON throws JSONException here
                    // and switches to the empty view.
                    showNotifications(false);
                    Log.e(TAG, "Exception while handling::" + e.getMessage());
                }
            } else {
                showNotifications(false);
            }
        }
    };
    /**
     * The network-error branch is empty, so a failed notification request leaves the screen as it
     * was. The API-error branch casts to NotificationResponse.
     */
    private ApiCallback attestCallback = new ApiCallback() {
        @Override
        public void onErrorResponse(VolleyError error) {

        }

        @Override
        public void onApiError(BaseModel baseModel) {
            if (baseModel != null) {
                NotificationResponse notificationResponse = (NotificationResponse) baseModel;
                String errorMessage;
                // Status "519", and any code other than "100" or "200", all get the same generic
                // text; only "100" and "200" show the server's own error message. Every non-null
                // API error then finishes the activity.
                if (notificationResponse.getStatusCode().equals("519")) {
                    errorMessage = getString(R.string.alert_lbl_notification_response_error);
                } else if (notificationResponse.getStatusCode().equals("100") || notificationResponse.getStatusCode().equalsIgnoreCase("200")) {
                    errorMessage = notificationResponse.getErrorMessage();
                } else {
                    errorMessage = getString(R.string.alert_lbl_notification_response_error);
                }
                AppUtils.showToast(errorMessage);
                activity.finish();
            }
        }
    };
    private OnFailureListener attestFailureListener = new OnFailureListener() {
        @Override
        public void onFailure(Exception e) {
            // On failure no notification request is sent; the user gets only a toast, and the
            // screen stays open with what it already shows.
            jwsResult = null;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // An ApiException carries a Play services status code, which is logged by its readable
            // name together with the status message.
            if (e instanceof ApiException) {
                ApiException apiException = (ApiException) e;
                Log.e(TAG, "Error: " +
                        CommonStatusCodes.getStatusCodeString(apiException.getStatusCode()) + ": " +
                        apiException.getStatusMessage());
            } else {
                Log.e(TAG, "ERROR! " + e.getMessage());
            }
            AppUtils.showToast(getString(R.string.toast_safetynet_failure));
        }
    };
    private TextView emptyView;
    private String part0;
    private String part1;
    private String part2;
    private String part3;
    private String part4;
    private String jwsResult;
    private String nonce;
    private RecyclerView recyclerView;
    private NotificationAdapter adapter;
    private String[] parts;
    private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Writes the code into the static AppUtils.otpField; any exception while setting the
            // text is logged and ignored.
            if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("broad_cast_receiver_sms_otp_code")) {
                String otpCode = intent.getStringExtra("bundle_key_sms_otp_code");
                if (!TextUtils.isEmpty(otpCode)) {
                    try {
                        AppUtils.setText(AppUtils.otpField, otpCode);
                    } catch (Exception exception) {
                        Log.e(TAG, "exception::" + exception.getMessage());
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must carry the profile. The title is set only when it is present, but
        // initViews and the request builders read its UID without a check.
        residentProfile = (ResidentProfile)getArguments().getSerializable("bundle_key_resident_data");
        if (residentProfile != null) {
            ((BaseActivity) activity).setTitleText(getString(R.string.title__lbl__notification) + " - " + residentProfile.getName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notification, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A fresh dialog replaces the field on each view creation, so the listeners always work on
        // the dialog of the current view.
        progressDialog = new ProgressDialog(getActivity());
        // Setting Title
        progressDialog.setTitle("mAadhaar");
        // Setting Message
        progressDialog.setMessage("Loading...");
        // Progress Dialog Style Spinner
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        initViews(view);
    }

    @Override
    public void onStart() {
        super.onStart();
        /**
         * Local broadcast for incoming SMS OTP codes.
         */
        IntentFilter smsFilter = new IntentFilter("broad_cast_receiver_sms_otp_code");
        // Registered in onStart and unregistered in both onStop and onDestroyView; the second
        // unregister is a no-op for a receiver already removed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(smsReceiver, smsFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        /**
         * Un register the local broadcaster
         */
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(smsReceiver);
    }

    @Override
    public void onDestroyView() {
        // Unregisters before super.onDestroyView, while getActivity still returns the host.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(smsReceiver);
        super.onDestroyView();
    }

    private void initViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter starts empty; it gets data from the stored response below or later from
        // notificationsListener.
        adapter = new NotificationAdapter(activity);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new ListItemDecoration(activity, LinearLayoutManager.VERTICAL));
        // The dialog's callback starts the whole nonce, attestation and fetch chain.
        dialog = AppUtils.createInputDialog(activity, dialogCallback);
        emptyView = (TextView) view.findViewById(R.id.notification_tv_no_message);
        /*
         * Check if we got notification bean from DB
         * */
        NotificationResponse storedResponse = ProfileStore.getInstance().getNotificationResponse(residentProfile.getUid());
        // A response stored under the profile's UID is shown at once, before any network call.
        // With none stored, both views keep the visibility set in the layout.
        if (storedResponse != null) {
            try {
                String responseData = storedResponse.getResponse_data();
                JSONObject responseJson = new JSONObject(responseData);
                JSONArray notificationList = responseJson.getJSONArray("notifications");
                Gson gson = new Gson();
                Type type = new TypeToken<List<NotificationBean>>() {
                }.getType();
                List<NotificationBean> statusDetailsList = gson.fromJson(notificationList.toString(), type);
                List<NotificationBean> notifications = new ArrayList<NotificationBean>();
                for (int i = 0; i < statusDetailsList.size(); i++) {
                    notifications.add(statusDetailsList.get(i));
                }
                if (notifications.isEmpty()) {
                    return;
                }
                if (notifications != null && notifications.size() > 0) {
                    adapter.setNotifications(notifications);
                    showNotifications(true);
                } else {
                    showNotifications(false);
                }
            } catch (Exception exception) {
                // Unlike notificationsListener, this catches every exception, including Gson parse
                // errors and the NullPointerException from a null response_data.
                Log.e(TAG, "Exception while displaying::" + exception.getMessage());
                showNotifications(false);
            }
        }
    }

    private void handleNonce(final NounceResponse nounceResponse) {
        // Moves to the UI thread because the SafetyNet listeners are bound to the activity.
        // nonceListener calls this only while the fragment is attached.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The nonce string goes to SafetyNet as bytes in the platform default charset, and
                // the same string later prefixes the JWS in the request. Listeners added with the
                // activity are removed when it stops, so a result that arrives after that is never
                // delivered.
                if (nounceResponse != null) {
                    /* Global NONCE for auth */
                    nonce = nounceResponse.getResponseData().getNonce();
                    // If there is no nonce, attestation is skipped and the progress dialog shown
                    // in nonceListener is dismissed.
                    if (nonce != null) {
                        /**
                         * Initiate Attestation with SafetyNet
                         */
                        SafetyNet.getClient(getActivity()).attest(nonce.getBytes(), "YOUR_SAFETYNET_API_KEY")
                                .addOnSuccessListener(getActivity(), attestSuccessListener)
                                .addOnFailureListener(getActivity(), attestFailureListener);
                    } else if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }
        });
    }

    private void showNotifications(boolean shouldShow) {
        // After any call, exactly one of the list and the empty message is visible.
        recyclerView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(!shouldShow ? View.VISIBLE : View.GONE);
    }

    /*
     * Fetch all notifications
     * */
    private void fetchNotifications() {
        // The nonce is requested with the profile's UID and the fixed tag "NFY_REP". Its reply
        // goes to nonceListener and its errors to nonceCallback.
        ProfileRequest nounceRequest = new ProfileRequest(
                residentProfile.getUid(),
                "NFY_REP");
        new ApiClient(getActivity()).send(nounceRequest, nonceListener, nonceCallback);
    }
}
