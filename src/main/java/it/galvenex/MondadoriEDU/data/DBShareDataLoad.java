/*
 * Describes the sharedataload table, where each row holds a user id, an issue id and a call
 * timestamp. It also holds one row as an object built from a cursor. Unlike pencil paths, id and
 * callTimestamp are Long, and only the key column is NOT NULL.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;
import android.provider.BaseColumns;

public class DBShareDataLoad implements BaseColumns {
	
	/* DB TABLE DESCRIPTION */
	
	public static final int TABLE_VERSION = 0;
	public static final String TABLE_VERSION_PREF_KEY = "table_version_sharedataload";
	public static final String TABLE_NAME = "sharedataload";
	public static final String COLUMN_NAME_USERID = "userid";
	public static final String COLUMN_NAME_IDISSUE = "idissue";
	public static final String COLUMN_NAME_CALL_TIMESTAMP = "call_timestamp";
	
	public static final String[] COLUMNS = {
			DBShareDataLoad._ID,
			DBShareDataLoad.COLUMN_NAME_USERID,
			DBShareDataLoad.COLUMN_NAME_IDISSUE,
			DBShareDataLoad.COLUMN_NAME_CALL_TIMESTAMP,
	};
	
	/**
	 * userid and idissue carry no default and no NOT NULL, so a row may leave either empty.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
							DBShareDataLoad._ID + " INTEGER PRIMARY KEY  NOT NULL ," +
							DBShareDataLoad.COLUMN_NAME_USERID + " VARCHAR," +
							DBShareDataLoad.COLUMN_NAME_IDISSUE + " VARCHAR," +
							DBShareDataLoad.COLUMN_NAME_CALL_TIMESTAMP + " INTEGER" +
							");";
	
	/* Class fields definition */
	public Long id;
	public String userId;
	public String idIssue;
	public Long callTimestamp;
	
	
	/* Class constructors */
	
	public DBShareDataLoad() {}

	/**
	 * Fetch an element from DB and create a POJO
	 * @param cursor
	 * @param cursorPosition
	 */
	public DBShareDataLoad(Cursor cursor, int cursorPosition) {
		// The position must lie within the cursor's rows; the reads below use whichever row the
		// cursor is on.
		cursor.moveToPosition(cursorPosition);
		
		this.id = cursor.getLong(cursor.getColumnIndex(DBShareDataLoad._ID));
		this.userId = cursor.getString(cursor.getColumnIndex(DBShareDataLoad.COLUMN_NAME_USERID));
		this.idIssue = cursor.getString(cursor.getColumnIndex(DBShareDataLoad.COLUMN_NAME_IDISSUE));
		this.callTimestamp = cursor.getLong(cursor.getColumnIndex(DBShareDataLoad.COLUMN_NAME_CALL_TIMESTAMP));

	}

	/* End class constructors */

}
