/*
 * Holds one message with its text, type, recipient UID, sender, subject, id and millisecond
 * timestamp. The push listener fills it from JSON with Gson, which maps JSON keys onto these field
 * names, and the getters read it back. Keys absent from the JSON leave the field defaults in
 * place.
 */
package in.gov.valberio.maadhaarplus.beans;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MessageBean {
    private String message;
    private String message_type;
    protected String recipient_uid;
    private long msgid = 0;
    private long msgts = 0;

    private String sender_name;
    /**
     * Starts as an empty string, so when no subject arrives the notification text built from it
     * reads " - sender" instead of "null - sender".
     */
    private String subject = "";


    public MessageBean() {

    }

    public long getMsgid() {
        return msgid;
    }

    public void setMsgid(long msgid) {
        this.msgid = msgid;
    }

    public String getrecipient_uid() {
        return recipient_uid;
    }

    public void setrecipient_uid(String uID) {
        // Upper-cases with the default locale, so "ab12" becomes "AB12"; a null argument throws
        // NullPointerException. Gson writes fields directly, so a UID parsed from JSON is not
        // upper-cased.
        recipient_uid = uID.toUpperCase();
    }

    public String getmessage() {
        return message;
    }

    public void setmessage(String mESSAGE) {
        message = mESSAGE;
    }

    public String getsender_name() {
        return sender_name;
    }

    public void setsender_name(String mSGFROM) {
        sender_name = mSGFROM;
    }

    public String getmsgtsAsDate() {
        // msgts is read as milliseconds since the epoch and shown in the device's default time
        // zone, so an unset msgts of 0 prints the epoch instant.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
        return sdf.format(new Date(msgts));
    }

    public long getmsgtsAsLong() {
        return msgts;
    }

    public void setmsgts(long mSGTS) {
        msgts = mSGTS;
    }

    public String getMsgtype() {
        return message_type;
    }

    public void setMsgtype(String msgtype) {
        message_type = msgtype;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }


}
