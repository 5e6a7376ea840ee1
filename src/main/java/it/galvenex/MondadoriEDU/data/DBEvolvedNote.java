/*
 * Defines the SQLite evolvednote table (its name, column names, query projection and CREATE TABLE
 * statement) and maps one row of it onto public fields. A note is built either empty or from a
 * Cursor. When built from a Cursor it reads the current row, or first moves to a given row;
 * fromCursor looks every column up by name.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;
import android.provider.BaseColumns;

/**
 * Classe di astrazione per la tabella delle note evolute
 */
public class DBEvolvedNote implements BaseColumns {
	
	public static final int TABLE_VERSION = 1;
	public static final String TABLE_VERSION_PREF_KEY = "table_version_evolvednote";
	
	public static final String TABLE_NAME = "evolvednote";
	public static final String COLUMN_NAME_IDSERVER = "idserver";
	public static final String COLUMN_NAME_IDISSUE = "idissue";
	public static final String COLUMN_NAME_PAGE = "page";
	public static final String COLUMN_NAME_TITLE = "title";
	public static final String COLUMN_NAME_TEXT = "text";
	public static final String COLUMN_NAME_IMAGEPATH = "imagepath";
	public static final String COLUMN_NAME_IMAGEUPLOADED = "imageuploaded";
	public static final String COLUMN_NAME_STATUS = "status";
	public static final String COLUMN_NAME_LASTUPDATE = "lastupdate";
	public static final String COLUMN_NAME_USERID = "userid";
	public static final String COLUMN_NAME_AUTHOR_USERID = "author_userid";
	public static final String COLUMN_NAME_AUTHOR_USERNAME = "author_username";
	public static final String COLUMN_NAME_AUTHOR_FRIENDLYNAME = "author_friendlyname";
	public static final String COLUMN_NAME_SHARE_TYPE = "share_type";
	public static final String COLUMN_NAME_READ = "read";
	
	/**
	 * Projection for queries on this table; _ID comes from BaseColumns. fromCursor finds columns
	 * by name, so a cursor built with this projection supplies every column it reads.
	 */
	public static final String[] COLUMNS = new String[] {
		DBEvolvedNote._ID,
		DBEvolvedNote.COLUMN_NAME_IDSERVER,
		DBEvolvedNote.COLUMN_NAME_IDISSUE,
		DBEvolvedNote.COLUMN_NAME_PAGE,
		DBEvolvedNote.COLUMN_NAME_TITLE,
		DBEvolvedNote.COLUMN_NAME_TEXT,
		DBEvolvedNote.COLUMN_NAME_IMAGEPATH,
		DBEvolvedNote.COLUMN_NAME_IMAGEUPLOADED,
		DBEvolvedNote.COLUMN_NAME_STATUS,
		DBEvolvedNote.COLUMN_NAME_LASTUPDATE,
		DBEvolvedNote.COLUMN_NAME_LASTUPDATE,
		DBEvolvedNote.COLUMN_NAME_USERID,
		DBEvolvedNote.COLUMN_NAME_AUTHOR_USERID,
		DBEvolvedNote.COLUMN_NAME_AUTHOR_USERNAME,
		DBEvolvedNote.COLUMN_NAME_AUTHOR_FRIENDLYNAME,
		DBEvolvedNote.COLUMN_NAME_SHARE_TYPE,
		DBEvolvedNote.COLUMN_NAME_READ
	};
	
	/**
	 * idissue and page are NOT NULL and have no defaults, so every insert must supply them. If
	 * omitted, imageuploaded, userid, share_type and read fall back to 0, '', 0 and 1.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE "+ TABLE_NAME 
			+" ("
			+DBEvolvedNote._ID +" INTEGER PRIMARY KEY  NOT NULL ,"
			+DBEvolvedNote.COLUMN_NAME_IDSERVER+" INTEGER DEFAULT (NULL) ,"
			+DBEvolvedNote.COLUMN_NAME_IDISSUE+" VARCHAR(16) NOT NULL ,"
			+DBEvolvedNote.COLUMN_NAME_PAGE+" INTEGER NOT NULL ,"
			+DBEvolvedNote.COLUMN_NAME_TITLE+" VARCHAR,"
			+DBEvolvedNote.COLUMN_NAME_TEXT+" VARCHAR,"
			+DBEvolvedNote.COLUMN_NAME_IMAGEPATH+" VARCHAR,"
			+DBEvolvedNote.COLUMN_NAME_IMAGEUPLOADED+" INTEGER DEFAULT (0) ,"
			+DBEvolvedNote.COLUMN_NAME_STATUS+" VARCHAR(1),"
			+DBEvolvedNote.COLUMN_NAME_LASTUPDATE+" INTEGER,"
			+DBEvolvedNote.COLUMN_NAME_USERID+" VARCHAR DEFAULT (''),"
			+DBEvolvedNote.COLUMN_NAME_AUTHOR_USERID+" VARCHAR,"
			+DBEvolvedNote.COLUMN_NAME_AUTHOR_USERNAME+" VARCHAR,"
			+DBEvolvedNote.COLUMN_NAME_AUTHOR_FRIENDLYNAME+" VARCHAR,"
			+DBEvolvedNote.COLUMN_NAME_SHARE_TYPE+" INTEGER DEFAULT 0,"
			+DBEvolvedNote.COLUMN_NAME_READ+" INTEGER DEFAULT 1"
			+");";

	
	/**
	 * id stays null until filled from a cursor. The other fields start at values matching the
	 * table defaults for share_type and read. page, lastupdate and imageuploaded are INTEGER
	 * columns held here as text.
	 */
	public Long id;
	public String idServer = "";
	public String idIssue = "";
	public String page = "";
	public String title = "";
	public String text = "";
	public String imagePath = "";
	public String imageUploaded = "";
	public String status = "";
	public String lastUpdate = "";
	public String userId = "";
	public String authorUserId = "";
	public String authorUsername = "";
	public String authorFriendlyName = "";
	public Integer shareType = 0;
	public Boolean read = true;
	
	public DBEvolvedNote() { }
	
	/**
	 * Reads whatever row the cursor currently points at, so the caller must have positioned it
	 * first.
	 */
	public DBEvolvedNote(Cursor c) {
		fromCursor(c);
	}
	
	/**
	 * row is a zero-based cursor position; the cursor is moved there before reading.
	 */
	public DBEvolvedNote(Cursor c, int row) {
		c.moveToPosition(row);
		fromCursor(c);
	}
	
	/**
	 * Overwrites every field from the current row. A NULL text column becomes null here rather
	 * than the "" default.
	 */
	private void fromCursor(Cursor c) {
		this.id = c.getLong(c.getColumnIndex(_ID));
		this.idServer = c.getString(c.getColumnIndex(COLUMN_NAME_IDSERVER));
		this.idIssue = c.getString(c.getColumnIndex(COLUMN_NAME_IDISSUE));
		this.page = c.getString(c.getColumnIndex(COLUMN_NAME_PAGE));
		this.title = c.getString(c.getColumnIndex(COLUMN_NAME_TITLE));
		this.text = c.getString(c.getColumnIndex(COLUMN_NAME_TEXT));
		this.imagePath = c.getString(c.getColumnIndex(COLUMN_NAME_IMAGEPATH));
		this.imageUploaded = c.getString(c.getColumnIndex(COLUMN_NAME_IMAGEUPLOADED));
		this.status = c.getString(c.getColumnIndex(COLUMN_NAME_STATUS));
		this.lastUpdate = c.getString(c.getColumnIndex(COLUMN_NAME_LASTUPDATE));
		this.userId = c.getString(c.getColumnIndex(COLUMN_NAME_USERID));
		this.authorUserId = c.getString(c.getColumnIndex(COLUMN_NAME_AUTHOR_USERID));
		this.authorUsername = c.getString(c.getColumnIndex(COLUMN_NAME_AUTHOR_USERNAME));
		this.authorFriendlyName = c.getString(c.getColumnIndex(COLUMN_NAME_AUTHOR_FRIENDLYNAME));
		this.shareType = c.getInt(c.getColumnIndex(COLUMN_NAME_SHARE_TYPE));
		// A stored 1 gives true; any other value gives false.
		this.read = c.getInt(c.getColumnIndex(COLUMN_NAME_READ))==1?true:false;
	}
}
