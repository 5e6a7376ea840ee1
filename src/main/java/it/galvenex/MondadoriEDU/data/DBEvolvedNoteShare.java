/*
 * Describes the local evolvednoteshare table, with its column names, projection, CREATE statement
 * and version key, and a row object that can be built empty or filled from one cursor row. The
 * cursor constructor reads columns by name, so it works with any query that returns at least the
 * columns in COLUMNS.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;
import android.provider.BaseColumns;

/**
 * Classe data module per la condivisione delle note dell'utente.
 *
 */
public class DBEvolvedNoteShare implements BaseColumns {

    public static final String TABLE_NAME = "evolvednoteshare";

    public static final String COLUMN_NAME_IDSERVER = "idserver";
    public static final String COLUMN_NAME_EVOLVEDNOTE_ID = "evolvednoteid";
    public static final String COLUMN_NAME_EVOLVEDNOTE_IDSERVER = "evolvednoteidserver";
    public static final String COLUMN_NAME_SHARED_WITH = "sharedwith";
    public static final String COLUMN_NAME_USERID = "userid";
    public static final String COLUMN_NAME_STATUS = "status";
    public static final String COLUMN_NAME_LASTUPDATE = "lastupdate";
    public static final String COLUMN_NAME_CREATIONTIME = "creationtime";

    /**
     * Lists all nine columns of CREATE_TABLE in the same order. Use it as the projection for rows
     * passed to the cursor constructor: a column left out gives index -1 there, and reading it
     * fails.
     */
    public static final String[] COLUMNS = {
            _ID,
            COLUMN_NAME_IDSERVER,
            COLUMN_NAME_EVOLVEDNOTE_ID,
            COLUMN_NAME_EVOLVEDNOTE_IDSERVER,
            COLUMN_NAME_SHARED_WITH,
            COLUMN_NAME_USERID,
            COLUMN_NAME_STATUS,
            COLUMN_NAME_LASTUPDATE,
            COLUMN_NAME_CREATIONTIME
    };


    public static final int TABLE_VERSION = 1;
    public static final String TABLE_VERSION_PREF_KEY = "table_version_evolvednoteshare";

    /**
     * userid is INTEGER NOT NULL, so an insert without a userid value is rejected. sharedwith
     * defaults to an empty string and idserver defaults to NULL.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
            _ID + " INTEGER PRIMARY KEY  NOT NULL ," +
            COLUMN_NAME_IDSERVER + " INTEGER DEFAULT (NULL) ," +
            COLUMN_NAME_EVOLVEDNOTE_ID + " INTEGER," +
            COLUMN_NAME_EVOLVEDNOTE_IDSERVER + " INTEGER," +
            COLUMN_NAME_SHARED_WITH + " VARCHAR DEFAULT ('')," +
            COLUMN_NAME_USERID + " INTEGER NOT NULL," +
            COLUMN_NAME_STATUS + " VARCHAR(1)," +
            COLUMN_NAME_LASTUPDATE + " INTEGER," +
            COLUMN_NAME_CREATIONTIME + " INTEGER" +
            ");";

    /**
     * id stays null until loaded from a cursor. The String fields start as empty strings, but a
     * NULL column read from the cursor leaves them null.
     */
    public Integer id;
    public String idServer = "";
    public String evolvedNoteId = "";
    public String evolvedNoteIdServer = null;
    public String sharedWith = "";
    public String userid = "";
    public String status = "";
    public String lastUpdate = "";
    public String creationtime = "";

    /**
     * Not a table column, and neither constructor sets it.
     */
    public String imageFilePath = null;

    public DBEvolvedNoteShare() {
    }

    public DBEvolvedNoteShare(Cursor c, int position) {
        // Moves to the requested row first, so every read below comes from that row. The cursor is
        // not closed here; the caller still owns it.
        c.moveToPosition(position);

        this.id = c.getInt(c.getColumnIndex(_ID));
        this.idServer = c.getString(c.getColumnIndex(COLUMN_NAME_IDSERVER));
        this.evolvedNoteId = c.getString(c.getColumnIndex(COLUMN_NAME_EVOLVEDNOTE_ID));
        this.evolvedNoteIdServer = c.getString(c.getColumnIndex(COLUMN_NAME_EVOLVEDNOTE_IDSERVER));
        this.sharedWith = c.getString(c.getColumnIndex(COLUMN_NAME_SHARED_WITH));
        this.userid = c.getString(c.getColumnIndex(COLUMN_NAME_USERID));
        this.status = c.getString(c.getColumnIndex(COLUMN_NAME_STATUS));
        this.lastUpdate = c.getString(c.getColumnIndex(COLUMN_NAME_LASTUPDATE));
        this.creationtime = c.getString(c.getColumnIndex(COLUMN_NAME_CREATIONTIME));
    }

}
