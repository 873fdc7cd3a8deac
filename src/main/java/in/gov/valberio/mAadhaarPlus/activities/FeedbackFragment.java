/*
 * Shows a feedback form prefilled with the resident's name, formatted number and email, and sends
 * the entry to a server. A click on the submit button checks the email box and the feedback text,
 * then asks for confirmation; confirming starts WebRequest with the aadhaarurl string resource as
 * its base. WebRequest sends an HTTP GET to that base plus "/submitfeedback", carrying message,
 * uid, name and email as headers, and collects the body into the shared RESPONSE field.
 * onPostExecute parses RESPONSE as a ServerResponseBean and shows a success or error alert.
 */
package in.gov.valberio.maadhaarplus.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import in.gov.valberio.maadhaarplus.R;
import in.gov.valberio.mAadhaarPlus.beans.ResidentProfile;
import in.gov.valberio.maadhaarplus.beans.ServerResponseBean;
import in.gov.valberio.maadhaarplus.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Fragment that displays a Feedback form with pre-populated
 * Resident Profile details
 * 
 *
 */
public class FeedbackFragment extends Fragment implements View.OnClickListener {

	private View rootView;

	/**
	 * Body of the last reply, joined line by line without separators; set to "SUBMIT_ERROR" when
	 * the request fails.
	 */
	public String RESPONSE = "";
	/**
	 * HTTP status of the last request, left at -1 when no response arrived.
	 */
	public int RESPONSE_CODE = -1;
	private ResidentProfile RESIDENT;

	public FeedbackFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_feedback_older, container,
				false);
		rootView.findViewById(R.id.btnLeaveFeedback)
				.setOnClickListener(this);
		Gson gson = new Gson();
		// The "resident" argument must hold the profile as JSON; renderPage reads it right after.
		RESIDENT = gson.fromJson(getArguments().getString("resident"),
				ResidentProfile.class);
		renderPage();
		return rootView;
	}

	/**
	 * Renders the view based on the ResidentProfile bean object
	 */
	private void renderPage() {
		TextView lblFrom = (TextView) rootView.findViewById(R.id.lblFrom51);
		// Html.fromHtml renders the label part in bold while the inserted value stays plain text.
		lblFrom.setText(Html.fromHtml("<html><b>From: </b>"
				+ RESIDENT.getName() + "</html>"));
		TextView lblUID = (TextView) rootView.findViewById(R.id.lblUID51);
		lblUID.setText(Html.fromHtml("<html><b>Aadhaar Number: </b>"
				+ Utils.formatAadhaarNumber(RESIDENT.getUid(), true) + "</html>"));
		EditText emailid = (EditText) rootView.findViewById(R.id.txtEmail51);
		// The box starts with the profile's email but stays editable, and the edited value is what
		// the request sends.
		emailid.setText(RESIDENT.getEmail());
	}

	@Override
	public void onClick(final View v) {
		if (v.getId() == R.id.btnLeaveFeedback) {

			// The length test stops an empty string before the format check with
			// Utils.isValidEmailAddress; failing either shows the same alert.
			if (((EditText) rootView.findViewById(R.id.txtEmail51)).getText()
					.toString().length() > 0
					&& Utils.isValidEmailAddress(((EditText) rootView
							.findViewById(R.id.txtEmail51)).getText()
							.toString())) {

				// Feedback text must be non-empty before the confirmation dialog opens.
				if (((EditText) rootView.findViewById(R.id.txtFeedback))
						.getText().toString().length() > 0) {
					submitFeedback();
				} else {
					Utils.showAlertWithOk(getActivity(), "Error",
							"Feedback cannot be blank");
				}

			} else {
				Utils.showAlertWithOk(getActivity(), "Error",
						"Please provide a valid email Id");
			}
		}
	}

	/**
	 * Callback method for "Submit Feedback"
	 */
	private void submitFeedback() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				rootView.getContext());
		builder.setMessage("Your feedback will be submitted. Continue?");
		builder.setPositiveButton("Submit",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The request starts only from the positive button; the negative button
						// just closes the dialog.
						new WebRequest()
								.execute(getResources().getString(
										R.string.aadhaarurl));
					}
				});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
		// AlertDialog creates its buttons when shown, so getButton is called after show() to
		// attach the icons.
		alert.getButton(AlertDialog.BUTTON_POSITIVE)
				.setCompoundDrawablesWithIntrinsicBounds(
						rootView.getResources().getDrawable(R.drawable.ic_yes),
						null, null, null);
		alert.getButton(AlertDialog.BUTTON_NEGATIVE)
				.setCompoundDrawablesWithIntrinsicBounds(
						rootView.getResources().getDrawable(R.drawable.ic_no),
						null, null, null);
	}

	/**
	 * Async class to send feedback to UIDAI server
	 */
	private class WebRequest extends AsyncTask<String, String, String> {

		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			// Indeterminate progress dialog shown on the UI thread before the background work;
			// onProgressUpdate changes its text and onPostExecute dismisses it.
			progressDialog = ProgressDialog.show(rootView.getContext(), null,
					"Submitting feedback. Please wait", true);
			progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Closes only the dialog; the AsyncTask is not cancelled, so
							// onPostExecute still runs and shows its alert.
							dialog.dismiss();
						}
					});
		}

		@Override
		protected String doInBackground(String... urls) {

			// Delivered to onProgressUpdate on the UI thread, which replaces the dialog message.
			publishProgress("Contacting server. Please wait...");

			String MESSAGE = ((EditText) rootView
					.findViewById(R.id.txtFeedback)).getText().toString();
			String EMAILID = ((EditText) rootView
					.findViewById(R.id.txtEmail51)).getText().toString();

			// Only the first argument is used; a base B becomes B + "/submitfeedback".
			String URLSTR = urls[0] + "/submitfeedback";
			try {

				// The feedback text is sent Base64-encoded in a header so that
				// special characters survive transport.
				URL url = new URL(URLSTR);
				// The multi-argument URI constructor quotes characters in path and query that a
				// single-string parse would reject, failing with URISyntaxException only on
				// malformed parts.
				URI uri = new URI(url.getProtocol(), url.getUserInfo(),
						url.getHost(), url.getPort(), url.getPath(),
						url.getQuery(), url.getRef());
				url = uri.toURL();

				HttpParams httpParameters = new BasicHttpParams();
				// Connection timeout is 120 * 1000 ms, two minutes; the read timeout below is 60 *
				// 1000 ms, one minute.
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						120 * 1000);
				HttpConnectionParams.setSoTimeout(httpParameters, 60 * 1000);

				HttpClient httpClient = new DefaultHttpClient(httpParameters);

				HttpGet httpget = new HttpGet(uri);
				httpget.setHeader("feedback",
						new String(Base64.encodeBase64(MESSAGE.getBytes("UTF-8"))));
				// The uid and name go in as plain header values, and the email comes from the
				// editable box rather than from the profile.
				httpget.setHeader("uid", RESIDENT.getUid());
				httpget.setHeader("name", RESIDENT.getName());
				httpget.setHeader("email", EMAILID);

				// The shared fields are reset before each request so a failed attempt cannot leave
				// the previous reply in place.
				RESPONSE = "";
				RESPONSE_CODE = -1;
				HttpResponse httpresponse = httpClient.execute(httpget);
				RESPONSE_CODE = httpresponse.getStatusLine().getStatusCode();
				InputStream content = httpresponse.getEntity().getContent();
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(content));
				String s = "";
				// readLine drops line breaks, so a multi-line body ends up as one concatenated
				// string.
				while ((s = buffer.readLine()) != null) {
					RESPONSE += s;
				}
				buffer.close();
			} catch (IOException | URISyntaxException e) {
				// Network and URI failures are folded into this marker instead of propagating out
				// of the task.
				RESPONSE = "SUBMIT_ERROR";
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
			progressDialog.dismiss();
			Gson gson = new Gson();
			ServerResponseBean responseBean = null;
			try {
				responseBean = gson.fromJson(RESPONSE,
						ServerResponseBean.class);
			} catch (JsonSyntaxException e) {
				// Non-JSON response (e.g. "SUBMIT_ERROR") is treated as a failure
			}
			// Only status "10300" counts as success: the message field is then shown as the
			// reference number and the feedback box is cleared. An empty body, which Gson turns
			// into null, or any other status or a parse failure shows the retry alert.
			if (responseBean != null && "10300".equals(responseBean.getStatus())) {
				Utils.showAlertWithOk(rootView.getContext(), "Success",
						"Thank you for submitting feedback. Reference No- "
								+ responseBean.getMessage());
				((EditText) rootView.findViewById(R.id.txtFeedback)).setText("");
			} else {
				Utils.showAlertWithOk(rootView.getContext(), null,
						"Error encountered in submitting feedback. Please retry!");
			}
		}
	}
}
