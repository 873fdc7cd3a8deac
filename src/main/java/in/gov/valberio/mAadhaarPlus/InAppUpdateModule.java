/*
 * React Native module exposed as "InAppUpdate" that asks the Play update service whether an update
 * is available, starts a flexible or immediate update flow, and reports the outcome to JavaScript
 * through a promise. A cancel counter stored in shared preferences escalates the ordinary check
 * from flexible to immediate. Cancellations come back through the activity-result listener, which
 * either counts them or closes the app. A finished flexible download leads to a snackbar whose
 * action installs it, and host resume re-checks for downloaded or running updates. The fields
 * appUpdateManager, updatePromise, isMandatoryUpdate and cancelLimitReached are set by the two
 * check methods and read by the later callbacks, so nothing happens on resume or destroy until a
 * check has run.
 */
package in.gov.valberio.mAadhaarPlus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.Objects;

public class InAppUpdateModule extends ReactContextBaseJavaModule implements InstallStateUpdatedListener, LifecycleEventListener {


    /**
     * A new manager is created on every check call; until the first one it stays null, so the
     * snackbar, resume and destroy paths skip their update work.
     */
    private AppUpdateManager appUpdateManager;

    /**
     * Links startUpdateFlowForResult to the result handled in mActivityEventListener; it differs
     * from the 789 code MainActivity checks for capture results.
     */
    private static final int MY_REQUEST_CODE = 100;

    /**
     * Only the exact text "yes" marks a mandatory flow; it is compared with equals, so
     * checkInAppUpdateMandatory must not be passed null.
     */
    private String isMandatoryUpdate = "";
    /**
     * Promise of the most recent check call; cancellation, snackbar failure and resume paths
     * resolve it again later.
     */
    private Promise updatePromise = null;

    private SharedPreferences sharedPreferences;
    /**
     * Set when the cancel count forces the immediate flow; nothing in the module sets it back to
     * false, so it stays true for the module's lifetime.
     */
    private Boolean cancelLimitReached = false;

    private static ReactApplicationContext reactContext;

    //  Constructor
    InAppUpdateModule(ReactApplicationContext context) {
        super(context);
        // Stored statically, so each new module instance replaces the context used by all methods.
        reactContext = context;
        // Both registrations are required: activity results carry cancellations, and the lifecycle
        // hooks drive the resume check and listener removal.
        context.addActivityEventListener(mActivityEventListener);
        reactContext.addLifecycleEventListener(this);


        // This preferences file holds the "inAppCount" cancel counter read and written below.
        sharedPreferences = reactContext.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);

    }

    //  Name
    @Override
    public String getName() {
        return "InAppUpdate";
    }



    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
            // Ignores results that do not belong to this module's update flow.
            if (requestCode == MY_REQUEST_CODE) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    if(isMandatoryUpdate.equals("yes"))
                    {
                        // A cancelled mandatory flow finishes every activity in the task, so the
                        // app cannot be used without updating.
                        reactContext.getCurrentActivity().finishAffinity();

                    }else {
                        // Counts the cancel for escalation; for example, a stored 2 becomes 3, and
                        // the next checkInAppUpdate starts the immediate flow.
                        saveInAppCount();
                        if (updatePromise != null) {
                            // Resolved rather than rejected, so JavaScript receives the result
                            // code as text.
                            updatePromise.resolve("Update Flow failed! Result code: " + resultCode);
                        }
                        // After escalation, cancelling the immediate flow also closes the app,
                        // just as a mandatory one does.
                        if (cancelLimitReached){
                            reactContext.getCurrentActivity().finishAffinity();
                        }
                    }

                }

            }

        }

    };

    @ReactMethod
    public void checkInAppUpdate(Promise promise) {
        updatePromise = promise;
        // Each call builds a fresh manager and registers this module on it as the install-state
        // listener.
        appUpdateManager = AppUpdateManagerFactory.create(reactContext);

        appUpdateManager.registerListener(InAppUpdateModule.this);
        // Requests the update info and checks that the platform will allow the specified type of update.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            // The immediate branch below is reachable only when a flexible update is also allowed.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                // Escalation example: counts 0, 1 and 2 give a flexible flow, while 3 or more
                // start an immediate flow where the platform allows one.
                if (getInAppCount() >= 3 && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)){
                    cancelLimitReached = true;
                    startUpdateFlowMandatory(appUpdateInfo, promise);
                }else {
                    startUpdateFlow(appUpdateInfo,promise);
                }
            } else {
                if (promise != null) {
                    promise.resolve("No Update Available");
                }
                // With no update pending, the counter goes back to 0, so the next release starts
                // again with flexible prompts.
                resetInAppCount();
            }

            // Checked after either branch, so a download finished in an earlier session still gets
            // its install prompt.
            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                popupSnackbarForCompleteUpdate();
            }
        }).addOnFailureListener(e -> {
            // A failed update-info request rejects with that exception.
            promise.reject(e);
        });

    }


    @ReactMethod
    public void checkInAppUpdateMandatory(String isMandatory,Promise promise) {
        updatePromise = promise;
        // Stored before the asynchronous request, because onActivityResult and onHostResume read
        // it to decide whether a cancel closes the app.
        isMandatoryUpdate = isMandatory;
        appUpdateManager = AppUpdateManagerFactory.create(reactContext);

        appUpdateManager.registerListener(InAppUpdateModule.this);
        // Requests the update info and checks that the platform will allow the specified type of update.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    // This applies an immediate update. To apply a flexible update
                    // instead, pass in AppUpdateType.FLEXIBLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                startUpdateFlowMandatory(appUpdateInfo,promise);
                // Starting a mandatory flow clears the cancel counter as well.
                resetInAppCount();
            } else {
                if (promise != null) {
                    promise.resolve("No Mandatory Update Available");
                }
                resetInAppCount();
            }
        }).addOnFailureListener(e -> {
            promise.reject(e);
        });

    }

    private void startUpdateFlowMandatory(AppUpdateInfo appUpdateInfo, Promise promise) {
        try {

            // The immediate flow is full screen; its result returns to mActivityEventListener
            // under MY_REQUEST_CODE.
            appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.IMMEDIATE,
                    reactContext.getCurrentActivity(),
                    MY_REQUEST_CODE
            );

            // Resolves once the flow has launched, not when the install finishes; a later cancel
            // resolves updatePromise again.
            if (promise != null) {
                promise.resolve("Mandatory Update Started");
            }
        } catch (IntentSender.SendIntentException e) {

            if (promise != null) {
                promise.reject("Error", e);
            }
        }
    }

    private void startUpdateFlow(AppUpdateInfo appUpdateInfo , Promise promise)  {
        try {
            // Clearing the flag makes a cancel of this flexible flow count toward escalation
            // instead of closing the app.
            isMandatoryUpdate="";
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, reactContext.getCurrentActivity(),
                    MY_REQUEST_CODE);

            if (promise != null) {
                promise.resolve("Update Started");
            }

        } catch (IntentSender.SendIntentException e) {
            if (promise != null)
                promise.reject("Error", e);
        }
    }

    // Callback: notifies us when the state of the download changes.
    // Shows a user prompt to restart the app
    @Override
    public void onStateUpdate(InstallState installState) {
        // Called on the registered manager while a flexible download runs; only the DOWNLOADED
        // state leads to the install prompt.
        if (installState.installStatus() == InstallStatus.DOWNLOADED) {
            popupSnackbarForCompleteUpdate();
        }
    }

    public static int dpToPx(Activity activity, int dp) {
        float density = activity.getResources().getDisplayMetrics().density;
        // Example: 15 dp at density 2.75 gives 41.25, which rounds to 41 px.
        return Math.round(dp * density);
    }

    private void popupSnackbarForCompleteUpdate() {

        if (appUpdateManager != null) {

            try {
                // requireNonNull throws when no activity is current; that exception lands in the
                // catch below.
                int sideMarginPx = dpToPx(Objects.requireNonNull(reactContext.getCurrentActivity()), 15); // 15dp side margins
                int bottomMarginPx = dpToPx(reactContext.getCurrentActivity(), 15); // 15dp bottom margin


                Snackbar snackbar = Snackbar.make(
                        Objects.requireNonNull(reactContext.getCurrentActivity()).findViewById(android.R.id.content),
                        "An update has just been downloaded.",
                        Snackbar.LENGTH_INDEFINITE);


                snackbar.setBackgroundTint(ContextCompat.getColor(reactContext.getCurrentActivity(), android.R.color.black));
                snackbar.setActionTextColor(ContextCompat.getColor(reactContext.getCurrentActivity(), android.R.color.holo_blue_light));

                // completeUpdate installs the downloaded update and restarts the app.
                snackbar.setAction("Update Now", view -> appUpdateManager.completeUpdate());

                View snackbarView = snackbar.getView();
                TextView snackbarTextView = snackbarView.findViewById(R.id.snackbar_text); // ID of text view in Snackbar layout
                snackbarTextView.setTextColor(ContextCompat.getColor(reactContext.getCurrentActivity(), android.R.color.white));


                ViewGroup.LayoutParams snackbarParams = snackbarView.getLayoutParams();
                // Margins are applied only when the snackbar sits in a FrameLayout; otherwise its
                // default placement is kept.
                if (snackbarParams instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbarParams;
                    params.setMargins(sideMarginPx, 0, sideMarginPx, bottomMarginPx);
                    snackbarView.setLayoutParams(params);
                }

                snackbar.show();

            }catch (Exception e){
                // If the snackbar cannot be built and a promise exists, the message is reported
                // and the install runs at once without the prompt.
                if (updatePromise != null){
                    updatePromise.resolve("appUpdateManager restart " + e.getMessage());
                    appUpdateManager.completeUpdate();
                }
            }

        } else {
            if (updatePromise != null){
                updatePromise.resolve("appUpdateManager is null");
            }
        }
    }

    @Override
    public void onHostResume() {
        // For flexible in-app updates (downloading flow), the onHostResume is used to ensure that
        // the update is complete. If the update is mandatory, then this flow should be similar to the one followed when in-app update is available.
        if (appUpdateManager != null) {
            // Runs on every resume once a manager exists.
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {

                // If the update is downloaded but not installed,
                // notify the user to complete the update.
                if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                    popupSnackbarForCompleteUpdate();
                }

                //  Check if an update is already in progress
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    // If an in-app update is already running, resume the update; a mandatory one
                    // resumes as the immediate flow it was started as.
                    if (isMandatoryUpdate.equals("yes")) {
                        // A running flow is restarted as the type recorded by isMandatoryUpdate,
                        // and updatePromise is passed so it resolves again.
                        startUpdateFlowMandatory(appUpdateInfo, updatePromise);
                    } else {
                        startUpdateFlow(appUpdateInfo,updatePromise);
                    }
                }

            });
        }

    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {
        // To prevent memory leaks, Unregister the listener
        if (appUpdateManager != null) {
            // Only the latest manager is unregistered, since each check replaces the field.
            appUpdateManager.unregisterListener(this);
        }
    }

    private void saveInAppCount() {
        Integer cancelCount = getInAppCount();
        // Read, increment and write; a failed read counts from 0, so the stored value becomes 1.
        cancelCount = cancelCount + 1;
        try {
            if (reactContext != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("inAppCount", cancelCount);
                // commit writes synchronously, so the new count is stored before the cancel
                // handler may finish the app's activities.
                editor.commit();
            }
        } catch (Exception er) {
        }
    }

    private Integer getInAppCount() {
        Integer cancelCount = 0;
        try {
            if (reactContext != null) {
                // Gives 0 when the key was never written.
                cancelCount = sharedPreferences.getInt("inAppCount", 0);
            }
        } catch (Exception er) {
        }
        return cancelCount;
    }

    private void resetInAppCount() {
        try {
            if (reactContext != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Uses the same key that saveInAppCount and getInAppCount use.
                editor.putInt("inAppCount", 0);
                editor.commit();
            }
        } catch (Exception er) {
        }
    }
}
