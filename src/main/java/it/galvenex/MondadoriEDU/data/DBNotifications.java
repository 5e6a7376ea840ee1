/*
 * Describes the notifications table and models one of its rows, keyed by notification id and user
 * id together. The no-argument constructor sets every field to an empty string except newFlag,
 * which starts at "1" like the column default. The cursor constructor copies a row read in COLUMNS
 * order.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;
import android.provider.BaseColumns;

public class DBNotifications implements BaseColumns {

	public static final String TABLE_NAME = "notifications";
	public static final String COLUMN_NAME_ID = "id";
	public static final String COLUMN_NAME_TITLE = "title";
	public static final String COLUMN_NAME_DESCRIPTION = "description";
	public static final String COLUMN_NAME_DATA = "data";
	public static final String COLUMN_NAME_NEWFLAG = "newFlag";
	public static final String COLUMN_NAME_LASTUPDATE = "lastupdate";
	public static final String COLUMN_NAME_USERID = "userid";
	public static final String COLUMN_NAME_ISBN = "isbn";
	
	
	public static final String[] COLUMNS = {
		COLUMN_NAME_ID,
		COLUMN_NAME_TITLE,
		COLUMN_NAME_DESCRIPTION,
		COLUMN_NAME_DATA,
		COLUMN_NAME_NEWFLAG,
		COLUMN_NAME_LASTUPDATE,
		COLUMN_NAME_USERID,
		COLUMN_NAME_ISBN
	};

	public static final String CREATE_TABLE =
			"CREATE TABLE " + TABLE_NAME + " ( " + 
					COLUMN_NAME_ID + " VARCHAR(16) NOT NULL, " + 
					COLUMN_NAME_TITLE + " VARCHAR DEFAULT NULL, " +
					COLUMN_NAME_DESCRIPTION + " VARCHAR DEFAULT NULL, " +
					COLUMN_NAME_DATA + " VARCHAR DEFAULT NULL, " +
					COLUMN_NAME_NEWFLAG + " VARCHAR(1) DEFAULT '1', " +
					COLUMN_NAME_LASTUPDATE + " INT DEFAULT NULL, " +
					COLUMN_NAME_USERID + " VARCHAR DEFAULT (''), " +
					COLUMN_NAME_ISBN + " VARCHAR DEFAULT (''), " +
					"PRIMARY KEY ("+COLUMN_NAME_ID+","+COLUMN_NAME_USERID+")" +
			");";

	public String id;
	public String title;
	public String description;
	public String data;
	public String newFlag;
	/**
	 * Held as a String even though the column is INT, because the cursor constructor reads it with
	 * getString.
	 */
	public String lastupdate;
	public String userid;
	public String isbn;


	public DBNotifications() {
		id = "";
		title = "";
		description = "";
		data = "";
		newFlag = "1";
		lastupdate = "";
		userid = "";
		isbn = "";
	}
	
	public DBNotifications(Cursor cur, int posix) {
		// Columns are read by index 0 to 7, so the query must select them in COLUMNS order. The
		// cursor is left open.
		cur.moveToPosition(posix);
		id = cur.getString(0);
		title = cur.getString(1);
		description = cur.getString(2);
		data = cur.getString(3);
		newFlag = cur.getString(4);
		lastupdate = cur.getString(5);
		userid = cur.getString(6);
		isbn = cur.getString(7);
	}
}
