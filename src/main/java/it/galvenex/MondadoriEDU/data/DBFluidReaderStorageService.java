/*
 * Reads and writes string values in the fluidreaderstorage table, keyed by the triple of issue id,
 * user id and feature name. getInstance lazily builds one shared instance and fetches its
 * DatabaseHelper by sending a signal through SignalCenter. It then creates the table if it is
 * missing, so the other methods depend on getInstance having run first. insertOrUpdateData works
 * as an upsert: it tries an UPDATE and inserts only when no row matched. As long as all writes go
 * through it, each key keeps one row.
 */
package it.galvenex.MondadoriEDU.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

public class DBFluidReaderStorageService {

	private static DBFluidReaderStorageService _instance;
	
	private DatabaseHelper dbHelper;
	
	/**
	 * The helper is assigned before checkTable is called because checkTable uses it straight away.
	 */
	public static DBFluidReaderStorageService getInstance(){
		if (_instance==null) {
			_instance = new DBFluidReaderStorageService();
			_instance.dbHelper = (DatabaseHelper)SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_LOCALDB_GET_DBHELPER, null));
			_instance.checkTable();
		}
		return _instance;
	}
	
	public void checkTable(){
		if (!dbHelper.checkTable(DBFluidReaderStorage.TABLE_NAME)){
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.execSQL(DBFluidReaderStorage.CREATE_TABLE);
		}
		// The version preference is written on every call, whether the table was just created or
		// already existed, because this table has only version 1 and no upgrade step.
		MondadoriHelpers.setPreferenceInt(DBFluidReaderStorage.TABLE_VERSION_PREF_KEY, DBFluidReaderStorage.TABLE_VERSION);
	}
	
	
	/**
	 * Returns the data column of the first row matching all three keys, or null when none match.
	 * No sort order is given, so if several rows match, which one comes first is not fixed.
	 */
	public String getData(String idIssue, String userId, String feature){
		String selection = DBFluidReaderStorage.COLUMN_NAME_IDISSUE+" = ? "+
						   " AND "+DBFluidReaderStorage.COLUMN_NAME_USERID+" = ? "+
						   " AND "+DBFluidReaderStorage.COLUMN_NAME_FEATURE+" = ?";
		Cursor c  = dbHelper.getReadableDatabase().query(
		DBFluidReaderStorage.TABLE_NAME,  // The table to query
		new String[] {DBFluidReaderStorage.COLUMN_NAME_DATA},             // The columns to return
		selection,                                // The columns for the WHERE clause
		new String[] {idIssue, userId, feature},                            // The values for the WHERE clause
		null,                                     // don't group the rows
		null,                                     // don't filter by row groups
		null                                 // The sort order
	    );
		// An empty result is closed here and reported as null, so callers can tell a missing key
		// apart from a stored empty string.
		if (c.getCount()==0){
			c.close();
			return null;
		}
		c.moveToFirst();
		String data = c.getString(c.getColumnIndex(DBFluidReaderStorage.COLUMN_NAME_DATA));
		c.close();
		return data;
	}
	
	
	/**
	 * First sets data on every row matching the key. Only when that UPDATE changed zero rows are
	 * the key columns added and a new row inserted. Example: the first call for (A, u1, notes)
	 * inserts a row; a second call with new data updates it, count is 1, and the insert is
	 * skipped.
	 */
	public void insertOrUpdateData(String idIssue, String userId, String feature, String data){
		ContentValues values = new ContentValues();
		values.put(DBFluidReaderStorage.COLUMN_NAME_DATA, data);
		
		String selection =   DBFluidReaderStorage.COLUMN_NAME_IDISSUE+" = ? "+
				   			 " AND "+DBFluidReaderStorage.COLUMN_NAME_USERID+" = ? "+
				   			 " AND "+DBFluidReaderStorage.COLUMN_NAME_FEATURE+" = ?";
		
		int count = dbHelper.getWritableDatabase().update(
				DBFluidReaderStorage.TABLE_NAME,
				values,
				selection,
				new String[] {idIssue, userId, feature});
		if(count==0){
			// The key columns are added only here, so the UPDATE above changes data alone and
			// never rewrites a row's keys.
			values.put(DBFluidReaderStorage.COLUMN_NAME_IDISSUE, idIssue);
			values.put(DBFluidReaderStorage.COLUMN_NAME_USERID, userId);
			values.put(DBFluidReaderStorage.COLUMN_NAME_FEATURE, feature);
			dbHelper.getWritableDatabase().insert(DBFluidReaderStorage.TABLE_NAME, null, values);
		}
		
	}
	
	public void deleteData(String idIssue, String userId, String feature){
		String selection =  DBFluidReaderStorage.COLUMN_NAME_IDISSUE+" = ? "+
							" AND "+DBFluidReaderStorage.COLUMN_NAME_USERID+" = ? "+
							" AND "+DBFluidReaderStorage.COLUMN_NAME_FEATURE+" = ?";
		dbHelper.getWritableDatabase().delete(DBFluidReaderStorage.TABLE_NAME, selection, new String[] {idIssue, userId, feature});
	}
	
	/**
	 * Removes the issue's rows for every user and feature, whereas deleteData needs the full
	 * three-part key.
	 */
	public void deleteAllIssueData(String idIssue){
		String selection =  DBFluidReaderStorage.COLUMN_NAME_IDISSUE+" = ?";
		dbHelper.getWritableDatabase().delete(DBFluidReaderStorage.TABLE_NAME, selection, new String[] {idIssue});
	}
	
}
