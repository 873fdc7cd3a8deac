/*
 * Imports a resident profile onto the device. A background task first gets a push-messaging
 * registration token, which enables the request button. The button validates the form and, after
 * confirmation, sends an SMS with the number, PIN code and name to the service short code, then
 * starts a two-minute countdown. A receiver registered in onResume takes a broadcast carrying the
 * reply's sender and body; on a Verified reply it keeps the reference code and phone number and
 * opens the password dialog, whose accept path leads through the terms dialog to WebRequest, which
 * posts the request, parses the reply with Gson and stores the resident and local user records in
 * two databases. REG_ID, RefOtp, PHONE_NUM, Password and LAST_REQUEST_STRING carry state between
 * these steps, and the retry menu item replays the password step whenever LAST_REQUEST_STRING is
 * not empty.
 */
package in.gov.valberio.maadhaarplus.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.SmsManager;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import in.gov.valberio.maadhaarplus.R;
import in.gov.valberio.maadhaarplus.beans.LocalUser;
import in.gov.valberio.mAadhaarPlus.beans.ResidentProfile;
import in.gov.valberio.maadhaarplus.beans.ServerResponseBean;
import in.gov.valberio.maadhaarplus.util.DBHelper;
import in.gov.valberio.maadhaarplus.util.UserDBHelper;
import in.gov.valberio.maadhaarplus.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Acts as its own click listener; onClick switches on the view id and handles only the request
 * button.
 */
public class CreateProfileActivity extends Activity implements View.OnClickListener {

	protected ActionBar actionBar;
	protected String Aadhaar_Number;
	/**
	 * Set only when the password dialog passes both of its checks; WebRequest.onPostExecute
	 * combines it with the IMSI to build the stored password value, so it must be set before
	 * WebRequest runs.
	 */
	protected String Password;
	protected Uri selectedImageUri;
	/**
	 * Reference code taken from a reply starting with Verified, via Utils.stringSplitter with
	 * index 3; sent as refNum in the request JSON.
	 */
	protected String RefOtp;

	protected static String Content = "None_Ok";
	/**
	 * Holds the HTTP body joined line by line, or the sentinel PROFILE_DOWNLOAD_ERROR after an
	 * IOException; the reset menu item empties it.
	 */
	private String RESPONSE = "";
	private int RESPONSE_CODE = 0;
	/**
	 * Created once in onResume; the null check there keeps later resumes from registering a second
	 * receiver. onBackPressed unregisters it.
	 */
	private BroadcastReceiver mIntentReceiver;
	/**
	 * Empty until FetchGCMRegistrationId returns a token; while it is empty WebRequest sends
	 * nothing and sets it to NOT_REGISTERED instead.
	 */
	private String REG_ID = "";
	private String TAG = "UID";
	/**
	 * Two-minute wait for the reply SMS; the receiver cancels it when a reply from the short code
	 * arrives, otherwise its onFinish restores the button and warns.
	 */
	private CountDownTimer timer;
	/**
	 * Non-empty means a verified request has not yet been stored. It is set on a Verified reply
	 * and again before each POST, and cleared only after a profile is saved; the retry menu item
	 * tests it.
	 */
	private String LAST_REQUEST_STRING = "";
	/**
	 * Set from the body of each broadcast the receiver gets, via Utils.stringSplitter with index
	 * 2, and used in the alert text and in the request JSON.
	 */
	private String PHONE_NUM;

	// Timer constatnts
	private static final String FORMAT = "%02d:%02d:%02d";

	/**
	 * Request code passed to the Play services error dialog so its result can be told apart from
	 * other activity results.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_profile);
		getActionBar().setDisplayShowTitleEnabled(true);

		// The listener is attached here, but FetchGCMRegistrationId.onPostExecute disables the
		// button and re-enables it only when a token came back.
		Button btnRequestRefNum = (Button)findViewById(R.id.btnRequestRefNum);
		btnRequestRefNum.setOnClickListener(this);

		// Get GCM registration ID
		new FetchGCMRegistrationId().execute(getResources().getString(R.string.aadhaarurl));

	}

	/**
	 * Checks run in order and stop at the first failure, each with one alert: blank number, number
	 * rejected by Utils.isAadhaarNumberValid, PIN with a non-digit, PIN not six characters, blank
	 * name. Example: PIN 56001 passes the digit check but fails the length check.
	 */
	private boolean ValidateForm() {
		if (((EditText)findViewById(R.id.txtAdharNo)).getText().toString().length()==0) {
			Utils.showAlertWithOk(CreateProfileActivity.this,"Mandatory Field","Aadhaar number cannot be left blank");
			return false;
		}
		else if (!Utils.isAadhaarNumberValid(((EditText)findViewById(R.id.txtAdharNo)).getText().toString())) {
			Utils.showAlertWithOk(CreateProfileActivity.this,"Invalid Format","Number entered is not a valid Aadhaar number");
			return false;
		}
		else if (!((EditText)findViewById(R.id.pincode)).getText().toString().matches("[0-9]+")) {
			Utils.showAlertWithOk(CreateProfileActivity.this,"Invalid Format","PIN Code should be 6 digit numeric only");
			return false;
		}
		else if (((EditText)findViewById(R.id.pincode)).getText().toString().length()!=6) {
			Utils.showAlertWithOk(CreateProfileActivity.this,"Invalid Format","PIN Code should be 6 digit numeric only");
			return false;
		}
		else if (((EditText)findViewById(R.id.nameofaadhaarholder)).getText().toString().length()==0) {
			Utils.showAlertWithOk(CreateProfileActivity.this,"Mandatory Field","Name of Aadhaar holder cannot be left blank");
			return false; 
		}
		else
			return true;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mnu_createprofile, menu);
		return true;
	}

	/**
	 * WebRequest also calls this after storing a profile, so leaving the screen that way
	 * unregisters the receiver and sets the slide-out animation too.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		unregisterReceiver(mIntentReceiver);
		overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
	}

	/**
	 * Reset clears the three inputs and the stored response but leaves LAST_REQUEST_STRING, so
	 * retry stays available after a reset.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.mnu_resetform:
			((EditText)findViewById(R.id.txtAdharNo)).setText("");
			((EditText)findViewById(R.id.pincode)).setText("");
			((EditText)findViewById(R.id.nameofaadhaarholder)).setText("");
			RESPONSE = "";
			return true;
		case R.id.mnu_retry_download:
			// Retry reopens the password dialog rather than resending the SMS; the reference code
			// and phone number from the earlier reply are still in RefOtp and PHONE_NUM.
			if (LAST_REQUEST_STRING.isEmpty()) {
				Utils.showAlertWithOk(CreateProfileActivity.this,null,"No failed download attempt found in the history");
			} else {
				popPasswordScreen();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The duplicate check uses the raw number before ValidateForm, so an existing profile is
	 * reported even when other fields are invalid; the helper is closed on both branches.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnRequestRefNum:
			DBHelper mdb = new DBHelper(getApplicationContext());
			if (mdb.isExistRecord(((EditText)findViewById(R.id.txtAdharNo)).getText().toString())) {
				Utils.showAlertWithOk(CreateProfileActivity.this,"Error","Cannot continue because a profile with same Aadhaar number aleady exists on your mobile device");
				mdb.close();
			}
			else {
				mdb.close();
				if (ValidateForm()) {

					// The SMS body is UID MDH, the number, the trimmed PIN and the trimmed name
					// separated by single spaces, e.g. UID MDH 123456789012 560001 NAME.
					final String message = "UID MDH "+((EditText)findViewById(R.id.txtAdharNo)).getText().toString()+ " "+((EditText)findViewById(R.id.pincode)).getText().toString().trim()+" "+((EditText)findViewById(R.id.nameofaadhaarholder)).getText().toString().trim();

					// Ask for confirmation before sending the SMS
					AlertDialog.Builder builder = new AlertDialog.Builder(this);            
					builder.setTitle(null);
					builder.setMessage("SMS containing your data will be sent to "+getResources().getString(R.string.sms_service_short_code)+". Data charges may apply. Continue?");
					builder.setIcon(R.drawable.ic_launcher);          
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Any exception from sending, writing the sent-folder copy or starting
							// the timer is caught and shown as a toast; if sendTextMessage throws,
							// no timer starts and the button stays clickable.
							try {
								// Fire the SMS
								SmsManager smsManager = SmsManager.getDefault();
								smsManager.sendTextMessage(getResources().getString(R.string.sms_service_short_code), null, message, null, null);
								Toast.makeText(CreateProfileActivity.this, "SMS "+message+" sent successfully to "+getResources().getString(R.string.sms_service_short_code), Toast.LENGTH_LONG).show();

								// Move to 'sent' folder of Inbox of phone
								ContentValues values = new ContentValues();
								values.put("address", getResources().getString(R.string.sms_service_short_code));
								values.put("body", message);
								getApplicationContext().getContentResolver().insert(Uri.parse("content://sms/sent"), values);

								// Show 'Verify' button as disabled and start timer
								// of 2 minutes for OTP to be received
								timer = new CountDownTimer(120000,1000) {

									// Runs once a second: keeps the warning visible and the button
									// unclickable, and shows the time left as
									// hours:minutes:seconds. Example: 95000 ms gives 0 hours, 1
									// minute (1 - 0) and 35 seconds (95 - 60), shown as Waiting
									// 00:01:35.
									@Override
									public void onTick(long millisUntilFinished) {
										findViewById(R.id.txt_do_not_navigate).setVisibility(View.VISIBLE);
										((TextView)findViewById(R.id.txt_do_not_navigate)).setTextColor(getResources().getColor(R.color.aadhaar_logo_brown));
										findViewById(R.id.btnRequestRefNum).setClickable(false);
										((Button)findViewById(R.id.btnRequestRefNum)).setText("Waiting "+String.format(FORMAT, 
												TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
												TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
												TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
												));
									}

									// Reached only when no reply from the short code cancelled the
									// timer within 120000 ms.
									@Override
									public void onFinish() {
										findViewById(R.id.txt_do_not_navigate).setVisibility(View.GONE);
										findViewById(R.id.btnRequestRefNum).setClickable(true);
										((Button)findViewById(R.id.btnRequestRefNum)).setText("Verify");
										Utils.showAlertWithOk(CreateProfileActivity.this,"No response","SMS response from UIDAI server not received. Please retry!");
									}
								}.start();

							} catch (Exception e) {
								Toast.makeText(CreateProfileActivity.this,
										"Faild to send verification SMS. " + e.getMessage(), 
										Toast.LENGTH_LONG).show();
							}            
						}
					});
					// No only closes the dialog; nothing is sent.
					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
					// getButton returns the buttons only once the dialog has been shown, so the
					// icons are set after show.
					alert.getButton(AlertDialog.BUTTON_POSITIVE).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_yes), null, null, null);
					alert.getButton(AlertDialog.BUTTON_NEGATIVE).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_no), null, null, null);
				}
			}
			break;
		}
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		// Returns false whenever services are unavailable; a user-recoverable error shows the
		// platform's resolution dialog and keeps the activity, while any other error logs and
		// finishes it.
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG,
						"Your device is not a supported device. Before continuing, please install or update Google Play on your mobile phone");
				finish();
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers at most once per activity instance: after the first resume mIntentReceiver is
		// non-null and this return skips the rest.
		if (mIntentReceiver != null) return;
		// This method filters all messages for the specified Intent filter string and passes 
		// it to the onReceive method below
		IntentFilter intentFilter = new IntentFilter("SmsMessage.intent.MAIN");
		mIntentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String sender = intent.getExtras().getString("sender");
				String msg_body = intent.getExtras().getString("body");

				// PHONE_NUM is updated before the sender check, so it always reflects the latest
				// broadcast body.
				PHONE_NUM = Utils.stringSplitter(msg_body,null,2);

				// Broadcasts whose sender does not contain the short code are ignored apart from
				// the PHONE_NUM update above.
				if (sender.contains(getResources().getString(R.string.sms_service_short_code))) {
					findViewById(R.id.txt_do_not_navigate).setVisibility(View.GONE);
					// The button is restored only when a countdown exists; cancelling it also
					// stops its onFinish warning from appearing later.
					if (timer!=null) {
						timer.cancel();
						findViewById(R.id.btnRequestRefNum).setClickable(true);
						((Button)findViewById(R.id.btnRequestRefNum)).setText("Verify");
					}
					// The reply's leading word picks the branch: Unregistered shows a failure,
					// Verified keeps the reference code and continues, and any other text is shown
					// as the error itself.
					if (msg_body.startsWith("Unregistered")) {
						Utils.showAlertWithOk(CreateProfileActivity.this,"Failure","Cannot proceed further because your mobile number "+PHONE_NUM+" is not registered with the Aadhaar number provided");
					} else if (msg_body.startsWith("Verified")) {
						RefOtp = Utils.stringSplitter(msg_body,null,3);
						// Same fields WebRequest sends, stored now so the retry menu item works
						// even if the download is never started; element 0 of
						// Utils.getTelephoneInformation goes in imeinum and element 1 in imsinum.
						LAST_REQUEST_STRING = "{"
								+"\"refNum\":\""+RefOtp+"\","
								+ "\"uid\":\""+((EditText)findViewById(R.id.txtAdharNo)).getText().toString()+"\","
								+ "\"os\":\"android\","
								+"\"regid\":\""+REG_ID+"\","
								+"\"imsinum\":\""+Utils.getTelephoneInformation(CreateProfileActivity.this)[1]+"\","
								+"\"phonenum\":\""+PHONE_NUM+"\","
								+"\"imeinum\":\""+Utils.getTelephoneInformation(CreateProfileActivity.this)[0]+"\""
								+ "}";       
						popPasswordScreen();
					} else {
						Utils.showAlertWithOk(CreateProfileActivity.this,"Error",msg_body);
					}
				}
			}
		};
		// Only the app's own SMS receiver may send this broadcast
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// RECEIVER_NOT_EXPORTED exists only from API 33, hence the version check; older
			// versions use the two-argument call.
			registerReceiver(mIntentReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mIntentReceiver, intentFilter);
		}
	}

	/**
	 * Builds the password dialog in code; its positive button accepts only a password that passes
	 * Utils.isValidPassword and equals the confirmation, then opens the terms dialog whose accept
	 * button starts WebRequest. Called after a Verified reply and from the retry menu item.
	 */
	private void popPasswordScreen() {
		final EditText new_password,confirm_password;
		LinearLayout popupLayout = new LinearLayout(this);
		popupLayout.setOrientation(LinearLayout.VERTICAL);
		TextView prompt = new TextView(this);
		prompt.setText("Set profile password before importing your Aadhaar profile on this mobile device");
		new_password = new EditText(this);
		new_password.setHint("New Password");
		new_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		confirm_password = new EditText(this);
		confirm_password.setHint("New Password");
		confirm_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		popupLayout.addView(prompt);
		popupLayout.addView(new_password);
		popupLayout.addView(confirm_password);

		AlertDialog.Builder builder    = new AlertDialog.Builder(this);            
		builder.setTitle("Successful Verification");
		builder.setView(popupLayout);
		builder.setIcon(R.drawable.ic_launcher);          
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A mismatch is reported before the policy check, so abc and abd get the mismatch
				// alert even if neither meets the policy, while two equal but invalid entries get
				// the policy alert.
				if(Utils.isValidPassword(new_password.getText().toString()) && new_password.getText().toString().equals(confirm_password.getText().toString())) {
					// Set password globally
					Password = new_password.getText().toString();

					// The terms page is loaded from the app's bundled assets into a WebView placed
					// inside the dialog.
					LinearLayout tandcLayout = new LinearLayout(CreateProfileActivity.this);
					tandcLayout.setOrientation(LinearLayout.VERTICAL);
					WebView webSource = new WebView(CreateProfileActivity.this);
					webSource.loadUrl("file:///android_asset/web/termsandconditions.html");
					tandcLayout.addView(webSource);					

					AlertDialog.Builder builder = new AlertDialog.Builder(CreateProfileActivity.this);            
					builder.setTitle("Terms & Conditions");
					builder.setView(tandcLayout);
					builder.setIcon(R.drawable.ic_launcher);          
					builder.setPositiveButton("I Accept", new DialogInterface.OnClickListener() {
						// Passes the base URL resource; WebRequest appends /createprofile to it.
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Fetch profile from server
							new WebRequest().execute(getResources().getString(R.string.aadhaarurl));
							overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
						}
					});
					builder.setNegativeButton("I Don't Accept", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
					alert.getButton(AlertDialog.BUTTON_POSITIVE).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_yes), null, null, null);
					alert.getButton(AlertDialog.BUTTON_NEGATIVE).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_no), null, null, null);
				} else if (!new_password.getText().toString().equals(confirm_password.getText().toString())) {
					Utils.showAlertWithOk(CreateProfileActivity.this,"Password Mismatch","Passwords do not match. Please re-enter");
				} else {
					Utils.showAlertWithOk(CreateProfileActivity.this,"Invalid Password",getResources().getString(R.string.passwordpolicyerror));
				}
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_yes), null, null, null);
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_no), null, null, null);
	}

	/**
	 * The receiver stays registered while paused, so a reply can still be handled if the user
	 * switches away during the wait.
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Gets a push-messaging registration token off the main thread, then on the main thread
	 * records it in REG_ID and enables the request button.
	 */
	private class FetchGCMRegistrationId extends AsyncTask <String, String, String> {

		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			// Indeterminate; Cancel only closes the dialog, the task keeps running and
			// onPostExecute still applies its result.
			progressDialog = ProgressDialog.show(CreateProfileActivity.this, null, "Registering mobile device on the server. Please wait...", true);
			progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}

		/**
		 * Getting the GCM push notification device ID (registration token).
		 */
		@Override
		protected String doInBackground(String... urls) {
			InstanceID instanceID = InstanceID.getInstance(CreateProfileActivity.this);
			// NONE is the sentinel kept when getToken throws IOException; onPostExecute compares
			// against it case-insensitively. If only subscribe throws, the token from getToken is
			// still returned.
			String token = "NONE";
			try {
				token = instanceID.getToken(getResources().getString(R.string.google_sender_id), "GCM", null);
				GcmPubSub pubSub = GcmPubSub.getInstance(CreateProfileActivity.this);
				pubSub.subscribe(token, "/topics/AADHAAR", null);
			} catch (IOException e) {
				Log.d(TAG,"IOException= "+e.getMessage());
			}

			Log.d(TAG, "GCM Registration Token: " + token);
			return token;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);
			progressDialog.setMessage(progress[0]);
		}

		@Override
		protected void onPostExecute(String response) { 
			progressDialog.dismiss();
			// Disabled first so the button stays off on failure; re-enabled only when a real token
			// came back.
			findViewById(R.id.btnRequestRefNum).setEnabled(false);
			if (!response.equalsIgnoreCase("NONE")) {
				REG_ID = response;
				findViewById(R.id.btnRequestRefNum).setEnabled(true);
			} else {
				Utils.showAlertWithOk(CreateProfileActivity.this, "Error", "Unable to register your device with messaging service. Please check internet access on your device");
			}
		}
	}

	// Class to connect to origin server
	private class WebRequest extends AsyncTask <String, String, String> {
		/**
		 * Shown from onPreExecute until onPostExecute; its message moves from preparing to
		 * downloading to creating the local profile.
		 */
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(CreateProfileActivity.this, null, "Preparing to download your profile. Please wait...", true);
			progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}

		@Override
		protected String doInBackground(String... urls) {
			// Without a token no request is made: REG_ID becomes NOT_REGISTERED and RESPONSE is
			// returned as it stands; an empty one gives a null bean from Gson and so the
			// invalid-response alert.
			if (!REG_ID.isEmpty()) {
				// Connect to get profile
				publishProgress("Downloading profile from server. Please wait...");
				String UID = ((EditText)findViewById(R.id.txtAdharNo)).getText().toString();
				String fullURI = urls[0]+"/createprofile";
				HttpParams httpParameters = new BasicHttpParams();
				// Connection timeout is 120000 ms (two minutes) and read timeout 60000 ms; hitting
				// either throws an IOException handled below.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 120000);
				HttpConnectionParams.setSoTimeout(httpParameters, 60000);  
				HttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpPost httppost = new HttpPost(fullURI);
				// Carries the same fields as the JSON stored on a Verified reply; it is
				// Base64-encoded into the requestJson header rather than sent as a request body.
				String text_to_encode = "{"
						+"\"refNum\":\""+RefOtp+"\","
						+"\"uid\":\""+UID+"\","
						+"\"os\":\"android\","
						+"\"regid\":\""+REG_ID+"\","
						+"\"imsinum\":\""+Utils.getTelephoneInformation(CreateProfileActivity.this)[1]+"\","
						+"\"phonenum\":\""+PHONE_NUM+"\","
						+"\"imeinum\":\""+Utils.getTelephoneInformation(CreateProfileActivity.this)[0]+"\""
						+"}";
				// Stored before sending, so a failed download leaves the retry menu item
				// available.
				LAST_REQUEST_STRING = text_to_encode;
				try {
					// The bytes come from the platform default charset; the Base64 output is plain
					// ASCII, so reading it back as UTF-8 keeps it unchanged.
					httppost.setHeader("requestJson", new String(Base64.encodeBase64(text_to_encode.getBytes()),"UTF-8"));
					// Cleared so a second run does not append to the previous body.
					RESPONSE ="";
					HttpResponse httpresponse = httpClient.execute(httppost);
					RESPONSE_CODE = httpresponse.getStatusLine().getStatusCode();
					InputStream stream = httpresponse.getEntity().getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(stream), 1024);
					String line = "";
					// readLine drops line breaks, so a multi-line body is joined into one string
					// before parsing.
					while ((line = reader.readLine()) != null) {
						RESPONSE += line;
					}
				}
				catch(IOException e) {
					// Any IOException, including either timeout, becomes this sentinel, which
					// onPostExecute checks first.
					RESPONSE ="PROFILE_DOWNLOAD_ERROR";
				}
			} else {
				REG_ID = "NOT_REGISTERED";
			}
			return RESPONSE;
		}
		@Override
		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);
			progressDialog.setMessage(progress[0]);
		}
		@Override
		protected void onPostExecute(String response) {
			// The message is set before the outcome is known; each branch below dismisses the
			// dialog itself except the encoding-failure path.
			progressDialog.setMessage("Creating local profile. Please wait...");

			// The download sentinel skips parsing and goes straight to the connection alert at the
			// end.
			if(!RESPONSE.equals("PROFILE_DOWNLOAD_ERROR") && RESPONSE != null) {

				Gson respgson = new Gson();
				ServerResponseBean responseBean = null;
				try {
					responseBean = respgson.fromJson(response, ServerResponseBean.class);
				} catch (JsonSyntaxException e) {
					// Not JSON, such as "REGISTER_FAIL" or an error page: a failure, told below
				}
				// Only status 10100 counts as success; its message field holds Base64-encoded JSON
				// that is decoded as UTF-8 and parsed into ResidentProfile.
				if(responseBean != null && "10100".equals(responseBean.getStatus())) {
					try {
						Gson gson = new Gson();
						ResidentProfile residentprofile = gson.fromJson(new String(Base64.decodeBase64(responseBean.getMessage().getBytes()),"UTF-8"), ResidentProfile.class);
						// Add to profile
						LocalUser localuser = new LocalUser();
						localuser.setUID(residentprofile.getUid());
						// The stored value is the hashCode of Utils.encryptString applied to the
						// IMSI followed by the password, with the IMSI as second argument, so only
						// an int derived from the password is kept.
						localuser.setPASSWORD(Utils.encryptString(Utils.getTelephoneInformation(CreateProfileActivity.this)[1]+Password,Utils.getTelephoneInformation(CreateProfileActivity.this)[1]).hashCode());
						localuser.setLAST_UPDATE_TS(System.currentTimeMillis());
						localuser.setREGID(REG_ID);
						localuser.setDEVICE_ID(Utils.getTelephoneInformation(CreateProfileActivity.this)[0]);
						localuser.setIMSI_NUM(Utils.getTelephoneInformation(CreateProfileActivity.this)[1]);
						localuser.setPHONE_NUM(PHONE_NUM);

						DBHelper dbHelper = new DBHelper(getApplicationContext());
						// Count taken before the insert so the toast can report the difference,
						// e.g. 3 before and 4 after gives Added 1.
						int RECOUNT = dbHelper.getAllResidents().size();

						UserDBHelper userDBHelper = new UserDBHelper(getApplicationContext());
						// A UID already on the device takes the update path in both databases
						// rather than being inserted again.
						if (!dbHelper.isExistRecord(residentprofile.getUid())) {
							dbHelper.insertResident(residentprofile);
							userDBHelper.insertUser(localuser);
							progressDialog.dismiss();
							Toast.makeText(CreateProfileActivity.this, "Added "+(dbHelper.getAllResidents().size()-RECOUNT)+" new Aadhaar profile(s)", Toast.LENGTH_LONG).show();
						} else {
							dbHelper.updateContact(residentprofile.getUid(), residentprofile);
							userDBHelper.updateUser(residentprofile.getUid(), localuser);
							progressDialog.dismiss();
							Toast.makeText(CreateProfileActivity.this, "Successfully updated profile with UID "+residentprofile.getUid(), Toast.LENGTH_LONG).show();
						}
						userDBHelper.close();
						dbHelper.close();
						// Clearing marks the request done, so retry then reports no failed
						// attempt; onBackPressed next unregisters the receiver and leaves the
						// screen.
						LAST_REQUEST_STRING = "";
						CreateProfileActivity.this.onBackPressed();
					} catch (UnsupportedEncodingException e) {
						Utils.showAlertWithOk(CreateProfileActivity.this, null, "Invalid response received from server. Select 'Retry' from the menu above");
					}
				} else {
					progressDialog.dismiss();
					// Plain-text replies are matched before the null check, since a non-JSON reply
					// such as REGISTER_FAIL leaves responseBean null.
					if(RESPONSE.equals("REGISTER_FAIL")) {
						Utils.showAlertWithOk(CreateProfileActivity.this,"Error","Failed to create Aadhaar profile on your device. Unable to register device");
					} else if(RESPONSE.equals("PROFILE_DOWNLOAD_ERROR")) {
						Utils.showAlertWithOk(CreateProfileActivity.this,"Error","Failed to create Aadhaar profile on your device. Unable to contact UIDAI server");
					} else if (responseBean == null || responseBean.getStatus() == null) {
						Utils.showAlertWithOk(CreateProfileActivity.this, null, "Invalid response received from server. Select 'Retry' from the menu above");
					} else if (responseBean.getStatus().equals("10903")) {
						Utils.showAlertWithOk(CreateProfileActivity.this,"Error","An unexpected error (10903) took place. Please verify once again");
					}  else if (responseBean.getStatus().equals("10501")) {
						Utils.showAlertWithOk(CreateProfileActivity.this,"Error","Unexpected server error (10501) has occured. Please try after some time");
					} else if (responseBean.getStatus().equals("10502")) {
						Utils.showAlertWithOk(CreateProfileActivity.this,"Error","Unexpected server error (10502) has occured. Please try after some time");
					}  else if (responseBean.getStatus().equals("10509")) {
						Utils.showAlertWithOk(CreateProfileActivity.this,"Error","Unexpected server error (10509) has occured. Please try after some time");
					}  else if (responseBean.getStatus().equals("10905")) {
						Utils.showAlertWithOk(CreateProfileActivity.this,"Error","Your existing profile on the server has been deleted. Please try again");
					}  else if (responseBean.getStatus().equals("10904")) {
						Utils.showAlertWithOk(CreateProfileActivity.this,"Error","Encountered an error on server. Please write an email to "+getResources().getString(R.string.support_email));
					}  
				} 
			} else {
				progressDialog.dismiss();
				Utils.showAlertWithOk(CreateProfileActivity.this,null,"Unexpected error occured in downloading your profile. Please check internet connection on your device then select 'Retry' from the menu above");
			}
			// Check if there is a dialogbox
			if(progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}
}
