/*
 * Row model for extra content, made of column name constants, a projection list and a constructor
 * that copies one cursor row into public fields.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;
import android.provider.BaseColumns;

public class DBExtraContent implements BaseColumns {
	public Integer idExtraContent;
	public String contentType;
	public String url;
	public String htmlContent;
	public String thumbUrl;
	public String contentTitle;
	
	public static final String TABLE_NAME = "extra_content";
	public static final String COLUMN_NAME_ID_EXTRACONTENT = "idextra_content";
	public static final String COLUMN_NAME_CONTENT_TYPE = "content_type";
	public static final String COLUMN_NAME_URL = "url";
	public static final String COLUMN_NAME_HTML_CONTENT = "html_content";
	public static final String COLUMN_NAME_THUMB_URL = "thumb_url";
	public static final String COLUMN_NAME_CONTENT_TITLE = "content_title";
	
	/**
	 * The projection has no _ID column. The row key is idextra_content, which the constructor
	 * reads as an int.
	 */
	public static final String[] COLUMNS = new String[] {
		COLUMN_NAME_ID_EXTRACONTENT,
		COLUMN_NAME_CONTENT_TYPE,
		COLUMN_NAME_URL,
		COLUMN_NAME_HTML_CONTENT,
		COLUMN_NAME_THUMB_URL,
		COLUMN_NAME_CONTENT_TITLE
	};
	
	public DBExtraContent() {
		
	}
	
	/**
	 * Positions the cursor first, and every column in COLUMNS must be present in the cursor,
	 * because each is looked up by name.
	 */
	public DBExtraContent(Cursor c, int position) {
		c.moveToPosition(position);
		
		this.idExtraContent = c.getInt(c.getColumnIndex(COLUMN_NAME_ID_EXTRACONTENT));
		this.contentType = c.getString(c.getColumnIndex(COLUMN_NAME_CONTENT_TYPE));
		this.url = c.getString(c.getColumnIndex(COLUMN_NAME_URL));
		this.htmlContent = c.getString(c.getColumnIndex(COLUMN_NAME_HTML_CONTENT));
		this.thumbUrl = c.getString(c.getColumnIndex(COLUMN_NAME_THUMB_URL));
		this.contentTitle = c.getString(c.getColumnIndex(COLUMN_NAME_CONTENT_TITLE));
	}
}
