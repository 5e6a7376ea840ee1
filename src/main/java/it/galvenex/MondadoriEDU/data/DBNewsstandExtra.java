/*
 * Models one row of the newsstandextra table, copying nineteen columns of issue details from a
 * cursor into public fields.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;

public class DBNewsstandExtra
{

	public static final String TABLE_NAME = "newsstandextra";

	/**
	 * The order of these names matters. The constructor reads columns by index 0 to 18, so a query
	 * must list them exactly in this order.
	 */
	public static final String[] COLUMNS = {
		"idissue",
		"issue_date",
		"issue_month",
		"issue_year",
		"title",
		"issue_number",
		"issue_type",
		"issue_version",
		"price",
		"overview",
		"thumb_url",
		"product_id",
		"issue_size",
		"issue_description",
		"isfree",
		"issue_preview",
		"showinstore",
		"badge",
		"idbuybutton"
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

	public DBNewsstandExtra(Cursor cursor, int pos)
	{

		// The cursor is moved to pos but left open, and the caller closes it after construction.
		cursor.moveToPosition(pos);

		idissue = (cursor.getString(0));
		issue_date = (cursor.getString(1));
		issue_month = (cursor.getInt(2));
		issue_year = (cursor.getInt(3));
		title = (cursor.getString(4));
		issue_number = (cursor.getInt(5));
		issue_type = (cursor.getString(6));
		issue_version = (cursor.getInt(7));
		price = (cursor.getFloat(8));
		overview = (cursor.getString(9));
		thumb_url = (cursor.getString(10));
		product_id = (cursor.getString(11));
		issue_size = (cursor.getString(12));
		issue_description = (cursor.getString(13));
		// Flags are stored as integers and any nonzero value counts as true: 1 and 2 both give
		// true, and 0 gives false.
		isfree = (cursor.getInt(14) != 0);
		issue_preview = (cursor.getString(15));
		showinstore = (cursor.getInt(16) != 0);
		badge = (cursor.getString(17));
		idbuybutton = (cursor.getString(18));
	}
}
