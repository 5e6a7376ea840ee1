/*
 * Maps a path_detail_level row, an id and its description, read by column name; the path service
 * joins this table three times to label the level1, level2 and level3 of each path detail.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;

public class DBEditorPathDetailLevel {

	public static final String TABLE_NAME = "path_detail_level";

	public static final String COLUMN_NAME_ID_LEVEL = "id_level";
	public static final String COLUMN_NAME_LEVEL_DESCRIPTION = "level_description";

	public static final String[] COLUMNS = {
		COLUMN_NAME_ID_LEVEL,
		COLUMN_NAME_LEVEL_DESCRIPTION
	};

	public Integer idLevel;
	public String levelDescription;

	public DBEditorPathDetailLevel(Cursor cursor, int position) {
		cursor.moveToPosition(position);
		idLevel = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_ID_LEVEL));
		levelDescription = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_LEVEL_DESCRIPTION));
	}

	public DBEditorPathDetailLevel() {}
}
