/*
 * Defines the pagenoteshare SQLite table (its name, column names, the column list used for queries
 * and the CREATE TABLE statement) and a plain row object that holds one record. Each row links a
 * page note, by local id and by server id, to a user id and a sharedwith value, and adds a status
 * letter and two timestamps. A row object is either filled by hand and stored, with id left null
 * for a new record, or built from a cursor positioned on a query result.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;
import android.provider.BaseColumns;

public class DBPageNoteShare implements BaseColumns{
	
	public static final String TABLE_NAME 					= "pagenoteshare";
	public static final String COLUMN_NAME_IDSERVER 		= "idserver";
	public static final String COLUMN_NAME_PAGENOTE_ID 		= "pagenoteid";
	public static final String COLUMN_NAME_PAGENOTE_IDSERVER 		= "pagenoteidserver";
	public static final String COLUMN_NAME_USERID 			= "userid";
	public static final String COLUMN_NAME_SHARED_WITH 		= "sharedwith";
	public static final String COLUMN_NAME_STATUS 			= "status";
	public static final String COLUMN_NAME_LASTUPDATE 		= "lastupdate";
	public static final String COLUMN_NAME_CREATIONTIME 	= "creationtime";
	
	/**
	 * Preference key under which the service saves TABLE_VERSION after checking the table; the
	 * stored number is compared with TABLE_VERSION to decide whether an upgrade runs.
	 */
	public static final String TABLE_VERSION_PREF_KEY 		= "table_version_pagenoteshare";
	public static final int TABLE_VERSION 					= 1;

	/**
	 * Projection passed to queries. Its order differs from CREATE_TABLE, but the cursor
	 * constructor looks up each column by name, so the order has no effect.
	 */
	public static final String[] COLUMNS = {
			BaseColumns._ID,
			COLUMN_NAME_IDSERVER,
			COLUMN_NAME_PAGENOTE_ID,
			COLUMN_NAME_PAGENOTE_IDSERVER,
			COLUMN_NAME_SHARED_WITH,
			COLUMN_NAME_USERID,
			COLUMN_NAME_STATUS,
			COLUMN_NAME_LASTUPDATE,
			COLUMN_NAME_CREATIONTIME
	};
	
	public static final String CREATE_TABLE = "CREATE TABLE "+TABLE_NAME+" ("
			+ BaseColumns._ID 					+ " INTEGER PRIMARY KEY  NOT NULL ,"
			+ COLUMN_NAME_IDSERVER  			+ " INTEGER DEFAULT (NULL) ,"
			+ COLUMN_NAME_PAGENOTE_ID  			+ " INTEGER,"
			+ COLUMN_NAME_PAGENOTE_IDSERVER  	+ " INTEGER,"
			+ COLUMN_NAME_SHARED_WITH  			+ " VARCHAR DEFAULT ('')," 
			+ COLUMN_NAME_USERID  				+ " INTEGER NOT NULL,"
			+ COLUMN_NAME_STATUS 				+ " VARCHAR(1),"
			+ COLUMN_NAME_LASTUPDATE  			+ " INTEGER,"
			+ COLUMN_NAME_CREATIONTIME  		+ " INTEGER"
			+ ");";
	
	public String idServer 				= "";
	public String pageNoteId 			= "";
	public String pageNoteIdServer 		= "";
	public String sharedWith 			= "";
	public String userid 				= "";
	public String status 				= "";
	public String lastUpdate 			= "";
	public String creationtime 			= "";
	/**
	 * Not a table column: it stays null unless getPageNoteSharesToSynchronize fills it from the
	 * joined pagenote row.
	 */
	public String pageNoteCreationTime 	= null;
	
	
	/**
	 * Local row id. Null means the row is not stored yet, which makes setPageNoteShare insert
	 * instead of update.
	 */
	public Integer id;
	
	public DBPageNoteShare() {	
		
	}
	
	/**
	 * Moves the cursor to position and copies one row. Every column except _ID is read as a
	 * string, so integer columns such as idserver arrive as text. The cursor must contain every
	 * column named here.
	 */
	public DBPageNoteShare(Cursor c, int position) {
		
		c.moveToPosition(position);
		id = c.getInt(c.getColumnIndex(BaseColumns._ID));
		idServer = c.getString(c.getColumnIndex(COLUMN_NAME_IDSERVER));
		pageNoteId = c.getString(c.getColumnIndex(COLUMN_NAME_PAGENOTE_ID));
		pageNoteIdServer = c.getString(c.getColumnIndex(COLUMN_NAME_PAGENOTE_IDSERVER));
		sharedWith = c.getString(c.getColumnIndex(COLUMN_NAME_SHARED_WITH));
		userid = c.getString(c.getColumnIndex(COLUMN_NAME_USERID));
		status = c.getString(c.getColumnIndex(COLUMN_NAME_STATUS));
		lastUpdate = c.getString(c.getColumnIndex(COLUMN_NAME_LASTUPDATE));
		creationtime = c.getString(c.getColumnIndex(COLUMN_NAME_CREATIONTIME));
	}
	
}
