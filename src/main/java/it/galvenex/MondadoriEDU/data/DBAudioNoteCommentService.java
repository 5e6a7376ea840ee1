/*
 * Stores and queries comments on audio notes in the local SQLite table audionotecomment, through
 * one shared instance whose DatabaseHelper is obtained by sending a signal. getInstance creates
 * the table when it is missing and also obtains the audio note service; several deletes, the
 * status change and the sync query read the audionote table through subselects or a join. A
 * comment points at its note by the local audionoteid or by audionoteidserver. The note-scoped
 * methods choose that column by whether the note's idServer is null or empty. Most queries also
 * filter on user id, and listing, counting and sync skip rows whose status is "D".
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

public class DBAudioNoteCommentService {
	
	/**
	 * Created lazily by getInstance and reused afterwards.
	 */
	private static DBAudioNoteCommentService _instance;
	
    private DatabaseHelper dbHelper;
	
	public static DBAudioNoteCommentService getInstance() {
		if(_instance == null) {
			_instance = new DBAudioNoteCommentService();
			// The signal's reply is cast to DatabaseHelper, so whatever handles this signal must
			// return one; checkTable below needs dbHelper to be set first.
			_instance.dbHelper = (DatabaseHelper) SignalCenter.getInstance().sendSignal(null,new Signal(R.string.SIGNAL_LOCALDB_GET_DBHELPER,null));
			_instance.checkTable();
			DBAudioNoteService.getInstance();
		}

		return _instance;
	}
	
	public void checkTable() {
		// Schema version this code expects, kept in the preference table_version_audionotecomment.
		int version=1;
		if(!this.dbHelper.checkTable("audionotecomment")) {
			SQLiteDatabase db = this.dbHelper.getWritableDatabase();
			db.execSQL("CREATE TABLE audionotecomment (_id INTEGER PRIMARY KEY  NOT NULL ,idserver INTEGER DEFAULT (NULL) ,audionoteid INTEGER,audionoteidserver INTEGER,text VARCHAR,userid VARCHAR DEFAULT (''),status VARCHAR(1),lastupdate INTEGER,creationtime INTEGER,author_username VARCHAR,author_friendlyname VARCHAR,read INTEGER DEFAULT 1);");
		} else {
			// If the stored number is below 1, upgradeTable runs with it. In both branches the
			// preference is then set to 1, so a freshly created table never goes through
			// upgradeTable.
			int currentVersion=MondadoriHelpers.getPreferenceInt("table_version_audionotecomment");
			if(currentVersion<version) {
				this.upgradeTable(currentVersion);
			}
		}
		MondadoriHelpers.setPreferenceInt("table_version_audionotecomment",version);
	}
	
	private void upgradeTable(int fromVersion) {
		
	}
	
	public DBAudioNoteComment getAudioNoteComment(int audioNoteCommentId) {
		Cursor cursor=dbHelper.getReadableDatabase().query("audionotecomment", DBAudioNoteComment.COLUMNS,"_id = ?",new String[]{String.valueOf(audioNoteCommentId)},null,null,null);
		// Reads only the first matching row and returns null when nothing matches.
		DBAudioNoteComment result = cursor.getCount() == 0 ? null : new DBAudioNoteComment(cursor,0);
		cursor.close();
		return result;
	}
	
	public DBAudioNoteComment getAudioNoteCommentByIdServer(long id,String userId) {
		// The same server id can exist once per user, so userid is part of the match.
		Cursor cursor=dbHelper.getReadableDatabase().query("audionotecomment", DBAudioNoteComment.COLUMNS,"idserver = ? AND userid = ?",new String[]{String.valueOf(id),userId},null,null,null);
		DBAudioNoteComment result = cursor.getCount() == 0 ? null : new DBAudioNoteComment(cursor,0);
		cursor.close();
		return result;
	}
	
	public DBAudioNoteComment getAudioNoteCommentByCreationTime(String creationtime,String userId) {
		Cursor cursor=dbHelper.getReadableDatabase().query("audionotecomment", DBAudioNoteComment.COLUMNS,"creationtime = ? AND userid = ?",new String[]{creationtime,userId},null,null,null);
		DBAudioNoteComment result = cursor.getCount() == 0 ? null : new DBAudioNoteComment(cursor,0);
		cursor.close();
		return result;
	}

	/**
	 * Inserts or updates. With a non-null id, the row with that _id is updated and the id is
	 * returned even if no row matched. With a null id, a null _id is put and SQLite assigns the
	 * rowid; insert returns that rowid, or -1 on failure.
	 */
	public Long setAudioNoteComment(DBAudioNoteComment audioNoteComment) {
		ContentValues cv = new ContentValues();
		cv.put("_id", audioNoteComment.id);
		cv.put("idserver", audioNoteComment.idServer);
		cv.put("text", audioNoteComment.text);
		cv.put("audionoteid", audioNoteComment.audioNoteId);
		cv.put("audionoteidserver", audioNoteComment.audioNoteIdServer);
		cv.put("author_username", audioNoteComment.authorUserName);
		cv.put("author_friendlyname", audioNoteComment.authorFriendlyName);
		cv.put("userid",audioNoteComment.userid);
		cv.put("read",audioNoteComment.read);
		
		// lastupdate, creationtime and status are only written when set. An update then leaves the
		// stored values alone, and an insert leaves those columns at their defaults.
		if(audioNoteComment.lastUpdate!=null) {
			cv.put("lastupdate", audioNoteComment.lastUpdate);
		}
		if(audioNoteComment.creationtime!=null) {
			cv.put("creationtime",audioNoteComment.creationtime);
		}
		if(audioNoteComment.status!=null) {
			cv.put("status",audioNoteComment.status);
		}
		long id=0;
		if(audioNoteComment.id!=null) {
			this.updateAudioNoteComment(audioNoteComment.id,cv);
			id=audioNoteComment.id;
		} else {
			id=dbHelper.getWritableDatabase().insert("audionotecomment", null, cv);
		}
		return id;
	}
	
	public int updateAudioNoteComment(Integer audioNoteCommentId,ContentValues newValues) {
		int numUpdated = dbHelper.getWritableDatabase().update(
				"audionotecomment",  //table
				newValues, //ContentValues
				"_id= ?", //String where
				new String[]{String.valueOf(audioNoteCommentId)} //String[] selectedArgs
				);
		// 0 when no row has that _id.
		return numUpdated;
	}
	
	/**
	 * Returns an open cursor that the caller must close, ordered by creationtime. Example: a note
	 * with idServer "42" matches audionoteidserver = '42', while a note with an empty idServer and
	 * id 7 matches audionoteid = '7'.
	 */
	public Cursor getAudioNoteComments(DBAudioNote audioNote) {
		Cursor cursor=null;
		String filter="";
		String id="";
		if(audioNote.idServer==null || "".equals(audioNote.idServer)) {
			id=String.valueOf(audioNote.id);
			filter="audionoteid = ?  AND status != ? AND userid = ?";
		} else {
			id=audioNote.idServer;
			filter="audionoteidserver = ?  AND status != ? AND userid = ?";
		}
		cursor=dbHelper.getReadableDatabase().query("audionotecomment", DBAudioNoteComment.COLUMNS,filter,new String[]{id,"D",audioNote.userId},null,null,"creationtime");
		return cursor;
	}
	
	public int countUnreadAudioNoteComments(DBAudioNote audioNote) {
		Cursor cursor=null;
		String filter="";
		String id="";
		if(audioNote.idServer==null || "".equals(audioNote.idServer)) {
			// notes not yet on the server have no unread comments
			return 0;
		} else {
			id=audioNote.idServer;
			// Only rows with read = 0 are counted; new rows default to read 1 unless the caller
			// sets it.
			filter="audionoteidserver = ?  AND status != ? AND userid = ? AND read = 0";
		}
		cursor=dbHelper.getReadableDatabase().query("audionotecomment", DBAudioNoteComment.COLUMNS,filter,new String[]{id,"D",audioNote.userId},null,null,"creationtime");
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
	
	public int changeAudioNoteCommentStatus(Integer audioNoteCommentId,String newStatus) {
		ContentValues cvs = new ContentValues();
		cvs.put("status", newStatus);
		// Every status change also stamps lastupdate with the current time in milliseconds.
		cvs.put("lastupdate", MondadoriHelpers.getTimestampMillis());
		int numUpdated = dbHelper.getWritableDatabase().update(
				"audionotecomment",  //table
				cvs, //ContentValues
				"_id= ?", //String where
				new String[]{String.valueOf(audioNoteCommentId)} //String[] selectedArgs
				);
		return numUpdated;
	}
	
	/**
	 * oldId is matched against the local audionoteid, so this copies a note's new server id into
	 * all of its comments, for every user.
	 */
	public int updateCommentsAudioNoteServerId(String oldId,String newId) {
		ContentValues cvs = new ContentValues();
		cvs.put("audionoteidserver", newId);
		int numUpdated = dbHelper.getWritableDatabase().update(
				"audionotecomment",  //table
				cvs, //ContentValues
				"audionoteid= ?", //String where
				new String[]{oldId} //String[] selectedArgs
				);
		return numUpdated;
	}
	
	public void deleteAudioNoteComment(Integer audioNoteCommentId) {
		dbHelper.getWritableDatabase().delete("audionotecomment", "_id = ?", new String[] {String.valueOf(audioNoteCommentId)});
	}
	
	public void deleteAudioNoteCommentByIdServer(long idServer,String userId) {
		dbHelper.getWritableDatabase().delete("audionotecomment", "idserver = ? AND userid = ?", new String[] {String.valueOf(idServer),userId});
	}
	
	public void deleteAllAudioNoteComments(DBAudioNote audioNote) {
		String filter="";
		String id="";
		if(audioNote.idServer==null || "".equals(audioNote.idServer)) {
			id=String.valueOf(audioNote.id);
			filter="audionoteid = ?  AND userid= ?";
		} else {
			id=audioNote.idServer;
			filter="audionoteidserver = ?  AND userid= ?";
		}
		// Unlike listing, this removes comments of every status, including "D".
		dbHelper.getWritableDatabase().delete("audionotecomment", filter, new String[] {id,audioNote.userId});
	}
	

	/**
	 * Deletes in two passes that match disjoint rows. The first pass takes comments linked by a
	 * non-empty server id to a server note of the issue. The second takes comments with no server
	 * link, matched through the note's local _id.
	 */
	public void deleteAllIssueAudioNoteComments(String idissue,String userid) {
		String filter="audionoteidserver != '' AND audionoteidserver IS NOT NULL AND userid = ? AND audionoteidserver IN (SELECT DISTINCT idserver FROM audionote WHERE idissue = ? AND userid= ?)";
		dbHelper.getWritableDatabase().delete("audionotecomment", filter, new String[] {userid,idissue,userid});
		filter="(audionoteidserver = '' OR audionoteidserver IS NULL) AND audionoteid IN (SELECT DISTINCT _id FROM audionote WHERE idissue = ? AND userid= ?)";
		dbHelper.getWritableDatabase().delete("audionotecomment", filter, new String[] {idissue,userid});
	}
	
	/**
	 * Same two passes as above, but across all users.
	 */
	public void deleteAllIssueAudioNoteComments(String idissue) {
		String filter="audionoteidserver != '' AND audionoteidserver IS NOT NULL AND audionoteidserver IN (SELECT DISTINCT idserver FROM audionote WHERE idissue = ?)";
		dbHelper.getWritableDatabase().delete("audionotecomment", filter, new String[] {idissue});
		filter="(audionoteidserver = '' OR audionoteidserver IS NULL) AND audionoteid IN (SELECT DISTINCT _id FROM audionote WHERE idissue = ?)";
		dbHelper.getWritableDatabase().delete("audionotecomment", filter, new String[] {idissue});
	}
	
	public void markNoteCommentsRead(DBAudioNote audioNote) {
		ContentValues cv = new ContentValues();
		cv.put("read", 1);
		String filter="";
		String id="";
		if(audioNote.idServer==null || "".equals(audioNote.idServer)) {
			id=String.valueOf(audioNote.id);
			filter="audionoteid = ?  AND userid= ?";
		} else {
			id=audioNote.idServer;
			filter="audionoteidserver = ?  AND userid= ?";
		}
		// Marks every comment of the note as read, whatever its status.
		dbHelper.getWritableDatabase().update("audionotecomment", cv, filter, new String[] {id,audioNote.userId});
	}
	

	
	/**
	 * A comment is updated when its note is found by local _id among the issue's "N" notes, or by
	 * server id among the issue's notes whose status is not "N". This mirrors how the sync query
	 * chooses the join column.
	 */
	public int changeAllAudioNoteStatus(String idIssue,String newStatus,String userId) {
		String filter="userid = ? AND (audionoteid IN (SELECT _id FROM audionote WHERE status = ? AND idissue = ? AND userid = ?) OR audionoteidserver IN (SELECT idserver FROM audionote WHERE status != ? AND idissue = ? AND userid = ?))";
		String tables="audionotecomment";
		ContentValues cvs = new ContentValues();
		cvs.put("status", newStatus);
		cvs.put("lastupdate", MondadoriHelpers.getTimestampMillis());
		// Arguments in order: the comment's userid; then status, issue and user for the local-id
		// subselect; then status, issue and user for the server-id subselect.
		int numUpdated = dbHelper.getWritableDatabase().update(
				tables,  //table
				cvs, //ContentValues
				filter, //String where
				new String[]{userId,"N",idIssue,userId,"N",idIssue,userId} //String[] selectedArgs
				);
		return numUpdated;
	}
	
	public DBAudioNoteComment[] getAudioNoteCommentsToSynchronize(String idIssue,String userId) {
		// A comment joins an "N" note by local id and any other note by server id. Comments with
		// status "S" or "D" and notes with status "D" are left out. The unqualified idissue refers
		// to the audionote column, since the comment table has none.
		String filter="((an.status = ? AND anc.audionoteid = an._id) OR ( an.status != ? AND anc.audionoteidserver = an.idserver)) AND idissue = ?  AND anc.userid = ? AND an.userid = ?  AND anc.status != ? AND an.status != ?  AND an.userid = anc.userid";
		String tables="audionote an, audionotecomment anc";
		Cursor cursor=dbHelper.getReadableDatabase().query(
				tables,  //table
				new String[] {"anc.*, an.audiofile_path"}, //columns
				filter, //String where
				new String[]{"N","N",idIssue,userId,userId,"S","D"}, //String[] selectedArgs
				null,  //String groupBy
				null, //String having
				null //String order by
				);
		// The array is sized from the cursor count, and row i of the cursor fills element i.
		DBAudioNoteComment[] audioNoteComments=new DBAudioNoteComment[cursor.getCount()];
		for(int i=0;i<cursor.getCount();i++) {
			audioNoteComments[i]=new DBAudioNoteComment(cursor,i);
			// The note's audio file path is not a comment column, so it is copied from the joined
			// audiofile_path onto each comment.
			audioNoteComments[i].audioFilePath=cursor.getString(cursor.getColumnIndex("audiofile_path"));
			Log.d("MEBOOK","sync audio note comment:"+audioNoteComments[i].text);
		}
		cursor.close();
		return audioNoteComments;
	}

}
