/*
 * Holds one row of the campus table. Columns are looked up by name, so the projection order does
 * not matter as long as all four are present.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;

public class DBCampus {	
	public static final String TABLE_NAME = "campus";
	
	public static final String[] COLUMNS = { 
		"id",
		"title",
		"thumb_url",
		"url"
	};

	public String id;
	public String title;
	public String thumb_url;
	public String url;
	
	public DBCampus(Cursor cursor, int position) {
	  cursor.moveToPosition(position);
	  this.id = cursor.getString(cursor.getColumnIndex("id"));
	  this.title = cursor.getString(cursor.getColumnIndex("title"));
	  this.thumb_url = cursor.getString(cursor.getColumnIndex("thumb_url"));
	  this.url = cursor.getString(cursor.getColumnIndex("url"));
	}

}
