/*
 * Describes the pagenote table with its name, column names, a CREATE TABLE statement, and a
 * version number with a preference key. It also defines a plain object that holds one row of that
 * table. fromCursor fills the object by looking up every column by name, so the cursor must
 * project all names in COLUMNS and sit on a row. The names are shared by the schema string, the
 * projection array and fromCursor, so a new column has to be added to all three.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;
import android.provider.BaseColumns;

public class DBPageNote implements BaseColumns {

    public static final String TABLE_VERSION_PREF_KEY = "table_version_pagenote";
    /**
     * Exposed together with TABLE_VERSION_PREF_KEY; neither is read inside this class.
     */
    public static final int TABLE_VERSION = 3;

    public static final String TABLE_NAME = "pagenote";
    public static final String COLUMN_NAME_IDSERVER = "idserver";
    public static final String COLUMN_NAME_IDISSUE = "idissue";
    public static final String COLUMN_NAME_PAGE = "page";
    public static final String COLUMN_NAME_TITLE = "title";
    public static final String COLUMN_NAME_TEXT = "text";
    public static final String COLUMN_NAME_POSITION_X = "position_x";
    public static final String COLUMN_NAME_POSITION_Y = "position_y";
    public static final String COLUMN_NAME_STATUS = "status";
    public static final String COLUMN_NAME_LASTUPDATE = "lastupdate";
    public static final String COLUMN_NAME_USERID = "userid";
    public static final String COLUMN_NAME_CREATIONTIME = "creationtime";
    public static final String COLUMN_NAME_AUTHOR_USERID = "author_userid";
    public static final String COLUMN_NAME_AUTHOR_USERNAME = "author_username";
    public static final String COLUMN_NAME_AUTHOR_FRIENDLYNAME = "author_friendlyname";
    public static final String COLUMN_NAME_SHARE_TYPE = "share_type";
    public static final String COLUMN_NAME_READ = "read";

    /**
     * Lists every column of CREATE_TABLE in the same order. Using it as the projection ensures
     * fromCursor finds each name, since getColumnIndex returns -1 for a column the cursor lacks.
     */
    public static final String[] COLUMNS = {_ID, COLUMN_NAME_IDSERVER, COLUMN_NAME_IDISSUE,
            COLUMN_NAME_PAGE, COLUMN_NAME_TITLE, COLUMN_NAME_TEXT, COLUMN_NAME_POSITION_X,
            COLUMN_NAME_POSITION_Y, COLUMN_NAME_STATUS, COLUMN_NAME_LASTUPDATE, COLUMN_NAME_USERID,
            COLUMN_NAME_CREATIONTIME, COLUMN_NAME_AUTHOR_USERID, COLUMN_NAME_AUTHOR_USERNAME,
            COLUMN_NAME_AUTHOR_FRIENDLYNAME, COLUMN_NAME_SHARE_TYPE, COLUMN_NAME_READ};

    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
            _ID + " INTEGER PRIMARY KEY  NOT NULL ," +
            COLUMN_NAME_IDSERVER + " INTEGER DEFAULT (NULL) ," +
            COLUMN_NAME_IDISSUE + " VARCHAR(16) NOT NULL ," +
            COLUMN_NAME_PAGE + " INTEGER NOT NULL ," +
            COLUMN_NAME_TITLE + " VARCHAR," +
            COLUMN_NAME_TEXT + " VARCHAR," +
            COLUMN_NAME_POSITION_X + " REAL," +
            COLUMN_NAME_POSITION_Y + " REAL," +
            COLUMN_NAME_STATUS + " VARCHAR(1)," +
            COLUMN_NAME_LASTUPDATE + " INTEGER," +
            COLUMN_NAME_USERID + " VARCHAR DEFAULT ('')," +
            COLUMN_NAME_CREATIONTIME + " INTEGER," +
            COLUMN_NAME_AUTHOR_USERID + " VARCHAR," +
            COLUMN_NAME_AUTHOR_USERNAME + " VARCHAR," +
            COLUMN_NAME_AUTHOR_FRIENDLYNAME + " VARCHAR," +
            COLUMN_NAME_SHARE_TYPE + " INTEGER DEFAULT 0," +
            COLUMN_NAME_READ + " INTEGER DEFAULT 1" +
            ");";

    /**
     * Stays null until fromCursor reads _ID.
     */
    public Long id;
    /**
     * These "" initialisers last only until fromCursor runs. getString returns null for a NULL
     * column, so a row with idserver NULL leaves idServer null.
     */
    public String idServer = "";
    public String idIssue = "";
    public int page;
    public String title = "";
    public String text = "";
    public double position_x;
    public double position_y;
    public String status = "";
    /**
     * lastupdate and creationtime are INTEGER columns read with getString, so SQLite hands back
     * their text form: a stored 42 becomes "42".
     */
    public String lastUpdate = "";
    public String userId = "";
    public String creationtime = "";
    public String authorUserId = "";
    public String authorUsername = "";
    public String authorFriendlyName = "";
    public Integer shareType = 0;
    public Boolean read = true;

    public DBPageNote() {
        super();
    }

    /**
     * Reads whatever row the cursor is already on and does not move it.
     */
    public DBPageNote(Cursor cursor) {
        super();

        fromCursor(cursor);
    }

    public DBPageNote(Cursor cursor, int position) {
        super();

        // The boolean from moveToPosition is ignored, so position must lie in 0..getCount()-1 for
        // the reads that follow to succeed.
        cursor.moveToPosition(position);

        fromCursor(cursor);
    }

    private void fromCursor(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex(DBPageNote._ID));
        idServer = cursor.getString(cursor.getColumnIndex(DBPageNote.COLUMN_NAME_IDSERVER));
        idIssue = cursor.getString(cursor.getColumnIndex(DBPageNote.COLUMN_NAME_IDISSUE));
        // page is a NOT NULL INTEGER column, so getInt always has a value to read for rows that
        // obey the schema.
        page = cursor.getInt(cursor.getColumnIndex(DBPageNote.COLUMN_NAME_PAGE));
        title = cursor.getString(cursor.getColumnIndex(DBPageNote.COLUMN_NAME_TITLE));
        text = cursor.getString(cursor.getColumnIndex(DBPageNote.COLUMN_NAME_TEXT));
        position_x = cursor.getDouble(cursor.getColumnIndex(DBPageNote.COLUMN_NAME_POSITION_X));
        position_y = cursor.getDouble(cursor.getColumnIndex(DBPageNote.COLUMN_NAME_POSITION_Y));
        status = cursor.getString(cursor.getColumnIndex(DBPageNote.COLUMN_NAME_STATUS));
        lastUpdate = cursor.getString(cursor.getColumnIndex(DBPageNote.COLUMN_NAME_LASTUPDATE));
        userId = cursor.getString(cursor.getColumnIndex(DBPageNote.COLUMN_NAME_USERID));
        creationtime = cursor.getString(cursor.getColumnIndex(DBPageNote.COLUMN_NAME_CREATIONTIME));
        authorUserId = cursor.getString(cursor.getColumnIndex(DBPageNote.COLUMN_NAME_AUTHOR_USERID));
        authorUsername = cursor.getString(cursor.getColumnIndex(DBPageNote.COLUMN_NAME_AUTHOR_USERNAME));
        authorFriendlyName = cursor.getString(cursor.getColumnIndex(DBPageNote.COLUMN_NAME_AUTHOR_FRIENDLYNAME));
        shareType = cursor.getInt(cursor.getColumnIndex(DBPageNote.COLUMN_NAME_SHARE_TYPE));
        // Only the stored value 1 maps to true; 0 or 2, for example, both give false.
        read = cursor.getInt(cursor.getColumnIndex(DBPageNote.COLUMN_NAME_READ)) == 1;
    }
}
