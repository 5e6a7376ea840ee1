/*
 * Describes the lastsyncupdate table, which keeps a last-update value per issue, user and feature,
 * and one row read from it. The table declares no _id column.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;
import android.provider.BaseColumns;

public class DBSyncUpdate implements BaseColumns {
	
	public static final String TABLE_NAME = "lastsyncupdate";
	
	public static final String COLUMN_NAME_IDISSUE = "idissue";
	public static final String COLUMN_NAME_USERID = "userid";
	public static final String COLUMN_NAME_FEATURES = "features";
	public static final String COLUMN_NAME_LASTUPDATE = "lastupdate";
	
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( "+COLUMN_NAME_IDISSUE+" VARCHAR(16) NOT NULL, " +
			COLUMN_NAME_USERID + " VARCHAR DEFAULT (''), " +
			COLUMN_NAME_FEATURES + " VARCHAR DEFAULT (''), " +
			COLUMN_NAME_LASTUPDATE + " INT DEFAULT 0)";
	
	public static final String[] COLUMNS = { 
		COLUMN_NAME_IDISSUE,
		COLUMN_NAME_USERID,
		COLUMN_NAME_FEATURES,
		COLUMN_NAME_LASTUPDATE
	};
	
	public String idissue = "";
	public String userid = "";
	public String features = "";
	public String lastupdate = "";
	
	/**
	 * Reads columns by position 0 to 3, so the cursor must be projected with COLUMNS in this
	 * order; lastupdate is stored as INT but read back as a string.
	 */
	public DBSyncUpdate(Cursor c, int position) {
		c.moveToPosition(position);
		
		this.idissue = c.getString(0);
		this.userid = c.getString(1);
		this.features = c.getString(2);
		this.lastupdate = c.getString(3);
	}
	
}
