/*
 * Singleton that stores, looks up, updates and deletes pagenoteshare rows through a
 * DatabaseHelper, which it obtains by sending a signal through SignalCenter. getInstance wires in
 * the helper, makes sure the table exists, records its version, and then initializes the page note
 * service. A share points at its note by local id until the note has a server id, and by server id
 * after that. getPageNoteShares, deleteAllPageNoteShares and the issue-wide methods choose the key
 * the same way, and updateSharesPageNoteServerId copies a new server id onto existing shares.
 * Single lookups return a row or null; list queries return a cursor or an array; writes return row
 * counts or ids.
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

public class DBPageNoteShareService {
	
	
	private static DBPageNoteShareService _instance;
	private DatabaseHelper dbHelper;
	
	/**
	 * Builds the instance on the first call only. dbHelper must be assigned before checkTable
	 * runs, because checkTable uses it.
	 */
	public static DBPageNoteShareService getInstance() {
		
		if ( _instance == null ) {
			
			_instance = new DBPageNoteShareService();
			_instance.dbHelper = (DatabaseHelper) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_LOCALDB_GET_DBHELPER, null));
			_instance.checkTable();
			
			@SuppressWarnings("unused")
			DBPageNoteService tmp = DBPageNoteService.getInstance(); // this assures that the notes are created BEFORE the shares
		}
		
		return _instance;
	}
		
	/**
	 * Creates the table when it is missing. Otherwise it reads the stored version and calls
	 * upgradeTable if that number is lower: for example, stored 0 with TABLE_VERSION 1 gives
	 * upgradeTable(0). In both branches the current version is saved afterwards, so a freshly
	 * created table is recorded as version 1.
	 */
	public void checkTable() {
		
		if (! dbHelper.checkTable(DBPageNoteShare.TABLE_NAME)) {			
			
			dbHelper.getWritableDatabase().execSQL(DBPageNoteShare.CREATE_TABLE); 
			
		} else {
			
			int oldVersion = MondadoriHelpers.getPreferenceInt(DBPageNoteShare.TABLE_VERSION_PREF_KEY);
			
			if ( oldVersion < DBPageNoteShare.TABLE_VERSION ) {
				
				upgradeTable(oldVersion);
			}
		}
		
		MondadoriHelpers.setPreferenceInt(DBPageNoteShare.TABLE_VERSION_PREF_KEY, DBPageNoteShare.TABLE_VERSION);
			
	}
	
	@SuppressWarnings("unused")
	private void upgradeTable( int oldVersion ) {
		
	}
	
	
	/**
	 * Looks up a row by local _id and returns null when none matches. The cursor is closed on both
	 * paths.
	 */
	public DBPageNoteShare getPageNoteShare(int id) {
	
		Cursor c = dbHelper.getReadableDatabase().query(DBPageNoteShare.TABLE_NAME,  	// The table to query
				DBPageNoteShare.COLUMNS,               		// The columns to return
				DBPageNoteShare._ID + " = ?",                	// The columns for the WHERE clause
				new String[] {String.valueOf(id)},            	// The values for the WHERE clause
				null,                                     		// don't group the rows
				null,                                     		// don't filter by row groups
				null                                 			// The sort order
		);
		
		if (c.getCount() == 0) {
			c.close();
			return null;
		}
		
		DBPageNoteShare pageNoteShare = new DBPageNoteShare(c, 0);
		c.close();
		return pageNoteShare;
		
	}
	
	/**
	 * Matches idserver and userid together. If several rows match, only the first is returned; if
	 * none match, the result is null.
	 */
	public DBPageNoteShare getPageNoteShareByIdServer(long idServer,String userId) {
		
		Cursor c = dbHelper.getReadableDatabase().query(DBPageNoteShare.TABLE_NAME,  	// The table to query
				DBPageNoteShare.COLUMNS,               		// The columns to return
				DBPageNoteShare.COLUMN_NAME_IDSERVER + " = ? AND " + DBPageNoteShare.COLUMN_NAME_USERID + " = ?", // The columns for the WHERE clause
				new String[] {String.valueOf(idServer),userId},   // The values for the WHERE clause
				null,                                     		// don't group the rows
				null,                                     		// don't filter by row groups
				null                                 			// The sort order
		);
		
		if (c.getCount() == 0) {
			c.close();
			return null;
		}
		
		DBPageNoteShare pageNoteShare = new DBPageNoteShare(c, 0);
		c.close();
		return pageNoteShare;
		
	}
	
	/**
	 * Finds a share by creation time for one user, returning the first match or null.
	 */
	public DBPageNoteShare getPageNoteShareByCreationTime(String creationtime, String userId) {
		
		Cursor c = dbHelper.getReadableDatabase().query(DBPageNoteShare.TABLE_NAME,  	// The table to query
				DBPageNoteShare.COLUMNS,               		// The columns to return
				DBPageNoteShare.COLUMN_NAME_CREATIONTIME + " = ? AND " + DBPageNoteShare.COLUMN_NAME_USERID + " = ?", // The columns for the WHERE clause
				new String[] {creationtime,userId},   // The values for the WHERE clause
				null,                                     		// don't group the rows
				null,                                     		// don't filter by row groups
				null                                 			// The sort order
		);
		
		if (c.getCount() == 0) {
			c.close();
			return null;
		}
		
		DBPageNoteShare pageNoteShare = new DBPageNoteShare(c, 0);
		c.close();
		return pageNoteShare;
		
	}
	
	/**
	 * Inserts when id is null and otherwise updates the row with that id. lastUpdate, creationtime
	 * and status are written only when non-null, so an update keeps the stored values for those
	 * columns and an insert leaves them NULL.
	 */
	public Long setPageNoteShare(DBPageNoteShare pageNoteShare) {
		
		ContentValues values = new ContentValues();
		
		// On insert, a null id lets SQLite assign the next rowid to the INTEGER PRIMARY KEY.
		values.put(DBPageNoteShare._ID, 				pageNoteShare.id);
		values.put(DBPageNoteShare.COLUMN_NAME_IDSERVER,  		pageNoteShare.idServer);
		values.put(DBPageNoteShare.COLUMN_NAME_PAGENOTE_ID, 		pageNoteShare.pageNoteId);
		values.put(DBPageNoteShare.COLUMN_NAME_PAGENOTE_IDSERVER, 		pageNoteShare.pageNoteIdServer);
		values.put(DBPageNoteShare.COLUMN_NAME_SHARED_WITH, 		pageNoteShare.sharedWith);
		values.put(DBPageNoteShare.COLUMN_NAME_USERID,  			pageNoteShare.userid);
		
		if ( pageNoteShare.lastUpdate != null) {
			
			values.put(DBPageNoteShare.COLUMN_NAME_LASTUPDATE, pageNoteShare.lastUpdate);		
		}
		if ( pageNoteShare.creationtime != null) {
			
			values.put(DBPageNoteShare.COLUMN_NAME_CREATIONTIME, pageNoteShare.creationtime);		
		}
		if ( pageNoteShare.status != null) {
			
			values.put(DBPageNoteShare.COLUMN_NAME_STATUS, pageNoteShare.status);		
		}
		
		if ( pageNoteShare.id != null ) {
			
			updatePageNoteShare(pageNoteShare.id, values);
			
			// The id is returned whether or not the update matched a row.
			return (long) pageNoteShare.id;
		}
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// Returns the new row id, or -1 if the insert fails.
		return db.insert(DBPageNoteShare.TABLE_NAME, null, values);
	}
	
	/**
	 * Writes the given values to the row with this _id and returns the number of rows changed,
	 * which is 0 or 1 because _id is the primary key.
	 */
	public int updatePageNoteShare(Integer id, ContentValues values) {
		
		return dbHelper.getWritableDatabase().update(
				DBPageNoteShare.TABLE_NAME,
				values,
				DBPageNoteShare._ID+ "= ?",
				new String[] { String.valueOf(id) });
		
	}
	
	/**
	 * Uses the local note id when the note has no server id and the server id otherwise. For
	 * example, a note with id 7 and idServer "" matches shares whose pagenoteid is 7. Rows are
	 * limited to the note's user and sorted by creationtime, and the caller must close the
	 * returned cursor.
	 */
	public Cursor getPageNoteShares(DBPageNote pageNote) {
		
		String paramValue;
		String clause;
		
		if ( pageNote.idServer == null || "".equals(pageNote.idServer) ) {
			
			paramValue = String.valueOf( pageNote.id );
			clause = DBPageNoteShare.COLUMN_NAME_PAGENOTE_ID+" = ?  AND "+DBPageNoteShare.COLUMN_NAME_USERID+" = ?";
			
		} else {
			
			paramValue = pageNote.idServer;
			clause = DBPageNoteShare.COLUMN_NAME_PAGENOTE_IDSERVER+" = ?  AND "+DBPageNoteShare.COLUMN_NAME_USERID+" = ?";
		}
		
		return dbHelper.getReadableDatabase().query(
		    DBPageNoteShare.TABLE_NAME, 		// The table to query
		    DBPageNoteShare.COLUMNS,        	// The columns to return
		    clause,                             // The columns for the WHERE clause
		    new String[] {paramValue,pageNote.userId},         	// The values for the WHERE clause
		    null,                               // don't group the rows
		    null,                               // don't filter by row groups
		    DBPageNoteShare.COLUMN_NAME_CREATIONTIME 				// The sort order
		);
		
	}
	
	/**
	 * Sets the status and stamps lastupdate with the current timestamp from MondadoriHelpers;
	 * returns the number of rows changed.
	 */
	public int changePageNoteShareStatus(Integer id, String status) {
		
		ContentValues values = new ContentValues();
		values.put(DBPageNoteShare.COLUMN_NAME_STATUS, 		status);
		values.put(DBPageNoteShare.COLUMN_NAME_LASTUPDATE, 	MondadoriHelpers.getTimestampMillis());
		
		return dbHelper.getWritableDatabase().update(
				DBPageNoteShare.TABLE_NAME,
				values,
				DBPageNoteShare._ID+ "= ?",
				new String[] { String.valueOf(id) });
	}
	
	/**
	 * Gives every share of a local note the note's new server id, whatever the share's user, so
	 * later lookups by server id find those shares. Returns the number of rows changed.
	 */
	public int updateSharesPageNoteServerId(String pageNoteId, String pageNoteIdServer) {
		
		ContentValues values = new ContentValues();
		values.put(DBPageNoteShare.COLUMN_NAME_PAGENOTE_IDSERVER, pageNoteIdServer);
		
		return dbHelper.getWritableDatabase().update(
				DBPageNoteShare.TABLE_NAME,
				values,
				DBPageNoteShare.COLUMN_NAME_PAGENOTE_ID+ "= ?",
				new String[] { pageNoteId });
	}
	
	/**
	 * Deletes one share by its local _id.
	 */
	public void deletePageNoteShare(Integer id) {
				
		dbHelper.getWritableDatabase().delete(
				DBPageNoteShare.TABLE_NAME, 
				DBPageNoteShare._ID + " = ?",
				new String[] { String.valueOf(id) });
		
		return ;
	}
	
	/**
	 * Deletes the share with this server id that belongs to this user.
	 */
	public void deletePageNoteShareByIdServer(long idServer,String userId) {
		
		dbHelper.getWritableDatabase().delete(
				DBPageNoteShare.TABLE_NAME, 
				DBPageNoteShare.COLUMN_NAME_IDSERVER + " = ? AND " + DBPageNoteShare.COLUMN_NAME_USERID + " = ?",
				new String[] {String.valueOf(idServer),userId});
		
		return ;
	}
	
	/**
	 * The local id is used when idServer is null or the empty string. Any other value is
	 * matched against pagenoteidserver.
	 */
	public void deleteAllPageNoteShares(DBPageNote pageNote) {

		String paramValue;
		String clause;
		
		if ( pageNote.idServer == null || "".equals(pageNote.idServer) ) {
			
			paramValue = String.valueOf( pageNote.id );
			clause = DBPageNoteShare.COLUMN_NAME_PAGENOTE_ID+" = ?  AND "+DBPageNoteShare.COLUMN_NAME_USERID+"= ?";
			
		} else {
			
			paramValue = pageNote.idServer;
			clause = DBPageNoteShare.COLUMN_NAME_PAGENOTE_IDSERVER+" = ?  AND "+DBPageNoteShare.COLUMN_NAME_USERID+"= ?";
		}
		
		dbHelper.getWritableDatabase().delete(
				DBPageNoteShare.TABLE_NAME, 
				clause,
				new String[] { paramValue, pageNote.userId });
		
		return ;
	}
	
	/**
	 * Removes the shares of the user's notes in an issue in two passes, one for each way a share
	 * can point at its note.
	 */
	public void deleteAllIssuePageNoteShares(String idIssue, String userId) {
		
		// Shares which have a server pagenoteid
		String qry = DBPageNoteShare.COLUMN_NAME_PAGENOTE_IDSERVER
				+" IS NOT NULL AND "+DBPageNoteShare.COLUMN_NAME_PAGENOTE_IDSERVER+" != '' AND "+
				DBPageNoteShare.COLUMN_NAME_USERID+ " = ? AND "+
				DBPageNoteShare.COLUMN_NAME_PAGENOTE_IDSERVER+" IN (SELECT DISTINCT idserver FROM pagenote WHERE idissue = ? AND "+
				"userid= ?)";
		
		dbHelper.getWritableDatabase().delete(
				DBPageNoteShare.TABLE_NAME, 
				qry,
				new String[] {  userId, idIssue, userId });
		
		// Shares which DON'T have a server pagenoteid
		qry = "("+DBPageNoteShare.COLUMN_NAME_PAGENOTE_IDSERVER
				+" = '' OR "+DBPageNoteShare.COLUMN_NAME_PAGENOTE_IDSERVER+" IS NULL) AND "+DBPageNoteShare.COLUMN_NAME_PAGENOTE_ID+" IN (SELECT DISTINCT _id FROM pagenote WHERE idissue = ? AND "+
				"userid= ?)";
		
		dbHelper.getWritableDatabase().delete(
				DBPageNoteShare.TABLE_NAME, 
				qry,
				new String[] {  idIssue, userId });
		
		return ;
	}
	
	/**
	 * Runs the same two passes as the overload above, but across every user.
	 */
	public void deleteAllIssuePageNoteShares(String idIssue) {
		
		// Shares which have a server pagenoteid
		String qry = DBPageNoteShare.COLUMN_NAME_PAGENOTE_IDSERVER
				+" IS NOT NULL AND "+DBPageNoteShare.COLUMN_NAME_PAGENOTE_IDSERVER+" != '' AND "+                
				DBPageNoteShare.COLUMN_NAME_PAGENOTE_IDSERVER+" IN (SELECT DISTINCT idserver FROM pagenote WHERE idissue = ?)";
		
		dbHelper.getWritableDatabase().delete(
				DBPageNoteShare.TABLE_NAME, 
				qry,
				new String[] { idIssue });
		
		// Shares which DON'T have a server pagenoteid
		qry = "("+DBPageNoteShare.COLUMN_NAME_PAGENOTE_IDSERVER
				+" = '' OR "+DBPageNoteShare.COLUMN_NAME_PAGENOTE_IDSERVER+" IS NULL) AND "+DBPageNoteShare.COLUMN_NAME_PAGENOTE_ID+" IN (SELECT DISTINCT _id FROM pagenote WHERE idissue = ?)";
		
		dbHelper.getWritableDatabase().delete(
				DBPageNoteShare.TABLE_NAME, 
				qry,
				new String[] { idIssue });
		
		return ;
	}
	
	
	/**
	 * Sets status and lastupdate on all of a user's shares whose note belongs to the issue. A note
	 * with status N is joined by local id and any other note by server id: a share with pagenoteid
	 * 5 follows note _id 5 only while that note's status is N. The join sits in a subquery over
	 * _id because update takes a single table. A note whose status is NULL fails both branches, so
	 * its shares stay unchanged. The unqualified idissue resolves to pagenote, the only joined
	 * table with that column.
	 */
	public int changeAllPageNoteStatus(String idIssue, String status, String userId) {
		
		String whereClause = "((pn.status = ? AND pns."+DBPageNoteShare.COLUMN_NAME_PAGENOTE_ID+" = pn._id) OR ";
		whereClause += "( pn.status != ? AND pns."+DBPageNoteShare.COLUMN_NAME_PAGENOTE_IDSERVER+" = pn.idserver)) ";
		whereClause += "AND idissue = ? "+" ";
		whereClause += "AND pns."+DBPageNoteShare.COLUMN_NAME_USERID+" = ? "+" ";
		whereClause += "AND pn.userid = pns."+DBPageNoteShare.COLUMN_NAME_USERID; // This is only for table join
		
		
		String table = "pagenote pn, "+DBPageNoteShare.TABLE_NAME+" pns";
		
		ContentValues values = new ContentValues();
		values.put(DBPageNoteShare.COLUMN_NAME_STATUS, 		status);
		values.put(DBPageNoteShare.COLUMN_NAME_LASTUPDATE, 	MondadoriHelpers.getTimestampMillis());
		
		return dbHelper.getWritableDatabase().update(
				DBPageNoteShare.TABLE_NAME,
				values,
				DBPageNoteShare._ID+" IN (SELECT pns."+DBPageNoteShare._ID+" FROM "+table+" WHERE "+whereClause+")",
				new String[] {
						"N",
						"N",
						idIssue,
						userId
				});
		
		
	}
	
	/**
	 * Returns the user's shares in the issue that need syncing, using the same join as
	 * changeAllPageNoteStatus and leaving out shares with status S and notes with status D. A
	 * share whose status is NULL is also left out, because NULL != 'S' is not true in SQL. Each
	 * element carries its note's creation time in pageNoteCreationTime, and no match gives an
	 * empty array.
	 */
	public DBPageNoteShare[] getPageNoteSharesToSynchronize(String idIssue, String userId) {
		
		String whereClause = "((pn.status = ? AND pns."+DBPageNoteShare.COLUMN_NAME_PAGENOTE_ID+" = pn._id) OR ";
		whereClause += "( pn.status != ? AND pns."+DBPageNoteShare.COLUMN_NAME_PAGENOTE_IDSERVER+" = pn.idserver)) ";
		whereClause += "AND idissue = ? "+" ";
		whereClause += "AND pns."+DBPageNoteShare.COLUMN_NAME_USERID+" = ? "+" ";
		whereClause += "AND pns."+DBPageNoteShare.COLUMN_NAME_STATUS+" != ? ";
		whereClause += "AND pn.status != ? ";
		whereClause += "AND pn.userid = pns."+DBPageNoteShare.COLUMN_NAME_USERID; // This is only for table join
		
		
		String table = "pagenote pn, "+DBPageNoteShare.TABLE_NAME+" pns";
		
		// pns.* supplies every column the row constructor reads. The alias keeps the note's
		// creationtime separate from the share's own creationtime.
		String columns[] = new String[] { "pns.*, pn.creationtime as pagenote_creationtime" } ;
		
		Cursor c = dbHelper.getReadableDatabase().query(
				table,  							// The table to query
				columns,                         	// The columns to return
				whereClause,                        // The columns for the WHERE clause
				new String[] {
						"N",
						"N",
						idIssue,
						userId,
						"S",
						"D"
				},               					// The values for the WHERE clause
				null,                               // don't group the rows
				null,                               // don't filter by row groups
				null                                // The sort order
		);
		
		DBPageNoteShare[] pageNoteShares = new DBPageNoteShare[c.getCount()];

		// Each constructor call moves the cursor to row i, so the getColumnIndex read right after
		// it takes data from that same row.
		for ( int i=0; i<c.getCount(); i++) {
			
			pageNoteShares[i] = new DBPageNoteShare(c, i);
			pageNoteShares[i].pageNoteCreationTime = c.getString(c.getColumnIndex("pagenote_creationtime"));
			Log.d("MEBOOK", "sync page note share:"+pageNoteShares[i].sharedWith);
		}
		
		c.close();
		
		return pageNoteShares;
	}
	
	
}
