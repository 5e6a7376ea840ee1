/*
 * Builds the outgoing sync requests for evolved notes, their comments and their shares, and
 * applies the server's reply to the local database and to the note image files. The send methods
 * each append one map with "meta" and "changes" entries to a list the caller owns, while the
 * download method fills a map the caller supplies. Input comes from SignalCenter signals (current
 * issue, last sync time, notes to sync) and from the note, comment and share DB services, and each
 * record is picked by its status letter "N", "C" or "D". receiveEvolvedNotesSyncUpdate stores
 * incoming records with status "S" and saves the reply's lastSync under LAST_SYNC_KEY, which
 * sendEvolvedNotesToSync reads back on the next send.
 */
package it.galvenex.MondadoriEDU.reader;

import android.database.Cursor;
import android.util.Log;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.data.DBEvolvedNote;
import it.galvenex.MondadoriEDU.data.DBEvolvedNoteComment;
import it.galvenex.MondadoriEDU.data.DBEvolvedNoteCommentService;
import it.galvenex.MondadoriEDU.data.DBEvolvedNoteService;
import it.galvenex.MondadoriEDU.data.DBEvolvedNoteShare;
import it.galvenex.MondadoriEDU.data.DBEvolvedNoteShareService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SyncHelperEvolvedNotes 
{
	/**
	 * Used both as the "getFeature" value in the meta map and as the key of the notes list inside
	 * "changes", on the way out and on the way back in receiveEvolvedNotesSyncUpdate.
	 */
	static final public String SYNC_FEATURE_KEY = "evolvedNotes"; 
	/**
	 * Key under which the last sync time is read and stored through the synchronize signals,
	 * together with the user id and the issue id.
	 */
	static final public String LAST_SYNC_KEY = "lastSyncEvolvedNote"; 
	/**
	 * Sent as "version" in the note request meta, in each upload image meta, in each download
	 * image meta and in the empty download request.
	 */
	static final public int SYNC_VERSION = 2;
	
	public SyncHelperEvolvedNotes() {
		
	}
	
	/**
	 * Resolves all three paths canonically, so ".." segments collapse before the checks. It
	 * returns true only if the folder lies strictly inside the issues path and folder + imagePath
	 * lies strictly inside the folder. Example: folder ".../issues/42/notes/" with imagePath
	 * "../x.png" resolves to ".../issues/42/x.png", which does not start with
	 * ".../issues/42/notes/", so the result is false. Appending the separator keeps a sibling such
	 * as "issues2" from matching the prefix "issues". The folder must end with "/" because
	 * imagePath is simply appended to it.
	 */
	private static boolean isEvolvedNoteFile( String folder, String imagePath ) {
		try {
			String issuesBase = new File( MondadoriHelpers.getIssuesPath() ).getCanonicalPath();
			String folderPath = new File( folder ).getCanonicalPath();
			String target = new File( folder + imagePath ).getCanonicalPath();
			return folderPath.startsWith( issuesBase + File.separator )
					&& target.startsWith( folderPath + File.separator );
		} catch ( IOException e ) {
			// If the paths cannot be resolved, the method returns false, so callers skip the
			// deletion instead of deleting an unchecked path.
			return false;
		}
	}
	
	public void sendEvolvedNotesToSync( ArrayList<Object> syncArray ) {

    	String currentIssue = (String) SignalCenter.getInstance().sendSignal(null, new Signal( R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null ));
    	
    	String userId = MondadoriHelpers.getPreferenceString( "userid" );

    	String lastSyncNotesString = (String) SignalCenter.getInstance().sendSignal(null, 
    								 new Signal( R.string.SIGNAL_SYNCHRONIZE_GET_LASTSYNC, 
    										 new String[]{ MondadoriHelpers.getPreferenceString( "userid" ),
    												 	   currentIssue,
    												 	   LAST_SYNC_KEY } ));		
		
		ArrayList<Map<String, Object>> evolvedNotesSyncArray;
		evolvedNotesSyncArray = new ArrayList<Map<String, Object>>();
		
		// Notes of the current issue and user that are waiting to be sent. A null result leaves
		// the notes list empty, but the request is still built.
		DBEvolvedNote[] evolvedNotesToSync =  (DBEvolvedNote[]) SignalCenter.getInstance().sendSignal(null, 
									new Signal( R.string.SIGNAL_LOCALDB_GET_SYNC_EVOLVED_NOTES, 
												new String[]{ currentIssue,
															  MondadoriHelpers.getPreferenceString( "userid" ) } ));

		if(evolvedNotesToSync != null) {

			for (int pos = 0; pos < evolvedNotesToSync.length; pos++) 
			{	
				Map<String, Object> evolvedNoteMap = new HashMap<String, Object>();
				
				DBEvolvedNote currNote = evolvedNotesToSync[pos];
				
				// A new note is sent with all its fields but no serverId. Notes whose status is
				// not "N", "C" or "D" get a map that is never added, so they are skipped.
				if ( "N".equals( currNote.status) ) 
				{
					
					evolvedNoteMap.put("username", currNote.authorUsername);
					evolvedNoteMap.put("firstnameLastname", currNote.authorFriendlyName);
					evolvedNoteMap.put("page", Integer.valueOf(currNote.page));
					evolvedNoteMap.put("title", currNote.title);
					evolvedNoteMap.put("text", currNote.text);
					evolvedNoteMap.put("image", currNote.imagePath);
					// For new notes lastUpdate is parsed into a Long, so a non-numeric value
					// throws NumberFormatException.
					evolvedNoteMap.put("lastUpdate", Long.valueOf(currNote.lastUpdate) );
					evolvedNoteMap.put("shareType", currNote.shareType);
					
					evolvedNotesSyncArray.add(evolvedNoteMap); 
				} 
				else 
				if ( "C".equals(currNote.status) ) 
				{
					// A changed note carries its server id, parsed from the stored string, ahead
					// of the same fields a new note sends.
					evolvedNoteMap.put("serverId", Long.valueOf(currNote.idServer));

					evolvedNoteMap.put("username", currNote.authorUsername);
					evolvedNoteMap.put("firstnameLastname", currNote.authorFriendlyName);
					evolvedNoteMap.put("page", Integer.valueOf(currNote.page));
					evolvedNoteMap.put("title", currNote.title);
					evolvedNoteMap.put("text", currNote.text);
					evolvedNoteMap.put("image", currNote.imagePath);
					evolvedNoteMap.put("lastUpdate", currNote.lastUpdate );
					evolvedNoteMap.put("shareType", currNote.shareType);
					
					evolvedNotesSyncArray.add(evolvedNoteMap);
				} 
				else 
				if ( "D".equals(currNote.status) ) 
				{
					// A deleted note only needs its server id and lastUpdate; no content is sent.
					evolvedNoteMap.put("serverId", Long.valueOf(currNote.idServer));
					evolvedNoteMap.put("lastUpdate", Long.valueOf(currNote.lastUpdate) );

					evolvedNotesSyncArray.add(evolvedNoteMap);
				}
					
			}
		}
		
		// Request header: the user id and name, the issue, the platform, the last sync time, the
		// feature key, allData set to false and the protocol version.
		Map<String, Object> metaDict = new HashMap<String, Object>();
		metaDict.put("issue", currentIssue);
		metaDict.put("uid", MondadoriHelpers.getPreferenceString( "userid" ));
		metaDict.put("username", MondadoriHelpers.getPreferenceString( "username" ));
		metaDict.put("platform", "android");
		// An empty stored last sync becomes "0", so a first sync sends "0" rather than an empty
		// string.
		if ( lastSyncNotesString.length() == 0)
			lastSyncNotesString = "0";
		metaDict.put("lastSync", lastSyncNotesString);
		metaDict.put("getFeature", SYNC_FEATURE_KEY);
		// Always false on the way out; a reply whose meta has allData true makes
		// receiveEvolvedNotesSyncUpdate wipe the issue's local notes before applying the changes.
		metaDict.put("allData", false);
		metaDict.put("version", SYNC_VERSION);
		
		ArrayList<Map<String, Object>> evolvedNoteCommentsSyncArray = new ArrayList<Map<String, Object>>();
		
		// Comments are fetched straight from their DB service rather than through a signal; null
		// leaves the comments list empty.
		DBEvolvedNoteComment evolvedNoteCommentsToSync[] = DBEvolvedNoteCommentService.getInstance().getEvolvedNoteCommentsToSynchronize(currentIssue, userId);
		
		if(evolvedNoteCommentsToSync != null) {
			for (int pos = 0; pos < evolvedNoteCommentsToSync.length; pos++) 
			{
				Map<String, Object> evolvedNoteCommentsMap = new HashMap<String, Object>();
					
				DBEvolvedNoteComment currNoteComment = evolvedNoteCommentsToSync[pos];
				
				if ( "N".equals( currNoteComment.status) ) 
				{
					Log.d( "MEBOOK", "New evolved note comment: " + currNoteComment.text);
					// a new comment has been created by the user (not on the server)
					// we send all fields of the comment
					// we also check if the note belong to the server. 
					// In the case the note has been created before the first synch, we send the imagePath informatiom to uniquely identify the note
					// it's less safe, but better than nothing
					if(currNoteComment.evolvedNoteIdServer != null) {
						evolvedNoteCommentsMap.put("idEvolvedNote", Long.valueOf(currNoteComment.evolvedNoteIdServer));
					} else {
						evolvedNoteCommentsMap.put("evolvedNoteImage", currNoteComment.imageFilePath);
					}
					evolvedNoteCommentsMap.put("username", currNoteComment.authorUserName);
					evolvedNoteCommentsMap.put("firstnameLastname", currNoteComment.authorFriendlyName);					
					evolvedNoteCommentsMap.put("text", currNoteComment.text);
					// The creation time goes out as stored. When the server echoes it back,
					// receiveEvolvedNotesSyncUpdate matches on it to find comments that had no
					// server id yet.
					evolvedNoteCommentsMap.put("creationTime", currNoteComment.creationtime);
					evolvedNoteCommentsMap.put("lastUpdate", Long.valueOf(currNoteComment.lastUpdate) );
					
					evolvedNoteCommentsSyncArray.add(evolvedNoteCommentsMap); 
				} 
				else 
				if ( "D".equals(currNoteComment.status) ) 
				{
					Log.d( "MEBOOK", "Deleted evolved note comment: " + currNoteComment.text);
					evolvedNoteCommentsMap.put("serverId", Long.valueOf(currNoteComment.idServer));
					evolvedNoteCommentsMap.put("lastUpdate", Long.valueOf(currNoteComment.lastUpdate) );

					evolvedNoteCommentsSyncArray.add(evolvedNoteCommentsMap);
				}
				
			}
		}
		
		ArrayList<Map<String, Object>> evolvedNoteSharesSyncArray = new ArrayList<Map<String, Object>>();
		
		// Shares come from their own DB service for the same issue and user; null leaves the
		// shares list empty.
		DBEvolvedNoteShare evolvedNoteSharesToSync[] = DBEvolvedNoteShareService.getInstance().getEvolvedNoteSharesToSynchronize(currentIssue, userId);
		
		if ( evolvedNoteSharesToSync != null) {
			for (int pos = 0; pos < evolvedNoteSharesToSync.length; pos++) 
			{
				Map<String, Object> evolvedNoteSharesMap = new HashMap<String, Object>();
					
				DBEvolvedNoteShare currNoteShare = evolvedNoteSharesToSync[pos];
				
				// New and changed shares are sent with the same fields and no serverId; the note
				// they belong to is named by its server id, or by its image name if it has none.
				if ( "N".equals( currNoteShare.status) ||
			         "C".equals( currNoteShare.status)    ) 
				{
					Log.d( "MEBOOK", "New evolved note share: " + currNoteShare.sharedWith);
					// a new or changed share (not on the server)
					// we also check if the note belong to the server. 
					// In the case the note has been created before the first synch, we send the imagePath informatiom to uniquely identify the note
					// it's less safe, but better than nothing
					if (currNoteShare.evolvedNoteIdServer != null) {
						evolvedNoteSharesMap.put("idEvolvedNote", Long.valueOf(currNoteShare.evolvedNoteIdServer));
					} else {
						evolvedNoteSharesMap.put("evolvedNoteImage", currNoteShare.imageFilePath);
					}
					evolvedNoteSharesMap.put("sharedWithUsername", currNoteShare.sharedWith);
					evolvedNoteSharesMap.put("creationTime", currNoteShare.creationtime);
					evolvedNoteSharesMap.put("lastUpdate", Long.valueOf(currNoteShare.lastUpdate) );
					
					evolvedNoteSharesSyncArray.add(evolvedNoteSharesMap); 
				} 
				else 
				if ( "D".equals(currNoteShare.status) ) 
				{
					// Deleted shares send only the server id and lastUpdate.
					Log.d( "MEBOOK", "Deleted evolved note share: " + currNoteShare.sharedWith);
					evolvedNoteSharesMap.put("serverId", Long.valueOf(currNoteShare.idServer));
					evolvedNoteSharesMap.put("lastUpdate", Long.valueOf(currNoteShare.lastUpdate) );
					
					evolvedNoteSharesSyncArray.add(evolvedNoteSharesMap);
				}
				
			}
		}
		
		// The three lists go under the same keys that receiveEvolvedNotesSyncUpdate reads back
		// from the reply's "changes" map.
		Map<String, Object> changesDict = new HashMap<String, Object>();
		changesDict.put(SYNC_FEATURE_KEY, evolvedNotesSyncArray);
		changesDict.put( "evolvedNotesComments", evolvedNoteCommentsSyncArray);
		changesDict.put( "evolvedNotesShare", evolvedNoteSharesSyncArray);
		
		Map<String, Object> finalDict = new HashMap<String, Object>();
		finalDict.put("meta", metaDict);
		finalDict.put("changes", changesDict);
		
		// Exactly one request map is appended; any entries already in the caller's list are kept.
		syncArray.add(finalDict);
	}
	
	
	/**
	 * this function builds an array to send to the server to upload all the images 
	 * of the evolved notes that still need to be uploaded
	 */
	public void syncEvolvedNotesImagesToUpload( ArrayList<Object> syncArray ) {
		
		String currentIssue = (String) SignalCenter.getInstance().sendSignal(null, new Signal( R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null ));
		
		// The DB signal receives the issue, the user id and the issue's evolved notes folder,
		// built as issuesPath/issue/folder with no trailing slash.
		DBEvolvedNote []notesWithImageToUpload =  (DBEvolvedNote []) SignalCenter.getInstance().sendSignal(null, 
				 					new Signal( R.string.SIGNAL_LOCALDB_GET_EVOLVED_NOTES_IMAGES_TO_UPLOAD, 
				   								new String[]{ currentIssue, 
				   											  MondadoriHelpers.getPreferenceString( "userid" ),
				   											  MondadoriHelpers.getIssuesPath() + "/" + currentIssue + "/" + MondadoriHelpers.getString( R.string.AFLIPIT_EVOLVEDNOTES_FOLDER ) } ));
		
		
		ArrayList<Map<String, Object>> imagesToUpload = new ArrayList<Map<String, Object>>();
		
		if ( notesWithImageToUpload != null ) {
			for ( DBEvolvedNote evolvedNote : notesWithImageToUpload ) {
				
				// Each image carries its own meta, built from the note's idIssue rather than from
				// the current issue.
				Map<String, Object> imageMetaDict = new HashMap<String, Object>();
				imageMetaDict.put("issue", evolvedNote.idIssue);
				imageMetaDict.put("platform", "android");
				imageMetaDict.put("uid", MondadoriHelpers.getPreferenceString("userid"));
				imageMetaDict.put("version", SYNC_VERSION);
				
				Map<String, Object> imageUploadDict = new HashMap<String, Object>();
				imageUploadDict.put("image", evolvedNote.imagePath);
				// Every upload entry has serverId 0; the image is named only by its path.
				imageUploadDict.put("serverId", 0);
				imageUploadDict.put("meta", imageMetaDict);
				
 				imagesToUpload.add(imageUploadDict);
			}
			
		}
		
		// The top-level meta of the upload request holds only the feature name, with no version or
		// user.
		Map<String, Object> metaDict = new HashMap<String, Object>();
		metaDict.put("getFeature", "imageEvolvedNotesUpload");
		
		Map<String, Object> changesDict = new HashMap<String, Object>();
		changesDict.put("imageEvolvedNotesUpload", imagesToUpload);

		Map<String, Object> finalDict = new HashMap<String, Object>();
		finalDict.put("meta", metaDict);
		finalDict.put("changes", changesDict);

		syncArray.add(finalDict);
	}

	/**
	 * this function builds an empty array to send to the server to synch all the images with the local device
	 */
	public void syncEmptyEvolvedNotesImagesToDownload( ArrayList<Object> syncArray ) {
		
		   // Same shape as the download request built by syncEvolvedNotesImagesToDownload, but
		   // with an empty image list and the version in the top-level meta.
		   Map<String, Object> metaDict = new HashMap<String, Object>();
			metaDict.put("getFeature", "imageEvolvedNotesDownload");
			metaDict.put("version", SYNC_VERSION);

			Map<String, Object> changesDict = new HashMap<String, Object>();
			changesDict.put("imageEvolvedNotesDownload", new ArrayList<Map<String, Object>>());
			
			Map<String, Object> finalDict = new HashMap<String, Object>();
			finalDict.put("meta", metaDict);
			finalDict.put("changes", changesDict);

		syncArray.add(finalDict);
	}

	
	/**
	 * 
	 * this function gets all issue evolved notes whose images need to be downloaded, that is
	 * those marked in the DB with "imageUploaded = 1".
	 * 
	 * Here we do the following actions:
	 * a) check if the images of the evolved notes of the current issue are included in the DB as "uploaded"
	 * b) check if there is the corresponding file for any of these evolved notes in the device
	 * c) insert the evolved note in the download array if the file is not in the device
	 * 
	 */
	
	public void syncEvolvedNotesImagesToDownload( Map<String, Object> finalDownloadImageSyncDict ) {
		
		// Collects one entry for each uploaded image that is missing on the device.
		ArrayList<Object> allImageDownloadArray = new ArrayList<Object>();
		
		String userId = MondadoriHelpers.getPreferenceString("userid");
		String currentIssue = (String) SignalCenter.getInstance().sendSignal(null, new Signal( R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null ));
		
		DBEvolvedNoteService dbMan = DBEvolvedNoteService.getInstance();
		
		// A null cursor skips everything, including filling the caller's map.
		Cursor c= dbMan.getEvolvedNotesByIssue(currentIssue, userId, true, false);

		if(c != null)
		{
			try
			{
				// Checking the count first keeps the do-while from reading a row of an empty
				// cursor.
				if ( c.getCount() > 0 )
				{
					c.moveToFirst();
					do
					{	
						DBEvolvedNote tmpNote = new DBEvolvedNote(c);

						// Only notes whose imageUploaded is "1" are checked; any other value,
						// including "-1" written by the receive path, is skipped.
						if(tmpNote.imageUploaded.equalsIgnoreCase("1")){
							
							// check if file exist
							boolean userIsAuthor = DBEvolvedNoteService.getInstance().userIsAuthor(tmpNote);
					
							// Images are stored under issuesPath/issue/folder/ for the user's own
							// notes and under an extra shared_<userId>/ level for notes by others.
							// Example: user 7 and issue "123" give
							// ".../123/<folder>/shared_7/<image>".
							String evolvedNotesFolder = MondadoriHelpers.getIssuesPath() + "/" + tmpNote.idIssue + "/" 
									   + MondadoriHelpers.getString( R.string.AFLIPIT_EVOLVEDNOTES_FOLDER ) + "/";
	   
							if (!userIsAuthor)
								evolvedNotesFolder += "shared_" + userId + "/";
							
							File file = new File( evolvedNotesFolder + tmpNote.imagePath);
							if (file.exists())
							{
								// Inside a do-while, continue jumps to the c.moveToNext() test, so
								// the loop still moves on to the next row.
								continue;
							}
							else
							{
								// The per-image meta adds the author's user id to the usual issue,
								// user, platform and version.
								Map<String, Object> tmpMetaImageDict = new HashMap<String, Object>(); 
								
								tmpMetaImageDict.put("issue", tmpNote.idIssue );
								tmpMetaImageDict.put("uid", userId );
								tmpMetaImageDict.put("platform", "android");
								tmpMetaImageDict.put("version", SYNC_VERSION);
								tmpMetaImageDict.put("authorUserId", tmpNote.authorUserId );

								Map<String, Object> tmpArrayMap = new HashMap<String, Object>();
								
								tmpArrayMap.put("meta", tmpMetaImageDict);
								tmpArrayMap.put("serverId", tmpNote.idServer );
								tmpArrayMap.put("image", tmpNote.imagePath );
								tmpArrayMap.put("page", tmpNote.page );
									
								allImageDownloadArray.add(tmpArrayMap);
							}
							
						}
					}while(c.moveToNext());
				}
			} 
			finally 
			{
				// The cursor is closed even if building an entry throws.
				c.close();
			}

			Map<String, Object> metaDownloadImageDict = new HashMap<String, Object>();
			metaDownloadImageDict.put("getFeature", "imageEvolvedNotesDownload");
		
			Map<String, Object> changesDownloadImageDict = new HashMap<String, Object>();
			changesDownloadImageDict.put("imageEvolvedNotesDownload", allImageDownloadArray);
		
			// Writes into the caller's map and replaces any "meta" or "changes" already there; the
			// top-level meta has no version.
			finalDownloadImageSyncDict.put("meta", metaDownloadImageDict);
			finalDownloadImageSyncDict.put("changes", changesDownloadImageDict);
		}
	}
	
	
	/**
	 * Applies a sync reply. Numbers in the map must be Doubles, because every numeric field is
	 * cast to Double and rounded.
	 */
	public void receiveEvolvedNotesSyncUpdate( Map<String, Object> syncUpdateMap ) {
		
		String userId = MondadoriHelpers.getPreferenceString( "userid" );
		String username = MondadoriHelpers.getPreferenceString( "username" );		
		
		// A reply without "changes" is ignored, and lastSync is not updated. When "changes" is
		// present, "meta" must be present too, and allData must be a Boolean, since unboxing a
		// missing value throws NullPointerException.
		if ( syncUpdateMap.containsKey( "changes" ) ) {

			String idIssue = (String) ((Map<String, Object>) syncUpdateMap.get("meta")).get("issue");
			
			boolean deleteAllFiles = (Boolean) ((Map<String, Object>) syncUpdateMap.get("meta")).get("allData");

			
			// With allData true, all comments, shares, image files and notes of this issue and
			// user are removed first, so the change lists below rebuild the local state from
			// scratch.
			if ( deleteAllFiles ) {
				// delete all comments, shares and files (according to rights)

				// delete all comments for this issue
				DBEvolvedNoteCommentService.getInstance().deleteAllIssueEvolvedNoteComments( idIssue, userId );	
								
				// delete all shares for this issue
				DBEvolvedNoteShareService.getInstance().deleteAllIssueEvolvedNoteShares( idIssue, userId );	
				
				String evolvedNotesFolder = MondadoriHelpers.getIssuesPath() + "/" + idIssue + "/" 
												+ MondadoriHelpers.getString( R.string.AFLIPIT_EVOLVEDNOTES_FOLDER ) + "/";
				String evolvedNotesSharedFolder = evolvedNotesFolder + "shared_" + userId + "/";
				
				Cursor cur = DBEvolvedNoteService.getInstance().getEvolvedNotesByIssue( idIssue, userId, false, false );

				try
				{
					if (cur.moveToFirst())
					{
						do 
						{
						    DBEvolvedNote evolvedNote = new DBEvolvedNote(cur);
						    
							// Notes whose imageUploaded is "0" are skipped, so no file deletion is
							// attempted for them.
							if ( ! "0".equals( evolvedNote.imageUploaded ) ) {
								// delete file of this evolved note
								boolean userIsAuthor = DBEvolvedNoteService.getInstance().userIsAuthor(evolvedNote);

								
								// The path from the DB is checked to stay inside the notes folder
								// before anything is deleted.
								if ( isEvolvedNoteFile( (userIsAuthor?evolvedNotesFolder:evolvedNotesSharedFolder), evolvedNote.imagePath ) ) {
									Log.i( "MEBOOK", "Deleting evolved note file: " + (userIsAuthor?evolvedNotesFolder:evolvedNotesSharedFolder) + evolvedNote.imagePath );
									MondadoriHelpers.deleteFiles((userIsAuthor?evolvedNotesFolder:evolvedNotesSharedFolder) + evolvedNote.imagePath);
								}
							}
				   		} while (cur.moveToNext());
					}
				}
				finally
				{
					cur.close();
				}
				
				// The note rows go last, after the cursor that lists their files has been closed.
				DBEvolvedNoteService.getInstance().deleteAllIssueEvolvedNotes( idIssue, userId );
			}
			
			// ----- Handling evolved notes Synch -----
			
			ArrayList<Map<String, Object>> changes = (ArrayList<Map<String, Object>>) ((Map<String, Object>) syncUpdateMap.get("changes")).get( SYNC_FEATURE_KEY );
			
			// The notes list must be present in "changes"; a missing list throws
			// NullPointerException here.
			for ( Map<String, Object> changedNote : changes )
			{

				// Server numbers arrive as Doubles and are rounded to a long. Example: 42.0
				// becomes 42.
				Long idServer = Math.round( (Double) changedNote.get( "serverId" ));
				
				String imageName = (String) changedNote.get("image");
								
				DBEvolvedNote noteToUpdate = DBEvolvedNoteService.getInstance().getEvolvedNoteByIdserver(idServer, userId);
				
				// A note entry without "title" means the note was deleted. Its image file goes
				// first, then its shares and comments, and the note row last, so those lookups
				// still find the note object. An unknown serverId is ignored.
				if ( ! changedNote.containsKey( "title" ) ) {
					if ( noteToUpdate != null ) {
						
						String evolvedNoteFolder;
						boolean userIsAuthor = DBEvolvedNoteService.getInstance().userIsAuthor(noteToUpdate);

						if ( userIsAuthor )
							evolvedNoteFolder = MondadoriHelpers.getIssuesPath() + "/" + idIssue + "/" 
												+ MondadoriHelpers.getString( R.string.AFLIPIT_EVOLVEDNOTES_FOLDER ) + "/";
						else
							evolvedNoteFolder = MondadoriHelpers.getIssuesPath() + "/" + idIssue + "/" 
												+ MondadoriHelpers.getString( R.string.AFLIPIT_EVOLVEDNOTES_FOLDER ) + "/shared_" + userId + "/";
						// delete existing evolved note
						// first: delete the evolved note image file
						if ( isEvolvedNoteFile( evolvedNoteFolder, noteToUpdate.imagePath ) )
							MondadoriHelpers.deleteFiles( evolvedNoteFolder + noteToUpdate.imagePath );
					
						
						// delete note in DB
						Log.d( "MEBOOK", "Deleting evolved note with idServer = " + idServer );

						DBEvolvedNoteShareService.getInstance().deleteAllEvolvedNoteShares( noteToUpdate );

						DBEvolvedNoteCommentService.getInstance().deleteAllEvolvedNoteComments( noteToUpdate );
						
						DBEvolvedNoteService.getInstance().deleteEvolvedNoteWithIdServer( idServer, userId );
					}
				} else {
					// No note with this server id exists locally, so the image name is tried next.
					// This matches a note created on this device whose server id has not been
					// stored yet.
					if ( noteToUpdate == null && imageName != null )
						// we don't have a note with this serverId, let's see if we have one with the same imageName (in this case is the same one created in the application)
						noteToUpdate = DBEvolvedNoteService.getInstance().getEvolvedNoteByImageName( imageName, userId );
					
					if ( noteToUpdate == null ) {
						Log.d( "MEBOOK", "Adding evolved note with title = " + (String) changedNote.get("title") );
						noteToUpdate = new DBEvolvedNote();
						
					} else {
						Log.d( "MEBOOK", "Updating evolved note with title = " + (String) changedNote.get("title") );
						
						// the existing note was not yet on the server:
						// let's point its comments to the new server id
						if ( noteToUpdate.idServer == null || "".equals( noteToUpdate.idServer ) ){

							DBEvolvedNoteCommentService.getInstance().updateCommentsEvolvedNoteServerId(String.valueOf(noteToUpdate.id), String.valueOf(idServer));
						}	
					}
				
					// When the server omits imageUploaded, "-1" is stored. It is not "0", so an
					// allData wipe still tries to delete the file, and it is not "1", so the
					// download scan skips the note.
					Long imageUploaded = -1L;
					
					if ( changedNote.containsKey( "imageUploaded" ) )
						imageUploaded = Math.round( (Double) changedNote.get( "imageUploaded" ));
					
					noteToUpdate.idIssue = idIssue;
					noteToUpdate.text = (String) changedNote.get( "text" );
					noteToUpdate.title = (String) changedNote.get( "title" );
					// The page is kept as a whole-number string. Example: 12.0 becomes "12".
					noteToUpdate.page = String.valueOf(Math.round( (Double) changedNote.get( "page" )));
					noteToUpdate.imagePath = imageName;
					noteToUpdate.lastUpdate = (String) changedNote.get( "lastUpdate" );
					noteToUpdate.idServer = String.valueOf( idServer );
					// "S" marks the note as matching the server, so it takes none of the "N", "C"
					// or "D" branches of the next send.
					noteToUpdate.status = "S";
					noteToUpdate.imageUploaded = String.valueOf( imageUploaded );
					
					noteToUpdate.userId = userId;
					noteToUpdate.authorUserId = String.valueOf( Math.round( (Double) changedNote.get( "uid" )) );
					noteToUpdate.authorUsername = (String) changedNote.get( "username" );
					noteToUpdate.authorFriendlyName = (String) changedNote.get( "firstnameLastname" );
					
					noteToUpdate.shareType = (int) Math.round( (Double) changedNote.get( "shareType" ) );
					
					// Notes by other authors are marked unread; the user's own notes keep whatever
					// read value they had.
					if ( ! DBEvolvedNoteService.getInstance().userIsAuthor(noteToUpdate) )
						noteToUpdate.read = false;
					
					DBEvolvedNoteService.getInstance().setEvolvedNote( noteToUpdate );   
				}
				
			}
			
			// ----- Handling evolved notes comments Synch -----
			
			ArrayList<Map<String, Object>> commentsChanges = (ArrayList<Map<String, Object>>) ((Map<String, Object>) syncUpdateMap.get("changes")).get( "evolvedNotesComments" );
			
			// The comments list must be present in "changes", just like the notes list.
			for ( Map<String, Object> changedComment : commentsChanges ) {
				
				Long idServer = Math.round( (Double) changedComment.get( "serverId" ));
				
				// The creation time is turned into a rounded string so it can match the stored
				// value. Example: 1.5E12 becomes "1500000000000". A missing creation time stays
				// null, and the fallback lookup is skipped.
				String commentCreationTime = (changedComment.get( "creationTime" ) == null ? null : String.valueOf(Math.round( (Double) changedComment.get( "creationTime" ))));
				
				DBEvolvedNoteComment noteComment = DBEvolvedNoteCommentService.getInstance().getEvolvedNoteCommentByIdServer( idServer, userId );

				// A comment entry without "text" means the comment was deleted on the server. It
				// is removed by server id whether or not it exists locally.
				if ( ! changedComment.containsKey( "text" ) ) { 
					Log.d( "MEBOOK", "Deleting evolved note comment with text = " + (String) changedComment.get( "text" ) );
					
					DBEvolvedNoteCommentService.getInstance().deleteEvolvedNoteCommentByIdServer( idServer, userId );			
				} else {
					
					// Only used when the server id is unknown locally: the comment is matched by
					// creation time instead.
					if ( noteComment == null && commentCreationTime != null )
						// the evolved note comment has not been stored on the server yet because has todo with a note not stored as well
						// let's find it using it's creation time
						noteComment = DBEvolvedNoteCommentService.getInstance().getEvolvedNoteCommentByCreationTime( commentCreationTime, userId );
					
					if ( noteComment == null ) {
						Log.d( "MEBOOK", "Inserting new evolved note comment with text = " + (String) changedComment.get( "text" ) );
						noteComment = new DBEvolvedNoteComment();
						
					} else {
						Log.d( "MEBOOK", "Updating existent evolved note comment with text = " + (String) changedComment.get( "text" ) );
						
					}
					
					noteComment.idServer = String.valueOf( idServer );
					noteComment.userid = userId;
					// The local note id is cleared, so the comment is linked to its note only by
					// the server id. "idEvolvedNote" must be present, or unboxing throws
					// NullPointerException.
					noteComment.evolvedNoteId = "";
					noteComment.evolvedNoteIdServer = String.valueOf(Math.round( (Double) changedComment.get( "idEvolvedNote" )));

					noteComment.text = (String) changedComment.get( "text" );
					noteComment.authorUserName = (String) changedComment.get( "username" );
					noteComment.authorFriendlyName = (String) changedComment.get( "firstnameLastname" );
					noteComment.status = "S";
					noteComment.creationtime = commentCreationTime;
					noteComment.lastUpdate = (String) changedComment.get( "lastUpdate" );
						
					// Comments whose author name differs from the user's, ignoring case, are
					// marked unread. The stored username must be non-null.
					if ( ! username.equalsIgnoreCase( noteComment.authorUserName ) )
						noteComment.read = false;
					
					DBEvolvedNoteCommentService.getInstance().setEvolvedNoteComment( noteComment );
				}
				
			
			}
			
			// ----- Handling evolved notes share Synch -----
			
			ArrayList<Map<String, Object>> sharesChanges = (ArrayList<Map<String, Object>>) ((Map<String, Object>) syncUpdateMap.get("changes")).get( "evolvedNotesShare" );
			
			// The shares list must be present in "changes", just like the notes and comments
			// lists.
			for ( Map<String, Object> changedShare : sharesChanges ) {
				
				Long idServer = Math.round( (Double) changedShare.get( "serverId" ));
				
				String shareCreationTime = (changedShare.get( "creationTime" ) == null ? null : String.valueOf(Math.round( (Double) changedShare.get( "creationTime" ))));
				
				DBEvolvedNoteShare noteShare = DBEvolvedNoteShareService.getInstance().getEvolvedNoteShareByIdServer( idServer, userId );

				// A share entry without "sharedWithUsername" means the share was deleted on the
				// server; it is removed by server id.
				if ( ! changedShare.containsKey( "sharedWithUsername" ) ) { 
					Log.d( "MEBOOK", "Deleting evolved note share with serverId = " + idServer );
					
					DBEvolvedNoteShareService.getInstance().deleteEvolvedNoteShareByIdServer( idServer, userId );			
				} else {
					
					// As with comments, a share with an unknown server id is looked up by its
					// rounded creation time.
					if ( noteShare == null && shareCreationTime != null )
						// the evolved note share has not been stored on the server yet because has todo with a note not stored as well
						// let's find it using it's creation time
						noteShare = DBEvolvedNoteShareService.getInstance().getEvolvedNoteShareByCreationTime( shareCreationTime, userId );
					
					if ( noteShare == null ) {
						Log.d( "MEBOOK", "Inserting new evolved note share with text = " + (String) changedShare.get( "sharedWithUsername" ) );
						noteShare = new DBEvolvedNoteShare();
						
					} else {
						Log.d( "MEBOOK", "Updating existent evolved note share with text = " + (String) changedShare.get( "sharedWithUsername" ) );
						
					}
					
					noteShare.idServer = String.valueOf( idServer );
					noteShare.userid = userId;
					// The share is linked to its note only by server id; a missing "idEvolvedNote"
					// throws NullPointerException.
					noteShare.evolvedNoteId = "";
					noteShare.evolvedNoteIdServer = String.valueOf(Math.round( (Double) changedShare.get( "idEvolvedNote" )));

					noteShare.sharedWith = (String) changedShare.get( "sharedWithUsername" );
					noteShare.status = "S";
					noteShare.creationtime = shareCreationTime;
					noteShare.lastUpdate = (String) changedShare.get( "lastUpdate" );
						
					DBEvolvedNoteShareService.getInstance().setEvolvedNoteShare( noteShare );
				}
				
			
			}
			
			// The reply's lastSync is saved only after all three lists are applied. If an earlier
			// step throws, the old value stays and the next send asks again from that point.
			long syncLastTime = Math.round( (Double) ((Map<String, Object>) syncUpdateMap.get("meta")).get("lastSync"));
			
			SignalCenter.getInstance().sendSignal(null, 
					new Signal( R.string.SIGNAL_SYNCHRONIZE_SET_LASTSYNC,
							    new String[]{ userId, 
									  		  idIssue,
									  		  SyncHelperEvolvedNotes.LAST_SYNC_KEY, 
									  		  String.valueOf(syncLastTime)} ));
		}
		
	}
	
}
