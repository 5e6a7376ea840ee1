package it.galvenex.MondadoriEDU.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

/**
 * Data access for the pagetext table, which holds text notes placed on issue pages. Rows with
 * userid '' are public. A status of "D" hides a row from the listing queries, and any status other
 * than "S" is picked up by getSyncPageText.
 */
public class DBPageTextService {

	private static DBPageTextService _instance	= null;
	private DatabaseHelper dbHelper;

    /**
     * Lazy singleton without synchronization. The first call fetches the shared DatabaseHelper
     * through SignalCenter and makes sure the table exists, so later calls skip both steps.
     */
    public static DBPageTextService getInstance() {
		if ( _instance == null ) {
			_instance = new DBPageTextService();
	        _instance.dbHelper = (DatabaseHelper) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_LOCALDB_GET_DBHELPER, null));
	        _instance.checkTable();
		}
    	return _instance;
    }
    

	/****  METHODS FOR CLASS DBPageText *****/

	public void checkTable() {
		// A freshly created table already has line_height, so it goes straight to version 1, while
		// an existing table is upgraded first. Either way the preference ends at 1, so the upgrade
		// runs at most once.
		if ( !this.dbHelper.checkTable("pagetext") ) {
			// Gets the data repository in write mode
			SQLiteDatabase db = this.dbHelper.getWritableDatabase();
			db.execSQL("CREATE TABLE pagetext (_id INTEGER PRIMARY KEY  NOT NULL ,idserver INTEGER DEFAULT (NULL) ,idissue VARCHAR(16) NOT NULL ,page INTEGER NOT NULL ,text VARCHAR,position_x REAL,position_y REAL,size_x REAL,size_y REAL,text_color INT,font_size INT,line_height INT,status VARCHAR(1),lastupdate INTEGER,userid VARCHAR DEFAULT (''),creationtime INTEGER);");
			db = null;			
		}
		else {
			int oldVersion = MondadoriHelpers.getPreferenceInt("table_version_pagetext");
			if ( oldVersion < 1 ) this.upgradeTable(oldVersion);
		}
		MondadoriHelpers.setPreferenceInt("table_version_pagetext", 1);
	}

	/**
	 * Only oldVersion -1 adds line_height; any other value below 1 just logs. A failed ALTER is
	 * logged and swallowed, and checkTable still records version 1 afterwards, so the ALTER is not
	 * attempted again.
	 */
	private void upgradeTable(int oldVersion) {
		Log.i("MEBOOK", "Upgrading table pagetext from version "+oldVersion+" to version 1");
		SQLiteDatabase db;
		String sql;

		switch ( oldVersion ) {

		// No version was set: add the line height column
		case -1:
			try {
				sql = "ALTER TABLE pagetext ADD COLUMN line_height INTEGER DEFAULT 0;";
				db = this.dbHelper.getWritableDatabase();
				db.execSQL(sql);
				db = null;
			}
			catch (Exception e) {
				Log.e("MEBOOK", e.getMessage(), e);
			}
			break;

		default:
			break;

		}
	}


	/**
	 * Fetch the DBPageText specified by Id and return a POJO
	 * @param _id
	 * @return POJO DBPageText with data fetched from DB
	 */
	public DBPageText getPageText(int _id) {
		DBPageText pagetext = null;

		SQLiteDatabase db = this.dbHelper.getReadableDatabase();

		Cursor cursor = db.query(
		    "pagetext",             // The table to query
		    DBPageText.COLUMNS,     // The columns to return
		    "_id = ?",              // The columns for the WHERE clause
		    new String[] { String.valueOf(_id) },	// The values for the WHERE clause
		    null,                   // don't group the rows
		    null,                   // don't filter by row groups
		    null               		// The sort order
		);

		// Returns null when no row has this primary key, otherwise that single row.
		if ( cursor.getCount() != 0 ) pagetext = new DBPageText(cursor, 0);
		cursor.close();

		return pagetext;
	}

	/**
	 * Save the DBPageText passed as POJO to the DB
	 * @param pagetext
	 * @return row id (auto-increment) set in DB
	 */
	public Long setPageText(DBPageText pagetext, double normalizedPositionX, double normalizedPositionY, double normalizedSizeX, double normalizedSizeY) {

		// Create a new map of values, where column names are the keys
		ContentValues values = new ContentValues();
		// A null id is still put. Inserting NULL into the INTEGER PRIMARY KEY lets SQLite assign
		// the next rowid.
		values.put("_id", pagetext.id); // Integer
		values.put("idissue", pagetext.idIssue);
		values.put("text", pagetext.text);
		// The four geometry values come from the arguments, not from fields of pagetext.
		values.put("position_x", normalizedPositionX); // double
		values.put("position_y", normalizedPositionY); // double
		values.put("size_x", normalizedSizeX); // double
		values.put("size_y", normalizedSizeY); // double
		values.put("text_color", pagetext.textColor); // int
		values.put("font_size", pagetext.fontSize); // int
		values.put("line_height", pagetext.lineHeight); // int
		values.put("page", pagetext.page); // int
		values.put("creationtime", pagetext.creationtime);

		// Null fields are left out. An update then keeps the stored value, and an insert takes the
		// column default: userid '' makes the note public, and idserver stays NULL. A status left
		// NULL is later excluded by every status != ? filter.
		if (pagetext.userId != null) values.put("userid", pagetext.userId);
		if (pagetext.lastUpdate != null) values.put("lastupdate", pagetext.lastUpdate);
		if (pagetext.idServer != null) values.put("idserver", pagetext.idServer);
		if (pagetext.status != null) values.put("status", pagetext.status);

		long newRowId = 0;
		// With an id, the row is updated and that id is returned even if no row matched. Without
		// one, insert returns the new rowid, or -1 if the insert fails.
		if ( pagetext.id != null ) { // if PageText already exist, update
			updatePageText(pagetext.id, values);
			newRowId = pagetext.id;
		}
		else {
			SQLiteDatabase db = this.dbHelper.getWritableDatabase();
			newRowId = db.insert(
					"pagetext",
					null,
			        values);

			db = null;
		}

		return newRowId;
	}

	/**
	 * Update the PageText with _id, update values passed as ContentValues
	 * @param _id
	 * @param pagetext
	 * @return int with number of updated rows
	 */
	public int updatePageText(Integer _id, ContentValues pagetext) {

		SQLiteDatabase db = this.dbHelper.getWritableDatabase();

		// Which row to update, based on the ID
		String selection = "_id= ?";
		String[] selectionArgs = { String.valueOf(_id) };

		int rowsAffected = db.update(
					"pagetext",
					pagetext,
					selection,
					selectionArgs);

		db = null;

		return rowsAffected;
	}

	/**
	 * Fetch all pagetext from current issue and user
	 * @param idIssue
	 * @return Cursor with data
	 */

	public Cursor getAllPageTextByIssue(String idIssue, String userId) {
		Cursor cursor;

		// A null or empty user reads the public notes instead of the user's own.
		if (userId == null || "".equals(userId) ) {
			cursor = getAllPublicPageTextByIssue(idIssue);
		} else {
			SQLiteDatabase db = this.dbHelper.getReadableDatabase();

			// Rows with status "D" are hidden. So are rows whose status is NULL, since an SQL
			// comparison with NULL is never true. Results are ordered by page, then by text.
			String selection = "idissue = ?  AND userid = ? AND status != ?";
			cursor = db.query(
			    "pagetext",             // The table to query
			    DBPageText.COLUMNS,     // The columns to return
			    selection,              // The columns for the WHERE clause
			    new String[] {idIssue, userId, "D"},// The values for the WHERE clause
			    null,                   // don't group the rows
			    null,                   // don't filter by row groups
			    "page,text"             // The sort order
			);
		}

		// The caller owns the returned cursor and has to close it.
		return cursor;
	}

	public Cursor getAllPublicPageTextByIssue(String idIssue) {
		Cursor cursor;
		SQLiteDatabase db = this.dbHelper.getReadableDatabase();

		String selection = "idissue = ? AND userid = '' AND status != ?";
		cursor = db.query(
		    "pagetext",             // The table to query
		    DBPageText.COLUMNS,     // The columns to return
		    selection,              // The columns for the WHERE clause
		    new String[] {idIssue, "D"},// The values for the WHERE clause
		    null,                   // don't group the rows
		    null,                   // don't filter by row groups
		    "page,text"             // The sort order
		);

		return cursor;
	}

	/**
	 * Fetch all pagetext from current issue, current page, and user
	 * @param idIssue
	 * @return Cursor with data
	 */
	public Cursor getPageTextByIssue(String idIssue, String userId, int page) {
		Cursor cursor;

		if (userId == null || "".equals(userId) ) {
			cursor = getPublicPageTextByIssue(idIssue, page);
		} else {
			SQLiteDatabase db = this.dbHelper.getReadableDatabase();

			String selection = "idissue = ?  AND userid = ? AND page = ? AND status != ?";
			cursor = db.query(
			    "pagetext",             // The table to query
			    DBPageText.COLUMNS,     // The columns to return
			    selection,              // The columns for the WHERE clause
			    new String[] {idIssue, userId, String.valueOf(page), "D"},// The values for the WHERE clause
			    null,                   // don't group the rows
			    null,                   // don't filter by row groups
			    null // The sort order
			);
		}

		return cursor;
	}

	public Cursor getPageTextByCreationTime(String idIssue, String userId, int page, long creationtime) {
		Cursor cursor;
		// With no user this falls back to all public notes on the page and ignores creationtime.
		if (userId == null || "".equals(userId) ) {
			cursor = getPublicPageTextByIssue(idIssue, page);
		} else {
			SQLiteDatabase db = this.dbHelper.getReadableDatabase();

			String selection = "idissue = ?  AND userid = ? AND page = ? AND creationtime = ? AND status != ?";
			cursor = db.query(
			    "pagetext",             // The table to query
			    DBPageText.COLUMNS,     // The columns to return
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
	public Cursor getPageTextByIdserver(long idServer) {
		Cursor cursor;
		SQLiteDatabase db = this.dbHelper.getReadableDatabase();

		String selection = "idserver = ?";
		cursor = db.query(
		    "pagetext",             // The table to query
		    DBPageText.COLUMNS,     // The columns to return
		    selection,              // The columns for the WHERE clause
		    new String[] {String.valueOf(idServer)},// The values for the WHERE clause
		    null,                   // don't group the rows
		    null,                   // don't filter by row groups
		    null // The sort order
		);

		return cursor;
	}

	public Cursor getPublicPageTextByIssue(String idIssue, int page) {
		Cursor cursor;
		SQLiteDatabase db = this.dbHelper.getReadableDatabase();

		String selection = "idissue = ? AND userid = '' AND page = ? AND status != ?";
		cursor = db.query(
		    "pagetext",             // The table to query
		    DBPageText.COLUMNS,     // The columns to return
		    selection,              // The columns for the WHERE clause
		    new String[] {idIssue, String.valueOf(page), "D"},// The values for the WHERE clause
		    null,                   // don't group the rows
		    null,                   // don't filter by row groups
		    null // The sort order
		);

		return cursor;
	}


	/**
	 * Change the status field db for a text note with _id
	 * @param _id
	 * @param status
	 * @return int with number of updated rows
	 */
	public int changePageTextStatus(Integer _id, String status) {
		// Every status change also stamps lastupdate with the current time in milliseconds.
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("status", status); // String
		values.put("lastupdate", MondadoriHelpers.getTimestampMillis());

		// Which row to update, based on the ID
		String selection = "_id= ?";
		String[] selectionArgs = { String.valueOf(_id) };

		int rowsAffected = db.update(
					"pagetext",
					values,
					selection,
					selectionArgs);

		db = null;

		return rowsAffected;
	}

	/**
	 * Delete a pagetext with idserver
	 * @param idServer
	 */

	public void deletePageTextWithIdServer(Long idServer) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();

		// Define 'where' part of query.
		String selection = "idserver = ?";
		// Specify arguments in placeholder order.
		String[] selectionArgs = { String.valueOf(idServer) };
		// Issue SQL statement.
		db.delete("pagetext", selection, selectionArgs);

		db = null;
	}

	/**
	 * Delete a pagetext with _id
	 * @param _id
	 */
	public void deletePageText(Integer _id) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();

		// Define 'where' part of query.
		String selection = "_id = ?";
		// Specify arguments in placeholder order.
		String[] selectionArgs = { String.valueOf(_id) };
		// Issue SQL statement.
		db.delete("pagetext", selection, selectionArgs);

		db = null;
	}

	/**
	 * Delete all unsynched pagetext from idIssue, user and status N (New data to be sent to server).
	 * @param idIssue
	 * @param userId
	 */
	public void deleteIssueUnsynchronizedPageTexts(String idIssue, String userId) {
		// Removes only this user's rows with status "N"; rows with any other status stay. The
		// selection arguments are bound as strings, so idIssue and userId must not be null.
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();

		// Define 'where' part of query.
		String selection = "idissue = ? AND status = ? AND userid = ?";
		// Specify arguments in placeholder order.
		String[] selectionArgs = { idIssue, "N", userId };
		// Issue SQL statement.
		db.delete("pagetext", selection, selectionArgs);

	}

	/**
	 * Delete all pagetext from idIssue and user; a null user deletes the public ones
	 * @param idIssue
	 */
	public void deleteAllIssuePageTexts(String idIssue, String userId) {
		// A null user deletes only public rows. An empty string takes the second branch, compares
		// userid = '', and removes the same rows.
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();

		// Define 'where' part of query.
		if (userId == null) {
			String selection = "idissue = ? AND userid = ''";
			// Specify arguments in placeholder order.
			String[] selectionArgs = { idIssue };
			// Issue SQL statement.
			db.delete("pagetext", selection, selectionArgs);
		} else {
			String selection = "idissue = ? AND userid = ?";
			// Specify arguments in placeholder order.
			String[] selectionArgs = { idIssue, userId };
			// Issue SQL statement.
			db.delete("pagetext", selection, selectionArgs);
		}
		db = null;
	}

	/**
	 * Change the status field in db for all the notes in the idIssue with user id
	 * @param idIssue
	 * @param status
	 * @return int with number of updated rows
	 */
	public int changeAllPageTextStatus(String idIssue, String status, String userId) {
		// There is no public fallback here: the user is compared directly, and rows of every
		// status, including "D", are changed.
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("status", status); // String
		values.put("lastupdate", MondadoriHelpers.getTimestampMillis());

		// Which rows to update, based on issue and user
		String selection = "idissue= ? AND userid = ?";
		String[] selectionArgs = { idIssue, userId };

		int rowsAffected = db.update(
					"pagetext",
					values,
					selection,
					selectionArgs);

		db = null;

		return rowsAffected;
	}

	/**
	 * Delete all pagetext from current issue
	 * @param idIssue
	 */
	public void deleteAllIssuePageText(String idIssue) {
		// Removes every note of the issue, for all users and all statuses.
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();

		// Define 'where' part of query.
		String selection = "idissue = ?";
		// Specify arguments in placeholder order.
		String[] selectionArgs = { idIssue };
		// Issue SQL statement.
		db.delete("pagetext", selection, selectionArgs);

		db = null;
	}

	/**
	 * Fetch all pagetext from current issue with status != S (not yet synched with server) and user
	 * @param idIssue
	 * @return array of DBPageText, or null if none found
	 */
	public DBPageText[] getSyncPageText(String idIssue, String userId) {// User must be setted
		DBPageText[] pageTexts = null;
		Cursor cursor = null;

		// Without a user nothing is read and null is returned.
		if (userId != null && !"".equals(userId) ) {

			SQLiteDatabase db = this.dbHelper.getReadableDatabase();

			// Every status other than "S" is returned, so both "N" and "D" rows are included; NULL
			// statuses are not.
			String selection = "idissue = ? " + " AND userid = ? AND status != ?";

			cursor = db.query(
			    "pagetext",             // The table to query
			    DBPageText.COLUMNS,     // The columns to return
			    selection,              // The columns for the WHERE clause
			    new String[] {idIssue, userId, "S" },// The values for the WHERE clause
			    null,                   // don't group the rows
			    null,                   // don't filter by row groups
			    null // The sort order
			);

			// An empty result yields null rather than an empty array.
			if ( cursor.getCount() != 0 ) {
				pageTexts = new DBPageText[cursor.getCount()];
				for (int i = 0; i < pageTexts.length ; i++) {
					pageTexts[i] = new DBPageText(cursor, i);
				}
			}
			cursor.close();
			cursor = null;

		}

		return pageTexts;
	}

	/* End methods for DBPageText */

}
