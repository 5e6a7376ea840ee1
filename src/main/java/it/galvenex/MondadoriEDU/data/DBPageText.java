/*
 * Defines the pagetext SQLite table (its name, columns, CREATE TABLE statement and version key)
 * and a row object for one record. Each record holds text tied to an issue and page, position and
 * size as reals, colour, font size and line height as integers, a status letter, an owner user id
 * and timestamps. Rows are either built by hand, with id null until stored, or copied from a
 * cursor positioned on a query result.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;
import android.provider.BaseColumns;

public class DBPageText implements BaseColumns{
	
	public static final String TABLE_NAME 				= "pagetext";
	public static final String COLUMN_NAME_IDSERVER 	= "idserver";
	public static final String COLUMN_NAME_IDISSUE 		= "idissue";
	public static final String COLUMN_NAME_PAGE 		= "page";
	public static final String COLUMN_NAME_TEXT 		= "text";
	public static final String COLUMN_NAME_POSITION_X 	= "position_x";
	public static final String COLUMN_NAME_POSITION_Y 	= "position_y";
	public static final String COLUMN_NAME_SIZE_X 		= "size_x";
	public static final String COLUMN_NAME_SIZE_Y 		= "size_y";
	public static final String COLUMN_NAME_TEXT_COLOR 	= "text_color";
	public static final String COLUMN_NAME_FONT_SIZE 	= "font_size";
	public static final String COLUMN_NAME_LINE_HEIGHT 	= "line_height";
	public static final String COLUMN_NAME_STATUS 		= "status";
	public static final String COLUMN_NAME_LASTUPDATE 	= "lastupdate";
	public static final String COLUMN_NAME_USERID 		= "userid";
	public static final String COLUMN_NAME_CREATIONTIME = "creationtime";
	
	/**
	 * Preference key paired with TABLE_VERSION, following the same versioning scheme as
	 * DBPageNoteShare.
	 */
	public static final String TABLE_VERSION_PREF_KEY 	= "table_version_pagetext";
	
	public static final int TABLE_VERSION = 1;

	public static final String[] COLUMNS = {
			BaseColumns._ID,
			COLUMN_NAME_IDSERVER,
			COLUMN_NAME_IDISSUE,
			COLUMN_NAME_PAGE,
			COLUMN_NAME_TEXT,
			COLUMN_NAME_POSITION_X, // double
			COLUMN_NAME_POSITION_Y, // double
			COLUMN_NAME_SIZE_X, // double
			COLUMN_NAME_SIZE_Y, // double
			COLUMN_NAME_TEXT_COLOR,
			COLUMN_NAME_FONT_SIZE,
			COLUMN_NAME_LINE_HEIGHT,
			COLUMN_NAME_STATUS,
			COLUMN_NAME_LASTUPDATE,
			COLUMN_NAME_USERID,
			COLUMN_NAME_CREATIONTIME
	};
	
	/**
	 * idissue and page are NOT NULL, so a row without them cannot be inserted. userid defaults to
	 * an empty string rather than NULL.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE "+TABLE_NAME+" ("
			+ BaseColumns._ID					+ " INTEGER PRIMARY KEY  NOT NULL ,"
			+ COLUMN_NAME_IDSERVER  			+ " INTEGER DEFAULT (NULL) ,"
			+ COLUMN_NAME_IDISSUE  				+ " VARCHAR(16) NOT NULL ,"
			+ COLUMN_NAME_PAGE  				+ " INTEGER NOT NULL ,"
			+ COLUMN_NAME_TEXT  				+ " VARCHAR,"
			+ COLUMN_NAME_POSITION_X  			+ " REAL,"
			+ COLUMN_NAME_POSITION_Y  			+ " REAL,"
			+ COLUMN_NAME_SIZE_X  				+ " REAL,"
			+ COLUMN_NAME_SIZE_Y  				+ " REAL,"
			+ COLUMN_NAME_TEXT_COLOR 			+ " INT,"
			+ COLUMN_NAME_FONT_SIZE  			+ " INT,"
			+ COLUMN_NAME_LINE_HEIGHT  			+ " INT,"
			+ COLUMN_NAME_STATUS 				+ " VARCHAR(1),"
			+ COLUMN_NAME_LASTUPDATE  			+ " INTEGER,"
			+ COLUMN_NAME_USERID 				+ " VARCHAR DEFAULT (''),"
			+ COLUMN_NAME_CREATIONTIME  		+ " INTEGER"
			+ ");";
	
	/**
	 * On a new object, string fields default to "" and numeric fields to 0; the explicit 0 on
	 * lineHeight matches the default.
	 */
	public String idServer 			= "";
	public String idIssue 			= "";
	public int page;
	public String text 				= "";
	public double position_x;
	public double position_y;
	public double size_x;
	public double size_y;
	public int textColor;
	public int fontSize;
	public int lineHeight 			= 0;
	public String status 			= "";
	public String lastUpdate 		= "";
	public String userId 			= "";
	public String creationtime 		= "";
	
	/**
	 * Local row id; it stays null until the row has been stored.
	 */
	public Integer id;
	
	public DBPageText() {	
		
	}
	
	/**
	 * Moves the cursor to position and copies one row by column name. Position and size are read
	 * as doubles to match their REAL columns; colour, font size, line height and page as ints;
	 * idserver, lastupdate and creationtime as strings. The cursor must contain every column
	 * listed in COLUMNS.
	 */
	public DBPageText(Cursor c, int position) {
		
		c.moveToPosition(position);
		id = c.getInt(c.getColumnIndex(BaseColumns._ID));
		idServer = c.getString(c.getColumnIndex(COLUMN_NAME_IDSERVER));
		idIssue = c.getString(c.getColumnIndex(COLUMN_NAME_IDISSUE));
		page = c.getInt(c.getColumnIndex(COLUMN_NAME_PAGE));
		text = c.getString(c.getColumnIndex(COLUMN_NAME_TEXT));
		position_x = c.getDouble(c.getColumnIndex(COLUMN_NAME_POSITION_X));
		position_y = c.getDouble(c.getColumnIndex(COLUMN_NAME_POSITION_Y));
		size_x = c.getDouble(c.getColumnIndex(COLUMN_NAME_SIZE_X));
		size_y = c.getDouble(c.getColumnIndex(COLUMN_NAME_SIZE_Y));
		textColor = c.getInt(c.getColumnIndex(COLUMN_NAME_TEXT_COLOR));
		fontSize = c.getInt(c.getColumnIndex(COLUMN_NAME_FONT_SIZE));
		lineHeight = c.getInt(c.getColumnIndex(COLUMN_NAME_LINE_HEIGHT));
		status = c.getString(c.getColumnIndex(COLUMN_NAME_STATUS));
		lastUpdate = c.getString(c.getColumnIndex(COLUMN_NAME_LASTUPDATE));
		userId = c.getString(c.getColumnIndex(COLUMN_NAME_USERID));
		creationtime = c.getString(c.getColumnIndex(COLUMN_NAME_CREATIONTIME));
		
	}
	
}
