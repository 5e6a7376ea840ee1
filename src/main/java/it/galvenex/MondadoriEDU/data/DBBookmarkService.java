/*
 * Reads and writes bookmarks of the current user, taking the user id from preferences except in
 * methods that receive it as a parameter. Each row has a one-letter status. New rows are inserted
 * as 'N' and edits or revivals set 'C'. Removal turns 'S' and 'C' rows into 'D' but deletes 'N'
 * rows outright. Display reads skip 'D', and getSyncBookmark returns every row not in 'S'. The
 * singleton creates the table on first use, and its cursor getters return null instead of an empty
 * cursor.
 */
package it.galvenex.MondadoriEDU.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

public class DBBookmarkService {
	
	private static DBBookmarkService _instance = null;

	private DatabaseHelper dbHelper;
	
	/**
	 * Lazily builds the singleton, fetching the helper before checkTable, which needs it.
	 */
	public static DBBookmarkService getInstance() {
		if (_instance == null) {
			_instance = new DBBookmarkService();
			_instance.dbHelper = (DatabaseHelper)SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_LOCALDB_GET_DBHELPER, null));
			_instance.checkTable();
		}
		
		return _instance;
	}
	
	/**
	 * Only creates the table when it is missing; an existing table is left as it is.
	 */
	public void checkTable() {
		if (!dbHelper.checkTable(DBBookmark.TABLE_NAME)) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.execSQL(DBBookmark.CREATE_TABLE);
		}
	}
	
	/**
	 * With no live row, a 'D' row for the same key is revived as 'C' first, because a fresh insert
	 * would collide with it on the primary key. Only when nothing was revived is a row inserted
	 * with status 'N' and the user id. For example, page "12" removed while 'S' (now 'D') and
	 * bookmarked again becomes 'C' rather than a second row.
	 */
	public void setBookmark(String idissue, String name_paper, String page) {
		String userid = MondadoriHelpers.getPreferenceString("userid");
		String timestamp = MondadoriHelpers.getTimestampMillis();
		ContentValues values = new ContentValues();
		values.put(DBBookmark.COLUMN_NAME_IDISSUE, idissue);
		values.put(DBBookmark.COLUMN_NAME_NAME_PAPER, name_paper);
		values.put(DBBookmark.COLUMN_NAME_NUMBER_PAGE, page);
		values.put(DBBookmark.COLUMN_NAME_LASTUPDATE, timestamp);
		
		if (getBookmark(idissue, page) == null) {
			values.put(DBBookmark.COLUMN_NAME_STATUS, "C");
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			int restored = db.update(DBBookmark.TABLE_NAME, values, DBBookmark.COLUMN_NAME_IDISSUE+" = ? AND "+
				DBBookmark.COLUMN_NAME_NUMBER_PAGE+" = ? AND "+DBBookmark.COLUMN_NAME_USERID+" = ? AND "+
				DBBookmark.COLUMN_NAME_STATUS+" = ?", new String[]{idissue, page, userid, "D"});
			if (restored == 0) {
				values.put(DBBookmark.COLUMN_NAME_USERID, userid);
				values.put(DBBookmark.COLUMN_NAME_STATUS, "N");
				db.insert(DBBookmark.TABLE_NAME, null, values);
			}
		} else {
			// An existing live row in 'S' or 'C' becomes 'C' with the new paper name and
			// lastupdate.
			values.put(DBBookmark.COLUMN_NAME_STATUS, "C");
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.update(DBBookmark.TABLE_NAME, values, DBBookmark.COLUMN_NAME_IDISSUE+" = ? AND "+
				DBBookmark.COLUMN_NAME_NUMBER_PAGE+" = ? AND "+DBBookmark.COLUMN_NAME_USERID+" = ? AND ("+
				DBBookmark.COLUMN_NAME_STATUS+" = ? OR "+DBBookmark.COLUMN_NAME_STATUS+" = ?)", new String[]{idissue, page, userid, "S", "C"});
			
			// An 'N' row keeps 'N' and only gets the new paper name and lastupdate; the two
			// updates match disjoint statuses, so no row changes twice.
			values.put(DBBookmark.COLUMN_NAME_STATUS, "N");
			db = dbHelper.getWritableDatabase();
			db.update(DBBookmark.TABLE_NAME, values, DBBookmark.COLUMN_NAME_IDISSUE+" = ? AND "+
				DBBookmark.COLUMN_NAME_NUMBER_PAGE+" = ? AND "+DBBookmark.COLUMN_NAME_USERID+" = ? AND "+
				DBBookmark.COLUMN_NAME_STATUS+" = ?", new String[]{idissue, page, userid, "N"});
		}
	}
	
	/**
	 * Inserts the caller's values as they are, with no status or user id added.
	 */
	public void insertBookmark(ContentValues bookmark_values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.insert(DBBookmark.TABLE_NAME, null, bookmark_values);	
	}
	
	/**
	 * Updates only the row matching the exact issue, page and user triple.
	 */
	public void updateBookmark(ContentValues bookmark_values, String issue, String page, String userid) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update(DBBookmark.TABLE_NAME, bookmark_values, DBBookmark.COLUMN_NAME_IDISSUE+" = ? AND "+DBBookmark.COLUMN_NAME_NUMBER_PAGE+" = ? AND "+DBBookmark.COLUMN_NAME_USERID+" = ?", new String[]{issue, String.valueOf(page), userid});
	}
	
	/**
	 * Rows in 'S' or 'C' are kept as 'D' with a fresh lastupdate, while 'N' rows are deleted
	 * outright. The two statements match disjoint statuses, so each row is touched by at most one.
	 */
	public void removeBookmark(String idissue, String page) {
		String userid = MondadoriHelpers.getPreferenceString("userid");
		
		String timestamp = MondadoriHelpers.getTimestampMillis();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("UPDATE \""+DBBookmark.TABLE_NAME+"\" SET "+DBBookmark.COLUMN_NAME_LASTUPDATE+"=?, "+DBBookmark.COLUMN_NAME_STATUS+"='D' "+
			"WHERE "+DBBookmark.COLUMN_NAME_IDISSUE+"=? AND "+DBBookmark.COLUMN_NAME_NUMBER_PAGE+"=? AND "+DBBookmark.COLUMN_NAME_USERID+"=? AND ("+
			DBBookmark.COLUMN_NAME_STATUS+" = 'S' OR "+DBBookmark.COLUMN_NAME_STATUS+" = 'C')",
			new Object[]{String.valueOf(timestamp), String.valueOf(idissue), String.valueOf(page), String.valueOf(userid)});

		db.execSQL("DELETE FROM \""+DBBookmark.TABLE_NAME+"\" WHERE "+DBBookmark.COLUMN_NAME_IDISSUE+" = ? AND "+
			DBBookmark.COLUMN_NAME_NUMBER_PAGE+" = ? AND "+DBBookmark.COLUMN_NAME_USERID+"=? AND "+
			DBBookmark.COLUMN_NAME_STATUS+" = 'N'",
			new Object[]{String.valueOf(idissue), String.valueOf(page), String.valueOf(userid)});
	}
	
	/**
	 * Removes the row whatever its status.
	 */
	public void removeBookmarkPermanently(String idissue, String page, String userid) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(DBBookmark.TABLE_NAME, DBBookmark.COLUMN_NAME_IDISSUE+" = ? AND "+DBBookmark.COLUMN_NAME_NUMBER_PAGE+" = ? AND "+DBBookmark.COLUMN_NAME_USERID+" = ?", new String[]{idissue, page, userid});
	}
	
	/**
	 * Returns the current user's live bookmark (status not 'D'), or null when none exists or
	 * reading the row throws. The cursor is closed in every case, and a NULL status also fails the
	 * <>'D' test.
	 */
	public DBBookmark getBookmark(String idissue, String page) {
		String userid = MondadoriHelpers.getPreferenceString("userid");
		String select = DBBookmark.COLUMN_NAME_IDISSUE+" = ? AND "+
			DBBookmark.COLUMN_NAME_NUMBER_PAGE+" = ? AND "+DBBookmark.COLUMN_NAME_USERID+" = ? AND "+DBBookmark.COLUMN_NAME_STATUS+"<>'D'";
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		DBBookmark mt = null;
		Cursor c = db.query(DBBookmark.TABLE_NAME, DBBookmark.COLUMNS, select,
			new String[]{String.valueOf(idissue), String.valueOf(page), String.valueOf(userid)}, null, null, null);
		
		try
	    {
	        if(c.getCount() > 0)
	        {
	        	mt = new DBBookmark(c, 0);
	        }
	    } catch (Exception e) {
	        return null;
	    }
	    finally
	    {
	        c.close();
	    }

		return mt;
	}
	
	/**
	 * Non-deleted bookmarks of the issue, ordered by page number. Returns null instead of an empty
	 * cursor, so callers must check for null and then close the cursor.
	 */
	public Cursor getBookmarks(String idissue) {
		String userid = MondadoriHelpers.getPreferenceString("userid");
		String select = DBBookmark.COLUMN_NAME_IDISSUE+" = ? AND "+DBBookmark.COLUMN_NAME_USERID+" = ? AND "+DBBookmark.COLUMN_NAME_STATUS+"<>'D'";
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.query(DBBookmark.TABLE_NAME, DBBookmark.COLUMNS, select,
			new String[]{String.valueOf(idissue), String.valueOf(userid)}, null, null, DBBookmark.COLUMN_NAME_NUMBER_PAGE);
		
		if (c.getCount() <= 0) {
	        c.close();
	        c = null;
	    }
		
		return c;
	}
	
	/**
	 * Same as getBookmarks but across all issues, ordered by issue id.
	 */
	public Cursor getAllBookmarks() {
		String userid = MondadoriHelpers.getPreferenceString("userid");
		String select = DBBookmark.COLUMN_NAME_USERID+" = ? AND "+DBBookmark.COLUMN_NAME_STATUS+"<>'D'";
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.query(DBBookmark.TABLE_NAME, DBBookmark.COLUMNS, select,
			new String[]{String.valueOf(userid)}, null, null, DBBookmark.COLUMN_NAME_IDISSUE);
		
		if (c.getCount() <= 0) {
	        c.close();
	        c = null;
	    }
		
		return c;
	}
	
	/**
	 * Hard-deletes every bookmark of the issue for the current user, whatever its status.
	 */
	public void deleteBookmarks(String idissue) {
		String userid = MondadoriHelpers.getPreferenceString("userid");
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("DELETE FROM \""+DBBookmark.TABLE_NAME+"\" WHERE "+DBBookmark.COLUMN_NAME_IDISSUE+" = ? AND "+DBBookmark.COLUMN_NAME_USERID+" = ?",
			new Object[]{String.valueOf(idissue), String.valueOf(userid)});
	}
	
	/**
	 * Deletes only the issue's rows still in 'N'.
	 */
	public void deleteIssueUnsynchronizedBookmarks(String idIssue, String userid) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(DBBookmark.TABLE_NAME, DBBookmark.COLUMN_NAME_IDISSUE+" = ? AND "+DBBookmark.COLUMN_NAME_STATUS+" = ? AND "+DBBookmark.COLUMN_NAME_USERID+" = ?", new String[]{idIssue,"N",userid});
	}
	
	/**
	 * A null user selects rows whose userid is the column's empty-string default.
	 */
	public void deleteAllIssueBookmarks(String idIssue, String userid) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		if (userid == null) {
			db.delete(DBBookmark.TABLE_NAME, DBBookmark.COLUMN_NAME_IDISSUE+" = ? AND "+DBBookmark.COLUMN_NAME_USERID+" = ''", new String[]{idIssue});
		}
		else {
			db.delete(DBBookmark.TABLE_NAME, DBBookmark.COLUMN_NAME_IDISSUE+" = ? AND "+DBBookmark.COLUMN_NAME_USERID+" = ?", new String[]{idIssue,userid});
		}
	}
	
	/**
	 * Sets status and lastupdate on every row of the issue for the user, 'D' rows included;
	 * returns the row count.
	 */
	public int changeAllBookmarksStatus(String id_issue, String status, String userid) {
		ContentValues values = new ContentValues();
		values.put(DBBookmark.COLUMN_NAME_STATUS, status);
		values.put(DBBookmark.COLUMN_NAME_LASTUPDATE, MondadoriHelpers.getTimestampMillis());
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db.update(
			DBBookmark.TABLE_NAME,
			values,
			DBBookmark.COLUMN_NAME_IDISSUE+"= ? AND "+DBBookmark.COLUMN_NAME_USERID+" = ?",
			new String[]{id_issue,userid});
	}
	
	/**
	 * Hard-deletes the issue's bookmarks for every user.
	 */
	public void deleteAllIssueBookmarks(String id_issue) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(DBBookmark.TABLE_NAME, DBBookmark.COLUMN_NAME_IDISSUE+" = ?", new String[]{id_issue});
	}
	
	/**
	 * Unlike removeBookmark, leaves 'S', 'C' and 'D' rows untouched and deletes only 'N' rows.
	 */
	public void deleteBookmark(String idissue, String page) {
		String userid = MondadoriHelpers.getPreferenceString("userid");
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL(
			"DELETE FROM \""+DBBookmark.TABLE_NAME+"\" WHERE "+DBBookmark.COLUMN_NAME_IDISSUE+" = ? AND "+
			DBBookmark.COLUMN_NAME_NUMBER_PAGE+" = ? AND "+DBBookmark.COLUMN_NAME_USERID+"=? AND "+
			DBBookmark.COLUMN_NAME_STATUS+" = 'N'",
			new Object[]{String.valueOf(idissue), String.valueOf(page), String.valueOf(userid)});
	}
	
	/**
	 * Returns every row of the issue for the user whose status is not 'S', 'D' rows included, or
	 * null when there are none. SQLite's LIKE ignores ASCII case, so a lowercase 's' is excluded
	 * as well.
	 */
	public Cursor getSyncBookmark(String idissue) {
		String userid = MondadoriHelpers.getPreferenceString("userid");
		String select = DBBookmark.COLUMN_NAME_IDISSUE+" = ? AND "+
			DBBookmark.COLUMN_NAME_USERID+" = ? AND "+DBBookmark.COLUMN_NAME_STATUS+" NOT LIKE 'S'";
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.query(DBBookmark.TABLE_NAME, DBBookmark.COLUMNS, select,
			new String[]{String.valueOf(idissue), String.valueOf(userid)}, null, null, null);
		
		if (c.getCount() <= 0) {
	        c.close();
	        c = null;
	    }
		
		return c;
	}
	
}
