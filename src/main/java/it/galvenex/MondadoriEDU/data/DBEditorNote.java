/*
 * Defines the editornote table, whose rows are text notes placed with a position, size, font size
 * and line height on a page of an issue, and holds one note as a mutable object.
 * DBEditorNoteService creates the table from CREATE_TABLE, compares TABLE_VERSION with the value
 * saved under TABLE_VERSION_PREF_KEY, and queries with COLUMNS. It turns rows into objects through
 * the cursor constructor, and on insert it copies the public fields back into columns.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;
import android.provider.BaseColumns;

public class DBEditorNote implements BaseColumns {

	public static final String TABLE_NAME = "editornote";
	/**
	 * DBEditorNoteService records the last applied schema version under this preference key.
	 * Raising TABLE_VERSION makes checkTable call upgradeTable whenever the stored value is lower.
	 */
	public static final String TABLE_VERSION_PREF_KEY = "table_version_editornote";
	public static final int TABLE_VERSION = 0;

	public static final String COLUMN_NAME_IDISSUE 		= "idissue";
	public static final String COLUMN_NAME_PAGE			= "page";
	public static final String COLUMN_NAME_POSITION_X = "position_x";
	public static final String COLUMN_NAME_POSITION_Y = "position_y";
	public static final String COLUMN_NAME_SIZE_X = "size_x";
	public static final String COLUMN_NAME_SIZE_Y = "size_y";
	public static final String COLUMN_NAME_FONT_SIZE = "font_size";
	public static final String COLUMN_NAME_LINE_HEIGHT = "line_height";
	public static final String COLUMN_NAME_POLICY = "policy";
	
	public static final String COLUMN_NAME_TEXT = "text";
	
	/**
	 * _ID is an INTEGER PRIMARY KEY, so SQLite fills it with a new rowid when an insert supplies
	 * null. idissue and page are required, while text, geometry, font, line height and policy may
	 * be NULL.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" 
												+ _ID	+ " INTEGER PRIMARY KEY  NOT NULL ,"
												+ COLUMN_NAME_IDISSUE 		+ " VARCHAR(16) NOT NULL ,"
												+ COLUMN_NAME_PAGE			+ " INTEGER NOT NULL ,"
												+ COLUMN_NAME_TEXT	+ " VARCHAR,"
												+ COLUMN_NAME_POSITION_X + " REAL,"
												+ COLUMN_NAME_POSITION_Y + " REAL,"
												+ COLUMN_NAME_SIZE_X + " REAL,"
												+ COLUMN_NAME_SIZE_Y + " REAL,"
												+ COLUMN_NAME_FONT_SIZE + " INT,"
												+ COLUMN_NAME_LINE_HEIGHT + " INT,"
												+ COLUMN_NAME_POLICY+ " VARCHAR"
												+ ");";
															
  public static final String[] COLUMNS = {
      _ID,
      COLUMN_NAME_IDISSUE,
      COLUMN_NAME_PAGE,
      COLUMN_NAME_TEXT,
      COLUMN_NAME_POSITION_X,
      COLUMN_NAME_POSITION_Y,
      COLUMN_NAME_SIZE_X,
      COLUMN_NAME_SIZE_Y,
      COLUMN_NAME_FONT_SIZE,
      COLUMN_NAME_LINE_HEIGHT,
      COLUMN_NAME_POLICY,
  };

  public String idIssue = "";
  public String text = "";
  public double position_x;
  public double position_y;
  public double size_x;
  public double size_y;
  public int fontSize;
  public int lineHeight = 0;
  public int page;
  public String policy = "";
	/**
	 * A null id, as the empty constructor leaves it, lets an insert obtain a key generated by
	 * SQLite.
	 */
	public Integer id;

  public DBEditorNote() {

  }

  /**
   * Looks up each column by name, so COLUMNS order does not matter; a NULL text or policy comes
   * back from getString as null and replaces the empty-string defaults.
   */
  public DBEditorNote(Cursor cursor, int position) {
    cursor.moveToPosition(position);
    id = cursor.getInt(cursor.getColumnIndex(_ID));
      idIssue = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_IDISSUE));
      page = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_PAGE));
      text = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_TEXT));
      position_x = cursor.getDouble(cursor.getColumnIndex(COLUMN_NAME_POSITION_X));
      position_y = cursor.getDouble(cursor.getColumnIndex(COLUMN_NAME_POSITION_Y));
      size_x = cursor.getDouble(cursor.getColumnIndex(COLUMN_NAME_SIZE_X));
      size_y = cursor.getDouble(cursor.getColumnIndex(COLUMN_NAME_SIZE_Y));
      fontSize = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_FONT_SIZE));
      lineHeight = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_LINE_HEIGHT));
      policy = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_POLICY));
  }
}
