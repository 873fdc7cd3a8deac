/*
 * A row holder for a list of stored resident profiles, each kept as a JSON string. A tap asks for
 * a password, checks it against the locally stored hash and the device's current SIM, and opens
 * the profile screen with the raw JSON. A long press asks to confirm deletion, then asks for the
 * password and starts DeleteServerProfile. That task checks the password again, asks the server to
 * delete the profile, and only then removes the local records. It then swaps in a new adapter
 * without the deleted entry. The task reports its outcome through the shared RESPONSE and
 * RESPONSE_CODE fields.
 */
package in.gov.valberio.maadhaarplus.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import androidx.recyclerview.widget.RecyclerView;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import in.gov.valberio.maadhaarplus.R;
import in.gov.valberio.maadhaarplus.activities.ResidentProfileActivity;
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

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class UsersListViewHolder extends RecyclerView.ViewHolder
    implements View.OnClickListener, View.OnLongClickListener {

  public ImageView userImage;
  public TextView userUID, userName, userCareOf, lastUpdateDate;
  /**
   * Outcome token written by DeleteServerProfile on the background thread and read in
   * onPostExecute: INCORRECT_PASSWORD, SERVER_DELETE_ERROR, SERVER_NOT_ACCESSIBLE or
   * LOCAL_AND_SERVER_DELETE_SUCCESSFUL.
   */
  public String RESPONSE = "";
  /**
   * Reset to 0 before each request and then increased by the HTTP status, so after one call it
   * holds that status, for example 200.
   */
  public int RESPONSE_CODE = 0;
  private Context ctx;

  public ListViewAdapter adapter;
  public String[] dataset;
  private String residentDataAsJson;

  /**
   * Looks up the row's views once and registers this holder for both tap and long press on the
   * whole item.
   */
  public UsersListViewHolder(View itemView) {
    super(itemView);

    ctx = itemView.getContext();
    itemView.setOnClickListener(this);
    itemView.setOnLongClickListener(this);
    userImage = (ImageView) itemView.findViewById(R.id.grid_item_image);
    userUID = (TextView) itemView.findViewById(R.id.grid_item_uid);
    userName = (TextView) itemView.findViewById(R.id.grid_item_name);
    userCareOf = (TextView) itemView.findViewById(R.id.grid_item_careof);
    lastUpdateDate = (TextView) itemView.findViewById(R.id.grid_item_profile_created_date);
  }

  public void setListViewAdapter(ListViewAdapter lv_adapter) {
    this.adapter = lv_adapter;
  }

  public void setDataset(String[] data) {
    this.dataset = data;
  }

  public void setResidentDataAsJson(String data) {
    this.residentDataAsJson = data;
  }

  @Override
  public void onClick(View v) {

    // Copied into a final local so the inner button listener forwards exactly the JSON that was
    // bound when the dialog opened.
    final String dataElement = residentDataAsJson;
    Gson gson = new Gson();
    final ResidentProfile residentprofile = gson.fromJson(dataElement, ResidentProfile.class);
    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);


    builder.setMessage("Enter your password");
    builder.setCancelable(true);
    final EditText input = new EditText(ctx);
    input.setHint("password");
    input.setInputType(InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    builder.setView(input);
    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {

        String passwordvalue = input.getText().toString();
        UserDBHelper userdb = new UserDBHelper(ctx);
        // The local user record is found by the UID parsed from the row's JSON.
        LocalUser user = userdb.getUserOnUid(residentprofile.getUid());
        String IMSI_NUM = user.getIMSI_NUM();
        // The stored password is the hash of the IMSI-keyed encryption of IMSI + password
        if (Utils.encryptString(IMSI_NUM + passwordvalue, IMSI_NUM)
            .hashCode() == user.getPASSWORD()) {

          // A correct password is not enough: the stored IMSI must also equal the one read now
          // from the device, so a profile is refused after a SIM swap.
          if (user.getIMSI_NUM().equals(Utils.getTelephoneInformation(ctx)[1])) {
            Intent i = new Intent(ctx, ResidentProfileActivity.class);
            // The unparsed JSON is passed on under the "residentdata" key.
            i.putExtra("residentdata", dataElement);
            ctx.startActivity(i);
          } else {
            Utils.showAlertWithOk(ctx, "SIM Error",
                "Unable to login because a new SIM card has been found. Please recreate your Aadhaar profile after deleting the existing one");

          }

        } else {
          Utils.showAlertWithOk(ctx, "Password", "Password entered by you is incorrect. Please retry");

        }

      }
    });

    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {

      }

    });
    AlertDialog alert = builder.create();
    alert.show();
    // The buttons exist only after show(), so the icons can only be set after that call.
    alert.getButton(DialogInterface.BUTTON_POSITIVE).setCompoundDrawablesWithIntrinsicBounds(ctx.getResources().getDrawable(R.drawable.ic_yes), null, null, null);
    alert.getButton(DialogInterface.BUTTON_NEGATIVE).setCompoundDrawablesWithIntrinsicBounds(ctx.getResources().getDrawable(R.drawable.ic_no), null, null, null);
  }

  @Override
  public boolean onLongClick(View v) {

    final ResidentProfile resident = new Gson().fromJson(residentDataAsJson, ResidentProfile.class);

    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
    builder.setMessage("Profile bearing Aadhaar number " + Utils.formatAadhaarNumber(resident.getUid(), true) + " will be deleted. Are you sure?").
        setCancelable(false).
        setPositiveButton("Yes", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {

            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setMessage("Enter your password");
            builder.setCancelable(true);
            final EditText input = new EditText(ctx);
            input.setHint("password");
            input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            builder.setView(input);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {

                // The argument order matters: doInBackground reads the UID from params[0] and the
                // password from params[1].
                new DeleteServerProfile().execute(resident.getUid(), input.getText().toString());
              }
            });
            AlertDialog alert_passwd = builder.create();
            alert_passwd.show();
            alert_passwd.getButton(DialogInterface.BUTTON_POSITIVE).setCompoundDrawablesWithIntrinsicBounds(ctx.getResources().getDrawable(R.drawable.ic_yes), null, null, null);
            alert_passwd.getButton(DialogInterface.BUTTON_NEGATIVE).setCompoundDrawablesWithIntrinsicBounds(ctx.getResources().getDrawable(R.drawable.ic_no), null, null, null);
          }
        }).

        setNegativeButton("No", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });
    AlertDialog alert_parent = builder.create();
    alert_parent.show();
    alert_parent.getButton(DialogInterface.BUTTON_POSITIVE).setCompoundDrawablesWithIntrinsicBounds(ctx.getResources().getDrawable(R.drawable.ic_yes), null, null, null);
    alert_parent.getButton(DialogInterface.BUTTON_NEGATIVE).setCompoundDrawablesWithIntrinsicBounds(ctx.getResources().getDrawable(R.drawable.ic_no), null, null, null);
    return true;
  }

  /**
   * Runs the delete off the UI thread, using the three AsyncTask steps. onPreExecute shows a
   * progress dialog, doInBackground does the check, the request and the database work, and
   * onPostExecute updates the list and dismisses the dialog.
   */
  private class DeleteServerProfile extends AsyncTask<String, String, String> {

    ProgressDialog progressDialog;
    String ResidentUID;

    @Override
    protected void onPreExecute() {
      progressDialog = ProgressDialog.show(ctx, null, "Deleting resident profile. Please wait...", true);
      // The Cancel button only dismisses the dialog. The running task is not cancelled.
      progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      });
    }

    protected String doInBackground(String... params) {

      String resident_uid = params[0];
      String resident_pwd = params[1];
      // Unlike the tap path, the hash here is built from the IMSI currently read from the device,
      // not from the stored one. A changed SIM therefore gives a different hash for the same
      // password.
      String IMSI_NUM = Utils.getTelephoneInformation(ctx)[1];
      this.ResidentUID = resident_uid; //used in post execute
      LocalUser user;

      UserDBHelper userdb = new UserDBHelper(ctx);
      DBHelper dbForDelete = new DBHelper(ctx);
      user = userdb.getUserOnUid(resident_uid);
      // This default stays in place when the password check fails, so onPostExecute shows the
      // incorrect-password message.
      RESPONSE = "INCORRECT_PASSWORD";
      RESPONSE_CODE = 0;
      if (Utils.encryptString(IMSI_NUM + resident_pwd, IMSI_NUM)
          .hashCode() == user.getPASSWORD()) {

        publishProgress("Deleting profile on the server. Please wait...");

        String URL = ctx.getResources()
            .getString(R.string.aadhaarurl) + "/deleteprofile";
        HttpParams httpParameters = new BasicHttpParams();
        // The connection timeout is 120 s and the read timeout is 60 s, so a dead server can keep
        // the progress dialog up for minutes.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 120000);
        HttpConnectionParams.setSoTimeout(httpParameters, 60000);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        HttpPost httppost = new HttpPost(URL);
        // The request is identified only through headers (UID, stored IMSI, stored phone number
        // and OS); the POST has no body.
        httppost.setHeader("uid", resident_uid);
        httppost.setHeader("imsinum", user.getIMSI_NUM());
        httppost.setHeader("mobilenum", user.getPHONE_NUM());
        httppost.setHeader("os", "android");

        RESPONSE = "";
        HttpResponse httpresponse;

        try {
          httpresponse = httpClient.execute(httppost);
          RESPONSE_CODE += httpresponse.getStatusLine().getStatusCode();
          InputStream content = httpresponse.getEntity().getContent();
          BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
          String s = "";
          // Joins all lines of the body with no separators before parsing it as JSON.
          while ((s = buffer.readLine()) != null) {
            RESPONSE += s;
          }

          Gson gson = new Gson();
          ServerResponseBean bean = gson.fromJson(RESPONSE, ServerResponseBean.class);
          try {
            // Success means the server's message parses as an integer above 0, for example "1".
            // Any other text, such as "ok", raises NumberFormatException and is treated as an
            // error.
            if (bean != null && Integer.parseInt(bean.getMessage()) > 0) {
              publishProgress("Successfully deleted server profile");
              // Local rows are removed from both databases only after the server confirms. A
              // failed request therefore leaves the local profile in place.
              dbForDelete.deleteResident(resident_uid);
              userdb.deleteResident(resident_uid);
              publishProgress("Deleted local profile successfully");
              RESPONSE = "LOCAL_AND_SERVER_DELETE_SUCCESSFUL";
            } else {
              RESPONSE = "SERVER_DELETE_ERROR";
            }
          } catch (NumberFormatException e) {
            RESPONSE = "SERVER_DELETE_ERROR";
          }
        } catch (ClientProtocolException e) {
          RESPONSE = "SERVER_DELETE_ERROR";
        } catch (IOException e) {
          RESPONSE = "SERVER_NOT_ACCESSIBLE";
        } catch (JsonSyntaxException e) {
          RESPONSE = "SERVER_DELETE_ERROR";
        }

      }
      // Both helpers are closed on every path, including a wrong password.
      userdb.close();
      dbForDelete.close();

      return RESPONSE;
    }

    protected void onPostExecute(String response) {
      // This reads the RESPONSE field, which holds the same value doInBackground returned.
      if (RESPONSE.equals("LOCAL_AND_SERVER_DELETE_SUCCESSFUL")) {
        // The new array is one shorter, so exactly one entry is expected to carry the deleted UID.
        // With three entries and the second deleted, j takes 0 and 1 and the result holds the
        // first and third.
        String[] postdelete_dataset = new String[adapter.getDataset().length - 1];

        int j = 0;
        for (int i = 0; i < adapter.getDataset().length; i++) {
          ResidentProfile resident = new Gson().fromJson(adapter.getDataset()[i], ResidentProfile.class);
          // UIDs are compared ignoring case.
          if (!resident.getUid().
              equalsIgnoreCase(ResidentUID)) {
            postdelete_dataset[j] = adapter.getDataset()[i];
            j++;
          }
        }
        ListViewAdapter mAdapter = new ListViewAdapter(postdelete_dataset);
        // The new adapter is given the same RecyclerView so that holders it creates can rebuild
        // the list again on a later delete.
        mAdapter.setRecyclerView(adapter.getRecyclerView());
        // With false as the second argument, swapAdapter does not first remove and recycle the
        // existing views.
        adapter.getRecyclerView().swapAdapter(mAdapter, false);
        Toast.makeText(ctx, "Successfully deleted the profile!", Toast.LENGTH_LONG).show();
      } else if (RESPONSE.isEmpty() || RESPONSE.equals("SERVER_DELETE_ERROR") || RESPONSE.equals("SERVER_NOT_ACCESSIBLE")) {
        Toast.makeText(ctx, "Failed to delete resident profile on the server", Toast.LENGTH_LONG).show();
      } else if (RESPONSE.equalsIgnoreCase("INCORRECT_PASSWORD")) {
        Toast.makeText(ctx, "Incorrect password. Please retry", Toast.LENGTH_LONG).show();
      }
      progressDialog.dismiss();
    }

    @Override
    protected void onProgressUpdate(String... progress) {
      super.onProgressUpdate(progress);
      // Runs on the UI thread, so the background step can change the dialog text through
      // publishProgress.
      progressDialog.setMessage(progress[0]);
    }
  }

}
