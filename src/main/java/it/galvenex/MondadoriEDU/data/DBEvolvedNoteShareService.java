/*
 * Keeps the local SQLite table of evolved-note share records. It creates the table on first use,
 * reads single rows by local id, server id or creation time, saves rows by insert or update,
 * changes status, and deletes rows one at a time, per note or per issue. A process-wide singleton
 * holds the DatabaseHelper obtained through a SignalCenter signal, so getInstance must run before
 * any other method. A share refers to its note either by the note's local id (evolvednoteid) or by
 * its server id (evolvednoteidserver). The per-issue methods resolve notes through subqueries or a
 * join on the evolvednote table.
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

public class DBEvolvedNoteShareService {

	/**
	 * The single shared instance, built on the first getInstance call and kept for the life of the
	 * process.
	 */
	private static DBEvolvedNoteShareService _instance = null;
	/**
	 * Set only in getInstance, and every database access in this class goes through it.
	 */
	private DatabaseHelper dbHelper;
	
	public static DBEvolvedNoteShareService getInstance() {
		if(_instance == null) {
			_instance = new DBEvolvedNoteShareService();		
			// The signal dispatch returns the helper as a plain object, so it is cast here;
			// checkTable on the next line needs it already set.
			_instance.dbHelper = (DatabaseHelper)SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_LOCALDB_GET_DBHELPER, null));		
			// Runs once per process, so table creation and the version preference are settled
			// before any query.
			_instance.checkTable();
				
			// the share queries join on the evolved note table, so make sure it is initialized too
			DBEvolvedNoteService.getInstance();
			
		}
		return _instance;
	}
	
	public void checkTable() {
		// A missing table is created directly with the current schema, so this branch needs no
		// upgrade step.
		if(!dbHelper.checkTable("evolvednoteshare")) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.execSQL("CREATE TABLE evolvednoteshare (_id INTEGER PRIMARY KEY  NOT NULL ,idserver INTEGER DEFAULT (NULL) ,evolvednoteid INTEGER,evolvednoteidserver INTEGER,sharedwith VARCHAR DEFAULT (''),userid INTEGER NOT NULL,status VARCHAR(1),lastupdate INTEGER,creationtime INTEGER);");
		}
		else {
			// Any stored version below 1 is sent through upgradeTable.
			int currentTableVersion = MondadoriHelpers.getPreferenceInt("table_version_evolvednoteshare");
			if(currentTableVersion < 1) {
				this.upgradeTable(currentTableVersion);
			}			
		}
		// Written on both paths, so later runs find version 1 and skip the upgrade branch.
		MondadoriHelpers.setPreferenceInt("table_version_evolvednoteshare", 1);
	}	
	
	private void upgradeTable(int currentTableVersion) {
		
	}
	
	/**
	 * Returns the row with this local _id, or null when there is none. Only the cursor's first row
	 * is read, and the cursor is closed before returning.
	 */
	public DBEvolvedNoteShare getEvolvedNoteShare(long idEvolvedNoteShare) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor c = db.query("evolvednoteshare", DBEvolvedNoteShare.COLUMNS, "_id = ?", new String[]{String.valueOf(idEvolvedNoteShare)}, null, null, null);
		
		DBEvolvedNoteShare newEvolvedNoteShare = null;
		if(c.getCount() != 0) {
			newEvolvedNoteShare = new DBEvolvedNoteShare(c, 0);		
		}
		c.close();
		return newEvolvedNoteShare;	
	}
	
	/**
	 * The server id is matched together with userid, so the same server id stored under another
	 * user is not returned; null when nothing matches.
	 */
	public DBEvolvedNoteShare getEvolvedNoteShareByIdServer(long idEvolvedNoteShareserver, String userid) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor c = db.query("evolvednoteshare", DBEvolvedNoteShare.COLUMNS, "idserver = ? AND userid = ?", new String[]{String.valueOf(idEvolvedNoteShareserver), userid}, null, null, null);
		
		DBEvolvedNoteShare newEvolvedNoteShare = null;
		if(c.getCount() != 0) {
			newEvolvedNoteShare = new DBEvolvedNoteShare(c, 0);		
		}
		c.close();
		return newEvolvedNoteShare;	
	}
	

	/**
	 * The creation time is bound as a string. If several rows for the user share that time, the
	 * first row the cursor returns is used.
	 */
	public DBEvolvedNoteShare getEvolvedNoteShareByCreationTime(String creationtime, String userid) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor c = db.query("evolvednoteshare", DBEvolvedNoteShare.COLUMNS, "creationtime = ? AND userid = ?", new String[]{creationtime, userid}, null, null, null);
		
		DBEvolvedNoteShare newEvolvedNoteShare = null;
		if(c.getCount() != 0) {
			newEvolvedNoteShare = new DBEvolvedNoteShare(c, 0);		
		}
		c.close();
		return newEvolvedNoteShare;	
	}

	/**
	 * Upsert keyed on the local id. A non-null id updates that row and returns the same id without
	 * looking at the update count. A null id inserts and returns the new rowid, or -1 when
	 * SQLiteDatabase.insert fails.
	 */
	public Long setEvolvedNoteShare(DBEvolvedNoteShare evolvedNoteShare) {
		long rowId;
		ContentValues values = new ContentValues();
		// _id is put even when null. On insert, a null value in this INTEGER PRIMARY KEY column
		// lets SQLite assign the rowid.
		values.put("_id", evolvedNoteShare.id);
		values.put("idserver", evolvedNoteShare.idServer);
		values.put("evolvednoteid", evolvedNoteShare.evolvedNoteId);
		values.put("evolvednoteidserver", evolvedNoteShare.evolvedNoteIdServer);	
		values.put("sharedwith", evolvedNoteShare.sharedWith);		
		values.put("userid", evolvedNoteShare.userid);
		// The optional columns are left out when null, so an update keeps their stored values and
		// an insert leaves them NULL.
		if(evolvedNoteShare.lastUpdate != null)
			values.put("lastupdate", evolvedNoteShare.lastUpdate);
		if(evolvedNoteShare.creationtime != null)
			values.put("creationtime", evolvedNoteShare.creationtime);
		if(evolvedNoteShare.status != null)
			values.put("status", evolvedNoteShare.status);

		if(evolvedNoteShare.id != null) {
			this.updateEvolvedNoteShare(evolvedNoteShare.id, values);
			rowId = evolvedNoteShare.id;
		}
		else {		
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			rowId = db.insert("evolvednoteshare", null, values);
		}
		
		return rowId;
	}
	
	/**
	 * Returns the number of rows changed, which is 0 when no row has this id.
	 */
	public int updateEvolvedNoteShare(Integer idShare, ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		return db.update("evolvednoteshare", values, "_id= ?", new String[]{String.valueOf(idShare)});
	}
	
	/**
	 * Returns an open cursor ordered by creationtime, which the caller must close. A note with a
	 * non-empty server id is matched on evolvednoteidserver, otherwise on its local id. Example:
	 * idServer "" with id 7 selects the shares where evolvednoteid = 7 and userid is the note's
	 * user.
	 */
	public Cursor getEvolvedNoteShares(DBEvolvedNote evolvedNote) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String[] sharedId = null;
		String whereClause = null;
		if(evolvedNote.idServer != null && !"".equals(evolvedNote.idServer)) {
			sharedId = new String[] {evolvedNote.idServer, evolvedNote.userId};
			whereClause = "evolvednoteidserver = ? " + " AND " + "userid = ?";	
		}
		else {
			sharedId = new String[] {String.valueOf(evolvedNote.id), evolvedNote.userId};
			whereClause = "evolvednoteid = ? " + " AND " + "userid = ?";
		}
		
		return db.query("evolvednoteshare", DBEvolvedNoteShare.COLUMNS, whereClause, sharedId, null, null, "creationtime");
	}
	
	
	/**
	 * Stamps lastupdate with the helper's current timestamp along with the new status, and returns
	 * the updated row count.
	 */
	public int changeEvolvedNoteShareStatus(Integer idNoteShare, String status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("lastupdate", MondadoriHelpers.getTimestampMillis());
		return this.updateEvolvedNoteShare(idNoteShare, values);
	}
	
	/**
	 * Copies a note's server id onto every share row that holds the note's local id, so that
	 * lookups by server id can find those rows. Returns the number of rows changed.
	 */
	public int updateShareEvolvedNoteServerId(String idNote, String idNoteServer) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("evolvednoteidserver", idNoteServer);
		
		return db.update("evolvednoteshare", values, "evolvednoteid= ?", new String[]{idNote});
	}
	
	/**
	 * Deletes by local _id; a missing row simply deletes nothing.
	 */
	public void deleteEvolvedNoteShare(Integer idShare) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		db.delete("evolvednoteshare", "_id = ?", new String[]{String.valueOf(idShare)});
	}
	
	/**
	 * Scoped by userid, in the same way as getEvolvedNoteShareByIdServer.
	 */
	public void deleteEvolvedNoteShareByIdServer(long idShare, String userid) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		db.delete("evolvednoteshare", "idserver = ? AND userid = ?", new String[]{String.valueOf(idShare), userid});
	}	
	
	
	/**
	 * Follows the same branch rule as getEvolvedNoteShares with the test inverted. A null or empty
	 * server id deletes by local id; otherwise the delete goes by server id.
	 */
	public void deleteAllEvolvedNoteShares(DBEvolvedNote evolvedNote) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String[] sharedId = null;
		String whereClause = null;
		if(evolvedNote.idServer == null || "".equals(evolvedNote.idServer)) {
			sharedId = new String[] {String.valueOf(evolvedNote.id), evolvedNote.userId};
			whereClause = "evolvednoteid = ? " + " AND " + "userid= ?";
		}
		else {
			sharedId = new String[] {evolvedNote.idServer, evolvedNote.userId};
			whereClause = "evolvednoteidserver = ? " + " AND " + "userid= ?";
		}
		db.delete("evolvednoteshare", whereClause, sharedId);		
	}
	
	
	/**
	 * Two deletes cover both ways a share can refer to its note. The first pass removes rows whose
	 * server id matches a server id of this user's notes in the issue. The second pass removes
	 * rows with no server id whose local note id belongs to such a note. In the second pass the
	 * user filter applies only inside the subquery.
	 */
	public void deleteAllIssueEvolvedNoteShares(String idIssue, String userId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		//cancella i record di condivisione relativi alle evolved note scaricate
		//dalla scorsa sincronizzazione 
		String whereClause = "evolvednoteidserver != '' AND evolvednoteidserver IS NOT NULL AND userid = ? AND "
				+ "evolvednoteidserver IN ("
				+ "SELECT DISTINCT idserver FROM evolvednote WHERE idissue = ? AND userid= ?"
				+ ")";
		// Arguments follow the placeholder order: the share's userid first, then the subquery's
		// idissue and userid.
		db.delete("evolvednoteshare", whereClause, new String[]{userId, idIssue, userId});
		
		//cancella i record di condivisione relativi alle evolved note create dall'ultima sincronizzazione
		whereClause = "(evolvednoteidserver = '' OR evolvednoteidserver IS NULL) AND "
				+ "evolvednoteid IN ("
				+ "SELECT DISTINCT _id FROM evolvednote WHERE idissue = ? AND userid= ?"
				+ ")";
		
		db.delete("evolvednoteshare", whereClause, new String[]{idIssue, userId});
	}
	
	/**
	 * Runs the same two passes with no user restriction, so the shares of every user for this
	 * issue are removed.
	 */
	public void deleteAllIssueEvolvedNoteShares(String idIssue) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		//cancella i record di condivisione relativi alle evolved note scaricate
		//dalla scorsa sincronizzazione 
		String whereClause = "evolvednoteidserver != '' AND evolvednoteidserver IS NOT NULL AND "
				+ "evolvednoteidserver IN ("
				+ "SELECT DISTINCT idserver FROM evolvednote WHERE idissue = ?"
				+ ")";
		db.delete("evolvednoteshare", whereClause, new String[]{idIssue});
		
		//cancella i record di condivisione relativi alle evolved note create dall'ultima sincronizzazione
		whereClause = "(evolvednoteidserver = '' OR evolvednoteidserver IS NULL) AND "
				+ "evolvednoteid IN ("
				+ "SELECT DISTINCT _id FROM evolvednote WHERE idissue = ?"
				+ ")";
		
		db.delete("evolvednoteshare", whereClause, new String[]{idIssue});
	}
	
	/**
	 * Sets status and lastupdate on the user's shares of this issue's notes. A share matches by
	 * local id when its note has status "N", and by server id when its note has any other status.
	 * Returns the number of rows changed.
	 */
	public int changeAllEvolvedNoteStatus(String idIssue, String status, String userId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		String joinCondition = "(evolvednoteid IN (SELECT _id FROM evolvednote WHERE status = ? AND idissue = ? AND userid = ?)"
				+ " OR evolvednoteidserver IN (SELECT idserver FROM evolvednote WHERE status != ? AND idissue = ? AND userid = ?))";
		String whereClause = joinCondition 
				+ " AND userid = ?";
		String tables = "evolvednoteshare";
		
		ContentValues values = new ContentValues();
		
		values.put("status", status);
		values.put("lastupdate", MondadoriHelpers.getTimestampMillis());
		
		// The seven arguments in placeholder order are the status, issue and user for each
		// subquery, then the share's own userid.
		return db.update(tables, values, whereClause, new String[]{"N", idIssue, userId, "N", idIssue, userId, userId});
	}
	
	/**
	 * Joins notes (en) with shares (ens) using the same rule as changeAllEvolvedNoteStatus. It
	 * keeps rows for this issue and user where the share status is not "S" and the note status is
	 * not "D". A NULL status fails these comparisons, so such rows are left out as well.
	 */
	public DBEvolvedNoteShare[] getEvolvedNoteSharesToSynchronize(String idIssue, String userId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String joinCondition = "((en.status = ? AND ens.evolvednoteid = en._id)"
				+ " OR ( en.status != ? AND ens.evolvednoteidserver = en.idserver))";
		String whereClause = joinCondition 
				+ " AND idissue = ? "
				+ " AND ens.userid = ? " 
				+ " AND en.userid = ens.userid"
				+ " AND ens.status != ? AND en.status != ?";
		String tables = "evolvednote en, evolvednoteshare ens";

		String[] columns = new String[1];
		// One array entry carries two select items, every share column plus the note's imagepath.
		columns[0] = "ens.*, en.imagepath"; 

		Cursor c = db.query(tables, columns, whereClause, new String[]{"N", "N", idIssue, userId, "S", "D"}, null, null, null);
		
		// The array is sized from the cursor count, so no matches gives an empty array rather than
		// null.
		DBEvolvedNoteShare[] evolvedNoteShareList = new DBEvolvedNoteShare[c.getCount()];

		for(int i = 0; i < c.getCount(); i++) {
			evolvedNoteShareList[i] = new DBEvolvedNoteShare(c, i);
			// The evolvednoteshare table has no imagepath column, so the value is read from the
			// joined note and set separately.
			evolvedNoteShareList[i].imageFilePath = c.getString(c.getColumnIndex("imagepath"));
			Log.d("MEBOOK", "sync evolved note share:" + evolvedNoteShareList[i].sharedWith);
		}
		c.close();
		return evolvedNoteShareList;
	}
}
