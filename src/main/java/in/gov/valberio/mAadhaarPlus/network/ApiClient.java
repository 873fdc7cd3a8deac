/*
 * Each send posts the request's JSON to BASE_URL plus "api" on one static queue shared by all
 * clients. handle parses the reply with Gson into the request's response class and checks the
 * status. It calls store for a success and only then tells the listener; the silent flag is read
 * when the reply arrives, not when it is sent.
 */
package in.gov.valberio.mAadhaarPlus.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

import in.gov.valberio.mAadhaarPlus.api.BaseRequest;
import in.gov.valberio.mAadhaarPlus.beans.BaseModel;
import in.gov.valberio.mAadhaarPlus.beans.BiometricSettingResponse;
import in.gov.valberio.mAadhaarPlus.beans.DeleteProfileResponse;
import in.gov.valberio.mAadhaarPlus.beans.NotificationResponse;
import in.gov.valberio.mAadhaarPlus.beans.ProfileResponse;
import in.gov.valberio.mAadhaarPlus.callback.ApiCallback;
import in.gov.valberio.mAadhaarPlus.config.AppConfig;
import in.gov.valberio.mAadhaarPlus.util.ProfileStore;

/**
 * Sends the app's requests to its server through Volley and reads each reply into the response
 * bean that the request names. A success (status "200") is kept in ProfileStore where it holds
 * profile data, preferences, notifications or a deletion, then handed to the listener; any other
 * status goes to the callback's onApiError. A silent client hands on nothing.
 */
public class ApiClient {

    private static final String SUCCESS = "200";
    private static RequestQueue queue;
    private final Context context;
    /**
     * Silent mutes only the listener and the callback; successful replies are still written to
     * ProfileStore.
     */
    private boolean silent;

    public ApiClient(Context context) {
        // The application context is kept because the client and the static queue can outlive the
        // screen that made them, and the queue is built from it.
        this.context = context.getApplicationContext();
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /**
     * Synchronized so that two clients sending at once cannot both see null and make two queues;
     * the first caller's context builds it.
     */
    private static synchronized RequestQueue queue(Context context) {
        if (queue == null) {
            queue = Volley.newRequestQueue(context);
        }
        return queue;
    }

    public void send(final BaseRequest request, final Response.Listener listener, final ApiCallback callback) {
        StringRequest post = new StringRequest(Request.Method.POST, AppConfig.BASE_URL + "api",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String reply) {
                        handle(request, reply, listener, callback);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Transport failures such as timeouts or HTTP error statuses come here and
                        // never reach onApiError.
                        if (!silent && callback != null) {
                            callback.onErrorResponse(error);
                        }
                    }
                }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                return request.toJson().getBytes(StandardCharsets.UTF_8);
            }
        };
        // With caching off, a repeated POST, such as a second OTP request, is never answered from
        // Volley's cache.
        post.setShouldCache(false);
        queue(context).add(post);
    }

    private void handle(BaseRequest request, String reply, Response.Listener listener, ApiCallback callback) {
        BaseModel model = new Gson().fromJson(reply, request.getResponseClass());
        // A missing status_code counts as a failure, since "200".equals(null) is false; a status
        // such as "401" reaches onApiError with its error message.
        if (!SUCCESS.equals(model.getStatusCode())) {
            if (!silent && callback != null) {
                callback.onApiError(model);
            }
            return;
        }
        // Storing before notifying means the listener already sees the updated ProfileStore.
        store(request.getUid(), model);
        if (!silent && listener != null) {
            listener.onResponse(model);
        }
    }

    /**
     * Only these four response types touch the store; others, such as a nonce or a QR code, are
     * not stored. A DeleteProfileResponse removes the profile of the request's uid, whatever else
     * the reply holds.
     */
    private static void store(String uid, BaseModel model) {
        ProfileStore store = ProfileStore.getInstance();
        if (model instanceof ProfileResponse) {
            store.setProfileData(uid, ((ProfileResponse) model).getResponseData());
        } else if (model instanceof BiometricSettingResponse) {
            store.setBiometricSettings(uid, ((BiometricSettingResponse) model).getResponseData().getResidentPrefs());
        } else if (model instanceof NotificationResponse) {
            store.setNotificationResponse(uid, (NotificationResponse) model);
        } else if (model instanceof DeleteProfileResponse) {
            store.deleteResidentProfile(uid);
        }
    }
}
