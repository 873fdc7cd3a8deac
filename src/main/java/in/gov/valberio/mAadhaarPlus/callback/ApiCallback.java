package in.gov.valberio.mAadhaarPlus.callback;

import com.android.volley.Response;

import in.gov.valberio.mAadhaarPlus.beans.BaseModel;

/**
 * Errors of a server request: a failed transport through Volley, or a reply whose status code is
 * not a success, handed on as the request's response bean.
 */
public interface ApiCallback extends Response.ErrorListener {

    /**
     * The model is the request's response bean, so it can be cast to that class.
     */
    void onApiError(BaseModel model);
}
