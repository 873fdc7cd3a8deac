package in.gov.valberio.mAadhaarPlus.beans;

import java.io.Serializable;

/**
 * Common base of the beans: the status code and error message that the server puts beside each
 * response.
 */
public class BaseModel implements Serializable {
    /**
     * These field names are the JSON keys Gson reads, so renaming them breaks parsing.
     */
    private String status_code;
    private String error_message;

    /**
     * ApiClient counts only "200" as success. A missing code is null and goes to onApiError.
     */
    public String getStatusCode() {
        return status_code;
    }

    public String getErrorMessage() {
        return error_message;
    }

    public void setStatusCode(String status_code) {
        this.status_code = status_code;
    }

    public void setErrorMessage(String error_message) {
        this.error_message = error_message;
    }
}
