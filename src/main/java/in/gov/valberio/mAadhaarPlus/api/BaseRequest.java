package in.gov.valberio.mAadhaarPlus.api;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import in.gov.valberio.mAadhaarPlus.beans.BaseModel;

/**
 * A request to the app's server: its action, the resident's uid and its fields, sent as one JSON
 * object, and the response bean that the reply is read into.
 */
public abstract class BaseRequest {

    private final String uid;
    private final Class<? extends BaseModel> responseClass;
    /**
     * A LinkedHashMap keeps insertion order, so the JSON lists action, uid, any attestation, then
     * the subclass's fields. Putting a name again replaces its value in its first place.
     */
    private final Map<String, Object> fields = new LinkedHashMap<>();

    protected BaseRequest(String action, String uid, Class<? extends BaseModel> responseClass) {
        this.uid = uid;
        this.responseClass = responseClass;
        // Every request carries "action" and "uid", whatever its subclass adds.
        put("action", action);
        put("uid", uid);
    }

    /**
     * Attested requests carry the nonce and the attestation JWS as "nonce::jws".
     */
    protected BaseRequest(String action, String uid, String attestation, Class<? extends BaseModel> responseClass) {
        // The attestation is added after action and uid, before any fields the subclass puts.
        this(action, uid, responseClass);
        put("attestation", attestation);
    }

    protected void put(String name, Object value) {
        fields.put(name, value);
    }

    public String getUid() {
        return uid;
    }

    public Class<? extends BaseModel> getResponseClass() {
        return responseClass;
    }

    /**
     * Each call serializes the fields as they are now, so fields put later still appear.
     */
    public String toJson() {
        return new Gson().toJson(fields);
    }
}
