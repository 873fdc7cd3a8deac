/*
 * Shows the front of a resident card: onCreate reads the profile from the arguments, onCreateView
 * inflates the front layout, and onViewCreated looks up the photo and four text views and fills
 * them. Binding must come after onCreate because showProfile reads the profile directly. Values
 * pass through AppUtils helpers: the uid is formatted, the gender code becomes a label, and text
 * is set through setText. The photo is decoded from the profile and set only if decoding gives a
 * bitmap.
 */
package in.gov.valberio.mAadhaarPlus.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import in.gov.valberio.mAadhaarPlus.R;
import in.gov.valberio.mAadhaarPlus.beans.ResidentProfile;
import in.gov.valberio.mAadhaarPlus.util.AppUtils;

public class CardFrontFragment extends BaseFragment {

    //Variables
    private ResidentProfile profile;

    //Controls
    private ImageView photoView;
    private TextView
            uidView, nameView, genderView, dobView;

    private void showProfile() {
        Bitmap bitmap = profile.getPhotoAsImage();
        // When no bitmap is available, the image view keeps whatever the layout gave it.
        if (bitmap != null)
            photoView.setImageBitmap(bitmap);

        // The false flag is passed to formatUid unchanged; its effect is decided there.
        AppUtils.setText(uidView, AppUtils.formatUid(profile.getUid(), false));
        AppUtils.setText(nameView, profile.getName());
        AppUtils.setText(genderView, AppUtils.getGenderLabel(profile.getGender()));
        AppUtils.setText(dobView, profile.getDob());
    }

    private void bindViews(View view) {
        photoView = view.findViewById(R.id.profile_details__iv_user);
        uidView = view.findViewById(R.id.profile_details__tv_uid);
        nameView = view.findViewById(R.id.profile_details__tv_name);
        genderView = view.findViewById(R.id.profile_details__tv_gender);
        dobView = view.findViewById(R.id.profile_details__tv_dob);
        showProfile();
    }

    //Framework Methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing arguments bundle leaves profile null.
        if (getArguments() != null)
            profile = (ResidentProfile) getArguments().getSerializable("bundle_key_resident_data");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.profile_details_front, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }
}
