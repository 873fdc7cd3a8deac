/*
 * Shows a VID received from the previous screen. onCreate reads the string stored under
 * "bundle_key_vid", and onViewCreated puts it into a disabled text view below a fixed title.
 */
package in.gov.valberio.mAadhaarPlus.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.gov.valberio.mAadhaarPlus.R;

public class VIDShowFragment extends BaseFragment {
    private static String logTag = "VIDShowFragment";
    TextView vidValueView;
    TextView titleView;

    String vid;

    private void bindViews(View v) {
        vidValueView = (TextView) v.findViewById(R.id.textview_vid_value);
        // The view is disabled, so it displays the value without reacting to touches.
        vidValueView.setEnabled(false);
        vidValueView.setText(vid);
        titleView = (TextView) v.findViewById(R.id.title);
        titleView.setText(getContext().getString(R.string.text_generated_vid));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key and the String type must match what VIDGenerateFragment puts into the bundle; a
        // missing key yields null.
        vid = (String) getArguments().getSerializable("bundle_key_vid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vidshow, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

}
