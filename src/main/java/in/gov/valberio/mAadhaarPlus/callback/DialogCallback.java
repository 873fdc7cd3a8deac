package in.gov.valberio.mAadhaarPlus.callback;

import android.view.View;

/**
 * Answer of the input dialogs made by AppUtils; the listener is the one set on the dialog's
 * buttons. The dialog stays open until the callback dismisses it.
 */
public interface DialogCallback {

    /**
     * The listener is the one set on the dialog's buttons.
     */
    void onCancel(View.OnClickListener listener);

    void onSubmit(View.OnClickListener listener, String value);
}
