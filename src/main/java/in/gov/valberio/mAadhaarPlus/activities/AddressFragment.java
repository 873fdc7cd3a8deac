/*
 * Shows a resident's address and contact details. onCreateView inflates the layout and parses the
 * JSON passed under the "resident" argument into a ResidentProfile with Gson. It then calls
 * renderPage, which copies each field into its TextView and sets the photo. setResidentData swaps
 * in another profile and renders again, so it needs onCreateView to have run first, because
 * renderPage writes into rootView.
 */
package in.gov.valberio.maadhaarplus.activities;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import in.gov.valberio.maadhaarplus.R;
import in.gov.valberio.mAadhaarPlus.beans.ResidentProfile;
import in.gov.valberio.maadhaarplus.util.Utils;

/**
 * Fragment that displays the Resident Profile's Address details
 * 
 *
 */
public class AddressFragment extends Fragment {

	/**
	 * Inflated layout that renderPage looks every view up through; it is null until onCreateView
	 * runs.
	 */
	private View rootView;

	/**
	 * Profile currently shown, set either by onCreateView's parsing or by setResidentData.
	 */
	private ResidentProfile RESIDENT;

	public AddressFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_address, container, false);
		getActivity().setTitle("Resident Profile");
		getActivity().getActionBar().setSubtitle("Address");
		Gson gson = new Gson();
		// The arguments bundle must carry the profile as JSON under "resident"; Gson maps its
		// fields onto ResidentProfile.
		RESIDENT = gson.fromJson(getArguments().getString("resident"),
				ResidentProfile.class);
		// Called only after both rootView and RESIDENT are set, since renderPage reads both.
		renderPage();
		return rootView;
	}

	/**
	 * Sets the ResidentProfile and re-renders the view with its data.
	 * 
	 * @param resident
	 */
	public void setResidentData(ResidentProfile resident) {
		RESIDENT = resident;
		renderPage();
	}

	/**
	 * Renders the view based on the ResidentProfile bean object
	 */
	private void renderPage() {

		((TextView) rootView.findViewById(R.id.txtaadhaarnumber))
				.setText(Utils.formatAadhaarNumber(RESIDENT.getUid(), false));
		((TextView) rootView.findViewById(R.id.txtnameofaadhaarholder))
				.setText(RESIDENT.getName());

		((TextView) rootView.findViewById(R.id.careof)).setText(RESIDENT
				.getCareof());

		((TextView) rootView.findViewById(R.id.landmark)).setText(RESIDENT
				.getLandmark());

		((TextView) rootView.findViewById(R.id.building)).setText(RESIDENT
				.getBuilding());

		((TextView) rootView.findViewById(R.id.locality)).setText(RESIDENT
				.getLocality());

		((TextView) rootView.findViewById(R.id.vtcname)).setText(RESIDENT
				.getVtcName());

		((TextView) rootView.findViewById(R.id.postoffice)).setText(RESIDENT
				.getPoName());

		((TextView) rootView.findViewById(R.id.dist)).setText(RESIDENT
				.getDistrictName());

		((TextView) rootView.findViewById(R.id.state)).setText(RESIDENT
				.getStateName());

		((TextView) rootView.findViewById(R.id.pin)).setText(RESIDENT
				.getPincode());

		((TextView) rootView.findViewById(R.id.telephone))
				.setCompoundDrawablesRelativeWithIntrinsicBounds(getActivity()
						.getResources().getDrawable(R.drawable.ic_phone), null,
						null, null);
		((TextView) rootView.findViewById(R.id.telephone)).setText(RESIDENT
				.getMobile());

		((TextView) rootView.findViewById(R.id.emailid))
				.setCompoundDrawablesRelativeWithIntrinsicBounds(getActivity()
						.getResources().getDrawable(R.drawable.ic_email), null,
						null, null);
		((TextView) rootView.findViewById(R.id.emailid)).setText(RESIDENT
				.getEmail());

		ImageView UserImage = (ImageView) rootView
				.findViewById(R.id.imgUserImage);
		// The bitmap comes straight from ResidentProfile.getPhotoAsImage and is shown without
		// scaling or checks here.
		UserImage.setImageBitmap(RESIDENT.getPhotoAsImage());

	}

}
