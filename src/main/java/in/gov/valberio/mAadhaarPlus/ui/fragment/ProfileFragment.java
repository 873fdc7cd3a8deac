/*
 * Shows one resident profile card and runs each of its server actions through a two-step attested
 * flow. An action sets one of eight pending flags, clears the other seven and sends a
 * ProfileRequest for a nonce. The nonce is then attested with SafetyNet, and the success listener
 * tests the flags in a fixed order to send the matching follow-up request with the nonce, "::" and
 * the JWS. Per-flow ApiCallbacks turn server status codes into alerts or toasts, and several of
 * them finish the activity. Password dialogs share a stored attempt counter, a broadcast receiver
 * drives the biometric status row, and requestInFlight lets onStart replay a flow interrupted
 * during attestation.
 */
package in.gov.valberio.mAadhaarPlus.ui.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import in.gov.valberio.mAadhaarPlus.R;
import in.gov.valberio.mAadhaarPlus.api.request.AttestationFetchRequest;
import in.gov.valberio.mAadhaarPlus.api.request.AttestedOtpRequest;
import in.gov.valberio.mAadhaarPlus.api.request.BiometricUnlockRequest;
import in.gov.valberio.mAadhaarPlus.api.request.DeleteProfileRequest;
import in.gov.valberio.mAadhaarPlus.api.request.ProfileRequest;
import in.gov.valberio.mAadhaarPlus.api.request.SecureQrRequest;
import in.gov.valberio.mAadhaarPlus.api.request.SyncProfileRequest;
import in.gov.valberio.mAadhaarPlus.config.AppConfig;
import in.gov.valberio.mAadhaarPlus.beans.BaseModel;
import in.gov.valberio.mAadhaarPlus.beans.BiometricSettings;
import in.gov.valberio.mAadhaarPlus.beans.NounceResponse;
import in.gov.valberio.mAadhaarPlus.beans.ProfileResponse;
import in.gov.valberio.mAadhaarPlus.beans.ResidentProfile;
import in.gov.valberio.mAadhaarPlus.beans.SecureQRCodeResponse;
import in.gov.valberio.mAadhaarPlus.controller.ActivityController;
import in.gov.valberio.mAadhaarPlus.network.ApiClient;
import in.gov.valberio.mAadhaarPlus.callback.ApiCallback;
import in.gov.valberio.mAadhaarPlus.callback.DialogCallback;
import in.gov.valberio.mAadhaarPlus.totp.CountdownTimer;
import in.gov.valberio.mAadhaarPlus.totp.RollingTimeSource;
import in.gov.valberio.mAadhaarPlus.totp.SecureStore;
import in.gov.valberio.mAadhaarPlus.totp.TotpCodec;
import in.gov.valberio.mAadhaarPlus.util.AppUtils;
import in.gov.valberio.mAadhaarPlus.util.ProfileStore;
import in.gov.valberio.mAadhaarPlus.util.ZipUtils;
import in.gov.valberio.mAadhaarPlus.util.store.ActivationStore;
import in.gov.valberio.mAadhaarPlus.service.CountDownService;
import in.gov.valberio.mAadhaarPlus.ui.activity.BaseActivity;
import in.gov.valberio.mAadhaarPlus.ui.activity.BiometricPreferencesActivity;
import in.gov.valberio.mAadhaarPlus.ui.activity.FeedbackActivity;
import in.gov.valberio.mAadhaarPlus.ui.activity.HomeActivity;
import in.gov.valberio.mAadhaarPlus.ui.activity.NotificationActivity;
import in.gov.valberio.mAadhaarPlus.ui.activity.ResetPasswordActivity;
import in.gov.valberio.mAadhaarPlus.ui.activity.TotpGeneratorActivity;
import in.gov.valberio.mAadhaarPlus.ui.activity.VIDGenerationActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class ProfileFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Tag used for every Log.e call in this class, so all of its errors can be filtered together
     * in logcat.
     */
    private static final String logTag = "ProfileFragment";

    /**
     * Bundle key for the ResidentProfile. onCreate reads the displayed profile from the fragment
     * arguments under this key, and the bio settings menu item writes the same profile back under
     * it when it launches BiometricPreferencesActivity.
     */
    private static final String bundle_key_resident_data = "bundle_key_resident_data";

    /**
     * Created anew in onViewCreated, shown when a nonce arrives, and dismissed when attestation
     * succeeds, fails or yields a null nonce, and also in the onStart replay. Every use checks for
     * null, because a fetch started in onCreate can return before onViewCreated has built the
     * dialog.
     */
    public ProgressDialog progressDialog;
    /**
     * Static, so all instances share it. onCreate assigns it from getSecureStore(), and the
     * CountdownTimer and buildUnlockTotp read their time from it.
     */
    private static SecureStore secureStore;

    /**
     * Application context saved in onCreate. getSecureStore builds its SecureStore from this field
     * on the first call, so onCreate must assign it before it calls getSecureStore.
     */
    private static Context appContext;
    /**
     * Process-wide SecureStore, created lazily by getSecureStore on its first call and reused
     * after that by every instance.
     */
    private static SecureStore cachedSecureStore;
    /**
     * Gate that keeps password and unlock dialogs from stacking. A tap increments it, and a dialog
     * opens only while it equals 1: a first tap gives 1 and opens the dialog, a second tap before
     * any reset gives 2 and opens nothing. The dialog callbacks and the bio settings menu item set
     * it back to 0.
     */
    private int attemptCount = 0;
    /**
     * Password tries left, shown after a mismatch. onViewCreated starts it at the stored maximum,
     * and each mismatch recomputes it as the maximum minus the new stored count: with a maximum of
     * 5 and a count that reaches 2, it becomes 3.
     */
    private int attemptsLeft;
    /**
     * Tap target of the biometric status row. onClick disables it while an unlock prompt is
     * pending, so a second tap cannot start another prompt. The dialog callbacks,
     * applyBiometricLockPolicy when the lock is turned off and the bio settings menu item enable
     * it again.
     */
    View bioStatusLayout;
    private TextView bioStatusText;
    private ImageView bioStatusIcon;
    private TextView uidText;
    private ImageView userPhoto;
    private TextView nameText;
    private TextView genderText;
    private TextView enrolmentNoText;
    private TextView lastUpdateText;
    private TextView dobText;
    private TextView addressText;
    private TextView cardStatusText;
    private AlertDialog alertDialog;
    /**
     * The displayed profile. Its uid keys every ProfileStore and ActivationStore lookup and every
     * request, and profileResponseListener replaces it with a freshly parsed copy after a sync.
     */
    private ResidentProfile profile;
    /**
     * Which face the flip animation reveals when it ends: true means the back, false the front.
     */
    private boolean showingBack;
    /**
     * One animation shared by both card faces. Its end listener swaps which face is visible, so
     * the face change happens only when the animation finishes.
     */
    private Animation flipAnimation;
    /**
     * Timer that drives the TOTP progress. startCountdown replaces it and stopCountdown stops it
     * and clears it, so at most one timer instance is held here.
     */
    private CountdownTimer countdownTimer;
    /**
     * Time source built in onCreate with 30L. buildUnlockTotp takes its counter from this source,
     * and updateCountdownText takes its period from it.
     */
    private RollingTimeSource timeSource;
    /**
     * Fraction of the current TOTP period, written by updateCountdownText on each tick and set to
     * 1.0 by onCountdownFinished.
     */
    private double progressValue;
    private ArrayList<ResidentProfile> residentCacheList = new ArrayList<>();
    private boolean cacheLoaded = false;
    /**
     * Resized in buildUnlockTotp to the number of stored profiles whenever the length differs.
     */
    private ResidentProfile[] residentCacheArray = new ResidentProfile[0];
    /**
     * The eight pending flags. Each marks which follow-up request the next SafetyNet result should
     * send. Every request method sets one flag and clears the rest, and the success listener tests
     * them in the order unlock, sync, delete, fetch, OTP update, notifications, QR, VID.
     */
    boolean syncPending = false;
    boolean unlockPending = false;
    boolean deletePending = false;
    boolean otpUpdatePending = false;
    boolean fetchPending = false;
    boolean notifyPending = false;
    boolean qrPending = false;
    boolean vidPending = false;
    /**
     * True from the moment a nonce arrives, set only when progressDialog exists, until attestation
     * succeeds or fails, the nonce is null, or the nonce request errors. If it is still true when
     * onStart runs, the fragment stopped mid-attestation and onStart sends the pending flow again.
     */
    boolean requestInFlight = false;
    /**
     * Final step of the delete flow. Any non-null response counts as success. It shows a toast,
     * broadcasts "broad_cast_action_update_profile" so that profile lists reload, and only after
     * that finishes the activity, because the profile on screen no longer exists.
     */
    private Response.Listener deleteResponseListener = new Response.Listener() {
        @Override
        public void onResponse(Object responseObj) {
            if (responseObj != null) {

                ( (BaseActivity) activity )
                        .showToast(getString(R.string.toast__lbl__successfully_deleted_profile));
                // Profile deleted successfully, notify that the profile list changed
                LocalBroadcastManager
                        .getInstance(activity)
                        .sendBroadcast(
                                new Intent(
                                        "broad_cast_action_update_profile"));
                activity.finish();
            }
        }
    };
    /**
     * Final step of the sync flow. It ignores the response object and reads whatever ProfileStore
     * now holds for this uid, parses its eKYC into a ResidentProfile, makes that the displayed
     * profile and redraws it.
     */
    private Response.Listener profileResponseListener = new Response.Listener() {
        @Override
        public void onResponse(Object responseObj) {
            if (responseObj != null) {
                {
                    ProfileResponse.ProfileResponseData data =
                            ProfileStore.getInstance().getProfileData(profile.getUid());
                    // If no data is stored, or the eKYC does not parse, the screen stays as it was
                    // and no success toast is shown.
                    if (data != null) {
                        ResidentProfile card = AppUtils.parseResidentProfile(data.getEkycData());
                        if (card != null) {
                            profile = card;
                            populateDetails();
                            ( (BaseActivity) activity )
                                    .showToast(getString(
                                            R.string.toast__lbl__successfully_updated_profile));
                        }
                    }
                }
            }
        }
    };
    /**
     * Final step of the unlock flow. It first starts a new attested fetch with requestProfile,
     * which sets fetchPending, then reads the stored biometric settings and hands them to
     * onBioUnlocked. The fetch is asynchronous, so onBioUnlocked sees the settings as they are
     * stored at this moment.
     */
    private Response.Listener unlockResponseListener = new Response.Listener() {
        @Override
        public void onResponse(Object responseObj) {
            if (responseObj != null) {
                requestProfile();
                BiometricSettings bioSettings =
                        ProfileStore.getInstance().getBiometricSettings(profile.getUid());
                // update UI with bio-unlock status
                onBioUnlocked(bioSettings);
            }
        }
    };
    /**
     * Final step of the fetch flow. The status row is redrawn from the stored settings only when
     * they say the biometrics are not unlocked. An unlocked profile keeps its current display,
     * which the countdown broadcasts then keep updating.
     */
    private Response.Listener lockResponseListener = new Response.Listener() {
        @Override
        public void onResponse(Object responseObj) {
            if (responseObj != null) {
                BiometricSettings bioSettings =
                        ProfileStore.getInstance().getBiometricSettings(profile.getUid());
                if (!bioSettings.isUnlockBiometrics()){
                    updateBioStatus(
                            bioSettings.isEnableBiometricsLock(),
                            bioSettings.isUnlockBiometrics());
                }

            }
        }
    };
    /**
     * Final step of the OTP-update flow. It opens the OTP entry dialog wired to syncOtpListener
     * and keeps it in alertDialog, so the listener can dismiss it later.
     */
    private Response.Listener otpResponseListener = new Response.Listener() {
        @Override
        public void onResponse(Object responseObj) {
            if (responseObj != null) {
                alertDialog = AppUtils
                        .showOtpDialog(activity, syncOtpListener);
            }
        }
    };
    /**
     * Maps sync-flow status codes. For "723" it runs onProfileDeactivated and then clears the
     * activation again. Codes 102, 103, 105, 106, 518 and 900 show an alert and finish the
     * activity. Codes 308 and 512 alert but keep the screen, and any other code shows a failure
     * toast.
     */
    private ApiCallback syncCallback = new ApiCallback() {
        @Override
        public void onApiError(BaseModel baseModel) {
            if (baseModel != null) {
                if (baseModel.getStatusCode()
                        .equals("723")) {
                    onProfileDeactivated();
                    ActivationStore.getInstance().clearActivation(profile.getUid());
                } else if (baseModel.getStatusCode()
                        .equals("102")) {
                    String msg = getString(
                            R.string.alert_lbl_mobile_not_verified);
                    // In debug builds the raw code is appended in parentheses. A 102 error
                    // therefore reads as the mobile-not-verified text followed by "(102)", while
                    // release builds show the text alone. The same pattern repeats for each code
                    // below.
                    if (AppConfig.DEBUG) {
                        msg += "(102)";
                    }
                    AppUtils.showAlert(msg);
                    activity.finish();
                } else if (baseModel.getStatusCode()
                        .equals("103")) {
                    String msg = getString(
                            R.string.alert_lbl_mobile_not_verified);
                    if (AppConfig.DEBUG) {
                        msg += "(103)";
                    }
                    AppUtils.showAlert(msg);
                    activity.finish();
                } else if (baseModel.getStatusCode()
                        .equals("105")) {
                    String msg = getString(
                            R.string.alert_lbl_invalid_device);
                    if (AppConfig.DEBUG) {
                        msg += "(105)";
                    }
                    AppUtils.showAlert(msg);
                    activity.finish();
                } else if (baseModel.getStatusCode()
                        .equals("106")) {
                    String msg = getString(
                            R.string.alert_lbl_invalid_mobile_number);
                    if (AppConfig.DEBUG) {
                        msg += "(106)";
                    }
                    AppUtils.showAlert(msg);
                    activity.finish();
                } else if (baseModel.getStatusCode()
                        .equals("518")) {
                    String msg =
                            getString(R.string.alert__lbl__resident_bio_update_failed);
                    if (AppConfig.DEBUG) {
                        msg += "(518)";
                    }
                    AppUtils.showAlert(msg);
                    activity.finish();
                } else if (baseModel.getStatusCode()
                        .equals("900")) {
                    String msg = getString(R.string.alert__lbl__server_error);
                    if (AppConfig.DEBUG) {
                        msg += "(900)";
                    }
                    AppUtils.showAlert(msg);
                    activity.finish();
                } else if (baseModel.getStatusCode()
                        .equals("308")) {
                    // Unlike the codes above, 308 shows its alert without finishing, so the user
                    // stays on the profile.
                    AppUtils.showAlert(getString(
                            R.string.toast_lbl_invalid_apk_name));
                } else if (baseModel.getStatusCode()
                        .equals("512")) {
                    // An invalid OTP keeps the screen open, so the user can request another OTP
                    // from the menu.
                    AppUtils
                            .showAlert(getString(R.string.alert_lbl_invalid_otp));
                } else {
                    ( (BaseActivity) activity )
                            .showToast(getString(
                                    R.string.toast__lbl__failed_to_update_the_profile));
                }
            }
        }

        // Network-level failures of the sync request do nothing here, so the user gets no message
        // from this callback.
        @Override
        public void onErrorResponse(VolleyError error) {
        }
    };
    /**
     * Maps unlock-flow status codes. Code 723 deactivates the profile. Codes 111, 312, 518 and 900
     * show toasts, with the code appended in debug builds. Code 308 shows an alert, and anything
     * else shows the unlock-failed toast. Only the 723 path leaves the screen.
     */
    private ApiCallback unlockCallback = new ApiCallback() {
        @Override
        public void onApiError(BaseModel baseModel) {
            if (baseModel != null) {
                if (baseModel.getStatusCode().equals("723")) {
                    ActivationStore.getInstance().clearActivation(profile.getUid());
                    onProfileDeactivated();
                } else if (baseModel.getStatusCode().equals("111")) {
                    String msg = getString(R.string.alert_error_totp_mismatched);
                    if (AppConfig.DEBUG) {
                        msg += "(111)";
                    }
                    ( (BaseActivity) activity ).showToast(msg);
                } else if (baseModel.getStatusCode().equals("312")) {
                    String msg = getString(R.string.alert_error_totp_invalid);
                    if (AppConfig.DEBUG) {
                        msg += "(312)";
                    }
                    ( (BaseActivity) activity ).showToast(msg);
                } else if (baseModel.getStatusCode().equals("518")) {
                    String msg = getString(R.string.alert__lbl__resident_bio_update_failed);
                    if (AppConfig.DEBUG) {
                        msg += "(518)";
                    }
                    ( (BaseActivity) activity ).showToast(msg);
                } else if (baseModel.getStatusCode().equals("900")) {
                    String msg = getString(R.string.alert__lbl__server_error);
                    if (AppConfig.DEBUG) {
                        msg += "(900)";
                    }
                    ( (BaseActivity) activity ).showToast(msg);
                } else if (baseModel.getStatusCode().equals("308")) {
                    AppUtils.showAlert(getString(R.string.toast_lbl_invalid_apk_name));
                } else {
                    ( (BaseActivity) activity )
                            .showToast(getString(
                                    R.string.toast__lbl__failed_to_unlock_the_profile));
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
        }
    };
    /**
     * Maps status codes from the fetch request, which uses lockResponseListener. It has the same
     * 723 and 308 handling as the other flows, toasts for 518 and 900, and uses the server-error
     * text as its fallback.
     */
    private ApiCallback lockCallback = new ApiCallback() {
        @Override
        public void onApiError(BaseModel baseModel) {
            if (baseModel != null) {
                if (baseModel.getStatusCode().equals("723")) {
                    ActivationStore.getInstance().clearActivation(profile.getUid());
                    onProfileDeactivated();
                } else if (baseModel.getStatusCode().equals("518")) {
                    String msg = getString(R.string.alert__lbl__resident_bio_update_failed);
                    if (AppConfig.DEBUG) {
                        msg += "(518)";
                    }
                    ( (BaseActivity) activity ).showToast(msg);
                } else if (baseModel.getStatusCode().equals("900")) {
                    String msg = getString(R.string.alert__lbl__server_error);
                    if (AppConfig.DEBUG) {
                        msg += "(900)";
                    }
                    ( (BaseActivity) activity ).showToast(msg);
                } else if (baseModel.getStatusCode().equals("308")) {
                    AppUtils.showAlert(getString(R.string.toast_lbl_invalid_apk_name));
                } else {
                    ( (BaseActivity) activity ).showToast(getString(R.string.alert__lbl__server_error));
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
        }
    };
    /**
     * Maps delete-flow status codes. Codes 518 and 900 toast and then finish the activity, 308
     * only alerts, and other codes toast the delete failure and keep the screen.
     */
    private ApiCallback deleteCallback = new ApiCallback() {
        @Override
        public void onApiError(BaseModel baseModel) {
            if (baseModel != null) {
                if (baseModel.getStatusCode().equals("723")) {
                    ActivationStore.getInstance().clearActivation(profile.getUid());
                    onProfileDeactivated();
                } else if (baseModel.getStatusCode().equals("518")) {
                    String msg = getString(R.string.alert__lbl__resident_bio_update_failed);
                    if (AppConfig.DEBUG) {
                        msg += "(518)";
                    }
                    ( (BaseActivity) activity ).showToast(msg);
                    activity.finish();
                } else if (baseModel.getStatusCode().equals("900")) {
                    String msg = getString(R.string.alert__lbl__server_error);
                    if (AppConfig.DEBUG) {
                        msg += "(900)";
                    }
                    ( (BaseActivity) activity ).showToast(msg);
                    activity.finish();
                } else if (baseModel.getStatusCode().equals("308")) {
                    AppUtils.showAlert(getString(R.string.toast_lbl_invalid_apk_name));
                } else {
                    ( (BaseActivity) activity )
                            .showToast(getString(
                                    R.string.toast__lbl__failed_to_delete_the_profile));
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
        }
    };
    /**
     * Shared by the OTP-update, notifications and VID flows. Every branch that names a code,
     * except 308, falls through to activity.finish() at the end. Code 308 and unknown codes return
     * early and keep the screen. This method reads the status code without first checking
     * baseModel for null.
     */
    private ApiCallback otpCallback = new ApiCallback() {
        @Override
        public void onApiError(BaseModel baseModel) {
            String msg;
            if (baseModel.getStatusCode()
                    .equals("21")) {
                msg = getString(
                        R.string.toast__lbl__this_device_is_not_authorized_to_use_this_app);
                if (AppConfig.DEBUG) {
                    msg += "(21)";
                }
                AppUtils.showAlert(msg);

            } else if (baseModel.getStatusCode().equals(
                    "M103-1") || baseModel.getStatusCode()
                    .equals("M103-2")
                    || baseModel.getStatusCode()
                    .equals("M103-3")
                    || baseModel.getStatusCode()
                    .equals("M103-4")
                    || baseModel.getStatusCode()
                    .equals("M103-5")
                    || baseModel.getStatusCode()
                    .equals("M103-6")
                    || baseModel.getStatusCode()
                    .equals("M103-7")) {
                msg = getString(
                        R.string.alert_lbl_otp_not_sent);
                AppUtils.showAlert(msg);
            } else if (baseModel.getStatusCode()
                    .equals("102")) {
                msg = getString(
                        R.string.alert_lbl_mobile_not_verified);
                if (AppConfig.DEBUG) {
                    msg += "(102)";
                }
                AppUtils.showAlert(msg);
            } else if (baseModel.getStatusCode()
                    .equals("103")) {
                msg = getString(
                        R.string.alert_lbl_mobile_not_verified);
                if (AppConfig.DEBUG) {
                    msg += "(103)";
                }
                AppUtils.showAlert(msg);
            } else if (baseModel.getStatusCode().equals(
                    "105")) {
                msg = getString(
                        R.string.alert_lbl_invalid_device);
                if (AppConfig.DEBUG) {
                    msg += "(105)";
                }
                AppUtils.showAlert(msg);
            } else if (baseModel.getStatusCode()
                    .equals("106")) {
                msg = getString(
                        R.string.alert_lbl_invalid_mobile_number);
                if (AppConfig.DEBUG) {
                    msg += "(106)";
                }
                AppUtils.showAlert(msg);
            } else if (baseModel.getStatusCode()
                    .equals("518")) {
                msg = getString(
                        R.string.alert__lbl__resident_bio_update_failed);
                if (AppConfig.DEBUG) {
                    msg += "(518)";
                }
                AppUtils.showAlert(msg);
            } else if (baseModel.getStatusCode()
                    .equals("900")) {
                msg = getString(
                        R.string.alert__lbl__server_error);
                if (AppConfig.DEBUG) {
                    msg += "(900)";
                }
                AppUtils.showAlert(msg);
            } else if (baseModel
                    .getStatusCode()
                    .equals("308")) {
                AppUtils.showAlert(getString(R.string.toast_lbl_invalid_apk_name));
                // Returning here skips the finish below, so an invalid-package alert leaves the
                // user on the profile.
                return;
            } else {
                msg = getString(
                        R.string.toast__lbl__failed_to_get_otp);
                AppUtils.showAlert(msg);
                // An unknown code also returns before finishing, so only the recognised codes
                // close the activity.
                return;
            }
            // Reached by code 21, the seven M103 variants and codes 102, 103, 105, 106, 518 and
            // 900.
            activity.finish();
        }

        // A network failure on any of the three OTP-based flows shows the generic OTP failure
        // alert and keeps the screen.
        @Override
        public void onErrorResponse(VolleyError error) {
            AppUtils.showAlert(getString(R.string.toast__lbl__failed_to_get_otp));
        }
    };
    /**
     * Step two of the QR flow. Any non-null API error shows the secure QR error alert and finishes
     * the activity, and network errors are ignored.
     */
    private ApiCallback qrCallback = new ApiCallback() {
        @Override
        public void onApiError(BaseModel baseModel) {
            if (baseModel != null) {
                AppUtils.showAlert(
                        getString(R.string.alert_lbl_secure_qr_response_error));
                activity.finish();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
        }
    };
    // Receives the biometric unlock countdown and SMS OTP codes
    private BroadcastReceiver countdownReceiver = new BroadcastReceiver() {
        // Handles two local broadcasts. A countdown tick addressed to this profile's uid redraws
        // the status row with the time left, or redraws the static status when there is no
        // countdown. An SMS OTP code is copied into the OTP field of the dialog that AppUtils is
        // showing.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getAction() != null) {
                    if (intent.getAction().equalsIgnoreCase(
                            "broad_cast_action_count_down_timer")) {
                        // Ticks for other profiles are ignored, and the uid comparison does not
                        // depend on letter case.
                        if (intent
                                .getStringExtra(
                                        "bundle_key_uid")
                                .equalsIgnoreCase(
                                        profile.getUid())) {
                            // A value of -1 means "no running countdown". It is also the default
                            // when the extra is missing, and it stays -1 if reading the extra
                            // throws.
                            long millis = -1;
                            try {
                                millis = intent
                                        .getLongExtra(
                                                "bundle_key_count_down_timer",
                                                -1);
                            } catch (Exception e) {
                            }

                            BiometricSettings bioSettings =
                                    ProfileStore.getInstance().getBiometricSettings(profile.getUid());

                            // If the lock has been turned off in settings, any running unlock is
                            // torn down: the stored unlock and countdown are cleared, the
                            // service's static timer is cancelled, and millis is forced to -1, so
                            // that the static status is drawn below.
                            if (!bioSettings.isEnableBiometricsLock()){
                                ProfileStore.getInstance().clearBioUnlock(profile.getUid());
                                ProfileStore.getInstance().cancelCountDown(profile.getUid());
                                if (CountDownService.countDownTimer != null){
                                    try {
                                        CountDownService.countDownTimer.cancel();
                                    } catch (Exception ex){
                                        Log.e(logTag, "Exception::"+ex.toString());
                                    }
                                }
                                millis = -1;
                            }

                            if (millis != -1) {
                                try {
                                    // Formats the remaining time as hh:mm:ss by subtracting the
                                    // whole hours from the minutes and the whole minutes from the
                                    // seconds. For example, 3,725,000 ms gives 1 hour, 62 − 60 = 2
                                    // minutes and 3725 − 3720 = 5 seconds, shown as "01:02:05" in
                                    // green bold.
                                    bioStatusText.setText(Html.fromHtml("<HTML>Biometrics will lock in: <b><font color=" + getResources()
                                            .getColor(
                                                    R.color.Green) + ">" + String
                                            .format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millis), TimeUnit.MILLISECONDS
                                                            .toMinutes(millis) - TimeUnit.HOURS
                                                            .toMinutes(
                                                                    TimeUnit.MILLISECONDS
                                                                            .toHours(millis)),

                                                    TimeUnit.MILLISECONDS
                                                            .toSeconds(millis) - TimeUnit.MINUTES
                                                            .toSeconds(
                                                                    TimeUnit.MILLISECONDS
                                                                            .toMinutes(millis)))
                                            + "</font></b></HTML>"));

                                    // The icon is made visible here because initViews starts it as
                                    // INVISIBLE.
                                    bioStatusIcon.setVisibility(View.VISIBLE);
                                    bioStatusIcon
                                            .setImageResource(R.drawable.ic_bio_green);
                                    bioStatusText.setTextColor(getResources()
                                            .getColor(R.color.Green));
                                } catch (NullPointerException e) {
                                    // A NullPointerException while drawing is logged and skips
                                    // only this one tick; the next broadcast draws again.
                                    Log.e(logTag, "Exception::"+e.getMessage());
                                }
                            } else {
                                // With no countdown, the row shows the grey, red or green state
                                // that updateBioStatus derives from the stored settings.
                                boolean isUnlocked = bioSettings.isUnlockBiometrics();

                                updateBioStatus(
                                        bioSettings.isEnableBiometricsLock(),
                                        isUnlocked);
                            }
                        }

                    }
                    // This check is a separate if rather than an else-if, so the same receiver can
                    // serve both actions. In onStart it is registered for the SMS action only, and
                    // in onResume for both actions.
                    if (intent
                            .getAction()
                            .equalsIgnoreCase(
                                    "broad_cast_receiver_sms_otp_code")) {
                        String smsOtpCode = intent
                                .getStringExtra("bundle_key_sms_otp_code");
                        // A null or empty code is ignored. Setting the text can throw when no OTP
                        // dialog has bound AppUtils.otpField, so the exception is logged.
                        if (!TextUtils.isEmpty(smsOtpCode)) {
                            try {
                                AppUtils.setText(
                                        AppUtils.otpField, smsOtpCode);
                            } catch (Exception e) {
                                Log.e(logTag, "exception::"+e.getMessage());
                            }
                        }
                    }
                }
            }
        }
    };
    /**
     * Answers the question "set a password for the export?". No exports the zip with a null
     * password, and Yes exports it with the password the user typed.
     */
    private DialogCallback exportPasswordListener =
            new DialogCallback() {
                @Override
                public void onCancel(View.OnClickListener listener) {
                    // Negative button
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                    exportEkycZip(null);
                }

                @Override
                public void onSubmit(View.OnClickListener listener,
                                 String pass) {
                    // A password must be at least 4 characters. "abc" is rejected and the dialog
                    // stays open, because the return comes before the dismiss, while "abcd" is
                    // accepted.
                    if (TextUtils.isEmpty(pass) || pass.length() <= 3) {
                        AppUtils
                                .showAlert(getString(
                                        R.string.alert__lbl__the_zip_password_is_minimum_4_characters_long));
                        return;
                    }

                    // Positive button
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                    exportEkycZip(pass);
                }
            };
    /**
     * Password check that guards profile deletion. A match opens a yes/no confirmation that starts
     * the DEL_PRF flow, a mismatch counts the failed try, and reaching the maximum locks the user
     * out.
     */
    private DialogCallback deletePasswordListener =
            new DialogCallback() {
                @Override
                public void onCancel(View.OnClickListener listener) {
                    // Negative button
                    attemptCount = 0;
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }

                }

                @Override
                public void onSubmit(View.OnClickListener listener,
                                 String pass) {
                    // Resetting the gate lets the next menu tap open a fresh dialog, whatever this
                    // attempt turns out to be.
                    attemptCount = 0;
                    String msg = "";
                    if (!TextUtils.isEmpty(pass)) {
                        // The attempt count and its maximum are stored as strings and parsed with
                        // Integer.valueOf on every check. A non-numeric stored value would throw
                        // NumberFormatException.
                        int passCount =
                                Integer
                                        .valueOf(ProfileStore.getInstance()
                                                .getPasswordAttemptCount());
                        // The limit is checked before the password is compared. With a maximum of
                        // 3 and a stored count of 3, even the correct password leads to the
                        // lockout: every stored profile is deleted, the password status is
                        // changed, the reset screen opens and this activity finishes.
                        if (passCount >= Integer
                                .valueOf(ProfileStore.getInstance()
                                        .getMaxPasswordAttempts())) {
                            AppUtils
                                    .showAlert(getString(
                                            R.string.alert_lbl_passwords_exceeds_count));
                            List<ResidentProfile> profiles =
                                    ProfileStore.getInstance().getResidentProfiles();
                            if (profiles != null && profiles.size() > 0) {
                                for (int i = 0; i < profiles.size(); i++) {
                                    ResidentProfile p = profiles.get(i);
                                    if (p != null) {
                                        String uid = p.getUid();
                                        ProfileStore.getInstance().setPasswordAttemptCount(
                                                getString(
                                                        R.string.pc));
                                        ProfileStore.getInstance().deleteResidentProfile(uid);
                                    }

                                }
                            }
                            if (alertDialog != null) {
                                alertDialog.dismiss();
                            }
                            ProfileStore
                                    .getInstance()
                                    .setPasswordStatus(String.valueOf(R.string.SH_EXPIRED));
                            // reset password
                            Intent i =
                                    new Intent(
                                            activity,
                                            ResetPasswordActivity.class);
                            startActivityForResult(i,
                                    1);
                            activity.finish();
                            return;
                        } else {
                            // Only hashes are compared. On a match the stored attempt counter is
                            // reset before the confirmation dialog opens, so cancelling that
                            // dialog still leaves the counter at its reset value.
                            if (AppUtils.hash(pass)
                                    .equals(
                                            ProfileStore.getInstance()
                                                    .getPasswordHash())) {
                                // Positive button
                                if (alertDialog != null) {
                                    alertDialog.dismiss();
                                }
                                ProfileStore.getInstance().setPasswordAttemptCount(
                                        getString(R.string.pc));

                                AlertDialog.Builder builder =
                                        new AlertDialog.Builder(
                                                activity);
                                builder.setCancelable(true);
                                builder.setMessage(activity
                                        .getString(R.string.alert__lbl__are_you_sure_want_to_delete_your_profile));
                                builder.setPositiveButton(getString(R.string.dialog__btn__yes),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                // Pressing Yes marks delete as the pending flow and
                                                // clears the other seven flags, then asks for a
                                                // nonce. deleteResponseListener or deleteCallback
                                                // completes the flow after attestation.
                                                deletePending = true;
                                                syncPending = false;
                                                unlockPending = false;
                                                otpUpdatePending = false;
                                                fetchPending = false;
                                                notifyPending = false;
                                                qrPending = false;
                                                vidPending = false;

                                                ProfileRequest req =
                                                        new ProfileRequest(profile.getUid(),
                                                                "DEL_PRF");

                                                new ApiClient(getActivity())
                                                        .send(req,
                                                                nonceResponseListener,
                                                                errorCallback);
                                            }
                                        });

                                builder.setNegativeButton(
                                        getString(R.string.dialog__btn__no),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                // cancel
                                            }
                                        });
                                builder.create().show();
                                return;

                            } else {
                                // On a mismatch the counter is incremented and saved before the
                                // message is built, so the count survives even if the app closes.
                                // With a maximum of 5 and a stored count of 1, the new count is 2
                                // and the message ends with 3. The dialog stays open for another
                                // try.
                                passCount = passCount + 1;
                                ProfileStore
                                        .getInstance()
                                        .setPasswordAttemptCount(String
                                                .valueOf(passCount));
                                attemptsLeft =
                                        Integer.valueOf(ProfileStore
                                                .getInstance()
                                                .getMaxPasswordAttempts())
                                                - passCount;

                                // Build password mismatched and attempts left msg
                                msg =
                                        getString(R.string.alert__lbl__password_do_not_match)
                                                + "\n"
                                                + getString(R.string.alert_lbl_password_attempts_left)
                                                + attemptsLeft;
                            }
                        }
                    } else {
                        // An empty password shows the "provide password" alert and does not count
                        // as a failed attempt.
                        msg =
                                activity.getString(R.string.alert__lbl__provide_password);
                    }
                    AppUtils.showAlert(msg);
                }

                ;
            };
    /**
     * Same lockout, hash check and attempt counting as deletePasswordListener. A correct password
     * here leads to promptSetPassword, which asks whether the eKYC export should be zipped with a
     * password.
     */
    private DialogCallback sharePasswordListener = new DialogCallback() {
        @Override
        public void onCancel(View.OnClickListener listener) {
            // Negative button
            attemptCount = 0;
            if (alertDialog != null) {
                alertDialog.dismiss();
            }

        }

        @Override
        public void onSubmit(View.OnClickListener listener,
                         String pass) {
            attemptCount = 0;
            String msg = "";
            if (!TextUtils.isEmpty(pass)) {
                int passCount =
                        Integer
                                .valueOf(ProfileStore.getInstance()
                                        .getPasswordAttemptCount());
                if (passCount >= Integer
                        .valueOf(ProfileStore.getInstance()
                                .getMaxPasswordAttempts())) {
                    AppUtils
                            .showAlert(getString(
                                    R.string.alert_lbl_passwords_exceeds_count));
                    List<ResidentProfile> profiles =
                            ProfileStore.getInstance().getResidentProfiles();
                    if (profiles != null && profiles.size() > 0) {
                        for (int i = 0; i < profiles.size(); i++) {
                            ResidentProfile p = profiles.get(i);
                            if (p != null) {
                                String uid = p.getUid();
                                ProfileStore.getInstance().setPasswordAttemptCount(
                                        getString(
                                                R.string.pc));
                                ProfileStore.getInstance().deleteResidentProfile(uid);
                            }

                        }
                    }
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                    ProfileStore
                            .getInstance()
                            .setPasswordStatus(String.valueOf(R.string.SH_EXPIRED));
                    // reset password
                    Intent i =
                            new Intent(
                                    activity,
                                    ResetPasswordActivity.class);
                    startActivityForResult(i,
                            1);
                    activity.finish();
                    return;
                } else {
                    if (AppUtils.hash(pass)
                            .equals(
                                    ProfileStore.getInstance()
                                            .getPasswordHash())) {
                        // Positive button
                        if (alertDialog != null) {
                            alertDialog.dismiss();
                        }
                        ProfileStore.getInstance().setPasswordAttemptCount(
                                getString(R.string.pc));
                        promptSetPassword();
                        return;
                    } else {
                        passCount = passCount + 1;
                        ProfileStore
                                .getInstance()
                                .setPasswordAttemptCount(String
                                        .valueOf(passCount));
                        attemptsLeft =
                                Integer.valueOf(ProfileStore
                                        .getInstance()
                                        .getMaxPasswordAttempts())
                                        - passCount;

                        // Build password mismatched and attempts left msg
                        msg =
                                getString(R.string.alert__lbl__password_do_not_match)
                                        + "\n"
                                        + getString(R.string.alert_lbl_password_attempts_left)
                                        + attemptsLeft;
                    }
                }
            } else {
                msg =
                        activity.getString(R.string.alert__lbl__provide_password);
            }
            AppUtils.showAlert(msg);
        }

        ;
    };
    /**
     * Handles the OTP entry dialog that opens after an OTP request. Cancelling only closes it, and
     * submitting closes it before the value is checked.
     */
    private DialogCallback syncOtpListener =
            new DialogCallback() {
                @Override
                public void onCancel(View.OnClickListener listener) {
                    // Negative button
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                }

                @Override
                public void onSubmit(View.OnClickListener listener,
                                 String pass) {
                    // Positive button
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                    // The entered OTP is kept so an interrupted sync can be replayed from onStart.
                    // The sync only starts if isValidOtp accepts it; otherwise the user is told.
                    enteredOtp = pass;
                    if (AppUtils.isValidOtp(pass)) {
                        requestProfileSync(pass);
                    } else {
                        AppUtils.showAlert(getString(R.string.alert_lbl_invalid_otp));
                    }

                }
            };
    /**
     * Step one of every flow. When the server returns a nonce, a blocking progress dialog is
     * shown, the flow is marked as in flight, and the nonce goes to attestNonce. A null response
     * leaves the flow where it is.
     */
    private Response.Listener nonceResponseListener = new Response.Listener() {
        @Override
        public void onResponse(Object responseObj) {
            if (responseObj != null)
        {
            if (progressDialog != null) {
                progressDialog.show();
                requestInFlight = true;
                // The dialog cannot be cancelled, so the user cannot start a second action while
                // attestation is running.
                progressDialog.setCancelable(false);
            }
            attestNonce((NounceResponse) responseObj);
        }
        }
    };
    /**
     * JWS string from the last successful attestation. It is cleared to null when attestation
     * fails.
     */
    private String attestationJws;
    /**
     * Step two of every flow. On a successful attestation it saves the JWS, ends the in-flight
     * state and sends the follow-up request for the first pending flag it finds.
     */
    private OnSuccessListener<SafetyNetApi.AttestationResponse> safetyNetSuccessListener = new OnSuccessListener() {
        public void onAttestationResult(
                SafetyNetApi.AttestationResponse attestationResponse) {
            attestationJws = attestationResponse.getJwsResult();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            requestInFlight = false;
            // Each follow-up request carries the token nonce + "::" + JWS. A nonce "n1" and a JWS
            // "a.b.c" give "n1::a.b.c". The unlock request also carries unlockTotp, which was
            // computed before the flow started.
            if (unlockPending) {
                BiometricUnlockRequest req =
                        new BiometricUnlockRequest(profile.getUid(),
                                true, unlockTotp, nonce + "::" + attestationJws);
                new ApiClient(activity)
                        .send(req, unlockResponseListener,
                                unlockCallback);
            } else if (syncPending) {
                // Sync sends the OTP that requestProfileSync saved in syncOtp.
                SyncProfileRequest req =
                        new SyncProfileRequest(profile.getUid(),
                                syncOtp, nonce + "::" + attestationJws);
                new ApiClient(activity).send(req,
                        profileResponseListener, syncCallback);
            } else if (deletePending) {
                DeleteProfileRequest req =
                        new DeleteProfileRequest(profile.getUid(), nonce + "::" + attestationJws);
                new ApiClient(activity).send(req,
                        deleteResponseListener, deleteCallback);
            } else if (fetchPending) {
                // The fetch flow is completed by lockResponseListener and lockCallback.
                AttestationFetchRequest req =
                        new AttestationFetchRequest(profile.getUid(),
                                nonce + "::" + attestationJws);
                new ApiClient(activity).send(req,
                        lockResponseListener, lockCallback);
            } else if (otpUpdatePending) {
                // The OTP-update, notifications and VID flows send the same AttestedOtpRequest.
                // Only the success listener differs: the OTP dialog, NotificationActivity or
                // VIDGenerationActivity.
                AttestedOtpRequest req =
                        new AttestedOtpRequest(profile.getUid(), nonce + "::" + attestationJws);
                new ApiClient(activity).send(req,
                        otpResponseListener, otpCallback);
            } else if (notifyPending) {
                AttestedOtpRequest req =
                        new AttestedOtpRequest(profile.getUid(), nonce + "::" + attestationJws);
                new ApiClient(activity).send(req,
                        notificationsLaunchListener, otpCallback);
            } else if (qrPending) {
                SecureQrRequest req =
                        new SecureQrRequest(profile.getUid(), nonce + "::" + attestationJws);
                new ApiClient(activity).send(req,
                        qrResponseListener, qrCallback);
            } else if (vidPending) {
                AttestedOtpRequest req =
                        new AttestedOtpRequest(profile.getUid(), nonce + "::" + attestationJws);
                new ApiClient(activity).send(req,
                        vidLaunchListener, otpCallback);
            }
        }

        // The Tasks API calls this generic method with the result, and the cast forwards it to
        // onAttestationResult.
        @Override
        public void onSuccess(Object o) {
            onAttestationResult((SafetyNetApi.AttestationResponse) o);
        }
    };
    /**
     * Runs when attestation fails. It clears the JWS, dismisses the progress dialog and shows the
     * SafetyNet failure alert. The pending flag stays set, but requestInFlight becomes false, so
     * onStart will not replay the flow.
     */
    private OnFailureListener safetyNetFailureListener = new OnFailureListener() {
        @Override
        public void onFailure(Exception e) {
            attestationJws = null;
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            requestInFlight = false;
            if (e instanceof ApiException) {
                // Only ApiException failures are logged; other exception types go straight to the
                // alert.
                Log.e(logTag, "Safetynet! Error: " + e.getMessage());
            }

            AppUtils.showAlert(getString(R.string.toast_safetynet_failure));
        };
    };
    /**
     * Error callback for the step-one nonce request of every flow. Any API error ends the
     * in-flight state. Code 308 shows the invalid-package alert, and every other code shows the
     * nonce failure toast.
     */
    private ApiCallback errorCallback = new ApiCallback() {
        @Override
        public void onApiError(BaseModel baseModel) {
            requestInFlight = false;
            if (baseModel.getStatusCode()
                    .equals("308")) {
                AppUtils.showAlert(getString(
                        R.string.toast_lbl_invalid_apk_name));
            } else {
                ( (BaseActivity) getActivity() )
                        .showToast(getString(R.string.nonce_failed));
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // A network failure of the nonce request clears the in-flight state without any
            // message.
            requestInFlight = false;
        }
    };
    /**
     * Nonce from the latest step-one response. It is kept so the success listener can build the
     * follow-up token.
     */
    String nonce;
    /**
     * Last OTP typed into the sync dialog. onStart uses it to replay an interrupted sync.
     */
    String enteredOtp;
    /**
     * Secure QR code from the latest QR response. It is combined with the uid to form qrData.
     */
    String secureQrCode;
    /**
     * Completes the notifications flow by opening NotificationActivity with this fragment's own
     * arguments, passed on unchanged.
     */
    private Response.Listener notificationsLaunchListener = new Response.Listener() {
        @Override
        public void onResponse(Object responseObj) {
            if (responseObj != null) {
                Bundle bun = getArguments();
                ActivityController.INSTANCE
                        .launchActivity(activity,
                                bun, NotificationActivity.class);
            }
        }
    };
    /**
     * Completes the VID flow the same way, opening VIDGenerationActivity with this fragment's
     * arguments.
     */
    private Response.Listener vidLaunchListener = new Response.Listener() {
        @Override
        public void onResponse(Object responseObj) {
            if (responseObj != null) {
                Bundle bun = getArguments();
                ActivityController.INSTANCE
                        .launchActivity(activity,
                                bun, VIDGenerationActivity.class);
            }
        }
    };
    /**
     * Completes the QR flow. The response is cast to SecureQRCodeResponse and handed to
     * showSecureQr.
     */
    private Response.Listener qrResponseListener = new Response.Listener() {
        @Override
        public void onResponse(Object responseObj) {
            if (responseObj != null) {
                showSecureQr((SecureQRCodeResponse) responseObj);
            }
        }
    };
    /**
     * QR payload in the form uid + ";" + secure code. For uid "X" and code "Y" it is "X;Y".
     */
    private String qrData;
    /**
     * Uid whose countdown onDestroyView cancels.
     */
    String lastUid;
    /**
     * OTP for the pending sync, set by requestProfileSync and read when the SyncProfileRequest is
     * built.
     */
    String syncOtp;

    /**
     * Synchronized, so that two threads calling it at the same time cannot create two stores. The
     * first call fixes the instance, built from whatever appContext held at that moment.
     */
    public static synchronized SecureStore getSecureStore() {
        if (cachedSecureStore == null) {
            cachedSecureStore = new SecureStore(
                    appContext);
        }
        return cachedSecureStore;
    }

    private void setProgress(double value) {
        progressValue = value;
    }

    /**
     * Converts the remaining time into a fraction of the TOTP period. If the period converts to
     * 30,000 ms and 12,000 ms remain, the result is 0.4.
     */
    private void updateCountdownText(long remainingTime) {
        double newValue = (double) remainingTime / TotpCodec
                .toMillis(timeSource.getPeriod());
        setProgress(newValue);
    }

    /**
     * Binds all views, sets up the card flip and the two tap targets, and then fills the card. The
     * order matters, because populateDetails writes into the views bound here.
     */
    private void initViews(View view) {
        View cardFront =
                view.findViewById(R.id.profile_details_card_front);
        final View cardBack =
                view.findViewById(R.id.profile_details_card_back);
        View card =
                view.findViewById(R.id.profile_details__card_layout);
        // A tap flips the card. If the front is visible, the front animates and the back is
        // revealed; if the front is gone, the back animates and the front returns. An INVISIBLE
        // front matches neither case, and the tap does nothing.
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (cardFront.getVisibility()) {
                    case View.VISIBLE:
                        showingBack = true;
                        cardFront.startAnimation(flipAnimation);
                        break;
                    case View.GONE:
                        showingBack = false;
                        cardBack.startAnimation(flipAnimation);
                        break;
                    default:
                }
            }
        });

        // The animation is loaded after the click listener is set but still inside initViews, so
        // it exists before any tap can reach the listener.
        flipAnimation =
                AnimationUtils.loadAnimation(activity,
                        R.anim.shrint_to_middle);
        flipAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // Applied once the shrink animation ends. It swaps the visible face and sets the front
            // or back label in 12-sp text.
            @Override
            public void onAnimationEnd(Animation animation) {
                if (showingBack) {
                    cardStatusText
                            .setText(R.string.profile__lbl__back);
                    cardStatusText
                            .setTextSize(12.0F);
                    cardBack.setVisibility(View.VISIBLE);
                    cardFront.setVisibility(View.GONE);
                } else {
                    cardStatusText.setText(R.string.profile__lbl__front);
                    cardStatusText
                            .setTextSize(12.0F);
                    cardBack.setVisibility(View.GONE);
                    cardFront.setVisibility(View.VISIBLE);
                }
            }
        });

        bioStatusLayout =
                view.findViewById(R.id.profile_details__layout_bio_status);
        // Taps on the status row go to this fragment's onClick.
        bioStatusLayout.setOnClickListener(this);

        bioStatusText =
                (TextView) view
                        .findViewById(R.id.profile_details__tv_bio_status);
        bioStatusIcon =
                (ImageView) view
                        .findViewById(R.id.profile_details__iv_bio_status);

        // The icon stays hidden until a status is known; updateBioStatus or a countdown tick makes
        // it visible.
        bioStatusIcon.setVisibility(View.INVISIBLE);

        Button showTotpButton =
                (Button) view
                        .findViewById(R.id.profile_show_totp);
        showTotpButton.setOnClickListener(this);
        userPhoto =
                (ImageView) view
                        .findViewById(R.id.profile_details__iv_user);
        uidText =
                (TextView) view
                        .findViewById(R.id.profile_details__tv_uid);
        nameText =
                (TextView) view
                        .findViewById(R.id.profile_details__tv_name);
        genderText =
                (TextView) view
                        .findViewById(R.id.profile_details__tv_gender);
        enrolmentNoText =
                (TextView) view
                        .findViewById(R.id.profile_details__tv_enrolment_no);
        lastUpdateText =
                (TextView) view
                        .findViewById(R.id.profile_details__tv_last_update);
        dobText =
                (TextView) view
                        .findViewById(R.id.profile_details__tv_dob);
        cardStatusText =
                (TextView) view
                        .findViewById(R.id.profile_details__tv_card_status);
        addressText =
                (TextView) view
                        .findViewById(R.id.profile_details__tv_address);
        populateDetails();

    }

    /**
     * Handles the two tap targets. The status row starts the unlock policy unless the biometrics
     * are already unlocked, and the TOTP button opens the generator for this uid.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profile_details__layout_bio_status:
                BiometricSettings bioSettings =
                        ProfileStore.getInstance().getBiometricSettings(profile.getUid());
                // While an unlock is active, through a running timer or the stored unlocked flag,
                // the row shows an alert instead of starting a new unlock.
                if (ProfileStore.getInstance().isBioUnlockActive(profile.getUid())
                        || bioSettings.isUnlockBiometrics()) {
                    String msg =
                            getString(R.string.alert__lbl__your_biometric_data_is_unlocked_you_can_not_access_the_bio_settings_now);
                    AppUtils.showAlert(msg);
                } else {
                    // The counter is raised and the row disabled before the policy runs.
                    // applyBiometricLockPolicy shows its password dialog only when the count is
                    // exactly 1, so a second tap while it is open has no effect.
                    attemptCount++;
                    bioStatusLayout.setEnabled(false);
                    enforceBiometricLock();
                }
                break;
            case R.id.profile_show_totp:
                Bundle totpBundle = new Bundle();
                // Only the uid is passed, under "bundle_key_uid". TotpGeneratorActivity gets no
                // other profile data.
                totpBundle.putSerializable("bundle_key_uid", profile.getUid());
                ActivityController.INSTANCE.launchActivity(activity, totpBundle, TotpGeneratorActivity.class);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the green unlocked state, confirms the unlock with an alert, and starts the unlock
     * timer for this uid with false and the stored unlock flag. The timer then reports through the
     * countdown broadcasts that countdownReceiver handles.
     */
    private void onBioUnlocked(BiometricSettings bioSettings) {
        // successfully unlocked bio
        updateBioStatus(
                true,
                true);
        AppUtils
                .showAlert(getString(R.string.alert__lbl__successfully_unlocked_your_bio_metrics));
        // Set bio unlock timer
        AppUtils.startBioUnlockTimer(profile.getUid(), false, bioSettings.isUnlockBiometrics());
    }

    /**
     * Runs on the UI thread because the SafetyNet listeners are bound to the activity. A null
     * response ends the flow silently; a null nonce ends it with the nonce failure message.
     */
    private void attestNonce(final NounceResponse nonceResp) {
        // The nonce response can arrive on a thread other than the UI thread, so the work is
        // posted to it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (nonceResp != null) {
                    // The step-one response is expected to hold response data. Only the nonce
                    // inside it is checked for null.
                    nonce = nonceResp.getResponseData().getNonce();
                    if (nonce != null) {
                        // Sends the nonce bytes to the SafetyNet attest call. The listeners are
                        // tied to the activity, and the Tasks API removes activity-scoped
                        // listeners when the activity stops. A flow interrupted that way never
                        // gets a result, keeps requestInFlight true, and is sent again by onStart.
                        SafetyNet
                                .getClient(
                                        getActivity())
                                .attest(
                                        nonce.getBytes(),
                                        "YOUR_SAFETYNET_API_KEY")
                                .addOnSuccessListener(
                                        getActivity(),
                                        safetyNetSuccessListener)
                                .addOnFailureListener(
                                        getActivity(),
                                        safetyNetFailureListener);

                    } else {
                        // Without a nonce there is nothing to attest, so the flow ends here with
                        // the nonce failure toast.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        requestInFlight = false;
                        ( (BaseActivity) getActivity() )
                                .showToast(getString(R.string.nonce_failed));
                    }
                }
            }
        });
    }

    private void showSecureQr(final SecureQRCodeResponse qrResp) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null response or a null code ends the QR flow without any message.
                if (qrResp != null) {
                    secureQrCode =
                            qrResp.getResponseData()
                                    .getSecureqrcode();
                    if (secureQrCode != null) {
                        qrData =
                                profile.getUid()
                                        + ";"
                                        + secureQrCode;

                        // The QR is shown in a new QRCodeFragment that replaces the content frame.
                        // It is added to the back stack, so Back returns to this profile.
                        Fragment qrFragment =
                                new QRCodeFragment();
                        FragmentTransaction fragmentTransaction =
                                getActivity()
                                        .getSupportFragmentManager()
                                        .beginTransaction();
                        Bundle bun = new Bundle();
                        bun.putSerializable(
                                "bundle_key_qr_data", qrData);
                        qrFragment.setArguments(bun);
                        fragmentTransaction.replace(R.id.content_frame,
                                qrFragment);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    }
                }
            }
        });
    }

    /**
     * Writes the decoded eKYC to a randomly named .xml file, zips it to a .zip with the same UUID,
     * removes the .xml and shares the zip through the FileProvider. Nothing happens if no profile
     * data is stored for the uid or the file cannot be written.
     */
    private void exportEkycZip(String password) {
        // Reads the stored profile data for the uid. If nothing is stored, nothing is exported.
        ProfileResponse.ProfileResponseData data =
                ProfileStore.getInstance().getProfileData(profile.getUid());
        if (data != null) {
            // The decoded eKYC text is written out with the platform's default charset.
            String ekyc = AppUtils.decodeEkyc(data.getEkycData());
            // Save eKYC to a file
            String uuid = UUID.randomUUID().toString();
            String path =
                    AppUtils.getExportDir().getAbsolutePath()
                            + File.separator + uuid + ".xml";
            File file = new File(path);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                // If writing fails, the partial file is removed and nothing is zipped or shared.
                fos.write(ekyc.getBytes());
            } catch (Exception e) {
                file.delete();
                return;
            }

            // Zip
            String zipPath =
                    AppUtils.getExportDir().getAbsolutePath()
                            + File.separator + uuid + ".zip";
            File zipFile = new File(zipPath);
            // ZipUtils receives the password as given, including null when the user chose not to
            // set one.
            ZipUtils
                    .zip(password, file.getAbsolutePath(),
                            zipFile.getAbsolutePath());
            // The plain .xml is removed once it is in the zip.
            file.delete();
            // The zip is only scheduled for deletion when the VM exits, so it stays available to
            // the share target.
            zipFile.deleteOnExit();
            // FileProvider throws IllegalArgumentException when the file lies outside its
            // configured paths. Here that case is caught and nothing is shared.
            try {
                Uri uri = FileProvider
                        .getUriForFile(
                                activity,
                                getString(R.string.file_provider_authority),
                                zipFile);

                AppUtils.shareFile(activity, uri);

            } catch (IllegalArgumentException e) {

            }
        }
    }

    /**
     * Starts the unlock flow. Unlock becomes the only pending flag, and the UNL_BIO nonce request
     * is sent. The TOTP itself goes out later, when the success listener reads the unlockTotp
     * field.
     */
    private void requestBioUnlock(String uid, boolean isEnableBioLock, String totp) {
        unlockPending = true;
        syncPending = false;
        deletePending = false;
        otpUpdatePending = false;
        fetchPending = false;
        notifyPending = false;
        qrPending = false;
        vidPending = false;
        ProfileRequest req =
                new ProfileRequest(uid, "UNL_BIO");
        new ApiClient(getActivity()).send(req, nonceResponseListener,
                errorCallback);
    }

    /**
     * Draws one of three states: grey when the lock is disabled in settings, red when it is
     * locked, green when it is unlocked. The grey state returns early, so it takes precedence over
     * the other two.
     */
    private void updateBioStatus(boolean isEnableBioLock, boolean isBioUnlocked) {

        if (!isEnableBioLock) { //biometrics lock is disabled in bio settings
            bioStatusIcon.setVisibility(View.VISIBLE);
            bioStatusIcon.setImageResource(R.drawable.ic_bio_grey);
            bioStatusText.setText(getString(R.string.biometric_lbl__please_got_to_biometric_settings_to_enable_unlocking_biometrics));
            bioStatusText.setTextColor(getResources().getColor(R.color.Black));

            // Besides the grey row, a toast repeats the hint whenever ProfileStore says it should
            // be shown for this uid.
            if (ProfileStore.getInstance().shouldShowBioLockHint(profile.getUid())){
                ((BaseActivity) activity).showToast(getString(R.string.biometric_lbl__please_got_to_biometric_settings_to_enable_unlocking_biometrics));
            }

            return;
        }

        if (!isBioUnlocked) {
            bioStatusIcon.setVisibility(View.VISIBLE);
            bioStatusIcon.setImageResource(R.drawable.ic_bio_red);
            bioStatusText.setText(R.string.biometric_lbl__biometrics_locked);
            bioStatusText.setTextColor(getResources().getColor(R.color.Red));

            // A locked profile cannot have a running unlock, so its stored countdown is cancelled.
            ProfileStore.getInstance().cancelCountDown(profile.getUid());

        } else {
            bioStatusIcon.setVisibility(View.VISIBLE);
            bioStatusIcon.setImageResource(R.drawable.ic_bio_green);
            bioStatusText.setText(R.string.biometric_lbl__biometrics_unlock);
            bioStatusText.setTextColor(getResources().getColor(R.color.Green));
        }
    }

    /**
     * Stopping first ensures that only one timer ticks at a time. Both callbacks are ignored once
     * the fragment is detached (isAdded() is false), and any exception from them is swallowed, so
     * a tick that arrives during teardown cannot crash the app.
     */
    private void startCountdown() {
        stopCountdown();
        countdownTimer =
                new CountdownTimer(timeSource, secureStore,
                        100L);
        countdownTimer
                .setListener(new CountdownTimer.CountdownListener() {
                    @Override
                    public void onFinish() {
                        try {
                            if (isAdded()) {
                                onCountdownFinished();
                            }
                        } catch (Exception e) {
                            return;
                        }
                    }

                    @Override
                    public void onTick(long remaining) {
                        try {
                            if (isAdded()) {
                                updateCountdownText(remaining);
                            }
                        } catch (Exception e) {
                            return;
                        }
                    }
                });
        countdownTimer.start();

    }

    /**
     * At the end of a period the progress is set to full.
     */
    private void onCountdownFinished() {
        setProgress(1.0);
    }

    /**
     * Stops the timer and clears the field, so the next startCountdown begins from a clean state.
     */
    private void stopCountdown() {
        if (countdownTimer != null) {
            countdownTimer.stop();
            countdownTimer = null;
        }
    }

    /**
     * Enables the options menu, saves the application context, loads the profile from the
     * arguments and starts the attested fetch. It then builds the time source and takes the shared
     * SecureStore.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // This must run before getSecureStore() at the end of this method, because that call reads
        // appContext.
        appContext = getActivity().getApplicationContext();

        if (getArguments() != null) {
            profile =
                    (ResidentProfile) getArguments().getSerializable(
                            bundle_key_resident_data);
            // Update title bar
            if (profile != null) {
                ( (BaseActivity) activity )
                        .setTitleText(getString(R.string.title__lbl__profile_details) + " - " + profile.getName());
            }
            // The fetch starts before any view exists. If it returns first, progressDialog is
            // still null, so neither the dialog nor requestInFlight is set for it.
            requestProfile();
        }
        // 30L is the TOTP period used both by buildUnlockTotp's counter and by the countdown
        // fraction.
        timeSource =
                new RollingTimeSource(30L);
        secureStore = getSecureStore();

    }

    /**
     * Entry point for the status row tap; the policy itself is in applyBiometricLockPolicy.
     */
    private void enforceBiometricLock() {
        applyBiometricLockPolicy();
    }

    /**
     * Starts the fetch flow with action "GET_PRF". After attestation, the success listener sends
     * an AttestationFetchRequest, which lockResponseListener and lockCallback complete.
     */
    private void requestProfile() {
        unlockPending = false;
        syncPending = false;
        deletePending = false;
        otpUpdatePending = false;
        fetchPending = true;
        notifyPending = false;
        qrPending = false;
        vidPending = false;
        ProfileRequest req =
                new ProfileRequest(profile.getUid(),
                        "GET_PRF");
        new ApiClient(getActivity()).send(req,
                nonceResponseListener, errorCallback);
    }

    /**
     * TOTP built by buildUnlockTotp before an unlock flow starts. The success listener and the
     * onStart replay both read it.
     */
    String unlockTotp;

    /**
     * Notifications, VID and OTP update all ask for their nonce with "REQ_OTP". Only the pending
     * flag decides which listener handles the attested result.
     */
    private void requestNotifications() {
        otpUpdatePending = false;
        notifyPending = true;
        unlockPending = false;
        syncPending = false;
        deletePending = false;
        fetchPending = false;
        qrPending = false;
        vidPending = false;
        ProfileRequest req =
                new ProfileRequest(profile.getUid(),
                        "REQ_OTP");
        new ApiClient(getActivity()).send(req,
                nonceResponseListener, errorCallback);
    }

    private void requestVid() {
        otpUpdatePending = false;
        notifyPending = false;
        unlockPending = false;
        syncPending = false;
        deletePending = false;
        fetchPending = false;
        qrPending = false;
        vidPending = true;
        ProfileRequest req =
                new ProfileRequest(profile.getUid(),
                        "REQ_OTP");
        new ApiClient(getActivity()).send(req,
                nonceResponseListener, errorCallback);
    }

    /**
     * Opens FeedbackActivity with this fragment's arguments, passed on unchanged; no request is
     * made.
     */
    private void openFeedback() {
        Bundle bun = getArguments();
        ActivityController.INSTANCE.launchActivity(activity, bun,
                FeedbackActivity.class);
    }

    /**
     * Starts the sync flow with action "SYN_PRO". The OTP is kept in syncOtp, so the
     * SyncProfileRequest can carry it after attestation.
     */
    private void requestProfileSync(String otp) {
        syncOtp = otp;
        syncPending = true;
        unlockPending = false;
        deletePending = false;
        otpUpdatePending = false;
        fetchPending = false;
        notifyPending = false;
        qrPending = false;
        vidPending = false;
        ProfileRequest req =
                new ProfileRequest(profile.getUid(),
                        "SYN_PRO");
        new ApiClient(getActivity()).send(req,
                nonceResponseListener, errorCallback);
    }

    /**
     * An OTP is requested only while the biometrics are locked. During an active or stored unlock,
     * an alert is shown instead.
     */
    private void requestOtpUpdate() {
        BiometricSettings bioSettings =
                ProfileStore.getInstance().getBiometricSettings(profile.getUid());
        if (ProfileStore.getInstance().isBioUnlockActive(profile.getUid())
                || bioSettings.isUnlockBiometrics()) {
            String msg =
                    getString(R.string.alert__lbl__your_biometric_data_is_unlocked_you_can_not_access_it_right_now);
            AppUtils.showAlert(msg);
        } else {
            otpUpdatePending = true;
            unlockPending = false;
            syncPending = false;
            deletePending = false;
            fetchPending = false;
            notifyPending = false;
            qrPending = false;
            vidPending = false;
            ProfileRequest req =
                    new ProfileRequest(profile.getUid(),
                            "REQ_OTP");
            new ApiClient(getActivity()).send(req,
                    nonceResponseListener, errorCallback);
        }
    }

    /**
     * If the ask-password setting is on, detected by comparing the hash of the settings key with
     * the stored value, a password dialog opens behind the attemptCount gate. Otherwise the yes/no
     * confirmation opens directly.
     */
    private void confirmDeleteProfile() {
        if (AppUtils.hash(
                getString(R.string.settings__key__ask_password))
                .equals(ProfileStore.getInstance().getAskPasswordSetting())) {
            attemptCount++;
            // The password dialog opens only on the first tap since the last reset, and only if no
            // other dialog is showing in alertDialog.
            if (attemptCount == 1) {
                if (alertDialog == null || !alertDialog.isShowing()) {
                    alertDialog =
                            AppUtils.showPasswordDialog(activity, deletePasswordListener);
                }
            }
        } else {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(
                            getActivity());
            builder.setCancelable(true);
            builder.setMessage(activity
                    .getString(R.string.alert__lbl__are_you_sure_want_to_delete_your_profile));
            builder.setPositiveButton(getString(R.string.dialog__btn__yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // Same flag handling as the confirmation in deletePasswordListener:
                            // delete is marked as the only pending flow, and a DEL_PRF nonce is
                            // requested.
                            deletePending = true;
                            syncPending = false;
                            unlockPending = false;
                            otpUpdatePending = false;
                            fetchPending = false;
                            notifyPending = false;
                            qrPending = false;
                            vidPending = false;
                            ProfileRequest req =
                                    new ProfileRequest(
                                            profile.getUid(),
                                            "DEL_PRF");
                            new ApiClient(getActivity()).send(req,
                                    nonceResponseListener,
                                    errorCallback);
                        }
                    });

            builder.setNegativeButton(getString(R.string.dialog__btn__no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // cancel
                        }
                    });
            builder.create().show();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The layout is only inflated here. Views are bound in onViewCreated through initViews.
        View view =
                inflater.inflate(R.layout.fragment_profile_details,
                        container, false);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_profile_details, menu);
    }

    /**
     * Dispatches the menu items. Update, QR, delete, notifications, bio settings and VID are
     * refused while the biometrics are unlocked. Every path ends in super.onOptionsItemSelected,
     * whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        String msg = "";
        switch (item.getItemId()) {
            case R.id.menu_update_profile:
                requestOtpUpdate();
                break;
            case R.id.menu_show_qr_code:
                requestQrCode();
                break;
            case R.id.menu_delete_profile:
                BiometricSettings bioSettings =
                        ProfileStore.getInstance().getBiometricSettings(profile.getUid());
                // The same unlock check as in requestOtpUpdate. The delete menu item does the
                // check here, before confirmDeleteProfile is reached.
                if (ProfileStore.getInstance().isBioUnlockActive(profile.getUid())
                        || bioSettings.isUnlockBiometrics()) {
                    msg = getString(R.string.alert__lbl__your_biometric_data_is_unlocked_you_can_not_access_it_right_now);
                    AppUtils.showAlert(msg);
                    break;
                }
                confirmDeleteProfile();
                break;
            case R.id.menu_share_ekyc:
                // With the ask-password setting on, the share goes through sharePasswordListener
                // first. Otherwise it goes straight to the export-password question.
                if (AppUtils.hash(
                        getString(R.string.settings__key__ask_password))
                        .equals(ProfileStore.getInstance().getAskPasswordSetting())) {
                    attemptCount++;
                    if (attemptCount == 1) {
                        if (alertDialog == null
                                || !alertDialog.isShowing()) {
                            alertDialog =
                                    AppUtils
                                            .showPasswordDialog(activity,
                                                    sharePasswordListener);
                        }
                    }
                    break;
                } else {
                    promptSetPassword();
                }
                break;
            case R.id.menu_feedback:
                openFeedback();
                break;
            case R.id.menu_notifications:
                BiometricSettings bioSettings1 =
                        ProfileStore.getInstance().getBiometricSettings(profile.getUid());
                if (ProfileStore.getInstance().isBioUnlockActive(profile.getUid())
                        || bioSettings1.isUnlockBiometrics()) {
                    msg = getString(R.string.alert__lbl__your_biometric_data_is_unlocked_you_can_not_access_it_right_now);
                    AppUtils.showAlert(msg);
                    break;
                }
                requestNotifications();
                break;
            case R.id.menu_bio_settings:
                BiometricSettings bioSettings2 =
                        ProfileStore.getInstance().getBiometricSettings(profile.getUid());
                if (ProfileStore.getInstance().isBioUnlockActive(profile.getUid())
                        || bioSettings2.isUnlockBiometrics()) {
                    msg = getString(R.string.alert__lbl__your_biometric_data_is_unlocked_you_can_not_access_the_bio_settings_now);
                    AppUtils.showAlert(msg);
                } else {
                    // Opening the settings screen resets the tap gate and enables the status row
                    // again, so both work when the user comes back.
                    attemptCount = 0;
                    bioStatusLayout.setEnabled(true);
                    Bundle bun = new Bundle();
                    bun.putSerializable(bundle_key_resident_data,
                            profile);
                    ActivityController.INSTANCE
                            .launchActivity(activity,
                                    bun,
                                    BiometricPreferencesActivity.class);
                }
                break;
            case R.id.menu_vid_generation:
                BiometricSettings bioSettings3 =
                        ProfileStore.getInstance().getBiometricSettings(profile.getUid());
                if (ProfileStore.getInstance().isBioUnlockActive(profile.getUid())
                        || bioSettings3.isUnlockBiometrics()) {
                    msg = getString(R.string.alert__lbl__your_biometric_data_is_unlocked_you_can_not_access_it_right_now);
                    AppUtils.showAlert(msg);
                    break;
                }
                requestVid();
                break;

            // The Up button starts HomeActivity and closes this one, instead of relying on the
            // back stack.
            case android.R.id.home:
                ActivityController.INSTANCE.launchActivity(activity, HomeActivity.class);
                activity.finish();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks whether the export should get a password. A second dialog is not opened while one is
     * still showing.
     */
    private void promptSetPassword() {
        if (alertDialog == null || !alertDialog.isShowing()) {
            alertDialog =
                    AppUtils
                            .showConfirmDialog(getString(R.string.alert__lbl__do_you_want_to_set_the_password_for_your_profile_data),
                                    activity, exportPasswordListener,
                                    getString(R.string.dialog__btn__yes),
                                    getString(R.string.dialog__btn__no));
        }

    }

    /**
     * Starts the secure QR flow with action "REQ_QRC", unless the biometrics are unlocked.
     */
    private void requestQrCode() {
        BiometricSettings bioSettings =
                ProfileStore.getInstance().getBiometricSettings(profile.getUid());
        if (ProfileStore.getInstance().isBioUnlockActive(profile.getUid())
                || bioSettings.isUnlockBiometrics()) {
            String msg =
                    getString(R.string.alert__lbl__your_biometric_data_is_unlocked_you_can_not_access_it_right_now);
            AppUtils.showAlert(msg);
        } else {
            qrPending = true;
            otpUpdatePending = false;
            unlockPending = false;
            syncPending = false;
            deletePending = false;
            fetchPending = false;
            notifyPending = false;
            vidPending = false;
            ProfileRequest req =
                    new ProfileRequest(profile.getUid(),
                            "REQ_QRC");
            new ApiClient(getActivity()).send(req,
                    nonceResponseListener, errorCallback);
        }
    }

    @Override
    public void onDestroyView() {
        // The receiver is unregistered with the view, and the countdown stored for lastUid is
        // cancelled.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(countdownReceiver);
        ProfileStore.getInstance().cancelCountDown(lastUid);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The countdown receiver is unregistered on pause, with its SMS filter, and registered
        // again with both in onResume.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(countdownReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // The countdown action and the SMS action share one filter, so a single registration
            // covers both.
            IntentFilter intentFilterCountdown =
                    new IntentFilter(
                            "broad_cast_action_count_down_timer");
            intentFilterCountdown.addAction("broad_cast_receiver_sms_otp_code");
            LocalBroadcastManager.getInstance(activity).registerReceiver(
                    countdownReceiver, intentFilterCountdown);
        } catch (Exception e){}


        // Redraws the status row from the stored settings. If the lock is disabled or the profile
        // is locked, the row is drawn and the stored countdown cancelled. Only an enabled lock
        // that is unlocked keeps its countdown, so enabled=true with unlocked=true stays green and
        // keeps ticking.
        if (profile != null) {
            BiometricSettings bioSettings =
                    ProfileStore.getInstance().getBiometricSettings(profile.getUid());
            if (bioSettings != null) {
                if (!bioSettings.isEnableBiometricsLock()
                        || !bioSettings.isUnlockBiometrics()) {
                    updateBioStatus(
                            bioSettings.isEnableBiometricsLock(),
                            bioSettings.isUnlockBiometrics());
                    ProfileStore.getInstance().cancelCountDown(profile.getUid());
                    return;
                }
                updateBioStatus(bioSettings.isEnableBiometricsLock(),
                        bioSettings.isUnlockBiometrics());
            }
        }
    }

    /**
     * Restarts the TOTP countdown, registers the receiver for SMS codes, and replays a flow that
     * stopped mid-attestation.
     */
    @Override
    public void onStart() {
        super.onStart();
        startCountdown();

        IntentFilter intentFilterTotpOtp =
                new IntentFilter(
                        "broad_cast_receiver_sms_otp_code");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(countdownReceiver,
                intentFilterTotpOtp);

        // Repeat a request that was interrupted while waiting for attestation
        if (requestInFlight){
            // The dialog from the interrupted flow is dismissed; the replayed flow shows a new one
            // when its nonce arrives.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Each replay method resets all eight flags to its own flow. Since only one flag is
            // set at a time, only one of the following branches sends a request.
            if (fetchPending){
                requestProfile();
            }

            if (unlockPending) {
                // The unlock replay reuses the unlockTotp computed before the interruption, rather
                // than building a new one.
                requestBioUnlock(profile.getUid(), true, unlockTotp);
            }

            if (syncPending){
                // Replays the sync with the value the user last typed. syncOtpListener stores
                // it in enteredOtp even when isValidOtp rejects it.
                requestProfileSync(enteredOtp);
            }

            if (deletePending) {
                // Delete is replayed by sending DEL_PRF directly. deletePending is already set, so
                // the flags need no change.
                ProfileRequest req =
                        new ProfileRequest(
                                profile.getUid(),
                                "DEL_PRF");
                new ApiClient(getActivity()).send(req,
                        nonceResponseListener,
                        errorCallback);
            }

            if (otpUpdatePending){
                requestOtpUpdate();
            }

            if (notifyPending){
                requestNotifications();
            }

            if (qrPending){
                requestQrCode();
            }

            if (vidPending){
                requestVid();
            }
            // The flag is cleared after the replay is sent; the replayed nonce response sets it
            // again.
            requestInFlight = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStart starts the countdown again.
        stopCountdown();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The progress dialog is rebuilt for each new view, so it is tied to the current
        // activity.
        progressDialog = new ProgressDialog(getActivity());
        // Title, message and spinner style are fixed. nonceResponseListener shows the dialog, and
        // attestation results dismiss it.
        progressDialog.setTitle("mAadhaar");
        progressDialog.setMessage("Loading...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Starts the displayed tries at the stored maximum. Integer.valueOf throws if that value
        // is not numeric.
        attemptsLeft = Integer.valueOf(ProfileStore.getInstance().getMaxPasswordAttempts());

        initViews(view);
    }

    /**
     * Produces a time-based code from the profile's sskey bytes and the counter.
     */
    public String generateTotp(ResidentProfile profile, int i,
                                  long counter) {
        // The code is built from the profile's sskey string, converted to bytes with the default
        // charset, and the time counter. The index argument is not used in building it.
        byte[] sk =
                profile.getSskey().getBytes();
        return TotpCodec.generate(sk, counter);
    }

    /**
     * Decides how an unlock starts. Missing settings do nothing. A disabled lock re-enables the
     * row and tells the user to change the settings. An already unlocked profile does nothing.
     * Otherwise a password-guarded dialog or a plain yes/no dialog starts the unlock.
     */
    protected void applyBiometricLockPolicy() {
        BiometricSettings bioSettings =
                ProfileStore.getInstance().getBiometricSettings(profile.getUid());
        if (bioSettings == null) {
            return;
        }
        boolean isEnableBioLock =
                bioSettings.isEnableBiometricsLock();
        boolean isBioUnlocked = bioSettings.isUnlockBiometrics();
        if (!isEnableBioLock) {
            bioStatusLayout.setEnabled(true);
            attemptCount = 0;
            String msg =
                    getString(R.string.alert__lbl__you_have_chosen_not_to_enable_biometric_lock_please_go_to_biometric_settings_and_set_your_preferences);
            AppUtils.showAlert(msg);
            return;
        }

        if (isBioUnlocked) {

            return;
        }

        String askPasswordHash =
                AppUtils.hash(getString(R.string.settings__key__ask_password));
        if (askPasswordHash.equals(ProfileStore.getInstance().getAskPasswordSetting())) {
            // The password dialog appears only on the first tap; onClick disabled the row, and the
            // dialog's callbacks re-enable it.
            if (attemptCount == 1) {
                if (alertDialog == null || !alertDialog.isShowing()) {
                    alertDialog =
                            AppUtils
                                    .showConfirmDialog(getString(R.string.alert__lbl__your_biometric_will_be_temporarily_unlocked_do_you_want_to_continue),
                                            activity,
                                            new DialogCallback() {
                                                @Override
                                                public void onCancel(
                                                        View.OnClickListener listener) {
                                                    // Negative
                                                    // button
                                                    attemptCount = 0;
                                                    bioStatusLayout
                                                            .setEnabled(true);
                                                    if (alertDialog != null) {
                                                        alertDialog
                                                                .dismiss();
                                                    }

                                                }

                                                @Override
                                                public void onSubmit(
                                                        View.OnClickListener listener,
                                                        String pass) {
                                                    attemptCount = 0;
                                                    bioStatusLayout.setEnabled(true);
                                                    String msg = "";
                                                    if (!TextUtils
                                                            .isEmpty(pass)) {
                                                        int passCount =
                                                                Integer
                                                                        .valueOf(ProfileStore
                                                                                .getInstance()
                                                                                .getPasswordAttemptCount());
                                                        // Same lockout as the other password dialogs:
                                                        // reaching the maximum deletes every stored profile
                                                        // and opens the reset screen.
                                                        if (passCount >= Integer
                                                                .valueOf(ProfileStore
                                                                        .getInstance()
                                                                        .getMaxPasswordAttempts())) {
                                                            AppUtils
                                                                    .showAlert(getString(R.string.alert_lbl_passwords_exceeds_count));
                                                            List<ResidentProfile> profiles =
                                                                    ProfileStore
                                                                            .getInstance()
                                                                            .getResidentProfiles();
                                                            if (profiles != null
                                                                    && profiles.size() > 0) {
                                                                for (int i =
                                                                     0; i < profiles
                                                                        .size(); i++) {
                                                                    ResidentProfile p =
                                                                            profiles.get(i);
                                                                    if (p != null) {
                                                                        String uid =
                                                                                p.getUid();
                                                                        ProfileStore
                                                                                .getInstance()
                                                                                .setPasswordAttemptCount(getString(R.string.pc));
                                                                        ProfileStore
                                                                                .getInstance()
                                                                                .deleteResidentProfile(
                                                                                        uid);
                                                                    }

                                                                }
                                                            }
                                                            if (alertDialog != null) {
                                                                alertDialog
                                                                        .dismiss();
                                                            }
                                                            ProfileStore
                                                                    .getInstance()
                                                                    .setPasswordStatus(String.valueOf(R.string.SH_EXPIRED));
                                                            // reset
                                                            // password
                                                            Intent i =
                                                                    new Intent(
                                                                            activity,
                                                                            ResetPasswordActivity.class);
                                                            startActivityForResult(
                                                                    i,
                                                                    1);
                                                            activity.finish();
                                                            return;
                                                        } else {
                                                            if (AppUtils
                                                                    .hash(pass)
                                                                    .equals(ProfileStore
                                                                            .getInstance()
                                                                            .getPasswordHash())) {
                                                                // Positive
                                                                // button
                                                                if (alertDialog != null) {
                                                                    alertDialog
                                                                            .dismiss();
                                                                }
                                                                // The TOTP is built only after the password matches.
                                                                // Then the attempt counter is reset and the UNL_BIO
                                                                // flow starts.
                                                                unlockTotp = buildUnlockTotp(
                                                                        profile
                                                                                .getUid());
                                                                ProfileStore
                                                                        .getInstance()
                                                                        .setPasswordAttemptCount(getString(R.string.pc));
                                                                requestBioUnlock(
                                                                        profile
                                                                                .getUid(),
                                                                        true,
                                                                        unlockTotp);
                                                                return;
                                                            } else {
                                                                // A wrong password is counted and saved, and the
                                                                // message shows the tries left. With a maximum of 3
                                                                // and a previous count of 0, the message ends with
                                                                // 2.
                                                                passCount =
                                                                        passCount + 1;
                                                                ProfileStore
                                                                        .getInstance()
                                                                        .setPasswordAttemptCount(String
                                                                                .valueOf(passCount));
                                                                attemptsLeft =
                                                                        Integer.valueOf(ProfileStore
                                                                                .getInstance()
                                                                                .getMaxPasswordAttempts())
                                                                                - passCount;

                                                                // Build password mismatched and attempts left msg
                                                                msg =
                                                                        getString(R.string.alert__lbl__password_do_not_match)
                                                                                + "\n"
                                                                                + getString(R.string.alert_lbl_password_attempts_left)
                                                                                + attemptsLeft;
                                                            }
                                                        }
                                                    } else {
                                                        msg =
                                                                getString(R.string.alert__lbl__provide_password);
                                                    }
                                                    AppUtils.showAlert(msg);
                                                }
                                            },
                                            getString(R.string.dialog__btn__yes),
                                            getString(R.string.dialog__btn__no));
                }
            }
        } else {
            // Without the ask-password setting, a plain confirmation starts the unlock directly.
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(
                            getActivity());
            builder.setCancelable(true);
            builder.setMessage(getString(R.string.alert__lbl__your_biometric_will_be_temporarily_unlocked_do_you_want_to_continue));
            builder.setPositiveButton(getString(R.string.dialog__btn__yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // Building the TOTP when Yes is pressed keeps its counter close to the
                            // moment the request is sent.
                            unlockTotp = buildUnlockTotp(profile.getUid());
                            requestBioUnlock(profile.getUid(), true,
                                    unlockTotp);
                        }
                    });

            builder.setNegativeButton(getString(R.string.dialog__btn__no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // cancel
                        }
                    });
            // Answered or dismissed, the status row takes taps again.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    attemptCount = 0;
                    bioStatusLayout.setEnabled(true);
                }
            });
            builder.create().show();
        }
    }

    /**
     * Builds the unlock TOTP for the uid. The counter comes from the SecureStore time through the
     * 30L time source, and the code is generated from the matching stored profile. If no profile
     * matches or generation throws, the result is ""; if several profiles match, the last one
     * wins.
     */
    private String buildUnlockTotp(String uid) {
        // sskey
        String totp = "";
        long counter =
                timeSource.getCounter(TotpCodec
                        .currentTime(secureStore.getTime()));
        List<ResidentProfile> profiles =
                ProfileStore.getInstance().getResidentProfiles();
        // The list is expected to be non-null; an empty list skips the loop and returns "".
        int size = profiles.size();
        if (size > 0) {
            if (residentCacheArray.length != size) {
                residentCacheArray = new ResidentProfile[size];
            }
            for (int i = 0; i < size; i++) {
                ResidentProfile resident = profiles.get(i);
                if (uid.equals(resident.getUid())) {
                    try {
                        totp = generateTotp(resident, i, counter);
                    } catch (Exception e) {
                        Log.e(logTag, "Exception::"+e.getMessage());
                    }
                }
            }
        }
        return totp;
    }

    /**
     * Clears this uid's activation, deletes its stored profile and alerts the user. It then
     * broadcasts the profile-list update and finishes the activity, because the profile can no
     * longer be shown here.
     */
    private void onProfileDeactivated() {
        ActivationStore.getInstance().clearActivation(profile.getUid());
        ProfileStore.getInstance().deleteResidentProfile(profile.getUid());
        AppUtils
                .showAlert(getString(R.string.alert__lbl__please_verify_this_profile_activated_on_other_device));
        // Profile activated on other device, sync and update UI required
        LocalBroadcastManager
                .getInstance(activity)
                .sendBroadcast(
                        new Intent(
                                "broad_cast_action_update_profile"));
        activity.finish();
    }

    private void populateDetails() {
        // A missing profile leaves the views as inflated.
        if (profile == null) {
            return;
        }
        Bitmap photo = profile.getPhotoAsImage();
        // A missing photo keeps whatever image the view already holds.
        if (photo != null) {
            userPhoto.setImageBitmap(photo);
        }
        // AppUtils records this profile and this activity as its current ones before the text
        // fields are filled.
        AppUtils.setCurrentProfile(profile);
        AppUtils.updateContext(activity);

        // The uid is formatted with false before display; formatUid decides the exact format.
        AppUtils.setText(uidText, AppUtils.formatUid(profile.getUid(), false));
        AppUtils.setText(nameText, profile.getName());
        AppUtils.setText(genderText,
                AppUtils.getGenderLabel(profile.getGender()));

        // The last-updated label is a format string from resources, filled with the profile's
        // formatted ts value.
        String lastUpdate = String.format(getResources().getString(R.string.profile__lbl__last_updated), AppUtils.formatTimestamp(profile.getTs()));

        AppUtils.setText(lastUpdateText,
                lastUpdate);
        AppUtils.setText(dobText, profile.getDob());
        AppUtils.setText(enrolmentNoText, profile.getEid());

        // The address is joined from nine parts in a fixed order, from care-of through state to
        // pincode. The pincode is the only part formatted with true.
        String address =
                AppUtils.formatAddressPart(profile.getCareof(), false)
                        + AppUtils
                        .formatAddressPart(profile.getBuilding(), false)
                        + AppUtils
                        .formatAddressPart(profile.getStreet(), false)
                        + AppUtils
                        .formatAddressPart(profile.getLocality(), false)
                        + AppUtils
                        .formatAddressPart(profile.getVtcName(), false)
                        + AppUtils.formatAddressPart(
                        profile.getPoName(), false)
                        + AppUtils
                        .formatAddressPart(profile.getDistrictName(),
                                false)
                        + AppUtils.formatAddressPart(
                        profile.getStateName(), false)
                        + AppUtils.formatAddressPart(
                        profile.getPincode(), true);

        AppUtils.setText(addressText, address);
    }
}
