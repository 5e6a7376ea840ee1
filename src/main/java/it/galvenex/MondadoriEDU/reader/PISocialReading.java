/*
 * Supplies the reader with social-reading share data: who the current user can share notes with
 * for an issue. On a config signal it makes sure the per-user, per-issue share lists are in the
 * local database, downloading them from a web service when they were never loaded (or, on a forced
 * refresh, when older than an hour). It then builds a SocialReadingConfig of classes, classmates
 * and the professor from the database. checkSocialReadingData decides whether to refresh and
 * records the load time in a load table. updateProfessorInfo (students only) and updateClassList
 * parse XML responses, insert rows as disabled, and on an "ok" response drop the old enabled rows
 * and enable the new ones. Static helpers pick share icons and wire share dialog controls.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.core.UrlHelpers;
import it.galvenex.MondadoriEDU.core.UserRole;
import it.galvenex.MondadoriEDU.data.DBShareDataLoad;
import it.galvenex.MondadoriEDU.data.DBShareDataLoadService;
import it.galvenex.MondadoriEDU.data.DBShareUser;
import it.galvenex.MondadoriEDU.data.DBShareUserService;
import it.galvenex.MondadoriEDU.data.DataHandlerClassList;
import it.galvenex.MondadoriEDU.data.DataHandlerProfessorInfo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The plugin holds no instance state; signals arrive through processSignals and all data work is
 * done by static methods backed by the two share database services.
 */
public class PISocialReading extends PIBasePlugin {
	/**
	 * 3600 * 1000 = 3,600,000 ms, one hour; the age is only checked when a refresh is forced.
	 */
	public static final int SOCIAL_READING_DATA_EXPIRATION_TIME = 3600 * 1000;	// time in milliseconds
	public final static String SOCIAL_READING_VERSION_PREF_KEY = "social_reading_version";
	public final static int SOCIAL_READING_VERSION = 1;

	public PISocialReading() {
		// The stored version is compared with -1 only, so any other stored value, including an
		// older version number, skips the logout.
		int socialReadingVersion = MondadoriHelpers.getPreferenceInt(SOCIAL_READING_VERSION_PREF_KEY);
		if(socialReadingVersion == -1){
			// No social reading version stored yet: log out and store the current version
			SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_DOLOGOUT, null));
			// Storing the version here means the logout signal is sent once, on the first
			// construction; later constructions read a stored value and do nothing.
			MondadoriHelpers.setPreferenceInt(SOCIAL_READING_VERSION_PREF_KEY, SOCIAL_READING_VERSION);
		}
	}

	@Override
	public Object processSignals(IPlugin sender, Signal message) {
		// Every branch returns null except the config request, whose result goes back to the
		// sender.
		if(message.getID() == R.string.SIGNAL_NEWSSTAND_INIT_PLUGINS){
			initPlugin((Activity)message.getData());
		}else if(message.getID() == R.string.SIGNAL_AFTER_ISSUE_DELETION){
			// The signal data is the issue id. Removing the load record as well makes
			// shareDataLoad null on the next config request, so the lists are downloaded again
			// instead of being read from an empty table.
			String idIssue = (String)message.getData();
			DBShareUserService.getInstance().deleteIssueData(idIssue);
			DBShareDataLoadService.getInstance().deleteIssueData(idIssue);
		}else if(message.getID() == R.string.SIGNAL_READER_GET_SOCIALREADING_CONFIG){
			String idIssue = (String) message.getData();
			return getSocialReadingConfig(idIssue);
		}else if(message.getID() == R.string.SIGNAL_OPEN_READER){
		}
		return null;
	}

	private void initPlugin(Activity parentActivity) {
	}
	
	/**
	 * Maps share types 1, 2 and 3 to list icons; authorIsUser picks the outgoing or incoming
	 * variant. Type 0 or any unknown id returns null, so callers must cope with no icon.
	 */
	public static Integer getShareTypeListIconResId(int shareTypeId, boolean authorIsUser){
		Integer iconResId = null;
		switch(shareTypeId){
			case 1:
				if(authorIsUser)
					iconResId = R.drawable.ic_share_student_to_professor;
				else
					iconResId = R.drawable.ic_share_professor_from_student;
				break;
			case 2:
				if(authorIsUser)
					iconResId = R.drawable.ic_share_student_to_class;
				else
					iconResId = R.drawable.ic_share_class_from_student;
				break;
			case 3:
				if(authorIsUser)
					iconResId = R.drawable.ic_share_professor_to_class;
				else
					iconResId = R.drawable.ic_share_class_from_professor;
				break;
			default:
				break;
		}
		return iconResId;
	}

	/**
	 * Clearing a share dialog's class selector unlocks the professor boxes of that class, which
	 * ticking it had locked.
	 */
	public static void unlockProfessorsWhenClassCleared(CheckBox classSelectorCk, final ViewGroup shareProfessorContainer) {
		// This sets the checkbox's single change listener, replacing any earlier one. Ticking does
		// nothing here; only clearing re-enables the boxes. Each child of the container is
		// expected to hold a view with id shareSelectCk.
		classSelectorCk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) {
					for (int j=0; j<shareProfessorContainer.getChildCount(); j++) {
						shareProfessorContainer.getChildAt(j).findViewById(R.id.shareSelectCk).setEnabled(true);
					}
				}
			}
		});
	}

	/**
	 * The share and comments buttons of a note's dialog: a saved note of a logged-in user offers its
	 * share dialog (to its author; the icon shows how the note is shared) and its comments; otherwise
	 * both buttons are hidden.
	 */
	public static void setNoteShareAndCommentsButtons(View dialogView, boolean noteSaved, Integer shareType, boolean userIsAuthor,
			View.OnClickListener onShare, View.OnClickListener onComments) {
		ImageButton shareBtn = (ImageButton) dialogView.findViewById(R.id.shareButton);
		ImageButton commentsBtn = (ImageButton) dialogView.findViewById(R.id.commentsButton);
		// A note counts as shareable only once saved and while the "userid" preference is
		// non-empty, which is how the code tells a logged-in user.
		if (!noteSaved || "".equals(MondadoriHelpers.getPreferenceString("userid"))) {
			shareBtn.setVisibility(View.GONE);
			commentsBtn.setVisibility(View.GONE);
			return;
		}
		// The icon is chosen with the top-bar mapping; when it is null the button keeps the image
		// from its layout.
		Integer shareIcon = getShareTypeTopBarIconResId(shareType, userIsAuthor);
		if (shareIcon != null)
			shareBtn.setImageResource(shareIcon);
		// Non-authors still see how the note is shared but cannot press the share button; the
		// comments button stays usable for everyone.
		shareBtn.setEnabled(userIsAuthor);
		shareBtn.setOnClickListener(onShare);
		commentsBtn.setOnClickListener(onComments);
	}

	/**
	 * Top-bar variant of the icon mapping. Type 0 has no direction, so the current role decides: a
	 * student gets the student button, every other role the professor button.
	 */
	public static Integer getShareTypeTopBarIconResId(int shareTypeId, boolean authorIsUser){
		UserRole userRole = UserRole.fromString(MondadoriHelpers.getPreferenceString("userRole"));
		
		Integer iconResId = null;
		switch(shareTypeId){
			case 0:
				if(userRole == UserRole.STUDENT)
					iconResId = R.drawable.btn_share_student;
				else
					iconResId = R.drawable.btn_share_professor;
				break;
			case 1:
				if(authorIsUser)
					iconResId = R.drawable.btn_share_student_to_professor;
				else
					iconResId = R.drawable.btn_share_professor_from_student;
				break;
			case 2:
				if(authorIsUser)
					iconResId = R.drawable.btn_share_student_to_class;
				else
					iconResId = R.drawable.btn_share_class_from_student;
				break;
			case 3:
				if(authorIsUser)
					iconResId = R.drawable.btn_share_professor_to_class;
				else
					iconResId = R.drawable.btn_share_class_from_professor;
				break;
			default:
				break;
		}
		return iconResId;
	}

	/**
	 * Background refresh of one issue's data. It forces the check, yet checkSocialReadingData
	 * still refreshes only past the one-hour expiry. Any exception is logged and dropped, leaving
	 * the stored data as it was.
	 */
	private static class UpdateSocialReadingDataTask extends AsyncTask<Void, Void, Void>{
		private String idIssue;

		public UpdateSocialReadingDataTask(String idIssue){
			this.idIssue = idIssue;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try{
				if(MondadoriHelpers.connectionIsAvailable())
					checkSocialReadingData(idIssue, true);
			}catch(Exception e){
				Log.e("MEBOOK", "Error updating social reading data");
			}
			return null;
		}
	}

	/**
	 * One class of the current user: its name, its students other than the current user, and a
	 * professor set only on the first class of a config.
	 */
	public static class ShareClass{
		public String name;
		public ShareUser professor;
		public List<ShareUser> userList;

		public ShareClass(String name){
			this.name = name;
			userList = new ArrayList<ShareUser>();
		}
	}

	public static class ShareUser{
		public String username;
		public String friendlyName;
		public UserRole role;

		public ShareUser(String username, String friendlyName, String roleString){
			this.username = username;
			this.friendlyName = friendlyName;
			this.role = UserRole.fromString(roleString);
		}
	}

	/**
	 * Share permissions follow the role stored in preferences: a student may share with class and
	 * professor but not single users; every other role may share with class and single users but
	 * not the professor. dataAvailable stays true until loading fails.
	 */
	public static class SocialReadingConfig{
		public boolean dataAvailable = true;
		public List<ShareClass> classList;
		public boolean canShareWithClass;
		public boolean canShareWithProfessor;
		public boolean canShareWithSingleUsers;

		public SocialReadingConfig(){
			classList = new ArrayList<ShareClass>();
			UserRole currentUserRole = UserRole.fromString(MondadoriHelpers.getPreferenceString("userRole"));
			if(currentUserRole == UserRole.STUDENT){
				this.canShareWithSingleUsers = false;
				this.canShareWithClass = true;
				this.canShareWithProfessor = true;
			}else{
				this.canShareWithSingleUsers = true;
				this.canShareWithClass = true;
				this.canShareWithProfessor = false;
			}
		}
	}

	private static SocialReadingConfig getSocialReadingConfig(String idIssue){

		SocialReadingConfig socialReadingConfig = new SocialReadingConfig();

		String idUser = MondadoriHelpers.getPreferenceString("userid");
		String currentUsername = MondadoriHelpers.getPreferenceString("username");

		// If data were never loaded and cannot be loaded now, checkSocialReadingData throws IOException
		try{
			// forceUpdate is false, so data already loaded are used whatever their age; only a
			// never-loaded issue triggers a download here.
			checkSocialReadingData(idIssue, false);
		}catch(IOException e){
			// If connection is not available or an error occurs in updating share data, disable share
			socialReadingConfig.dataAvailable = false;
			Log.e("MEBOOK", "Social reading data not available", e);
		}
		
		if(socialReadingConfig.dataAvailable){
			List<String> userClasses = DBShareUserService.getInstance().getUserClasses(idUser, idIssue); 
			for(String className: userClasses){
				ShareClass shareClass = new ShareClass(className);
				Cursor cursor = DBShareUserService.getInstance().getShareStudents(idUser, idIssue, className);
				// Rows are read by position through the DBShareUser cursor constructor, one per
				// share student of this class.
				for(int i = 0; i < cursor.getCount(); i++){
					DBShareUser shareUser = new DBShareUser(cursor, i);
					// The current user is removed from the list by a case-insensitive username
					// match, so one cannot share with oneself.
					if(!currentUsername.equalsIgnoreCase(shareUser.username))
						shareClass.userList.add(new ShareUser(shareUser.username, shareUser.friendlyName, shareUser.role));
				}
				// Each class query opens its own cursor, closed before the next class is read.
				cursor.close();
				socialReadingConfig.classList.add(shareClass);
			}
			// The professor is attached to the first class only, so a professor row is skipped when
			// the list has no class. With several rows, the last one wins.
			Cursor cursor = DBShareUserService.getInstance().getShareProfessor(idUser, idIssue);
			for(int i = 0; i < cursor.getCount() && !socialReadingConfig.classList.isEmpty(); i++){
				DBShareUser shareUser = new DBShareUser(cursor, i);
				socialReadingConfig.classList.get(0).professor = new ShareUser(shareUser.username, shareUser.friendlyName, shareUser.role);
			}
			cursor.close();
		}
		return socialReadingConfig;
	}

	/**
	 * Thrown when the service answers with anything but "ok"; checkSocialReadingData treats it as
	 * social reading being disabled rather than as an error.
	 */
	public static class SocialReadingServiceKOResponse extends Exception{
		private static final long serialVersionUID = 1L;

		public SocialReadingServiceKOResponse(String detailMessage) {
			super(detailMessage);
		}
	}

	/**
	 * Downloads the student's professor for the issue and stores it as a PROFESSOR share user.
	 * Rows are swapped in only after an "ok" response, so a failed call leaves the previous
	 * professor in place.
	 */
	private static void updateProfessorInfo(final String idUser, final String currentUsername, final String idIssue) throws SocialReadingServiceKOResponse, IOException{
		BufferedInputStream responseStream = null;
		DataHandlerProfessorInfo handler = new DataHandlerProfessorInfo();
		handler.setUserParseListener(new DataHandlerProfessorInfo.UserParseListener() {
			// The flag lives in this listener, and a new listener is made on each call, so each
			// download stores at most one professor.
			boolean firstProfessorParsed = false;
			@Override
			public void onUserParsed(DataHandlerProfessorInfo dataHandler) {
				// Only the first professor returned is stored
				if(!firstProfessorParsed){
					DBShareUser shareUser = new DBShareUser();
					shareUser.className = null;
					shareUser.email = dataHandler.email;
					shareUser.friendlyName = dataHandler.friendlyName;
					shareUser.idIssue = idIssue;
					shareUser.role = UserRole.PROFESSOR.toString();
					shareUser.username = dataHandler.username;
					shareUser.userId = idUser;
					// New rows start disabled so the previously enabled ones stay in use until the
					// swap after a successful parse.
					shareUser.enabled = false;
					DBShareUserService.getInstance().insertShareUser(shareUser);
					firstProfessorParsed = true;
				}
			}
		});
		try{
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet();
			HashMap<String,String> values = new HashMap<String, String>();
			// Each key of this map is paired with its value and passed with the social URL
			// resource to UrlHelpers.getUrl to build the request address.
			values.put("{service}", "get-docente-details");
			values.put("{srnm}", currentUsername);
			values.put("{iss}", idIssue);

			httpGet.setURI(new URI(UrlHelpers.getUrl(R.string.VIEWER_URL_SOCIAL, values)));
			
			HttpResponse httpResponse = httpClient.execute(httpGet);
			InputStream content = httpResponse.getEntity().getContent();
			responseStream = new BufferedInputStream(content);

			/* Get a SAXParser from the SAXPArserFactory. */
	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        spf.setNamespaceAware(true);
	        // Do not resolve external entities of the server response
	        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        SAXParser sp = spf.newSAXParser();
	        sp.parse(responseStream, handler);
	        // The handler's response must equal "ok" ignoring case; any other value, including
	        // null, is a KO response.
	        if(!"ok".equalsIgnoreCase(handler.response)){
	        	throw new SocialReadingServiceKOResponse("Error in loading professor info data.");
	        }
			
			// All retrieved data are now temporarily not enabled: remove the ones that were enabled before...
			DBShareUserService.getInstance().deleteShareUsersByStatus(idUser, idIssue, UserRole.PROFESSOR.toString(), true);
			// ... and enable the others
			DBShareUserService.getInstance().changeShareUsersStatus(idUser, idIssue, UserRole.PROFESSOR.toString(), true);
		}catch(SocialReadingServiceKOResponse sskr){
			// Rethrown as is so the generic catch below does not turn it into an IOException.
			throw sskr;
		}catch (Exception e) {
			// Network, URL and parse failures land here: the disabled rows from this attempt are
			// deleted and the failure is rethrown as an IOException.
			Log.e("MEBOOK", e.getMessage(), e);
			// Error in updating share user list, remove retrieved share users data
			DBShareUserService.getInstance().deleteShareUsersByStatus(idUser, idIssue, UserRole.PROFESSOR.toString(), false);
			// ...and throw an IOException to handle it
			throw new IOException(e);
		}finally{
			// The stream is closed on every path; an error while closing is ignored so it cannot
			// hide the real outcome.
			if(responseStream != null)
				try{responseStream.close();}catch(IOException ioe){}
		}
	}

	/**
	 * Downloads the class lists for the issue and stores each listed student as a STUDENT share
	 * user, with the same insert-disabled-then-swap steps as updateProfessorInfo.
	 */
	private static void updateClassList(final String idUser, final String currentUsername, final String idIssue, final UserRole userRole) throws SocialReadingServiceKOResponse, IOException{
		BufferedInputStream responseStream = null;
		DataHandlerClassList handler = new DataHandlerClassList();
		handler.setUserParseListener(new DataHandlerClassList.UserParseListener() {
			// Set by onClassParsed; once it is true, a student's later users are skipped, while a
			// professor keeps users from every class.
			boolean firstClassParsed = false;
			@Override
			public void onUserParsed(DataHandlerClassList dataHandler) {
				// Students only keep the users of the first class
				if(!firstClassParsed || userRole != UserRole.STUDENT){
					Log.i("MEBOOK", 
							"inserito studente " + dataHandler.studentFriendlyName + 
							" in classe " + dataHandler.className);
					DBShareUser shareUser = new DBShareUser();
					shareUser.className = dataHandler.className;
					shareUser.email = dataHandler.studentEmail;
					shareUser.friendlyName = dataHandler.studentFriendlyName;
					shareUser.idIssue = idIssue;
					shareUser.role = UserRole.STUDENT.toString();
					shareUser.username = dataHandler.studentUsername;
					shareUser.userId = idUser;
					shareUser.enabled = false;
					DBShareUserService.getInstance().insertShareUser(shareUser);
				}
			}
			@Override
			public void onClassParsed(DataHandlerClassList dataHandler) {
				if(!firstClassParsed){
					firstClassParsed = true;
				}
			}
		});

		try{
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet();
			HashMap<String,String> values = new HashMap<String, String>();
			// The service name depends on the role: PROFESSOR queries the professor's classes,
			// every other role the student's classes.
			if(userRole == UserRole.PROFESSOR)
				values.put("{service}", "get-classi-docente");
			else
				values.put("{service}", "get-classi-studente");
			values.put("{srnm}", currentUsername);
			values.put("{iss}", idIssue);

			String serviceUrl;
			if(userRole == UserRole.PROFESSOR)
				serviceUrl = UrlHelpers.getUrl(R.string.VIEWER_URL_SOCIAL, values);
			else
				serviceUrl = UrlHelpers.getUrl(R.string.VIEWER_URL_SOCIAL, values);
			httpGet.setURI(new URI(serviceUrl));
			HttpResponse httpResponse = httpClient.execute(httpGet);
			InputStream content = httpResponse.getEntity().getContent();
			responseStream = new BufferedInputStream(content);
			
			/* Get a SAXParser from the SAXPArserFactory. */
	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        spf.setNamespaceAware(true);
	        // Do not resolve external entities of the server response
	        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        SAXParser sp = spf.newSAXParser();
	        sp.parse(responseStream, handler);
	        if(!"ok".equalsIgnoreCase(handler.response)){
	        	throw new SocialReadingServiceKOResponse("Error in loading class list data.");
	        }
		
	        // All retrieved data are now temporarily not enabled: remove the ones that were enabled before...
			DBShareUserService.getInstance().deleteShareUsersByStatus(idUser, idIssue, UserRole.STUDENT.toString(), true);
			// ... and enable the others
			DBShareUserService.getInstance().changeShareUsersStatus(idUser, idIssue, UserRole.STUDENT.toString(), true);
		}catch(SocialReadingServiceKOResponse sskr){
			throw sskr;
		}catch (Exception e) {
			Log.e("MEBOOK", e.getMessage(), e);
			// Error in updating share user list, remove retrieved share users data
			DBShareUserService.getInstance().deleteShareUsersByStatus(idUser, idIssue, UserRole.STUDENT.toString(), false);
			// ...and throw an IOException to handle it
			throw new IOException(e);
		}finally{
			if(responseStream != null)
				try{responseStream.close();}catch(IOException ioe){}
		}
	}
	
	/**
	 * Loads share data for the issue when needed. It throws IOException only when nothing was ever
	 * loaded and the download fails; with no user id it returns without loading or throwing.
	 */
	private static void checkSocialReadingData(String idIssue, boolean forceUpdate) throws IOException{
		
		String idUser = MondadoriHelpers.getPreferenceString("userid"); 
		if (idUser == null || "".equals(idUser))
			return;
		
		UserRole userRole = UserRole.fromString(MondadoriHelpers.getPreferenceString("userRole"));
		String currentUsername = MondadoriHelpers.getPreferenceString("username");
		
		boolean dataNeedsUpdate = false;
		// Check if data has already been loaded
		DBShareDataLoad shareDataLoad = DBShareDataLoadService.getInstance().getShareDataLoad(idUser, idIssue);
		// Example: loaded at time T. A forced check at T + 30 min does nothing, one at T + 61 min
		// downloads again; an unforced check never refreshes once a load record exists.
		if(shareDataLoad == null || (forceUpdate && (System.currentTimeMillis() - shareDataLoad.callTimestamp > SOCIAL_READING_DATA_EXPIRATION_TIME)))
			// Data never loaded or expired and someone asked to refresh them
			dataNeedsUpdate = true;

		if(dataNeedsUpdate){
			try{
				Log.i("MEBOOK", "Updating share data...");
				if(!MondadoriHelpers.connectionIsAvailable())
					throw new IOException("Connection unavailable");
				// Professor info is fetched only for students; the class list is fetched for every
				// role.
				if(userRole == UserRole.STUDENT)
					updateProfessorInfo(idUser, currentUsername, idIssue);
				updateClassList(idUser, currentUsername, idIssue, userRole);
			}catch(SocialReadingServiceKOResponse e){
				Log.i("MEBOOK", "Social reading disabled for user " + currentUsername + " on book " + idIssue);
			}catch(IOException ioe){
				Log.e("MEBOOK", "Error in updating social reading data for user " + currentUsername + " on book " + idIssue);
				// With data loaded before, the error is swallowed and the timestamp below is still
				// updated, so the next retry waits another hour.
				if(shareDataLoad == null)
					// If some error occurred and data never downloaded, throw exception
					throw ioe;
			}
			if(shareDataLoad == null){
				// If data never loaded, record the first load in DB
				shareDataLoad = new DBShareDataLoad();
				shareDataLoad.idIssue = idIssue;
				shareDataLoad.userId = idUser;
				shareDataLoad.callTimestamp = System.currentTimeMillis();
				// The id returned by the insert is kept on the record, which is how later
				// refreshes update its timestamp.
				shareDataLoad.id = DBShareDataLoadService.getInstance().insertShareDataLoad(shareDataLoad);
			}else{
				// If data already loaded, update call timestamp
				DBShareDataLoadService.getInstance().updateCallTimestamp(shareDataLoad.id, System.currentTimeMillis());
			}
		}else{
			Log.i("MEBOOK", "Not updating share data.");
		}
	}
}
