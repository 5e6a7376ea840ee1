/*
 * Stores, queries and deletes highlight shapes in the highlighter table, limiting most operations
 * by issue, type and the user id held in the "userid" preference. getInstance builds one shared
 * instance, gets the DatabaseHelper through SignalCenter and runs checkTable. checkTable either
 * creates the table or, for a stored version below 2, adds the missing columns, then records
 * version 2. A status letter on each row drives sync: insertHighlighter and updateHighlighter
 * write 'S', setHighlighter writes the status it is given, getSyncHighlighter returns the current
 * user's rows whose status is not 'S', and the page queries skip 'D' rows. Methods that return a
 * Cursor hand it to the caller, who must close it.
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

public class DBHighlighterService {

	private static DBHighlighterService _instance;
	
	private DatabaseHelper dbHelper;
	
	public static DBHighlighterService getInstance(){
		if (_instance==null) {
			_instance = new DBHighlighterService();
			_instance.dbHelper = (DatabaseHelper)SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_LOCALDB_GET_DBHELPER, null));
			_instance.checkTable();
		}
		return _instance;
	}
	
	public void checkTable(){
		if (!dbHelper.checkTable(DBHighlighter.TABLE_NAME)){
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.execSQL(DBHighlighter.CREATE_TABLE);
		} else {
			// Reached only when the table already exists. A stored version below 2 runs
			// upgradeTable, while 2 or higher skips it.
			int version = MondadoriHelpers.getPreferenceInt(DBHighlighter.TABLE_VERSION_PREF_KEY);
			if (version < 2){
				upgradeTable(version);
			}
		}
		// Written after creation and after an upgrade alike, so the version check in a later run
		// reads 2 and does nothing.
		MondadoriHelpers.setPreferenceInt(DBHighlighter.TABLE_VERSION_PREF_KEY, DBHighlighter.TABLE_VERSION);
	}
	
	/*
	 * Upgrade managing
	 */
	
	private void upgradeTable(int oldVersion) {
		Log.i("MEBOOK", "Upgrading table "+DBHighlighter.TABLE_NAME+" from version "+oldVersion+" to version "+DBHighlighter.TABLE_VERSION);
		// Each case adds one column and goes on to the next one. A table at -1 gains opacity and
		// type, a table at 1 gains only type, and any other value changes nothing.
		switch(oldVersion){
		case -1: 
			try {
				String sql = "ALTER TABLE "+DBHighlighter.TABLE_NAME+" ADD COLUMN "+DBHighlighter.COLUMN_NAME_OPACITY+" INT DEFAULT 0;"; 
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				db.execSQL(sql);
			} catch (Exception e) {
				Log.e("MEBOOK", e.getMessage(), e);
			}
		case 1: 
			try {
				// Rows that existed before the upgrade get type 'SHAPE'. A freshly created table
				// has type NOT NULL with no default, so every insert there must supply a type.
				String sql = "ALTER TABLE "+DBHighlighter.TABLE_NAME+" ADD COLUMN "+DBHighlighter.COLUMN_NAME_TYPE+" VARCHAR DEFAULT ('SHAPE');"; 
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				db.execSQL(sql);
			} catch (Exception e) {
				Log.e("MEBOOK", e.getMessage(), e);
			}
			break;
		default:
			break;
		}
	}
	
	
	//	====== EDITING LOCAL DB 
    
	/*
	*	Crea un nuovo evidenziatore
	*/
	
    public void setHighlighter(String idIssue, String numberPage, float offsetX, float offsetY, float sizeX, float sizeY, int color, String idserver, String status, Long creationtime, Integer opacity, String type){
		// userid comes from the preference and lastupdate from a fresh millisecond timestamp, not
		// from parameters. opacity is bound as the Integer itself, so null becomes SQL NULL; the
		// other values are bound as String.valueOf text. SQLite's INT affinity turns text such as
		// "3" back into an integer for page and color, while offsetx through sizey are VARCHAR and
		// keep text such as "12.5".
		String userid = MondadoriHelpers.getPreferenceString("userid");
		String lastUpdate = MondadoriHelpers.getTimestampMillis();
		dbHelper.getWritableDatabase().execSQL("INSERT INTO \"" + DBHighlighter.TABLE_NAME + "\" ( " +
				DBHighlighter.COLUMN_NAME_IDISSUE + ", " +
				DBHighlighter.COLUMN_NAME_PAGE + ", " +
				"offsetx, " +
				"offsety, " +
				"sizex, " +
				"sizey, " +
				DBHighlighter.COLUMN_NAME_COLOR + ", " +
				DBHighlighter.COLUMN_NAME_IDSERVER + ", " +
				DBHighlighter.COLUMN_NAME_STATUS + ", " +
				DBHighlighter.COLUMN_NAME_LASTUPDATE + ", " +
				DBHighlighter.COLUMN_NAME_USERID + ", " +
				DBHighlighter.COLUMN_NAME_CREATIONTIME + ", " +
				DBHighlighter.COLUMN_NAME_OPACITY + ", " +
				DBHighlighter.COLUMN_NAME_TYPE+" ) " +
				"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);",
				new Object[] {String.valueOf(idIssue), String.valueOf(numberPage), String.valueOf(offsetX), String.valueOf(offsetY),
						String.valueOf(sizeX), String.valueOf(sizeY), String.valueOf(color), String.valueOf(idserver),
						String.valueOf(status), String.valueOf(lastUpdate), String.valueOf(userid), String.valueOf(creationtime),
						opacity, String.valueOf(type)});
    }
	
    public void insertHighlighter(
			String idIssue, int numberPage, double posx, double posy, double width, double height, 
			int color, int idserver, String status, long timestamp, String lastupdate, String userid, Integer opacity, String type){
		// Unlike setHighlighter, this takes the server id, userid and lastupdate from the caller
		// and stores timestamp as creationtime. status is always written as the literal 'S',
		// whatever value is passed in.
		dbHelper.getWritableDatabase().execSQL("INSERT INTO \""+DBHighlighter.TABLE_NAME+"\" " +
				"(idissue, idserver, page, offsetx, offsety, sizex, sizey, color, status, lastupdate, userid, creationtime, opacity, type) " +
				"VALUES " +
				"(?,?,?,?,?,?,?,?,'S',?,?,?, ?, ?);",
				new Object[] {String.valueOf(idIssue), String.valueOf(idserver), String.valueOf(numberPage), String.valueOf(posx),
						String.valueOf(posy), String.valueOf(width), String.valueOf(height), String.valueOf(color),
						String.valueOf(lastupdate), String.valueOf(userid), String.valueOf(timestamp), opacity, String.valueOf(type)});
	}
    
    public void updateHighlighter(String idIssue, int numberPage, double posx, double posy, double width, double height, int color, int idserver, String status, long creationtime, String lastupdate, Integer opacity, String type){
		// Finds the row by issue, page and creationtime only, without user or type. It rewrites
		// geometry, colour, opacity, type and server id, sets status to 'S', and takes lastupdate
		// from the caller.
		dbHelper.getWritableDatabase().execSQL("UPDATE \""+DBHighlighter.TABLE_NAME+"\" SET offsetx = ?, offsety=?, sizex=?, sizey=?, "
				+"color=?, sizey=?, status='S', lastupdate=?, idserver=?, opacity = ?, type = ? "
				+ "WHERE idIssue=? AND page=? AND creationtime=?;",
				new Object[] {String.valueOf(posx), String.valueOf(posy), String.valueOf(width), String.valueOf(height),
						String.valueOf(color), String.valueOf(height), String.valueOf(lastupdate), String.valueOf(idserver),
						opacity, String.valueOf(type), String.valueOf(idIssue), String.valueOf(numberPage), String.valueOf(creationtime)});
	}
	
    
  //	====== QUERYING LOCAL DB 
    
    public Cursor getHighlighterAtPage(String idissue, String page, String type){
		// Excludes rows of other users, rows of other types and rows whose status is 'D'.
		String userid = MondadoriHelpers.getPreferenceString("userid");
		
		String selection = " "+DBHighlighter.COLUMN_NAME_IDISSUE+" = ? AND "
				+DBHighlighter.COLUMN_NAME_PAGE+" = ? AND "
				+DBHighlighter.COLUMN_NAME_USERID+" = ? AND "
				+DBHighlighter.COLUMN_NAME_TYPE+" = ? AND "
				+DBHighlighter.COLUMN_NAME_STATUS+"<>'D'";
		
	    System.out.println("DBPATHH"+dbHelper.getReadableDatabase().getPath());
	    
		Cursor c  = dbHelper.getReadableDatabase().query(
				DBHighlighter.TABLE_NAME,  // The table to query
				DBHighlighter.COLUMNS,             // The columns to return
				selection,                                // The columns for the WHERE clause
				new String[] {String.valueOf(idissue), String.valueOf(page), String.valueOf(userid), String.valueOf(type)},                            // The values for the WHERE clause
				null,                                     // don't group the rows
				null,                                     // don't filter by row groups 
				null                                      // The sort order
			    );
		// An empty result is closed and returned as null, so callers must check for null. A
		// non-empty cursor is left open for the caller to close.
		if(c.getCount()<=0){
			c.close();
			return null;
		}
		return c;			
    }
    
	/**
	 * Looks up a row by its full local identity, including creationtime. Unlike the page query, it
	 * does not filter out 'D' rows and returns the cursor even when it is empty.
	 */
	public Cursor getHighlighter(String idissue, int page, String userId, long creationtime, String type){
		String clause = " "+DBHighlighter.COLUMN_NAME_IDISSUE+" = ? AND "
				+DBHighlighter.COLUMN_NAME_PAGE+" = ? AND "
				+DBHighlighter.COLUMN_NAME_USERID+" = ? AND "
				+DBHighlighter.COLUMN_NAME_CREATIONTIME+" = ? AND "
				+DBHighlighter.COLUMN_NAME_TYPE+" = ?";
		return dbHelper.getReadableDatabase().query(
				DBHighlighter.TABLE_NAME,  // The table to query
				DBHighlighter.COLUMNS,             // The columns to return
				clause,                                // The columns for the WHERE clause
				new String[] {String.valueOf(idissue), String.valueOf(page), String.valueOf(userId), String.valueOf(creationtime), String.valueOf(type)},                            // The values for the WHERE clause
				null,                                     // don't group the rows
				null,                                     // don't filter by row groups
				null                                      // The sort order    
		);
	}
	
	/**
	 * Matches by server id and type whatever the user or status. idserver is bound as its decimal
	 * text, so 42 is compared as "42", the same form insertHighlighter stores.
	 */
	public Cursor getHighlighterByIdserver(int idserver, String type){
		String clause = " "+DBHighlighter.COLUMN_NAME_IDSERVER+" = ? AND "
				+DBHighlighter.COLUMN_NAME_TYPE+" = ?";
		return dbHelper.getReadableDatabase().query(
				DBHighlighter.TABLE_NAME,  // The table to query
				DBHighlighter.COLUMNS,             // The columns to return
				clause,                                // The columns for the WHERE clause
				new String[] {""+idserver, type},                            // The values for the WHERE clause
				null,                                     // don't group the rows
				null,                                     // don't filter by row groups
				null                                      // The sort order    
		);
	}
    
	
	//	====== EDITING LOCAL DB
    
	public void deleteHighlighterAtPage(String idissue, String page, String type){
		// Deletes rows outright rather than marking them 'D'. It removes the current user's rows
		// on one page and type, whatever their status.
		String userid = MondadoriHelpers.getPreferenceString("userid");
		dbHelper.getWritableDatabase().execSQL("DELETE FROM \""+DBHighlighter.TABLE_NAME+"\" WHERE idissue = ? AND page = ? AND userid = ? AND type = ?;",
				new Object[] {String.valueOf(idissue), String.valueOf(page), String.valueOf(userid), String.valueOf(type)});
	}
	
    /**
     * Removes every row of the current user for the issue and type, across all pages and statuses.
     */
    public void deleteHighlighter(String idissue, String type){
    	String userid = MondadoriHelpers.getPreferenceString("userid");
		dbHelper.getWritableDatabase().execSQL("DELETE FROM \""+DBHighlighter.TABLE_NAME+"\" WHERE "+DBHighlighter.COLUMN_NAME_IDISSUE+" = ? AND "+DBHighlighter.COLUMN_NAME_USERID+" = ? AND type = ?;",
				new Object[] {String.valueOf(idissue), String.valueOf(userid), String.valueOf(type)});
	}
	
    /**
     * The user id is not part of the filter, so every user's rows of that type in the issue are
     * removed.
     */
    public void deleteIssueHighlightersOfAllUsers(String idIssue, String type){
    	dbHelper.getWritableDatabase().delete(DBHighlighter.TABLE_NAME, DBHighlighter.COLUMN_NAME_IDISSUE+"= ? AND "+DBHighlighter.COLUMN_NAME_TYPE+" = ?", new String[] {idIssue, type});
	}
    
    /**
     * Removes only the given user's rows whose status is exactly 'N'.
     */
    public void deleteIssueUnsynchronizedHighlighters(String idIssue, String userid, String type){
		dbHelper.getWritableDatabase().delete(DBHighlighter.TABLE_NAME, DBHighlighter.COLUMN_NAME_IDISSUE+" = ? AND "+DBHighlighter.COLUMN_NAME_STATUS+" = ? AND "+DBHighlighter.COLUMN_NAME_USERID+"= ? AND "+DBHighlighter.COLUMN_NAME_TYPE+" = ?", new String[] {idIssue,"N",userid, type});
    }
	
	public void deleteAllIssueHighlighters(String issueId, String userId, String type) {
		// A null userId selects rows whose userid is the empty string, which is also the column's
		// default value.
		if(userId==null)
			dbHelper.getWritableDatabase().delete(DBHighlighter.TABLE_NAME, DBHighlighter.COLUMN_NAME_IDISSUE+" = ? AND "+DBHighlighter.COLUMN_NAME_USERID+" = '' AND "+DBHighlighter.COLUMN_NAME_TYPE+" = ?", new String[] {issueId, type});
		else
			dbHelper.getWritableDatabase().delete(DBHighlighter.TABLE_NAME, DBHighlighter.COLUMN_NAME_IDISSUE+" = ? AND "+DBHighlighter.COLUMN_NAME_USERID+"= ? AND "+DBHighlighter.COLUMN_NAME_TYPE+" = ?", new String[] {issueId,userId, type});
	}    
	
	/**
	 * Sets status and a fresh lastupdate on every row of the issue, user and type. Returns the
	 * number of rows changed, which is 0 when none match.
	 */
	public int changeAllHighlighterStatus(String idIssue, String status, String userId, String type){
		ContentValues values = new ContentValues();
		values.put(DBHighlighter.COLUMN_NAME_STATUS, status);
		
		String lastUpdate = MondadoriHelpers.getTimestampMillis();
		values.put(DBHighlighter.COLUMN_NAME_LASTUPDATE, lastUpdate);
		
		return dbHelper.getWritableDatabase().update(
				DBHighlighter.TABLE_NAME,
				values,
				DBHighlighter.COLUMN_NAME_IDISSUE+"= ? AND "+DBHighlighter.COLUMN_NAME_USERID+"= ? AND "+DBHighlighter.COLUMN_NAME_TYPE+" = ?",
				new String[] {idIssue,userId, type});
	}

	
    /**
     * A hard delete by server id and type, across all users and statuses.
     */
    public void deleteHighlighterByIdserver(int idserver, String type){
		dbHelper.getWritableDatabase().execSQL("DELETE FROM \""+DBHighlighter.TABLE_NAME+"\" WHERE "+DBHighlighter.COLUMN_NAME_IDSERVER+" = ? AND "+DBHighlighter.COLUMN_NAME_TYPE+" = ?;",
				new Object[] {String.valueOf(idserver), String.valueOf(type)});
	}
    
	public boolean checkHighLighterAtPage(String idissue, String page, String type){
		String userid = MondadoriHelpers.getPreferenceString("userid");
		
		// Applies the same filter as getHighlighterAtPage, but the placeholders are in a different
		// order, so the argument array below follows this order: issue, type, page, user.
		String selection = " "+DBHighlighter.COLUMN_NAME_IDISSUE+" = ? AND "
				+DBHighlighter.COLUMN_NAME_TYPE+" = ? AND "
				+DBHighlighter.COLUMN_NAME_PAGE+" = ? AND "
				+DBHighlighter.COLUMN_NAME_USERID+" = ? AND "+DBHighlighter.COLUMN_NAME_STATUS+" <> 'D'";
		
		Cursor c  = dbHelper.getReadableDatabase().query(
		DBHighlighter.TABLE_NAME,  // The table to query
		DBHighlighter.COLUMNS,             // The columns to return
		selection,                                // The columns for the WHERE clause
		new String[] {String.valueOf(idissue), String.valueOf(type), String.valueOf(page), String.valueOf(userid)},                            // The values for the WHERE clause
		null,                                     // don't group the rows
		null,                                     // don't filter by row groups 
		null                                      // The sort order
	    );
		// The cursor is closed in finally, whether getCount returns normally or throws.
		try {
			return (c.getCount()>0);
		} finally {
			c.close();
		}
	}
	
	
    public Cursor getSyncHighlighter(String idIssue, String type){
		// NOT LIKE 'S' has no wildcards, so it matches any status other than S. SQLite's LIKE
		// ignores ASCII case, so a lowercase 's' is excluded too. A NULL status gives NULL and is
		// not returned. 'N' and 'D' rows are both included.
		String whereClause = DBHighlighter.COLUMN_NAME_IDISSUE+" = ? AND "+DBHighlighter.COLUMN_NAME_TYPE+" = ? AND "+DBHighlighter.COLUMN_NAME_USERID+" = ? AND "+DBHighlighter.COLUMN_NAME_STATUS+" NOT LIKE 'S'";
		Cursor c  = dbHelper.getReadableDatabase().query(
		DBHighlighter.TABLE_NAME,  // The table to query
		DBHighlighter.COLUMNS,             // The columns to return
		whereClause,                                // The columns for the WHERE clause
		new String[] {String.valueOf(idIssue), String.valueOf(type), String.valueOf(MondadoriHelpers.getPreferenceString("userid"))},                            // The values for the WHERE clause
		null,                                     // don't group the rows
		null,                                     // don't filter by row groups
		null                                      // The sort order
	    );
		// As with the page query, an empty result is reported as null and a non-empty cursor is
		// handed to the caller to close.
		if(c.getCount()<=0){
			c.close();
			return null;
		}
		return c;			
    }

}
