/*
 * Names the embedded_objects_sections table and maps one cursor row to a section id and
 * description. id_sections is the same column name the extra info table uses for its optional
 * section link.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;
import android.provider.BaseColumns;

public class DBEMbeddedObjectSection implements BaseColumns {
	public static final String TABLE_NAME = "embedded_objects_sections";

	public static final String COLUMN_NAME_ID_SECTION = "id_sections";
	public static final String COLUMN_NAME_SECTION_DESCRIPTION = "sections_description";

	public static final String[] COLUMNS = {
			COLUMN_NAME_ID_SECTION, COLUMN_NAME_SECTION_DESCRIPTION
    };

	public Integer idSection;
	public String sectionDescription = "";

	/**
	 * Looks up each column by name after moving the cursor to position.
	 */
	public DBEMbeddedObjectSection(Cursor cursor, int position) {
		cursor.moveToPosition(position);
		idSection = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_ID_SECTION));
		sectionDescription = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_SECTION_DESCRIPTION));
	}

	public DBEMbeddedObjectSection() {

	}
}
