/*
 * Manages the localissue table through a lazily created singleton. getInstance fetches the
 * database helper by signal and runs checkTable, which either creates the table or compares the
 * stored schema version with the current one. The other methods read one row by issue id, store a
 * row by trying an update before an insert, and delete a row by id.
 */
package it.galvenex.MondadoriEDU.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

public class DBLocalIssuesService {
	
	private static DBLocalIssuesService _instance;
	private DatabaseHelper dbHelper;
	
	public static DBLocalIssuesService getInstance()
	{
		if (  _instance == null ) {
			_instance = new DBLocalIssuesService();
			_instance.dbHelper = (DatabaseHelper)SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_LOCALDB_GET_DBHELPER, null));
			_instance.checkTable();
		}

		return _instance;
	}
	
	public void checkTable()
	{		
		if (!dbHelper.checkTable(DBLocalIssue.TABLE_NAME)) {
			dbHelper.getWritableDatabase().execSQL(DBLocalIssue.CREATE_TABLE);
		} else {
			
			// With TABLE_VERSION at 1, a stored value of 0 makes upgradeTable(0) run, while an
			// equal or higher stored value skips it.
			int tableVersion = MondadoriHelpers.getPreferenceInt(DBLocalIssue.TABLE_VERSION_PREF_KEY);
			
			if (tableVersion < DBLocalIssue.TABLE_VERSION) upgradeTable(tableVersion);
			
		}
		
		// The version is stored after both branches, so the next check sees the current version
		// and does not run the upgrade again.
		MondadoriHelpers.setPreferenceInt(DBLocalIssue.TABLE_VERSION_PREF_KEY, DBLocalIssue.TABLE_VERSION);
	}
	
	private void upgradeTable(int oldVersion) {
		// Only logs the old and new versions; no schema change is made here.
		Log.i("MEBOOK", "Upgrading table " + DBLocalIssue.TABLE_NAME + " from version " + oldVersion + " to version " + DBLocalIssue.TABLE_VERSION);
	}
	
	public DBLocalIssue getLocalIssue(String issueid)	{
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor cur = db.query(DBLocalIssue.TABLE_NAME,
	        DBLocalIssue.COLUMNS,
	        DBLocalIssue.COLUMN_NAME_IDISSUE + " = ?",
	        new String[] { issueid },
	        null,
	        null,
	        null
		);
		
		// Only the first row is read, and since idissue is the primary key it is the only match.
		// An empty result gives null. The DBLocalIssue constructor copies the values before the
		// finally block closes the cursor.
		try {
			if (cur.getCount() == 0) {
				return null;
			} else {
				return new DBLocalIssue(cur, 0);
			}
		} finally {
			cur.close();
		}
	}
	
	public void setLocalIssue(DBLocalIssue issue) {
		
		Log.i("MEBOOK", "Inserting/updating local issue: " + issue.idissue + ", version " + issue.issue_version);
		
		ContentValues cv = new ContentValues();
		cv.put(DBLocalIssue.COLUMN_NAME_IDISSUE, issue.idissue);
		cv.put(DBLocalIssue.COLUMN_NAME_ISSUE_VERSION, issue.issue_version);
		
		// update reports how many rows changed. A result of 0 means no row has this id yet, so the
		// same values are inserted instead.
		if (updateLocalIssue(issue.idissue, cv) == 0) dbHelper.getWritableDatabase().insert(DBLocalIssue.TABLE_NAME, null, cv);
	}
	
	/**
	 * Returns the number of rows whose idissue equals issueid, which is 0 or 1 because idissue is
	 * the primary key.
	 */
	public int updateLocalIssue(String issueid, ContentValues cv) {
		return dbHelper.getWritableDatabase().update(
				DBLocalIssue.TABLE_NAME,
				cv,
				DBLocalIssue.COLUMN_NAME_IDISSUE + "= ?",
				new String[] { String.valueOf(issueid) }
		);
	}
	
	public void deleteLocalIssue(String issueid) {
		
		Log.i("MEBOOK", "Deleting local issue: " + issueid);
		
		dbHelper.getWritableDatabase().delete(
				DBLocalIssue.TABLE_NAME,
				DBLocalIssue.COLUMN_NAME_IDISSUE + " = ?",
				new String[] { issueid } 
		);
	}

}
