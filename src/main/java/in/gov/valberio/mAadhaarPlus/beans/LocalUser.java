/*
 * Holds one local user's device, SIM, phone, registration, UID and password values, set through
 * the two-argument constructor or the setters and read back through the getters; no value is
 * checked or normalised.
 */
package in.gov.valberio.maadhaarplus.beans;

public class LocalUser {

    private String DEVICE_ID;
    private String IMSI_NUM;
    private String PHONE_NUM;
    private String REGID;
    /**
     * Starts at 0 and stays 0 until setLAST_UPDATE_TS is called.
     */
    private long LAST_UPDATE_TS = 0;
    private String UID;
    /**
     * Kept as an int, so it is 0 when the empty constructor is used and can never be null.
     */
    private int PASSWORD;

    //An empty constructor
    public LocalUser() {

    }

    //A Constructor
    public LocalUser(String uid, int password) {

        // Only UID and PASSWORD are set here; DEVICE_ID, IMSI_NUM, PHONE_NUM and REGID stay null
        // and LAST_UPDATE_TS stays 0.
        UID = uid;

        PASSWORD = password;

    }

    public String getPHONE_NUM() {
        return PHONE_NUM;
    }

    public String getDEVICE_ID() {
        return DEVICE_ID;
    }

    public void setDEVICE_ID(String dEVICE_ID) {
        DEVICE_ID = dEVICE_ID;
    }

    public void setPHONE_NUM(String pHONE_NUM) {
        PHONE_NUM = pHONE_NUM;
    }

    public String getIMSI_NUM() {
        return IMSI_NUM;
    }

    public void setIMSI_NUM(String iMSI_NUM) {
        IMSI_NUM = iMSI_NUM;
    }

    public long getLAST_UPDATE_TS() {
        return LAST_UPDATE_TS;
    }

    public void setLAST_UPDATE_TS(long lAST_UPDATE_TS) {
        LAST_UPDATE_TS = lAST_UPDATE_TS;
    }

    public String getUID() {
        return UID;
    }

    public void setUID(String uID) {
        UID = uID;
    }

    public int getPASSWORD() {
        return PASSWORD;
    }

    public void setPASSWORD(int pASSWORD) {
        PASSWORD = pASSWORD;
    }

    public String getREGID() {
        return REGID;
    }

    public void setREGID(String rEGID) {
        REGID = rEGID;
    }
}
