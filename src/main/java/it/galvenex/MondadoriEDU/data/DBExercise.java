/*
 * Row model and schema for the local exercise table. It holds column name constants, the
 * projection used by queries, the CREATE TABLE statement and a table version with its preference
 * key. A constructor copies one cursor row into public fields. DBExerciseService creates the table
 * from CREATE_TABLE and reads rows through COLUMNS and this constructor.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;
import android.provider.BaseColumns;

public class DBExercise implements BaseColumns {
	public Long id;
	public String idIssue;
	public String userId;
	public String title;
	public String description;
	public String pagesList;
	public String authorFriendlyName;
	public String sharedWith;
	public String sharedWithFriendlyName;
	/**
	 * lastUpdate and creationtime are held as strings even though their columns are INTEGER; the
	 * cursor constructor reads them with getString.
	 */
	public String lastUpdate;
	public String creationtime;
	
	public static final String TABLE_NAME = "exercise";
	public static final String COLUMN_NAME_IDISSUE = "idissue";
	public static final String COLUMN_NAME_USERID = "userid";
	public static final String COLUMN_NAME_TITLE = "title";
	public static final String COLUMN_NAME_DESCRIPTION = "description";
	public static final String COLUMN_NAME_PAGES_LIST = "pages_list";
	public static final String COLUMN_NAME_AUTHOR_FRIENDLYNAME = "author_friendlyname";
	public static final String COLUMN_NAME_SHARED_WITH = "sharedwith";
	public static final String COLUMN_NAME_SHARED_WITH_FRIENDLYNAME = "sharedwith_friendlyname";
	public static final String COLUMN_NAME_LASTUPDATE = "lastupdate";
	public static final String COLUMN_NAME_CREATIONTIME = "creationtime";

	
	/**
	 * The cursor constructor looks up every name in this list, so any cursor passed to it must
	 * contain all of these columns.
	 */
	public static final String[] COLUMNS = new String[] {
		_ID,
		COLUMN_NAME_IDISSUE,
		COLUMN_NAME_USERID,
		COLUMN_NAME_TITLE,
		COLUMN_NAME_DESCRIPTION,
		COLUMN_NAME_PAGES_LIST,
		COLUMN_NAME_AUTHOR_FRIENDLYNAME,
		COLUMN_NAME_SHARED_WITH,
		COLUMN_NAME_SHARED_WITH_FRIENDLYNAME,
		COLUMN_NAME_LASTUPDATE,
		COLUMN_NAME_CREATIONTIME
	};

	
	/**
	 * DBExerciseService.checkTable stores this value under TABLE_VERSION_PREF_KEY, which evaluates
	 * to "table_version_exercise".
	 */
	public static final int TABLE_VERSION = 1;
	public static final String TABLE_VERSION_PREF_KEY = "table_version_" + TABLE_NAME;
	
	/**
	 * idissue is required (NOT NULL), and userid and both shared-with columns default to the empty
	 * string.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
			_ID + " INTEGER PRIMARY KEY  NOT NULL ," +
			COLUMN_NAME_IDISSUE + " VARCHAR(16) NOT NULL ," +
			COLUMN_NAME_USERID + " VARCHAR DEFAULT ('')," +
			COLUMN_NAME_TITLE + " VARCHAR," +		
			COLUMN_NAME_DESCRIPTION + " VARCHAR," +
			COLUMN_NAME_PAGES_LIST + " VARCHAR," +
			COLUMN_NAME_AUTHOR_FRIENDLYNAME + " VARCHAR," +
			COLUMN_NAME_SHARED_WITH + " VARCHAR DEFAULT ('')," +
			COLUMN_NAME_SHARED_WITH_FRIENDLYNAME + " VARCHAR DEFAULT ('')," +
			COLUMN_NAME_LASTUPDATE + " INTEGER," +
			COLUMN_NAME_CREATIONTIME + " INTEGER" +
			");"; 

	public DBExercise() {
		
	}
	
	/**
	 * Moves to the given position before reading, so callers can pass any row index. A position
	 * outside the cursor makes the reads that follow throw.
	 */
	public DBExercise(Cursor c, int position) {
		c.moveToPosition(position);
		
		this.id = c.getLong(c.getColumnIndex(_ID));
		this.idIssue = c.getString(c.getColumnIndex(COLUMN_NAME_IDISSUE));
		this.userId = c.getString(c.getColumnIndex(COLUMN_NAME_USERID));
		this.title = c.getString(c.getColumnIndex(COLUMN_NAME_TITLE));
		this.description = c.getString(c.getColumnIndex(COLUMN_NAME_DESCRIPTION));
		this.pagesList = c.getString(c.getColumnIndex(COLUMN_NAME_PAGES_LIST));
		this.authorFriendlyName = c.getString(c.getColumnIndex(COLUMN_NAME_AUTHOR_FRIENDLYNAME));
		this.sharedWith = c.getString(c.getColumnIndex(COLUMN_NAME_SHARED_WITH));
		this.sharedWithFriendlyName = c.getString(c.getColumnIndex(COLUMN_NAME_SHARED_WITH_FRIENDLYNAME));
		this.lastUpdate = c.getString(c.getColumnIndex(COLUMN_NAME_LASTUPDATE));
		this.creationtime = c.getString(c.getColumnIndex(COLUMN_NAME_CREATIONTIME));
	}
}
