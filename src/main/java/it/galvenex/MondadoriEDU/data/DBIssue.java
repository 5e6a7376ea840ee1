/*
 * Holds one row of the issue table as public fields, copied from a cursor at a given position.
 * Each column is looked up by name, so the query must have selected every name in COLUMNS. Numeric
 * columns are read as int or float. isfree and showinstore become true for any nonzero stored
 * value.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;

public class DBIssue {

	public static final String TABLE_NAME = "issue";
	
	/**
	 * Lists the columns the constructor reads. Passing this array as the projection guarantees
	 * that each getColumnIndex lookup finds its column.
	 */
	public static final String[] COLUMNS = new String[] { 
		"idissue", "issue_date", "issue_month", "issue_year", "title", "issue_number", "issue_type", "issue_version", "price", "overview", "thumb_url", "product_id", "issue_size", "issue_description", "isfree", "issue_preview", "showinstore", "badge", "idbuybutton"
	};
	
	public String idissue;
	public String issue_date;
	public int issue_month;
	public int issue_year;
	public String title;
	public int issue_number;
	public String issue_type;
	public int issue_version;
	public float price;
	public String overview;
	public String thumb_url;
	public String product_id;
	public String issue_size;
	public String issue_description;
	public boolean isfree;
	public String issue_preview;
	public boolean showinstore;
	public String badge;
	public String idbuybutton;
	
	/**
	 * Moves the caller's cursor to position and leaves it there after reading.
	 */
	public DBIssue(Cursor c, int position){
		c.moveToPosition(position);
		
		idissue = c.getString(c.getColumnIndex("idissue"));
		issue_date = c.getString(c.getColumnIndex("issue_date"));
		issue_month = c.getInt(c.getColumnIndex("issue_month"));
		issue_year = c.getInt(c.getColumnIndex("issue_year"));
		title = c.getString(c.getColumnIndex("title"));
		issue_number = c.getInt(c.getColumnIndex("issue_number"));
		issue_type = c.getString(c.getColumnIndex("issue_type"));
		issue_version = c.getInt(c.getColumnIndex("issue_version"));
		price = c.getFloat(c.getColumnIndex("price"));
		overview = c.getString(c.getColumnIndex("overview"));
		thumb_url = c.getString(c.getColumnIndex("thumb_url"));
		product_id = c.getString(c.getColumnIndex("product_id"));
		issue_size = c.getString(c.getColumnIndex("issue_size"));
		issue_description = c.getString(c.getColumnIndex("issue_description"));
		// Any nonzero value counts as true, for example 1 or 2; only 0 gives false.
		isfree = (c.getInt(c.getColumnIndex("isfree"))!=0);
		issue_preview = c.getString(c.getColumnIndex("issue_preview"));
		showinstore = (c.getInt(c.getColumnIndex("showinstore"))!=0);
		badge = c.getString(c.getColumnIndex("badge"));
		idbuybutton = c.getString(c.getColumnIndex("idbuybutton"));
		
	}
	
}
