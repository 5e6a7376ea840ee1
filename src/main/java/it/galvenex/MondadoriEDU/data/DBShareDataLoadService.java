/*
 * Keeps rows of the sharedataload table, each tying a userid and an idissue to a call_timestamp,
 * and offers lookup, insert, timestamp update and delete on them. getInstance builds one shared
 * instance, fetches the DatabaseHelper through a SignalCenter signal and then runs checkTable, so
 * every other method depends on getInstance having been called first to set dbHelper. The table
 * layout exists only in the SQL string of checkTable, while reads take their column list from
 * DBShareDataLoad.COLUMNS.
 */
package it.galvenex.MondadoriEDU.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

public class DBShareDataLoadService {
	private static DBShareDataLoadService _instance;
	private DatabaseHelper dbHelper;
	
	/**
	 * The first call creates the instance and assigns dbHelper before checkTable runs, because
	 * checkTable reads dbHelper; later calls return the same object.
	 */
	public static DBShareDataLoadService getInstance() {
		if (_instance == null) {
			_instance = new DBShareDataLoadService();
			_instance.dbHelper = (DatabaseHelper) SignalCenter.getInstance().sendSignal(null, new Signal(
					R.string.SIGNAL_LOCALDB_GET_DBHELPER, null));
			_instance.checkTable();
		}
		
		return _instance;
	}
	
	public void checkTable() {
		if (!dbHelper.checkTable("sharedataload")) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.execSQL("CREATE TABLE sharedataload (_id INTEGER PRIMARY KEY  NOT NULL ,userid VARCHAR,idissue VARCHAR,call_timestamp INTEGER);");
		} else {
			int tableVersion = MondadoriHelpers.getPreferenceInt("table_version_sharedataload");
			if (tableVersion < 0) {
				this.upgradeTable(tableVersion);
			}
		}
		
		// Runs after both branches, so once checked the stored version is 0, and the upgrade
		// branch, which fires only for values below 0, is not taken again.
		MondadoriHelpers.setPreferenceInt("table_version_sharedataload", 0);
	}
	
	private void upgradeTable(int oldVersion) {
		//TODO: gestire aggiornamenti struttura
	}
	
	public DBShareDataLoad getShareDataLoad(int id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor cursor = db.query(
				"sharedataload", 
				DBShareDataLoad.COLUMNS, 
				"_id = ?", 
				new String[] {String.valueOf(id)}, 
				null, null, null);
		
		// The finally block closes the cursor on the null return, after the row is built, and also
		// when the DBShareDataLoad constructor throws.
		try {
			if (cursor.getCount() == 0) {
				return null;
			} else {
				return new DBShareDataLoad(cursor, 0);
			}
		} finally {
			cursor.close();
		}
	}
	
	public Long insertShareDataLoad(DBShareDataLoad shareDataLoad) {
		ContentValues values = new ContentValues();
		values.put("_id", shareDataLoad.id);
		values.put("userid", shareDataLoad.userId);
		values.put("idissue", shareDataLoad.idIssue);
		values.put("call_timestamp", shareDataLoad.callTimestamp);
		
		// SQLiteDatabase.insert returns the new row ID, or -1 when the insert fails.
		return dbHelper.getWritableDatabase().insert(
				"sharedataload",
				null,
				values);
	}
	
	/**
	 * When several rows share the same userid and idissue, only the first row of the cursor is
	 * returned.
	 */
	public DBShareDataLoad getShareDataLoad(String userId, String idIssue) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		String where = "userid = ? AND " +
				"idissue = ?;";
		
		Cursor cursor = db.query(
				"sharedataload", 
				DBShareDataLoad.COLUMNS, 
				where, 
				new String[] {userId, idIssue}, 
				null, null, null);
		
		try {
			if (cursor.getCount() == 0) {
				return null;
			} else {
				return new DBShareDataLoad(cursor, 0);
			}
		} finally {
			cursor.close();
		}
	}
	
	public void deleteShareDataLoad(Long id)
	{
		
		dbHelper.getReadableDatabase().delete("sharedataload", "_id = ?", new String[] {String.valueOf(id)});
	}
	
	public void deleteIssueData(String idIssue)
	{
		String where = "idissue = ? ";
		dbHelper.getReadableDatabase().delete("sharedataload", where, new String[] {idIssue});
	}

	/**
	 * Returns the number of rows changed: 1 when a row has this _id, 0 otherwise.
	 */
	public int updateCallTimestamp(Long id, Long callTimestamp){
		ContentValues values = new ContentValues();
		values.put("call_timestamp", callTimestamp);
		
		return dbHelper.getWritableDatabase().update("sharedataload", values, "_id= ?", new String[] {String.valueOf(id)});
	}
	
}
