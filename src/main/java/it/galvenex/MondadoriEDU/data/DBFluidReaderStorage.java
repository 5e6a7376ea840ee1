/*
 * Describes the fluidreaderstorage SQLite table and holds one of its rows as public fields. The
 * table definition covers its name, column names, creation SQL and a version number.
 * DBFluidReaderStorageService runs CREATE_TABLE when the table is missing and records
 * TABLE_VERSION under TABLE_VERSION_PREF_KEY. The cursor constructor copies one row into the
 * fields, finding each column's index by its name.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;
import android.provider.BaseColumns;

public class DBFluidReaderStorage implements BaseColumns{

	public static final String TABLE_NAME = "fluidreaderstorage";
	
    public static final String COLUMN_NAME_IDISSUE = "idissue";
    public static final String COLUMN_NAME_USERID = "userid";
    public static final String COLUMN_NAME_FEATURE = "feature";
    public static final String COLUMN_NAME_DATA = "data";
    
    public static final int TABLE_VERSION = 1;
    /**
     * The key for this table is table_version_fluidreaderstorage, so each table keeps its own
     * version entry in the preferences.
     */
    public static final String TABLE_VERSION_PREF_KEY = "table_version_"+TABLE_NAME;
    
    /**
     * SQLite fills _ID itself because it is an INTEGER PRIMARY KEY, and data becomes the empty
     * string when an insert leaves it out.
     */
    public static final String CREATE_TABLE = 
	    	"CREATE TABLE "+TABLE_NAME+" (" +
	                BaseColumns._ID + " INTEGER PRIMARY KEY  NOT NULL ," +
	                COLUMN_NAME_IDISSUE + " VARCHAR(16)," +
	                COLUMN_NAME_USERID + " VARCHAR," +
	                COLUMN_NAME_FEATURE + " VARCHAR," +
	                COLUMN_NAME_DATA + " VARCHAR DEFAULT ('')" +
	                ");";
   
   public static final String[] COLUMNS = new String[] { 
	   	_ID,
	   	COLUMN_NAME_IDISSUE,
	   	COLUMN_NAME_USERID,
	   	COLUMN_NAME_FEATURE,
	   	COLUMN_NAME_DATA
    };
    
    
    /**
     * id is a Long rather than a long, so it stays null on an object built with the no-argument
     * constructor.
     */
    public Long id;
    public String idIssue;
    public String userId;
    public String feature;
    public String data;
    
    
    
    public DBFluidReaderStorage(){
    	
    }
    
    /**
     * The constructor moves the caller's cursor to position and leaves it there. Columns are found
     * by name, so the query must have selected all five names in COLUMNS.
     */
    public DBFluidReaderStorage(Cursor c, int position) {
		
		c.moveToPosition(position);
		
		id = c.getLong(c.getColumnIndex(_ID));
		idIssue = c.getString(c.getColumnIndex(COLUMN_NAME_IDISSUE));
		userId = c.getString(c.getColumnIndex(COLUMN_NAME_USERID));
		feature = c.getString(c.getColumnIndex(COLUMN_NAME_FEATURE));
		data = c.getString(c.getColumnIndex(COLUMN_NAME_DATA));
		
	}
    
}
