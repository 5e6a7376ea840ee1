/*
 * Names the embedded_objects_units table and maps a cursor row to a unit id and description, read
 * by column name after positioning the cursor; id_units matches the unit column of the extra info
 * table.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;
import android.provider.BaseColumns;

public class DBEMbeddedObjectUnit implements BaseColumns {
	public static final String TABLE_NAME = "embedded_objects_units";

	public static final String COLUMN_NAME_ID_UNIT = "id_units";
	public static final String COLUMN_NAME_UNIT_DESCRIPTION = "units_description";

	public static final String[] COLUMNS = {
			COLUMN_NAME_ID_UNIT, COLUMN_NAME_UNIT_DESCRIPTION
    };

	public Integer idUnit;
	public String unitDescription = "";

	public DBEMbeddedObjectUnit(Cursor cursor, int position) {
		cursor.moveToPosition(position);
		idUnit = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_ID_UNIT));
		unitDescription = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_UNIT_DESCRIPTION));
	}

	public DBEMbeddedObjectUnit() {

	}
}
