/*
 * Describes the pagenotecomment table and defines a plain object that copies one of its rows out
 * of a cursor at a given position. COLUMNS names the same twelve columns as CREATE_TABLE in a
 * different order, which is harmless because the constructor looks each one up by name. A cursor
 * passed to that constructor must include all twelve columns.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;
import android.provider.BaseColumns;

public class DBPageNoteComment implements BaseColumns {

	public static final String TABLE_VERSION_PREF_KEY = "table_version_pagenotecomment";
	public static final int TABLE_VERSION = 1;

	public static final String TABLE_NAME = "pagenotecomment";
	public static final String COLUMN_NAME_IDSERVER = "idserver";
	public static final String COLUMN_NAME_PAGENOTE_ID = "pagenoteid";
	public static final String COLUMN_NAME_PAGENOTE_IDSERVER = "pagenoteidserver";
	public static final String COLUMN_NAME_TEXT = "text";
	public static final String COLUMN_NAME_USERID = "userid";
	public static final String COLUMN_NAME_AUTHOR_USERNAME = "author_username";
	public static final String COLUMN_NAME_AUTHOR_FRIENDLYNAME = "author_friendlyname";
	public static final String COLUMN_NAME_STATUS = "status";
	public static final String COLUMN_NAME_LASTUPDATE = "lastupdate";
	public static final String COLUMN_NAME_CREATIONTIME = "creationtime";
	public static final String COLUMN_NAME_READ = "read";

	/**
	 * Holds the same twelve names as CREATE_TABLE in another order. Reads go by name, so order
	 * matters only to code that indexes columns by position.
	 */
	public static final String[] COLUMNS = { _ID, COLUMN_NAME_IDSERVER, COLUMN_NAME_PAGENOTE_ID, COLUMN_NAME_PAGENOTE_IDSERVER, COLUMN_NAME_TEXT, COLUMN_NAME_USERID, COLUMN_NAME_AUTHOR_USERNAME, COLUMN_NAME_AUTHOR_FRIENDLYNAME, COLUMN_NAME_STATUS, COLUMN_NAME_LASTUPDATE, COLUMN_NAME_CREATIONTIME, COLUMN_NAME_READ };
	public static final String CREATE_TABLE = "CREATE TABLE "+TABLE_NAME+" ("+
			_ID+" INTEGER PRIMARY KEY  NOT NULL ,"+
			COLUMN_NAME_IDSERVER+" INTEGER DEFAULT (NULL) ,"+
			COLUMN_NAME_PAGENOTE_ID+" INTEGER,"+
			COLUMN_NAME_PAGENOTE_IDSERVER+" INTEGER,"+
			COLUMN_NAME_TEXT+" VARCHAR,"+
			COLUMN_NAME_USERID+" VARCHAR DEFAULT (''),"+
			COLUMN_NAME_STATUS+" VARCHAR(1),"+
			COLUMN_NAME_LASTUPDATE+" INTEGER,"+
			COLUMN_NAME_CREATIONTIME+" INTEGER,"+
			COLUMN_NAME_AUTHOR_USERNAME+" VARCHAR,"+
			COLUMN_NAME_AUTHOR_FRIENDLYNAME+" VARCHAR,"+
			COLUMN_NAME_READ+" INTEGER DEFAULT 1"+
			");";

	/**
	 * Read with getInt, whereas DBPageNote reads its _ID as a Long.
	 */
	public Integer id;
	public String idServer = "";
	/**
	 * pagenoteid and pagenoteidserver are INTEGER columns read as strings, so a stored 7 becomes
	 * "7" and NULL becomes null.
	 */
	public String pageNoteId = "";
	/**
	 * Starts as null, unlike the other string fields, which start as "".
	 */
	public String pageNoteIdServer = null;
	public String text = "";
	public String userid = "";
	public String authorUserName = "";
	public String authorFriendlyName = "";
	public String status = "";
	public String lastUpdate = "";
	public String creationtime = "";
	public Boolean read = true;
	
	/**
	 * Not a column of the table and never set by the cursor constructor; it stays null unless a
	 * caller assigns it.
	 */
	public String pageNoteCreationTime = null;
	
	public DBPageNoteComment(){
		super();
	}
	
	public DBPageNoteComment(Cursor cursor, int position){
		super();
		
		// The result of moveToPosition is not checked, so position must be within 0..getCount()-1.
		cursor.moveToPosition(position);
		
		id = cursor.getInt(cursor.getColumnIndex(DBPageNoteComment._ID));
		idServer = cursor.getString(cursor.getColumnIndex(DBPageNoteComment.COLUMN_NAME_IDSERVER));
		pageNoteId = cursor.getString(cursor.getColumnIndex(DBPageNoteComment.COLUMN_NAME_PAGENOTE_ID));
		pageNoteIdServer = cursor.getString(cursor.getColumnIndex(DBPageNoteComment.COLUMN_NAME_PAGENOTE_IDSERVER));
		text = cursor.getString(cursor.getColumnIndex(DBPageNoteComment.COLUMN_NAME_TEXT));
		userid = cursor.getString(cursor.getColumnIndex(DBPageNoteComment.COLUMN_NAME_USERID));
		authorUserName = cursor.getString(cursor.getColumnIndex(DBPageNoteComment.COLUMN_NAME_AUTHOR_USERNAME));
		authorFriendlyName = cursor.getString(cursor.getColumnIndex(DBPageNoteComment.COLUMN_NAME_AUTHOR_FRIENDLYNAME));
		status = cursor.getString(cursor.getColumnIndex(DBPageNoteComment.COLUMN_NAME_STATUS));
		lastUpdate = cursor.getString(cursor.getColumnIndex(DBPageNoteComment.COLUMN_NAME_LASTUPDATE));
		creationtime = cursor.getString(cursor.getColumnIndex(DBPageNoteComment.COLUMN_NAME_CREATIONTIME));
		// Only the stored value 1 yields true; any other number gives false.
		read = cursor.getInt(cursor.getColumnIndex(DBPageNoteComment.COLUMN_NAME_READ)) == 1;
	}
}
