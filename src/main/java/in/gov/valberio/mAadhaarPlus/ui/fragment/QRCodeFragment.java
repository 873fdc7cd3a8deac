/*
 * Shows a QR image passed in as fragment arguments and lets the user share it as a JPEG.
 * onCreateView splits the argument into a file name and Base64 image text, and onViewCreated
 * decodes that into qrBitmap and wires the share button. shareQrCode writes qrBitmap to storage
 * and hands a content URI to the share helper. When the ask-password setting is on, sharing waits
 * for passwordListener, which counts failed attempts in ProfileStore and, once the count reaches
 * the stored maximum, deletes every resident profile and moves to ResetPasswordActivity.
 */
package in.gov.valberio.mAadhaarPlus.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import androidx.core.content.FileProvider;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import in.gov.valberio.mAadhaarPlus.R;
import in.gov.valberio.mAadhaarPlus.beans.ResidentProfile;
import in.gov.valberio.mAadhaarPlus.callback.DialogCallback;
import in.gov.valberio.mAadhaarPlus.util.ProfileStore;
import in.gov.valberio.mAadhaarPlus.util.AppUtils;
import in.gov.valberio.mAadhaarPlus.ui.activity.ResetPasswordActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class QRCodeFragment extends BaseFragment {

	private static final String logTag = "QRCodeFragment";
	private String fileName;
	private String qrData;
	private Bitmap qrBitmap;
	private int clickCount = 0;
	private AlertDialog dialog;
	private int attemptsLeft;
	/**
	 * Both callbacks set clickCount back to 0 so that the next share tap can open the dialog
	 * again.
	 */
	private DialogCallback passwordListener = new DialogCallback() {

		@Override
		public void onCancel(View.OnClickListener listener) {
			clickCount = 0;

			if (dialog != null)
				dialog.dismiss();
		}

		@Override
		public void onSubmit(View.OnClickListener listener, String password) {
			clickCount = 0;
			String strMessage;
			if (!TextUtils.isEmpty(password)) {
				// The count and maximum are stored as strings and parsed on each submit. With a
				// maximum of 3, failures move the count 0, 1, 2, 3 and show 2, 1, 0 attempts left;
				// the next submit finds 3 >= 3 and locks out before the password is compared.
				int passCount = Integer.valueOf(ProfileStore.getInstance().getPasswordAttemptCount());
				if (passCount >= Integer.valueOf(ProfileStore.getInstance()
						.getMaxPasswordAttempts())) {
					strMessage = getString(R.string.alert_lbl_passwords_exceeds_count);
					AppUtils.showAlert(strMessage);
					// Lockout removes each non-null profile by uid, resets the count, marks the
					// password expired, opens ResetPasswordActivity and finishes the host
					// activity.
					List<ResidentProfile> residentList = ProfileStore
							.getInstance().getResidentProfiles();
					ResidentProfile profile = null;
					if (residentList != null && residentList.size() > 0) {
						for (int i = 0; i < residentList.size(); i++) {
							profile = residentList.get(i);
							String uid = null;
							if (profile != null) {
								uid = profile.getUid();
								ProfileStore.getInstance().setPasswordAttemptCount(getString(R.string.pc));
								ProfileStore.getInstance()
										.deleteResidentProfile(uid);
							}
						}

					}
					if (dialog != null)
						dialog.dismiss();
					ProfileStore.getInstance().setPasswordStatus(
							String.valueOf(R.string.SH_EXPIRED));
					Intent intent = new Intent(activity,
							ResetPasswordActivity.class);
					startActivityForResult(intent, 1);
					activity.finish();
					return;

				} else if (AppUtils.hash(password).equals(
						ProfileStore.getInstance().getPasswordHash())) {

					if (dialog != null)
						dialog.dismiss();
					// A correct password resets the count before sharing, so only consecutive
					// failures add up.
					ProfileStore.getInstance().setPasswordAttemptCount(getString(R.string.pc));
					shareQrCode();
					return;

				} else {
					passCount = passCount + 1;
					ProfileStore.getInstance().setPasswordAttemptCount(
							String.valueOf(passCount));
					attemptsLeft = (Integer
							.valueOf(ProfileStore.getInstance()
									.getMaxPasswordAttempts()) - passCount);
					strMessage = getString(R.string.alert__lbl__password_do_not_match)
							+ "\n"
							+ getString(R.string.alert_lbl_password_attempts_left)
							+ attemptsLeft;
				}
			} else {

				// An empty password is not counted as an attempt.
				strMessage = activity
						.getString(R.string.alert__lbl__provide_password);
			}
			AppUtils.showAlert(strMessage);
		}
	};

	/****
	 * Save QR code and share it
	 ****/
	private void shareQrCode() {
		String path = null;
		String picturePath = null;
		// The name comes from the first part of the argument, so sharing the same code again
		// replaces the earlier file.
		path = AppUtils.getStorageDirectory().getAbsolutePath() + File.separator
				+ fileName+".jpg";
		File f = new File(path);

		if (f.exists()) {
			f.delete();
			try {
				f.createNewFile();
			} catch (IOException e) {
			}
		}
		f.setReadable(true);
		AppUtils.saveBitmap(qrBitmap, f);

		picturePath = f.getAbsolutePath();
		Uri uri = null;
		try {
			// The receiving app reads the file through this content URI; if the file lies outside
			// the provider's configured paths, getUriForFile throws and nothing is shared.
			uri = FileProvider.getUriForFile(activity,
					getString(R.string.file_provider_authority),
					(new File(picturePath)));
			AppUtils.shareImage(activity, uri);
		} catch (IllegalArgumentException e) {
		}


	}

	private void showQrCode(final View rootView) {

		// show QR Code
		ImageView imageQRCode = (ImageView) rootView
				.findViewById(R.id.profile_details__iv_qrcode);
		// qrData is the Base64 half left by onCreateView; the decoded bitmap is kept in qrBitmap
		// for shareQrCode.
		byte[] imageAsBytes = Base64.decode(qrData,
				Base64.DEFAULT);
		Bitmap qrCodeBitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
		imageQRCode.setImageBitmap(qrCodeBitmap);
		qrBitmap = qrCodeBitmap;

		// initialize btnQRCode to share QR code
		rootView.findViewById(R.id.qrcode__btn_share).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View l) {
						// The setting counts as on only when the stored value equals the hash of
						// the preference key string; otherwise sharing starts at once.
						if (AppUtils
								.hash(getString(R.string.settings__key__ask_password))
								.equals(ProfileStore.getInstance().getAskPasswordSetting())) {
							clickCount = clickCount + 1;
							rootView.setEnabled(false);

							// Taps while the dialog is pending only raise clickCount, so one
							// dialog opens until a callback sets it back to 0.
							if (clickCount == 1) {
								if (dialog == null
										|| !dialog.isShowing())
									dialog = AppUtils
											.showPasswordDialog(activity,
													passwordListener);
							}
						} else
							shareQrCode();
					}
				});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_qrcode, container,
				false);
		attemptsLeft = Integer.valueOf(ProfileStore.getInstance()
				.getMaxPasswordAttempts());
		if (getArguments() != null) {
			// The argument holds "name;data": for example "card1;AAAA" gives fileName "card1" and
			// qrData "AAAA", and parts after the second are ignored.
			qrData = (String) getArguments().getSerializable(
					"bundle_key_qr_data");
			String[] parts=qrData.split(";");
			if(parts!=null && parts.length>0){
				fileName=parts[0];
				qrData=parts[1];
			}
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		showQrCode(view);
	}
}
