/*
 * Models one key and value row from the metadata table. Columns are read by position, so the
 * cursor's first two columns must follow COLUMNS.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;
import android.provider.BaseColumns;

public class DBMetadata implements BaseColumns {
	
	public static final String TABLE_NAME = "metadata";

	public static final String[] COLUMNS = {
		"meta_key",
		"meta_value"
	};

	public String meta_key = "";
	public String meta_value = "";

	public DBMetadata(Cursor cur, int posix) {
		cur.moveToPosition(posix);
		meta_key = cur.getString(0);
		meta_value = cur.getString(1);
	}

}
