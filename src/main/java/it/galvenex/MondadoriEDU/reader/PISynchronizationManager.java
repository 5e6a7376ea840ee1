/*
 * Runs the reader's server synchronization as a signal-driven plugin, and keeps last-sync records
 * per user, issue and feature in DBSyncUpdateService. A launch signal passes syncArray to a
 * backend signal and then walks it one entry at a time. Plain entries are posted as JSON to the
 * sync URL, while image and audio entries are uploaded or downloaded one file at a time. Each step
 * ends by calling the next one (syncAllWithIndex, syncForIndex, urlConnectionThreadFinish,
 * syncContinue and the file methods), so entries, and files within an entry, run strictly in
 * order. A failure stops the chain with an error dialog, and a single progress dialog, alertSync,
 * is created for the first entry and updated until the run ends.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.AsyncHttpDownloadFile;
import it.galvenex.MondadoriEDU.core.CustomAlertDialogBuilder;
import it.galvenex.MondadoriEDU.core.DownloadUploadHelper;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.core.UrlHelpers;
import it.galvenex.MondadoriEDU.data.DBAudioNote;
import it.galvenex.MondadoriEDU.data.DBAudioNoteService;
import it.galvenex.MondadoriEDU.data.DBEvolvedNote;
import it.galvenex.MondadoriEDU.data.DBEvolvedNoteService;
import it.galvenex.MondadoriEDU.data.DBSyncUpdateService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Needs SIGNAL_READER_INIT_PLUGINS before a launch, because the dialogs and resource lookups go
 * through mParentActivity.
 */
public class PISynchronizationManager extends PIBasePlugin {

	private Activity mParentActivity;
	
	/**
	 * Entries of the current run. Each is a Map whose "meta" map holds a "getFeature" name; file
	 * features also have a "changes" map whose list of files sits under that same name. The index
	 * passed along the chain points into this list.
	 */
	private ArrayList<Object> syncArray = new ArrayList<Object>();
	/**
	 * Progress dialog shared by every step of one run; it is created at index 0 and dismissed on
	 * completion or error.
	 */
	private AlertDialog alertSync = null;
	
	/**
	 * Body of the most recent plain-entry POST, built in syncForIndex and logged before sending.
	 */
	String jsonObjectSyncString = "";
	Thread syncTread = null;
	
	private void initPlugin(Activity parentActivity) {
		mParentActivity = parentActivity;
	}
	
	@Override
	public Object processSignals(IPlugin sender, Signal message) {
		
		// Dispatches on the signal id; only GET_LASTSYNC returns a value, and every other branch
		// falls through to return null.
		if (message.getID() == R.string.SIGNAL_READER_INIT_PLUGINS) {
			initPlugin((Activity)message.getData());
		} else if (message.getID() == R.string.SIGNAL_SYNCHRONIZE_GET_LASTSYNC) {
			// Data is a String array ordered userid, idissue, feature; a shorter array throws on
			// indexing.
			String[] parameters = (String[])message.getData();
			String userid = parameters[0];
			String idissue = parameters[1];
			String feature = parameters[2];
			return DBSyncUpdateService.getInstance().getLastSyncUpdate(userid, idissue, feature);
		} else if (message.getID() == R.string.SIGNAL_SYNCHRONIZE_SET_LASTSYNC) {
			String[] parameters = (String[])message.getData();
			String userid = parameters[0];
			String idissue = parameters[1];
			String feature = parameters[2];
			String lastupdate = parameters[3];
			// The previous value for the same key is fetched by sending GET_LASTSYNC through
			// SignalCenter; the GET_LASTSYNC branch above reads only the first three elements, so
			// the fourth is ignored there. The previous value is then stored alongside the new
			// lastupdate.
			String lastSync = (String)SignalCenter.getInstance().sendSignal(
					PISynchronizationManager.this,
					new Signal(R.string.SIGNAL_SYNCHRONIZE_GET_LASTSYNC,
							new String[] { userid, idissue, feature, lastupdate }));
			
			DBSyncUpdateService.getInstance().setLastSyncUpdate(userid, idissue, feature, lastupdate, lastSync);
			
		} else if (message.getID() == R.string.SIGNAL_SYNCHRONIZE_REMOVE_LASTSYNC) {
			String[] parameters = (String[])message.getData();
			String userid = parameters[0];
			String idissue = parameters[1];
			String feature = parameters[2];
			// Rimuove la lastsyncupdate
			DBSyncUpdateService.getInstance().deleteLastSyncUpdate(userid, idissue, feature);
		} else if (message.getID() == R.string.SIGNAL_SYNCHRONIZE_REMOVE_ALL_LASTSYNC) {
			// Only userid and idissue are read here, so the records of every feature of that issue
			// are removed for that user.
			String[] parameters = (String[])message.getData();
			String userid = parameters[0];
			String idissue = parameters[1];
			// Rimuove tutte le lastsyncupdate
			DBSyncUpdateService.getInstance().deleteAllLastSyncUpdate(userid, idissue);
		}
		else if(message.getID()==R.string.SIGNAL_SYNCHRONIZE_LAUNCH){
			launchSynchronization();
		}
		else if (message.getID() == R.string.SIGNAL_AFTER_ISSUE_DELETION) {
			// Data is the issue id alone, and the one-argument overload is keyed only by it.
			String idIssue = (String) message.getData();
			DBSyncUpdateService.getInstance().deleteAllLastSyncUpdate(idIssue);
		}
		return null;
	}
	
	private void launchSynchronization(){
		
		// Without a connection only a warning is shown, and syncArray is left as it was.
		if(!MondadoriHelpers.connectionIsAvailable()){
			MondadoriHelpers.showAlertDialog(mParentActivity, MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_WARNING),
					MondadoriHelpers.getString(R.string.AFLIPIT_READER_CONNECTION_REQUIRED_FOR_SYNCHRONIZATION), 1,
					new String[] {"Ok"}, new Object[] {null}, true);
			
		}
		else {
			// Entries from a previous run are dropped before the backend signal receives the list;
			// syncAllWithIndex then walks whatever the list holds once sendSignal returns.
			syncArray.clear();
			SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_BACKEND_SYNCHRONIZE_ALL, syncArray));
			this.syncAllWithIndex(0);
		}

	}
	
	/**
	 * Drives the run over syncArray. For an index in range it updates the progress dialog and
	 * schedules syncForIndex; otherwise it shows the completion text and closes the dialog 1.5
	 * seconds later. Each finished entry calls back here with index + 1.
	 */
	private void syncAllWithIndex( final int index) {
		
		if (index < syncArray.size()) {
			
			/**** GESTIONE SINCRONIZZAZIONE CON IL SERVER ****/
			String feature = (String)((Map)((Map)syncArray.get(index)).get("meta")).get("getFeature");
			
			int indexSyncMessage;
			// The feature name is used as a string resource name to get the label shown in the
			// dialog; for example, feature "x" is looked up as the string resource "x" in the app
			// package. The label is then placed into the loading text with String.format.
			indexSyncMessage = mParentActivity.getResources().getIdentifier(feature, "string", MondadoriHelpers.getContext().getPackageName());
			
			String syncMessage = mParentActivity.getResources().getString(R.string.AFLIPIT_READER_SYNC_LOADING);
			String syncFeature = mParentActivity.getResources().getString(indexSyncMessage);
			
			Log.d("MEBOOK", "sync message: "+syncFeature+index);
			
			// The dialog is created only for the first entry and reused afterwards, so any index
			// above zero relies on the dialog made at index 0.
			if (index == 0) {
				alertSync = showAlertSyncDialog(mParentActivity.getResources().getString(R.string.AFLIPIT_READER_SYNC_WAIT), String.format(syncMessage, syncFeature));
			} else {
				alertSync.setMessage(String.format(syncMessage, syncFeature));
			}
			
			
			// syncForIndex runs as a later message on the current thread's Looper, not inside this
			// call.
			new Handler().post(new Runnable() {
				public void run() {
					syncForIndex(index);
				}
			});
		} else {
			alertSync.setTitle(mParentActivity.getResources().getString(R.string.AFLIPIT_READER_SYNC_COMPLETED_TITLE));
			alertSync.setMessage(mParentActivity.getResources().getString(R.string.AFLIPIT_READER_SYNC_COMPLETED_TEXT));
			
			// The completion text stays visible for 1500 ms before the dialog is dismissed.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					alertSync.dismiss();
				}
			}, 1500);
			
		}
	}
	
	/**
	 * Resumes a file feature at fileIndex after one file has been handled. For any other feature
	 * the entry is finished and the run moves to the next index. Called from
	 * urlConnectionThreadFinish and from the path checks in the download methods.
	 */
	private void syncContinue( int currentIndex, int fileIndex) {
		if( ((String)((Map)((Map)syncArray.get(currentIndex)).get("meta")).get("getFeature"))
				.equalsIgnoreCase("imageEvolvedNotesUpload") ) {
			syncAllImage((Map)syncArray.get(currentIndex), currentIndex, fileIndex);
		}
		else if(((String)((Map)((Map)syncArray.get(currentIndex)).get("meta")).get("getFeature"))
				.equalsIgnoreCase("imageEvolvedNotesDownload")){
			downloadImage((Map)syncArray.get(currentIndex), currentIndex, fileIndex);
		}
		else if( ((String)((Map)((Map)syncArray.get(currentIndex)).get("meta")).get("getFeature"))
				.equalsIgnoreCase("audiofileAudioNotesUpload") ) {
			syncAllAudioFile((Map)syncArray.get(currentIndex), currentIndex, fileIndex);
		}
		else if(((String)((Map)((Map)syncArray.get(currentIndex)).get("meta")).get("getFeature"))
				.equalsIgnoreCase("audiofileAudioNotesDownload")){
			downloadAudioFile((Map)syncArray.get(currentIndex), currentIndex, fileIndex);
		}
		else {
			syncAllWithIndex(currentIndex+1);
		}
	}
	
	/**
	 * Starts one entry. For the four file features it checks the entry's change list and begins at
	 * file 0, or skips an empty list; the download features first send their entry on a backend
	 * signal. Any other feature is posted as JSON and resumes through urlConnectionThreadFinish
	 * when the response arrives.
	 */
	private void syncForIndex(final int index) {
		final int currentIndex = index;
		
		if( ((String)((Map)((Map)syncArray.get(currentIndex)).get("meta")).get("getFeature"))
				.equalsIgnoreCase("imageEvolvedNotesUpload") ) {
			// The list is read from the "changes" map under the same key as the feature name.
			if(((ArrayList)((Map)((Map)syncArray.get(currentIndex)).get("changes")).get("imageEvolvedNotesUpload")).size() > 0) { 
				syncAllImage((Map)syncArray.get(currentIndex), currentIndex, 0);
			}
			else {
				syncAllWithIndex(currentIndex+1);
			} 
		}
 		else if( ((String)((Map)((Map)syncArray.get(currentIndex)).get("meta")).get("getFeature"))
 				.equalsIgnoreCase("imageEvolvedNotesDownload")) {
			SignalCenter.getInstance().sendSignal(PISynchronizationManager.this,
					new Signal(R.string.SIGNAL_BACKEND_SYNCHRONIZE_DOWNLOAD_IMAGE_EVOLVEDNOTE, (Map)syncArray.get(currentIndex)));
			if(((ArrayList)((Map)((Map)syncArray.get(currentIndex)).get("changes")).get("imageEvolvedNotesDownload")).size() > 0) { 
				downloadImage((Map)syncArray.get(currentIndex), currentIndex, 0);
			}
			else {
				syncAllWithIndex(currentIndex+1);
			} 			
 		}
		else if( ((String)((Map)((Map)syncArray.get(currentIndex)).get("meta")).get("getFeature"))
				.equalsIgnoreCase("audiofileAudioNotesUpload") ) {
			if(((ArrayList)((Map)((Map)syncArray.get(currentIndex)).get("changes")).get("audiofileAudioNotesUpload")).size() > 0) {
				syncAllAudioFile((Map)syncArray.get(currentIndex), currentIndex, 0);
			}
			else {
				syncAllWithIndex(currentIndex+1);
			} 
		}
		else if( ((String)((Map)((Map)syncArray.get(currentIndex)).get("meta")).get("getFeature"))
				.equalsIgnoreCase("audiofileAudioNotesDownload")){
			SignalCenter.getInstance().sendSignal(PISynchronizationManager.this,
					new Signal(R.string.SIGNAL_BACKEND_SYNCHRONIZE_DOWNLOAD_AUDIOFILE_AUDIONOTE, (Map)syncArray.get(currentIndex)));
			ArrayList<Object> audiofileAudioNotesDownload = (ArrayList)((Map)((Map)syncArray.get(currentIndex)).get("changes")).get("audiofileAudioNotesDownload");
			// A missing list is treated like an empty one, so the run moves straight on to the
			// next entry.
			if(audiofileAudioNotesDownload != null && audiofileAudioNotesDownload.size() > 0){ 
				downloadAudioFile((Map)syncArray.get(currentIndex), currentIndex, 0);
			}
			else {
				syncAllWithIndex(currentIndex+1);
			} 			
 		}
		else {		
			Gson gson = new Gson();
			// The body is form-style, with a single field, syncParameters, that holds the whole
			// entry serialized by Gson.
			jsonObjectSyncString = "syncParameters="+gson.toJson((Map)syncArray.get(currentIndex));
			
			AsyncHttpPost httpPost = new AsyncHttpPost(UrlHelpers.getUrl(R.string.VIEWER_URL_SYNC, null), jsonObjectSyncString) {
				@Override
				protected void onPostExecute(String returnString) {
					// onPostExecute runs on the main thread after the background task has finished.
					// exception is therefore set, if at all, before it is read below.
					Log.d("MEBOOK", "POST RESPONSE STRING : " + returnString);
					if (exception == null) {
						try {
							// The file index -1 is never used: a plain feature reaches the else
							// branch of syncContinue and goes on to index + 1.
							urlConnectionThreadFinish(returnString, currentIndex, -1);
						} catch (Exception e) {
							Log.e("MEBOOK", "syncForIndex error", e);
							// A parse failure, an error reply or any exception further down the
							// chain ends the run here with the error dialog.
							showSyncErrorDialog();
						}
					} else {
						showSyncErrorDialog();
					}
				}
			};
			
			Log.d("MEBOOK", "REQUEST STRING : " + jsonObjectSyncString);
			
			httpPost.execute();
		}
	}
	
	/**
	 * Closes the progress dialog if there is one and shows a warning; the chain is not resumed, so
	 * the remaining entries of this run are not processed.
	 */
	private void showSyncErrorDialog() {
		if (alertSync != null) alertSync.dismiss();
		
		MondadoriHelpers.showAlertDialog((Activity)MondadoriHelpers.getContext(), MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_WARNING),
			MondadoriHelpers.getString(R.string.AFLIPIT_READER_SYNC_ERROR), 1,
			new String[] {"Ok"}, new Object[] {null}, true);
	}
	
	/**
	 * Background POST of a prebuilt string. Failures are stored in exception instead of being
	 * thrown, and doInBackground then returns null; the caller's onPostExecute checks the field.
	 */
	class AsyncHttpPost extends AsyncTask<String, String, String> {
		
		public Exception exception = null;
		private String targetUrl;
		private String postString;
		
		public AsyncHttpPost(String postUrl, String poststring) {
			targetUrl = postUrl;
			postString = poststring;
		}
		
		@Override
		protected String doInBackground(String... params) {
			HttpURLConnection urlConnection = null;
			PrintWriter requestWriter = null;
			InputStream responseStream = null;
			String returnString = null;
			
			try {
				URL url = new URL(targetUrl);
				urlConnection = (HttpURLConnection) url.openConnection();
				
				// On API levels above HONEYCOMB_MR2 the request asks the server to close the
				// connection after the response.
				if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) { 
				    urlConnection.setRequestProperty("Connection", "close"); 
				} 
				
				// 600000 ms is ten minutes, for both connecting and reading.
				urlConnection.setConnectTimeout(600000);
				urlConnection.setReadTimeout(600000);
				
				urlConnection.setDoOutput(true);
				urlConnection.setDoInput(true);
				urlConnection.setRequestMethod("POST");
				
				// The length is counted with getBytes() in the platform default charset, the same
				// charset PrintWriter uses to write the body below, so the declared length matches
				// the bytes sent.
				urlConnection.setFixedLengthStreamingMode(postString.getBytes().length);
				
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				urlConnection.connect();
				
				requestWriter = new PrintWriter(urlConnection.getOutputStream());
				requestWriter.print(postString);
				requestWriter.flush();
				
				responseStream = new BufferedInputStream(urlConnection.getInputStream());
				returnString = convertStreamToString(responseStream);
			} catch (Exception e) {
				Log.e("MEBOOK", "Errore nella chiamata a "+targetUrl, e);
				exception = e;
			} finally {
				// Each close is wrapped on its own, so a null reference after an early failure, or
				// an error while closing, does not skip the others.
				try{responseStream.close();}catch(Exception e){}
				try{requestWriter.close();}catch(Exception e){}
				try{urlConnection.disconnect();}catch(Exception e){}
			}
			
			return returnString;
		}
		
		String convertStreamToString(InputStream is) throws IOException {
			// Fallback text returned when the stream is null.
			String retString = "Errore conversione DATA INPUT";
			if(is!=null) {
				Writer writer = new StringWriter();
				char[] buffer = new char[1024];
				try {
					// Decodes the stream as UTF-8 in chunks of 1024 chars; the stream is closed
					// even when reading fails, and that exception propagates.
					Reader reader = new BufferedReader(
							new InputStreamReader(is, "UTF-8"), 
							1024);
					int n;
						while ((n = reader.read(buffer)) != -1) {
							writer.write(buffer, 0, n);
						}
				} finally {
					is.close();
				}
				
				retString = writer.toString();
			}
			
			return retString;
		}
		
	}
	
	/**
	 * Handles one finished request and advances the chain. For non-download features, a non-null
	 * response is parsed as a JSON object; a syntax error or an "error" key throws IOException,
	 * which the callers turn into the error dialog. A good response is forwarded on
	 * SIGNAL_BACKEND_SYNCUPDATE, and upload features first write their own name into the
	 * response's meta.getFeature. A null response or a download feature skips all of this and goes
	 * straight to syncContinue.
	 */
	private void urlConnectionThreadFinish(String responseString, int currentIndex, int currentImageIndex) throws IOException {
		if( (responseString != null) && 
				(!((String)((Map)((Map)syncArray.get(currentIndex)).get("meta")).get("getFeature")).equalsIgnoreCase("imageEvolvedNotesDownload")) && 
				( !((String)((Map)((Map)syncArray.get(currentIndex)).get("meta")).get("getFeature")).equalsIgnoreCase("audiofileAudioNotesDownload"))) {
			
			Gson gson = new Gson();
			Map responseMap = null;
			
			try {
				responseMap = gson.fromJson(responseString, Map.class);
			} catch (JsonSyntaxException e) {
				Log.e("MEBOOK", "Error parsing sync json"+e);
				throw new IOException();
			}
			
			if (responseMap.containsKey("error")) {
				throw new IOException("received KO");
			} else { //Caso tutto ok
				if( ((String)((Map)((Map)syncArray.get(currentIndex)).get("meta")).get("getFeature"))
						.equalsIgnoreCase("imageEvolvedNotesUpload") ) {
					((Map)responseMap.get("meta")).put("getFeature", "imageEvolvedNotesUpload");
					SignalCenter.getInstance().sendSignal(
							PISynchronizationManager.this,
							new Signal(R.string.SIGNAL_BACKEND_SYNCUPDATE,responseMap));	
				}
				else if( ((String)((Map)((Map)syncArray.get(currentIndex)).get("meta")).get("getFeature"))
						.equalsIgnoreCase("audiofileAudioNotesUpload") ) {
					((Map)responseMap.get("meta")).put("getFeature", "audiofileAudioNotesUpload");
					SignalCenter.getInstance().sendSignal(
							PISynchronizationManager.this,
							new Signal(R.string.SIGNAL_BACKEND_SYNCUPDATE,responseMap));	
				}
				else {
					SignalCenter.getInstance().sendSignal(
							PISynchronizationManager.this,
							new Signal(R.string.SIGNAL_BACKEND_SYNCUPDATE,responseMap));	
				}
			}
			
		}
		// Reached only when nothing above threw.
		syncContinue(currentIndex, currentImageIndex);
	}
	
	
	/**
	 * Background multipart upload: the form field syncParameters carries the JSON, and the file
	 * goes under fileParamName ("image" or "audio" in this class). An IOException is stored in
	 * exception and the result is then null.
	 */
	class AsyncHttpPostUploadFile extends AsyncTask<String, String, String> {
		
		public Exception exception;
		private String targetUrl;
		private String filePath;
		private String fileName;
		private String fileParamName;
		private String jsonToPost;
		
		public AsyncHttpPostUploadFile(String targetUrl, String filepath, String filename, String poststring, String fileParamName) {
			this.targetUrl = targetUrl;
			filePath = filepath;
			fileName = filename;
			this.fileParamName = fileParamName;
			jsonToPost = poststring;
		}
		
		@Override
		protected String doInBackground(String... params) {
			String returnString = null;
			
			try {
				returnString = DownloadUploadHelper.uploadMultipartFile(targetUrl, "syncParameters", jsonToPost, fileParamName, filePath, fileName);
			} catch (IOException e) {
				Log.e("MEBOOK", "Errore nell'upload del file "+filePath, e);
				exception = e;
			}

			return returnString;
		}
	}
	
	/**
	 * Uploads the image files listed under imageEvolvedNotesUpload one at a time, where
	 * pimageIndex is the next one to send. Past the end of the list it moves to the next entry.
	 * Otherwise it uploads, waits for the result, and through urlConnectionThreadFinish and
	 * syncContinue calls itself again with the next file index.
	 */
	private void syncAllImage(final Map<String, Object> imageMapSync, int pcurrentIndex, int pimageIndex){
		int currentImageIndex = pimageIndex;
		final int nextImageIndex = currentImageIndex + 1;
		
		int currentIndex = pcurrentIndex;
		int nextIndex = currentIndex + 1;
		
		ArrayList<Object> imageSyncArray = (ArrayList) ((Map) imageMapSync.get("changes")).get("imageEvolvedNotesUpload");
		
		if (currentImageIndex >= imageSyncArray.size()) {
			syncAllWithIndex(nextIndex);
		}
		else {
			
			String userId = MondadoriHelpers.getPreferenceString("userid");
			Map<String, Object> tmpInfoImageDict = (Map<String, Object>) imageSyncArray.get(currentImageIndex);
			// The local note is found by image name and current user. Its server id is written
			// into the change entry itself, so the JSON sent below includes serverId.
			DBEvolvedNote resultNote = DBEvolvedNoteService.getInstance().getEvolvedNoteByImageName((String) tmpInfoImageDict.get("image"),userId);
			tmpInfoImageDict.put("serverId", resultNote.idServer);
			
			Gson gson = new Gson();
			String syncStringJson = gson.toJson(imageSyncArray.get(currentImageIndex));
			String imagePath = "";
			
			// The local file path is built as issues path / note's issue / evolved-notes folder /
			// image name.
			imagePath = MondadoriHelpers.getIssuesPath()+"/"+resultNote.idIssue+"/"+MondadoriHelpers.getString(R.string.AFLIPIT_EVOLVEDNOTES_FOLDER)+"/"+(String)tmpInfoImageDict.get("image");
			
			AsyncHttpPostUploadFile httpPost = new AsyncHttpPostUploadFile(UrlHelpers.getUrl(R.string.VIEWER_URL_SYNC_UPLOAD, null),
					imagePath,
					(String)tmpInfoImageDict.get("image"), syncStringJson, "image");
			String returnString = "";
			
			try {
				// get() blocks this thread until the background upload finishes.
				returnString = httpPost.execute().get();
			} catch (Exception e) {
				Log.e("MEBOOK", "Error uploading evolved note file", e);
			}
			
			// An upload error recorded by the task ends the run; otherwise the reply is checked
			// and the next file follows.
			if (httpPost.exception == null) {
				try {
					urlConnectionThreadFinish(returnString, currentIndex, nextImageIndex);
				} catch (Exception e) {
					showSyncErrorDialog();
				}
			} else {
				showSyncErrorDialog();
			}
			
		}			
	}
	
	/**
	 * Downloads the files listed under imageEvolvedNotesDownload one at a time into the issue's
	 * evolved-notes folder, then moves to the next entry. A file whose destination falls outside
	 * the issues path is logged and skipped, and the chain goes on with the next file.
	 */
	private void downloadImage(final Map<String, Object> imageMapSync, int pcurrentIndex, int pimageIndex){
		
		int currentImageIndex = pimageIndex;
		final int nextImageIndex = currentImageIndex + 1;
		
		int currentIndex = pcurrentIndex;
		int nextIndex = currentIndex + 1;
		ArrayList<Object> imageSyncArray = (ArrayList) ((Map) imageMapSync.get("changes")).get("imageEvolvedNotesDownload");
		
		if (currentImageIndex >= imageSyncArray.size()) {
			//CALL NEXT SIGNAL ALL
			syncAllWithIndex(nextIndex);
		}
		else {
			//DOWNLOAD
			
			String idIssue = (String)((Map)((Map)imageSyncArray.get(currentImageIndex)).get("meta")).get("issue");
			String destPathFolder = MondadoriHelpers.getIssuesPath() + "/" + idIssue + "/" + MondadoriHelpers.getString(R.string.AFLIPIT_EVOLVEDNOTES_FOLDER)+"/";
			
			String userId = MondadoriHelpers.getPreferenceString("userid");
			String authorUserId = (String)((Map)((Map)imageSyncArray.get(currentImageIndex)).get("meta")).get("authorUserId");
			
			// Files written by another user go into a shared_<userId> subfolder. For example, user
			// "7" receiving a note by user "3" for issue "A" writes to
			// issues/A/<folder>/shared_7/.
			if(!userId.equals(authorUserId))
				destPathFolder += "shared_"+userId+"/";
			
			String imageDestPath = destPathFolder + ((Map)imageSyncArray.get(currentImageIndex)).get("image");
			// The file name comes from the server, so the resolved path is checked against the
			// issues root before any folder is created or file written.
			if (!isInsideFolder(String.valueOf(MondadoriHelpers.getIssuesPath()), imageDestPath)) {
				Log.e("MEBOOK", "Invalid evolved note file path " + imageDestPath);
				syncContinue(currentIndex, nextImageIndex);
				return;
			}
			
			File folder = new File(destPathFolder);
			// mkdirs also creates any missing parent folders.
			if (!folder.isDirectory()) {
				File evolvedNotesFolder = new File(destPathFolder);
				evolvedNotesFolder.mkdirs();
			}
			
			// Placeholders in the resources URL: the issue, the author's id (not the current
			// user's), the page and the file name.
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("{iss}", (String)((Map)((Map)imageSyncArray.get(currentImageIndex)).get("meta")).get("issue"));
			params.put("{uid}", authorUserId);
			params.put("{pg}", (String)((Map)imageSyncArray.get(currentImageIndex)).get("page"));
			
			params.put("{file}", (String)((Map)imageSyncArray.get(currentImageIndex)).get("image"));

			AsyncHttpDownloadFile httpPost = new AsyncHttpDownloadFile(UrlHelpers.getUrl(R.string.VIEWER_URL_SYNC_RESOURCES, params), imageDestPath);
			String returnString = "";
			
			try {
				returnString = httpPost.execute().get();
			} catch (Exception e) {
				Log.e("MEBOOK", "Error downloading evolved note file", e);
			}
			
			// The download reply is not parsed: urlConnectionThreadFinish skips download features
			// and only continues with the next file.
			if (httpPost.exception == null) {
				try {
					urlConnectionThreadFinish(returnString, currentIndex, nextImageIndex);
				} catch (Exception e) {
					showSyncErrorDialog();
				}
			} else {
				showSyncErrorDialog();
			}
			
		}
	}
	
	/**
	 * Same loop as syncAllImage, for audiofileAudioNotesUpload. It looks up audio notes by file
	 * name and sends the file from the audio-notes folder as the "audio" part.
	 */
	private void syncAllAudioFile(final Map<String, Object> audioMapSync, int pcurrentIndex, int pAudioIndex){
		
		int currentAudioIndex = pAudioIndex;
		final int nextAudioIndex = currentAudioIndex + 1;
		
		int currentIndex = pcurrentIndex;
		int nextIndex = currentIndex + 1;
		
		ArrayList<Object> audioFileSyncArray = (ArrayList) ((Map) audioMapSync.get("changes")).get("audiofileAudioNotesUpload");
		
		if (currentAudioIndex >= audioFileSyncArray.size()) {
			syncAllWithIndex(nextIndex);
		}
		else {
			String userId = MondadoriHelpers.getPreferenceString("userid");
			Map<String, Object> tmpInfoAudioFileDict = (Map<String, Object>) audioFileSyncArray.get(currentAudioIndex);
			DBAudioNote resultAudioNote = DBAudioNoteService.getInstance().getAudioNoteByAudiofileName((String) tmpInfoAudioFileDict.get("audio"),userId);
			// As with images, serverId is added to the entry before it is serialized.
			tmpInfoAudioFileDict.put("serverId", resultAudioNote.idServer);
			
			Gson gson = new Gson();
			String syncStringJson = gson.toJson(audioFileSyncArray.get(currentAudioIndex));
			
			String audioFilePath = MondadoriHelpers.getIssuesPath()+"/"+resultAudioNote.idIssue+"/"+MondadoriHelpers.getString(R.string.AFLIPIT_AUDIONOTES_FOLDER)+"/"+(String)tmpInfoAudioFileDict.get("audio");
			
			AsyncHttpPostUploadFile httpPost = new AsyncHttpPostUploadFile(UrlHelpers.getUrl(R.string.VIEWER_URL_SYNC_UPLOAD, null), audioFilePath,
					(String)tmpInfoAudioFileDict.get("audio"), syncStringJson, "audio");
			String returnString = "";
			
			try {
				returnString = httpPost.execute().get();
			} catch (Exception e) {
				Log.e("MEBOOK", "Error uploading evolved note file", e);
			}
			
			if (httpPost.exception == null) {
				try {
					urlConnectionThreadFinish(returnString, currentIndex, nextAudioIndex);
				} catch (Exception e) {
					showSyncErrorDialog();
				}
			} else {
				showSyncErrorDialog();
			}
			
		}			
	}
	
	/**
	 * Same loop as downloadImage, for audiofileAudioNotesDownload. It writes into the audio-notes
	 * folder, or into its shared_<userId> subfolder.
	 */
	private void downloadAudioFile(final Map<String, Object> audioFileMapSync, int pcurrentIndex, int pAudiofileIndex){
		
		int currentAudioFileIndex = pAudiofileIndex;
		final int nextAudioFileIndex = currentAudioFileIndex + 1;
		
		int currentIndex = pcurrentIndex;
		int nextIndex = currentIndex + 1;
		ArrayList<Object> imageSyncArray = (ArrayList) ((Map) audioFileMapSync.get("changes")).get("audiofileAudioNotesDownload");
		
		if (currentAudioFileIndex >= imageSyncArray.size()) {
			syncAllWithIndex(nextIndex);
		}
		else {
			//DOWNLOAD
			String idIssue = (String)((Map)((Map)imageSyncArray.get(currentAudioFileIndex)).get("meta")).get("issue");
			String destPathFolder = MondadoriHelpers.getIssuesPath() + "/" + idIssue + "/" + MondadoriHelpers.getString(R.string.AFLIPIT_AUDIONOTES_FOLDER)+"/";
			
			String userId = MondadoriHelpers.getPreferenceString("userid");
			String authorUserId = (String)((Map)((Map)imageSyncArray.get(currentAudioFileIndex)).get("meta")).get("authorUserId");
			
			if(!userId.equals(authorUserId))
				destPathFolder += "shared_"+userId+"/";
			
			String audioFileDestPath = destPathFolder + ((Map)imageSyncArray.get(currentAudioFileIndex)).get("audio");
			// A destination outside the issues root is logged and skipped, as with images.
			if (!isInsideFolder(String.valueOf(MondadoriHelpers.getIssuesPath()), audioFileDestPath)) {
				Log.e("MEBOOK", "Invalid audio note file path " + audioFileDestPath);
				syncContinue(currentIndex, nextAudioFileIndex);
				return;
			}
			
			File folder = new File(destPathFolder);
			if (!folder.isDirectory()) {
				File audioNotesFolder = new File(destPathFolder);
				audioNotesFolder.mkdirs();
			}
			
			HashMap<String, String> params = new HashMap<String, String>();
			
			params.put("{iss}", (String)((Map)((Map)imageSyncArray.get(currentAudioFileIndex)).get("meta")).get("issue"));
			params.put("{uid}", authorUserId);
			// page is converted with toString() here, so a value that is not a String is accepted.
			params.put("{pg}", ((Map)imageSyncArray.get(currentAudioFileIndex)).get("page").toString());
			params.put("{file}", (String)((Map)imageSyncArray.get(currentAudioFileIndex)).get("audio"));
			
			AsyncHttpDownloadFile httpPost = new AsyncHttpDownloadFile(UrlHelpers.getUrl(R.string.VIEWER_URL_SYNC_RESOURCES, params), audioFileDestPath);
			String returnString = "";
			
			try {
				returnString = httpPost.execute().get();
			} catch (Exception e) {
				Log.e("MEBOOK", e.getMessage(), e);
			}
			
			if (httpPost.exception == null) {
				try {
					urlConnectionThreadFinish(returnString, currentIndex, nextAudioFileIndex);
				} catch (Exception e) {
					showSyncErrorDialog();
				}
			} else {
				showSyncErrorDialog();
			}
			
		}
	}

	/**
	 * Resolves both paths canonically, which removes "." and ".." and follows symbolic links, then
	 * requires the target to start with the base plus a separator. For example, base /x/issues
	 * with target /x/issues/A/../../y gives /x/y, which fails; the separator also rejects
	 * /x/issues2/f. The base itself, or any IOException, gives false.
	 */
	private static boolean isInsideFolder(String baseFolder, String path) {
		try {
			String base = new File(baseFolder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Builds and shows the dialog at once; the returned instance becomes alertSync, whose title
	 * and message are updated later.
	 */
	public AlertDialog showAlertSyncDialog(String title, String message) {
		
		AlertDialog.Builder alertBuilderSync;
		
		alertBuilderSync = new CustomAlertDialogBuilder(mParentActivity);
		
		alertBuilderSync.setTitle(title);
		alertBuilderSync.setMessage(message);
		
		return alertBuilderSync.show();
	}
	
}
