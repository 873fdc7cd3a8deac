package in.gov.valberio.maadhaarplus.beans;

/**
 * The older endpoints' reply: a status code and a message, which holds the payload when the
 * status is a success.
 */
public class ServerResponseBean {

    /**
     * Read by Gson from the keys "status" and "message".
     */
    private String status;
    private String message;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
