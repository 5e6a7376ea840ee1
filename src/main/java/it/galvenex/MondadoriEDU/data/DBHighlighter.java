/*
 * Describes the highlighter table and holds one of its rows as public fields. Each row stores one
 * highlight shape: issue and page, position and size kept as text, colour, opacity, a type string,
 * a status letter, a server id, the owning user, and creation and update times. TABLE_VERSION is
 * 2, and DBHighlighterService compares it with the stored preference to add columns that older
 * tables lack. COLUMNS fixes the column order that the cursor constructor reads by position.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;
import android.provider.BaseColumns;

public class DBHighlighter implements BaseColumns {

	public static final String TABLE_NAME = "highlighter";
	
    public static final String COLUMN_NAME_IDISSUE = "idissue";
    public static final String COLUMN_NAME_PAGE= "page";
    public static final String COLUMN_NAME_OFFSET_X= "offset_x";
    public static final String COLUMN_NAME_OFFSET_Y= "offset_y";
    public static final String COLUMN_NAME_SIZE_X= "size_x";
    public static final String COLUMN_NAME_SIZE_Y= "size_y";
    public static final String COLUMN_NAME_COLOR= "color";
    public static final String COLUMN_NAME_IDSERVER= "idserver";
    public static final String COLUMN_NAME_STATUS= "status";
    public static final String COLUMN_NAME_LASTUPDATE= "lastupdate";
    public static final String COLUMN_NAME_USERID= "userid";
    public static final String COLUMN_NAME_CREATIONTIME= "creationtime";
    public static final String COLUMN_NAME_OPACITY = "opacity";
    public static final String COLUMN_NAME_TYPE = "type";
    
    /**
     * Version 2 is the layout that has both opacity and type. The service's upgrade adds these
     * columns to tables recorded at -1 or 1.
     */
    public static final int TABLE_VERSION = 2;
    public static final String TABLE_VERSION_PREF_KEY = "table_version_"+TABLE_NAME;
    
    // the table uses offsetx/offsety/sizex/sizey, not the COLUMN_NAME_OFFSET_*/SIZE_* values
    public static final String CREATE_TABLE = 
	    	"CREATE TABLE "+TABLE_NAME+" ( " +
	                 COLUMN_NAME_IDISSUE + " VARCHAR(16) NOT NULL, " +
	                 COLUMN_NAME_PAGE + " INT NOT NULL, " +
	                 "offsetx VARCHAR, " +
	                 "offsety VARCHAR, " +
	                 "sizex VARCHAR, " +
	                 "sizey VARCHAR, " +
	                 COLUMN_NAME_COLOR + " INT, " +
	                 COLUMN_NAME_IDSERVER + " VARCHAR DEFAULT NULL, " +
	                 COLUMN_NAME_STATUS + " VARCHAR(1), " +
	                 COLUMN_NAME_LASTUPDATE + " INT, " +
	                 COLUMN_NAME_USERID + " VARCHAR DEFAULT (''), " +
	                 COLUMN_NAME_CREATIONTIME + " INT," +
	                 COLUMN_NAME_OPACITY + " INT DEFAULT 0," +
	                 COLUMN_NAME_TYPE + " VARCHAR NOT NULL);";
    
    /**
     * Order matters here: the cursor constructor reads index 0 as idissue through index 13 as
     * type. Any query whose rows feed that constructor must pass this array.
     */
    public static final String[] COLUMNS = new String[] { 
    	COLUMN_NAME_IDISSUE, COLUMN_NAME_PAGE, "offsetx", "offsety", "sizex", "sizey",
    	COLUMN_NAME_COLOR, COLUMN_NAME_IDSERVER, COLUMN_NAME_STATUS, COLUMN_NAME_LASTUPDATE,
    	COLUMN_NAME_USERID, COLUMN_NAME_CREATIONTIME, COLUMN_NAME_OPACITY, COLUMN_NAME_TYPE
    };
    
    /**
     * Text fields start as the empty string, while page, color and opacity start as null until
     * they are set or read from a cursor.
     */
    public String idissue = "";
	public String offsetx = "";
	public String offsety = "";
	public String sizex = "";
	public String sizey = "";
	public String idserver = "";
	public String status = "";
	public String lastupdate = "";
	public String userid = "";
	public String creationtime = "";
	public Integer page;
	public Integer color;
	public Integer opacity = null;
	public String type = "";
    
    public DBHighlighter(){

    }
    
    /**
     * Reads columns by index, not by name, so the cursor must come from a query using COLUMNS in
     * its exact order. The cursor is left at position afterwards.
     */
    public DBHighlighter(Cursor c, int position) {
		
		c.moveToPosition(position);

		idissue = c.getString(0);
		page = c.getInt(1);
		offsetx = c.getString(2);
		offsety = c.getString(3);
		sizex = c.getString(4);
		sizey = c.getString(5);
		color = c.getInt(6);
		idserver = c.getString(7);
		status = c.getString(8);
		// lastupdate and creationtime are INT columns but are read with getString, so they come
		// back as decimal text, for example "1700000000000".
		lastupdate = c.getString(9);
		userid = c.getString(10);
		creationtime = c.getString(11);
		opacity = c.getInt(12);
		type = c.getString(13);
		
	}
    
}
