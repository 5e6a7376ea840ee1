/*
 * Describes the shareuser table and one row of it. The constants give the table name, schema
 * version, preference key, column names, CREATE statement and query projection, and each instance
 * carries one shared user's fields. DBShareUserService uses CREATE_TABLE and COLUMNS to create and
 * query the table, fills an instance by hand before inserting it, and gets instances back through
 * the cursor constructor.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;
import android.provider.BaseColumns;

public class DBShareUser implements BaseColumns {
	public static final String TABLE_NAME = "shareuser";
	
	/**
	 * Compared with the value stored under TABLE_VERSION_PREF_KEY to decide whether the table
	 * needs upgrading.
	 */
	public static final int TABLE_VERSION = 0;
	public static final String TABLE_VERSION_PREF_KEY = "table_version_shareuser";
	
	//colonne
	public static final String COLUMN_NAME_USERID = "userid";
	public static final String COLUMN_NAME_IDISSUE = "idissue";
	
	public static final String COLUMN_NAME_SHARE_USERNAME = "username";
	public static final String COLUMN_NAME_SHARE_FRIENDLYNAME = "friendlyName";
	public static final String COLUMN_NAME_SHARE_EMAIL = "email";
	public static final String COLUMN_NAME_SHARE_ROLE = "role";
	
	public static final String COLUMN_NAME_CLASSNAME = "classname";
	
	public static final String COLUMN_NAME_ENABLED = "enabled";
	
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
			_ID + " INTEGER PRIMARY KEY  NOT NULL ," +
			COLUMN_NAME_USERID + " VARCHAR," +
			COLUMN_NAME_IDISSUE + " VARCHAR," +
			COLUMN_NAME_SHARE_USERNAME + " VARCHAR," +
			COLUMN_NAME_SHARE_FRIENDLYNAME + " VARCHAR," +
			COLUMN_NAME_SHARE_EMAIL + " VARCHAR," +
			COLUMN_NAME_SHARE_ROLE + " VARCHAR," +
			COLUMN_NAME_CLASSNAME + " VARCHAR," +
			COLUMN_NAME_ENABLED + " INTEGER);";
	
	
	/**
	 * Projection for queries; the cursor constructor finds each column by name, so the order here
	 * does not affect reading.
	 */
	public static final String[] COLUMNS = {
		_ID, 
		COLUMN_NAME_USERID,
		COLUMN_NAME_IDISSUE,
		COLUMN_NAME_SHARE_USERNAME,
		COLUMN_NAME_SHARE_FRIENDLYNAME,
		COLUMN_NAME_SHARE_EMAIL,
		COLUMN_NAME_SHARE_ROLE,
		COLUMN_NAME_CLASSNAME,
		COLUMN_NAME_ENABLED
	};
	
	public Integer id;
	public String userId;
	public String idIssue;
	public String username;
	public String friendlyName;
	public String email;
	public String role;
	public String className;
	
	public boolean enabled;
	
	public DBShareUser() {
		
	}
	
	/**
	 * Moves the cursor to the given position first, so the same cursor can be read row by row by
	 * passing 0, 1, 2 and so on.
	 */
	public DBShareUser(Cursor c, int position) {
		c.moveToPosition(position);
		
		this.id = c.getInt(c.getColumnIndex(DBShareUser._ID));
		this.userId = c.getString(c.getColumnIndex(DBShareUser.COLUMN_NAME_USERID));
		this.idIssue = c.getString(c.getColumnIndex(DBShareUser.COLUMN_NAME_IDISSUE));
		this.username = c.getString(c.getColumnIndex(DBShareUser.COLUMN_NAME_SHARE_USERNAME));
		this.friendlyName = c.getString(c.getColumnIndex(DBShareUser.COLUMN_NAME_SHARE_FRIENDLYNAME));
		this.email = c.getString(c.getColumnIndex(DBShareUser.COLUMN_NAME_SHARE_EMAIL));
		this.className = c.getString(c.getColumnIndex(DBShareUser.COLUMN_NAME_CLASSNAME));
		this.role = c.getString(c.getColumnIndex(DBShareUser.COLUMN_NAME_SHARE_ROLE));
		
		// The INTEGER column maps to true only when it holds exactly 1; any other stored value
		// gives false.
		this.enabled = c.getInt(c.getColumnIndex(DBShareUser.COLUMN_NAME_ENABLED)) == 1;
	}
}
