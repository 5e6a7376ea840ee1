/*
 * Stores and queries page notes in the local SQLite table pagenote. Each row holds one note with
 * its issue, page, position, text, sharing and authorship fields, scoped by userid. Public notes
 * carry an empty userid, and the listing methods switch to the public queries when no user is
 * given. The singleton gets its DatabaseHelper through a signal and creates or upgrades the table
 * before any query runs, keeping the schema version in a preference. Listings hide notes in status
 * "D", while sync reads every row whose status is not "S".
 */
package it.galvenex.MondadoriEDU.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

public class DBPageNoteService {
	
	private DatabaseHelper dbHelper;
	private static DBPageNoteService _instance;

	/**
	 * On the first call this builds the instance, fetches the helper and runs checkTable. dbHelper
	 * is assigned only here, so the service must be reached through this method.
	 */
	public static DBPageNoteService getInstance() {
		
		if(_instance == null) {
			_instance = new DBPageNoteService();
			_instance.dbHelper = (DatabaseHelper) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_LOCALDB_GET_DBHELPER, null));
			_instance.checkTable();
		}
		
		return _instance;
	}
	
	
	/**
	 * A fresh install gets the current schema directly. An existing table with a stored version
	 * below 3 goes through upgradeTable, and the version is then recorded as 3.
	 */
	public void checkTable() {
		/*Create table if not exists */
		if(!dbHelper.checkTable("pagenote"))
			dbHelper.getWritableDatabase().execSQL("CREATE TABLE pagenote (_id INTEGER PRIMARY KEY  NOT NULL ,idserver INTEGER DEFAULT (NULL) ,idissue VARCHAR(16) NOT NULL ,page INTEGER NOT NULL ,title VARCHAR,text VARCHAR,position_x REAL,position_y REAL,status VARCHAR(1),lastupdate INTEGER,userid VARCHAR DEFAULT (''),creationtime INTEGER,author_userid VARCHAR,author_username VARCHAR,author_friendlyname VARCHAR,share_type INTEGER DEFAULT 0,read INTEGER DEFAULT 1);");
		else {
			int tableVersion = MondadoriHelpers.getPreferenceInt("table_version_pagenote");
			if(tableVersion < 3)
				upgradeTable(tableVersion);
		}
		
		MondadoriHelpers.setPreferenceInt("table_version_pagenote", 3);
	}
	
	
	public boolean tableExists() {
		return dbHelper.checkTable("pagenote");
	}
	
	
	private void upgradeTable(int oldVersion) {
		Log.i("MEBOOK", "Upgrading table pagenote from version "+oldVersion+" to version 3");
		// For stored version -1 the table is dropped and recreated with the current schema, so its
		// existing rows are gone.
		if(oldVersion==-1) {
			try {
				dbHelper.getWritableDatabase().execSQL("ALTER TABLE pagenote ADD COLUMN creationtime INTEGER;");
				dbHelper.getWritableDatabase().execSQL("DROP TABLE pagenote;");
				dbHelper.getWritableDatabase().execSQL("CREATE TABLE pagenote (_id INTEGER PRIMARY KEY  NOT NULL ,idserver INTEGER DEFAULT (NULL) ,idissue VARCHAR(16) NOT NULL ,page INTEGER NOT NULL ,title VARCHAR,text VARCHAR,position_x REAL,position_y REAL,status VARCHAR(1),lastupdate INTEGER,userid VARCHAR DEFAULT (''),creationtime INTEGER,author_userid VARCHAR,author_username VARCHAR,author_friendlyname VARCHAR,share_type INTEGER DEFAULT 0,read INTEGER DEFAULT 1);");
			} catch (Exception e) {
				Log.e("MEBOOK", e.getMessage(), e);
			}
		}
		// Any version up to 2, including -1 after its rebuild, then gets the authorship, sharing
		// and read columns. author_userid is filled from userid, so existing notes pass
		// userIsAuthor for their owner.
		if(oldVersion<=2) {
			// Each block runs in its own try. A failing statement is logged and stops the rest of
			// that block, while statements already run stay applied.
			try {
				dbHelper.getWritableDatabase().execSQL("ALTER TABLE pagenote ADD COLUMN author_userid VARCHAR;");
				dbHelper.getWritableDatabase().execSQL("UPDATE pagenote SET author_userid = userid;");
				dbHelper.getWritableDatabase().execSQL("ALTER TABLE pagenote ADD COLUMN author_username VARCHAR;");
				dbHelper.getWritableDatabase().execSQL("ALTER TABLE pagenote ADD COLUMN author_friendlyname VARCHAR;");
				dbHelper.getWritableDatabase().execSQL("ALTER TABLE pagenote ADD COLUMN share_type INTEGER DEFAULT 0;");
				dbHelper.getWritableDatabase().execSQL("ALTER TABLE pagenote ADD COLUMN read INTEGER DEFAULT 1;");
			} catch (Exception e) {
				Log.e("MEBOOK", e.getMessage(), e);
			}
		}
	}
	
	
	/**
	 * Get page note
	 * @param Id
	 * @return PageNote
	 */
	public DBPageNote getPageNote(long Id) {
		
		// Returns null when absent. Otherwise it builds the note from the first matching row, and
		// the cursor is closed on both paths.
		Cursor c = dbHelper.getReadableDatabase().query("pagenote", DBPageNote.COLUMNS, "_id = ?", new String[] { String.valueOf(Id) }, null, null, null);
		
		if(c.getCount()==0) {
			c.close();
			return null;
		}
		
		DBPageNote note = new DBPageNote(c,0);
		c.close();
		return note;
	}
	

	
	public Long setPageNote(DBPageNote pageNote, double position_x, double position_y) {
		
		// Position and page come from the arguments. Title, text and creationtime are written even
		// when null. The remaining fields are written only when non-null, so an update keeps their
		// stored values and an insert takes the column defaults, such as userid '', share_type 0
		// and read 1.
		ContentValues values = new ContentValues();
		
		// A null id puts NULL in _id, letting SQLite choose the rowid on insert.
		values.put("_id", pageNote.id);
		values.put("idissue", pageNote.idIssue);
		values.put("title", pageNote.title);
		values.put("text", pageNote.text);
		values.put("position_x", Double.valueOf(position_x));
		values.put("position_y", Double.valueOf(position_y));
		values.put("page", Integer.valueOf(pageNote.page));
		values.put("creationtime", pageNote.creationtime);
		
		if(pageNote.userId!=null) {
			values.put("userid", pageNote.userId);
		}
		if(pageNote.lastUpdate!=null) {
			values.put("lastupdate", pageNote.lastUpdate);
		}
		if(pageNote.idServer!=null) {
			values.put("idserver", pageNote.idServer);
		}
		if(pageNote.status!=null) {
			values.put("status", pageNote.status);
		}
		
		if(pageNote.authorUserId!=null)
			values.put("author_userid", pageNote.authorUserId);
		
		if(pageNote.authorUsername!=null)
			values.put("author_username", pageNote.authorUsername);
		
		if(pageNote.authorFriendlyName!=null)
			values.put("author_friendlyname", pageNote.authorFriendlyName);
		
		if(pageNote.shareType!=null)
			values.put("share_type", pageNote.shareType);
		
		// The Boolean is stored as 1 or 0 in the integer read column.
		if(pageNote.read!=null)
			values.put("read", pageNote.read.booleanValue() ? 1 : 0);

		Long id;

		// A non-null id updates the row in place and returns that id, even if no row matched.
		// Otherwise it returns the insert's rowid, which is -1 on failure.
		if (pageNote.id != null) {
			updatePageNote(pageNote.id, values);
			id = pageNote.id;
		} else {
			id = dbHelper.getWritableDatabase().insert("pagenote", null, values);
		}
		
		return id;
	}
	
	
	/**
	 * Update page note
	 * @param noteId
	 * @param values
	 * @return int (update count)
	 */
	public int updatePageNote(Long noteId, ContentValues values) {
		return dbHelper.getWritableDatabase().update("pagenote", values, "_id= ?", new String[] { String.valueOf(noteId) });
	}
	
	
	/**
	 * get all page notes of an issue
	 * @param idIssue
	 * @param userId
	 * @param fullsync
	 * @return Page notes list
	 */
	public Cursor getAllPageNotesByIssue(String idIssue, String userId, boolean fullsync) {
		Cursor c = null;
		// A null or empty user falls back to the issue's public notes.
		if(userId==null || "".equals(userId))
			return getAllPublicPageNotesByIssue(idIssue);
		
		String selection = "idissue = ?  AND userid = ? AND status != ?";
		// With fullsync only notes the user wrote are listed, meaning author_userid equals the
		// owning userid. Results are ordered by page, then title, and the caller must close the
		// cursor.
		if(fullsync)
			selection += " AND author_userid = userid";
		
		c = dbHelper.getReadableDatabase().query("pagenote", DBPageNote.COLUMNS, selection, new String[] { idIssue, userId, "D" }, null, null, "page,title");
		return (c);
	}
	
	
	/**
	 * get all public page notes of an issue
	 * @param idIssue
	 * @return Page notes list
	 */
	public Cursor getAllPublicPageNotesByIssue(String idIssue) {
		Cursor c = null;
		
		// Public notes are the rows whose userid is empty. Notes in status "D" are hidden.
		String selection = "idissue = ? AND userid = '' AND status != ?";
		
		c = dbHelper.getReadableDatabase().query("pagenote", DBPageNote.COLUMNS, selection, new String[] { idIssue, "D" }, null, null, "page,title");
		return (c);
	}
	
	
	/**
	 * get page notes of an issue
	 * @param idIssue
	 * @param userId
	 * @param page
	 * @param fullsync
	 * @return Page notes list
	 */
	public Cursor getPageNotesByIssue(String idIssue, String userId, int page, boolean fullsync) {
		Cursor c = null;
		
		if(userId==null || "".equals(userId))
			return getPublicPageNotesByIssue(idIssue, page);
		
		// Uses the same filters as getAllPageNotesByIssue, limited to one page passed as text,
		// with no ordering requested.
		String selection = "idissue = ?  AND userid = ? AND page = ? AND status != ?";
		if(fullsync)
			selection += " AND author_userid = userid";
		
		c = dbHelper.getReadableDatabase().query("pagenote", DBPageNote.COLUMNS, selection, new String[] { idIssue, userId, String.valueOf(page), "D" }, null, null, null);
		return (c);
	}
	
	
	/**
	 * Get page note by creation time
	 * @param idIssue
	 * @param userId
	 * @param page
	 * @param creationtime
	 * @return PageNote
	 */
	public DBPageNote getPageNoteByCreationTime(String idIssue, String userId, int page, long creationtime) {
		Cursor c = null;
		
		// Notes in status "D" are excluded, so a note with that status and the same creation time
		// is not returned. The first match wins.
		String selection = "idissue = ?  AND userid = ? AND page = ? AND creationtime = ? AND status != ?";
		c = dbHelper.getReadableDatabase().query("pagenote", DBPageNote.COLUMNS, selection, new String[] { idIssue, userId, String.valueOf(page), String.valueOf(creationtime), "D" }, null, null, null);
		
		if(c.getCount()==0) {
			c.close();
			return null;
		}
		
		DBPageNote note = new DBPageNote(c,0);
		c.close();
		return note;
	}
	
	
	/**
	 * Get page note by idserver
	 * @param idserver
	 * @param userId
	 * @return PageNote
	 */
	public DBPageNote getPageNoteByIdserver(long idserver, String userId) {
		Cursor c = null;
		
		// Unlike the other lookups this one has no status filter, so notes in status "D" are found
		// too.
		String selection = "idserver = ? AND userid = ?";
		c = dbHelper.getReadableDatabase().query("pagenote", DBPageNote.COLUMNS, selection, new String[] { String.valueOf(idserver), userId }, null, null, null);
		
		if(c.getCount()==0) {
			c.close();
			return null;
		}
		
		DBPageNote note = new DBPageNote(c,0);
		c.close();
		return note;
	}
	

	/**
	 * Get public page notes of an issue
	 * @param idIssue
	 * @param page
	 * @return Page notes list
	 */
	public Cursor getPublicPageNotesByIssue(String idIssue, int page) {
		Cursor c = null;
		
		String selection = "idissue = ? AND userid = '' AND page = ? AND status != ?";
		
		c = dbHelper.getReadableDatabase().query("pagenote", DBPageNote.COLUMNS, selection, new String[] { idIssue, String.valueOf(page), "D" }, null, null, null);
		return (c);
	}
	
	
	/**
	 * change status of page note
	 * @param Id
	 * @param status
	 * @return int (update count)
	 */
	public int changePageNoteStatus(Long Id, String status) {
		ContentValues values = new ContentValues();
		
		values.put("status", status);
		// The new status is stored together with a refreshed lastupdate.
		values.put("lastupdate", MondadoriHelpers.getTimestampMillis());
		
		return (dbHelper.getWritableDatabase().update("pagenote", values, "_id= ?", new String[] { String.valueOf(Id) }));
	}
	

	/**
	 * change share type of page note
	 * @param Id
	 * @param shareType
	 * @return int (update count)
	 */
	public int changePageNoteShareType(Long Id, Integer shareType) {
		ContentValues values = new ContentValues();
		
		// A sharing change also refreshes lastupdate. A null shareType stores NULL.
		values.put("share_type", shareType);
		values.put("lastupdate", MondadoriHelpers.getTimestampMillis());
		
		return (dbHelper.getWritableDatabase().update("pagenote", values, "_id= ?", new String[] { String.valueOf(Id) }));
	}
	
	
	/**
	 * Set page note as read
	 * @param Id
	 * @return int (update count)
	 */
	public int setNoteRead(Long Id) {
		ContentValues values = new ContentValues();
		
		// Only read changes; lastupdate keeps its stored value.
		values.put("read", 1);
		
		return (dbHelper.getWritableDatabase().update("pagenote", values, "_id= ?", new String[] { String.valueOf(Id) }));
	}
	
	
	/**
	 * delete page note with idserver
	 * @param idServer
	 * @param userid
	 */
	public void deletePageNoteWithIdServer(Long idServer, String userid) {
		// Removes only the given user's row for that server id.
		dbHelper.getWritableDatabase().delete("pagenote", "idserver = ? AND userid = ?", new String[] { String.valueOf(idServer), userid });
	}
	
	
	/**
	 * delete page note
	 * @param Id
	 */
	public void deletePageNote(Long Id) {
		dbHelper.getWritableDatabase().delete("pagenote", "_id = ?", new String[] { String.valueOf(Id) });
	}
	
	
	/**
	 * clear all page notes of issue
	 * @param idIssue
	 */
	public void deleteAllIssuePageNotes(String idIssue) {
		// Removes the issue's notes for every user, public ones included. Comments are not touched
		// here.
		dbHelper.getWritableDatabase().delete("pagenote", "idissue = ?", new String[] { idIssue });
	}
	
	
	/**
	 * clear all page notes of issue
	 * @param idIssue
	 * @param userId
	 */
	public void deleteAllIssuePageNotes(String idIssue, String userId) {
		// A null user deletes the issue's public notes. An empty string takes the else branch and
		// matches the same rows.
		if(userId==null)
			dbHelper.getWritableDatabase().delete("pagenote", "idissue = ? AND userid = ''", new String[] { idIssue });
		else
			dbHelper.getWritableDatabase().delete("pagenote", "idissue = ? AND userid = ?", new String[] { idIssue, userId });
	}
	
	
	/**
	 * change status of all page notes of an issue
	 * @param idIssue
	 * @param status
	 * @param userId
	 * @return int (update count)
	 */
	public int changeAllPageNoteStatus(String idIssue, String status, String userId) {
		ContentValues values = new ContentValues();
		
		values.put("status", status);
		values.put("lastupdate", MondadoriHelpers.getTimestampMillis());
		
		// Unlike the comment variant, this matches all of the user's notes in the issue, whatever
		// their current status.
		return (dbHelper.getWritableDatabase().update("pagenote", values, "idissue= ? AND userid = ?", new String[] { idIssue, userId }));
	}
	

	public DBPageNote[] getSyncPageNotes(String idIssue, String userId) {
		// Returns null, not an empty array, both when there is no user and when no rows match, so
		// callers must check for null.
		if(userId==null || "".equals(userId))
			return null;
		Cursor c = null;
		
		// Every note not in status "S" is returned, including notes in status "D", so those are
		// part of the sync set.
		String selection = "idissue = ?  AND userid = ? AND status != ?";
		c = dbHelper.getReadableDatabase().query("pagenote", DBPageNote.COLUMNS, selection, new String[] { idIssue, userId, "S" }, null, null, null);
		
		if(c.getCount()==0) {
			c.close();
			return null;
		}
		
		DBPageNote[] array = new DBPageNote[c.getCount()];
		for (int i = 0; i < array.length; i++) {
			array[i] = new DBPageNote(c, i);
		}
		
		c.close();
		
		return array;
	}
	
	
	public boolean userIsAuthor(DBPageNote note) {
		
		// Public notes (null or empty userId) count as written by the user. Otherwise userId must
		// equal authorUserId.
		return note.userId==null || "".equals(note.userId) || note.userId.equals(note.authorUserId);
	}

}
