/*
 * Builds the outgoing sync payload for page text notes and applies the server's reply to the local
 * database. sendPageTextToSync asks SignalCenter for the current issue and the last sync time, and
 * collects the user's pending notes. It then appends one map of the form {meta,
 * changes:{inPageText:[...]}} to the caller's list. receivePageTextSyncUpdate reads the same shape
 * back. It can wipe the issue first, then deletes or upserts each entry, stores the new lastSync
 * and signals the reader to refresh its overlays.
 */
package it.galvenex.MondadoriEDU.reader;

import android.database.Cursor;
import android.util.Log;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.data.DBPageText;
import it.galvenex.MondadoriEDU.data.DBPageTextService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SyncHelperPageText {
	
	/**
	 * Used as the "getFeature" value in meta and as the key of the note list under "changes", both
	 * when sending and when receiving.
	 */
	public static final String SYNC_FEATURE_KEY	= "inPageText";
	/**
	 * Key under which the last sync time is read and stored per user and issue through the sync
	 * signals.
	 */
	public static final String LAST_SYNC_KEY	= "lastSyncPageText";
	public static final int SYNC_VERSION		= 1;
	
	/**
	 * read from DB what's changed after the last sync and build the array of page texts to be sent to the server
	 * @param syncArray the array that groups all pieces of information for the sync operation
	 */
	@SuppressWarnings("unchecked")
	public void sendPageTextToSync(ArrayList<Object> syncArray) {
		
		// The issue id comes from the reader's signal handler and is cast to String, so that
		// handler must return a String.
		String currentIssue = (String) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));
		
		// Empty when this issue has never been synced; it is replaced with "0" further down.
		String lastSyncNotesString = (String)SignalCenter.getInstance().sendSignal(null, 
				new Signal(R.string.SIGNAL_SYNCHRONIZE_GET_LASTSYNC, new String[]{MondadoriHelpers.getPreferenceString("userid"), 
						currentIssue, LAST_SYNC_KEY}));
		
		
		ArrayList<Map<String, Object>> pageTextSyncArray = new ArrayList<Map<String,Object>>();
		
		// Rows waiting to be sent for this issue and user. A null result leaves the list empty,
		// but the meta block is still sent.
		DBPageText[] pageTextToSync = DBPageTextService.getInstance().getSyncPageText(currentIssue, MondadoriHelpers.getPreferenceString("userid"));
		
		if(pageTextToSync != null) {
			for(int pos=0; pos < pageTextToSync.length; pos++) {
				Map<String, Object> pageTextMap = new HashMap<String, Object>(); 
				
				DBPageText currNote = pageTextToSync[pos];
				// "N" notes have no server id yet, so only their content is sent. "C" adds
				// serverId, and "D" sends just serverId and lastUpdate. Any other status is
				// skipped and its map is dropped.
				if("N".equals(currNote.status)) {
					Log.d("MEBOOK", "New page note: "+currNote.text);
					pageTextMap.put("page", currNote.page);
					pageTextMap.put("text", currNote.text);
					pageTextMap.put("x", currNote.position_x);
					pageTextMap.put("y", currNote.position_y);
					pageTextMap.put("w", currNote.size_x);
					pageTextMap.put("h", currNote.size_y);
					pageTextMap.put("color", currNote.textColor);
					pageTextMap.put("size", currNote.fontSize);
					pageTextMap.put("lineHeight", currNote.lineHeight);
					pageTextMap.put("lastUpdate", Long.valueOf(currNote.lastUpdate));
					pageTextMap.put("creationTime", Long.valueOf(currNote.creationtime));
					pageTextSyncArray.add(pageTextMap);
				} else if("C".equals(currNote.status)) {
					Log.d("MEBOOK", "Changed page note: "+currNote.text);
					pageTextMap.put("serverId", Long.valueOf(currNote.idServer));
					pageTextMap.put("page", currNote.page);
					pageTextMap.put("text", currNote.text);
					pageTextMap.put("x", currNote.position_x);
					pageTextMap.put("y", currNote.position_y);
					pageTextMap.put("w", currNote.size_x);
					pageTextMap.put("h", currNote.size_y);
					pageTextMap.put("color", currNote.textColor);
					pageTextMap.put("size", currNote.fontSize);
					pageTextMap.put("lineHeight", currNote.lineHeight);
					pageTextMap.put("lastUpdate", Long.valueOf(currNote.lastUpdate));
					pageTextMap.put("creationTime", Long.valueOf(currNote.creationtime));
					pageTextSyncArray.add(pageTextMap);
				} else if("D".equals(currNote.status)) {
					Log.d("MEBOOK", "Deleted page note: "+currNote.text);
					pageTextMap.put("serverId", Long.valueOf(currNote.idServer));
					pageTextMap.put("lastUpdate", Long.valueOf(currNote.lastUpdate));
					pageTextSyncArray.add(pageTextMap);
				}
			}
		}
		
		
		
		
		Map<String, Object> metaDict = new HashMap<String, Object>();
		metaDict.put("issue", currentIssue);
		metaDict.put("uid", MondadoriHelpers.getPreferenceString("userid"));
		metaDict.put("platform", "android");
		
		// For example, "" becomes "0", while "1700" is sent unchanged.
		if(lastSyncNotesString.length() == 0)
			lastSyncNotesString = "0";
		metaDict.put("lastSync", lastSyncNotesString);
		metaDict.put("getFeature", SYNC_FEATURE_KEY);
		// Always false when sending. On the receiving side, a true allData in the reply's meta
		// wipes the issue's local page texts before applying the changes.
		metaDict.put("allData", false);
		metaDict.put("version", SYNC_VERSION);
		
		Map<String, Object> changesDict = new HashMap<String, Object>();
		changesDict.put(SYNC_FEATURE_KEY, pageTextSyncArray);
		
		// The resulting shape is {meta:{issue, uid, platform, lastSync, getFeature, allData,
		// version}, changes:{inPageText:[...]}}.
		Map<String, Object> finalDict = new HashMap<String, Object>();
		finalDict.put("meta", metaDict);
		finalDict.put("changes", changesDict);
		
		syncArray.add(finalDict);
	}
	
	/**
	 * receive sync data from server updating the db and display the changes if needed
	 * @param syncUpdateMap the sync data received from the server
	 */
	@SuppressWarnings("unchecked")
	public void receivePageTextSyncUpdate(Map<String, Object> syncUpdateMap) {
		String queryUserId = MondadoriHelpers.getPreferenceString("userid");
		// A reply without "changes" is ignored entirely, so lastSync is not updated and no refresh
		// is signalled.
		if(syncUpdateMap.containsKey("changes")) {
			
			String idIssue = (String)((Map<String,Object>)syncUpdateMap.get("meta")).get("issue");
			
			// When allData is true, the issue's page texts for this user are deleted first, so the
			// incoming list replaces the local set.
			if((Boolean)((Map<String,Object>)syncUpdateMap.get("meta")).get("allData"))
				DBPageTextService.getInstance().deleteAllIssuePageTexts(idIssue, MondadoriHelpers.getPreferenceString("userid"));
			
			ArrayList<Map<String, Object>> changes = (ArrayList<Map<String, Object>>)((Map<String,Object>)syncUpdateMap.get("changes")).get(SYNC_FEATURE_KEY);
			
			for(Map<String, Object> changedNote : changes) {
				// Numbers arrive as Double and are rounded to long, so 42.0 becomes 42.
				Long idServer = Math.round((Double)changedNote.get("serverId"));
				// An entry without "text" is a deletion, the same shape that "D" notes are sent
				// in.
				if(!changedNote.containsKey("text")) {
					Log.d("MEBOOK", "Deleting page text with idServer = "+idServer);
					DBPageTextService.getInstance().deletePageTextWithIdServer(idServer);
				} else {
					Cursor result = DBPageTextService.getInstance().getPageTextByIdserver(idServer);
					
					
					// If the server id is unknown locally, the note may have been created on this
					// device and sent as "N" without an id. Matching on issue, user, page and
					// creation time then finds that row, so it is updated rather than duplicated.
					if(result==null || result.getCount()==0) {
						if(result != null)
							result.close();
						result = DBPageTextService.getInstance().getPageTextByCreationTime(idIssue, MondadoriHelpers.getPreferenceString("userid"), 
								(int)Math.round((Double) changedNote.get("page")), Math.round((Double)changedNote.get("creationTime")));
					}
					
					DBPageText noteToUpdate = new DBPageText();
					noteToUpdate.idServer = String.valueOf(idServer);
					noteToUpdate.idIssue = idIssue;
					noteToUpdate.page = (int) Math.round((Double) changedNote.get("page"));
					noteToUpdate.text = (String) changedNote.get("text");
					noteToUpdate.position_x = (Double) changedNote.get("x");
					noteToUpdate.position_y = (Double) changedNote.get("y");
					noteToUpdate.size_x = (Double) changedNote.get("w");
					noteToUpdate.size_y = (Double) changedNote.get("h");
					noteToUpdate.textColor = (int) Math.round((Double) changedNote.get("color"));
					noteToUpdate.fontSize = (int) Math.round((Double) changedNote.get("size"));
					noteToUpdate.lineHeight = (int) Math.round((Double) changedNote.get("lineHeight"));
					noteToUpdate.userId = MondadoriHelpers.getPreferenceString("userid");
					// "S" is distinct from the N, C and D statuses that the send side looks for.
					noteToUpdate.status = "S";
					// lastUpdate is cast directly to String, while creationTime is rounded from a
					// Double and then converted.
					noteToUpdate.lastUpdate = (String) changedNote.get("lastUpdate");
					noteToUpdate.creationtime = String.valueOf(Math.round((Double) changedNote.get("creationTime")));
					
					// With no matching row, id keeps its default and setPageText receives the note
					// without a local id.
					if(result.getCount()==0)
						Log.d("MEBOOK", "Adding new page text: "+noteToUpdate.text);
					else {
						Log.d("MEBOOK", "Updating page text: "+noteToUpdate.text);
						result.moveToFirst();
						// The matching row's local _id is copied so that setPageText works on that
						// existing row.
						noteToUpdate.id = Integer.valueOf(result.getString(result.getColumnIndex("_id")));	
					}
					result.close();
					DBPageTextService.getInstance().setPageText(noteToUpdate, noteToUpdate.position_x, noteToUpdate.position_y, noteToUpdate.size_x, noteToUpdate.size_y);
				}
			}
			// The server's lastSync is rounded (1700.0 becomes "1700") and stored for this user
			// and issue. The next send reads it back as its lastSync.
			SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_SYNCHRONIZE_SET_LASTSYNC, 
					new String[] {queryUserId, idIssue, LAST_SYNC_KEY, String.valueOf(Math.round(((Double)((Map<String,Object>)syncUpdateMap.get("meta")).get("lastSync"))))}));
			// Overlays are refreshed once, after every change has been written.
			SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_READER_REFRESH_OVERLAY_VIEWS, null));
		}
	}
}
