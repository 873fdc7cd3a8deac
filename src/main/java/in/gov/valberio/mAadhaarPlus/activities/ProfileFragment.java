/*
 * Shows the resident's photo, number, name, gender, enrolment details, date of birth and a barcode
 * of the uid. onCreateView and setResidentData both parse ResidentProfile JSON with Gson and call
 * renderPage, which fills each view from that profile. Date values are reformatted for display,
 * falling back to an error text or the raw value when they do not parse.
 */
package in.gov.valberio.maadhaarplus.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import in.gov.valberio.maadhaarplus.R;
import in.gov.valberio.mAadhaarPlus.beans.ResidentProfile;
import in.gov.valberio.maadhaarplus.util.QRCodeEncoder;
import in.gov.valberio.maadhaarplus.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Fragment that contains Profile related data & images for Resident Profile
 * bundled in ResidentProfile Bean.
 * 
 *
 */
public class ProfileFragment extends Fragment {

	private View rootView;

	private ResidentProfile RESIDENT;

	public ProfileFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_resident_profile,
				container, false);
		getActivity().setTitle("Resident Profile");
		Gson gson = new Gson();
		RESIDENT = gson.fromJson(getArguments().getString("resident"),
				ResidentProfile.class);
		renderPage();
		return rootView;
	}

	/**
	 * Passed the ResidentProfile as JSON string. This is parsed and using the
	 * ResidentProfile data the view is re-rendered.
	 * 
	 * @param residentAsJson
	 */
	public void setResidentData(String residentAsJson) {
		// Same parsing as onCreateView; the fragment's view must already exist, because renderPage
		// writes into rootView.
		Gson gson = new Gson();
		ResidentProfile resident = gson.fromJson(residentAsJson,
				ResidentProfile.class);
		RESIDENT = resident;
		renderPage();
	}

	private void renderPage() {
		((ImageView) rootView.findViewById(R.id.profile_imageview))
				.setImageBitmap(RESIDENT.getPhotoAsImage());
		((TextView) rootView.findViewById(R.id.adhaar_number_tv))
				.setText(Utils.formatAadhaarNumber(RESIDENT.getUid(), false));
		((TextView) rootView.findViewById(R.id.uname_e_tv)).setText(RESIDENT
				.getName());
		((TextView) rootView.findViewById(R.id.gender_text))
				.setText(RESIDENT.getGender());
		((TextView) rootView.findViewById(R.id.enrolmentnum)).setText("Enrolment Number: " + RESIDENT.getEid().substring(0, 14));
		// The enrolment value is read as 14 characters of number followed by a 14-character
		// yyyyMMddHHmmss timestamp, e.g. characters 14 to 28 "20140315093045" show as "Time:
		// 15/03/2014 09:30:45"; text that will not parse shows "Time: Invalid date".
		try {
			((TextView) rootView.findViewById(R.id.eidtmstmp)).setText("Time: " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new SimpleDateFormat("yyyyMMddHHmmss").parse(RESIDENT.getEid().substring(14, 28))));
		} catch (ParseException e) {
			((TextView) rootView.findViewById(R.id.eidtmstmp)).setText("Time: Invalid date");
		}
		// Date of birth arrives as yyyy-MM-dd and is shown as dd/MM/yyyy, e.g. "1990-07-04"
		// becomes "04/07/1990"; if parsing fails the raw string is shown instead.
		String inputformat = "yyyy-MM-dd";
		String outputformat = "dd/MM/yyyy";
		SimpleDateFormat sdf_input = new SimpleDateFormat(inputformat, Locale.getDefault());
		SimpleDateFormat sdf_output = new SimpleDateFormat(outputformat, Locale.getDefault());
		try {
			((TextView) rootView.findViewById(R.id.dob_text)).setText(sdf_output.format(sdf_input.parse(RESIDENT.getDob())));
		} catch (ParseException e) {
			((TextView) rootView.findViewById(R.id.dob_text))
			.setText(RESIDENT.getDob());
		}
		// Encodes the uid as a CODE_128 linear barcode drawn at 400 by 150.
		QRCodeEncoder encoder=new QRCodeEncoder(RESIDENT.getUid(),null,BarcodeFormat.CODE_128,400,150);
		try {
			Bitmap bitmap = encoder.encodeAsBitmap();
			(((ImageView) rootView.findViewById(R.id.barcodeimage))).setImageBitmap(bitmap);
		} catch (WriterException e) {
			// On failure the barcode view keeps whatever image it had, and the stack trace is only
			// printed.
			e.printStackTrace();
		}
	}
}
