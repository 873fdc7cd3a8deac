/*
 * Lets a resident who already has a local profile on the device set a new profile password after
 * proving who they are. A click on the reset button runs validatePage, which checks the field
 * formats one by one. If they all pass, checkCredentials loads the stored ResidentProfile for the
 * entered number and compares the name, mobile, PIN code and enrolment number against it. On a
 * match, changeProfilePassword opens a dialog whose Reset button checks the new password, the
 * stored device value and the confirmation, then saves through UserDBHelper and leaves the screen.
 */
package in.gov.valberio.maadhaarplus.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import in.gov.valberio.maadhaarplus.R;
import in.gov.valberio.maadhaarplus.beans.LocalUser;
import in.gov.valberio.mAadhaarPlus.beans.ResidentProfile;
import in.gov.valberio.maadhaarplus.util.DBHelper;
import in.gov.valberio.maadhaarplus.util.UserDBHelper;
import in.gov.valberio.maadhaarplus.util.Utils;

public class ResetPasswordActivity extends Activity implements View.OnClickListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
		getActionBar().setDisplayShowHomeEnabled(true);
		findViewById(R.id.btnResetPassword).setOnClickListener(this);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Returns true without inflating anything, so this screen adds no items to the action bar
		// menu.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.btnResetPassword)
		{
			if (validatePage())
			{
				checkCredentials();
			}
		}
	}
	
	private boolean validatePage()
	{
		boolean valid;
		// The checks run in field order, and the first one that fails shows its alert and skips
		// the rest, so one click reports at most one error.
		if(!Utils.isAadhaarNumberValid(((EditText)findViewById(R.id.txt_fp_uid)).getText().toString()))
		{
			Utils.showAlertWithOk(this, null, "Invalid Aadhaar number. Please retry");
			valid = false;
		}
		else if(!(((EditText)findViewById(R.id.txt_fp_eid)).getText().toString().length() == 14))
		{
			Utils.showAlertWithOk(this, null, "Enrolment number should have 14 digits. Please retry");
			valid = false;
		}
		else if(((EditText)findViewById(R.id.txt_fp_name)).getText().toString().length() == 0)
		{
			Utils.showAlertWithOk(this, null, "Name cannot be blank. Please retry");
			valid = false;
		}
		else if(!(((EditText)findViewById(R.id.txt_fp_phonenum)).getText().toString().length() == 10))
		{
			Utils.showAlertWithOk(this, null, "Mobile number should be a 10 digit number. Please retry");
			valid = false;
		}
		else if(!(((EditText)findViewById(R.id.txt_fp_pincode)).getText().toString().length() == 6))
		{
			Utils.showAlertWithOk(this, null, "PIN code should have 6 digits. Please retry");
			valid = false;
		}
		else
		{
			valid = true;
		}
		
		return valid; 
	}
	
	private boolean checkCredentials() 
	{
		// The values are read again from the fields, because validatePage passes nothing on.
		String UID = ((EditText)findViewById(R.id.txt_fp_uid)).getText().toString();
		String NAME = ((EditText)findViewById(R.id.txt_fp_name)).getText().toString();
		String PHONENUM = ((EditText)findViewById(R.id.txt_fp_phonenum)).getText().toString();
		String PINCODE = ((EditText)findViewById(R.id.txt_fp_pincode)).getText().toString();
		String ENRNUM = ((EditText)findViewById(R.id.txt_fp_eid)).getText().toString();		
		// This helper is closed after the lookup on the match, mismatch and not-found paths alike.
		// The password dialog opens its own UserDBHelper instead.
		DBHelper db = new DBHelper(getApplicationContext());
		
		if(db.isExistRecord(UID))
		{
			ResidentProfile resident = db.getResidentProfileOnUid(UID);
			
			// The name must match ignoring case, after the input is trimmed. The stored mobile
			// only has to contain the trimmed input, so stored "+919876543210" matches
			// "9876543210". The PIN code must be equal. The untrimmed enrolment input is compared
			// with the first 14 characters of the stored value, trimmed. A stored value shorter
			// than 14 characters makes substring throw.
			if ((resident.getName().equalsIgnoreCase(NAME.trim())) && (resident.getMobile().contains(PHONENUM.trim())) && (resident.getPincode().equals(PINCODE.trim())) && (resident.getEid().substring(0, 14).trim().equals(ENRNUM)))
			{
				changeProfilePassword(resident);
			}
			else
			{
				Utils.showAlertWithOk(this, "Error", "Information provided above does not match. Please retry");
			}
		}
		else
		{
			Utils.showAlertWithOk(this, "Error", "No local profile for Aadhaar number "+UID+" found on this device");
		}
		
		db.close();
		
		return false;
	}
	
	//=========================CHANGING YOUR PASSWORD FROM HERE=======================//
	private void changeProfilePassword(final ResidentProfile resident)
	{
		Context context = getApplicationContext();
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		// The fields are final so the Reset listener can read their text when it is tapped.
		final EditText new_password = new EditText(this);
		new_password.setHint("New Password");
		new_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		final EditText confirm_new_password = new EditText(this);
		confirm_new_password.setHint("Confirm Password");
		confirm_new_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		layout.addView(new_password);
		layout.addView(confirm_new_password);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Reset your profile password");
		builder.setView(layout);
		builder.setPositiveButton("Reset", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// The returned user's fields are read directly, so a LocalUser must be stored
				// under the resident's uid.
				UserDBHelper userdb = new UserDBHelper(getApplicationContext());
				LocalUser user = userdb.getUserOnUid(resident.getUid());
				String uid = user.getUID();

				// The order is password policy, then the stored device value against element 1 of
				// getTelephoneInformation, then the confirmation. The button click has already
				// closed the dialog, so any failure means starting again from the reset button.
				if(new_password.getText().toString().length()>0 && Utils.isValidPassword(new_password.getText().toString()))
				{
					if(user.getIMSI_NUM().equals(Utils.getTelephoneInformation(getApplicationContext())[1]) )
					{
						if(new_password.getText().toString().equals(confirm_new_password.getText().toString()))
						{
							// Stores the hashCode of encryptString(deviceValue + newPassword,
							// deviceValue), with deviceValue taken from element 1 of
							// getTelephoneInformation. A later password check has to build the
							// same value to match.
							user.setPASSWORD(Utils.encryptString(Utils.getTelephoneInformation(getApplicationContext())[1] + new_password.getText().toString(), Utils.getTelephoneInformation(getApplicationContext())[1]).hashCode());
							userdb.updateUser(uid, user);
							Toast.makeText(ResetPasswordActivity.this, "Profile password updated successfully", Toast.LENGTH_LONG).show();

							// Once the new password is saved, the default back behaviour finishes
							// this screen.
							onBackPressed();
						}
						else
						{
							Utils.showAlertWithOk(ResetPasswordActivity.this, "Error", "Passwords do not match. Please retry");
						}
					}
					else
					{
						Utils.showAlertWithOk(ResetPasswordActivity.this, "Error", "Unable to change password because a new SIM card has been detected");
					}								
				}
				else
				{
					Utils.showAlertWithOk(ResetPasswordActivity.this, "Invalid Password", getResources().getString(R.string.passwordpolicyerror));
				}
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		});

		AlertDialog alert = builder.create();
		// getButton only returns the buttons after show(), so the icons are attached after the
		// dialog is shown.
		alert.show();
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_no), null, null, null);
		alert.getButton(DialogInterface.BUTTON_POSITIVE).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_yes), null, null, null);

	}
}
