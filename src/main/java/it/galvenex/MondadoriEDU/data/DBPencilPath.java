/*
 * Describes the pencilpath SQLite table (name, version preference key, column names, projection
 * and create statement) and also holds one row as a plain object. DBPencilPathService runs
 * CREATE_TABLE when the table is absent, queries with COLUMNS, and builds ContentValues from the
 * public fields. The cursor constructor reads each column by name, so the order of COLUMNS does
 * not matter.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;
import android.provider.BaseColumns;

public class DBPencilPath implements BaseColumns {
	
	/* DB TABLE DESCRIPTION */
	
	public static final int TABLE_VERSION = 1;
	public static final String TABLE_VERSION_PREF_KEY = "table_version_pencilpath";
	public static final String TABLE_NAME = "pencilpath";
	public static final String COLUMN_NAME_IDSERVER = "idserver";
	public static final String COLUMN_NAME_IDISSUE = "idissue";
	public static final String COLUMN_NAME_PAGE = "page";
	public static final String COLUMN_NAME_POINTS = "points";
	public static final String COLUMN_NAME_COLOR = "color";
	public static final String COLUMN_NAME_STATUS = "status";
	public static final String COLUMN_NAME_LASTUPDATE = "lastupdate";
	public static final String COLUMN_NAME_USERID = "userid";
	public static final String COLUMN_NAME_CREATIONTIME = "creationtime";
	
	/**
	 * Projection used by every service query; it must include each column the cursor constructor
	 * reads, because getColumnIndex returns -1 for a column that is absent.
	 */
	public static final String[] COLUMNS = {
			DBPencilPath._ID,
			DBPencilPath.COLUMN_NAME_IDSERVER,
			DBPencilPath.COLUMN_NAME_IDISSUE,
			DBPencilPath.COLUMN_NAME_PAGE,
			DBPencilPath.COLUMN_NAME_POINTS,
			DBPencilPath.COLUMN_NAME_COLOR,
			DBPencilPath.COLUMN_NAME_STATUS,
			DBPencilPath.COLUMN_NAME_LASTUPDATE,
			DBPencilPath.COLUMN_NAME_USERID,
			DBPencilPath.COLUMN_NAME_CREATIONTIME
	};
	
	/**
	 * userid defaults to the empty string, which the service's public queries match with userid =
	 * ''. idissue, page and color are NOT NULL, so an insert lacking them is rejected.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
					DBPencilPath._ID + " INTEGER PRIMARY KEY  NOT NULL ," +
					DBPencilPath.COLUMN_NAME_IDSERVER + " INTEGER DEFAULT (NULL) ," +
					DBPencilPath.COLUMN_NAME_IDISSUE + " VARCHAR(16) NOT NULL ," +
					DBPencilPath.COLUMN_NAME_PAGE + " INTEGER NOT NULL ," +
					DBPencilPath.COLUMN_NAME_POINTS + " VARCHAR," +
					DBPencilPath.COLUMN_NAME_COLOR + " INTEGER NOT NULL ," +
					DBPencilPath.COLUMN_NAME_STATUS + " VARCHAR(1)," +
					DBPencilPath.COLUMN_NAME_LASTUPDATE + " INTEGER," +
					DBPencilPath.COLUMN_NAME_USERID + " VARCHAR DEFAULT ('')," +
					DBPencilPath.COLUMN_NAME_CREATIONTIME + " INTEGER" +
					");";
	
	/* Class fields definition */
	public Integer id;
	/**
	 * The empty-string defaults are non-null, so setPencilPath writes them. An untouched userId of
	 * "" stores the row as a public one.
	 */
	public String idServer = "";
	public String idIssue = "";
	public int page;
	public String points;
	public int color;
	public String status = "";
	public String lastUpdate = "";
	public String userId = "";
	public String creationtime = "";

	
	/* Class constructors */
	
	public DBPencilPath() {}

	/**
	 * Fetch an element from DB and create a POJO
	 * @param cursor
	 * @param cursorPosition
	 */
	public DBPencilPath(Cursor cursor, int cursorPosition) {
		// The caller must pass a position below getCount(); the service passes 0 or its loop
		// index.
		cursor.moveToPosition(cursorPosition);
		
		this.id = cursor.getInt(cursor.getColumnIndex(DBPencilPath._ID));
		// idserver and lastupdate are INTEGER columns read back as text; SQLite converts the
		// stored number to its decimal string.
		this.idServer = cursor.getString(cursor.getColumnIndex(DBPencilPath.COLUMN_NAME_IDSERVER));
		this.idIssue = cursor.getString(cursor.getColumnIndex(DBPencilPath.COLUMN_NAME_IDISSUE));
		this.page = cursor.getInt(cursor.getColumnIndex(DBPencilPath.COLUMN_NAME_PAGE));
		this.points = cursor.getString(cursor.getColumnIndex(DBPencilPath.COLUMN_NAME_POINTS));
		this.color = cursor.getInt(cursor.getColumnIndex(DBPencilPath.COLUMN_NAME_COLOR));
		this.status = cursor.getString(cursor.getColumnIndex(DBPencilPath.COLUMN_NAME_STATUS));
		this.lastUpdate = cursor.getString(cursor.getColumnIndex(DBPencilPath.COLUMN_NAME_LASTUPDATE));
		this.userId = cursor.getString(cursor.getColumnIndex(DBPencilPath.COLUMN_NAME_USERID));
		this.creationtime = cursor.getString(cursor.getColumnIndex(DBPencilPath.COLUMN_NAME_CREATIONTIME));
	}

	/* End class constructors */

}
