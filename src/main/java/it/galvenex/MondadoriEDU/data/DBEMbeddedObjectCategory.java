/*
 * Names the embedded_objects_category table and its two columns, and maps one cursor row to an id
 * and a description looked up by column name.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;
import android.provider.BaseColumns;

public class DBEMbeddedObjectCategory implements BaseColumns {
	public static final String TABLE_NAME = "embedded_objects_category";

	public static final String COLUMN_NAME_ID_CATEGORY = "id_category";
	public static final String COLUMN_NAME_CATEGORY_DESCRIPTION = "category_description";
	public static final String[] COLUMNS = {
			COLUMN_NAME_ID_CATEGORY, COLUMN_NAME_CATEGORY_DESCRIPTION
    };
	
	public Integer idCategory;
	public String categoryDescription = "";

	/**
	 * Positions the cursor first; each column is found by name, so the order of the projection
	 * does not matter.
	 */
	public DBEMbeddedObjectCategory(Cursor cursor, int position) {
		cursor.moveToPosition(position);
		idCategory = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_ID_CATEGORY));
		categoryDescription = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_CATEGORY_DESCRIPTION));
	}

	public DBEMbeddedObjectCategory() {

	}
}
