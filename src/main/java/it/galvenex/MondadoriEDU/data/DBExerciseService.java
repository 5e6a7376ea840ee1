/*
 * Singleton data access for the exercise table, built on the schema constants in DBExercise.
 * getInstance fetches the DatabaseHelper through a SignalCenter signal and creates the table if it
 * is absent. The other methods read, upsert and delete rows by id, issue and user.
 * getExercisesToSync reuses the per-issue cursor query to build an array of a user's exercises.
 */
package it.galvenex.MondadoriEDU.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

public class DBExerciseService {
	
	private static DBExerciseService _instance = null;
	private DatabaseHelper dbHelper;
	
	public static DBExerciseService getInstance() {
		if(_instance == null) {
			_instance = new DBExerciseService();		
			_instance.dbHelper = (DatabaseHelper)SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_LOCALDB_GET_DBHELPER, null));		
			_instance.checkTable();
		}
		return _instance;
	}
	
	/**
	 * The version preference is overwritten with TABLE_VERSION on every call; no existing stored
	 * version is read here.
	 */
	public void checkTable() {
		if(!dbHelper.checkTable(DBExercise.TABLE_NAME)) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.execSQL(DBExercise.CREATE_TABLE);
		}
		MondadoriHelpers.setPreferenceInt(DBExercise.TABLE_VERSION_PREF_KEY, DBExercise.TABLE_VERSION);		
	}	
	
	/**
	 * Returns null when no row has this id, and the cursor is closed before returning.
	 */
	public DBExercise getExercise(long id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor c = db.query(DBExercise.TABLE_NAME, DBExercise.COLUMNS, DBExercise._ID +" = ?", new String[]{String.valueOf(id)}, null, null, null);
		
		DBExercise newExercise = null;
		if(c.getCount() != 0) {
			newExercise= new DBExercise(c, 0);
			
		}
		c.close();
		return newExercise;
		
	}
	
	
	/**
	 * Upsert keyed on id. A non-null id updates that row and returns the id unchanged. A null id
	 * inserts with a null _id, so SQLite assigns the key, and returns the new rowid or -1 on
	 * failure. Every column is written, nulls included, so an update with a null field clears the
	 * stored value.
	 */
	public Long setExercise(DBExercise exercise) {
		long rowId;
		ContentValues values = new ContentValues();
		values.put(DBExercise._ID, exercise.id);
		values.put(DBExercise.COLUMN_NAME_IDISSUE, exercise.idIssue);
		values.put(DBExercise.COLUMN_NAME_USERID, exercise.userId);
		values.put(DBExercise.COLUMN_NAME_TITLE, exercise.title);
		values.put(DBExercise.COLUMN_NAME_DESCRIPTION, exercise.description);
		values.put(DBExercise.COLUMN_NAME_PAGES_LIST, exercise.pagesList);
		values.put(DBExercise.COLUMN_NAME_AUTHOR_FRIENDLYNAME, exercise.authorFriendlyName);
		values.put(DBExercise.COLUMN_NAME_SHARED_WITH, exercise.sharedWith);
		values.put(DBExercise.COLUMN_NAME_SHARED_WITH_FRIENDLYNAME, exercise.sharedWithFriendlyName);
		values.put(DBExercise.COLUMN_NAME_LASTUPDATE, exercise.lastUpdate);
		values.put(DBExercise.COLUMN_NAME_CREATIONTIME, exercise.creationtime);
		if(exercise.id != null) {
			this.updateExercise(exercise.id, values);
			rowId = exercise.id;
		}
		else {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			rowId = db.insert(DBExercise.TABLE_NAME, null, values);
		}	
		
		return rowId;
	}
	
	public int updateExercise(Long id, ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		return db.update(DBExercise.TABLE_NAME, values, DBExercise._ID + "= ?", new String[]{String.valueOf(id)});
	}
	
	/**
	 * Returns an open cursor ordered by creationtime, and the caller must close it.
	 */
	public Cursor getExercisesByIssue(String idIssue, String userId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();		
		String whereClause = DBExercise.COLUMN_NAME_IDISSUE + " = ? " + " AND " + DBExercise.COLUMN_NAME_USERID + " = ?";
			
		return db.query(DBExercise.TABLE_NAME, DBExercise.COLUMNS, whereClause, new String[]{idIssue, userId}, null, null, DBExercise.COLUMN_NAME_CREATIONTIME);
	}
	

	
	public void deleteExercise(Long id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		db.delete(DBExercise.TABLE_NAME, DBExercise._ID +" = ?", new String[]{String.valueOf(id)});
	}
	
	/**
	 * Removes the issue's exercises for every user, unlike the overload below, which is limited to
	 * one user.
	 */
	public void deleteAllIssueExercises(String idIssue) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		db.delete(DBExercise.TABLE_NAME, DBExercise.COLUMN_NAME_IDISSUE +" = ?", new String[]{idIssue});
	}
	
	public void deleteAllIssueExercises(String idIssue, String userId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		db.delete(DBExercise.TABLE_NAME, DBExercise.COLUMN_NAME_IDISSUE +" = ? AND " + DBExercise.COLUMN_NAME_USERID + " = ?", new String[]{idIssue, userId});
	}
	
	/**
	 * Returns null, not an empty array, when userId is null or empty or when the user has no
	 * exercises in the issue, so callers must check for null. Example: userId "" skips the query
	 * entirely and returns null.
	 */
	public DBExercise[] getExercisesToSync(String idIssue, String userId) {
		DBExercise[] exerciseList = null;
		if(userId != null && !"".equals(userId)) {
			Cursor c = getExercisesByIssue(idIssue, userId);
			if(c.getCount() != 0) {
				exerciseList = new DBExercise[c.getCount()];
				for(int i = 0; i < exerciseList.length; i++) {
					exerciseList[i] = new DBExercise(c, i);					
				}
			}
			c.close();
		}
		return exerciseList;
	}

}
