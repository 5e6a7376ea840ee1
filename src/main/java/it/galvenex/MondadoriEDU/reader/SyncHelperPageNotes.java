package it.galvenex.MondadoriEDU.reader;

import android.util.Log;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.data.DBPageNote;
import it.galvenex.MondadoriEDU.data.DBPageNoteComment;
import it.galvenex.MondadoriEDU.data.DBPageNoteCommentService;
import it.galvenex.MondadoriEDU.data.DBPageNoteService;
import it.galvenex.MondadoriEDU.data.DBPageNoteShare;
import it.galvenex.MondadoriEDU.data.DBPageNoteShareService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the text-note part of a sync request, and applies the server's reply to the local page
 * notes, comments and shares of one issue for the current user.
 */
public class SyncHelperPageNotes {
	
	/**
	 * The send side builds its change-list keys from this value ("textNotes", "textNotesComments",
	 * "textNotesShare"), but the receive side reads those three names as literals. Changing it
	 * breaks the link between what is sent and what is read back.
	 */
	public static final String SYNC_FEATURE_KEY = "textNotes";
	/**
	 * The last-sync value is stored under this key, separately for each user and issue.
	 */
	public static final String LAST_SYNC_KEY = "lastSyncTextNote";
	public static final int SYNC_VERSION = 2;
	
	/**
	 * Sends pageNotes information to sync in order to be sent to server
	 * 
	 * @param syncArray array the page notes sync request is appended to
	 */
	@SuppressWarnings({ "unchecked" })
	public void sendPageNotesToSync(ArrayList<Object> syncArray) {
		
		String currentIssue = (String)SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));
		String userId = MondadoriHelpers.getPreferenceString("userid");
		
		// get last sync status
		String lastSyncNotesString = (String)SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_SYNCHRONIZE_GET_LASTSYNC, new String[]{MondadoriHelpers.getPreferenceString("userid"), currentIssue, LAST_SYNC_KEY}));		
				
		/*
		 * Collects all page notes, comments and shares to synchronize.
		 * 		New Page Note (no serverId)
		 * 			username, firstnameLastname, page, title, text, x, y, lastUpdate, creationTime, shareType
		 * 		Updated Page Note
		 * 			serverId plus the same fields of a new page note
		 * 		Deleted Page Note
		 * 			serverId and lastUpdate only
		 */
				
		// PAGE NOTES
		
		/*
		 * Populates syncArray with all page notes to synchronize (if any). 
		 */
		ArrayList<Map<String, Object>> pageNotesSyncArray = new ArrayList<Map<String, Object>>();
		
		DBPageNote[] pageNotesToSync = (DBPageNote[]) SignalCenter.getInstance().sendSignal(
				null, 
				new Signal(
						R.string.SIGNAL_LOCALDB_GET_SYNC_PAGE_NOTES, 
						new String[]{
							currentIssue,
							MondadoriHelpers.getPreferenceString("userid")
						}
				));
		// A null result means there is nothing to send. The empty lists are still included in the
		// request.
		if (pageNotesToSync != null) {
			for (int pos=0; pos< pageNotesToSync.length; pos++) {
				// create a single page note map to populate array
				Map<String, Object> pageNoteMap = new HashMap<String, Object>();
				
				DBPageNote currNote = pageNotesToSync[pos];

				// NEW Page Note
				if ("N".equals(currNote.status)) {
					Log.d("MEBOOK", "New page note: " + currNote.title);
					pageNoteMap.put("username", currNote.authorUsername);
					pageNoteMap.put("firstnameLastname", currNote.authorFriendlyName);
					pageNoteMap.put("page", currNote.page);
					pageNoteMap.put("title", currNote.title);
					pageNoteMap.put("text", currNote.text);
					pageNoteMap.put("x", currNote.position_x);
					pageNoteMap.put("y", currNote.position_y);
					// lastUpdate and creationtime are stored as strings and must parse as longs
					// here.
					pageNoteMap.put("lastUpdate", Long.valueOf(currNote.lastUpdate));
					pageNoteMap.put("creationTime", Long.valueOf(currNote.creationtime));
					pageNoteMap.put("shareType", currNote.shareType);
					pageNotesSyncArray.add(pageNoteMap);	
				// UPDATED Page note	
				} else if ("C".equals(currNote.status)) {
					Log.d("MEBOOK", "Changed page note: " + currNote.title);
					// Changed and deleted notes must carry a numeric idServer, otherwise
					// Long.valueOf throws.
					pageNoteMap.put("serverId", Long.valueOf(currNote.idServer));
					pageNoteMap.put("username", currNote.authorUsername);
					pageNoteMap.put("firstnameLastname", currNote.authorFriendlyName);
					pageNoteMap.put("page", currNote.page);
					pageNoteMap.put("title", currNote.title);
					pageNoteMap.put("text", currNote.text);
					pageNoteMap.put("x", currNote.position_x);
					pageNoteMap.put("y", currNote.position_y);
					pageNoteMap.put("lastUpdate", Long.valueOf(currNote.lastUpdate));
					pageNoteMap.put("creationTime", Long.valueOf(currNote.creationtime));
					pageNoteMap.put("shareType", currNote.shareType);
					pageNotesSyncArray.add(pageNoteMap);
				// DELETED Page Note
				} else if ("D".equals(currNote.status)) {
					Log.d("MEBOOK", "Deleted page note: " + currNote.title);
					pageNoteMap.put("serverId", Long.valueOf(currNote.idServer));
					pageNoteMap.put("lastUpdate", Long.valueOf(currNote.lastUpdate));
					pageNotesSyncArray.add(pageNoteMap);			
				}
			}
		}
		
		// PAGE NOTES COMMENTS
		
		/*
		 * Populates syncArray with all comments of page notes to synchronize
		 */
		
		ArrayList<Map<String, Object>> pageNoteCommentsSyncArray = new ArrayList<Map<String,Object>>();
		DBPageNoteComment[] pageNoteCommentsToSync = DBPageNoteCommentService.getInstance().getPageNoteCommentsToSynchronize(
				currentIssue,
				userId
		);
		if (pageNoteCommentsToSync != null) {
			for (int pos=0; pos<pageNoteCommentsToSync.length; pos++) {
				Map<String, Object> pageNoteCommentsMap = new HashMap<String, Object>();
				
				DBPageNoteComment currNoteComment = pageNoteCommentsToSync[pos];
				
				// NEW Page Note Comment
				if ("N".equals(currNoteComment.status)) {
					Log.d("MEBOOK", "New page note comment: " + currNoteComment.text);
					// set reference to page note
					if (currNoteComment.pageNoteIdServer != null && !"".equals(currNoteComment.pageNoteIdServer)) {
						pageNoteCommentsMap.put("idTextNote", Long.valueOf(currNoteComment.pageNoteIdServer));
					} else {
						pageNoteCommentsMap.put("textNoteCreationTime", currNoteComment.pageNoteCreationTime);
					}
					pageNoteCommentsMap.put("username", currNoteComment.authorUserName);
					pageNoteCommentsMap.put("firstnameLastname", currNoteComment.authorFriendlyName);
					pageNoteCommentsMap.put("text", currNoteComment.text);
					pageNoteCommentsMap.put("creationTime", currNoteComment.creationtime);
					pageNoteCommentsMap.put("lastUpdate", Long.valueOf(currNoteComment.lastUpdate));
					pageNoteCommentsSyncArray.add(pageNoteCommentsMap);	
				// DELETED Page Note Comment	
				} else if ("D".equals(currNoteComment.status)) {
					Log.d("MEBOOK", "Deleted page note comment: " + currNoteComment.text);
					pageNoteCommentsMap.put("serverId", Long.valueOf(currNoteComment.idServer));
					pageNoteCommentsMap.put("lastUpdate", Long.valueOf(currNoteComment.lastUpdate));
					pageNoteCommentsSyncArray.add(pageNoteCommentsMap);			
				}
			}
		}
		
		
		// PAGE NOTES SHARES
		
		/*
		 * Populates syncArray with all shares of page notes to synchronize
		 */
		ArrayList<Map<String, Object>> pageNoteSharesSyncArray = new ArrayList<Map<String,Object>>();
		DBPageNoteShare[] pageNoteSharesToSync = DBPageNoteShareService.getInstance().getPageNoteSharesToSynchronize(
				currentIssue,
				userId
		);
		if (pageNoteSharesToSync != null) {
			for (int pos=0; pos<pageNoteSharesToSync.length; pos++) {
				Map<String, Object> pageNoteSharesMap = new HashMap<String, Object>();
				
				DBPageNoteShare currNoteShare = pageNoteSharesToSync[pos];
				
				// NEW or CHANGED Page Note Share
				if ("N".equals(currNoteShare.status) || "C".equals(currNoteShare.status)) {
					Log.d("MEBOOK", "New page note share: " + currNoteShare.sharedWith);
					// set reference to page note here
					if (currNoteShare.pageNoteIdServer != null && !"".equals(currNoteShare.pageNoteIdServer)) {
						pageNoteSharesMap.put("idTextNote", Long.valueOf(currNoteShare.pageNoteIdServer));
					} else {
						pageNoteSharesMap.put("textNoteCreationTime", currNoteShare.pageNoteCreationTime);
					}
					pageNoteSharesMap.put("sharedWithUsername", currNoteShare.sharedWith);
					pageNoteSharesMap.put("creationTime", currNoteShare.creationtime);
					pageNoteSharesMap.put("lastUpdate", Long.valueOf(currNoteShare.lastUpdate));
					pageNoteSharesSyncArray.add(pageNoteSharesMap);	
				// DELETED Page Note Share	
				} else if ("D".equals(currNoteShare.status)) {
					Log.d("MEBOOK", "Deleted page note share: " + currNoteShare.sharedWith);
					pageNoteSharesMap.put("serverId", Long.valueOf(currNoteShare.idServer));
					pageNoteSharesMap.put("lastUpdate", Long.valueOf(currNoteShare.lastUpdate));
					pageNoteSharesSyncArray.add(pageNoteSharesMap);			
				}
			}
		}
				
		// SYNC DATA TO SEND
		/*
		 * Add all collected information to sync request
		 */
		
		// META
		Map<String, Object> metaDict = new HashMap<String, Object>();		
		metaDict.put("issue", currentIssue);
		metaDict.put("uid", MondadoriHelpers.getPreferenceString("userid"));
		metaDict.put("username", MondadoriHelpers.getPreferenceString("username"));
		metaDict.put("platform", "android");
		// An empty stored value means there has been no previous sync and is sent as "0".
		if (lastSyncNotesString.length() == 0) lastSyncNotesString = "0";
		metaDict.put("lastSync", lastSyncNotesString);
		metaDict.put("getFeature", SYNC_FEATURE_KEY);
		// The client always asks for changes only. The server can still answer with allData set to
		// true, and the receive side handles that case.
		metaDict.put("allData", false);
		metaDict.put("version", SYNC_VERSION);
		
		// Changes
		Map<String, Object> changesDict = new HashMap<String, Object>();
		changesDict.put(SYNC_FEATURE_KEY, pageNotesSyncArray);
		changesDict.put(SYNC_FEATURE_KEY+"Comments", pageNoteCommentsSyncArray);
		changesDict.put(SYNC_FEATURE_KEY+"Share", pageNoteSharesSyncArray);
		
		// Composing sub-response lists
		Map<String, Object> finalDict = new HashMap<String, Object>();
		finalDict.put("meta", metaDict);
		finalDict.put("changes", changesDict);
		
		// Add response information to main array
		syncArray.add(finalDict);

	}
	
	/**
	 * Receives sync update
	 * 
	 * @param syncUpdateMap sync map to update
	 */
	@SuppressWarnings("unchecked")
	public void receivePageNotesSyncUpdate(Map<String, Object> syncUpdateMap) {
		
		String userId = MondadoriHelpers.getPreferenceString("userid");
		String username = MondadoriHelpers.getPreferenceString("username");
		
		// A response without "changes" is ignored, and the stored last-sync value stays as it was.
		// When changes are present, last-sync is stored only after all three lists have been
		// applied. An exception partway through leaves the old value, so the next request asks for
		// the same changes again.
		if (syncUpdateMap.containsKey("changes")) {
			
			// When "changes" is present, "meta" is assumed to be present too, along with its
			// issue, allData and lastSync entries.
			String idIssue = (String) ((Map<String, Object>)syncUpdateMap.get("meta")).get("issue");
			
			/*
			 * When the server sends all data, drop every local page note, comment and share
			 * of this issue before storing the received ones
			 */
			if ((Boolean)((Map<String, Object>)syncUpdateMap.get("meta")).get("allData")) {
				
				// delete comments
				DBPageNoteCommentService.getInstance().deleteAllIssuePageNoteComments(
						idIssue,
						userId
				);
				// delete shares
				DBPageNoteShareService.getInstance().deleteAllIssuePageNoteShares(
						idIssue,
						userId
				);
				// delete pagenotes
				DBPageNoteService.getInstance().deleteAllIssuePageNotes(
						idIssue,
						userId
				);
			}
			
			/*
			 * HANDLE PAGE NOTES
			 */
			
			/*
			 * Parse all changes contained in this packet. A change without a title is a deletion,
			 * otherwise the local page note is added or updated and marked as synchronized ("S").
			 */
			ArrayList<Map<String, Object>> changes = (ArrayList<Map<String, Object>>) ((Map<String, Object>)syncUpdateMap.get("changes")).get("textNotes");
			for (Map<String, Object> changedNote: changes) {
				
				// Numbers in the parsed response arrive as Double and are rounded back to whole
				// values. For example, a serverId of 42.0 becomes 42.
				Long idServer = Math.round( (Double)changedNote.get("serverId") );
				Long creationTime = null;
				if (changedNote.get("creationTime") != null)
					creationTime = Math.round( (Double)changedNote.get("creationTime") );
				
				// see if page note is already present in cache
				DBPageNote noteToUpdate = DBPageNoteService.getInstance().getPageNoteByIdserver(
					idServer,
					userId
				);
				
				// check if this is an update for deletion or no
				if ( !changedNote.containsKey("title") ) {
					// we just delete
					if (noteToUpdate != null) {
						Log.d("MEBOOK", "Deleting page note with idServer = " + idServer);
						// Shares and comments are removed before the note itself, so no child row
						// is left pointing at a deleted note. The allData block at the top uses
						// the same order. A deletion for a server id that is not stored locally is
						// ignored.
						DBPageNoteShareService.getInstance().deleteAllPageNoteShares(noteToUpdate);
						DBPageNoteCommentService.getInstance().deleteAllPageNoteComments(noteToUpdate);
						DBPageNoteService.getInstance().deletePageNoteWithIdServer(idServer, userId);
					}
				// page note not deleted 
				} else {
					// we need to add or update
					if (noteToUpdate == null) {						
						// find local note which matches this creationTime
						noteToUpdate = DBPageNoteService.getInstance().getPageNoteByCreationTime(
							idIssue, 
							userId, 
							(int) Math.round((Double)changedNote.get("page")), 
							creationTime
						);						
					}
					
					// If no note has this server id, the page and creation time are used to find a
					// note created locally and sent before it had a server id. That note is then
					// bound to the returned id instead of being stored a second time.
					if (noteToUpdate == null) {
						Log.d("MEBOOK", "Adding new page note with title = " + (String) changedNote.get("title"));
						noteToUpdate = new DBPageNote();
					} else {
						Log.d("MEBOOK", "Updating page note with title = " + noteToUpdate.title);
						// update related comments idserver
						if (noteToUpdate.idServer == null || "".equals(noteToUpdate.idServer)) {
							// Only for a note that had no server id yet. Its comments still refer
							// to it by local id, so they are moved over to the new server id.
							DBPageNoteCommentService.getInstance().updateCommentsPageNoteServerId(
									String.valueOf(noteToUpdate.id), 
									String.valueOf(idServer)
							);
						}
					}
					
					// ID SERVER
					noteToUpdate.idServer = String.valueOf(idServer);
					// ID ISSUE
					noteToUpdate.idIssue = idIssue;
					// PAGE
					noteToUpdate.page = (int) Math.round( (Double)changedNote.get("page") );
					// POSITION LEFT
					noteToUpdate.position_x = (Double)changedNote.get("x");
					// POSITION TOP
					noteToUpdate.position_y = (Double)changedNote.get("y");
					// USERID (not the author but the owner of this note (the local user))
					noteToUpdate.userId = MondadoriHelpers.getPreferenceString("userid");
					// AUTHOR USERID
					noteToUpdate.authorUserId = String.valueOf(Math.round( (Double)changedNote.get("uid") ));
					// AUTHOR USERNAME
					noteToUpdate.authorUsername = (String) changedNote.get("username");
					// AUTHOR FRIENDLYNAME
					noteToUpdate.authorFriendlyName = (String) changedNote.get("firstnameLastname");
					// STATUS will be now synchronized
					noteToUpdate.status = "S";
					// LAST UPDATE
					noteToUpdate.lastUpdate = (String)changedNote.get("lastUpdate");
					// CREATION TIME
					if (creationTime != null)
						noteToUpdate.creationtime = String.valueOf(creationTime);
					// SHARE TYPE
					noteToUpdate.shareType = (int)Math.round((Double)changedNote.get("shareType"));
					// TITLE
					if (changedNote.containsKey("title"))
						noteToUpdate.title = (String) changedNote.get("title");
					// TEXT 
					if (changedNote.containsKey("text"))
						noteToUpdate.text = (String) changedNote.get("text");
					
					// The read flag is only ever cleared here, never set. Notes written by the
					// local user keep whatever read value they already had.
					if (!DBPageNoteService.getInstance().userIsAuthor(noteToUpdate)) {
						// local user is not the author
						// it will be not read
						noteToUpdate.read = false;
					}
					
					// update note in local cache
					DBPageNoteService.getInstance().setPageNote(
						noteToUpdate, 
						noteToUpdate.position_x,
						noteToUpdate.position_y
					);
				}
			}
			
			/*
			 * MANAGING PAGE NOTES COMMENTS
			 */
			
			ArrayList<Map<String, Object>> commentsChanges = (ArrayList<Map<String, Object>>) ((Map<String, Object>)syncUpdateMap.get("changes")).get("textNotesComments");
			for (Map<String, Object> changedComment: commentsChanges) {
				
				// idserver
				Long idServer = Math.round( (Double)changedComment.get("serverId") );
				// A missing creation time stays null instead of being rounded.
				String commentCreationTime = null;
				if (changedComment.get("creationTime") == null)
					commentCreationTime = null;
				else
					commentCreationTime = String.valueOf( Math.round( (Double)changedComment.get("creationTime") ));
				
				// see if page note comment is already present in cache
				DBPageNoteComment noteComment = DBPageNoteCommentService.getInstance().getPageNoteCommentByIdServer(
					idServer,
					userId
				);
				
				// check if this is an update for deletion or no
				if (!changedComment.containsKey("text")) {
					// we just delete
					Log.d("MEBOOK", "Deleting page note comment with serverId = " + idServer + " and userId = " + userId);
					// Unlike page notes, the delete runs even when no local comment has this
					// server id.
					DBPageNoteCommentService.getInstance().deletePageNoteCommentByIdServer(idServer, userId);
				// page note comment not deleted 
				} else {
					// we need to add or update
					if (noteComment == null) {
						// find local note which matches this creationTime
						if (commentCreationTime != null) {
							// A creation-time match is tried only when the server sent a creation
							// time. Without one, an unknown comment is always inserted as new.
							noteComment = DBPageNoteCommentService.getInstance().getPageNoteCommentByCreationTime(
									commentCreationTime, 
									userId
							);
						}
					}
					
					if (noteComment == null) {
						Log.d("MEBOOK", "Inserting new page note comment with text = " + (String) changedComment.get("text"));
						// A comment is always linked to its note through pageNoteIdServer only.
						// The local pageNoteId is blanked below.
						noteComment = new DBPageNoteComment();
					} else {
						Log.d("MEBOOK", "Updating existent page note comment with text = " + (String) changedComment.get("text"));
					}
					
					// idServer
					noteComment.idServer = String.valueOf(idServer);
					// userid
					noteComment.userid = userId;
					// pagenoteId
					noteComment.pageNoteId = "";
					// pagenoteIdServer
					noteComment.pageNoteIdServer = String.valueOf(Math.round( (Double)changedComment.get("idTextNote") ));
					// text
					noteComment.text = (String) changedComment.get("text");
					// authorUserName
					noteComment.authorUserName = (String) changedComment.get("username");
					// authorFriendlyName
					noteComment.authorFriendlyName = (String) changedComment.get("firstnameLastname");
					// status
					noteComment.status = "S";
					// creationtime
					noteComment.creationtime = commentCreationTime;
					// lastupdate
					noteComment.lastUpdate = (String) changedComment.get("lastUpdate");
					
					// Authorship of a comment is decided by comparing usernames, ignoring case.
					// Page notes use userIsAuthor instead.
					if (!username.equalsIgnoreCase(noteComment.authorUserName)) {
						// comment is not from local user so we mark it as unread
						noteComment.read = false;
					}
					
					// update or insert page note comment in db
					DBPageNoteCommentService.getInstance().setPageNoteComment(noteComment);
				}				
			}
			
			/*
			 * MANAGING PAGE NOTES SHARES
			 */
			
			ArrayList<Map<String, Object>> sharesChanges = (ArrayList<Map<String, Object>>) ((Map<String, Object>)syncUpdateMap.get("changes")).get("textNotesShare");
			for (Map<String, Object> changedShare: sharesChanges) {
				
				// idserver
				Long idServer = Math.round( (Double)changedShare.get("serverId") );
				String shareCreationTime = null;
				if (changedShare.get("creationTime") == null)
					shareCreationTime = null;
				else
					shareCreationTime = String.valueOf( Math.round( (Double)changedShare.get("creationTime") ));
				
				// see if page note share is already present in cache
				DBPageNoteShare noteShare = DBPageNoteShareService.getInstance().getPageNoteShareByIdServer(
					idServer,
					userId
				);
				
				// check if this is an update for deletion or no
				if (!changedShare.containsKey("sharedWithUsername")) {
					// we just delete
					Log.d("MEBOOK", "Deleting page note share with serverId = " + idServer + " and userId = " + userId);
					// Deletion is signalled by a missing sharedWithUsername. As with comments, the
					// delete runs whether or not the share exists locally.
					DBPageNoteShareService.getInstance().deletePageNoteShareByIdServer(idServer, userId);
				// page note share not deleted 
				} else {
					// we need to add or update
					if (noteShare == null) {
						// find local note which matches this creationTime
						if (shareCreationTime != null) {
							noteShare = DBPageNoteShareService.getInstance().getPageNoteShareByCreationTime(
									shareCreationTime, 
									userId
							);
						}
					}
					
					if (noteShare == null) {
						Log.d("MEBOOK", "Inserting new page note share with text = " + (String) changedShare.get("sharedWithUsername"));
						// As with comments, the share is linked to its note only through
						// pageNoteIdServer. The local pageNoteId is blanked.
						noteShare = new DBPageNoteShare();
					} else {
						Log.d("MEBOOK", "Updating existent page note share with text = " + (String) changedShare.get("sharedWithUsername"));
					}
					
					// idServer
					noteShare.idServer = String.valueOf(idServer);
					// userid
					noteShare.userid = userId;
					// pagenoteId
					noteShare.pageNoteId = "";
					// pagenoteIdServer
					noteShare.pageNoteIdServer = String.valueOf(Math.round( (Double)changedShare.get("idTextNote") ));
					// sharedWith
					noteShare.sharedWith = (String) changedShare.get("sharedWithUsername");
					// status
					noteShare.status = "S";
					// creationtime
					noteShare.creationtime = shareCreationTime;
					// lastupdate
					noteShare.lastUpdate = (String) changedShare.get("lastUpdate");
					
					// update or insert page note share in db
					DBPageNoteShareService.getInstance().setPageNoteShare(noteShare);
				}				
			}
			
			
			
			// update sync information with last sync sent and refresh all placeholders
			SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_SYNCHRONIZE_SET_LASTSYNC, new String[]{
				userId,
				idIssue,
				LAST_SYNC_KEY,
				String.valueOf( Math.round((Double) ((Map<String, Object>)syncUpdateMap.get("meta")).get("lastSync")) )
			}));
			// Runs after every database write, so the placeholders reflect the applied changes.
			SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_READER_REFRESH_PLACEHOLDERS, null));
		}
	}	
}
