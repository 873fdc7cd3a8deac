/*
 * Shows two QR codes, one for a profile text and one for an address text, both passed in as
 * fragment arguments. onCreateView stores the parsed "resident" profile along with the
 * "profiletext" and "addresstext" strings. It then calls renderPage, which encodes each string as
 * a 300 by 300 QR_CODE bitmap into its own image view.
 */
package in.gov.valberio.maadhaarplus.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import in.gov.valberio.maadhaarplus.R;
import in.gov.valberio.mAadhaarPlus.beans.ResidentProfile;
import in.gov.valberio.maadhaarplus.util.QRCodeEncoder;

/**
 * Fragment that displays QRCode bundled in ResidentProfile Bean.
 * 
 *
 */
public class QRCodeFragment extends Fragment  {

	private View rootView;
	private ResidentProfile RESIDENT;
	/**
	 * QR contents read once from the arguments; renderPage draws only from these two strings, not
	 * from RESIDENT.
	 */
	private String AddressText,ProfileText;
	public QRCodeFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.fragment_qrcode_older, container, false);
		
		Gson gson = new Gson();
		setRESIDENT(gson.fromJson(getArguments().getString("resident"),
				ResidentProfile.class));
		ProfileText = getArguments().getString("profiletext");
		AddressText = getArguments().getString("addresstext");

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
		// Replaces RESIDENT and renders again, but the images are still built from ProfileText and
		// AddressText.
		Gson gson = new Gson();
		ResidentProfile resident = gson.fromJson(residentAsJson,
				ResidentProfile.class);
		setRESIDENT(resident);
		renderPage();
	}

	private void renderPage() {
		// The two codes are encoded in separate try blocks, so a WriterException on the profile
		// code still lets the address code render.
		QRCodeEncoder encoder=new QRCodeEncoder(ProfileText,null,BarcodeFormat.QR_CODE,300,300);
		try {
			Bitmap profile_bitmap = encoder.encodeAsBitmap();
			((ImageView) rootView.findViewById(R.id.img_profileqrcode)).setImageBitmap(profile_bitmap);
		} catch (WriterException e) {
			e.printStackTrace();
		}

		QRCodeEncoder encoderaddress=new QRCodeEncoder(AddressText,null,BarcodeFormat.QR_CODE,300,300);
		try {
			Bitmap address_bitmap = encoderaddress.encodeAsBitmap();
			((ImageView) rootView.findViewById(R.id.img_addressqrcode)).setImageBitmap(address_bitmap);
		} catch (WriterException e) {
			// On failure this image view keeps its prior content, and the stack trace is only
			// printed.
			e.printStackTrace();
		}

	}

	public ResidentProfile getRESIDENT() {
		return RESIDENT;
	}

	public void setRESIDENT(ResidentProfile resident) {
		RESIDENT = resident;
	}
}
