/*
 * Stores and reads the last-update value per user, issue and feature in the lastsyncupdate table.
 * getInstance builds one shared instance, gets the DatabaseHelper through a SignalCenter signal
 * and runs checkTable, which creates the table when it is absent. getLastSyncUpdate returns an
 * empty string when no row exists, and setLastSyncUpdate inserts when given an empty lastsync and
 * updates otherwise, so a value read earlier can select between the two.
 */
package it.galvenex.MondadoriEDU.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

public class DBSyncUpdateService {
	
	private static DBSyncUpdateService _instance;
	private DatabaseHelper dbHelper;
	
	public static DBSyncUpdateService getInstance() {
		if (_instance == null) {
			_instance = new DBSyncUpdateService();
			_instance.dbHelper = (DatabaseHelper) SignalCenter
					.getInstance()
					.sendSignal(
							null,
							new Signal(R.string.SIGNAL_LOCALDB_GET_DBHELPER,
									null));
			_instance.checkTable();
		}

		return _instance;
	}
	
	/**
	 * Only creates the table; unlike the share tables, no version preference is read or written.
	 */
	public void checkTable() {
		if (!dbHelper.checkTable(DBSyncUpdate.TABLE_NAME)) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.execSQL(DBSyncUpdate.CREATE_TABLE);
		}
	}
	
	/**
	 * lastsync only chooses the branch: an empty string inserts a new row with all four values,
	 * and any other text updates lastupdate on rows matching issue, user and feature. A null
	 * lastsync throws NullPointerException, and the update branch changes nothing when no row
	 * matches.
	 */
	public void setLastSyncUpdate(String userid, String idissue, String feature, String lastupdate, String lastsync) {
		
		if (lastsync.equalsIgnoreCase("")) {
			ContentValues values = new ContentValues();
			values.put(DBSyncUpdate.COLUMN_NAME_IDISSUE, idissue);
			values.put(DBSyncUpdate.COLUMN_NAME_USERID, userid);
			values.put(DBSyncUpdate.COLUMN_NAME_FEATURES, feature);
			values.put(DBSyncUpdate.COLUMN_NAME_LASTUPDATE, lastupdate);

			dbHelper.getWritableDatabase().insert(DBSyncUpdate.TABLE_NAME, null, values);
		} else {
			ContentValues values = new ContentValues();
			values.put(DBSyncUpdate.COLUMN_NAME_LASTUPDATE, lastupdate);

			dbHelper.getWritableDatabase().update(DBSyncUpdate.TABLE_NAME, values,
					"idissue = ? AND userid = ? AND " + 
							DBSyncUpdate.COLUMN_NAME_FEATURES + " = ?", 
							new String[] {idissue, userid, feature});
		}

	}
	
	public String getLastSyncUpdate(String userid, String idissue, String feature) {

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor cursor = db.query(DBSyncUpdate.TABLE_NAME,
				new String[] {DBSyncUpdate.COLUMN_NAME_LASTUPDATE}, 
				"idissue = ? AND userid = ? AND " + 
						DBSyncUpdate.COLUMN_NAME_FEATURES + " = ?", 
						new String[] {idissue, userid, feature}, 
						null, null, null);

		String lastUpdate;
		// A missing row gives an empty string rather than null; when several rows match, the first
		// one's value is returned.
		if (cursor.getCount() == 0) {
			lastUpdate = "";
		} else {
			cursor.moveToFirst();
			lastUpdate = cursor.getString(cursor.getColumnIndex(DBSyncUpdate.COLUMN_NAME_LASTUPDATE));
		}
		cursor.close();

		return lastUpdate;
	}
	
	public void deleteLastSyncUpdate(String userid, String idissue, String feature) {

		dbHelper.getWritableDatabase().delete(DBSyncUpdate.TABLE_NAME, 
				"idissue = ? AND userid = ? AND " + 
						DBSyncUpdate.COLUMN_NAME_FEATURES + " = ?", 
						new String[] {idissue, userid, feature});
	}
	
	/**
	 * This overload removes the rows of every feature for the user and issue; the overload below
	 * removes the issue's rows for all users.
	 */
	public void deleteAllLastSyncUpdate(String userid, String idissue) {

		dbHelper.getWritableDatabase().delete(DBSyncUpdate.TABLE_NAME, 
				"idissue = ? AND userid = ?",
						new String[] {idissue, userid});
	}
	
	public void deleteAllLastSyncUpdate(String idissue) {

		dbHelper.getWritableDatabase().delete(DBSyncUpdate.TABLE_NAME, 
				"idissue = ?",
						new String[] {idissue});
	}
	
}
