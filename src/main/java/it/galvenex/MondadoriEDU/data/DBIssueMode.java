/*
 * Holds one row of the issuemode table. The constructor moves the cursor to position and reads
 * idissue, is_standard and is_fluid by column name, all as strings, so the flags keep their stored
 * text.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;

public class DBIssueMode {

	public static final String TABLE_NAME = "issuemode";
		
	public static final String[] COLUMNS = new String[] { 
		"idissue", "is_fluid", "is_standard"
	};
	
	public String idissue;
	public String is_standard;
	public String is_fluid;
	
	public DBIssueMode(Cursor c, int position){
		c.moveToPosition(position);
		
		idissue = c.getString(c.getColumnIndex("idissue"));
		is_standard = c.getString(c.getColumnIndex("is_standard"));
		is_fluid = c.getString(c.getColumnIndex("is_fluid"));
	}
	
}
