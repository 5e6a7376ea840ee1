/*
 * Runs audio notes for the open issue in the reader: placeholders on the page, a recording dialog,
 * a list of the issue's notes and an edit action mode. Everything comes in through processSignals,
 * which the SignalCenter calls with signals from other plugins. Notes and their comments and
 * shares are stored through the DBAudioNote services. Audio files live under the issue's
 * audio-notes folder. Saved positions are normalized by the page image size and turned back into
 * pixels when the placeholders are loaded. The mutable fields are set by initPlugin, so the init
 * signal must arrive before the list, the dialog or sync refreshes are used.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.data.DBAudioNote;
import it.galvenex.MondadoriEDU.data.DBAudioNoteComment;
import it.galvenex.MondadoriEDU.data.DBAudioNoteCommentService;
import it.galvenex.MondadoriEDU.data.DBAudioNoteService;
import it.galvenex.MondadoriEDU.data.DBAudioNoteShareService;
import it.galvenex.MondadoriEDU.data.PageSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Plugin holding the UI state for one reader activity: the list panel, its adapter, the open note
 * dialog, the live recorder and the current action mode.
 */
public class PIAudioNotes extends PIBasePlugin {
	
	// list
	private LinearLayout mNotesIndex;
	/**
	 * Adapter of the list panel, rebuilt on every populateIndex; changeCursor on it also closes
	 * the previous cursor.
	 */
	private CursorAdapter mNoteIndexAdapter;
	/**
	 * When false, the note queries ask the database service to leave out shared notes; initPlugin
	 * resets it to true.
	 */
	private boolean mSharedNotesVisible;
	
	// note popup
	private AlertDialog mNotePopup;
	/**
	 * Handles the backend sync signals for notes and their audio files.
	 */
	private SyncHelperAudioNotes syncHelperAudioNotes;
	/**
	 * Audio folder of the issue that was current at init, used by the dialog for recordings; the
	 * delete and restore methods rebuild the path from the issue id they are given.
	 */
	private String mIssueNotesAudioFolder; 
	
	private RelativeLayout mPluginViewsContainer;
	private LayoutInflater mInflater;
	public AlertDialog popup;
	private Activity mParentActivity;
	/**
	 * Action mode that is open now, if any, so that page changes, highlighter removal and opening
	 * a dialog can end it.
	 */
	private ActionMode mMode;
	private EditCallback editActionMode;
	/**
	 * Recorder of the open dialog; only one is tracked at a time, and dismissing the dialog closes
	 * it and sets it back to null.
	 */
	private AudioRecorder mAudioRecorder;
	
	/**
	 * Drawable resource ids for the user's own notes and for notes shared by others; each
	 * placeholder loads them on creation.
	 */
	private int mIconDrawableId;
	private int mSharedNoteIconDrawableId;

	/**
	 * Only stores the icon ids; views and folders are not ready until the init signal reaches
	 * initPlugin.
	 */
	public PIAudioNotes(int iconDrawableId, int sharedNoteIconDrawableId) {
		mIconDrawableId = iconDrawableId;
		mSharedNoteIconDrawableId = sharedNoteIconDrawableId;
	}
	
	/**
	 * Binds the plugin to the activity, builds the hidden list panel, creates the helpers and
	 * works out the audio folder of the current issue.
	 */
	private void initPlugin(Activity parentActivity) {
		mParentActivity = parentActivity;
		mInflater = mParentActivity.getLayoutInflater();
		mPluginViewsContainer = (RelativeLayout) mParentActivity.findViewById(R.id.pluginViewsContainer);

		mNotePopup = null;
		mNotesIndex = null;
		mNoteIndexAdapter = null;
		// Shared notes start visible until a hide signal arrives.
		mSharedNotesVisible = true;

		// Inflated with the container as parent so the layout params apply, but not attached; it
		// is attached by addView with explicit params below.
		mNotesIndex = (LinearLayout)mInflater.inflate(R.layout.activable_note_index_list, mPluginViewsContainer, false);
		mNotesIndex.setVisibility(View.GONE);
		
		// The panel is a fixed 400 x 400 dp square, centred in the plugin container.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) MondadoriHelpers.convertDpToPixel(400.0F), (int) MondadoriHelpers.convertDpToPixel(400.0F));
    	params.addRule(RelativeLayout.CENTER_IN_PARENT);
    	mPluginViewsContainer.addView(mNotesIndex, params);
    	
    	editActionMode = new EditCallback();
		syncHelperAudioNotes = new SyncHelperAudioNotes();
    	
    	// The issue id comes from whichever plugin answers the current-issue signal; the folder is
    	// issues path, then issue id, then the audio-notes folder name.
    	String currentIssueId = (String) SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));
    	this.mIssueNotesAudioFolder = MondadoriHelpers.getIssuesPath() + "/" + currentIssueId + "/" + mParentActivity.getString(R.string.AFLIPIT_AUDIONOTES_FOLDER);
	}
	
	// gestisce i segnali globali presenti Signal 
	@Override
	public Object processSignals(IPlugin sender, Signal message) {

		// Dispatches on the signal id, a string resource id. Most branches return null, and the
		// local database branches and the folder query return a value to the sender.
		if (message.getID().intValue() == R.string.SIGNAL_READER_INIT_PLUGINS)
		{
			// The data of the init signal is the reader activity.
			initPlugin((Activity)message.getData());
		}
		
		else if (message.getID().intValue() == R.string.SIGNAL_READER_ENABLE_AUDIO_NOTE_CAPTURE) 
		{
			// Hands a fresh, empty placeholder to the placeholder layer, which uses it while
			// capturing a new audio note.
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_ENABLE_PLACEHOLDER_CAPTURE, new AudioNotePlaceholder()));
		}
		
		else if (message.getID().intValue() == R.string.SIGNAL_READER_DISABLE_AUDIO_NOTE_CAPTURE) 
		{
			// Turning off audio capture turns off placeholder editing in the layer.
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_DISABLE_PLACEHOLDER_EDIT, null));
		}
		
		else if (message.getID().intValue() == R.string.SIGNAL_READER_TOGGLE_AUDIO_NOTES_INDEX) 
		{
			// The data is a Boolean: true shows the list, false hides it, null toggles it.
			toggleIndexVisibility((Boolean)message.getData());
		}
		
		else if (message.getID().intValue() == R.string.SIGNAL_READER_SHOW_SHARED_NOTES)
		{
			mSharedNotesVisible = true;
		}
		
		else if (message.getID().intValue() == R.string.SIGNAL_READER_HIDE_SHARED_NOTES)
		{
			mSharedNotesVisible = false;
		}
		
		else if (message.getID().intValue() == R.string.SIGNAL_VIEWER_CLOSE_ALL) 
		{
			// toggleIndexVisibility sends close-all itself before showing the list; this check
			// keeps that signal from hiding the list again if it comes back here.
			if (sender != this)
				disableAudioNoteCapture(); // if message is not comming from this plugin
		}
		else if (message.getID().intValue() == R.string.SIGNAL_VIEWER_UPDATE_CURRENTPAGE)
		{
			// A page change ends any open edit mode, whose placeholder may no longer be on screen.
			if (mMode != null)
				mMode.finish();
		}
		else if (message.getID().intValue() == R.string.SIGNAL_WEBVIEWER_REMOVE_LINEAR_HIGHLIGHTER)
		{
			if (mMode != null)
				mMode.finish();
			// Removing a highlighter ends edit mode and hides the list.
			toggleIndexVisibility(false);
		}
		else if (message.getID().intValue() == R.string.SIGNAL_WEBVIEWER_REMOVE_SHAPE_HIGHLIGHTER)
		{
			if (mMode != null)
				mMode.finish();	
			toggleIndexVisibility(false);
		}
		else if (message.getID().intValue() == R.string.SIGNAL_READER_GET_PLACEHOLDERS) 
		{
			PIPlaceholderLayer.GetPlaceholdersParams placeholderParams = (PIPlaceholderLayer.GetPlaceholdersParams)message.getData();
			// The layer passes a params object; this plugin adds its placeholders for the
			// requested page to the shared list.
			placeholderParams.placeholders.addAll(loadAudioNotePlaceholders(placeholderParams.page));
		}
		else if (message.getID().intValue() == R.string.SIGNAL_READER_ONPAUSE) 
		{
			// On activity pause the dialog is dismissed (its dismiss listener also releases the
			// recorder), and the recorder is closed in any case.
			if ((mNotePopup != null) && (mNotePopup.isShowing()))
				mNotePopup.dismiss();
			if (mAudioRecorder != null)
				mAudioRecorder.close();
		}
		else if (message.getID().intValue() == R.string.SIGNAL_BACKEND_SYNCHRONIZE_ALL)
		{
			// The same list is passed to the three sync steps in turn: note records, audio files
			// to upload, then notes still missing their audio file.
			syncHelperAudioNotes.sendAudioNotesToSync((ArrayList)message.getData());
			syncHelperAudioNotes.syncNotesAudiofileToUpload((ArrayList)message.getData());
			syncHelperAudioNotes.syncEmptyNotesAudiofileToDownload((ArrayList)message.getData());
			
			// A visible list is given a new cursor so that synced changes show at once.
			if(mNotesIndex.getVisibility() != View.GONE) //LA LISTA E' VISIBILE AGGIORNO
			{
				mNoteIndexAdapter.changeCursor(getIssueAudioNotes(null));
			}
		}
		else if (message.getID().intValue() == R.string.SIGNAL_VIEWER_BRING_TO_FRONT_LIST_VISIBLE)
		{
			if(mNotesIndex.getVisibility() != View.GONE) //solo se la lista è visibile
				mNotesIndex.bringToFront();
		}
		else if (message.getID().intValue() == R.string.SIGNAL_BACKEND_SYNCHRONIZE_DOWNLOAD_AUDIOFILE_AUDIONOTE)
		{	
			// The audio download needs the current issue id, which is fetched now rather than the
			// one from init.
			String idIssue = (String) SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));
			syncHelperAudioNotes.syncAudioNotesAudiofileToDownload((Map<String, Object>)message.getData(),idIssue);
		}
		else if (message.getID().intValue() == R.string.SIGNAL_LOCALDB_SET_AUDIO_NOTE) 
		{
			// The data is an Object array: the note, then its X and Y positions as Double values;
			// the new row id is returned.
			Object[] params = (Object[])message.getData();
			DBAudioNote audioNote = (DBAudioNote)params[0];
			double px =  (Double)params[1];
			double py =  (Double)params[2];
			return DBAudioNoteService.getInstance().setAudioNote(audioNote, px, py);
		}
		else if (message.getID().intValue() == R.string.SIGNAL_LOCALDB_CHANGE_STATUS_AUDIO_NOTE) 
		{
			// The data is a String array: the note id as text and the new status.
			String[] params = (String[])message.getData();
			DBAudioNoteService.getInstance().changeAudioNoteStatus(Long.valueOf(params[0]), params[1]);
		}

		else if (message.getID().intValue() == R.string.SIGNAL_LOCALDB_GET_AUDIO_NOTES_AUDIOFILE_TO_UPLOAD) 
		{
			// Three string arguments are passed through in order to the upload query; the result
			// goes back to the sender.
			String[] params = (String[])message.getData();
			return DBAudioNoteService.getInstance().getAudioNotesWithAudiofileToUpload(params[0], params[1], params[2]);
		}
		else if (message.getID().intValue() == R.string.SIGNAL_LOCALDB_RESTORE_ALL_NOTES_FOR_ISSUE) 
		{
			restoreAllAudioNotes((String)message.getData());
		}
		else if (message.getID().intValue() == R.string.SIGNAL_LOCALDB_DELETE_ALL_NOTES_FOR_ISSUE) 
		{
			deleteAllAudioNotes((String)message.getData());
		}
		
		else if (message.getID().intValue() == R.string.SIGNAL_BACKEND_SYNCUPDATE) 
		{
			// A sync update is a map whose "meta" entry holds the feature name under "getFeature";
			// the feature picks the handler.
			Map<String, Object> syncUpdateMap = (Map<String, Object>) message.getData();
			
			// Compared ignoring case, for example "AUDIONOTES" also takes the first branch.
			String feature = (String) ((Map<String, Object>) syncUpdateMap.get("meta")).get("getFeature");
			
			if(feature.equalsIgnoreCase("audioNotes")) //sync notes
				syncHelperAudioNotes.receiveAudioNotesSyncUpdate(syncUpdateMap);
			else if(feature.equalsIgnoreCase("audiofileAudioNotesUpload")) //sync notes caricamento audiofile
			{
				// serverId comes in as text and is parsed as an int, so a missing or non-numeric
				// value throws here; the note is then flagged as uploaded, with 1, for the
				// logged-in user.
				int idServer = Integer.parseInt((String)syncUpdateMap.get("serverId"));
				DBAudioNoteService.getInstance().setAudioNoteAudiofileUploaded(idServer, MondadoriHelpers.getPreferenceString("userid"), 1);
			}
		}
		else if (message.getID().intValue() == R.string.SIGNAL_AFTER_ISSUE_DELETION)
		{
			String idIssue = (String) message.getData();
			//check presenza tabella audioNotes
			if (DBAudioNoteService.getInstance().tableExists())
			{
				DBAudioNoteCommentService.getInstance().deleteAllIssueAudioNoteComments(idIssue);
				DBAudioNoteShareService.getInstance().deleteAllIssueAudioNoteShares(idIssue);
			}
			// Comments and shares are deleted only when the audio notes table exists, while the
			// notes themselves are always deleted for the removed issue.
			DBAudioNoteService.getInstance().deleteAllIssueAudioNotes(idIssue);
		} 
		else if (message.getID().intValue() == R.string.SIGNAL_READER_GET_AUDIONOTES_FOLDER)
		{
			String idIssue = (String) message.getData();
			// Gives the audio folder for any issue id, built the same way as
			// mIssueNotesAudioFolder.
			return MondadoriHelpers.getIssuesPath() + "/" + idIssue + "/" + MondadoriHelpers.getString(R.string.AFLIPIT_AUDIONOTES_FOLDER);
		}
		
		// Signals that no branch handles, and the branches without a result, return null.
		return null;
	}
	
	/**
	 * A Boolean with three states: TRUE shows, null flips the current state, and FALSE (or null
	 * while the panel is visible) hides.
	 */
	private void toggleIndexVisibility(Boolean visibility) {
		
    	// Example: with null while the panel is GONE, the list is shown; with null while it is
    	// VISIBLE, the else branch hides it.
    	if (Boolean.TRUE.equals(visibility) || ((visibility == null) && (mNotesIndex.getVisibility() == View.GONE))) //if param=true or (param=null and notesIndex.visibility=false) --> show notesIndex  
    	{
    		// Other plugins are asked to close their views first, so the list is not covered.
    		SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_VIEWER_CLOSE_ALL, null));
    		populateIndex();
    	}
    	else //hide notesIndex
    	{
    		if (mNotesIndex != null) 
    			mNotesIndex.setVisibility(View.GONE);
    	}
    }
	
    /**
     * Hides the list and sends the disable-capture signal, which processSignals turns into a
     * disable-placeholder-edit signal for the layer.
     */
    private void disableAudioNoteCapture() {
		toggleIndexVisibility(false);	
		SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_DISABLE_AUDIO_NOTE_CAPTURE, null));
	}
    
    /**
     * Wires the static parts of the panel, swaps in a fresh cursor adapter over all of the issue's
     * notes, and then shows the panel on top.
     */
    private void populateIndex() {
		
    	// Final so the anonymous adapter can build thumbnail paths with it.
    	final String currentIssueId = (String) SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));
		ListView lvNoteIndex = (ListView) mNotesIndex.findViewById(R.id.notesIndexList);
		// The ListView shows the empty-message view by itself when the cursor has no rows.
		lvNoteIndex.setEmptyView(mNotesIndex.findViewById(R.id.emptyNotesListMessage));
		
		TextView noteIndexTitle = (TextView) mNotesIndex.findViewById(R.id.notesIndexTitle);
		noteIndexTitle.setText(MondadoriHelpers.getString(R.string.btn_audio_note_list));
		
		ImageButton closeNotesIndexBtn = (ImageButton) mNotesIndex.findViewById(R.id.closeNotesIndexButton);
		closeNotesIndexBtn.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            toggleIndexVisibility(false);
	        }
	    });
		
		
		
		// Releases the old cursor before a new query, so repeated openings do not leave cursors
		// open.
		if (mNoteIndexAdapter != null)
			mNoteIndexAdapter.changeCursor(null);
		Cursor cursor = getIssueAudioNotes(null);

		// A new adapter on each opening; bindView reads one note per row straight from the cursor
		// at its current position.
		mNoteIndexAdapter = new CursorAdapter(mParentActivity, cursor) {
			
	        @Override
	        public View newView(Context context, Cursor cursor, ViewGroup parent) {
	        	return mInflater.inflate(R.layout.activable_note_index_item, parent, false);
	        }

	        @Override
	        public void bindView(View view, final Context context, final Cursor cursor) {
	        	
	        	TextView title = (TextView) view.findViewById(R.id.noteItemTitle);
	        	ImageView image = (ImageView) view.findViewById(R.id.noteItemImage);
	        	ImageView shareTypeIcon = (ImageView) view.findViewById(R.id.shareTypeIcon);
	        	final TextView authorName = (TextView) view.findViewById(R.id.authorName);
				final TextView authorNameLabel = (TextView) view.findViewById(R.id.authorNameLabel);
	        	
	        	// The note is read from the cursor's current row; the click handlers later load it
	        	// again by id from the database.
	        	final DBAudioNote audioNote = new DBAudioNote(cursor);
	        	final boolean userIsAuthor = DBAudioNoteService.getInstance().userIsAuthor(audioNote);
	        	
	        	title.setText(audioNote.title);
	        	
	        	// Notes by other users show their author's display name; the user's own notes hide
	        	// the name and its label.
	        	if (!userIsAuthor)
	        	{
		        	authorName.setText(audioNote.authorFriendlyName);
		        	authorName.setVisibility(View.VISIBLE);
		        	authorNameLabel.setVisibility(View.VISIBLE);
	        	}
	        	else
	        	{
	        		authorName.setVisibility(View.GONE);
	        		authorNameLabel.setVisibility(View.GONE);
	        	}
	        	
	        	// Unread notes get the highlight colour, read ones a transparent background.
	        	if (audioNote.read)
	        		view.setBackgroundColor(Color.TRANSPARENT);
	        	else
	        		view.setBackgroundColor(MondadoriHelpers.getContext().getResources().getColor(R.color.mondadori_gray_red));
	        	
	        	// The icon depends on the share type and on who owns the note; a null id clears
	        	// any icon left on a recycled row.
	        	Integer shareTypeResource = PISocialReading.getShareTypeListIconResId(audioNote.shareType, userIsAuthor);
	        	if (shareTypeResource != null)
	        		shareTypeIcon.setImageResource(shareTypeResource);
	        	else
	        		shareTypeIcon.setImageDrawable(null);
	        	
				final String notePage = String.valueOf(audioNote.page);
	        	// Thumbnails follow the naming of the issue's "smaller" folder with a zero-padded
	        	// three-digit page number, for example page 7 gives "smaller/007.jpg"; a
	        	// non-numeric page throws here.
	        	String thumbPath = MondadoriHelpers.getIssuesPath() + "/" + currentIssueId + "/smaller/" + String.format("%03d", Integer.parseInt(notePage)) + ".jpg";  
	    		
	    		if (thumbPath != null && !thumbPath.equals(""))
	        		image.setImageURI(Uri.parse(thumbPath));
	    		
	    		// The note id is stored as the tag, so the listeners read the id of the row that
	    		// was clicked.
	    		view.setTag(audioNote.id);
				view.setOnClickListener(new View.OnClickListener() { 
					@Override
					public void onClick(View v) {
						// Goes to one less than the stored page number (page 7 sends "6"), closes
						// the list and opens the note dialog over it.
						SignalCenter.getInstance().sendSignal(PIAudioNotes.this, new Signal(R.string.SIGNAL_VIEWER_GOTOPAGE, "" + (Integer.parseInt(notePage)-1)));
						toggleIndexVisibility(false);
						// The note is reloaded by id so the dialog works on the stored record, not
						// on the cursor snapshot.
						mNotePopup = new AudioNoteAlertDialog(mParentActivity, new AudioNotePlaceholder(getAudioNote((Long)v.getTag())));
						mNotePopup.show();
					}
				});
				
				view.setOnLongClickListener(new View.OnLongClickListener() { 
					
					@Override
					public boolean onLongClick(View v) {
						// Only the author gets the edit mode; returning false for others leaves
						// the long press unconsumed.
						boolean isLongClicked = false;
						if (userIsAuthor)
						{	
							// Move is turned off because the list item is not a placeholder on the
							// page.
							editActionMode.setMoveEnabled(false);
							editActionMode.setPlaceholder(new AudioNotePlaceholder(getAudioNote((Long)v.getTag())));
							mMode = mParentActivity.startActionMode(editActionMode);
							isLongClicked = true;
						}
						return isLongClicked;
					}
				});
	        }
	    };
	    
	    // Attached after the adapter is built, then the panel is made visible and brought above
	    // sibling views.
	    lvNoteIndex.setAdapter(mNoteIndexAdapter);
		mNotesIndex.setVisibility(View.VISIBLE);
		mNotesIndex.bringToFront();
	}
    
    /**
     * Builds one placeholder per note on the page, turning the normalized stored positions back
     * into pixel positions.
     */
    private List<AudioNotePlaceholder> loadAudioNotePlaceholders(int page) {

		List<AudioNotePlaceholder> audioNotePlaceholders = new ArrayList<AudioNotePlaceholder>();
		final String currentIssueId = (String) SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));
		
		// The page image width and height of the current issue, used as the scale factors of
		// saveAudioNote in reverse.
		int[] imgsize = PageSettings.getImageSize(MondadoriHelpers.getIssuesPath() + "/" + currentIssueId);
		
		Cursor cursor = getIssueAudioNotes(page);
		
		// Reads by index through the cursor count; the cursor is closed after the loop.
		for (int pos=0; pos<cursor.getCount(); pos++)
		{
			DBAudioNote dbAudioNote = new DBAudioNote(cursor, pos);
			// The stored value is converted from dp and multiplied by the image size, for example
			// 0.25 with an image width of 1000 gives about 250 before the density factor is
			// applied.
			dbAudioNote.position_x = MondadoriHelpers.convertDpToPixelWithDouble(dbAudioNote.position_x) * imgsize[0];
			dbAudioNote.position_y = MondadoriHelpers.convertDpToPixelWithDouble(dbAudioNote.position_y) * imgsize[1];
			audioNotePlaceholders.add(new AudioNotePlaceholder(dbAudioNote));
		}
		
		cursor.close();
		
		return audioNotePlaceholders;
	}

    /**
     * Fills in the ownership, status and timestamp fields of the note, normalizes its position and
     * stores it, writing the row id back into the note.
     */
    public void saveAudioNote(DBAudioNote audioNote) {
		
    	final String currentIssueId = (String) SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));
    	// userId is an empty string when no login plugin answers, the stored user id when logged
    	// in, and null when logged out.
    	String userId = null;
    	Object pluginLoginEnabled = SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_PLUGIN_LOGIN_IS_ENABLE, null));
    	if (pluginLoginEnabled != null)
    	{
    		boolean loggedIn = (Boolean) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_USER_CONNECTED, null));
    		if (loggedIn)
    			userId = MondadoriHelpers.getPreferenceString("userid");
    	}
    	else
    		userId = "";
    	
    	// A note that already has an id and status "S" or "C" is set to "C"; every other case,
    	// including a new note, becomes "N".
    	if ((audioNote.id != null) && (("S".equals(audioNote.status) || ("C".equals(audioNote.status)))))
    		audioNote.status = "C";
    	else
    		audioNote.status = "N";
        audioNote.idIssue = currentIssueId;
        audioNote.userId = userId;
		audioNote.authorUserId = userId;
        audioNote.lastUpdate = MondadoriHelpers.getTimestampMillis();
        // The server id is cleared on each local save.
        audioNote.idServer = null;
        
		// Position is turned from pixels to dp and divided by the image size, for example 250 dp
		// on a 1000-wide image is stored as 0.25 for X.
		int[] imgsize = PageSettings.getImageSize(MondadoriHelpers.getIssuesPath() + "/" + currentIssueId);
		
        Double normalizedPositionX = (MondadoriHelpers.convertPixelsToDpWithDouble(audioNote.position_x) / imgsize[0]);
    	Double normalizedPositionY = (MondadoriHelpers.convertPixelsToDpWithDouble(audioNote.position_y) / imgsize[1]);

        // Sets the row through the same service call as the local database signal; the note id is
        // set from the returned row id, so later saves of the same object count as existing notes.
        Long rowId = DBAudioNoteService.getInstance().setAudioNote(audioNote, normalizedPositionX, normalizedPositionY);

        audioNote.id = rowId;

        Log.d("MEBOOK", "Inserita nota di pagina con id: " + rowId);
	}
	
	/**
	 * Cursor over the current issue's notes visible to the user: every page when page is null,
	 * else one page.
	 */
	public Cursor getIssueAudioNotes(Integer page) {
    	
    	String idIssue = (String) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));
		String userId = null;
		// Same user id rule as saveAudioNote: "" with no login plugin, the stored id when logged
		// in, and null otherwise.
		Object pluginLoginEnabled = SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_PLUGIN_LOGIN_IS_ENABLE, null));
		if (pluginLoginEnabled != null)
		{
			boolean loggedIn = (Boolean) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_USER_CONNECTED, null));
			if (loggedIn)
				userId = MondadoriHelpers.getPreferenceString("userid");
		}
		else
			userId = "";
		
        // The last argument is true when shared notes are hidden; the full-issue query also passes
        // true as its third argument.
        return (page == null) ? DBAudioNoteService.getInstance().getAllAudioNotesByIssue(idIssue, userId, true, !mSharedNotesVisible) : DBAudioNoteService.getInstance().getAudioNotesByIssue(idIssue, userId, page, mSharedNotesVisible ? false : true);
	}
	
	/**
	 * Comments and shares go first; then a note with status "N" loses its audio file and row, and
	 * any other note is kept with status "D".
	 */
	public void deleteAudioNote(DBAudioNote audioNote) {
		
		DBAudioNoteCommentService.getInstance().deleteAllAudioNoteComments(audioNote);
		DBAudioNoteShareService.getInstance().deleteAllAudioNoteShares(audioNote);
		// status is compared ignoring case; a null status throws here.
		if (audioNote.status.equalsIgnoreCase("N"))
		{	
			String audioFilesFolder = MondadoriHelpers.getIssuesPath() + "/" + audioNote.idIssue + "/" + mParentActivity.getString(R.string.AFLIPIT_AUDIONOTES_FOLDER) + "/";
			
			MondadoriHelpers.deleteFiles(audioFilesFolder + audioNote.audiofilePath);
			DBAudioNoteService.getInstance().deleteAudioNote(audioNote.id);
		}
		else
			DBAudioNoteService.getInstance().changeAudioNoteStatus(audioNote.id, "D");
		
		// Asks the layer to redraw its placeholders without the deleted note.
		SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_REFRESH_PLACEHOLDERS, null));
	}
	
	/**
	 * Applies the deleteAudioNote rule to every note of the given issue for the stored user, after
	 * removing that user's shares for the issue.
	 */
	private void deleteAllAudioNotes(String idIssue) {
		String userId = MondadoriHelpers.getPreferenceString("userid"); 
		String audioFilesFolder = MondadoriHelpers.getIssuesPath() + "/" + idIssue + "/" + mParentActivity.getString(R.string.AFLIPIT_AUDIONOTES_FOLDER) + "/";
		DBAudioNoteShareService.getInstance().deleteAllIssueAudioNoteShares(idIssue, userId);
		// Queried with both flags true; the cursor is closed after the loop.
		Cursor cursor = DBAudioNoteService.getInstance().getAllAudioNotesByIssue(idIssue, userId, true, true);
		
		for (int pos=0; pos<cursor.getCount(); pos++)
		{
			DBAudioNote audioNote = new DBAudioNote(cursor, pos);
			DBAudioNoteCommentService.getInstance().deleteAllAudioNoteComments(audioNote);
			// Files and rows go only for "N" notes, and the others are marked "D", as in
			// deleteAudioNote.
			if (audioNote.status.equalsIgnoreCase("N"))
			{
				MondadoriHelpers.deleteFiles(audioFilesFolder + audioNote.audiofilePath);
				DBAudioNoteService.getInstance().deleteAudioNote(audioNote.id);
			}				
			else
				DBAudioNoteService.getInstance().changeAudioNoteStatus(audioNote.id, "D");
		}
		cursor.close();
			
		SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_REFRESH_PLACEHOLDERS, null));
		return;
	}
	
	/**
	 * Drops the user's local data for an issue: comments, shares, selected audio files and finally
	 * every note row for that user.
	 */
	private void restoreAllAudioNotes(String idIssue) {
		String userId = MondadoriHelpers.getPreferenceString("userid");
		
		DBAudioNoteCommentService.getInstance().deleteAllIssueAudioNoteComments(idIssue, userId);
		DBAudioNoteShareService.getInstance().deleteAllIssueAudioNoteShares(idIssue, userId);
		
		String audioFilesFolder = MondadoriHelpers.getIssuesPath() + "/" + idIssue + "/" + mParentActivity.getString(R.string.AFLIPIT_AUDIONOTES_FOLDER) + "/";
		// Audio of notes by other users is kept in a per-user "shared_" subfolder, for example
		// "shared_42/" when the user id is 42.
		String audioFilesSharedFolder = audioFilesFolder+"shared_"+userId+"/";
		
		DBAudioNote dbAudioNote;
		
		// Both flags false here, unlike the delete queries.
		Cursor cursor = DBAudioNoteService.getInstance().getAllAudioNotesByIssue(idIssue, userId, false, false);
		
		if (cursor.moveToFirst())
		{
			do
			{
				dbAudioNote = new DBAudioNote(cursor);
				boolean userIsAuthor = DBAudioNoteService.getInstance().userIsAuthor(dbAudioNote);
				// The file is removed when the user is not the author, when audiofileUploaded is
				// anything but "0", or when status is "N"; for example an own note with "0" and
				// status "C" keeps its file.
				if (!userIsAuthor || !"0".equals(dbAudioNote.audiofileUploaded) || "N".equals(dbAudioNote.status))
				{
					Log.i("MEBOOK", "Deleting audio file: " + (userIsAuthor ? audioFilesFolder : audioFilesSharedFolder) + dbAudioNote.audiofilePath);
					MondadoriHelpers.deleteFiles((userIsAuthor ? audioFilesFolder : audioFilesSharedFolder) + dbAudioNote.audiofilePath);
				}
			}
			while (cursor.moveToNext());
		}
			
		cursor.close();
		
		// Rows are deleted after the file loop, since the loop needs the data in them.
		DBAudioNoteService.getInstance().deleteAllIssueAudioNotes(idIssue, userId);
		
		SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_REFRESH_PLACEHOLDERS, null));
		return;
	}

	public DBAudioNote getAudioNote(Long id) {
		return DBAudioNoteService.getInstance().getAudioNote(id);
	}
	
	/**
	 * Same rule as for notes: comments with status "N" are deleted, and the others are marked "D".
	 */
	public void deleteAudioNoteComments(DBAudioNote dbAudioNote) {
		
		Cursor cursor = DBAudioNoteCommentService.getInstance().getAudioNoteComments(dbAudioNote);
		
		for (int pos=0; pos<cursor.getCount(); pos++)
		{
			DBAudioNoteComment noteComment = new DBAudioNoteComment(cursor, pos);
			// A null comment status throws here.
			if (noteComment.status.equalsIgnoreCase("N"))
				DBAudioNoteCommentService.getInstance().deleteAudioNoteComment(noteComment.id);
			else
				DBAudioNoteCommentService.getInstance().changeAudioNoteCommentStatus(noteComment.id, "D");
		}
		cursor.close();
		
	}
	
	/**
	 * Links one DBAudioNote to the placeholder layer, which calls back here for taps, long
	 * presses, creation, moves, changes and drawing.
	 */
	public class AudioNotePlaceholder implements PIPlaceholderLayer.Placeholder, Cloneable {

		/**
		 * Placeholder size is fixed at 40 dp, converted to pixels once per instance.
		 */
		private int _placeholderSize = (int)MondadoriHelpers.convertDpToPixel(40.0F);
		private PIPlaceholderLayer.PlaceholderMode _mode = PIPlaceholderLayer.PlaceholderMode.VIEW;
		/**
		 * Each instance loads its own drawable objects from the resource ids given to the plugin
		 * constructor.
		 */
		private Drawable _drawable = MondadoriHelpers.getContext().getResources().getDrawable(mIconDrawableId);
		private Drawable _sharedNoteDrawable = MondadoriHelpers.getContext().getResources().getDrawable(mSharedNoteIconDrawableId);
		private DBAudioNote _audioNote;
		
		public AudioNotePlaceholder(DBAudioNote audioNote) {
			_audioNote = audioNote;
		}
		
		/**
		 * An empty note with no id; the dialog treats it as new and as written by the user.
		 */
		public AudioNotePlaceholder() {
			this(new DBAudioNote());
		}

		/**
		 * A tap opens the note dialog and replaces any dialog reference held before.
		 */
		@Override
		public void onTap() {
			mNotePopup = new AudioNoteAlertDialog(mParentActivity, this);
  			mNotePopup.show();
		}
		
		/**
		 * Edit mode with delete and move is offered only to the author.
		 */
		@Override
		public void onLongPress() {
			if (DBAudioNoteService.getInstance().userIsAuthor(_audioNote))
			{	
				editActionMode.setMoveEnabled(true);
				editActionMode.setPlaceholder(this);
				mMode = mParentActivity.startActionMode(editActionMode);
			}
		}

		@Override
		public Drawable getDrawable() {
			// Own notes show the plugin icon and other users' notes show the shared icon.
			return DBAudioNoteService.getInstance().userIsAuthor(_audioNote) ? _drawable : _sharedNoteDrawable;
		}

		@Override
		public void setPosition(double px, double py) {
			_audioNote.position_x = px;
			_audioNote.position_y = py;
		}
		
		@Override
		public PIPlaceholderLayer.Placeholder clone() throws CloneNotSupportedException {
			// Returns a new placeholder for an empty note, not a copy of this note.
			return new AudioNotePlaceholder();
		}

		@Override
		public void onCreate() {
			// After the layer creates a placeholder, capture is turned off and the dialog opens to
			// record and name the note.
			disableAudioNoteCapture();
			mNotePopup = new AudioNoteAlertDialog(mParentActivity, this);
  			mNotePopup.show();
		}

		@Override
		public void onChange() {
			// Any change reported by the layer, such as a move, is saved at once.
			saveAudioNote(_audioNote);
		}
		
		@Override
		public void setPage(int page) {
			_audioNote.page = page;
		}

		@Override
		public int getPage() {
			return _audioNote.page;
		}
		
		@Override
		public double getPositionX() {
			return _audioNote.position_x;
		}

		@Override
		public double getPositionY() {
			return _audioNote.position_y;
		}

		@Override
		public int getSize() {
			return _placeholderSize;
		}

		@Override
		public PIPlaceholderLayer.PlaceholderMode getMode() {
			return _mode;
		}

		@Override
		public void setMode(PIPlaceholderLayer.PlaceholderMode mode) {
			_mode = mode;
			// Alpha 150 marks move mode and 255 restores it; the change is applied to the own-note
			// drawable.
			if (_drawable != null)
				_drawable.setAlpha((mode == PIPlaceholderLayer.PlaceholderMode.MOVE) ? 150 : 255);
		}		
	}
	
	/**
     * Popup per la scrittura della note
     *
     */
    public class AudioNoteAlertDialog extends AlertDialog {
    	
    	/**
    	 * Dialog views and state: the title field, the placeholder being edited, and whether the
    	 * user may edit it.
    	 */
    	ImageButton saveBtn;
		ImageButton closeBtn;
		EditText audioNoteTitle;
    	AudioNotePlaceholder mPlaceholder;
		boolean mUserIsAuthor;
    	
		/**
		 * Builds the dialog for a placeholder; a note with no id counts as the user's own, so new
		 * notes can be recorded and saved.
		 */
		protected AudioNoteAlertDialog(Context context, AudioNotePlaceholder placeholder) {
            super(context);
            mPlaceholder = placeholder;
            mUserIsAuthor = (mPlaceholder._audioNote.id == null) || DBAudioNoteService.getInstance().userIsAuthor(placeholder._audioNote);
    		// An open edit mode is ended so it does not act on the note while the dialog is up.
    		if (mMode != null)
    			mMode.finish();
    		View dialogView = mInflater.inflate(R.layout.audio_note_dialog, null);
    		this.setView(dialogView);
    		// Not cancelable, by back press or by touching outside, so it closes only through its
    		// buttons or an external dismiss.
    		this.setCancelable(false);
    		
    		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    		this.setCanceledOnTouchOutside(false);
    		
    		// Whenever the dialog goes away, the temporary recording is deleted, the recorder is
    		// closed and the layer redraws its placeholders.
    		this.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                	if (mAudioRecorder != null)
                	{
                		mAudioRecorder.deleteTmpFile();
                		mAudioRecorder.close();
                		mAudioRecorder = null;
                	}
                	SignalCenter.getInstance().sendSignal(PIAudioNotes.this, new Signal(R.string.SIGNAL_READER_REFRESH_PLACEHOLDERS, null));
                }
    		});
    		
    		saveBtn = (ImageButton) dialogView.findViewById(R.id.saveButton);
    		closeBtn = (ImageButton) dialogView.findViewById(R.id.closeButton);
    		ImageButton playBtn = (ImageButton) dialogView.findViewById(R.id.playButton);
    		ImageButton stopBtn = (ImageButton) dialogView.findViewById(R.id.stopButton);
    		ImageButton recBtn = (ImageButton) dialogView.findViewById(R.id.recButton);
    		audioNoteTitle = (EditText) dialogView.findViewById(R.id.audioNoteTitle);
    		TextView timeLabel = (TextView) dialogView.findViewById(R.id.timeLabel);
    		SeekBar timeBar = (SeekBar) dialogView.findViewById(R.id.timeBar);
    		
    		audioNoteTitle.setEnabled(mUserIsAuthor);
    		
    		String currentIssueId = (String) SignalCenter.getInstance().sendSignal(PIAudioNotes.this, new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));
    		String tmpFolder = MondadoriHelpers.getTempPath();
    		
    		// Creates the issue audio folder if it is missing; mkdirs also creates missing parent
    		// folders.
    		File folder = new File(mIssueNotesAudioFolder);
    		if(!folder.isDirectory())
    		{
    			File audiofileFolder = new File(mIssueNotesAudioFolder); 
    			audiofileFolder.mkdirs();
    		}
    		// A note without a file gets a name from the issue id, user id and current time, with
    		// an ".m4a" extension.
    		if(mPlaceholder._audioNote.audiofilePath == null || "".equals(mPlaceholder._audioNote.audiofilePath))
    		{
    			mPlaceholder._audioNote.audiofilePath = currentIssueId+MondadoriHelpers.getPreferenceString("userid")+MondadoriHelpers.getTimestampMillis()+".m4a";
    		}
    		
    		String userId = MondadoriHelpers.getPreferenceString("userid");
    		// Other users' notes are read from the user's "shared_" subfolder, get marked as read
    		// once opened, and lose save and record.
    		String audioFileFolder = new String(mIssueNotesAudioFolder+"/");
    		if (!mUserIsAuthor)
    		{
    			audioFileFolder+="shared_"+userId+"/";
    			if (!placeholder._audioNote.read)
    				DBAudioNoteService.getInstance().setNoteRead(placeholder._audioNote.id);
    			saveBtn.setVisibility(View.GONE);
    			recBtn.setEnabled(false);
    		}
    		
    		Log.i("MEBOOK", "loading audio with path: " + audioFileFolder + mPlaceholder._audioNote.audiofilePath);
    		// The recorder records into the temp folder and plays from the final path; save later
    		// moves the temp file into place.
    		mAudioRecorder = new AudioRecorder(tmpFolder + "/" + mPlaceholder._audioNote.audiofilePath, audioFileFolder + mPlaceholder._audioNote.audiofilePath, playBtn, stopBtn, recBtn, timeLabel, timeBar);
    		// Recording stays enabled only for the author, matching the title field and the record
    		// button.
    		mAudioRecorder.setRecEnabled(mUserIsAuthor);
    		
    		audioNoteTitle.setText(mPlaceholder._audioNote.title);
    		
    		final DBAudioNote note = mPlaceholder._audioNote;
    		// Share and comment buttons get the note's state: saved or not (an id is present),
    		// share type and ownership.
    		PISocialReading.setNoteShareAndCommentsButtons(dialogView, note.id != null, note.shareType, mUserIsAuthor,
    				new View.OnClickListener() {
    	        @Override
    	        public void onClick(View v) {
    	        	new ShareDialogAudioNote(mParentActivity, note).show();
    	        }
    	    }, new View.OnClickListener() {
    	        @Override
    	        public void onClick(View v) {
    	        	new CommentsDialogAudioNote(mParentActivity, note).show();
    	        }
    	    });
    		
    		saveBtn.setOnClickListener(new View.OnClickListener() {
    	        @Override
    	        public void onClick(View v) {
    	        	// An active recording is stopped before saving.
    	        	if (mAudioRecorder != null && mAudioRecorder.mRecording)
    	            		mAudioRecorder.stopPlaying();
    	        	// The dialog stays open when save rejects the input.
    	        	if (save())
    	        		dismiss();
    	        }
    	    });
    		
    		// Close drops the recorder and asks for a placeholder refresh before dismissing.
    		closeBtn.setOnClickListener(new View.OnClickListener() {
    	        @Override
    	        public void onClick(View v) {
    	        	mAudioRecorder.close();
    	    		mAudioRecorder = null;
    	    		SignalCenter.getInstance().sendSignal(PIAudioNotes.this, new Signal(R.string.SIGNAL_READER_REFRESH_PLACEHOLDERS, null));
    	    		dismiss();
    	        }
    	    });
    		
    		// Tells other plugins an audio note dialog is about to open.
    		SignalCenter.getInstance().sendSignal(PIAudioNotes.this, new Signal(R.string.SIGNAL_READER_AUDIO_NOTES_WILL_OPEN, null));
        }
    	
    	/**
    	 * Checks that audio exists, then that the title is not blank; only then does it store the
    	 * note. Returns false after showing a warning alert.
    	 */
    	private boolean save()
    	{
    		boolean returnValue = true;
    		try
    		{
    			// A new temp recording is persisted and marks the audio as not yet uploaded, with
    			// a fresh audio timestamp.
    			if (mAudioRecorder.tmpAudioFileExists())
            	{
            		mAudioRecorder.persistTmpAudioFile();
            		mPlaceholder._audioNote.audiofileUploaded = "0";
            		mPlaceholder._audioNote.lastupdateAudio = MondadoriHelpers.getTimestampMillis();
            	}
            	else if (!mAudioRecorder.audioFileExists())
            		throw new FileNotFoundException();
    		}
    		catch (FileNotFoundException fnf)
    		{
    			MondadoriHelpers.showAlertDialog((Activity)MondadoriHelpers.getContext(), MondadoriHelpers.getContext().getString(R.string.AFLIPIT_NEWSSTAND_ALERT_WARNING), MondadoriHelpers.getContext().getString(R.string.AFLIPIT_READER_NO_AUDIO_RECORDED_REC), 1, new String[] { "Ok" }, new Object[] { null }, true);
    			return false;
    		}
    		
    		// A title of only whitespace is rejected, but a recording found above has already been
    		// persisted.
    		if ("".equals(audioNoteTitle.getText().toString().trim()))
    		{
    			MondadoriHelpers.showAlertDialog((Activity)MondadoriHelpers.getContext(), MondadoriHelpers.getContext().getString(R.string.AFLIPIT_NEWSSTAND_ALERT_WARNING), MondadoriHelpers.getContext().getString(R.string.AFLIPIT_READER_NO_TITLE_INSERTED), 1, new String[] { "Ok" }, new Object[] { null }, true);
    			return false;
    		}

    		mPlaceholder._audioNote.title = audioNoteTitle.getText().toString();
    		// The title is stored untrimmed, exactly as typed.
    		saveAudioNote(mPlaceholder._audioNote);
    		Toast.makeText(mParentActivity, R.string.AFLIPIT_READER_NOTE_SAVED, Toast.LENGTH_SHORT).show();
    		return returnValue;
    	}
    }  
    
    /**
     * Action mode for a single placeholder, offering delete and, where allowed, move;
     * setPlaceholder must be called with an AudioNotePlaceholder before the mode starts.
     */
    class EditCallback implements ActionMode.Callback {
    	
    	/**
    	 * Menu item ids, which onActionItemClicked matches to pick the action.
    	 */
    	private static final int MENU_DELETE = 2;
    	private static final int MENU_MOVE = 3;
    	private PIPlaceholderLayer.Placeholder placeholder;
    	/**
    	 * Set false by the list panel and true by page placeholders before each start.
    	 */
    	private boolean moveEnabled = true;
    	
    	public PIPlaceholderLayer.Placeholder getPlaceholder() {
    		return placeholder;
    	}
    	
    	public void setPlaceholder(PIPlaceholderLayer.Placeholder placeholder) {
    		this.placeholder = placeholder;
    	}
    	
    	public void setMoveEnabled(boolean moveEnabled) {
    		this.moveEnabled = moveEnabled;
    	}
    	
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        	
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            menu.add(Menu.NONE, MENU_DELETE, 0, R.string.btn_delete);
            // The menu is built when the mode starts, so moveEnabled must be set before
            // startActionMode.
            if (moveEnabled)
            {
            	menu.add(Menu.NONE, MENU_MOVE, 0, R.string.btn_move);
            }
        	return true;
        }

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean consumed = false;
			
			switch (item.getItemId())
			{
				case MENU_DELETE:
					// Deletes through deleteAudioNote, refreshes the list if it was ever built,
					// ends the mode and confirms with a toast.
					deleteAudioNote(((AudioNotePlaceholder)placeholder)._audioNote);
					if (mNoteIndexAdapter !=null)
						mNoteIndexAdapter.changeCursor(getIssueAudioNotes(null));
					mode.finish();
					Toast.makeText(mParentActivity, R.string.AFLIPIT_READER_NOTE_DELETED, Toast.LENGTH_SHORT).show();
					consumed = true;
					break;
					
				case MENU_MOVE:
					// Puts the placeholder in move mode, which also dims its icon, and asks the
					// layer to allow dragging; the mode ends right away.
					placeholder.setMode(PIPlaceholderLayer.PlaceholderMode.MOVE);
		    		SignalCenter.getInstance().sendSignal(PIAudioNotes.this, new Signal(R.string.SIGNAL_READER_ENABLE_PLACEHOLDER_MOVE, null));
		    		mode.finish();
		    		consumed = true;
		    		break;
		    		
				default:
		            break;
			}
			
			return consumed;
		}
		
    }
}
