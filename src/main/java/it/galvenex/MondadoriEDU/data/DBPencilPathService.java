package it.galvenex.MondadoriEDU.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

/**
 * Data access for the pencilpath table, built like the page-text service. Rows with userid '' are
 * public, status "D" hides a row from the listings, and any status other than "S" is picked up by
 * getSyncPencilPath.
 */
public class DBPencilPathService {

	private static DBPencilPathService _instance	= null;
	private DatabaseHelper dbHelper;

    /**
     * Lazy singleton without synchronization. The first call fetches the shared DatabaseHelper and
     * makes sure the table exists.
     */
    public static DBPencilPathService getInstance() {
		if ( _instance == null ) {
			_instance = new DBPencilPathService();
	        _instance.dbHelper = (DatabaseHelper) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_LOCALDB_GET_DBHELPER, null));
	        _instance.checkTable();
		}
    	return _instance;
    }
    

	/****  METHODS FOR CLASS DBPencilPath *****/

	public void checkTable() {
		// Only creates the table when it is missing. Unlike the page-text table, no version
		// preference is read or written here.
		if ( !this.dbHelper.checkTable(DBPencilPath.TABLE_NAME) ) {
			// Gets the data repository in write mode
			SQLiteDatabase db = this.dbHelper.getWritableDatabase();
			db.execSQL(DBPencilPath.CREATE_TABLE);
			db = null;			
		}
	}


	/**
	 * Fetch the DBPencilPath specified by Id and return a POJO
	 * @param _id
	 * @return POJO DBPencilPath with data fetched from DB
	 */
	public DBPencilPath getPencilPath(int _id) {
		DBPencilPath pencilpath = null;

		SQLiteDatabase db = this.dbHelper.getReadableDatabase();

		Cursor cursor = db.query(
		    DBPencilPath.TABLE_NAME,  // The table to query
		    DBPencilPath.COLUMNS,     // The columns to return
		    DBPencilPath._ID + " = ?",// The columns for the WHERE clause
		    new String[] { String.valueOf(_id) },	// The values for the WHERE clause
		    null,                   // don't group the rows
		    null,                   // don't filter by row groups
		    null               		// The sort order
		);

		// Returns null when no row has this primary key.
		if ( cursor.getCount() != 0 ) pencilpath = new DBPencilPath(cursor, 0);
		cursor.close();

		return pencilpath;
	}

	/**
	 * Save the DBPencilPath passed as POJO to the DB
	 * @param pencilpath
	 * @return row id (auto-increment) set in DB
	 */
	public Long setPencilPath(DBPencilPath pencilpath) {

		// Create a new map of values, where column names are the keys
		ContentValues values = new ContentValues();
		// A null id is still put, so on insert SQLite assigns the next rowid to the INTEGER
		// PRIMARY KEY.
		values.put(DBPencilPath._ID, pencilpath.id); // Integer
		values.put(DBPencilPath.COLUMN_NAME_IDISSUE, pencilpath.idIssue); // String
		values.put(DBPencilPath.COLUMN_NAME_PAGE, pencilpath.page); // int
		values.put(DBPencilPath.COLUMN_NAME_POINTS, pencilpath.points); // String
		values.put(DBPencilPath.COLUMN_NAME_COLOR, pencilpath.color); // int
		values.put(DBPencilPath.COLUMN_NAME_CREATIONTIME, pencilpath.creationtime); // String
		
		// Null fields are left out, so an update keeps the stored value and an insert takes the
		// column default.
		if (pencilpath.userId != null) values.put(DBPencilPath.COLUMN_NAME_USERID, pencilpath.userId); // String
		if (pencilpath.lastUpdate != null) values.put(DBPencilPath.COLUMN_NAME_LASTUPDATE, pencilpath.lastUpdate); // String
		if (pencilpath.idServer != null) values.put(DBPencilPath.COLUMN_NAME_IDSERVER, pencilpath.idServer); // String
		if (pencilpath.status != null) values.put(DBPencilPath.COLUMN_NAME_STATUS, pencilpath.status); // String

		
		long newRowId = 0;
		// With an id, that id is returned even when the update matched no row. Without one, insert
		// returns the new rowid, or -1 if the insert fails.
		if ( pencilpath.id != null ) { // if pencilpathId already exist, update
			updatePencilPath(pencilpath.id, values);
			newRowId = pencilpath.id;
		}
		else {
			SQLiteDatabase db = this.dbHelper.getWritableDatabase();
			newRowId = db.insert(
					DBPencilPath.TABLE_NAME,
					null,
			        values);

			db = null;
		}

		return newRowId;
	}
	
	/**
	 * Update the PencilPath with _id, update values passed as ContentValues
	 * @param _id
	 * @param pencilpath
	 * @return int with number of updated rows
	 */
	public int updatePencilPath(Integer _id, ContentValues pencilpath) {

		SQLiteDatabase db = this.dbHelper.getWritableDatabase();

		// Which row to update, based on the ID
		String selection = DBPencilPath._ID + "= ?";
		String[] selectionArgs = { String.valueOf(_id) };

		int rowsAffected = db.update(
					DBPencilPath.TABLE_NAME,
					pencilpath,
					selection,
					selectionArgs);

		db = null;

		return rowsAffected;
	}

	/**
	 * Fetch all pencilpath from current issue and user
	 * @param idIssue
	 * @return Cursor with data
	 */
	
	public Cursor getAllPencilPathByIssue(String idIssue, String userId) {
		Cursor cursor;

		// A null or empty user reads the public paths instead of the user's own.
		if (userId == null || "".equals(userId) ) {
			cursor = getAllPublicPencilPathByIssue(idIssue);
		} else {
			SQLiteDatabase db = this.dbHelper.getReadableDatabase();

			// Rows with status "D" or a NULL status are hidden. Results are ordered by page only,
			// so rows within one page come in no defined order.
			String selection = DBPencilPath.COLUMN_NAME_IDISSUE + " = ?  AND "+DBPencilPath.COLUMN_NAME_USERID+" = ? AND "+DBPencilPath.COLUMN_NAME_STATUS+" != ?";
			cursor = db.query(
			    DBPencilPath.TABLE_NAME,  // The table to query
			    DBPencilPath.COLUMNS,     // The columns to return
			    selection,              // The columns for the WHERE clause
			    new String[] {idIssue, userId, "D"},// The values for the WHERE clause
			    null,                   // don't group the rows
			    null,                   // don't filter by row groups
			    DBPencilPath.COLUMN_NAME_PAGE // The sort order
			);
		}

		// The caller owns the returned cursor and has to close it.
		return cursor;
	}

	public Cursor getAllPublicPencilPathByIssue(String idIssue) {
		Cursor cursor;
		SQLiteDatabase db = this.dbHelper.getReadableDatabase();

		String selection = DBPencilPath.COLUMN_NAME_IDISSUE + " = ? AND "+DBPencilPath.COLUMN_NAME_USERID+" = '' AND "+DBPencilPath.COLUMN_NAME_STATUS+" != ?";
		cursor = db.query(
		    DBPencilPath.TABLE_NAME,  // The table to query
		    DBPencilPath.COLUMNS,     // The columns to return
		    selection,              // The columns for the WHERE clause
		    new String[] {idIssue, "D"},// The values for the WHERE clause
		    null,                   // don't group the rows
		    null,                   // don't filter by row groups
		    DBPencilPath.COLUMN_NAME_PAGE // The sort order
		);

		return cursor;
	}

	/**
	 * Fetch all pencilpath from current issue, current page, and user
	 * @param idIssue
	 * @return Cursor with data
	 */
	public Cursor getPencilPathByIssue(String idIssue, String userId, int page) {
		Cursor cursor;

		if (userId == null || "".equals(userId) ) {
			cursor = getPublicPencilPathByIssue(idIssue, page);
		} else {
			SQLiteDatabase db = this.dbHelper.getReadableDatabase();

			String selection = DBPencilPath.COLUMN_NAME_IDISSUE + " = ?  AND "+DBPencilPath.COLUMN_NAME_USERID+" = ? AND "+DBPencilPath.COLUMN_NAME_PAGE+" = ? AND "+DBPencilPath.COLUMN_NAME_STATUS+" != ?";
			cursor = db.query(
			    DBPencilPath.TABLE_NAME,  // The table to query
			    DBPencilPath.COLUMNS,     // The columns to return
			    selection,              // The columns for the WHERE clause
			    new String[] {idIssue, userId, String.valueOf(page), "D"},// The values for the WHERE clause
			    null,                   // don't group the rows
			    null,                   // don't filter by row groups
			    null // The sort order
			);
		}

		return cursor;
	}
	
	public Cursor getPencilPathByCreationTime(String idIssue, String userId, int page, long creationtime) {
		Cursor cursor;
		// With no user this falls back to all public paths on the page and ignores creationtime.
		if (userId == null || "".equals(userId) ) {
			cursor = getPublicPencilPathByIssue(idIssue, page);
		} else {
			SQLiteDatabase db = this.dbHelper.getReadableDatabase();

			String selection = DBPencilPath.COLUMN_NAME_IDISSUE + " = ?  AND "+DBPencilPath.COLUMN_NAME_USERID+" = ? AND "+DBPencilPath.COLUMN_NAME_PAGE+" = ? AND "+DBPencilPath.COLUMN_NAME_CREATIONTIME+" = ? AND "+DBPencilPath.COLUMN_NAME_STATUS+" != ?";
			cursor = db.query(
			    DBPencilPath.TABLE_NAME,  // The table to query
			    DBPencilPath.COLUMNS,     // The columns to return
			    selection,              // The columns for the WHERE clause
			    new String[] {idIssue, userId, String.valueOf(page), String.valueOf(creationtime), "D"},// The values for the WHERE clause
			    null,                   // don't group the rows
			    null,                   // don't filter by row groups
			    null // The sort order
			);
		}

		return cursor;
	}

	/**
	 * Matches rows of any user and any status, including "D" rows.
	 */
	public Cursor getPencilPathByIdserver(long idServer) {
		Cursor cursor;
		SQLiteDatabase db = this.dbHelper.getReadableDatabase();

		String selection = DBPencilPath.COLUMN_NAME_IDSERVER + " = ?";
		cursor = db.query(
		    DBPencilPath.TABLE_NAME,  // The table to query
		    DBPencilPath.COLUMNS,     // The columns to return
		    selection,              // The columns for the WHERE clause
		    new String[] {String.valueOf(idServer)},// The values for the WHERE clause
		    null,                   // don't group the rows
		    null,                   // don't filter by row groups
		    null // The sort order
		);

		return cursor;
	}

	public Cursor getPublicPencilPathByIssue(String idIssue, int page) {
		Cursor cursor;
		SQLiteDatabase db = this.dbHelper.getReadableDatabase();

		String selection = DBPencilPath.COLUMN_NAME_IDISSUE + " = ? AND "+DBPencilPath.COLUMN_NAME_USERID+" = '' AND "+DBPencilPath.COLUMN_NAME_PAGE+" = ? AND "+DBPencilPath.COLUMN_NAME_STATUS+" != ?";
		cursor = db.query(
		    DBPencilPath.TABLE_NAME,  // The table to query
		    DBPencilPath.COLUMNS,     // The columns to return
		    selection,              // The columns for the WHERE clause
		    new String[] {idIssue, String.valueOf(page), "D"},// The values for the WHERE clause
		    null,                   // don't group the rows
		    null,                   // don't filter by row groups
		    null // The sort order
		);

		return cursor;
	}
	

	/**
	 * Change the status field db for a pencil path with _id
	 * @param _id
	 * @param status
	 * @return int with number of updated rows
	 */
	public int changePencilPathStatus(Integer _id, String status) {
		// Every status change also stamps lastupdate with the current time in milliseconds.
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(DBPencilPath.COLUMN_NAME_STATUS, status); // String
		values.put(DBPencilPath.COLUMN_NAME_LASTUPDATE, MondadoriHelpers.getTimestampMillis());

		// Which row to update, based on the ID
		String selection = DBPencilPath._ID + "= ?";
		String[] selectionArgs = { String.valueOf(_id) };

		int rowsAffected = db.update(
					DBPencilPath.TABLE_NAME,
					values,
					selection,
					selectionArgs);

		db = null;

		return rowsAffected;
	}

	
	/**
	 * Delete a pencilpath with idserver
	 * @param idServer
	 */
	
	public void deletePencilPathWithIdServer(Long idServer) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();

		// Define 'where' part of query.
		String selection = DBPencilPath.COLUMN_NAME_IDSERVER + " = ?";
		// Specify arguments in placeholder order.
		String[] selectionArgs = { String.valueOf(idServer) };
		// Issue SQL statement.
		db.delete(DBPencilPath.TABLE_NAME, selection, selectionArgs);

		db = null;
	}

	/**
	 * Delete a pencilpath with _id
	 * @param _id
	 */
	public void deletePencilPath(Integer _id) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();

		// Define 'where' part of query.
		String selection = DBPencilPath._ID + " = ?";
		// Specify arguments in placeholder order.
		String[] selectionArgs = { String.valueOf(_id) };
		// Issue SQL statement.
		db.delete(DBPencilPath.TABLE_NAME, selection, selectionArgs);

		db = null;
	}

	/**
	 * Delete all unsynched pencilpath from idIssue, user and status N (New data to be sent to server).
	 * @param idIssue
	 * @param userId
	 */
	public void deleteIssueUnsynchronizedPencilPaths(String idIssue, String userId) {
		// Removes only this user's rows with status "N". idIssue and userId are bound as string
		// arguments and must not be null.
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();

		// Define 'where' part of query.
		String selection = DBPencilPath.COLUMN_NAME_IDISSUE + " = ? AND " + DBPencilPath.COLUMN_NAME_STATUS + " = ? AND " + DBPencilPath.COLUMN_NAME_USERID + " = ?";
		// Specify arguments in placeholder order.
		String[] selectionArgs = { idIssue, "N", userId };
		// Issue SQL statement.
		db.delete(DBPencilPath.TABLE_NAME, selection, selectionArgs);

	}

	/**
	 * Delete all pencilpath from idIssue and user; a null user deletes the public ones
	 * @param idIssue
	 */
	public void deleteAllIssuePencilPaths(String idIssue, String userId) {
		// A null user deletes only public rows. An empty string takes the second branch and
		// removes the same rows.
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();

		// Define 'where' part of query.
		if (userId == null) {
			String selection = DBPencilPath.COLUMN_NAME_IDISSUE + " = ? AND " + DBPencilPath.COLUMN_NAME_USERID +" = ''";
			// Specify arguments in placeholder order.
			String[] selectionArgs = { idIssue };
			// Issue SQL statement.
			db.delete(DBPencilPath.TABLE_NAME, selection, selectionArgs);
		} else {
			String selection = DBPencilPath.COLUMN_NAME_IDISSUE + " = ? AND " + DBPencilPath.COLUMN_NAME_USERID +" = ?";
			// Specify arguments in placeholder order.
			String[] selectionArgs = { idIssue, userId };
			// Issue SQL statement.
			db.delete(DBPencilPath.TABLE_NAME, selection, selectionArgs);
		}
		db = null;
	}

	/**
	 * Change the status field in db for all the pencil paths in the idIssue with user id
	 * @param idIssue
	 * @param status
	 * @return int with number of updated rows
	 */
	public int changeAllPencilPathStatus(String idIssue, String status, String userId) {
		// There is no public fallback here: the user is compared directly, and rows of every
		// status are changed.
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(DBPencilPath.COLUMN_NAME_STATUS, status); // String
		values.put(DBPencilPath.COLUMN_NAME_LASTUPDATE, MondadoriHelpers.getTimestampMillis());

		// Which rows to update, based on issue and user
		String selection = DBPencilPath.COLUMN_NAME_IDISSUE + "= ? AND "+DBPencilPath.COLUMN_NAME_USERID+" = ?";
		String[] selectionArgs = { idIssue, userId };

		int rowsAffected = db.update(
					DBPencilPath.TABLE_NAME,
					values,
					selection,
					selectionArgs);

		db = null;

		return rowsAffected;
	}

	/**
	 * Delete all pencilpath from current issue
	 * @param idIssue
	 */
	public void deleteAllIssuePencilPath(String idIssue) {
		// Removes every path of the issue, for all users and all statuses.
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();

		// Define 'where' part of query.
		String selection = DBPencilPath.COLUMN_NAME_IDISSUE + " = ?";
		// Specify arguments in placeholder order.
		String[] selectionArgs = { idIssue };
		// Issue SQL statement.
		db.delete(DBPencilPath.TABLE_NAME, selection, selectionArgs);

		db = null;
	}

	/**
	 * Fetch all pencilpath from current issue with status != S (not yet synched with server) and user
	 * @param idIssue
	 * @return array of DBPencilPath, or null if none found
	 */
	public DBPencilPath[] getSyncPencilPath(String idIssue, String userId) {// User must be setted
		DBPencilPath[] pencilPaths = null;
		Cursor cursor = null;

		// Without a user nothing is read and null is returned.
		if (userId != null && !"".equals(userId) ) {

			SQLiteDatabase db = this.dbHelper.getReadableDatabase();

			// Every status other than "S" is returned, including "N" and "D" rows; NULL statuses
			// are not.
			String selection = DBPencilPath.COLUMN_NAME_IDISSUE + " = ? " + " AND "+DBPencilPath.COLUMN_NAME_USERID+" = ? AND "+DBPencilPath.COLUMN_NAME_STATUS+" != ?";

			cursor = db.query(
			    DBPencilPath.TABLE_NAME,  // The table to query
			    DBPencilPath.COLUMNS,     // The columns to return
			    selection,              // The columns for the WHERE clause
			    new String[] {idIssue, userId, "S" },// The values for the WHERE clause
			    null,                   // don't group the rows
			    null,                   // don't filter by row groups
			    null // The sort order
			);

			// An empty result yields null rather than an empty array.
			if ( cursor.getCount() != 0 ) {
				pencilPaths = new DBPencilPath[cursor.getCount()];
				for (int i = 0; i < pencilPaths.length ; i++) {
					pencilPaths[i] = new DBPencilPath(cursor, i);
				}
				cursor.close();
				cursor = null;
			}
			if ( cursor != null ) cursor.close();

		}

		return pencilPaths;
	}

	/* End methods for DBPencilPath */

}
