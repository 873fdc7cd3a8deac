/*
 * Holds one notification record of authentication details as strings: ASA and AUA codes, AUA name,
 * auth type, code, error, return value, timestamp, transaction and version.
 */
package in.gov.valberio.mAadhaarPlus.beans;

public class NotificationBean extends BaseModel {

    /**
     * The fields are public and also wrapped by getters and setters, so callers can change them
     * without a setter. All start null.
     */
    public String asaCode, auaCode, auaName, authType, code, err, ret, ts, txn, version;

    /**
     * Empty constructor; every field stays null until set.
     */
    public NotificationBean() {

    }

    public String getAsaCode() {
        return asaCode;
    }

    public String getAuaCode() {
        return auaCode;
    }

    public String getAuaName() {
        return auaName;
    }

    public String getAuthType() {
        return authType;
    }

    public String getCode() {
        return code;
    }

    public String getErr() {
        return err;
    }

    public String getRet() {
        return ret;
    }

    /**
     * The timestamp stays text; nothing here parses it.
     */
    public String getTs() {
        return ts;
    }

    public String getTxn() {
        return txn;
    }

    public String getVersion() {
        return version;
    }

    public void setAsaCode(String asaCode) {
        this.asaCode = asaCode;
    }

    public void setAuaCode(String auaCode) {
        this.auaCode = auaCode;
    }

    public void setAuaName(String auaName) {
        this.auaName = auaName;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setErr(String err) {
        this.err = err;
    }

    public void setRet(String ret) {
        this.ret = ret;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    public void setTxn(String txn) {
        this.txn = txn;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
