/*
 * Holds one row of the ttslanguages table: a value and a label, read by column name from the
 * cursor row at the given position.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;

public class DBTtsLanguages {
	public static final String TABLE_NAME = "ttslanguages";
	
	public static final String[] COLUMNS = { 
		"value",
		"label"
	};
	
	public String value;
	public String label;
	
	public DBTtsLanguages(Cursor c, int position) {
		c.moveToPosition(position);
		
		this.value = c.getString(c.getColumnIndex("value"));
		this.label = c.getString(c.getColumnIndex("label"));
	}
}
