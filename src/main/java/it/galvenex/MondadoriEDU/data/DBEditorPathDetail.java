/*
 * Maps one row of path_detail, an entry of a path that has three level ids, a type and a value, to
 * fields read by column name. The level columns hold ids that DBEditorPathService's join matches
 * against id_level in path_detail_level.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;

public class DBEditorPathDetail {
	public static final String TABLE_NAME = "path_detail";

	public static final String COLUMN_NAME_ID_PATH_DETAIL = "id_path_detail";
	public static final String COLUMN_NAME_ID_PATH = "id_path";
	public static final String COLUMN_NAME_TYPE = "type";
	public static final String COLUMN_NAME_LEVEL1 = "level1";
	public static final String COLUMN_NAME_LEVEL2 = "level2";
	public static final String COLUMN_NAME_LEVEL3 = "level3";
	public static final String COLUMN_NAME_VALUE = "value";

	/**
	 * The order differs from the field order, which has no effect because the constructor reads by
	 * name, not position.
	 */
	public static final String[] COLUMNS = {
			COLUMN_NAME_ID_PATH_DETAIL,
			COLUMN_NAME_ID_PATH,
			COLUMN_NAME_LEVEL1,
			COLUMN_NAME_LEVEL2,
			COLUMN_NAME_LEVEL3,
			COLUMN_NAME_TYPE,
			COLUMN_NAME_VALUE
	};
	
	public Integer idPathDetail;
	public Integer idPath;
	public String type;
	public String level1;
	public String level2;
	public String level3;
	public String value;

	/**
	 * level1 to level3 are read as strings even though the join compares them with id_level.
	 */
	public DBEditorPathDetail(Cursor cursor, int position) {
		cursor.moveToPosition(position);
		idPathDetail = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_ID_PATH_DETAIL));
		idPath = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_ID_PATH));
		level1 = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_LEVEL1));
		level2 = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_LEVEL2));
		level3 = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_LEVEL3));
		type = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_TYPE));
		value= cursor.getString(cursor.getColumnIndex(COLUMN_NAME_VALUE));
	} 

	public DBEditorPathDetail() {}
}
