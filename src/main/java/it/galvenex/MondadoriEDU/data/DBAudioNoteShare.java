/*
 * Describes the audionoteshare table as constants (table name, column names, the CREATE TABLE
 * statement, a query projection and a schema-version preference key) and as a row object built
 * from a query cursor. Queries should pass COLUMNS as their projection, so that the cursor
 * constructor finds every column it reads by name.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;
import android.provider.BaseColumns;

public class DBAudioNoteShare implements BaseColumns {
    
    public static final String TABLE_NAME = "audionoteshare";
    
    public static final String COLUMN_NAME_IDSERVER = "idserver";
    public static final String COLUMN_NAME_AUDIONOTE_ID = "audionoteid";
    public static final String COLUMN_NAME_AUDIONOTE_IDSERVER = "audionoteidserver";
    public static final String COLUMN_NAME_SHARED_WITH = "sharedwith";
    public static final String COLUMN_NAME_USERID = "userid";
    public static final String COLUMN_NAME_STATUS = "status";
    public static final String COLUMN_NAME_LASTUPDATE = "lastupdate";
    public static final String COLUMN_NAME_CREATIONTIME = "creationtime";
    
    /**
     * Built from TABLE_NAME and the COLUMN constants, so renaming a constant also changes the
     * schema; sharedwith defaults to an empty string.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
            _ID + " INTEGER PRIMARY KEY  NOT NULL ," +
            COLUMN_NAME_IDSERVER + " INTEGER DEFAULT (NULL) ," +
            COLUMN_NAME_AUDIONOTE_ID + " INTEGER," +
            COLUMN_NAME_AUDIONOTE_IDSERVER + " INTEGER," +
            COLUMN_NAME_SHARED_WITH + " VARCHAR DEFAULT ('')," +
            COLUMN_NAME_USERID + " INTEGER NOT NULL," +
            COLUMN_NAME_STATUS + " VARCHAR(1)," +
            COLUMN_NAME_LASTUPDATE + " INTEGER," +
            COLUMN_NAME_CREATIONTIME + " INTEGER" + 
            ");";
    
    /**
     * Same columns, in the same order, as CREATE_TABLE.
     */
    public static final String[] COLUMNS = { _ID, COLUMN_NAME_IDSERVER, COLUMN_NAME_AUDIONOTE_ID, COLUMN_NAME_AUDIONOTE_IDSERVER,
            COLUMN_NAME_SHARED_WITH, COLUMN_NAME_USERID, COLUMN_NAME_STATUS, COLUMN_NAME_LASTUPDATE, COLUMN_NAME_CREATIONTIME };
    
    /**
     * Resolves to "table_version_audionoteshare", the same naming pattern as the audionote version
     * preference.
     */
    public static final String TABLE_VERSION_PREF_KEY = "table_version_" + TABLE_NAME;
    public static final int TABLE_VERSION = 1;

    public Integer id;
    /**
     * The no-argument constructor keeps these empty strings and leaves id null; the cursor
     * constructor replaces them, and NULL columns come back as null.
     */
    public String  idServer = "";
    public String  audioNoteId = "";
    public String  audioNoteIdServer = "";
    public String  sharedWith = "";
    public String  userid = "";
    public String  status = "";
    public String  lastUpdate = "";
    public String  creationtime = "";

    /**
     * Not a table column, so neither constructor sets it.
     */
    public String audioFilePath = null;

    public DBAudioNoteShare() {}

    public DBAudioNoteShare(Cursor cursor, int position) {
        // Moves the caller's cursor. Integer columns such as idserver are then read with
        // getString, so a stored 42 becomes "42".
        cursor.moveToPosition(position);
        id = cursor.getInt(cursor.getColumnIndex(DBAudioNoteShare._ID));
        idServer = cursor.getString(cursor.getColumnIndex(DBAudioNoteShare.COLUMN_NAME_IDSERVER));
        audioNoteId = cursor.getString(cursor.getColumnIndex(DBAudioNoteShare.COLUMN_NAME_AUDIONOTE_ID));
        audioNoteIdServer = cursor.getString(cursor.getColumnIndex(DBAudioNoteShare.COLUMN_NAME_AUDIONOTE_IDSERVER));
        sharedWith = cursor.getString(cursor.getColumnIndex(DBAudioNoteShare.COLUMN_NAME_SHARED_WITH));
        userid = cursor.getString(cursor.getColumnIndex(DBAudioNoteShare.COLUMN_NAME_USERID));
        status = cursor.getString(cursor.getColumnIndex(DBAudioNoteShare.COLUMN_NAME_STATUS));
        lastUpdate = cursor.getString(cursor.getColumnIndex(DBAudioNoteShare.COLUMN_NAME_LASTUPDATE));
        creationtime = cursor.getString(cursor.getColumnIndex(DBAudioNoteShare.COLUMN_NAME_CREATIONTIME));
    }
 
}
