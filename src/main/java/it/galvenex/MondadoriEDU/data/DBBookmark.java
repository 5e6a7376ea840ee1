/*
 * Maps a row of the bookmark table, holding its table and column names, its CREATE statement and a
 * plain holder filled from a cursor row. The composite primary key on issue, page and user allows
 * one row per page per user in an issue, so a second insert for the same triple fails.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;
import android.provider.BaseColumns;

public class DBBookmark implements BaseColumns {
	
	public static final String TABLE_NAME = "bookmark";
	
    public static final String COLUMN_NAME_IDISSUE = "idIssue";
    public static final String COLUMN_NAME_NAME_PAPER = "name_paper";
    public static final String COLUMN_NAME_NUMBER_PAGE = "number_page";
    public static final String COLUMN_NAME_IDSERVER = "idserver";
    public static final String COLUMN_NAME_STATUS = "status";
    public static final String COLUMN_NAME_LASTUPDATE = "lastupdate";
    public static final String COLUMN_NAME_USERID = "userid";
    
    public static final String CREATE_TABLE =
    	"CREATE TABLE "+TABLE_NAME+" ( "+
    	COLUMN_NAME_IDISSUE+" VARCHAR(16) NOT NULL, "+
    	COLUMN_NAME_NAME_PAPER+" VARCHAR(100) NOT NULL, "+
    	COLUMN_NAME_NUMBER_PAGE+" INT NOT NULL, "+
    	COLUMN_NAME_IDSERVER+" VARCHAR DEFAULT NULL, "+
    	COLUMN_NAME_STATUS+" VARCHAR(1) DEFAULT NULL, "+
    	COLUMN_NAME_LASTUPDATE+" INT DEFAULT NULL, "+
    	COLUMN_NAME_USERID+" VARCHAR DEFAULT (''), "+
    	"PRIMARY KEY ("+COLUMN_NAME_IDISSUE+","+COLUMN_NAME_NUMBER_PAGE+","+COLUMN_NAME_USERID+")"+
    	");";

    /**
     * Projection that the bookmark queries pass; the constructor reads by index, so this order
     * must match getString positions 0 to 6.
     */
    public static final String[] COLUMNS = { 
    	COLUMN_NAME_IDISSUE, 
    	COLUMN_NAME_NAME_PAPER, 
    	COLUMN_NAME_NUMBER_PAGE, 
    	COLUMN_NAME_IDSERVER,
    	COLUMN_NAME_STATUS,
    	COLUMN_NAME_LASTUPDATE,
    	COLUMN_NAME_USERID
    };
     
    public String idIssue = "";
    public String name_paper = "";
    /**
     * number_page is an INT column but is held here as a string.
     */
    public String number_page = "";
    public String idserver = "";
    public String status = "";
    public String lastupdate = "";
    public String userid = "";
    	
	// costruttore
	public DBBookmark(Cursor cursor, int position) {
	  // Positions the cursor itself, so callers only pass the row index.
	  cursor.moveToPosition(position);
	  this.idIssue = cursor.getString(0);
	  this.name_paper = cursor.getString(1);
	  this.number_page = cursor.getString(2);
	  this.idserver = cursor.getString(3);
	  this.status = cursor.getString(4);
	  this.lastupdate = cursor.getString(5);
	  this.userid = cursor.getString(6);
	}
	
}
