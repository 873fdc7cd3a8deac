/*
 * Mutable model of one resident profile: identity, contact and address fields, return and error
 * codes, transaction data, a photo string, an unlock flag and a creation time. All text fields are
 * strings that start null and are stored without checks. getPhotoAsImage is the one method with
 * logic. It Base64-decodes the photo string and hands the bytes to BitmapFactory. It returns null
 * when the photo is blank or the bytes are not a decodable image.
 */
package in.gov.valberio.mAadhaarPlus.beans;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

public class ResidentProfile extends BaseModel {
    /**
     * Spelled bioUnlockStatus here, while ProfileResponseData's field is boiUnlockStatus. A
     * field-name mapper treats these as different keys.
     */
    private boolean bioUnlockStatus;
    /**
     * All start null and are stored exactly as given; dob, pincode, ts and the codes stay plain
     * strings, with no format or length checks.
     */
    private String building, careof, code, districtName, dob, eid, email, errorCode, gender, landmark, locality, mobile,
            name, pincode, poName, residentPhoto, ret, sskey, stateName, street, subDist, totpCode, ts, txn, uid, vtcName;
    /**
     * When the profile was made, in epoch milliseconds.
     */
    private long create_timestamp;

    public ResidentProfile() {
    }

    public String getBuilding() {
        return building;
    }

    public String getCareof() {
        return careof;
    }

    public String getCode() {
        return code;
    }

    /**
     * The accessor keeps the field's underscore name, create_timestamp.
     */
    public long getCreate_timestamp() {
        return create_timestamp;
    }

    public String getDistrictName() {
        return districtName;
    }

    public String getDob() {
        return dob;
    }

    public String getEid() {
        return eid;
    }

    public String getEmail() {
        return email;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getGender() {
        return gender;
    }

    public String getLandmark() {
        return landmark;
    }

    public String getLocality() {
        return locality;
    }

    public String getMobile() {
        return mobile;
    }

    public String getName() {
        return name;
    }

    /**
     * Decodes afresh on every call, so each call returns a new Bitmap; nothing is cached.
     */
    public Bitmap getPhotoAsImage() {
        Bitmap bitmap = null;
        // Precondition: residentPhoto must be non-null, because trim() is called on it before any
        // emptiness test.
        String photo = getResidentPhoto().trim();
        // A photo that is empty or only whitespace skips decoding, so the method returns null.
        if (!TextUtils.isEmpty(photo)) {
            // Expects the standard Base64 alphabet; characters outside it make decode throw
            // IllegalArgumentException, which propagates to the caller.
            byte[] data = Base64.decode(photo, Base64.NO_WRAP);
            // Decodes the whole array, from offset 0 to data.length. BitmapFactory returns null
            // rather than throwing when the bytes are not a supported image.
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        // null means either no photo or bytes that did not form an image.
        return bitmap;
    }

    public String getPincode() {
        return pincode;
    }

    public String getPoName() {
        return poName;
    }

    public String getResidentPhoto() {
        return residentPhoto;
    }

    public String getRet() {
        return ret;
    }

    public String getSskey() {
        return sskey;
    }

    public String getStateName() {
        return stateName;
    }

    public String getStreet() {
        return street;
    }

    public String getSubDist() {
        return subDist;
    }

    public String getTotpCode() {
        return totpCode;
    }

    public String getTs() {
        return ts;
    }

    public String getTxn() {
        return txn;
    }

    public String getUid() {
        return uid;
    }

    public String getVtcName() {
        return vtcName;
    }

    public boolean isBioUnlockStatus() {
        return bioUnlockStatus;
    }

    public void setBioUnlockStatus(boolean bioUnlockStatus) {
        this.bioUnlockStatus = bioUnlockStatus;
    }

    public void setBuilding(String building) {
        this.building = building;
    }

    public void setCareof(String careof) {
        this.careof = careof;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCreate_timestamp(long create_timestamp) {
        this.create_timestamp = create_timestamp;
    }

    public void setDistrictName(String districtName) {
        this.districtName = districtName;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setLandmark(String landmark) {
        this.landmark = landmark;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPincode(String pincode) {
        this.pincode = pincode;
    }

    public void setPoName(String poName) {
        this.poName = poName;
    }

    /**
     * Stored raw; getPhotoAsImage decodes this string each time it is called.
     */
    public void setResidentPhoto(String residentPhoto) {
        this.residentPhoto = residentPhoto;
    }

    public void setRet(String ret) {
        this.ret = ret;
    }

    public void setSskey(String sskey) {
        this.sskey = sskey;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setSubDist(String subDist) {
        this.subDist = subDist;
    }

    public void setTotpCode(String totpCode) {
        this.totpCode = totpCode;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    public void setTxn(String txn) {
        this.txn = txn;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setVtcName(String vtcName) {
        this.vtcName = vtcName;
    }

}
