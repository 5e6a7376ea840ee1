/*
 * Keeps the localissuepolicy table in the local database. A lazily created singleton gets the
 * database helper through a signal, makes sure the table exists, and then writes or clears policy
 * rows. insertIssuePolicy stores one row per user and issue pair, and deleteData empties the
 * table.
 */
package it.galvenex.MondadoriEDU.data;

import android.content.ContentValues;
import android.util.Log;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

public class DBLocalIssuePolicyService {
	
	private static DBLocalIssuePolicyService _instance;
	private DatabaseHelper dbHelper;
	
	public static DBLocalIssuePolicyService getInstance() { 
		if (_instance == null) {
			_instance = new DBLocalIssuePolicyService();
			// The helper must be assigned before checkTable runs, because that method uses it to
			// look up and create the table.
			_instance.dbHelper = (DatabaseHelper)SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_LOCALDB_GET_DBHELPER, null));
			_instance.checkTable();
		}
		return _instance;
	}
	
	public void checkTable() {		
		if (!dbHelper.checkTable(DBLocalIssuePolicy.TABLE_NAME)) {
			dbHelper.getWritableDatabase().execSQL(DBLocalIssuePolicy.CREATE_TABLE);
		}
		
		// The version is written on every check, whether or not the table was just created, and no
		// stored version is compared here.
		MondadoriHelpers.setPreferenceInt(DBLocalIssuePolicy.TABLE_VERSION_PREF_KEY, DBLocalIssuePolicy.TABLE_VERSION);
	}
	
	public Long insertIssuePolicy(DBLocalIssuePolicy policy) {
		ContentValues values = new ContentValues();
		values.put(DBLocalIssuePolicy._ID, policy.id);
		values.put(DBLocalIssuePolicy.COLUMN_NAME_USERID, policy.userId);
		values.put(DBLocalIssuePolicy.COLUMN_NAME_IDISSUE, policy.idIssue);
		values.put(DBLocalIssuePolicy.COLUMN_NAME_POLICIES, policy.policies);
		values.put(DBLocalIssuePolicy.COLUMN_NAME_CALL_TIMESTAMP, policy.callTimestamp);
	
		Log.i("MEBOOK", "updating the local policy for issue " + policy.idIssue + " and user " + policy.userId);
				
		// SQLite REPLACE deletes any row that clashes on _id or on the user and issue pair, then
		// inserts the new values. It returns the new row id, or -1 if the statement fails.
		long result = dbHelper.getWritableDatabase().replace(DBLocalIssuePolicy.TABLE_NAME, null, values);
		
		// On -1 a plain insert is tried once with the same values, and its result is returned: a
		// row id, or -1 again.
		if (result == -1) {
			Log.i("MEBOOK", "local policy not found, adding it");
			result = dbHelper.getWritableDatabase().insert(DBLocalIssuePolicy.TABLE_NAME, null, values);
		}
		
		return result;
	}
	
	public void deleteData()
	{
		dbHelper.getReadableDatabase().delete(DBLocalIssuePolicy.TABLE_NAME, null, null);
	}



}
