/*
 * Keeps the local SQLite table of audio note shares and offers lookups, upserts, status changes
 * and deletions on it. A single instance gets its database helper through a signal, creates the
 * table on first use and records schema version 1 in preferences. A share points at its parent
 * note either by local id (audionoteid) or by server id (audionoteidserver). The per-note methods
 * pick that key by whether the note has a non-empty server id, and the issue-wide queries read the
 * audionote table to resolve the link. Returned cursors stay open and the caller must close them.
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

public class DBAudioNoteShareService {
	
	private static DBAudioNoteShareService _instance = null;

	private DatabaseHelper dbHelper;
	
	public static DBAudioNoteShareService getInstance() {
		if (_instance == null) {
			_instance = new DBAudioNoteShareService();
			// The helper must be assigned before checkTable runs, since that method queries and
			// writes through it.
			_instance.dbHelper = (DatabaseHelper)SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_LOCALDB_GET_DBHELPER, null));
			_instance.checkTable();
			// Also obtains the audio note service instance; the issue-wide deletes and the sync
			// query read that service's audionote table.
			DBAudioNoteService.getInstance();
		}
		
		return _instance;
	}
	
	/**
	 * Creates the table when it is absent; otherwise a stored version below 1 is passed to
	 * upgradeTable. The version preference is written as 1 after either branch, so later calls
	 * take the else path and skip the upgrade.
	 */
	public void checkTable() {
		if (!dbHelper.checkTable("audionoteshare")) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.execSQL(
				"CREATE TABLE audionoteshare (_id INTEGER PRIMARY KEY  NOT NULL ," +
				"idserver INTEGER DEFAULT (NULL) ," +
				"audionoteid INTEGER,audionoteidserver INTEGER,"+
				"sharedwith VARCHAR DEFAULT (''),"+
				"userid INTEGER NOT NULL,"+
				"status VARCHAR(1)," +
				"lastupdate INTEGER,"+
				"creationtime INTEGER);");		}
		else {
			int table_version = MondadoriHelpers.getPreferenceInt("table_version_audionoteshare");
			if (table_version < 1) {
				upgradeTable(table_version);
			}
		}
		
		MondadoriHelpers.setPreferenceInt("table_version_audionoteshare", 1);
	}
	
	private void upgradeTable(int from_version) {
		
	}
	
	/**
	 * Returns the share whose local _id matches, built from the first cursor row, or null when no
	 * row exists; the cursor is closed before returning in both cases.
	 */
	public DBAudioNoteShare getAudioNoteShare(int id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor result = db.query(
			"audionoteshare",
			DBAudioNoteShare.COLUMNS,
			"_id = ?",
			new String[]{String.valueOf(id)},
			null,
			null,
			null);
		
		DBAudioNoteShare audionoteshare = null;
		if (result.getCount() != 0) {
			audionoteshare = new DBAudioNoteShare(result, 0);
		}
		result.close();

		return audionoteshare;
	}
	
	/**
	 * Same lookup keyed by server id and user, so a row with the same server id under another user
	 * does not match.
	 */
	public DBAudioNoteShare getAudioNoteShareByIdServer(long idserver, String userid) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor result = db.query(
			"audionoteshare",
			DBAudioNoteShare.COLUMNS,
			"idserver = ? AND userid = ?",
			new String[]{String.valueOf(idserver), userid},
			null,
			null,
			null);
		
		DBAudioNoteShare audionoteshare = null;
		if (result.getCount() != 0) {
			audionoteshare = new DBAudioNoteShare(result, 0);
		}
		result.close();

		return audionoteshare;
	}
	
	/**
	 * Looks up by creation time and user; if several rows share that timestamp, the first row the
	 * cursor returns wins.
	 */
	public DBAudioNoteShare getAudioNoteShareByCreationTime(String creationtime, String userid) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor result = db.query(
			"audionoteshare",
			DBAudioNoteShare.COLUMNS,
			"creationtime = ? AND userid = ?",
			new String[]{creationtime, userid},
			null,
			null,
			null);
		
		DBAudioNoteShare audionoteshare = null;
		if (result.getCount() != 0) {
			audionoteshare = new DBAudioNoteShare(result, 0);
		}
		result.close();

		return audionoteshare;
	}
		
	/**
	 * Inserisce o aggiorna un elemento nella tabella la nota audio condivisa
	 * @param audionoteshare con i valori da salvare
	 * @return l'id della riga appena salvata
	 */
	public Long setAudioNoteShare(DBAudioNoteShare audionoteshare) {
		// A non-null id means the row already exists and is updated in place; for example, id 7
		// updates the row with _id 7 and returns 7 (the update's row count is not checked). With a
		// null id, _id is put as NULL, SQLite assigns a new rowid, and insert returns it, or -1 if
		// the insert fails.
		long saved_id = 0;
		
		ContentValues values = new ContentValues();
		values.put("_id", audionoteshare.id);
		values.put("idserver", audionoteshare.idServer);
		values.put("audionoteid", audionoteshare.audioNoteId);
		values.put("audionoteidserver", audionoteshare.audioNoteIdServer);
		values.put("sharedwith", audionoteshare.sharedWith);
		values.put("userid", audionoteshare.userid);
				
		// These nullable fields are put only when set, so an update leaves their stored values
		// untouched instead of overwriting them with NULL.
		if (audionoteshare.lastUpdate != null) {
			values.put("lastupdate", audionoteshare.lastUpdate);
		}
		if (audionoteshare.creationtime != null) {
			values.put("creationtime", audionoteshare.creationtime);
		}
		if (audionoteshare.status != null) {
			values.put("status", audionoteshare.status);
		}
		
		
		if (audionoteshare.id != null) {
			updateAudioNoteShare(audionoteshare.id, values);
			saved_id = audionoteshare.id.intValue();
		}
		else {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			saved_id = db.insert(
				"audionoteshare",
				null,
				values);
		}
		
		return saved_id;
	}
	
	/**
	 * Writes whichever columns are present in values to the row with that _id. It returns the
	 * number of rows changed, which is 0 or 1 because _id is the primary key.
	 */
	public int updateAudioNoteShare(Integer id, ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		return db.update(
			"audionoteshare",
			values,
			"_id= ?",
			new String[]{String.valueOf(id)});
	}
	
	/**
	 * Picks the key from the note: a note with idServer "345" matches audionoteidserver "345",
	 * while a note with an empty idServer and id 12 matches audionoteid "12". Rows come back
	 * ordered by creationtime.
	 */
	public Cursor getAudioNoteShares(DBAudioNote audionote) {
		String note_id = null;
		String where_value = null;
		if (audionote.idServer != null && !"".equals(audionote.idServer)) {
			note_id = audionote.idServer;
			where_value = "audionoteidserver = ?  AND userid = ?";
		}
		else {
			note_id = String.valueOf(audionote.id);
			where_value = "audionoteid = ?  AND userid = ?";
		}
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		return db.query(
			"audionoteshare",
			DBAudioNoteShare.COLUMNS,
			where_value,
			new String[]{note_id, audionote.userId},
			null,
			null,
			"creationtime");
	}
	
	/**
	 * Sets the status and stamps lastupdate with the current time in milliseconds; returns the
	 * number of rows changed.
	 */
	public int changeAudioNoteShareStatus(Integer id, String status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("lastupdate", MondadoriHelpers.getTimestampMillis());
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db.update(
			"audionoteshare",
			values,
			"_id= ?",
			new String[]{String.valueOf(id)});
	}
	
	/**
	 * Once a local note has a server id, this copies that id into every share that references the
	 * note by local id, for any user, and returns how many rows changed.
	 */
	public int updateSharesAudioNoteServerId(String audionoteid, String audionoteidserver) {
		ContentValues values = new ContentValues();
		values.put("audionoteidserver", audionoteidserver);
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db.update(
			"audionoteshare",
			values,
			"audionoteid= ?",
			new String[]{audionoteid});
	}
	
	public void deleteAudioNoteShare(Integer id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("audionoteshare", "_id = ?", new String[]{String.valueOf(id)});
	}
	
	public void deleteAudioNoteShareByIdServer(long idserver,String userid) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("audionoteshare", "idserver = ? AND userid = ?", new String[]{String.valueOf(idserver),userid});
	}
	
	/**
	 * Uses the same key choice as getAudioNoteShares, then deletes every share of that note for
	 * the note's user.
	 */
	public void deleteAllAudioNoteShares(DBAudioNote audionote) {
		String audionote_value = null;
		String where_value = null;
		if (audionote.idServer == null || "".equals(audionote.idServer)) {
			audionote_value = String.valueOf(audionote.id);
			where_value = "audionoteid = ?  AND userid= ?";
		}
		else {
			audionote_value = audionote.idServer;
			where_value = "audionoteidserver = ?  AND userid= ?";
		}
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("audionoteshare", where_value, new String[]{audionote_value,audionote.userId});
	}
	
	/**
	 * Two deletes cover the two ways a share links to a note. The first removes shares with a
	 * non-empty server id found among the server ids of the issue's notes. The second removes
	 * shares with an empty or NULL server id whose audionoteid is among the local ids of those
	 * notes. The two conditions are disjoint, so no row matches both passes.
	 */
	public void deleteAllIssueAudioNoteShares(String id_issue, String userid) {
		String where_value = "audionoteidserver != '' AND audionoteidserver IS NOT NULL AND userid = ? AND "+
		"audionoteidserver IN (SELECT DISTINCT idserver FROM audionote"+
		" WHERE idissue = ? AND userid= ?)";
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("audionoteshare", where_value, new String[]{userid,id_issue,userid});
		
		where_value = "(audionoteidserver = '' OR audionoteidserver IS NULL) AND "+
		"audionoteid IN (SELECT DISTINCT _id FROM audionote"+
		" WHERE idissue = ? AND userid= ?)";
		db = dbHelper.getWritableDatabase();
		db.delete("audionoteshare", where_value, new String[]{id_issue,userid});
	}
	
	
	/**
	 * Same two passes with no user filter, clearing the issue's shares for all users.
	 */
	public void deleteAllIssueAudioNoteShares(String id_issue) {
		String where_value = "audionoteidserver != '' AND audionoteidserver IS NOT NULL AND "+
		"audionoteidserver IN (SELECT DISTINCT idserver FROM audionote"+
		" WHERE idissue = ?)";
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("audionoteshare", where_value, new String[]{id_issue});
		
		where_value = "(audionoteidserver = '' OR audionoteidserver IS NULL) AND "+
		"audionoteid IN (SELECT DISTINCT _id FROM audionote"+
		" WHERE idissue = ?)";
		db = dbHelper.getWritableDatabase();
		db.delete("audionoteshare", where_value, new String[]{id_issue});
	}
	
	
	/**
	 * Sets status and lastupdate on every share of the issue's notes for the user. It goes through
	 * an _id IN subquery because SQLiteDatabase.update targets one table and cannot take the join
	 * directly. Arguments bind in order: "N" twice for the note-status tests, then id_issue, then
	 * userid.
	 */
	public int changeAllAudioNoteStatus(String id_issue, String status, String userid) {
		String where_value = "((an.status = ? AND ans.audionoteid = an._id"+
		") OR ( an.status != ? AND ans.audionoteidserver = an.idserver"+
		")) AND idissue = ?"+
		"  AND ans.userid = ?"+
		"  AND an.userid = ans.userid";
		String tables = "audionote an, audionoteshare ans";
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("lastupdate", MondadoriHelpers.getTimestampMillis());
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db.update(
			"audionoteshare",
			values,
			"_id IN (SELECT ans._id FROM "+tables+" WHERE "+where_value+")",
			new String[]{"N","N",id_issue,userid});
	}
	
	/**
	 * Returns the user's shares of the issue's notes whose share status differs from 'S' and whose
	 * note status differs from 'D'. A NULL status fails either test and leaves the row out. Each
	 * element also carries the note's audiofile_path from the joined row.
	 */
	public DBAudioNoteShare[] getAudioNoteSharesToSynchronize(String id_issue, String userid) {
		// notes still in status 'N' are matched by local id, the others by server id
		String where_value = "((an.status = ? AND ans.audionoteid = an._id"+
		") OR ( an.status != ? AND ans.audionoteidserver = an.idserver"+
		")) AND idissue = ?"+
		"  AND ans.userid = ?"+
		"  AND an.userid = ans.userid"+
		" AND ans.status != ? AND an.status != ?";
		String tables = "audionote an, audionoteshare ans";
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor result = db.query(
			tables,
			new String[]{"ans.*, an.audiofile_path"},
			where_value,
			new String[]{"N","N",id_issue,userid,"S","D"},
			null,
			null,
			null);

		// The array is sized to the row count, so an issue with no pending shares yields an empty
		// array, never null.
		DBAudioNoteShare[] audionoteshares = new DBAudioNoteShare[result.getCount()];
		for (int i=0 ; i < result.getCount(); i++) {
			audionoteshares[i] = new DBAudioNoteShare(result, i);
			// Read right after the constructor for position i, so this relies on the cursor still
			// being on row i.
			audionoteshares[i].audioFilePath = result.getString(result.getColumnIndex("audiofile_path"));
			Log.d("MEBOOK", "sync audio note share:"+audionoteshares[i].sharedWith);
		}
		result.close();

		return audionoteshares;
	}
}
