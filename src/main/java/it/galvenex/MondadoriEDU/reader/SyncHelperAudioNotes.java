/*
 * Builds the audio-note parts of a server sync exchange and applies the server's reply to the
 * local database and the issue's audio folder. sendAudioNotesToSync collects the notes, comments
 * and shares flagged as new, changed or deleted into one meta/changes map. The upload and download
 * methods build separate request maps that list audio files to transfer.
 * receiveAudioNotesSyncUpdate reads a reply map, clears the issue's local data when the reply's
 * allData flag is true, and then inserts, updates or deletes notes, comments and shares by server
 * id. It then stores the reply's lastSync and asks the reader to refresh placeholders. The methods
 * share state only through the DB services, the stored preferences and the SignalCenter, which
 * supplies the current issue and keeps the last-sync timestamps.
 */
package it.galvenex.MondadoriEDU.reader;

import android.database.Cursor;
import android.util.Log;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.data.DBAudioNote;
import it.galvenex.MondadoriEDU.data.DBAudioNoteComment;
import it.galvenex.MondadoriEDU.data.DBAudioNoteCommentService;
import it.galvenex.MondadoriEDU.data.DBAudioNoteService;
import it.galvenex.MondadoriEDU.data.DBAudioNoteShare;
import it.galvenex.MondadoriEDU.data.DBAudioNoteShareService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SyncHelperAudioNotes {
	/* Audio Note - Synchronization */
	public static final String SYNC_FEATURE_KEY = "audioNotes";
	/**
	 * Name under which the last-sync timestamp is read and written through the SignalCenter,
	 * together with the user id and the issue id.
	 */
	public static final String LAST_SYNC_KEY = "lastSyncAudioNote";
	/**
	 * Protocol version sent in the meta of most requests; the upload method puts it only in each
	 * note's own meta, and the non-empty download request omits it.
	 */
	public static final int SYNC_VERSION = 2;

	/**
	 * Canonical paths resolve ".." segments and symbolic links before the prefix test. The
	 * appended separator keeps "/a/notes2" from matching the base "/a/notes", and it also rejects
	 * a target equal to the base. An IOException counts as not inside, so the caller skips the
	 * deletion.
	 */
	private static boolean isInsideFolder(File base, File target) {
		try {
			return target.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The file name is appended to audioFolder directly, so the folder must end in a separator,
	 * and every caller here passes one ending in "/". The deletion goes ahead only if the folder
	 * lies under the issues path and the joined file stays inside the folder. For example, the
	 * name "../x.m4a" resolves outside the folder and is only logged. A null name does nothing.
	 */
	private static void deleteAudioFile(String audioFolder, String fileName) {
		if (fileName == null) return;
		File folder = new File(audioFolder);
		if (isInsideFolder(new File(MondadoriHelpers.getIssuesPath()), folder)
				&& isInsideFolder(folder, new File(audioFolder + fileName))) {
			MondadoriHelpers.deleteFiles(audioFolder + fileName);
		} else {
			Log.w("MEBOOK", "Skipping audio file outside the audio notes folder: " + fileName);
		}
	}

	/**
	 * Adds to the sync array the audio notes, comments and shares to synchronize
	 * 
	 * @param syncArray the array that will be sent to the server
	 */
	public void sendAudioNotesToSync(ArrayList<Object> syncArray) {
		 // Get the id of the current issue
		String currentIssue = (String) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));
		// The user id and the current issue key the last-sync lookup and every DB query below.
		String userId = MondadoriHelpers.getPreferenceString("userid");
		// The timestamp of the previous sync for this user, issue and feature; an empty value is
		// replaced by "0" before it is sent.
		String lastSyncNotesString = (String) SignalCenter.getInstance().sendSignal(null, 
								new Signal(R.string.SIGNAL_SYNCHRONIZE_GET_LASTSYNC, 
										new String[] {userId, currentIssue, LAST_SYNC_KEY  }
										));
		int pos;
		int len;
		ArrayList<Map<String,Object>> audioNotesSyncArray;
		audioNotesSyncArray = new ArrayList<Map<String,Object>>();
		// A null result is treated as nothing to send, and the empty list is still included in the
		// request.
		DBAudioNote[] audioNotesToSync = DBAudioNoteService.getInstance().getSyncAudioNotes(currentIssue, userId);
		if (audioNotesToSync != null) {
			len = audioNotesToSync.length;
			for (pos = 0 ; pos < len; pos++) {
				Map<String,Object> audioNoteMap = new HashMap<String,Object>();
				DBAudioNote currNote = audioNotesToSync[pos];
				// New notes have no server id, so the "audio" file name is what identifies them.
				// receiveAudioNotesSyncUpdate later uses that file name to find the local row when
				// the reply brings a server id the DB does not know yet.
				if ("N".equals(currNote.status)) { //new
					Log.d("MEBOOK", "New audio note: "+currNote.title);
					audioNoteMap.put("username", currNote.authorUsername);
					audioNoteMap.put("firstnameLastname", currNote.authorFriendlyName);
					audioNoteMap.put("page", currNote.page);
					audioNoteMap.put("title", currNote.title);
					audioNoteMap.put("audio", currNote.audiofilePath);
					audioNoteMap.put("x", currNote.position_x);
					audioNoteMap.put("y", currNote.position_y);
					audioNoteMap.put("lastUpdate", Long.valueOf(currNote.lastUpdate));
					audioNoteMap.put("lastUpdateAudio", Long.valueOf(currNote.lastupdateAudio));
					audioNoteMap.put("shareType", currNote.shareType);
					audioNotesSyncArray.add(audioNoteMap);
				} else if ("C".equals(currNote.status)) { //changed
					Log.d("MEBOOK", "Changed audio note: "+currNote.title);
					// Changed notes carry the same fields plus serverId; Long.valueOf requires
					// idServer to hold a numeric string.
					audioNoteMap.put("serverId", Long.valueOf(currNote.idServer));
					audioNoteMap.put("username", currNote.authorUsername);
					audioNoteMap.put("firstnameLastname", currNote.authorFriendlyName);
					audioNoteMap.put("page", currNote.page);
					audioNoteMap.put("title", currNote.title);
					audioNoteMap.put("audio", currNote.audiofilePath);
					audioNoteMap.put("x", currNote.position_x);
					audioNoteMap.put("y", currNote.position_y);
					audioNoteMap.put("lastUpdate", currNote.lastUpdate);
					audioNoteMap.put("lastUpdateAudio", Long.valueOf(currNote.lastupdateAudio));
					audioNoteMap.put("shareType", currNote.shareType);
					audioNotesSyncArray.add(audioNoteMap);
				} else if ("D".equals(currNote.status)) { //deleted
					// Deletions send only the server id and the timestamp. Notes with any status
					// other than N, C or D, such as the "S" set after a sync, are not sent.
					Log.d("MEBOOK", "Deleted audio note: "+currNote.title);
					audioNoteMap.put("serverId", Long.valueOf(currNote.idServer));
					audioNoteMap.put("lastUpdate", Long.valueOf(currNote.lastUpdate));
					audioNotesSyncArray.add(audioNoteMap);
				} 
			}
		}

		/* Audio Note Comments Section */
		ArrayList<Map<String,Object>> audioNoteCommentsSyncArray;
		audioNoteCommentsSyncArray = new ArrayList<Map<String,Object>>();
		DBAudioNoteComment[] audioNoteCommentsToSync = DBAudioNoteCommentService.getInstance().getAudioNoteCommentsToSynchronize(currentIssue, userId);
		if (audioNoteCommentsToSync != null) {
			len = audioNoteCommentsToSync.length;
			for (pos = 0 ; pos < len; pos++) {
				Map<String,Object> audioNoteCommentsMap = new HashMap<String,Object>();
				DBAudioNoteComment currNoteComment = audioNoteCommentsToSync[pos];
				if ("N".equals(currNoteComment.status)) { //new
					Log.d("MEBOOK", "New audio note comment: "+currNoteComment.text);
					// When the parent note has no server id yet, for instance because it is new in
					// this same batch, the comment refers to it by its audio file name instead of
					// idAudioNote.
					if ((currNoteComment.audioNoteIdServer == null ) || ("".equals(currNoteComment.audioNoteIdServer)))
							audioNoteCommentsMap.put("audioNoteFile", currNoteComment.audioFilePath);
					else
						audioNoteCommentsMap.put("idAudioNote", Long.valueOf(currNoteComment.audioNoteIdServer));
					audioNoteCommentsMap.put("username", currNoteComment.authorUserName);
					audioNoteCommentsMap.put("firstnameLastname", currNoteComment.authorFriendlyName);
					audioNoteCommentsMap.put("text", currNoteComment.text);
					audioNoteCommentsMap.put("creationTime", currNoteComment.creationtime);
					audioNoteCommentsMap.put("lastUpdate", Long.valueOf(currNoteComment.lastUpdate));
					audioNoteCommentsSyncArray.add(audioNoteCommentsMap);
				} else if ("D".equals(currNoteComment.status)) { //deleted
					// Only the N and D statuses are handled for comments, so a comment with any
					// other status adds nothing.
					Log.d("MEBOOK", "Deleted audio note comment: "+currNoteComment.text);
					audioNoteCommentsMap.put("serverId", Long.valueOf(currNoteComment.idServer));
					audioNoteCommentsMap.put("lastUpdate", Long.valueOf(currNoteComment.lastUpdate));
					audioNoteCommentsSyncArray.add(audioNoteCommentsMap);
				} 
			}
		}
		
		/* Audio Note Shared With Section */
		ArrayList<Map<String,Object>> audioNoteSharesSyncArray;
		audioNoteSharesSyncArray = new ArrayList<Map<String,Object>>();
		DBAudioNoteShare[] audioNoteSharesToSync = DBAudioNoteShareService.getInstance().getAudioNoteSharesToSynchronize(currentIssue, userId);
		if (audioNoteSharesToSync != null) {
			len = audioNoteSharesToSync.length;
			for (pos = 0 ; pos < len; pos++) {
				Map<String,Object> audioNoteSharesMap = new HashMap<String,Object>();
				DBAudioNoteShare currNoteShare = audioNoteSharesToSync[pos];
				// New and changed shares are sent with identical fields, and they refer to their
				// note the same way comments do, by server id or by file name.
				if ("N".equals(currNoteShare.status) || "C".equals(currNoteShare.status)) { //new or changed
					Log.d("MEBOOK", "New audio note share: "+currNoteShare.sharedWith);
					if ((currNoteShare.audioNoteIdServer == null ) || ("".equals(currNoteShare.audioNoteIdServer)))
						audioNoteSharesMap.put("audioNoteFile", currNoteShare.audioFilePath);
					else
						audioNoteSharesMap.put("idAudioNote", Long.valueOf(currNoteShare.audioNoteIdServer));
					audioNoteSharesMap.put("sharedWithUsername", currNoteShare.sharedWith);
					audioNoteSharesMap.put("creationTime", currNoteShare.creationtime);
					audioNoteSharesMap.put("lastUpdate", Long.valueOf(currNoteShare.lastUpdate));
					audioNoteSharesSyncArray.add(audioNoteSharesMap);
				} else if ("D".equals(currNoteShare.status)) { //deleted
					Log.d("MEBOOK", "Deleted audio note share: "+currNoteShare.sharedWith);
					audioNoteSharesMap.put("serverId", Long.valueOf(currNoteShare.idServer));
					audioNoteSharesMap.put("lastUpdate", Long.valueOf(currNoteShare.lastUpdate));
					audioNoteSharesSyncArray.add(audioNoteSharesMap);
				} 
			}
		}
		
		/* Prepare the object to synchronize */
		Map<String,Object> metaDict = new HashMap<String,Object>();
		// allData is always false in the request; the reply's own allData flag decides in
		// receiveAudioNotesSyncUpdate whether local data is wiped.
		metaDict.put("issue", currentIssue );
		metaDict.put("uid", userId );
		metaDict.put("username", MondadoriHelpers.getPreferenceString("username") );
		metaDict.put("platform", "android" );
		// On a first sync the stored value is empty, so "0" is sent and the request covers
		// everything since time zero.
		if (lastSyncNotesString.length() == 0) lastSyncNotesString = "0";
		metaDict.put("lastSync", lastSyncNotesString );
		metaDict.put("getFeature", SYNC_FEATURE_KEY );
		metaDict.put("allData", false );		
		metaDict.put("version", SYNC_VERSION);
		Map<String,Object> changesDict = new HashMap<String,Object>();

		// receiveAudioNotesSyncUpdate reads these same three keys from the reply; empty lists are
		// sent as well.
		changesDict.put(SYNC_FEATURE_KEY, audioNotesSyncArray );
		changesDict.put(SYNC_FEATURE_KEY+"Comments", audioNoteCommentsSyncArray );
		changesDict.put(SYNC_FEATURE_KEY+"Share", audioNoteSharesSyncArray );
		Map<String,Object> finalDict = new HashMap<String,Object>();
		finalDict.put("meta", metaDict );
		finalDict.put("changes", changesDict );
		
		// Exactly one map is appended per call, and the caller owns syncArray and sends it.
		syncArray.add(finalDict);
	}
	
	/**
	 * Lists the current user's notes whose audio file still has to be uploaded, looked up in the
	 * issue's audio-notes folder, as one upload request appended to syncArray.
	 */
	public void syncNotesAudiofileToUpload(ArrayList<Object> syncArray){
		// Get the id of the current issue
		String currentIssue = (String) SignalCenter.getInstance().sendSignal( null,
				new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));
		
		// Retrieve all the audio notes with audio file to upload
		DBAudioNote [] notesWithAudiofileToUpload 
			= DBAudioNoteService.getInstance().getAudioNotesWithAudiofileToUpload(currentIssue, 
					MondadoriHelpers.getPreferenceString("userid"),
						MondadoriHelpers.getIssuesPath() 
					 + "/" 
					 + currentIssue 
					 + "/" 
					 + MondadoriHelpers.getString(R.string.AFLIPIT_AUDIONOTES_FOLDER));
		
		// initialize the array that will be sent to server
		ArrayList<Map<String,Object>> dicArray = new ArrayList<Map<String,Object>>();
		// Adding to dictionary the array of the audio notes
		if (notesWithAudiofileToUpload != null) {
			// Each note gets its own meta with its issue and the feature audioNotesFileUpload.
			// serverId is always 0, so the file is identified by its name and lastUpdateAudio.
			for (DBAudioNote audioNote : notesWithAudiofileToUpload){
				Map<String,Object> tmpMetaAudioDict = new HashMap<String,Object>();
				tmpMetaAudioDict.put("issue", audioNote.idIssue);
				tmpMetaAudioDict.put("platform", "android");
				tmpMetaAudioDict.put("uid", MondadoriHelpers.getPreferenceString("userid"));
				tmpMetaAudioDict.put("getFeature", "audioNotesFileUpload");
				tmpMetaAudioDict.put("version", SYNC_VERSION);
				Map<String,Object> arrayItemMap = new HashMap<String,Object>();
				arrayItemMap.put("audio", audioNote.audiofilePath);
				arrayItemMap.put("serverId", 0);
				arrayItemMap.put("meta", tmpMetaAudioDict);
				arrayItemMap.put("lastUpdateAudio", audioNote.lastupdateAudio);
				dicArray.add(arrayItemMap);
			}
		}
		
		// Adding metadata to dictionary
		Map<String,Object> allAudioNoteFileUploadMap;
		// The outer meta carries only getFeature, and the map is appended even when the list is
		// empty.
		Map<String,Object> metaDict = new HashMap<String,Object>();
		metaDict.put("getFeature", "audiofileAudioNotesUpload");
		Map<String,Object> changesDict = new HashMap<String,Object>();
		changesDict.put("audiofileAudioNotesUpload", dicArray);
		
		allAudioNoteFileUploadMap = new HashMap<String,Object>();
		allAudioNoteFileUploadMap.put("meta", metaDict);
		allAudioNoteFileUploadMap.put("changes", changesDict);
		
		// Add to array that will be sent to the Server
		syncArray.add(allAudioNoteFileUploadMap);
	}
	
	/**
	 * Appends a download request whose file list is always empty, with the version in its meta.
	 */
	public void syncEmptyNotesAudiofileToDownload(ArrayList<Object> syncArray) {
		// Adding metadata to dictionary
		Map<String,Object> allAudioNoteFileDownloadMap;
		Map<String,Object> metaDict = new HashMap<String,Object>();
		metaDict.put("getFeature", "audiofileAudioNotesDownload");
		metaDict.put("version", SYNC_VERSION);
		Map<String,Object> changesDict = new HashMap<String,Object>();
		changesDict.put("audiofileAudioNotesDownload", new ArrayList<Object>());
		allAudioNoteFileDownloadMap = new HashMap<String,Object>();
		allAudioNoteFileDownloadMap.put("meta", metaDict);
		allAudioNoteFileDownloadMap.put("changes", changesDict);
		// Add to array that will be sent to the Server
		syncArray.add(allAudioNoteFileDownloadMap);
	}
	
	/**
	 * Fills the caller's map rather than appending to a list. When the cursor is null or empty,
	 * the map gets no meta or changes keys at all.
	 */
	public void syncAudioNotesAudiofileToDownload(Map<String,Object> finalDownloadAudioSyncDict,  String idIssue) {
		String userId = MondadoriHelpers.getPreferenceString("userid");
		// Get the array of all the notes available for download
		ArrayList <Object> allAudioDownloadArray = new ArrayList<Object>();
		Cursor cursor = DBAudioNoteService.getInstance().getAllAudioNotesByIssue( 
				idIssue, userId, true, false );
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				DBAudioNote audioNote = new DBAudioNote(cursor);
				// Only notes whose audiofileUploaded is "1" are considered, meaning the server is
				// marked as holding the file.
				if (audioNote.audiofileUploaded.equalsIgnoreCase("1")) {
					boolean userIsAuthor = DBAudioNoteService.getInstance().userIsAuthor(audioNote);
					String audiofilePath 
						= MondadoriHelpers.getIssuesPath() + "/" + audioNote.idIssue 
								+ "/" + MondadoriHelpers.getString(R.string.AFLIPIT_AUDIONOTES_FOLDER) + "/";
					// Files of notes authored by someone else live in a shared_<userId>/
					// subfolder; receiveAudioNotesSyncUpdate deletes from the same layout.
					if (!userIsAuthor) {
						audiofilePath += "shared_" + userId + "/";
					}
					// A file is requested only when it is missing locally.
					// receiveAudioNotesSyncUpdate deletes a file whose remote lastUpdateAudio is
					// newer, and that deletion is what makes the file count as missing here.
					if (!(new File(audiofilePath + audioNote.audiofilePath).exists())) {
						Map<String,Object> tmpMetaAudioDict = new HashMap<String,Object>();
						tmpMetaAudioDict.put("issue", audioNote.idIssue);
						tmpMetaAudioDict.put("uid", userId);
						tmpMetaAudioDict.put("platform", "android");
						tmpMetaAudioDict.put("version", SYNC_VERSION);
						tmpMetaAudioDict.put("authorUserId",audioNote.authorUserId);
						Map<String,Object> tmpArrayMap 
							= new HashMap<String,Object>();
						tmpArrayMap.put("meta", tmpMetaAudioDict);
						tmpArrayMap.put("serverId", audioNote.idServer);
						tmpArrayMap.put("audio", audioNote.audiofilePath);
						tmpArrayMap.put("page", audioNote.page);
						allAudioDownloadArray.add(tmpArrayMap);
					}
				}
			} while (cursor.moveToNext());
			// The cursor is closed on both branches once it has been read.
			cursor.close();
			// This meta has only getFeature, without the version that
			// syncEmptyNotesAudiofileToDownload includes.
			Map<String,Object> metaDownloadAudioDict = new HashMap<String,Object>();
			metaDownloadAudioDict.put("getFeature", "audiofileAudioNotesDownload");
			Map<String,Object> changesDownloadAudioDict = new HashMap<String,Object>();
			changesDownloadAudioDict.put("audiofileAudioNotesDownload", allAudioDownloadArray);
			finalDownloadAudioSyncDict.put("meta", metaDownloadAudioDict);
			finalDownloadAudioSyncDict.put("changes", changesDownloadAudioDict);
				
		} else if (cursor != null) {
			cursor.close();
		}
	}
	
	/**
	 * Applies one server reply. The meta map must hold issue, a Boolean allData and a numeric
	 * lastSync. The changes map must hold all three lists, because each is iterated without a null
	 * check.
	 */
	public void receiveAudioNotesSyncUpdate(Map<String, Object> syncUpdateMap) {
		String userId = MondadoriHelpers.getPreferenceString("userid");
		String username = MondadoriHelpers.getPreferenceString("username");
		// A reply without "changes" does nothing, and the stored last-sync value is left unchanged
		// too.
		if (syncUpdateMap.containsKey("changes")){ // Receive only if there is something to change
			String idIssue = (String) ((Map<String,Object>)syncUpdateMap.get("meta")).get("issue");
			// allData true means the reply is a full snapshot. Local comments, shares, uploaded
			// files and notes of this issue for this user are cleared before the reply is applied.
			// A missing allData value fails when it is unboxed.
			if ((Boolean) ((Map<String,Object>)syncUpdateMap.get("meta")).get("allData")) {
				DBAudioNoteCommentService.getInstance().deleteAllIssueAudioNoteComments(idIssue, userId);
				DBAudioNoteShareService.getInstance().deleteAllIssueAudioNoteShares(idIssue, userId);
				
				// Remove the uploaded audio files of the issue
				String audioFilesFolder = MondadoriHelpers.getIssuesPath() + "/" + idIssue
						+ "/" + MondadoriHelpers.getString(R.string.AFLIPIT_AUDIONOTES_FOLDER) + "/";
				String audioFilesSharedFolder = audioFilesFolder + "shared_" + userId + "/";
				Cursor cursor = DBAudioNoteService.getInstance().getAllAudioNotesByIssue(idIssue, userId, false, false);
				DBAudioNote audioNote;
				if (cursor.moveToFirst()) {
					do {
						audioNote = new DBAudioNote(cursor);
						// Here any value other than "0" counts as uploaded, whereas the download
						// method requires exactly "1".
						if (!"0".equals(audioNote.audiofileUploaded)) {
							boolean userIsAuthor = DBAudioNoteService.getInstance().userIsAuthor(audioNote);
							Log.i("MEBOOK", "Deleting audio file: " + ((userIsAuthor) ? audioFilesFolder : audioFilesSharedFolder)  
									+ audioNote.audiofilePath);
							deleteAudioFile(((userIsAuthor) ? audioFilesFolder : audioFilesSharedFolder), 
									audioNote.audiofilePath);
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
				
				// The note rows are deleted last because the file paths and authorship checks
				// above are read from them.
				DBAudioNoteService.getInstance().deleteAllIssueAudioNotes(idIssue, userId);
			}
			
			ArrayList<Map<String,Object>> changes = (ArrayList<Map<String, Object>>) ((Map<String,Object>)syncUpdateMap.get("changes")).get(SYNC_FEATURE_KEY);
			Long idServer;
			String audiofileName;
			for (Map<String,Object> changedNote: changes) {
				// Numbers in the reply are cast to Double and rounded, so 1234.0 becomes 1234.
				idServer = Math.round((Double)changedNote.get("serverId"));
				audiofileName = (String) changedNote.get("audio");
				
				DBAudioNote noteToUpdate = DBAudioNoteService.getInstance().getAudioNoteByIdserver(idServer, userId);

				// A change without a title marks a deletion. If no local note has that server id,
				// the change is ignored.
				if (!changedNote.containsKey("title")) { // API says delete
					if (noteToUpdate != null) {
						Log.d("MEBOOK", "Deleting audio note with idServer = "+idServer);
						
						// Remove audio note
						String audioFileFolder;
						// The folder depends on authorship as in the download method. The note's
						// shares and comments are removed before the note row, while noteToUpdate
						// still identifies them.
						if (DBAudioNoteService.getInstance().userIsAuthor(noteToUpdate)) {
							audioFileFolder = MondadoriHelpers.getIssuesPath() + "/" + idIssue
									+ "/" + MondadoriHelpers.getString(R.string.AFLIPIT_AUDIONOTES_FOLDER) + "/";
						}
								
						else {
							audioFileFolder = MondadoriHelpers.getIssuesPath() + "/" + idIssue
									+ "/" + MondadoriHelpers.getString(R.string.AFLIPIT_AUDIONOTES_FOLDER) + "/"
									+ "shared_" + userId + "/";
						}
						// Remove audio file
						deleteAudioFile(audioFileFolder, noteToUpdate.audiofilePath);
						
						// Remove shares associated
						DBAudioNoteShareService.getInstance().deleteAllAudioNoteShares(noteToUpdate);
						
						// Remove comments associated
						DBAudioNoteCommentService.getInstance().deleteAllAudioNoteComments(noteToUpdate);
						
						// Remove record in the DB
						DBAudioNoteService.getInstance().deleteAudioNoteWithIdServer(idServer, userId);
					}
				} else {
					//Check if there is a note present in the DB with the same audioFileName
					//when none is found by its server id
					if (noteToUpdate == null && audiofileName != null) {
						//Search for the note by audioFileName
						noteToUpdate = DBAudioNoteService.getInstance().getAudioNoteByAudiofileName(audiofileName, userId);
					}
					// No match by server id or by file name, so the remote note is inserted as a
					// new row.
					if (noteToUpdate == null) {
						Log.d("MEBOOK", "Adding new audio note with title = "+(String) changedNote.get("title") );
						noteToUpdate = new DBAudioNote();	
					} 
					
					else {
						// The existing row, found by either lookup, is updated in place, which
						// keeps its local id and read state.
						Log.d("MEBOOK", "Updating audio note with title = "+noteToUpdate.title);
						
						// Check the last update of the file audio
						long remoteAudioLastUpdate = Math.round((Double)changedNote.get("lastUpdateAudio"));
						
							
						// Update the audio note server id
						if ( ( noteToUpdate.idServer == null ) || ( "".equals(noteToUpdate.idServer) ) ) {
							// Link the local comments of the note to the server id
							DBAudioNoteCommentService.getInstance().updateCommentsAudioNoteServerId(String.valueOf(noteToUpdate.id),
									String.valueOf(idServer));
						}
						
						// If the remote audio is newer, the local file is deleted so that the next
						// download pass finds it missing and requests it. For example, a local
						// "1000" against a remote 2000.0 gives 2000 > 1000, so the file is
						// deleted. lastupdateAudio must be a numeric string.
						if ( Long.parseLong( noteToUpdate.lastupdateAudio ) < remoteAudioLastUpdate ) {
							String audioFileFolder;
							if (DBAudioNoteService.getInstance().userIsAuthor(noteToUpdate)) {
								audioFileFolder = MondadoriHelpers.getIssuesPath() + "/" + noteToUpdate.idIssue
										+ "/" + MondadoriHelpers.getString(R.string.AFLIPIT_AUDIONOTES_FOLDER) + "/";
							}
									
							else {
								audioFileFolder = MondadoriHelpers.getIssuesPath() + "/" + noteToUpdate.idIssue
										+ "/" + MondadoriHelpers.getString(R.string.AFLIPIT_AUDIONOTES_FOLDER) + "/"
												+ "shared_" + userId + "/";
							}
							//Update note's last update with the received time
							noteToUpdate.lastUpdate = String.valueOf(remoteAudioLastUpdate);
							deleteAudioFile(audioFileFolder, noteToUpdate.audiofilePath);
						}
					}
					
					
					// Every field below is overwritten from the reply for both new and existing
					// rows. The status "S" keeps sendAudioNotesToSync, which sends only N, C and
					// D, from sending the note back.
					noteToUpdate.idServer = String.valueOf(idServer);
					noteToUpdate.idIssue = idIssue;
					noteToUpdate.page = (int)Math.round((Double)changedNote.get("page"));
					noteToUpdate.position_x = (Double) changedNote.get("x");
					noteToUpdate.position_y = (Double) changedNote.get("y");
					noteToUpdate.userId = userId;
					// uid in the reply is the author's id, while userId records the local user who
					// owns this copy.
					noteToUpdate.authorUserId = String.valueOf(Math.round((Double)changedNote.get("uid")));
					noteToUpdate.authorUsername = (String) changedNote.get("username");
					noteToUpdate.authorFriendlyName = (String) changedNote.get("firstnameLastname");
					noteToUpdate.status = "S";
					noteToUpdate.lastupdateAudio = String.valueOf(Math.round((Double)changedNote.get("lastUpdateAudio")));
					noteToUpdate.audiofileUploaded = String.valueOf(Math.round((Double)changedNote.get("audioUploaded")));
					noteToUpdate.shareType = (int) Math.round((Double)changedNote.get("shareType"));
					// lastUpdate is cast to String, so the reply must carry it as a string, unlike
					// the numeric fields above.
					noteToUpdate.lastUpdate = (String) changedNote.get("lastUpdate");
					
					// The title is always present in this branch. The audio check keeps the
					// existing file name when the reply omits "audio".
					if (changedNote.containsKey("title"))
						noteToUpdate.title = (String) changedNote.get("title");
					if (changedNote.containsKey("audio"))
						noteToUpdate.audiofilePath = audiofileName;
					
					// reset read
					if (!DBAudioNoteService.getInstance().userIsAuthor(noteToUpdate)) {
						// Notes by other authors are marked unread after every update that arrives
						// from the server.
						noteToUpdate.read = false;
					}
					
					// Insert it in the DB
					DBAudioNoteService.getInstance().setAudioNote(noteToUpdate, noteToUpdate.position_x, noteToUpdate.position_y);
				}
			}
			
			// Comment changes follow the same pattern as notes, with a missing "text" marking a
			// deletion.
			ArrayList<Map<String,Object>> commentsChanges = (ArrayList<Map<String, Object>>) ((Map<String,Object>)syncUpdateMap.get("changes")).get(SYNC_FEATURE_KEY+"Comments");
			for (Map<String,Object> changedComment: commentsChanges) {
				idServer = Math.round((Double)changedComment.get("serverId"));
				// creationTime is normalised to a whole-number string, so 1500.0 becomes "1500",
				// for matching the local creationtime sent earlier.
				String commentCreationTime = (changedComment.get("creationTime") == null) ? null : String.valueOf(Math.round((Double)changedComment.get("creationTime")));
				DBAudioNoteComment noteComment = DBAudioNoteCommentService.getInstance().getAudioNoteCommentByIdServer(idServer, userId);
				
				if (!changedComment.containsKey("text")) { // API says delete
					// The delete is issued whether or not a local comment with that server id
					// exists.
					Log.d("MEBOOK", "Deleting audio note comment with text = "+(String) changedComment.get("text"));
					DBAudioNoteCommentService.getInstance().deleteAudioNoteCommentByIdServer(idServer, userId);
				} else {
					
					if (noteComment == null && commentCreationTime != null) {
						//If the server has just assigned the idServer the comment is already saved in DB,
						//so try to get the comment with the creationTime provided by server
						noteComment = DBAudioNoteCommentService.getInstance().getAudioNoteCommentByCreationTime(commentCreationTime, userId);
					}
					
					// No match by server id or by creation time, so a new row is built.
					if (noteComment == null) {
						Log.d("MEBOOK", "Inserting new audio note comment with text = "+(String) changedComment.get("text") );
						noteComment = new DBAudioNoteComment();	
					}
					else Log.d("MEBOOK", "Updating existent audio note comment with text = "+(String) changedComment.get("text"));

					noteComment.idServer = String.valueOf(idServer);
					noteComment.userid = userId;
					// The local note id is cleared, and the link to the note is kept through
					// audioNoteIdServer, which requires a numeric idAudioNote in the reply.
					noteComment.audioNoteId = "";
					noteComment.audioNoteIdServer = String.valueOf(Math.round((Double) changedComment.get("idAudioNote")));
					noteComment.text = (String) changedComment.get("text");
					noteComment.authorUserName = (String) changedComment.get("username");
					noteComment.authorFriendlyName = (String) changedComment.get("firstnameLastname");
					// The status "S" keeps sendAudioNotesToSync from resending the comment, and
					// comments by other users are then set unread.
					noteComment.status = "S";
					noteComment.creationtime = commentCreationTime;
					noteComment.lastUpdate = (String) changedComment.get("lastUpdate");
					
					// reset read
					if (!username.equalsIgnoreCase(noteComment.authorUserName)) noteComment.read = false;
					
					// Insert it in the DB
					DBAudioNoteCommentService.getInstance().setAudioNoteComment(noteComment);
				}
			}
		
			
			// Share changes follow the same pattern, with a missing "sharedWithUsername" marking a
			// deletion and no read flag involved.
			ArrayList<Map<String,Object>> sharesChanges = (ArrayList<Map<String, Object>>) ((Map<String,Object>)syncUpdateMap.get("changes")).get(SYNC_FEATURE_KEY+"Share");
			for (Map<String,Object> changedShare: sharesChanges) {
				idServer = Math.round((Double)changedShare.get("serverId"));
				String shareCreationTime = (changedShare.get("creationTime") == null) ? null : String.valueOf(Math.round((Double)changedShare.get("creationTime")));
				DBAudioNoteShare noteShare = DBAudioNoteShareService.getInstance().getAudioNoteShareByIdServer(idServer, userId);
				
				if (!changedShare.containsKey("sharedWithUsername")) { // API says delete
					Log.d("MEBOOK", "Deleting audio note share with text = "+(String) changedShare.get("sharedWithUsername"));
					// As with comments, the delete is issued whether or not the share exists
					// locally.
					DBAudioNoteShareService.getInstance().deleteAudioNoteShareByIdServer(idServer, userId);
				} else { 
					if (noteShare == null && shareCreationTime != null) {
						//If the server has just assigned the idServer the share is already saved in DB,
						//so try to get the share with the creationTime provided by server
						noteShare = DBAudioNoteShareService.getInstance().getAudioNoteShareByCreationTime(shareCreationTime, userId);
					}
					
					// No match by server id or by creation time, so a new share row is built.
					if (noteShare == null) {
						Log.d("MEBOOK", "Inserting new audio note share with text = "+(String) changedShare.get("sharedWithUsername") );
						noteShare = new DBAudioNoteShare();	
					}
					else Log.d("MEBOOK", "Updating existent audio note share with text = "+(String) changedShare.get("sharedWithUsername"));

					noteShare.idServer = String.valueOf(idServer);
					noteShare.userid = userId;
					// The link goes only through the note's server id, as for comments.
					noteShare.audioNoteId = "";
					noteShare.audioNoteIdServer = String.valueOf(Math.round((Double) changedShare.get("idAudioNote")));
					noteShare.sharedWith = (String) changedShare.get("sharedWithUsername");
					// The status "S" keeps sendAudioNotesToSync from resending the share.
					noteShare.status = "S";
					noteShare.creationtime = shareCreationTime;
					noteShare.lastUpdate = (String) changedShare.get("lastUpdate");
					
					// Insert it in the DB
					DBAudioNoteShareService.getInstance().setAudioNoteShare(noteShare);
				}
			}
		
			
			// The timestamp is stored only after all three lists have been applied, so an
			// exception partway leaves the old value in place and the next request repeats from
			// it. sendAudioNotesToSync reads this value back under the same user, issue and key.
			SignalCenter.getInstance().sendSignal( null,
					new Signal(R.string.SIGNAL_SYNCHRONIZE_SET_LASTSYNC, 
							new String[] { 
							userId, 
							idIssue, 
							LAST_SYNC_KEY, 
							String.valueOf(Math.round((Double)((Map<String,Object>)syncUpdateMap.get("meta")).get("lastSync")))
					}));
			// Asks the reader to redraw placeholders once the DB reflects the reply.
			SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_READER_REFRESH_PLACEHOLDERS, null));
			
		}
	}
}
