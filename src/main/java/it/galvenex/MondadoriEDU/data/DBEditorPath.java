/*
 * Names the path table, whose rows are paths with a name and an access level, and maps one cursor
 * row to those fields by column name. DBEditorPathService filters this table by access_level and
 * orders it by id_path.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;

public class DBEditorPath {

	public static final String TABLE_NAME = "path";

	public static final String COLUMN_NAME_ID_PATH = "id_path";
	public static final String COLUMN_NAME_PATH_NAME = "name";
	public static final String COLUMN_NAME_ACCESS_LEVEL = "access_level";
	
	public static final String[] COLUMNS = {
			COLUMN_NAME_ID_PATH,
			COLUMN_NAME_PATH_NAME,
			COLUMN_NAME_ACCESS_LEVEL
	};

	public Integer idPath;
	public String pathName;
	public String accessLevel;

	public DBEditorPath(Cursor cursor, int position) {
		cursor.moveToPosition(position);
		idPath = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_ID_PATH));
		pathName = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_PATH_NAME));
		accessLevel= cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ACCESS_LEVEL));
	}

	public DBEditorPath() {}
}
