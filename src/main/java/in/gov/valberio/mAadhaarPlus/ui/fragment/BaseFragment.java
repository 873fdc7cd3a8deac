/*
 * Keeps the attaching context, cast to Activity in onAttach, in a protected field that subclasses
 * read once attached.
 */
package in.gov.valberio.mAadhaarPlus.ui.fragment;

import android.app.Activity;
import android.content.Context;
import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    protected Activity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }
}
