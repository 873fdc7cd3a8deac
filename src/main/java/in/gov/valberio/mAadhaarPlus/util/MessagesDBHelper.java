/*
 * Stores in-app messages in one SQLite table and reads them back per recipient uid. insertMessage
 * stamps each row with the current time. The readers return either a raw cursor or an array of
 * MessageBean, each holding the uid's own rows plus rows addressed to 'ALL', newest first. The
 * schema version comes from the db_version integer resource, and an upgrade drops and recreates
 * the table, so stored messages do not survive it.
 */
package in.gov.valberio.maadhaarplus.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import in.gov.valberio.maadhaarplus.R;
import in.gov.valberio.maadhaarplus.beans.MessageBean;

public class MessagesDBHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "Messages.db";
	public static final String MESSAGES_TABLE_NAME = "AllMessages";
	public static final String MESSAGE_TEXT = "message";
	public static final String MESSAGE_FROM = "from";
	public static final String RESIDENT_UID = "uid";
	public static final long MESSAGE_TIMESTAMP = 0;
	public static final String MESSAGE_TYPE = "I";
	
	public MessagesDBHelper(Context context) {
		
		// The version is read from the same db_version resource that UserDBHelper uses, so raising
		// it upgrades both databases.
		super(context, DATABASE_NAME , null, context.getResources().getInteger(R.integer.db_version));
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The ON CONFLICT REPLACE clause belongs to the NOT NULL constraint on msgfrom; msgfrom has
		// no default, so a null sender still aborts the insert.
		db.execSQL(
				"create table " + MESSAGES_TABLE_NAME +
				" (msgid integer primary key autoincrement not null," +
				"uid text not null," +				
				"message text not null,"+				
				"msgts integer not null, " +
				"msgtype text not null, " +
				"subject text not null, " +
				"msgfrom text not null ON CONFLICT REPLACE)"
				);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No migration is done, so every stored message is deleted on upgrade.
		db.execSQL("DROP TABLE IF EXISTS " + MESSAGES_TABLE_NAME);
		onCreate(db);
	}
	
	
	
	public boolean insertMessage(MessageBean message)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		// The row time is taken here in milliseconds since the epoch; no timestamp from the bean
		// is written, so msgts follows insert order on this device's clock.
		Long ts = System.currentTimeMillis();		
		
		contentValues.put(RESIDENT_UID, message.getrecipient_uid());
		contentValues.put(MESSAGE_TEXT, message.getmessage());
		contentValues.put("msgts", ts);
		contentValues.put("msgfrom", message.getsender_name());
		contentValues.put("subject", message.getSubject());
		contentValues.put("msgtype", message.getMsgtype());
			
		// insert returns -1 when the row was not written, such as for a null sender.
		return db.insert(MESSAGES_TABLE_NAME, null, contentValues) != -1;
	}	
	
	
	/**
	 * The cursor is returned open and the caller must close it.
	 */
	public Cursor getDataOnUid(String uid) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor res =  db.rawQuery( "select * from " + MESSAGES_TABLE_NAME + " where " + RESIDENT_UID + "=? or " + RESIDENT_UID + "='ALL' order by msgts desc" , new String[] { String.valueOf(uid) } );
		return res;
	}
	
	
	public MessageBean[] getDataArrayOnUid(String uid) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor res =  db.rawQuery( "select * from " + MESSAGES_TABLE_NAME + " where " + RESIDENT_UID + "=? or " + RESIDENT_UID + "='ALL' order by msgts desc" , new String[] { String.valueOf(uid) } );
		// The array is sized from the row count, so no matching rows gives a zero-length array and
		// the loop never runs.
		MessageBean[] messages = new MessageBean[res.getCount()];
		res.moveToFirst();
		  for (int i = 0; i < res.getCount(); i++) {
			  MessageBean bean = new MessageBean();
			  bean.setMsgid(res.getInt(res.getColumnIndex("msgid")));
			  bean.setMsgtype(res.getString(res.getColumnIndex("msgtype")));
			  bean.setmessage(res.getString(res.getColumnIndex(MESSAGE_TEXT)));
			  bean.setsender_name(res.getString(res.getColumnIndex("msgfrom")));
			  bean.setrecipient_uid(res.getString(res.getColumnIndex(RESIDENT_UID)));
			  bean.setSubject(res.getString(res.getColumnIndex("subject")));
			  bean.setmsgts(res.getLong(res.getColumnIndex("msgts")));
			    // Moving the cursor before storing the bean is harmless because every field has
			    // already been read for this row.
			    res.moveToNext();
			    messages[i] = bean;
			  }
		res.close();
		return messages;
	}
	
	

	public int getRowCount() {

		// This counts every row, including broadcast 'ALL' rows, and narrows the long count to
		// int.
		int numRows = (int) DatabaseUtils.queryNumEntries(
				this.getReadableDatabase(), MESSAGES_TABLE_NAME);
		return numRows;
	}
	
	
	
	public boolean isExistRecord(String uid) {
		SQLiteDatabase db = this.getReadableDatabase();		
		Cursor res = db.rawQuery("select * from " + MESSAGES_TABLE_NAME + " where " + RESIDENT_UID
				+ "=?", new String[] { uid });
		// Broadcast 'ALL' rows are not counted for a specific uid.
		boolean isexist = res.getCount() > 0;
		res.close();
		return isexist;
	}	
	
	public void deleteMessage(long msgid) throws SQLException {		
		SQLiteDatabase db = this.getWritableDatabase();
		// msgid is a long, so the concatenated SQL holds only a number; closing the handle
		// afterwards makes the next get*Database call reopen it.
		db.execSQL("delete from " + MESSAGES_TABLE_NAME + " where msgid="+ msgid);
		db.close();
	}
	
	
}
