/*
 * Describes the localissuepolicy table and models one of its rows, which holds a policies string
 * and a call timestamp for one user and issue pair. The service creates the table when it is
 * missing, stores TABLE_VERSION under the preference key, and writes rows built from these fields.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;
import android.provider.BaseColumns;

public class DBLocalIssuePolicy implements BaseColumns {
	
	public static final String TABLE_NAME = "localissuepolicy";
	public static final String COLUMN_NAME_USERID = "userid";
	public static final String COLUMN_NAME_IDISSUE = "idissue";
	public static final String COLUMN_NAME_POLICIES = "policies";
	public static final String COLUMN_NAME_CALL_TIMESTAMP = "call_timestamp";

	public static final String[] COLUMNS = {
		_ID,
		COLUMN_NAME_USERID,
		COLUMN_NAME_IDISSUE,
		COLUMN_NAME_POLICIES,
		COLUMN_NAME_CALL_TIMESTAMP
	};

	public static final int TABLE_VERSION = 0;
	public static final String TABLE_VERSION_PREF_KEY = "table_version_localissuepolicy";


	public static final String CREATE_TABLE =
        "CREATE TABLE " + TABLE_NAME + " (" +
		    _ID + " INTEGER PRIMARY KEY  NOT NULL ," +
		    COLUMN_NAME_USERID + " VARCHAR," +
		    COLUMN_NAME_IDISSUE + " VARCHAR," +
		    COLUMN_NAME_POLICIES + " VARCHAR," +
		    COLUMN_NAME_CALL_TIMESTAMP + " INTEGER," +
		    "UNIQUE(" + COLUMN_NAME_USERID + "," + COLUMN_NAME_IDISSUE + ")" +
		");";
    
    
	public Integer id;
	public String userId;
	public String idIssue;
	public String policies;
	public Long callTimestamp;
	
	public DBLocalIssuePolicy() {
		super();
	}
	
	public DBLocalIssuePolicy(Cursor cursor, int pos)
	{
		// Each column is read by name, so the query must include all of COLUMNS. Values are copied
		// into boxed fields and the cursor stays open.
		cursor.moveToPosition(pos);
		id = cursor.getInt(cursor.getColumnIndex(_ID));
		userId = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_USERID));
		idIssue = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_IDISSUE));
		policies = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_POLICIES));
		callTimestamp = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_CALL_TIMESTAMP));
	}


}
