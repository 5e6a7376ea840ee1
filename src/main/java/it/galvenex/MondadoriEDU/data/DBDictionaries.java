/*
 * Describes the dictionaries table (its name, its column names and its CREATE TABLE statement) and
 * holds one row of it as public string fields filled from a Cursor. The constructor reads columns
 * by position rather than by name. It therefore relies on the cursor having been queried with
 * COLUMNS, or with another projection in that same order.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;
import android.provider.BaseColumns;

public class DBDictionaries implements BaseColumns {
	public static final String TABLE_NAME = "dictionaries";

	public static final String COLUMN_NAME_ID = "id";
	public static final String COLUMN_NAME_TITLE = "title";
	public static final String COLUMN_NAME_URL = "url";
	public static final String COLUMN_NAME_DIRECTION_ONE = "direction1";
	public static final String COLUMN_NAME_DIRECTION_TWO = "direction2";
	public static final String COLUMN_NAME_LABEL_DIRECTION_ONE = "labeldirection1";
	public static final String COLUMN_NAME_LABEL_DIRECTION_TWO = "labeldirection2";

	/**
	 * Creates seven columns with id as the primary key; id is declared INTEGER and every other
	 * column is TEXT.
	 */
	public static final String CREATE_TABLE= "CREATE TABLE " + TABLE_NAME + " ( " +
												COLUMN_NAME_ID + " INTEGER, " + 
												COLUMN_NAME_TITLE + " TEXT, " +
												COLUMN_NAME_URL + " TEXT, " +  
												COLUMN_NAME_DIRECTION_ONE + " TEXT, " +
												COLUMN_NAME_DIRECTION_TWO + " TEXT, " +
												COLUMN_NAME_LABEL_DIRECTION_ONE + " TEXT, " + 
												COLUMN_NAME_LABEL_DIRECTION_TWO + " TEXT, "+
												"PRIMARY KEY (" + COLUMN_NAME_ID + "));";
				
	/**
	 * This projection's order matches the indexes 0 to 6 that the constructor reads, so reordering
	 * it means changing those indexes as well.
	 */
	public static final String[] COLUMNS = {
											COLUMN_NAME_ID,
											COLUMN_NAME_TITLE,
											COLUMN_NAME_URL,
											COLUMN_NAME_DIRECTION_ONE,
											COLUMN_NAME_DIRECTION_TWO,
											COLUMN_NAME_LABEL_DIRECTION_ONE,
											COLUMN_NAME_LABEL_DIRECTION_TWO
											};
	
	public String id = ""; 
	public String title = ""; 
	public String url = ""; 
	public String direction1 = ""; 
	public String direction2 = ""; 
	public String labeldirection1 = ""; 
	public String labeldirection2 = ""; 

	/**
	 * Moves the cursor to position and copies columns 0 to 6 in order; id is read as a string even
	 * though its column is INTEGER.
	 */
	public DBDictionaries(Cursor cursor, int position) {
		cursor.moveToPosition(position);
		id = cursor.getString(0);
		title = cursor.getString(1);
		url= cursor.getString(2);
		direction1 = cursor.getString(3);
		direction2= cursor.getString(4);
		labeldirection1= cursor.getString(5);
		labeldirection2= cursor.getString(6);
	}
}
