/*
 * Maps one row of embedded_objects_extrainfo, which holds extra data for an embedded object keyed
 * by id_embed, into typed fields. The section, unit and category ids use the same column names as
 * the Section, Unit and Category classes, and they stay null when the row has no value for them.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;
import android.provider.BaseColumns;

public class DBEMbeddedObjectExtraInfo implements BaseColumns {
	
	public static final String TABLE_NAME = "embedded_objects_extrainfo";

	public static final String COLUMN_NAME_ID_EMBED = "id_embed";
	public static final String COLUMN_NAME_ACCESS_LEVEL = "access_level";
	public static final String COLUMN_NAME_IN_MENU = "in_menu";
	public static final String COLUMN_NAME_ID_SECTION = "id_sections";
	public static final String COLUMN_NAME_ID_UNIT = "id_units";
	public static final String COLUMN_NAME_ID_CATEGORY = "id_category";
	public static final String COLUMN_NAME_TITLE = "title";
	public static final String COLUMN_NAME_CONSULTABLE = "consultable";
	
	public static final String[] COLUMNS = {
			COLUMN_NAME_ID_EMBED,
			COLUMN_NAME_ACCESS_LEVEL,
			COLUMN_NAME_IN_MENU,
			COLUMN_NAME_ID_SECTION,
			COLUMN_NAME_ID_UNIT,
			COLUMN_NAME_ID_CATEGORY,
			COLUMN_NAME_TITLE,
			COLUMN_NAME_CONSULTABLE
	};
	
	public Integer idEmbed;
	public String accessLevel;
	public Integer inMenu;
	/**
	 * These three start as null and keep that value unless their column holds a value, so null
	 * here means no link rather than zero.
	 */
	public Integer idSection = null; 
	public Integer idUnit = null;
	public Integer idCategory = null;
	public String title;
	public boolean consultable;

	public DBEMbeddedObjectExtraInfo(Cursor cursor, int position) {
		cursor.moveToPosition(position);
		
		idEmbed = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_ID_EMBED));
		accessLevel = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ACCESS_LEVEL));
		inMenu = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_IN_MENU));

		// Checking isNull first is what keeps a NULL column as a null field instead of the number
		// getInt would return for it.
		if (!cursor.isNull(cursor.getColumnIndex(COLUMN_NAME_ID_SECTION))) {
			idSection = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_ID_SECTION));
		}

		if (!cursor.isNull(cursor.getColumnIndex(COLUMN_NAME_ID_UNIT))) {
			idUnit = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_ID_UNIT));
		}

		if (!cursor.isNull(cursor.getColumnIndex(COLUMN_NAME_ID_CATEGORY))) {
			idCategory = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_ID_CATEGORY));
		}
		
		title = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_TITLE));
		// The column is stored as an integer flag: any non-zero value gives true and only 0 gives
		// false.
		consultable = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_CONSULTABLE)) != 0 ;
	}

	public DBEMbeddedObjectExtraInfo() {

	}
}
