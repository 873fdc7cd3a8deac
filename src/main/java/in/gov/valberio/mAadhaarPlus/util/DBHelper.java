package in.gov.valberio.maadhaarplus.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import in.gov.valberio.maadhaarplus.R;
import in.gov.valberio.mAadhaarPlus.beans.ResidentProfile;

import java.util.ArrayList;

/**
 * Stores resident profiles in one table keyed by uid.
 */
public class DBHelper extends SQLiteOpenHelper {

    // Database name
    public static final String DATABASE_NAME = "Resident.db";
    // table name
    public static final String RESIDENTS_TABLE_NAME = "AllResidents";
    //Primary Key
    public static final String RESIDENT_ID = "id";
    //Resident uid
    public static final String RESIDENT_UID = "uid";
    //Resident eid
    public static final String RESIDENT_EID = "eid";
    //Resident name
    public static final String RESIDENT_NAME = "name";
    //Resident date of birth
    public static final String RESIDENT_DOB = "dob";
    //Resident gender
    public static final String RESIDENT_GENDER = "gender";
    //Resident mobile number
    public static final String RESIDENT_MOBILENUM = "mobilenum";
    //Resident email id
    public static final String RESIDENT_EMAILID = "emailid";
    //Resident care of
    public static final String RESIDENT_CAREOF = "careof";
    //Resident building
    public static final String RESIDENT_BUILDING = "building";
    //Resident locality
    public static final String RESIDENT_LOCALITY = "locality";
    //Resident village/town/city
    public static final String RESIDENT_VTC = "vtc";
    //Resident post office
    public static final String RESIDENT_PO = "po";
    //Resident district
    public static final String RESIDENT_DISTRICT = "district";
    //Resident state
    public static final String RESIDENT_STATE = "state";
    //Resident pincode
    public static final String RESIDENT_PINCODE = "pincode";
    //Resident photo
    public static final String RESIDENT_PHOTO = "photo";
    // Creation timestamp placeholder value
    public static final long CREATE_TIMESTAMP = 00000;


    public DBHelper(Context context) {
        // The schema version comes from a resource. Raising it triggers onUpgrade, which discards
        // all stored residents.
        super(context, DATABASE_NAME, null, context.getResources().getInteger(R.integer.db_version));

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Several columns are named by literal strings rather than the constants above. For
        // example, the table uses "mobile" and not RESIDENT_MOBILENUM. Every query must use these
        // exact names.
        db.execSQL(
                "create table " + RESIDENTS_TABLE_NAME + " (" +
                        "" + RESIDENT_UID + " text primary key," +
                        "" + RESIDENT_EID + " text," +
                        "" + RESIDENT_NAME + " text," +
                        "" + RESIDENT_DOB + " text," +
                        " " + RESIDENT_GENDER + " text," +
                        "" + "mobile" + " text," +
                        " " + RESIDENT_EMAILID + " text," +
                        " " + RESIDENT_CAREOF + " text," +
                        " " + RESIDENT_BUILDING + " text," +
                        " " + RESIDENT_LOCALITY + " text," +
                        " " + "landmark" + " text," +
                        " " + "vtcName" + " text," +
                        " " + "poName" + " text," +
                        " " + "districtName" + " text," +
                        " " + "stateName" + " text," +
                        " " + RESIDENT_PINCODE + " text," +
                        " " + "create_timestamp" + " integer," +
                        " " + "residentPhoto" + " text)"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The table is dropped and recreated, so upgrading loses all data.
        db.execSQL("DROP TABLE IF EXISTS " + RESIDENTS_TABLE_NAME);
        onCreate(db);
    }

    /**
     * Inserts Resident Profile into the database
     *
     * @param resident Resident Profile which should be inserted
     * @return true if the row was written
     */


    public boolean insertResident(ResidentProfile resident) {
        // Because the values come from the profile getters, empty fields are stored as "-" and an
        // invalid email is stored as "-".
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        contentValues.put(RESIDENT_UID, resident.getUid());
        contentValues.put(RESIDENT_EID, resident.getEid());
        contentValues.put(RESIDENT_NAME, resident.getName());
        contentValues.put(RESIDENT_DOB, resident.getDob());
        contentValues.put(RESIDENT_GENDER, resident.getGender());
        contentValues.put("mobile", resident.getMobile());
        contentValues.put(RESIDENT_EMAILID, resident.getEmail());
        contentValues.put(RESIDENT_CAREOF, resident.getCareof());
        contentValues.put(RESIDENT_BUILDING, resident.getBuilding());
        contentValues.put(RESIDENT_LOCALITY, resident.getLocality());
        contentValues.put("landmark", resident.getLandmark());
        contentValues.put("vtcName", resident.getVtcName());
        contentValues.put("poName", resident.getPoName());
        contentValues.put("districtName", resident.getDistrictName());
        contentValues.put("stateName", resident.getStateName());
        contentValues.put(RESIDENT_PINCODE, resident.getPincode());
        contentValues.put("residentPhoto", resident.getResidentPhoto());
        contentValues.put("create_timestamp", resident.getCreate_timestamp());

        // insert returns -1 on failure, such as a duplicate uid primary key.
        return db.insert(RESIDENTS_TABLE_NAME, null, contentValues) != -1;
    }

    /**
     * Returns all resident informations from database for a given UID
     *
     * @param UID uid of the resident
     * @return Cursor object over the given uid
     */
    public Cursor getCursorOnUid(String UID) {
        SQLiteDatabase db = this.getReadableDatabase();
        // String.valueOf turns a null UID into the text "null", so the query then matches nothing
        // rather than throwing.
        Cursor res = db.rawQuery("select * from " + RESIDENTS_TABLE_NAME + " where uid=?", new String[]{String.valueOf(UID)});
        return res;
    }

    /**
     * Returns resident information from database as a ResidentProfile object
     *
     * @param UID UID of the resident
     * @return ResidentProfile object, empty if the uid is not stored
     */

    public ResidentProfile getResidentProfileOnUid(String UID) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select * from " + RESIDENTS_TABLE_NAME + " where uid=?", new String[]{String.valueOf(UID)});
        ResidentProfile resident = new ResidentProfile();
        // When there is no match, a fresh profile whose getters return "-" is returned, not null.
        if (res.getCount() > 0) {
            res.moveToFirst();
            resident.setUid(res.getString(res.getColumnIndex(RESIDENT_UID)));
            resident.setEid(res.getString(res.getColumnIndex(RESIDENT_EID)));
            resident.setName(res.getString(res.getColumnIndex(RESIDENT_NAME)));
            resident.setDob(res.getString(res.getColumnIndex(RESIDENT_DOB)));
            resident.setGender(res.getString(res.getColumnIndex(RESIDENT_GENDER)));
            resident.setMobile(res.getString(res.getColumnIndex("mobile")));
            resident.setEmail(res.getString(res.getColumnIndex(RESIDENT_EMAILID)));
            resident.setCareof(res.getString(res.getColumnIndex(RESIDENT_CAREOF)));
            resident.setBuilding(res.getString(res.getColumnIndex(RESIDENT_BUILDING)));
            resident.setLandmark(res.getString(res.getColumnIndex("landmark")));
            resident.setLocality(res.getString(res.getColumnIndex(RESIDENT_LOCALITY)));
            resident.setVtcName(res.getString(res.getColumnIndex("vtcName")));
            resident.setPoName(res.getString(res.getColumnIndex("poName")));
            resident.setDistrictName(res.getString(res.getColumnIndex("districtName")));
            resident.setStateName(res.getString(res.getColumnIndex("stateName")));
            resident.setPincode(res.getString(res.getColumnIndex(RESIDENT_PINCODE)));
            resident.setResidentPhoto(res.getString(res.getColumnIndex("residentPhoto")));
            // Columns read here must match the names created in onCreate. getColumnIndex returns
            // -1 for an unknown name, and getString then fails.
            resident.setCreate_timestamp(res.getLong(res.getColumnIndex("create_timestamp")));

        }
        res.close();
        return resident;
    }

    /**
     * Gets the total records in the database
     *
     * @return an int denoting the number of rows currently in the database
     */
    public int numberOfRows() {
        // The count is narrowed from long to int.
        int numRows = (int) DatabaseUtils.queryNumEntries(this.getReadableDatabase(), RESIDENTS_TABLE_NAME);
        return numRows;
    }

    /**
     * Updates resident information in the database by overwriting details for a UID
     *
     * @param uid      The UID of the resident whose information is to be updated
     * @param resident The new resident object to overwrite the resident information with
     * @return true if a row with the given uid was updated
     */
    public boolean updateContact(String uid, ResidentProfile resident) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        // The uid itself can be rewritten. A new uid that collides with another row violates the
        // primary key.
        contentValues.put(RESIDENT_UID, resident.getUid());
        contentValues.put(RESIDENT_EID, resident.getEid());
        contentValues.put(RESIDENT_NAME, resident.getName());
        contentValues.put(RESIDENT_DOB, resident.getDob());
        contentValues.put(RESIDENT_GENDER, resident.getGender());
        contentValues.put("mobile", resident.getMobile());
        contentValues.put(RESIDENT_EMAILID, resident.getEmail());
        contentValues.put(RESIDENT_CAREOF, resident.getCareof());
        contentValues.put(RESIDENT_BUILDING, resident.getBuilding());
        contentValues.put(RESIDENT_LOCALITY, resident.getLocality());
        contentValues.put("landmark", resident.getLandmark());
        contentValues.put("vtcName", resident.getVtcName());
        contentValues.put("poName", resident.getPoName());
        contentValues.put("districtName", resident.getDistrictName());
        contentValues.put("stateName", resident.getStateName());
        contentValues.put(RESIDENT_PINCODE, resident.getPincode());
        contentValues.put("residentPhoto", resident.getResidentPhoto());
        contentValues.put("create_timestamp", resident.getCreate_timestamp());

        // The row is chosen by the uid argument, not by the profile's uid.
        return db.update(RESIDENTS_TABLE_NAME, contentValues, RESIDENT_UID + " = ? ", new String[]{uid}) > 0;
    }

    /**
     * Checks if the given UID of the resident is already saved in the database
     *
     * @param uid The uid of the resident under question
     * @return true if the database contains an entry for the given uid, false otherwise
     */

    public boolean isExistRecord(String uid) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Loads full rows only to count them.
        Cursor res = db.rawQuery("select * from " + RESIDENTS_TABLE_NAME + " where " + RESIDENT_UID + "=?", new String[]{uid});
        boolean exists = res.getCount() > 0;
        res.close();
        return exists;
    }

    /**
     * Deletes a resident entry from the database
     *
     * @param uid The uid of the resident whose entry has to be deleted
     * @return int value depicting the number of rows affected
     */

    public Integer deleteResident(String uid) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns 0 when no row has this uid.
        return db.delete(RESIDENTS_TABLE_NAME, RESIDENT_UID + " = ? ", new String[]{uid});
    }

    /**
     * Instantiates all the resident entries from the database and returns in an array list
     *
     * @return An array list of all ResidentProfile objects stored in the database
     */
    public ArrayList<ResidentProfile> getAllResidents() {
        ArrayList<ResidentProfile> residents = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select * from " + RESIDENTS_TABLE_NAME, null);
        // On an empty table moveToFirst fails and isAfterLast is already true, so an empty list is
        // returned.
        res.moveToFirst();

        while (!res.isAfterLast()) {
            ResidentProfile resident = new ResidentProfile();
            resident.setUid(res.getString(res.getColumnIndex(RESIDENT_UID)));
            resident.setEid(res.getString(res.getColumnIndex(RESIDENT_EID)));
            resident.setName(res.getString(res.getColumnIndex(RESIDENT_NAME)));
            resident.setDob(res.getString(res.getColumnIndex(RESIDENT_DOB)));
            resident.setGender(res.getString(res.getColumnIndex(RESIDENT_GENDER)));
            resident.setMobile(res.getString(res.getColumnIndex("mobile")));
            resident.setEmail(res.getString(res.getColumnIndex(RESIDENT_EMAILID)));
            resident.setCareof(res.getString(res.getColumnIndex(RESIDENT_CAREOF)));
            resident.setBuilding(res.getString(res.getColumnIndex(RESIDENT_BUILDING)));
            resident.setLocality(res.getString(res.getColumnIndex(RESIDENT_LOCALITY)));
            resident.setLandmark(res.getString(res.getColumnIndex("landmark")));
            resident.setVtcName(res.getString(res.getColumnIndex("vtcName")));
            resident.setPoName(res.getString(res.getColumnIndex("poName")));
            resident.setDistrictName(res.getString(res.getColumnIndex("districtName")));
            resident.setStateName(res.getString(res.getColumnIndex("stateName")));
            resident.setPincode(res.getString(res.getColumnIndex(RESIDENT_PINCODE)));
            resident.setResidentPhoto(res.getString(res.getColumnIndex("residentPhoto")));
            resident.setCreate_timestamp(res.getLong(res.getColumnIndex("create_timestamp")));

            residents.add(resident);
            res.moveToNext();
        }
        res.close();
        return residents;
    }
}
