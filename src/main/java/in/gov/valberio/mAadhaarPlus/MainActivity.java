/*
 * React Native host activity for the "unifiedApp" component. It marks its window secure, logs the
 * path of any launch URI, and runs root checks through RootDetectionCheck and a custom delegate
 * that also asks RootBeer. Capture results returned under request code 789 are parsed and turned
 * into a resolve or reject of the shared promise Constants.glpromise.
 */
package in.gov.valberio.mAadhaarPlus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.scottyab.rootbeer.RootBeer;

import in.gov.valberio.mAadhaarPlus.scanner.models.CaptureResponse;
import in.gov.valberio.mAadhaarPlus.utils.Constants;
import in.net.uidai.qrcodescanner.utils.RootDetectionCheck;

import javax.annotation.Nullable;

public class MainActivity extends ReactActivity {

    String userId=null;

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
       // createReactActivityDelegate also calls this method, so the validation runs when the
       // delegate is built as well.
       RootDetectionCheck.INSTANCE.rootValidation();
    return "unifiedApp";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // FLAG_SECURE blocks screenshots and screen recording of this window and blanks it in the
    // recent-apps view.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    Uri data = getIntent().getData();
    Log.e("call", "call");

    // getData is null when the activity starts without a URI; only the path is logged.
    if (data != null) {
        String path = data.getPath();
        Log.e("call", "path" + path);
    }
  }

  /**
   * Returns the {@link ReactActivityDelegate} that runs the root checks when it is created.
   */
   @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        return new MaadhaarReactActivityDelegate(this, getMainComponentName());
    }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Result of the capture request
    if (requestCode == 789 && resultCode == RESULT_OK) {
        String response = data.getStringExtra("response");
        Log.i("267------", "capture response received");
        handleCaptureResponse(response, this);
    }
  }

  /**
   * Resolves the shared promise only when a userId is saved; on success without a userId the
   * promise is rejected.
   */
  private void handleCaptureResponse(String responseXml, Context context) {
    try {
        CaptureResponse response = CaptureResponse.fromXML(responseXml);
        if (response.isSuccess()) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing key gives "", which takes the reject branch below.
            String savedUserId = preferences.getString("userId", "");
            preferences.getString("txn_ID", "");
            preferences.getString("session_ID", "");
            if (!savedUserId.equalsIgnoreCase("")) {
                Constants.glpromise.resolve(responseXml);
            } else {
                Constants.glpromise.reject("userId", "No user id is saved");
            }
        } else {
            // A failed capture rejects with the numeric error code as text and errInfo as the
            // message.
            Constants.glpromise.reject(String.valueOf(response.resp.errCode),
                    response.resp.errInfo);
        }
    } catch (Exception e) {
        // Catches parse errors and a null shared promise alike; a shared promise is rejected.
        Toast.makeText(this, "Something went wrong under handleCaptureResponse -Mainactivity", Toast.LENGTH_LONG).show();
        // The null check stops a promise that was never set from throwing again inside the catch.
        if (Constants.glpromise != null) {
            Constants.glpromise.reject(e);
        }
    }
  }

    public static class MaadhaarReactActivityDelegate extends ReactActivityDelegate {
        @Nullable private Bundle mInitialProps;
        @Nullable private final Activity mActivity;

        public MaadhaarReactActivityDelegate(ReactActivity activity, @Nullable String mainComponentName) {
            super(activity, mainComponentName);
            mActivity = activity;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Log.i("Intial call check :", " oncreate");

            RootDetectionCheck.INSTANCE.rootValidation();

                RootBeer rootBeer = new RootBeer(getContext());

                Log.i("Intial call check :", "Main Application");

                // When RootBeer reports root, a short toast is shown; when it does not, the device
                // is only logged as not rooted.
                if (rootBeer.isRooted()) {

                    Toast.makeText(getContext(), "Device is Rooted. Application You can't use in rooted dvice",
                            Toast.LENGTH_SHORT).show();

                } else {

                    Log.i("Intial call check :", "Device is not rooted");
                }
        }

        @Override
        @Nullable
        protected Bundle getLaunchOptions() {
            return mInitialProps;
        }
    }

}
