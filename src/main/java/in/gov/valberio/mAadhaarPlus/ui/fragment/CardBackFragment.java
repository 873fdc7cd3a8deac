/*
 * Shows the back of a resident card: onCreate reads the profile from the arguments, onCreateView
 * inflates the back layout, and onViewCreated binds the address view and fills it. The profile
 * must be set before the view is bound, since showAddress reads it directly; without arguments it
 * stays null. The address is built from eight profile fields in fixed order, from care-of through
 * pincode.
 */
package in.gov.valberio.mAadhaarPlus.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.gov.valberio.mAadhaarPlus.R;
import in.gov.valberio.mAadhaarPlus.beans.ResidentProfile;
import in.gov.valberio.mAadhaarPlus.util.AppUtils;

public class CardBackFragment extends BaseFragment {

    //Variables
    private ResidentProfile profile;

    //Controls
    private TextView
            addressView;

    private void showAddress() {
        // The fields are joined with ",\n"; an empty or missing field is left out with its
        // separator.
        StringBuilder address = new StringBuilder();
        for (String part : new String[]{profile.getCareof(), profile.getBuilding(), profile.getStreet(),
                profile.getLocality(), profile.getPoName(), profile.getDistrictName(),
                profile.getStateName(), profile.getPincode()}) {
            // The separator is added only once text exists, so there is no leading comma; for
            // example "A", "", "B" and the rest empty gives "A,\nB".
            if (!TextUtils.isEmpty(part))
                address.append(address.length() > 0 ? ",\n" : "").append(part);
        }
        AppUtils.setText(addressView, address.toString());
    }

    private void bindViews(View view) {
        addressView = view.findViewById(R.id.profile_details__tv_address);
        showAddress();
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
        return inflater.inflate(R.layout.profile_details_back, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }
}
