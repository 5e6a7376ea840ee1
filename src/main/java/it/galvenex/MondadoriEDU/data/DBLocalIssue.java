/*
 * Describes the localissue table, which keeps one row per issue id with the issue version held on
 * the device, and models one such row. The service creates the table from CREATE_TABLE and records
 * TABLE_VERSION under the preference key, and rows are either read from a cursor or built from
 * values before being written.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;

public class DBLocalIssue {
	
	/* Table structure */
	public static final String TABLE_NAME = "localissue";
	public static final String COLUMN_NAME_IDISSUE = "idissue";
	public static final String COLUMN_NAME_ISSUE_VERSION = "issue_version";

	public static final String[] COLUMNS = {
		COLUMN_NAME_IDISSUE,
		COLUMN_NAME_ISSUE_VERSION
	};
	
	/* Schema version, stored in the preferences under TABLE_VERSION_PREF_KEY */
	public static final int TABLE_VERSION = 1;
	public static final String TABLE_VERSION_PREF_KEY = "table_version_localissue";

	/* Create table command */
    public static final String CREATE_TABLE =
        "CREATE TABLE " + TABLE_NAME + " (" +
		    COLUMN_NAME_IDISSUE + " VARCHAR(16) NOT NULL PRIMARY KEY, " +
		    COLUMN_NAME_ISSUE_VERSION + " INTEGER NOT NULL" +
		");";
    
	public String idissue;
	public int issue_version;
	
	public DBLocalIssue(Cursor cursor, int pos)
	{
		// Columns are read by name, so the cursor only has to contain both columns, in any order.
		// The cursor is left open for the caller to close.
		cursor.moveToPosition(pos);
		this.idissue = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_IDISSUE));
		this.issue_version = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_ISSUE_VERSION));
	}
	
	public DBLocalIssue(String idissue, int issue_version) {
		this.idissue = idissue;
		this.issue_version = issue_version;
	}

}
