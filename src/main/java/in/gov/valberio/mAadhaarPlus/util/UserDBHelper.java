/*
 * Keeps locally registered users in a one-table SQLite database keyed by uid, with password, last
 * update time, phone, IMSI, device and registration ids. insertUser adds a row, updateUser
 * rewrites one found by uid, and deleteResident removes one. getAllUsers and getUserOnUid map rows
 * back into LocalUser beans, while getData hands out a raw cursor. The version shares the
 * db_version resource with the messages database, and an upgrade drops the table, so stored users
 * are lost on it.
 */
package in.gov.valberio.maadhaarplus.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import in.gov.valberio.maadhaarplus.R;
import in.gov.valberio.maadhaarplus.beans.LocalUser;

import java.util.ArrayList;

public class UserDBHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "LocalUser.db";
	public static final String RESIDENTS_TABLE_NAME = "LocalUser";

	public UserDBHelper(Context context) {

		// This is the same version resource MessagesDBHelper reads, so both databases upgrade
		// together.
		super(context, DATABASE_NAME, null, context.getResources().getInteger(R.integer.db_version));
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// uid is the primary key, so at most one row exists per uid; every other column may be
		// null.
		db.execSQL(
				"create table " + RESIDENTS_TABLE_NAME +
						" (uid text primary key, password integer, last_update_ts integer," +
						" phone_num text, imsi_num text, device_id text, reg_id text)"
		);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// There is no migration, so all users are removed on upgrade.
		db.execSQL("DROP TABLE IF EXISTS " + RESIDENTS_TABLE_NAME);
		onCreate(db);
	}

	public boolean insertUser(LocalUser residentbean) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();

		contentValues.put("uid", residentbean.getUID());
		contentValues.put("password", residentbean.getPASSWORD());
		contentValues.put("last_update_ts", residentbean.getLAST_UPDATE_TS());
		contentValues.put("reg_id", residentbean.getREGID());
		contentValues.put("phone_num", residentbean.getPHONE_NUM());
		contentValues.put("imsi_num", residentbean.getIMSI_NUM());
		contentValues.put("device_id", residentbean.getDEVICE_ID());

		// insert returns -1 when the row was not written, such as for a duplicate uid.
		return db.insert(RESIDENTS_TABLE_NAME, null, contentValues) != -1;
	}




	public Cursor getData(String uid) {
		SQLiteDatabase db = this.getReadableDatabase();
		// The cursor stays open for the caller to close; String.valueOf turns a null uid into the
		// text "null", which is then searched for.
		Cursor res =  db.rawQuery( "select * from " + RESIDENTS_TABLE_NAME + " where uid=?", new String[] { String.valueOf(uid) } );
		return res;
	}

	public int numberOfRows(){
		// The long row count is narrowed to int.
		int numRows = (int) DatabaseUtils.queryNumEntries(this.getReadableDatabase(), RESIDENTS_TABLE_NAME);
		return numRows;
	}

	public boolean updateUser (String uid, LocalUser residentbean)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("uid", residentbean.getUID());
		contentValues.put("password", residentbean.getPASSWORD());
		contentValues.put("last_update_ts", residentbean.getLAST_UPDATE_TS());
		contentValues.put("reg_id", residentbean.getREGID());
		contentValues.put("phone_num", residentbean.getPHONE_NUM());
		contentValues.put("imsi_num", residentbean.getIMSI_NUM());
		contentValues.put("device_id", residentbean.getDEVICE_ID());

		// The row is found by the uid argument but its uid is overwritten with the bean's uid, so
		// this call can re-key a user. A zero-row update returns false.
		return db.update(RESIDENTS_TABLE_NAME, contentValues, "uid = ? ", new String[] { uid } ) > 0;
	}

	public boolean isExistRecord(String uid) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor res = db.rawQuery("select * from " + RESIDENTS_TABLE_NAME + " where uid"
				+ "=?", new String[] { uid });
		// Because uid is the primary key, the count here is 0 or 1.
		boolean isexist = res.getCount() > 0;
		res.close();
		return isexist;
	}

	public Integer deleteResident (String uid)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		// Returns how many rows were deleted: 0 for an unknown uid, otherwise 1.
		return db.delete(RESIDENTS_TABLE_NAME,
				"uid = ? ",
				new String[] { uid });
	}

	public ArrayList<LocalUser> getAllUsers()
	{
		ArrayList<LocalUser> users = new ArrayList<LocalUser>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor res =  db.rawQuery( "select * from " + RESIDENTS_TABLE_NAME, null );
		res.moveToFirst();

		// An empty table leaves the cursor after the last row at once, so an empty list is
		// returned.
		while(res.isAfterLast() == false){
			LocalUser residentbean = new LocalUser();
			residentbean.setUID(res.getString(res.getColumnIndex("uid")));
			// The password column is read back as an int, matching its integer column type.
			residentbean.setPASSWORD(res.getInt(res.getColumnIndex("password")));
			residentbean.setLAST_UPDATE_TS(res.getLong(res.getColumnIndex("last_update_ts")));
			residentbean.setREGID(res.getString(res.getColumnIndex("reg_id")));
			residentbean.setPHONE_NUM(res.getString(res.getColumnIndex("phone_num")));
			residentbean.setIMSI_NUM(res.getString(res.getColumnIndex("imsi_num")));
			residentbean.setDEVICE_ID(res.getString(res.getColumnIndex("device_id")));
			users.add(residentbean);
			res.moveToNext();
		}
		res.close();
		return users;
	}

	/**
	 * When no row matches, the blank LocalUser made first is returned rather than null, so callers
	 * cannot test for a missing user by null.
	 */
	public LocalUser getUserOnUid(String uid) {
		LocalUser residentbean = new LocalUser();
		Cursor res = getData(uid);
		res.moveToFirst();

		while(res.isAfterLast() == false){
			// getData has already filtered on uid, so with the primary key the first row is the
			// only one and matches here.
			if (res.getString(res.getColumnIndex("uid")).equals(uid))
			{
				residentbean = new LocalUser();
				residentbean.setUID(uid);
				residentbean.setPASSWORD(res.getInt(res.getColumnIndex("password")));
				residentbean.setLAST_UPDATE_TS(res.getLong(res.getColumnIndex("last_update_ts")));
				residentbean.setREGID(res.getString(res.getColumnIndex("reg_id")));
				residentbean.setPHONE_NUM(res.getString(res.getColumnIndex("phone_num")));
				residentbean.setIMSI_NUM(res.getString(res.getColumnIndex("imsi_num")));
				residentbean.setDEVICE_ID(res.getString(res.getColumnIndex("device_id")));
				// The cursor is closed on this early-return path too, since the close after the
				// loop is skipped.
				res.close();
				return residentbean;
			}

			res.moveToNext();

		}
		// Reached only when the query found no row, so the returned bean has no fields set.
		res.close();
		return residentbean;
	}


}
