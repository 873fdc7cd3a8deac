/*
 * Collects an email and a free-text message for a resident profile passed in the fragment
 * arguments, and sends them with that profile's UID as a FeedbackRequest. onCreateView reads the
 * profile, and onViewCreated fills the name, UID and email fields from it. A tap on the submit
 * button runs validateInputs and then submitFeedback. A non-null server response shows a thank-you
 * toast and finishes the hosting activity; both error callbacks are empty, so on failure the
 * screen stays open with the entered text.
 */
package in.gov.valberio.mAadhaarPlus.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import in.gov.valberio.mAadhaarPlus.R;
import in.gov.valberio.mAadhaarPlus.api.request.FeedbackRequest;
import in.gov.valberio.mAadhaarPlus.beans.BaseModel;
import in.gov.valberio.mAadhaarPlus.beans.ResidentProfile;
import in.gov.valberio.mAadhaarPlus.callback.ApiCallback;
import in.gov.valberio.mAadhaarPlus.network.ApiClient;
import in.gov.valberio.mAadhaarPlus.util.AppUtils;

public class FeedbackFragment extends BaseFragment implements View.OnClickListener {

    // Instance variables
    private ResidentProfile residentProfile;
    private EditText nameField, uidField, emailField, messageField;
    private Button submitButton;

    /**
     * Any non-null response object counts as success; a null response does nothing, so the user
     * gets no message and the screen stays open.
     */
    private Response.Listener responseListener = new Response.Listener() {
        @Override
        public void onResponse(Object object) {
            if (object != null) {
                AppUtils.showToast(getString(R.string.alert__lbl__thank_you_for_submitting_feedback));
                activity.finish();
            }
        }
    };

    /*
     * On create view
     * */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        // Get resident profile here
        residentProfile = (ResidentProfile) getArguments().getSerializable("bundle_key_resident_data");
        return view;
    }

    /*
     * On view created
     * */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    /*
     * OnClick
     * */
    @Override
    public void onClick(View v) {
        // Only the submit button registers this listener, in initViews, so no other view id
        // reaches this switch.
        switch (v.getId()) {
            case R.id.feedback__btn_submit_feedback:
                if (validateInputs()) {
                    submitFeedback();
                }
                break;
        }
    }

    /*
     * onResume
     * */
    @Override
    public void onResume() {
        super.onResume();
    }

    /*
    * Validate inputs
    * */
    private boolean validateInputs() {
        // Email is checked before the message, so when both are bad the user sees only the email
        // toast and must correct the fields one at a time.
        if (TextUtils.isEmpty(emailField.getText()) || !AppUtils.isValidEmail(emailField.getText().toString())) {
            // Email did not match the pattern
            AppUtils.showToast(activity.getString(R.string.alert__lbl__please_enter_a_valid_email_id));
            return false;
        }
        // Length is not trimmed, so a message made only of spaces passes this check.
        if (TextUtils.isEmpty(messageField.getText()) || messageField.getText().toString().length() == 0) {
            // Empty message field not allowed
            AppUtils.showToast(activity.getString(R.string.alert__lbl__feedback_message_should_not_be_empty));
            return false;
        }
        return true;
    }

    /*
     * Submit feedback
     * */
    private void submitFeedback() {
        // Get details
        String uid = residentProfile.getUid();
        // The UID comes from the profile rather than from uidField, which only shows a copy passed
        // through AppUtils.formatUid. The name field is for display and is never sent.
        String message = messageField.getText().toString();
        String email = emailField.getText().toString();
        // Build the request and send it
        new ApiClient(activity).send(new FeedbackRequest(uid , message, email), responseListener, callback);
    }

    /*
     * Callbacks
     * */
    private ApiCallback callback = new ApiCallback() {
        @Override
        public void onErrorResponse(VolleyError error) {
        }

        @Override
        public void onApiError(BaseModel baseModel) {
        }
    };

    /*
     * Initialize views here
     * */
    private void initViews(View view) {
        // Runs from onViewCreated, after onCreateView has set residentProfile, which the setText
        // calls below depend on.
        submitButton = (Button) view.findViewById(R.id.feedback__btn_submit_feedback);
        /*
         * Click Listeners
         * */
        submitButton.setOnClickListener(this);
        /*
         * Update views values
         * */
        nameField = (EditText) view.findViewById(R.id.feedback__et_from);
        nameField.setText(residentProfile.getName());
        // Uid
        uidField = (EditText) view.findViewById(R.id.feedback__et_uid);
        uidField.setText(AppUtils.formatUid(residentProfile.getUid(), true));
        // email
        emailField = (EditText) view.findViewById(R.id.feedback__et_email);
        emailField.setText(residentProfile.getEmail());
        // The message field starts empty; only it and the email field are read back on submit.
        messageField = (EditText) view.findViewById(R.id.feedback__et_message);
    }
}
