/*
 * Manages the shareuser table, which links a userid and idissue to shared users with a role, class
 * and enabled flag. getInstance builds one shared instance, gets the DatabaseHelper through a
 * SignalCenter signal and runs checkTable, which either creates the table from
 * DBShareUser.CREATE_TABLE or compares the stored schema version. Single-row and class lookups
 * close their cursors and return values, while the professor and student queries hand back open
 * cursors. Role filters compare against UserRole names, and the enabled flag is written and
 * matched as 1 or 0.
 */
package it.galvenex.MondadoriEDU.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.core.UserRole;

import java.util.ArrayList;
import java.util.List;

public class DBShareUserService {
	private static DBShareUserService _instance;
	private DatabaseHelper dbHelper;
	
	
	public static DBShareUserService getInstance() {
		if (_instance == null) {
			_instance = new DBShareUserService();
			_instance.dbHelper =  (DatabaseHelper) SignalCenter.getInstance().sendSignal(null, new Signal(
					R.string.SIGNAL_LOCALDB_GET_DBHELPER, null));
			_instance.checkTable();
		}
		
		return _instance;
	}
	
	/**
	 * The table is created on first run; otherwise upgradeTable runs only when the stored version
	 * is below DBShareUser.TABLE_VERSION. The current version is then stored in both cases.
	 */
	public void checkTable() {
		if (!dbHelper.checkTable(DBShareUser.TABLE_NAME)) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.execSQL(DBShareUser.CREATE_TABLE);
		} else {
			int tableVersion = MondadoriHelpers.getPreferenceInt(DBShareUser.TABLE_VERSION_PREF_KEY);
			if (tableVersion < DBShareUser.TABLE_VERSION) {
				this.upgradeTable(tableVersion);
			}
		}
		
		MondadoriHelpers.setPreferenceInt(DBShareUser.TABLE_VERSION_PREF_KEY, DBShareUser.TABLE_VERSION);
	}
	
	private void upgradeTable(int oldVersion) {
		//TODO: gestire aggiornamenti struttura
	}
	
	public DBShareUser getShareUser(int id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor cursor = db.query(
				DBShareUser.TABLE_NAME, 
				DBShareUser.COLUMNS, 
				DBShareUser._ID + " = ?", 
				new String[] {String.valueOf(id)}, 
				null, null, null);
		
		// Returns null when no row has this _id; otherwise the first row is read before the cursor
		// is closed.
		DBShareUser shareUser = cursor.getCount() == 0 ? null : new DBShareUser(cursor, 0);
		cursor.close();
		return shareUser;
	}
	
	public Long insertShareUser(DBShareUser shareUser) {
		ContentValues values = new ContentValues();
		values.put(DBShareUser._ID, shareUser.id);
		values.put(DBShareUser.COLUMN_NAME_USERID, shareUser.userId);
		values.put(DBShareUser.COLUMN_NAME_IDISSUE, shareUser.idIssue);
		values.put(DBShareUser.COLUMN_NAME_SHARE_USERNAME, shareUser.username);
		values.put(DBShareUser.COLUMN_NAME_SHARE_FRIENDLYNAME, shareUser.friendlyName);
		values.put(DBShareUser.COLUMN_NAME_SHARE_EMAIL, shareUser.email);
		values.put(DBShareUser.COLUMN_NAME_CLASSNAME, shareUser.className);
		values.put(DBShareUser.COLUMN_NAME_SHARE_ROLE, shareUser.role);
		// The boolean is bound as 1 or 0, which matches the == 1 test in the DBShareUser cursor
		// constructor.
		values.put(DBShareUser.COLUMN_NAME_ENABLED, shareUser.enabled);
		
		return dbHelper.getWritableDatabase().insert(
				DBShareUser.TABLE_NAME,
				null,
				values);
	}
	
	/**
	 * Returns the distinct, non-null class names for the user and issue, sorted by name: rows with
	 * classes 3B, 3A, 3A and none give [3A, 3B].
	 */
	public List<String> getUserClasses(String userId, String idIssue) {
		List<String> classes = new ArrayList<String>();
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		String where = DBShareUser.COLUMN_NAME_USERID + " = ? AND " + DBShareUser.COLUMN_NAME_IDISSUE + " = ? AND " + 
						DBShareUser.COLUMN_NAME_CLASSNAME + " IS NOT NULL";
		
		Cursor cursor = db.query(
				true, 
				DBShareUser.TABLE_NAME, 
				new String[] {DBShareUser.COLUMN_NAME_CLASSNAME}, 
				where, 
				new String[] {userId, idIssue}, 
				null, null, DBShareUser.COLUMN_NAME_CLASSNAME, null);
		
		for (int c = 0; c < cursor.getCount(); c++) {
			cursor.moveToPosition(c);
			classes.add(cursor.getString(cursor.getColumnIndex(DBShareUser.COLUMN_NAME_CLASSNAME)));
		}
		
		cursor.close();
		return classes;
	}
	
	/**
	 * Returns the open cursor, so the caller must close it; its rows are the user's shares for the
	 * issue whose role equals the string of UserRole.PROFESSOR, sorted by username.
	 */
	public Cursor getShareProfessor(String userId, String idIssue)
	{
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		String where = DBShareUser.COLUMN_NAME_USERID + " = ? AND " + DBShareUser.COLUMN_NAME_IDISSUE + " = ? AND " + DBShareUser.COLUMN_NAME_SHARE_ROLE + " = ?";
		
		return db.query(
				DBShareUser.TABLE_NAME, 
				DBShareUser.COLUMNS, 
				where, 
				new String[] {userId, idIssue, UserRole.PROFESSOR.toString()}, 
				null, null, DBShareUser.COLUMN_NAME_SHARE_USERNAME);
	}
	
	/**
	 * Works like getShareProfessor but also filters on class name and the student role; the caller
	 * closes the returned cursor.
	 */
	public Cursor getShareStudents(String userId, String idIssue, String className)
	{
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		String where = DBShareUser.COLUMN_NAME_USERID + " = ? AND " + DBShareUser.COLUMN_NAME_IDISSUE + " = ? AND " + DBShareUser.COLUMN_NAME_CLASSNAME + " = ? AND " + DBShareUser.COLUMN_NAME_SHARE_ROLE + " = ?";
		
		return db.query(
				DBShareUser.TABLE_NAME, 
				DBShareUser.COLUMNS, 
				where, 
				new String[] {userId, idIssue, className, UserRole.STUDENT.toString()}, 
				null, null, DBShareUser.COLUMN_NAME_SHARE_USERNAME);
	}
	
	public void deleteShareUsersByStatus(String userId, String idIssue, String shareRole, boolean enabled)
	{
		String where = DBShareUser.COLUMN_NAME_USERID + " = ? AND " + DBShareUser.COLUMN_NAME_IDISSUE + " = ? AND " + DBShareUser.COLUMN_NAME_ENABLED + " = ? AND " + DBShareUser.COLUMN_NAME_SHARE_ROLE + " = ? ";
		// The flag is passed as the text 1 or 0 because selection arguments are strings; the
		// column's INTEGER affinity makes SQLite compare them as numbers.
		String str_enabled;
		if(enabled)
			str_enabled = "1";
		else
			str_enabled = "0";
		dbHelper.getReadableDatabase().delete(DBShareUser.TABLE_NAME, where, new String[] {userId, idIssue, str_enabled, shareRole});
	}
	
	public void deleteIssueData(String idIssue)
	{
		String where = DBShareUser.COLUMN_NAME_IDISSUE + " = ? ";
		dbHelper.getReadableDatabase().delete(DBShareUser.TABLE_NAME, where, new String[] {idIssue});
	}
	
	/**
	 * Sets enabled on every row of the user, issue and role, and returns the number of rows
	 * changed. The text 1 or 0 is stored as an integer through the column's INTEGER affinity, so
	 * DBShareUser still reads true for 1.
	 */
	public int changeShareUsersStatus(String userId, String idIssue, String shareRole, boolean status)
	{
		String where = DBShareUser.COLUMN_NAME_USERID + " = ? AND " + DBShareUser.COLUMN_NAME_IDISSUE + " = ? AND " + DBShareUser.COLUMN_NAME_SHARE_ROLE + " = ? "  ;
		ContentValues values = new ContentValues();
		String str_enabled;
		if(status)
			str_enabled = "1";
		else
			str_enabled = "0";
		
		values.put(DBShareUser.COLUMN_NAME_ENABLED, str_enabled);
		return dbHelper.getWritableDatabase().update(DBShareUser.TABLE_NAME, values, where, new String[] {userId, idIssue, shareRole});
	}
	
}
