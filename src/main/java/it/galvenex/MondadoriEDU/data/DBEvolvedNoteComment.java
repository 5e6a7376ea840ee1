/*
 * Maps one row of the evolvednotecomment SQLite table to a plain Java object and holds that
 * table's schema: the column names, the COLUMNS projection, the CREATE TABLE statement, and a
 * version number with the preference key it is stored under. The no-argument constructor gives an
 * empty comment for the caller to fill in. The cursor constructor reads one stored row back by
 * column name. Every value is kept as a String except the row id and the read flag, so numeric
 * columns arrive as their text form.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;
import android.provider.BaseColumns;

public class DBEvolvedNoteComment implements BaseColumns {
    

    public static final String TABLE_NAME = "evolvednotecomment";
    public static final String COLUMN_NAME_IDSERVER = "idserver";
    public static final String COLUMN_NAME_EVOLVEDNOTE_ID = "evolvednoteid";
    public static final String COLUMN_NAME_EVOLVEDNOTE_IDSERVER = "evolvednoteidserver";
    public static final String COLUMN_NAME_TEXT = "text";
    public static final String COLUMN_NAME_USERID = "userid";
    public static final String COLUMN_NAME_STATUS = "status";
    public static final String COLUMN_NAME_LASTUPDATE = "lastupdate";
    public static final String COLUMN_NAME_CREATIONTIME = "creationtime";
    public static final String COLUMN_NAME_AUTHOR_USERNAME = "author_username";
    public static final String COLUMN_NAME_AUTHOR_FRIENDLYNAME = "author_friendlyname";
    public static final String COLUMN_NAME_READ = "read";
    /**
     * Queries in the service pass this array as their projection. The cursor constructor looks
     * each column up by name, so the order here does not matter to it. However, every name that
     * constructor reads must be in the projection, or getColumnIndex returns -1.
     */
    public static final String[] COLUMNS = {_ID,COLUMN_NAME_IDSERVER,
            COLUMN_NAME_EVOLVEDNOTE_ID,COLUMN_NAME_EVOLVEDNOTE_IDSERVER, 
            COLUMN_NAME_TEXT,COLUMN_NAME_USERID,COLUMN_NAME_AUTHOR_USERNAME,COLUMN_NAME_AUTHOR_FRIENDLYNAME,
            COLUMN_NAME_STATUS,COLUMN_NAME_LASTUPDATE,COLUMN_NAME_CREATIONTIME,COLUMN_NAME_READ};
    
    /**
     * The status column holds one character, and read defaults to 1, so a row inserted without a
     * read value counts as read. Columns declared INTEGER also receive the Strings put by the
     * service; SQLite stores numeric text as a number and non-numeric text such as '' as text.
     */
    public static final String CREATE_TABLE = "CREATE TABLE evolvednotecomment (_id INTEGER PRIMARY KEY  NOT NULL ,"+
            COLUMN_NAME_IDSERVER+" INTEGER DEFAULT (NULL) ,"+
            COLUMN_NAME_EVOLVEDNOTE_ID+" INTEGER,"+
            COLUMN_NAME_EVOLVEDNOTE_IDSERVER+" INTEGER,"+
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
     * checkTable compares this number with the value stored under TABLE_VERSION_PREF_KEY, which
     * here is "table_version_evolvednotecomment". Raising it makes the next check call
     * upgradeTable with the old number.
     */
    public static final int TABLE_VERSION = 1;
    public static final String TABLE_VERSION_PREF_KEY = "table_version_"+TABLE_NAME;
    
    /**
     * A null id marks a comment that has no row yet; setEvolvedNoteComment inserts in that case
     * and updates otherwise.
     */
    public Integer id;
    public String idServer;
    public String evolvedNoteId;
    public String evolvedNoteIdServer;
    public String userid;
    public String status;
    public String text;
    public String lastUpdate;
    public String creationtime;
    public String authorUserName;
    public String authorFriendlyName;
    public Boolean read;
    /**
     * This field is not a table column. It is filled only by getEvolvedNoteCommentsToSynchronize,
     * from the parent note's imagepath.
     */
    public String imageFilePath;
    
    /**
     * Constructor
     */
    public DBEvolvedNoteComment(){
        // Text fields start as empty strings, so callers can concatenate or compare them without a
        // null check. evolvedNoteIdServer starts as null and read starts as true, matching the
        // column default of 1.
        this.idServer="";
        this.evolvedNoteId="";
        this.evolvedNoteIdServer=null;
        this.text="";
        this.userid="";
        this.authorUserName="";
        this.authorFriendlyName="";
        this.status="";
        this.lastUpdate="";
        this.creationtime="";
        this.read=true;
        this.imageFilePath=null;
    }
    
    /**
     * Create a new instance from a cursor, calling cursor.moveToPosition
     * @param cursor the cursor to read from
     * @param position the row to read
     */
    public DBEvolvedNoteComment(Cursor cursor, int position){
        this.idServer="";
        this.evolvedNoteId="";
        this.evolvedNoteIdServer=null;
        this.text="";
        this.userid="";
        this.authorUserName="";
        this.authorFriendlyName="";
        this.status="";
        this.lastUpdate="";
        this.creationtime="";
        this.read=true;
        this.imageFilePath=null;
        
        // The return value of moveToPosition is not checked, so position must be a valid row index
        // of this cursor. With SQLite cursors, a NULL column reads back as null, which replaces
        // the defaults set above; for example, idserver is null for a row inserted without one.
        cursor.moveToPosition(position);
        id = cursor.getInt(cursor.getColumnIndex(DBEvolvedNoteComment._ID));
        this.idServer = cursor.getString(cursor.getColumnIndex(DBEvolvedNoteComment.COLUMN_NAME_IDSERVER));
        this.evolvedNoteId = cursor.getString(cursor.getColumnIndex(DBEvolvedNoteComment.COLUMN_NAME_EVOLVEDNOTE_ID));
        this.evolvedNoteIdServer = cursor.getString(cursor.getColumnIndex(DBEvolvedNoteComment.COLUMN_NAME_EVOLVEDNOTE_IDSERVER));
        this.text = cursor.getString(cursor.getColumnIndex(DBEvolvedNoteComment.COLUMN_NAME_TEXT));
        this.userid = cursor.getString(cursor.getColumnIndex(DBEvolvedNoteComment.COLUMN_NAME_USERID));
        this.authorUserName = cursor.getString(cursor.getColumnIndex(DBEvolvedNoteComment.COLUMN_NAME_AUTHOR_USERNAME));
        this.authorFriendlyName = cursor.getString(cursor.getColumnIndex(DBEvolvedNoteComment.COLUMN_NAME_AUTHOR_FRIENDLYNAME));
        this.status = cursor.getString(cursor.getColumnIndex(DBEvolvedNoteComment.COLUMN_NAME_STATUS));
        this.lastUpdate = cursor.getString(cursor.getColumnIndex(DBEvolvedNoteComment.COLUMN_NAME_LASTUPDATE));
        this.creationtime = cursor.getString(cursor.getColumnIndex(DBEvolvedNoteComment.COLUMN_NAME_CREATIONTIME));
        // The flag is true only when the column holds exactly 1. A 0 gives false, and so does a
        // NULL, because getInt reads it as 0.
        this.read = cursor.getInt(cursor.getColumnIndex(DBEvolvedNoteComment.COLUMN_NAME_READ))==1 ? true : false;
    }
    
    
}
