/*
 * Holds the column names of the embedded_objects table and maps one of its rows from a Cursor into
 * typed fields. The constructor looks up each column by name, so it works with any projection that
 * includes all ten names in COLUMNS, in any order. No CREATE TABLE statement is kept here; this
 * class only reads rows.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;
import android.provider.BaseColumns;

public class DBEMbeddedObject implements BaseColumns {

	public static final String TABLE_NAME = "embedded_objects";

	public static final String COLUMN_NAME_ID_EMBED = "id_embed";
	public static final String COLUMN_NAME_PAGE = "page";
	public static final String COLUMN_NAME_COORD_LEFT = "coord_left";
	public static final String COLUMN_NAME_COORD_TOP = "coord_top";
	public static final String COLUMN_NAME_COORD_WIDTH = "coord_width";
	public static final String COLUMN_NAME_COORD_HEIGHT = "coord_height";
	public static final String COLUMN_NAME_EMBED_TYPE = "embed_type";
	public static final String COLUMN_NAME_EMBED_ARG0 = "embed_arg0";
	public static final String COLUMN_NAME_EMBED_ARG1 = "embed_arg1";
	public static final String COLUMN_NAME_IDISSUE = "idissue";

	public static final String[] COLUMNS = {
			COLUMN_NAME_ID_EMBED,
			COLUMN_NAME_PAGE,
			COLUMN_NAME_COORD_LEFT,
			COLUMN_NAME_COORD_TOP,
			COLUMN_NAME_COORD_WIDTH,
			COLUMN_NAME_COORD_HEIGHT,
			COLUMN_NAME_EMBED_TYPE,
			COLUMN_NAME_EMBED_ARG0,
			COLUMN_NAME_EMBED_ARG1,
			COLUMN_NAME_IDISSUE
	};
	
	/**
	 * These fields are boxed, but the cursor constructor always assigns them from getInt or
	 * getFloat, so they are null only on an object built with the empty constructor.
	 */
	public Integer idEmbed;
	public Integer page;
	public Float coordLeft;
	public Float coordTop;
	public Float coordWidth;
	public Float coordHeight;
	public String embedType = "";
	public String embedArg0 = "";
	public String embedArg1 = "";
	public String idIssue= "";

	/**
	 * Moves to position and fills every field by column name; the four coordinates are read as
	 * floats and the embed type, arguments and issue id as strings.
	 */
	public DBEMbeddedObject(Cursor cursor, int position) {
		cursor.moveToPosition(position);
		idEmbed = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_ID_EMBED));
		page = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_PAGE));
		coordLeft = cursor.getFloat(cursor.getColumnIndex(COLUMN_NAME_COORD_LEFT));
		coordTop = cursor.getFloat(cursor.getColumnIndex(COLUMN_NAME_COORD_TOP));
		coordWidth = cursor.getFloat(cursor.getColumnIndex(COLUMN_NAME_COORD_WIDTH));
		coordHeight = cursor.getFloat(cursor.getColumnIndex(COLUMN_NAME_COORD_HEIGHT));
		embedType = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_EMBED_TYPE));
		embedArg0 = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_EMBED_ARG0));
		embedArg1 = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_EMBED_ARG1));
		idIssue = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_IDISSUE));
	}

	/**
	 * Leaves the numeric fields null and the strings empty, for code that sets the fields itself.
	 */
	public DBEMbeddedObject() {

	}
}
