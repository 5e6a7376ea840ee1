/*
 * Stores and queries page note comments in the local SQLite table pagenotecomment, through a
 * DatabaseHelper that is fetched once by a signal. A comment points at its page note either by the
 * local pagenoteid or by pagenoteidserver. The listing, delete and mark-read methods use the
 * server id when the note has a non-empty one, and the local id otherwise. Several queries join or
 * subquery the pagenote table, so the singleton setup also initialises DBPageNoteService to make
 * sure that table exists. Comments in status "D" are left out of listings and sync. Every per-user
 * method filters on userid.
 */
package it.galvenex.MondadoriEDU.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

public class DBPageNoteCommentService {
	
	private DatabaseHelper dbHelper;
	private static DBPageNoteCommentService _instance;

	/**
	 * On the first call this builds the instance, fetches the helper, ensures the comment table
	 * exists, then initialises the page note service whose table the issue-wide queries read.
	 * dbHelper is assigned only here, so the service must be reached through this method.
	 */
	public static DBPageNoteCommentService getInstance() {
		
		if(_instance == null) {
			_instance = new DBPageNoteCommentService();
			_instance.dbHelper = (DatabaseHelper) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_LOCALDB_GET_DBHELPER, null));
			_instance.checkTable();
			DBPageNoteService.getInstance();
		}
		
		return _instance;
	}
	
	
	/**
	 * A missing table is created with the current schema. An existing table runs upgradeTable only
	 * while the stored version is below 1. The version is then written as 1 on every call, so a
	 * later call skips the upgrade.
	 */
	public void checkTable() {
		/*Create table if not exists */
		if(!dbHelper.checkTable("pagenotecomment"))
			dbHelper.getWritableDatabase().execSQL("CREATE TABLE pagenotecomment (_id INTEGER PRIMARY KEY  NOT NULL ,idserver INTEGER DEFAULT (NULL) ,pagenoteid INTEGER,pagenoteidserver INTEGER,text VARCHAR,userid VARCHAR DEFAULT (''),status VARCHAR(1),lastupdate INTEGER,creationtime INTEGER,author_username VARCHAR,author_friendlyname VARCHAR,read INTEGER DEFAULT 1);");
		else {
			int tableVersion = MondadoriHelpers.getPreferenceInt("table_version_pagenotecomment");
			if(tableVersion < 1)
				upgradeTable(tableVersion);
		}
		
		MondadoriHelpers.setPreferenceInt("table_version_pagenotecomment", 1);
	}
	
	
	private void upgradeTable(int oldVersion) {
	}
	
	
	/**
	 * Get page note comment
	 * @param Id
	 * @return PageNoteComment
	 */
	public DBPageNoteComment getPageNoteComment(int Id) {
		
		// Returns null when no row has this _id. Otherwise it builds the object from the first
		// row. The finally block closes the cursor on both the null path and the object path.
		Cursor c = dbHelper.getReadableDatabase().query("pagenotecomment", DBPageNoteComment.COLUMNS, "_id = ?", new String[] { String.valueOf(Id) }, null, null, null);
		
		try {
			if(c.getCount()==0)
				return null;
			
			return new DBPageNoteComment(c,0);
		} finally {
			c.close();
		}
	}
	
	
	/**
	 * Get page note comment by id server
	 * @param idServer
	 * @return PageNoteComment
	 */
	public DBPageNoteComment getPageNoteCommentByIdServer(long idServer, String userId) {
		
		// The query also filters on userid, so a server id stored under another user is not
		// returned. Only the first match is used.
		Cursor c = dbHelper.getReadableDatabase().query("pagenotecomment", DBPageNoteComment.COLUMNS, "idserver = ? AND userid = ?", new String[] { String.valueOf(idServer), userId }, null, null, null);
		
		try {
			if(c.getCount()==0)
				return null;
			
			return new DBPageNoteComment(c,0);
		} finally {
			c.close();
		}
	}
	
	
	/**
	 * Get page note comment by creation time
	 * @param creationtime
	 * @return PageNoteComment
	 */
	public DBPageNoteComment getPageNoteCommentByCreationTime(String creationtime, String userId) {
		
		Cursor c = dbHelper.getReadableDatabase().query("pagenotecomment", DBPageNoteComment.COLUMNS, "creationtime = ? AND userid = ?", new String[] { creationtime, userId }, null, null, null);
		
		try {
			if(c.getCount()==0)
				return null;
			
			return new DBPageNoteComment(c,0);
		} finally {
			c.close();
		}
	}

	
	/**
	 *  Set page note comment
	 * @param pageNoteComment
	 * @return Id
	 */
	public Long setPageNoteComment(DBPageNoteComment pageNoteComment) {
		
		// These columns are written on every call, even when the field is null. lastupdate,
		// creationtime and status are written only when non-null, so an update keeps their stored
		// values and an insert leaves them NULL.
		ContentValues values = new ContentValues();
		
		// A null id puts NULL in _id, which lets SQLite assign the next rowid on insert.
		values.put("_id", pageNoteComment.id);
		values.put("idserver", pageNoteComment.idServer);
		values.put("text", pageNoteComment.text);
		values.put("pagenoteid", pageNoteComment.pageNoteId);
		values.put("pagenoteidserver", pageNoteComment.pageNoteIdServer);
		values.put("author_username", pageNoteComment.authorUserName);
		values.put("author_friendlyname", pageNoteComment.authorFriendlyName);
		values.put("userid", pageNoteComment.userid);
		values.put("read", pageNoteComment.read);
		
		if(pageNoteComment.lastUpdate!=null)
			values.put("lastupdate", pageNoteComment.lastUpdate);
		
		if(pageNoteComment.creationtime!=null)
			values.put("creationtime", pageNoteComment.creationtime);
		
		if(pageNoteComment.status!=null)
			values.put("status", pageNoteComment.status);
		
		Long id;

		// A non-null id means an existing row: it is updated and the same id is returned, even if
		// no row matched. Otherwise the insert's rowid is returned, which is -1 when the insert
		// fails.
		if (pageNoteComment.id != null) {
			updatePageNoteComment(pageNoteComment.id, values);
			id = Long.valueOf(pageNoteComment.id.intValue());
		} else {
			id = dbHelper.getWritableDatabase().insert("pagenotecomment", null, values);
		}
		
		
		return id;
	}
	
	
	/**
	 * Update page note comment
	 * @param noteId
	 * @param values
	 * @return int (update count)
	 */
	public int updatePageNoteComment(Integer noteId, ContentValues values) {
		return dbHelper.getWritableDatabase().update("pagenotecomment", values, "_id= ?", new String[] { String.valueOf(noteId) });
	}
	
	
	/**
	 * get all page note comments
	 * @param pageNote
	 * @return Page note comments list
	 */
	public Cursor getPageNoteComments(DBPageNote pageNote) {
		Cursor c = null;
		String idcolumn = null;
		String id = null;
		String selection = null;
		// A note without a server id (null or empty) is matched through the local pagenoteid. Once
		// the note has a server id it is matched through pagenoteidserver, so its comments must
		// already carry that id (see updateCommentsPageNoteServerId).
		if(pageNote.idServer==null || "".equals(pageNote.idServer)) {
			idcolumn = "pagenoteid";
			id = String.valueOf(pageNote.id);
			selection = idcolumn + " = ?  AND status != ? AND userid = ?";
		}
		else {
			idcolumn = "pagenoteidserver";
			id = pageNote.idServer;
			selection = idcolumn + " = ?  AND status != ? AND userid = ?";
		}
		
		// Arguments bind in placeholder order: note id, the excluded status "D", then the user.
		// Rows come sorted by creationtime ascending. The caller owns the returned cursor and must
		// close it.
		c = dbHelper.getReadableDatabase().query("pagenotecomment", DBPageNoteComment.COLUMNS, selection, new String[] { id, "D", pageNote.userId }, null, null, "creationtime");
		return (c);
	}
	
	
	/**
	 * count unread page note comment
	 * @param pageNote
	 * @return int
	 */
	public int countUnreadPageNoteComments(DBPageNote pageNote) {
		Cursor c = null;
		String idcolumn = null;
		String id = null;
		String selection = null;
		int count = 0;
		// A note with no server id skips the query and reports 0.
		if(pageNote.idServer==null || "".equals(pageNote.idServer)) {
		}
		else {
			idcolumn = "pagenoteidserver";
			id = pageNote.idServer;
			selection = idcolumn + " = ?  AND status != ? AND userid = ? AND read = 0";
			// Counts rows with read = 0, which markNoteCommentsRead sets back to 1. Only the row
			// count is used, and the cursor is closed right after counting.
			c = dbHelper.getReadableDatabase().query("pagenotecomment", DBPageNoteComment.COLUMNS, selection, new String[] { id, "D", pageNote.userId }, null, null, "creationtime");
			count = c.getCount();
			c.close();
		}
		
		return count;
	}
	
	
	/**
	 * change status of page note comment
	 * @param Id
	 * @param status
	 * @return int (update count)
	 */
	public int changePageNoteCommentStatus(Integer Id, String status) {
		
		ContentValues values = new ContentValues();
		
		values.put("status", status);
		// The new status is stored together with a lastupdate taken from
		// MondadoriHelpers.getTimestampMillis.
		values.put("lastupdate", MondadoriHelpers.getTimestampMillis());
		
		return (dbHelper.getWritableDatabase().update("pagenotecomment", values, "_id= ?", new String[] { String.valueOf(Id) }));
	}
	
	
	/**
	 * Update server id of comment of a page note
	 * @param pageNoteId
	 * @param pageNoteIdServer
	 * @return int (update count)
	 */
	public int updateCommentsPageNoteServerId(String pageNoteId, String pageNoteIdServer) {
		
		ContentValues values = new ContentValues();
		
		values.put("pagenoteidserver", pageNoteIdServer);
		
		// Copies a note's newly known server id onto every comment that still points at it by
		// local id. Lookups that switch to pagenoteidserver then keep finding those comments.
		return (dbHelper.getWritableDatabase().update("pagenotecomment", values, "pagenoteid= ?", new String[] { pageNoteId }));
	}
	

	/**
	 * delete page note comment
	 * @param Id
	 */
	public void deletePageNoteComment(Integer Id) {
		
		dbHelper.getWritableDatabase().delete("pagenotecomment", "_id = ?", new String[] { String.valueOf(Id) });
		
	}
	
	
	/**
	 * delete page note comment by id server
	 * @param idServer
	 */
	public void deletePageNoteCommentByIdServer(long idServer, String userId) {
		
		// Removes the row itself rather than setting a status on it. The match needs both the
		// server id and the user.
		dbHelper.getWritableDatabase().delete("pagenotecomment", "idserver = ? AND userid = ?", new String[] { String.valueOf(idServer), userId });
		
	}
	
	
	/**
	 * clear all comments of page note
	 * @param pageNote
	 */
	public void deleteAllPageNoteComments(DBPageNote pageNote) {
		
		String idcolumn = null;
		String id = null;
		String selection = null;
		// Uses the same column choice as getPageNoteComments but has no status filter, so comments
		// in any status, "D" included, are removed.
		if(pageNote.idServer==null || "".equals(pageNote.idServer)) {
			idcolumn = "pagenoteid";
			id = String.valueOf(pageNote.id);
			selection = idcolumn + " = ?  AND userid= ?";
		}
		else {
			idcolumn = "pagenoteidserver";
			id = pageNote.idServer;
			selection = idcolumn + " = ?  AND userid= ?";
		}
		
		dbHelper.getWritableDatabase().delete("pagenotecomment", selection, new String[] { id, pageNote.userId });
		
	}
	
	
	/**
	 * clear all comments of page note
	 * @param idIssue
	 * @param userId
	 */
	public void deleteAllIssuePageNoteComments(String idIssue, String userId) {
		
		// First pass: removes this user's comments linked by server id to any of the user's notes
		// in the issue. Arguments bind as userId, idIssue, userId.
		String selection = "pagenoteidserver IS NOT NULL AND pagenoteidserver != '' AND userid = ? AND pagenoteidserver IN (SELECT DISTINCT idserver FROM pagenote WHERE idissue = ? AND userid= ?)";
		
		dbHelper.getWritableDatabase().delete("pagenotecomment", selection, new String[] { userId, idIssue, userId });
		
		// Second pass: removes comments with no server link, matched by the note's local _id. Both
		// passes read pagenote, so they must run before the issue's notes are deleted, or nothing
		// matches.
		selection = "(pagenoteidserver = '' OR pagenoteidserver IS NULL) AND pagenoteid IN (SELECT DISTINCT _id FROM pagenote WHERE idissue = ? AND userid= ?)";
		
		dbHelper.getWritableDatabase().delete("pagenotecomment", selection, new String[] { idIssue, userId });
		
	}
	
	
	/**
	 * clear all comments of page note
	 * @param idIssue
	 */
	public void deleteAllIssuePageNoteComments(String idIssue) {
		
		// Runs the same two passes without any user filter, so comments of every user on the
		// issue's notes are removed.
		String selection = "pagenoteidserver IS NOT NULL AND pagenoteidserver != '' AND pagenoteidserver IN (SELECT DISTINCT idserver FROM pagenote WHERE idissue = ?)";
		
		dbHelper.getWritableDatabase().delete("pagenotecomment", selection, new String[] { idIssue });
		
		selection = "(pagenoteidserver = '' OR pagenoteidserver IS NULL) AND pagenoteid IN (SELECT DISTINCT _id FROM pagenote WHERE idissue = ?)";
		
		dbHelper.getWritableDatabase().delete("pagenotecomment", selection, new String[] { idIssue });
		
	}

	/**
	 * mark as viewed comments of page note
	 * @param pageNote
	 */
	public void markNoteCommentsRead(DBPageNote pageNote) {
		
		ContentValues values = new ContentValues();
		values.put("read", 1);
		
		String idcolumn = null;
		String id = null;
		String selection = null;
		// Marks every comment of the note as read, whatever its status, using the same
		// server-or-local id choice as the listing.
		if(pageNote.idServer==null || "".equals(pageNote.idServer)) {
			idcolumn = "pagenoteid";
			id = String.valueOf(pageNote.id);
			selection = idcolumn + " = ?  AND userid= ?";
		}
		else {
			idcolumn = "pagenoteidserver";
			id = pageNote.idServer;
			selection = idcolumn + " = ?  AND userid= ?";
		}
		
		dbHelper.getWritableDatabase().update("pagenotecomment", values, selection, new String[] { id, pageNote.userId });
		
	}


	/**
	 * change status of all page note comments of an issue
	 * @param idIssue
	 * @param status
	 * @param userId
	 * @return int (update count)
	 */
	public int changeAllPageNoteStatus(String idIssue, String status,
			String userId) {
		
		// A comment is selected through its note. Notes in status "N" are matched by local _id,
		// notes in any other status by idserver. Arguments bind as userId, "N", idIssue, userId,
		// "N", idIssue, userId.
		String selection = "userid = ? AND (pagenoteid IN (SELECT _id FROM pagenote WHERE status = ? AND idissue = ? AND userid = ?) OR pagenoteidserver IN (SELECT idserver FROM pagenote WHERE status != ? AND idissue = ? AND userid = ?))";
		String table = "pagenotecomment";
	
		ContentValues values = new ContentValues();
		
		values.put("status", status);
		values.put("lastupdate", MondadoriHelpers.getTimestampMillis());
		
		return (dbHelper.getWritableDatabase().update(table, values, selection, new String[] { userId, "N", idIssue, userId, "N", idIssue, userId }));
	}
	

	public DBPageNoteComment[] getPageNoteCommentsToSynchronize(String idIssue, String userId) {
		
		// Joins each comment to its note: by local _id when the note's status is "N", by idserver
		// otherwise. It leaves out comments in status "S" and notes in status "D". The unqualified
		// idissue resolves to pn, since only pagenote has that column.
		String selection = "((pn.status = ? AND pnc.pagenoteid = pn._id) OR ( pn.status != ? AND pnc.pagenoteidserver = pn.idserver)) AND idissue = ?  AND pnc.userid = ? AND pn.userid = ?  AND pnc.status != ? AND pn.status != ? AND pn.userid = pnc.userid";
		String table = "pagenote pn, pagenotecomment pnc";
		
	
		// Selects every comment column plus the note's creationtime under an alias, so it does not
		// clash with the comment's own creationtime.
		Cursor c = dbHelper.getReadableDatabase().query(table, new String[]{"pnc.*, pn.creationtime as pagenote_creationtime"}, selection, new String[] { "N", "N", idIssue, userId, userId, "S", "D" }, null, null, null);
		

		// The array is sized from the row count, so it is empty, not null, when nothing needs
		// syncing.
		DBPageNoteComment[] array = new DBPageNoteComment[c.getCount()];
		for (int i = 0; i < c.getCount(); i++) {
			array[i] = new DBPageNoteComment(c, i);
			// This reads the cursor's current row, so it depends on the DBPageNoteComment
			// constructor leaving the cursor on row i.
			array[i].pageNoteCreationTime = c.getString(c.getColumnIndex("pagenote_creationtime"));
			Log.d("MEBOOK","sync page note comment:"+array[i].text);
		}
		
		c.close();

		return (array);
	}

}
