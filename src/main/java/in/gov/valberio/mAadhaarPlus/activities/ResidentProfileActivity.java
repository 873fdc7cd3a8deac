/*
 * onCreate parses the profile once and fills one shared arguments Bundle with the raw JSON, the
 * uid and two ready-made texts. show builds the fragment for a part index, gives it that same
 * Bundle and swaps it into the content view. Menu item ids equal the indices into PARTS.
 */
package in.gov.valberio.maadhaarplus.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;

import in.gov.valberio.mAadhaarPlus.beans.ResidentProfile;

/**
 * Shows a stored profile, the extra "residentdata" (a profile as JSON), in five parts, one at a
 * time: profile, address, QR codes, messages and feedback; the action bar's menu switches between
 * them.
 */
public class ResidentProfileActivity extends FragmentActivity {

	private static final String[] PARTS = {"Profile", "Address", "QR Codes", "Messages", "Feedback"};
	private final Bundle arguments = new Bundle();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String json = getIntent().getStringExtra("residentdata");
		// The extra must be present and hold a profile, because the getters below are called on
		// the parsed result without a check.
		ResidentProfile resident = new Gson().fromJson(json, ResidentProfile.class);
		arguments.putString("resident", json);
		arguments.putString("uid", resident.getUid());
		// lines drops empty or null fields, so a profile with no gender gives three lines, not a
		// blank one.
		arguments.putString("profiletext", lines("Aadhaar No: " + resident.getUid(), resident.getName(),
				resident.getGender(), resident.getDob()));
		arguments.putString("addresstext", lines(resident.getName(), resident.getCareof(), resident.getBuilding(),
				resident.getLandmark(), resident.getLocality(), resident.getVtcName(), resident.getPoName(),
				resident.getDistrictName(), resident.getStateName(), resident.getPincode()));
		// On recreation the fragment manager restores the part that was showing. Only a fresh
		// start shows part 0, Profile; showing it here too would jump back to it.
		if (savedInstanceState == null) {
			show(0);
		}
	}

	/**
	 * The parts that are not empty, one a line.
	 */
	private static String lines(String... parts) {
		StringBuilder text = new StringBuilder();
		for (String part : parts) {
			if (!TextUtils.isEmpty(part)) {
				// lines("A", "", null, "B") gives "A\nB": the separator goes before every kept
				// part except the first.
				text.append(text.length() > 0 ? "\n" : "").append(part);
			}
		}
		return text.toString();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		for (int i = 0; i < PARTS.length; i++) {
			menu.add(Menu.NONE, i, i, PARTS[i]);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids outside 0..4 belong to other items and go to the framework, which also keeps
		// PARTS[part] in show within range.
		if (item.getItemId() >= 0 && item.getItemId() < PARTS.length) {
			show(item.getItemId());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void show(int part) {
		Fragment fragment;
		switch (part) {
		case 1:
			fragment = new AddressFragment();
			break;
		case 2:
			fragment = new QRCodeFragment();
			break;
		case 3:
			fragment = new MessagesFragment();
			break;
		case 4:
			fragment = new FeedbackFragment();
			break;
		default:
			fragment = new ProfileFragment();
		}
		fragment.setArguments(arguments);
		setTitle("Resident Profile");
		getActionBar().setSubtitle(PARTS[part]);
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
	}
}
