/*
 * Shows reader page notes as icons on the page, in an index panel and in an edit dialog, and
 * stores them in the local database. processSignals is the entry point: it reacts to reader,
 * viewer, sync and database signals, and it answers the local database signals with return values.
 * Note icons come from PageNotePlaceholder. Taps open a PageNoteAlertDialog, whose save path runs
 * savePageNote and then the SIGNAL_LOCALDB_SET_PAGE_NOTE branch. Long presses start EditCallback
 * to delete or move a note. initPlugin must run first, because later signals use the activity, the
 * inflater and the index view that it sets up.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import android.view.inputmethod.EditorInfo;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.data.DBPageNote;
import it.galvenex.MondadoriEDU.data.DBPageNoteComment;
import it.galvenex.MondadoriEDU.data.DBPageNoteCommentService;
import it.galvenex.MondadoriEDU.data.DBPageNoteService;
import it.galvenex.MondadoriEDU.data.DBPageNoteShareService;
import it.galvenex.MondadoriEDU.data.PageSettings;
import it.galvenex.MondadoriEDU.reader.PIPlaceholderLayer.GetPlaceholdersParams;
import it.galvenex.MondadoriEDU.reader.PIPlaceholderLayer.Placeholder;
import it.galvenex.MondadoriEDU.reader.PIPlaceholderLayer.PlaceholderMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PIPageNotes extends PIBasePlugin {
	
	/** variables **/
	
	private ActionMode mMode;
    /**
     * Set by initPlugin and used as the context for dialogs, action modes, toasts and the index
     * adapter.
     */
    private Activity mParentActivity;
    private LayoutInflater mInflater;
    /**
     * Host view for the notes index panel, looked up from the activity layout in initPlugin.
     */
    private RelativeLayout mPluginViewsContainer;
    /**
     * A single callback instance reused for every action mode, whether it is started from a page
     * icon or from an index row. Its placeholder and move flag are overwritten before each start.
     */
    private EditCallback editActionMode;
    /**
     * Receives the SIGNAL_BACKEND_SYNCHRONIZE_ALL and SIGNAL_BACKEND_SYNCUPDATE traffic for notes.
     */
    private SyncHelperPageNotes syncHelperPageNotes;
    /**
     * The most recently opened note dialog, kept so that SIGNAL_READER_ONPAUSE can dismiss it
     * while it is showing.
     */
    private AlertDialog mNotePopup;
    /**
     * Decides whether getIssuePageNotes asks for shared notes as well. It is true after initPlugin
     * and is flipped by the show and hide shared notes signals.
     */
    private boolean mSharedNotesVisible;
    private LinearLayout mNotesIndex;
    /**
     * Stays null until the index is first populated. Delete handling and sync refreshes use it to
     * swap in a fresh cursor.
     */
    private CursorAdapter mNoteIndexAdapter = null;
    /**
     * Drawable resource id for the icon of notes the current user authored.
     */
    private int mIconDrawableId;
	/**
	 * Drawable resource id for the icon of notes from other authors, chosen by
	 * PageNotePlaceholder.getDrawable.
	 */
	private int mSharedNoteIconDrawableId;

	/** overridden methods **/
	
	public PIPageNotes(int iconDrawableId, int sharedNoteIconDrawableId) {
		// Only stores the two icon ids. The views and helpers are created later, in initPlugin.
		super();
		mIconDrawableId = iconDrawableId;
		mSharedNoteIconDrawableId = sharedNoteIconDrawableId;
	}

	@Override
	public Object processSignals(IPlugin sender, Signal message) {
		// Branches on the signal id. Only the SIGNAL_LOCALDB_SET, GET_PAGE_NOTE and
		// GET_SYNC_PAGE_NOTES branches return a value; every other branch falls through to return
		// null.
		if(message.getID() == R.string.SIGNAL_READER_INIT_PLUGINS) {
			initPlugin((Activity) message.getData());
		}
		else if(message.getID() == R.string.SIGNAL_READER_ENABLE_PAGE_NOTE_CAPTURE) {
			// Capture is delegated to the placeholder layer, which gets an empty
			// PageNotePlaceholder as the template for new notes.
			SignalCenter.getInstance().sendSignal(this, 
					new Signal(R.string.SIGNAL_READER_ENABLE_PLACEHOLDER_CAPTURE, new PageNotePlaceholder()));
		}
		else if(message.getID() == R.string.SIGNAL_READER_DISABLE_PAGE_NOTE_CAPTURE) {
			SignalCenter.getInstance().sendSignal(this, 
					new Signal(R.string.SIGNAL_READER_DISABLE_PLACEHOLDER_EDIT, null));
		}
		else if(message.getID() == R.string.SIGNAL_READER_TOGGLE_PAGE_NOTES_INDEX) {
			// The value may be null, which toggles the index; true opens it and false closes it.
			Boolean param = (Boolean)message.getData();
			toggleIndexVisibility(param);
		}
		else if(message.getID() == R.string.SIGNAL_READER_SHOW_SHARED_NOTES) {
			mSharedNotesVisible = true;
		}
		else if(message.getID() == R.string.SIGNAL_READER_HIDE_SHARED_NOTES) {
			mSharedNotesVisible = false;
		}
		else if(message.getID() == R.string.SIGNAL_VIEWER_CLOSE_ALL) {
			// A closeAll signal here comes probably from another plugin  
			// that is requiring to close all the layers.
			if(sender != this) {
				// The sender check matters because toggleIndexVisibility sends
				// SIGNAL_VIEWER_CLOSE_ALL itself when opening the index. If that signal came back
				// here, closing would hide the index being opened.
				disablePageNoteCapture();
			}
		}
		else if(message.getID() == R.string.SIGNAL_VIEWER_UPDATE_CURRENTPAGE) {
			// A page change ends any open edit action mode, so the delete or move menu never acts
			// on a note from another page.
			if(mMode != null) {
				mMode.finish();
			}
		}
		else if(message.getID() == R.string.SIGNAL_WEBVIEWER_REMOVE_LINEAR_HIGHLIGHTER) {
			if(mMode != null) {
				mMode.finish();
			}
			// Removing a highlighter also closes the notes index.
			toggleIndexVisibility(false);
		}
		else if(message.getID() == R.string.SIGNAL_WEBVIEWER_REMOVE_SHAPE_HIGHLIGHTER) {
			if(mMode != null) {
				mMode.finish();
			}
			toggleIndexVisibility(false);
		}
		else if(message.getID() == R.string.SIGNAL_READER_GET_PLACEHOLDERS) {
			GetPlaceholdersParams params = (GetPlaceholdersParams) message.getData();
            // The placeholder layer passes a shared list and a page number. This branch appends
            // this plugin's note icons for that page.
            params.placeholders.addAll(loadPageNotePlaceholders(params.page));
		}
		else if(message.getID() == R.string.SIGNAL_READER_ONPAUSE) {
			if((mNotePopup != null) && (mNotePopup.isShowing())) {
        		mNotePopup.dismiss();
        	}
		}
		else if(message.getID() == R.string.SIGNAL_BACKEND_SYNCHRONIZE_ALL) {
			// Sync objects are handed to the helper. The index is then re-queried only while it is
			// on screen, so a visible list shows the synced rows.
			ArrayList remoteSyncObjects = (ArrayList)message.getData();
			syncHelperPageNotes.sendPageNotesToSync(remoteSyncObjects);
			if(mNotesIndex.getVisibility() != View.GONE) {
				mNoteIndexAdapter.changeCursor(getIssuePageNotes(null));
			}
		}
		else if(message.getID() == R.string.SIGNAL_LOCALDB_SET_PAGE_NOTE) {
			Object[] par = (Object[])message.getData();
			DBPageNote pageNote = (DBPageNote)par[0];
            // The position arrives already normalized by savePageNote, as Double values unboxed
            // here.
            double normalizedPositionX = (Double)par[1];
            double normalizedPositionY = (Double)par[2];
			// Returns the row id from the service, which savePageNote stores back into the note.
			return DBPageNoteService.getInstance().setPageNote(pageNote, normalizedPositionX, normalizedPositionY);
		}
		else if(message.getID() == R.string.SIGNAL_LOCALDB_GET_PAGE_NOTE) {
			Long id = (Long)message.getData();
			return getPageNote(id);
		}
		else if(message.getID() == R.string.SIGNAL_LOCALDB_GET_SYNC_PAGE_NOTES) {
			String[] par = (String[])message.getData();
			// The two strings are passed positionally to getSyncPageNotes, in the order the sender
			// placed them.
			return DBPageNoteService.getInstance().getSyncPageNotes(par[0], par[1]);
		}
		else if(message.getID() == R.string.SIGNAL_LOCALDB_RESTORE_ALL_NOTES_FOR_ISSUE) {
			String idIssue = (String)message.getData();
			restoreAllPageNotes(idIssue);
		}
		else if(message.getID() == R.string.SIGNAL_LOCALDB_DELETE_ALL_NOTES_FOR_ISSUE) {
			String idIssue = (String)message.getData();
			deleteAllPageNotes(idIssue);
		}
		else if(message.getID() == R.string.SIGNAL_BACKEND_SYNCUPDATE) {
			@SuppressWarnings("unchecked")
			Map<String, Object> syncUpdateMap = (Map<String, Object>)message.getData();
			// Reads the "getFeature" entry inside the "meta" map. Only updates whose feature
			// matches "textNotes", ignoring case, reach the notes sync helper.
			String feature = (String)((Map<String, Object>)syncUpdateMap.get("meta")).get("getFeature");
			if(feature.equalsIgnoreCase("textNotes")) {
				syncHelperPageNotes.receivePageNotesSyncUpdate(syncUpdateMap);
			}
		}
		else if(message.getID() == R.string.SIGNAL_AFTER_ISSUE_DELETION) {
			String idIssue = (String)message.getData();
			// Comments and shares are removed only when the page note table exists. The notes
			// themselves are always deleted for the issue.
			if (DBPageNoteService.getInstance().tableExists()) {
				DBPageNoteCommentService.getInstance().deleteAllIssuePageNoteComments(idIssue);
				DBPageNoteShareService.getInstance().deleteAllIssuePageNoteShares(idIssue);
			}
			DBPageNoteService.getInstance().deleteAllIssuePageNotes(idIssue);
		}
		return null;
	}
	
	/** private methods **/
	
	private void initPlugin(Activity parentActivity) {
    	// Caches the activity, the inflater and the container; later index and dialog code depends
    	// on them.
    	mParentActivity = parentActivity;
    	mInflater = mParentActivity.getLayoutInflater();
    	mPluginViewsContainer = (RelativeLayout) mParentActivity.findViewById(R.id.pluginViewsContainer);
    	syncHelperPageNotes = new SyncHelperPageNotes();
    	// Resets popup and shared-notes state each time the reader initialises plugins.
    	mNotePopup = null;
    	mSharedNotesVisible = true;
    	
    	// The index is inflated once, hidden, and added centred in the container at 400x400 dp.
    	// populateIndex only fills and shows it.
    	mNotesIndex = (LinearLayout) mInflater.inflate(R.layout.activable_note_index_list, mPluginViewsContainer, false);
    	mNotesIndex.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        				(int)MondadoriHelpers.convertDpToPixel(400), 
        				(int)MondadoriHelpers.convertDpToPixel(400));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
    	mPluginViewsContainer.addView(mNotesIndex, params);
    	editActionMode = new EditCallback();
    }
	
	private void toggleIndexVisibility(Boolean doOpen) {
		// TRUE opens the index, null opens it only when it is currently GONE, and FALSE or a
		// visible index with null closes it. The null toggle reads mNotesIndex, so initPlugin must
		// have run.
		if (Boolean.TRUE.equals(doOpen) || (doOpen == null && (
				mNotesIndex.getVisibility() == View.GONE))) {
	    	// Asks the other plugins to close their layers before the index is shown, so the two
	    	// do not overlap.
	    	SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_VIEWER_CLOSE_ALL, null));
			populateIndex();
		}
		else if (mNotesIndex != null) {
			mNotesIndex.setVisibility(View.GONE);
		}
	}
	
	private void disablePageNoteCapture() {
		// Closes the index and then signals the capture-disable path, which processSignals turns
		// into SIGNAL_READER_DISABLE_PLACEHOLDER_EDIT.
		toggleIndexVisibility(false);
		SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_DISABLE_PAGE_NOTE_CAPTURE, null));
	}
	
	private void populateIndex() {
		
		// The issue id is captured once and reused by every row's thumbnail path.
		final String currentIssueId = (String)SignalCenter.getInstance().sendSignal(this, 
				new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));
		
		ListView lvNoteIndex = (ListView) mNotesIndex.findViewById(R.id.notesIndexList);
		// Shows the empty-list message view when the adapter has no rows.
		lvNoteIndex.setEmptyView(mNotesIndex.findViewById(R.id.emptyNotesListMessage));
		TextView noteIndexTitle = (TextView) mNotesIndex.findViewById(R.id.notesIndexTitle);
		noteIndexTitle.setText(MondadoriHelpers.getString(R.string.btn_page_note_list));
        ImageButton closeNotesIndexBtn = (ImageButton) mNotesIndex.findViewById(R.id.closeNotesIndexButton);
		closeNotesIndexBtn.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				toggleIndexVisibility(false);
			}
		});
		if (mNoteIndexAdapter != null) {
			// Each call builds a new adapter. Passing null to changeCursor first closes the
			// previous adapter's cursor.
			mNoteIndexAdapter.changeCursor(null);
		}
		// Loads notes for every page of the issue (page null), filtered by the current
		// shared-notes setting.
		Cursor cursor = getIssuePageNotes(null);
		mNoteIndexAdapter = new CursorAdapter(mParentActivity,cursor) {

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return mInflater.inflate(R.layout.activable_note_index_item, parent, false);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                TextView title = (TextView)view.findViewById(R.id.noteItemTitle);
                TextView text = (TextView)view.findViewById(R.id.noteItemText);
                ImageView image = (ImageView)view.findViewById(R.id.noteItemImage);
                ImageView shareTypeIcon = (ImageView)view.findViewById(R.id.shareTypeIcon);
                TextView authorName = (TextView)view.findViewById(R.id.authorName);
                TextView authorNameLabel = (TextView)view.findViewById(R.id.authorNameLabel);
				
                // Each row is rebuilt from the cursor's current position. Authorship decides
                // whether the author name is shown and whether a long press can edit.
                DBPageNote pageNote = new DBPageNote(cursor);
                boolean userIsAuthor = DBPageNoteService.getInstance().userIsAuthor(pageNote);
                
                title.setText(pageNote.title);
                text.setText(pageNote.text);
                if (!userIsAuthor) {
                	authorName.setText(pageNote.authorFriendlyName);
                	authorName.setVisibility(View.VISIBLE);
                	authorNameLabel.setVisibility(View.VISIBLE);
                }
                else {
                	authorName.setVisibility(View.GONE);
                	authorNameLabel.setVisibility(View.GONE);
                }
                // Mark unread notes in red color
                if (pageNote.read) {
                	view.setBackgroundColor(Color.TRANSPARENT);
                }
                else {
                	// Notes whose read flag is false get the gray-red background; read notes stay
                	// transparent.
                	view.setBackgroundColor(MondadoriHelpers.getContext().getResources().getColor(R.color.mondadori_gray_red));
                }
                // Show an icon for the note's share type, if there is one
                Integer shareTypeResource = PISocialReading.getShareTypeListIconResId(pageNote.shareType, userIsAuthor);
                if (shareTypeResource != null) {
                	shareTypeIcon.setImageResource(shareTypeResource);
                }
                else {
                	shareTypeIcon.setImageDrawable(null);
                }
                
                String notePage = String.valueOf(pageNote.page);
                
				// The thumbnail path uses the page zero-padded to three digits. For example, page
				// 7 becomes ".../<issue>/smaller/007.jpg".
				String thumb = MondadoriHelpers.getIssuesPath() + "/" + currentIssueId + "/smaller/" + String.format("%03d", Integer.parseInt(notePage)) + ".jpg";
				if (thumb!=null && !thumb.equals("")) {
					image.setImageURI(Uri.parse(thumb));
				}
                        
                // The note id is stored as the view tag so that the click listeners can reload the
                // full note from the database.
                view.setTag(pageNote.id);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	// Navigates to one less than the stored page number. For a note on page
                    	// 12, "11" is sent with SIGNAL_VIEWER_GOTOPAGE. The index is then closed
                    	// and the note opened in a dialog.
                    	SignalCenter.getInstance().sendSignal(
                        		PIPageNotes.this, 
                        		new Signal(R.string.SIGNAL_VIEWER_GOTOPAGE, String.valueOf((Integer.parseInt(notePage)) - 1)));
                        toggleIndexVisibility(false);
                        mNotePopup = new PageNoteAlertDialog(mParentActivity,
                        		new PageNotePlaceholder(getPageNote((Long)v.getTag())));
                        mNotePopup.show();
                    }
                });
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
    				// Only the author gets the action mode, with move disabled because the note is
    				// not being shown on the page here. Returning false lets the long press
    				// through unhandled.
    				if (userIsAuthor) {
	    				editActionMode.setMoveEnabled(false);
	    				editActionMode.setPlaceholder(new PageNotePlaceholder(getPageNote((Long)v.getTag())));
	                    mMode = mParentActivity.startActionMode(editActionMode);
	                    return true; 
				    }
				    return false;
                    }
                });
            }
        };
        // Attaches the freshly built adapter and then makes the panel visible.
        lvNoteIndex.setAdapter(mNoteIndexAdapter);
		
		mNotesIndex.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Builds a placeholder for each note on the given page, turning stored normalized positions
	 * back into view coordinates.
	 */
	private List<PageNotePlaceholder> loadPageNotePlaceholders(int page) {
    	
    	List<PageNotePlaceholder> pageNotePlaceholders = new ArrayList<PageNotePlaceholder>();
    	
    	String currentIssueId = (String)SignalCenter.getInstance().sendSignal(this, 
				new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));
    	
		// The issue's image size, with the X entry at index 0 and the Y entry at index 1, scales
		// the normalized values stored by savePageNote.
		int[] imgsize = PageSettings.getImageSize(MondadoriHelpers.getIssuesPath() + "/" + currentIssueId);
		
    	Cursor cursor = getIssuePageNotes(page);
		// Positions are read by index through the DBPageNote constructor. The cursor is closed
		// once every row has been copied.
		for(int pos = 0; pos < cursor.getCount(); pos++) {
			DBPageNote dbPageNote = new DBPageNote(cursor, pos);
            // This is the reverse of savePageNote. For example, a stored X of 0.5 is passed
            // through convertDpToPixelWithDouble and multiplied by the image width.
            dbPageNote.position_x = MondadoriHelpers.convertDpToPixelWithDouble(dbPageNote.position_x)
        			* imgsize[0];
            dbPageNote.position_y = MondadoriHelpers.convertDpToPixelWithDouble(dbPageNote.position_y) 
					* imgsize[1];
			pageNotePlaceholders.add(new PageNotePlaceholder(dbPageNote));
		}
		cursor.close();
		return pageNotePlaceholders;
	}
	
    /**
     * Stamps the note with the issue, user, status and time, normalizes its position, and writes
     * it through the SIGNAL_LOCALDB_SET_PAGE_NOTE branch. The note's id is then replaced with the
     * returned row id.
     */
    public void savePageNote(DBPageNote pageNote) {  	 
        // we get the userId to be set in the note, if the login plugin is enabled
        String currentIssueId = (String)SignalCenter.getInstance().sendSignal(this, 
				new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));
        String userId = null;
        // If the login plugin is enabled and a user is logged in, we get
        // its id to set the note as being authored/changed by that user
        Object result = SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_PLUGIN_LOGIN_IS_ENABLE, null));
        // When the login plugin answers, the user id is the stored "userid" preference if a user
        // is connected, and null if none is. When the login plugin gives no answer, the id is an
        // empty string.
        if(result != null) {
        	result = SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_USER_CONNECTED, null));
        	if ((Boolean) result) {
        		userId = MondadoriHelpers.getPreferenceString("userid");
        	}
        }
        // otherwise, we just mark the notes as not private
        else {
        	userId = "";
        }
        
        // we have to determine the status of the note  
        if(pageNote.id != null && ("S".equals(pageNote.status) || "C".equals(pageNote.status))) {
            pageNote.status = "C";
        }
        else {
            pageNote.status = "N";
        }
            
        // we set all other parameters
        pageNote.idIssue = currentIssueId;
        pageNote.userId = userId;
        // If we are here, we are changing the note so the current user must be
        // The current author (may differ from the one who first posted the note)
        pageNote.authorUserId = userId;
        pageNote.lastUpdate = MondadoriHelpers.getTimestampMillis();
        // The server id is cleared on every local save.
        pageNote.idServer = null;
            
        int[] imgsize = PageSettings.getImageSize(MondadoriHelpers.getIssuesPath() + "/" + currentIssueId);
        // The position is passed through convertPixelsToDpWithDouble and divided by the image
        // size. For example, a converted X of 300 on an image 600 wide is stored as 0.5.
        Double normalizedPositionX = MondadoriHelpers.convertPixelsToDpWithDouble(pageNote.position_x) / imgsize[0];
        Double normalizedPositionY = MondadoriHelpers.convertPixelsToDpWithDouble(pageNote.position_y) / imgsize[1];
        
        // we add the pageNote to the local table
        Object[] parameters = {pageNote, normalizedPositionX, normalizedPositionY};
        Long rowId = (Long)SignalCenter.getInstance().sendSignal(this, 
                new Signal(R.string.SIGNAL_LOCALDB_SET_PAGE_NOTE, parameters));
        // Writes the database row id back so that later saves see a non-null id and take the "C"
        // status path.
        pageNote.id = rowId;
		Log.d("MEBOOK", "Inserita nota di pagina con id: "+ rowId);
    }
	
	public DBPageNote getPageNote(Long id) {
		return DBPageNoteService.getInstance().getPageNote(id);
	}
	
    /**
     * Returns a cursor that the caller must close or hand to an adapter. The user id is chosen
     * with the same three-way login rule as savePageNote.
     */
    public Cursor getIssuePageNotes(Integer page) {
		String idIssue = (String)SignalCenter.getInstance().sendSignal(null, 
				new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));
		String userId = null;
        Object result = SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_PLUGIN_LOGIN_IS_ENABLE, null));
        if(result != null) {
        	result = SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_USER_CONNECTED, null));
        	if ((Boolean) result) {
        	userId = MondadoriHelpers.getPreferenceString("userid");
        	}
        }
		else {
			userId = "";
		}
		// A null page returns the notes of every page. The last argument is true when shared notes
		// are hidden.
		if(page == null) {
			return DBPageNoteService.getInstance().getAllPageNotesByIssue(idIssue, userId, !mSharedNotesVisible);
		}
        return DBPageNoteService.getInstance().getPageNotesByIssue(idIssue, userId, page, (mSharedNotesVisible)?false:true);
	}

    public void deletePageNote(Long noteId) {
		// Comments and shares are removed first. The note row is then deleted if its status is
		// "N", otherwise its status is changed to "D". Placeholders are refreshed last.
		DBPageNote pageNote = DBPageNoteService.getInstance().getPageNote(noteId);
		// Delete any comment associated with the note too
		DBPageNoteCommentService.getInstance().deleteAllPageNoteComments(pageNote);
		// Also delete any share entry associated with the note
		DBPageNoteShareService.getInstance().deleteAllPageNoteShares(pageNote);
		// If the note is really new and it has not yet 
		// been synchronized, simply delete it
		if (pageNote.status.equalsIgnoreCase("N")) {
			DBPageNoteService.getInstance().deletePageNote(noteId);
		}
		else {
			DBPageNoteService.getInstance().changePageNoteStatus(noteId, "D");
		}
		SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_REFRESH_PLACEHOLDERS, null));
	}
    
    private void deleteAllPageNotes(String idIssue) {
    	// Uses the stored "userid" preference directly, without the login-plugin checks in
    	// getIssuePageNotes.
    	String userId = MondadoriHelpers.getPreferenceString("userid");
    	DBPageNoteShareService.getInstance().deleteAllIssuePageNoteShares(idIssue, userId);
		// Passes true in the argument that getIssuePageNotes uses to hide shared notes. Each row
		// found gets the same "N" delete or "D" marking rule as deletePageNote.
		Cursor cursor = DBPageNoteService.getInstance().getAllPageNotesByIssue(idIssue, userId, true);
        for(int pos = 0; pos < cursor.getCount(); pos++) {
    		DBPageNote pageNote = new DBPageNote(cursor,pos);
        	DBPageNoteCommentService.getInstance().deleteAllPageNoteComments(pageNote);
    		if (pageNote.status.equalsIgnoreCase("N")) {
				DBPageNoteService.getInstance().deletePageNote(pageNote.id);
    		}
    		else {
				DBPageNoteService.getInstance().changePageNoteStatus(pageNote.id, "D");
    		}
    	}
        cursor.close();
        SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_REFRESH_PLACEHOLDERS, null));
    }
    
    
    /**
     * Unlike deleteAllPageNotes, this removes the user's comments, shares and notes for the issue
     * outright, whatever their status.
     */
    private void restoreAllPageNotes(String idIssue) {
    	String userId = MondadoriHelpers.getPreferenceString("userid");
    	// Make everything like nothing ever happened:
    	// Notes, shared notes and comments
    	DBPageNoteCommentService.getInstance().deleteAllIssuePageNoteComments(idIssue, userId);
    	DBPageNoteShareService.getInstance().deleteAllIssuePageNoteShares(idIssue, userId);
    	DBPageNoteService.getInstance().deleteAllIssuePageNotes(idIssue, userId);
        SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_REFRESH_PLACEHOLDERS, null));
    }
    
    public void deletePageNoteComments(DBPageNote dbPageNote) {
		// Applies the status rule to each comment of the note: comments in status "N" are deleted,
		// and the others are marked "D".
		Cursor cursor = DBPageNoteCommentService.getInstance().getPageNoteComments(dbPageNote);
        for(int pos = 0; pos < cursor.getCount(); pos++) {
        	DBPageNoteComment noteComment = new DBPageNoteComment(cursor, pos);
        	if (noteComment.status.equalsIgnoreCase("N")) {
	        	DBPageNoteCommentService.getInstance().deletePageNoteComment(noteComment.id);
        	}
        	else {
	        	DBPageNoteCommentService.getInstance().changePageNoteCommentStatus(noteComment.id, "D");
        	}
        }
        cursor.close();
	}

	/**
	 * Gives one note to the placeholder layer: its page, position, icon, size and mode. Taps, long
	 * presses, creation and changes are routed back into this plugin's dialog, action mode and
	 * save logic.
	 */
	public class PageNotePlaceholder implements Placeholder, Cloneable {
		
		/**
		 * Every instance resolves its 40 dp size and both icons from the outer plugin's resource
		 * ids when it is constructed.
		 */
		private int _placeholderSize = (int) MondadoriHelpers.convertDpToPixel(40);
		private PlaceholderMode _mode = PlaceholderMode.VIEW;
		private Drawable _drawable = MondadoriHelpers.getContext().getResources().getDrawable(mIconDrawableId);
		private Drawable _sharedNoteDrawable = MondadoriHelpers.getContext().getResources().getDrawable(mSharedNoteIconDrawableId);
		private DBPageNote _pageNote;
		
		public PageNotePlaceholder(DBPageNote pageNote) {
			_pageNote = pageNote;
			// Fills in a creation time when the note has none, whether the value is null or empty.
			if (_pageNote.creationtime == null || "".equals(_pageNote.creationtime)) {
				_pageNote.creationtime = MondadoriHelpers.getTimestampMillis();
			}
		}
		
		/**
		 * An empty note, used as the capture template and by clone.
		 */
		public PageNotePlaceholder() {
			this(new DBPageNote());
		}

		public void onTap() {
			// Replaces mNotePopup with a new dialog for this note, so a later pause dismisses this
			// one.
			mNotePopup = new PageNoteAlertDialog(mParentActivity, this);
			mNotePopup.show();
		}		

		public void onLongPress() {
			// Only the author can start the action mode here, and from the page icon moving is
			// allowed.
			if (DBPageNoteService.getInstance().userIsAuthor(_pageNote)) {
				editActionMode.setMoveEnabled(true);
				editActionMode.setPlaceholder(this);
				mMode = mParentActivity.startActionMode(editActionMode);
			}
		}

		public Drawable getDrawable() {
			// Authors see their own icon; everyone else sees the shared-note icon.
			return (DBPageNoteService.getInstance().userIsAuthor(_pageNote))?
					_drawable
					:_sharedNoteDrawable;
		}

		/**
		 * Writes straight into the note. The values stay unnormalized until savePageNote runs.
		 */
		public void setPosition(double x, double y) {
			_pageNote.position_x = x;
			_pageNote.position_y = y;
		}

		public Placeholder clone() throws CloneNotSupportedException {
			// Returns a new empty note placeholder rather than a copy of this note.
			return new PageNotePlaceholder();
		}

		public void onCreate() {
			// After the note has been created, we reset the state
			// of the reader in order to exit from note capture mode
			disablePageNoteCapture();
    		mNotePopup = new PageNoteAlertDialog(mParentActivity, this);
    		mNotePopup.show();
		}

		public void onChange() {
			// Persists the note, which includes the position after a move.
			savePageNote(_pageNote);
		}

		public void setPage(int page) {
			_pageNote.page = page;
		}
		
		public int getPage() {
			return _pageNote.page;
		}
		
		public double getPositionX() {
			return _pageNote.position_x;
		}
		
		public double getPositionY() {
			return _pageNote.position_y;
		}
		
		public int getSize() {
			return _placeholderSize;
		}
		
		public PlaceholderMode getMode() {
			return _mode;
		}
		
		public void setMode(PlaceholderMode mode) {
			// In MOVE mode the own-note icon is dimmed to alpha 150 out of 255, and every other
			// mode restores it to 255. The shared-note icon is never changed.
			_mode = mode;
			if(_drawable != null) {
				_drawable.setAlpha(mode == PlaceholderMode.MOVE ? 150 : 255);
			}
		}
	}
	
	/**
	 * Shows one note for viewing or editing. Non-authors only view and mark the note read. Authors
	 * can edit, format and save. Share and comment buttons open the social dialogs.
	 */
	public class PageNoteAlertDialog extends AlertDialog {

		PageNotePlaceholder mPlaceholder;
        RichEditText pageNoteText;
        EditText pageNoteTitle;
        ImageButton saveBtn, closeBtn, changeColorBtn, decreaseTextBtn, increaseTextBtn, 
        			insertLinkBtn, insertPageLinkBtn;
        ToggleButton editModeBtn, boldBtn, italicBtn, underlineBtn;
        boolean mUserIsAuthor;
		
		/**
		 * Authorship is computed once here. It controls the title field, the edit and save
		 * buttons, and whether opening marks the note read.
		 */
		protected PageNoteAlertDialog(Context context, PageNotePlaceholder placeholder) {
			super(context);
			mPlaceholder = placeholder;
			// Also a new note is by default considered as belonging to the current user
			// (I.E., the user can edit its contents);
			mUserIsAuthor = 
					(placeholder._pageNote == null) || 
					DBPageNoteService.getInstance().userIsAuthor(placeholder._pageNote);
			
			// Opening a dialog ends any active edit action mode.
			if (mMode != null) {
				mMode.finish();
			}
            View view = mInflater.inflate(R.layout.page_note_dialog, null);
            this.setView(view);
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // Back and outside touches do not close the dialog, so it closes only through its
            // buttons or a page link.
            this.setCancelable(false);
            
            saveBtn = (ImageButton)view.findViewById(R.id.saveButton);
            closeBtn = (ImageButton)view.findViewById(R.id.closeButton);
            editModeBtn = (ToggleButton)view.findViewById(R.id.editModeButton);
            boldBtn = (ToggleButton)view.findViewById(R.id.boldButton);
            italicBtn = (ToggleButton)view.findViewById(R.id.italicButton);
            underlineBtn = (ToggleButton)view.findViewById(R.id.underlineButton);
            changeColorBtn = (ImageButton)view.findViewById(R.id.colorButton);
            increaseTextBtn = (ImageButton)view.findViewById(R.id.increaseTextButton);
            decreaseTextBtn = (ImageButton)view.findViewById(R.id.decreaseTextButton);
			insertLinkBtn = (ImageButton)view.findViewById(R.id.linkButton);
			insertPageLinkBtn = (ImageButton)view.findViewById(R.id.pageLinkButton);
            pageNoteTitle = (EditText)view.findViewById(R.id.pageNoteTitle);
            pageNoteText = (RichEditText)view.findViewById(R.id.pageNoteText);

            pageNoteText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            pageNoteText.setSingleLine(false);
            pageNoteText.setMinLines(10);
            // Attach the formatting controls to the text area
            pageNoteText.setBoldToggleButton(boldBtn);
            pageNoteText.setItalicsToggleButton(italicBtn);
            pageNoteText.setUnderlineToggleButton(underlineBtn);
            pageNoteText.setChangeColorButton(changeColorBtn);
            pageNoteText.setIncreaseFontSizeButton(increaseTextBtn);
            pageNoteText.setDecreaseFontSizeButton(decreaseTextBtn);
            pageNoteText.setInsertLinkButton(insertLinkBtn);
            pageNoteText.setInsertPageLinkButton(insertPageLinkBtn);

			pageNoteTitle.setEnabled(mUserIsAuthor);
            pageNoteText.setPageClickListener(new RichEditText.OnPageLinkListener() {
				
				@Override
				public void onClick(int page) {
					// A page link closes the dialog, maps the link's page through
					// SIGNAL_VIEWER_GET_REAL_PAGE_NUMBER, and falls back to the raw page when no
					// answer comes back.
					dismiss();
        			Integer realPageNumber = (Integer)SignalCenter.getInstance().sendSignal(null, 
        					new Signal(R.string.SIGNAL_VIEWER_GET_REAL_PAGE_NUMBER, page));
        			if (realPageNumber == null) {
        				realPageNumber = page;
        			}
        			SignalCenter.getInstance().sendSignal(
	                		null,
	                		new Signal(R.string.SIGNAL_VIEWER_GOTOPAGE, String.valueOf(realPageNumber)));
				}
			});
            pageNoteTitle.setText(placeholder._pageNote.title);
            pageNoteText.setTextHTML(placeholder._pageNote.text);
            if (!mUserIsAuthor) {
            	// Mark a shared note as 'viewed'
            	if (!placeholder._pageNote.read) {
            		// Opening someone else's unread note marks it read, so its index row loses the
            		// gray-red background.
            		DBPageNoteService.getInstance().setNoteRead(placeholder._pageNote.id);
            	}
            	editModeBtn.setVisibility(View.GONE);
            	saveBtn.setVisibility(View.GONE);
            }
            final DBPageNote note = placeholder._pageNote;
            // The note.id != null argument tells the share and comments buttons whether the note
            // has already been saved.
            PISocialReading.setNoteShareAndCommentsButtons(view, note.id != null, note.shareType, mUserIsAuthor,
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	new ShareDialogPageNote(mParentActivity, note).show();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	new CommentsDialogPageNote(mParentActivity, note).show();
                }
            });
            
            saveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// The dialog closes only when save reports success; a validation failure
                	// leaves it open for correction.
                	if (save()) {
            			dismiss();
                	}
                }
            });
            
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// Closing without saving refreshes the placeholders, so icons for notes that
                	// were never saved are redrawn from the database.
                	SignalCenter.getInstance().sendSignal(
                		PIPageNotes.this, 
                		new Signal(R.string.SIGNAL_READER_REFRESH_PLACEHOLDERS, null));
                	dismiss();
                }
            });
            
            editModeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	setNoteEditableState(((ToggleButton) v).isChecked());
                }
            });

            // A new note (id null) opens with edit mode on. An existing note opens read-only until
            // the edit toggle is pressed.
            if (placeholder._pageNote.id == null) {
            	editModeBtn.setChecked(true);
            	setNoteEditableState(true);
            }
            else {
            	setNoteEditableState(false);
            }
		}
		
		/**
		 * Checks the HTML text first and then the title, both trimmed, and shows a warning for the
		 * first one that is empty. Only when both are present are they copied into the note and
		 * saved, followed by a confirmation toast.
		 */
		private boolean save() {		
			boolean result = true;
			if ("".equals(pageNoteText.getTextHTML().trim())) {  
			// Show an error message and return without saving
			MondadoriHelpers.showAlertDialog(
					((Activity)MondadoriHelpers.getContext()), 
					MondadoriHelpers.getContext().getString(R.string.AFLIPIT_NEWSSTAND_ALERT_WARNING), 
					MondadoriHelpers.getContext().getString(R.string.AFLIPIT_READER_NO_TEXT_INSERTED), 
					1,
					new String[]{"Ok"}, new Object[]{null}, true);
			result = false;
			}
			else if ("".equals(pageNoteTitle.getText().toString().trim())) {  
			// Show an error message and return without saving
			MondadoriHelpers.showAlertDialog(
					((Activity)MondadoriHelpers.getContext()), 
					MondadoriHelpers.getContext().getString(R.string.AFLIPIT_NEWSSTAND_ALERT_WARNING), 
					MondadoriHelpers.getContext().getString(R.string.AFLIPIT_READER_NO_TITLE_INSERTED), 
					1,
					new String[]{"Ok"}, new Object[]{null}, true);
			result = false;
			}
			else {
				mPlaceholder._pageNote.title = pageNoteTitle.getText().toString();
				mPlaceholder._pageNote.text = pageNoteText.getTextHTML();
				// If clear remove the note
				if(mPlaceholder._pageNote.text.length() == 0) {
					SignalCenter.getInstance().sendSignal(PIPageNotes.this, 
							new Signal(R.string.SIGNAL_READER_REFRESH_PLACEHOLDERS, null));
				}
				// Save any change to the note with a confirmation toast
				else {
					savePageNote(mPlaceholder._pageNote);
					Toast.makeText(mParentActivity, R.string.AFLIPIT_READER_NOTE_SAVED, Toast.LENGTH_SHORT).show();
				}
			}
			return result;

		}
		
		/**
		 * Switches the text area and every formatting button together. The title field keeps the
		 * authorship-based state set in the constructor.
		 */
		public void setNoteEditableState(boolean isEditable) {
			pageNoteText.setEditableState(isEditable);
            boldBtn.setEnabled(isEditable);
            italicBtn.setEnabled(isEditable);
            underlineBtn.setEnabled(isEditable);
            changeColorBtn.setEnabled(isEditable);
            increaseTextBtn.setEnabled(isEditable);
            decreaseTextBtn.setEnabled(isEditable);
            insertLinkBtn.setEnabled(isEditable);
            insertPageLinkBtn.setEnabled(isEditable);
			
		}
		
	}
	
	/**
	 * Builds the contextual menu for one placeholder. setPlaceholder and setMoveEnabled must be
	 * called before startActionMode, because onCreateActionMode reads the move flag.
	 */
	class EditCallback implements ActionMode.Callback {
		
		private static final int MENU_DELETE = 0x0000002;
		private static final int MENU_MOVE = 0x0000003;
		
	    private PIPlaceholderLayer.Placeholder placeholder;
	    
	    private boolean moveEnabled = true;
	    
	    public PIPlaceholderLayer.Placeholder getPlaceholder() {
	        return placeholder;
	    }
	
	    public void setPlaceholder(PIPlaceholderLayer.Placeholder placeholder) {
	        this.placeholder = placeholder;
	    }
		
		public void setMoveEnabled(boolean enabled) {
	        moveEnabled = enabled;
	    }

		// Called when the action mode is created; startActionMode() was called
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.btn_delete);
            // The move item appears only when the mode was started from a page icon. The index
            // disables it.
            if (moveEnabled) {
            	menu.add(Menu.NONE, MENU_MOVE, Menu.NONE, R.string.btn_move);
            }
		return true;
		}
		
		// Called each time the action mode is shown. Always called after onCreateActionMode,
		// but may be called multiple times if the mode is invalidated.
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false; // Return false if nothing is done
		}
		
		// Called when the action mode is about to be destroyed
		public void onDestroyActionMode(ActionMode mode) {
		}
	
		// Called when the user selects a contextual menu item
		@Override
	    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			
	        switch (item.getItemId()) {
	            case MENU_DELETE:
                    // The cast assumes the placeholder set by this plugin is a
                    // PageNotePlaceholder.
                    deletePageNote(((PageNotePlaceholder)placeholder)._pageNote.id);
                	SignalCenter.getInstance().sendSignal(PIPageNotes.this, 
                			new Signal(R.string.SIGNAL_READER_REFRESH_PLACEHOLDERS, null));
                	// If we are currently displaying the 
                	// index, the displayed contents get also updated
            		if(mNoteIndexAdapter != null) {
            			// Re-queries all of the issue's notes so that the index drops the deleted
            			// note. changeCursor closes the old cursor.
            			mNoteIndexAdapter.changeCursor(getIssuePageNotes(null));
            		}
                    mode.finish(); // Action picked, so close the CAB
                    Toast.makeText(mParentActivity, R.string.AFLIPIT_READER_NOTE_DELETED, Toast.LENGTH_SHORT).show();
                    return true;
	            case MENU_MOVE:
                    // The placeholder is dimmed first, then the layer is told to start moving it.
                    // The new position is saved later through onChange.
                    placeholder.setMode(PlaceholderMode.MOVE);
                    SignalCenter.getInstance()
                            .sendSignal(PIPageNotes.this, new Signal(R.string.SIGNAL_READER_ENABLE_PLACEHOLDER_MOVE, null));
                    mode.finish(); // Action picked, so close the CAB
                    return true;
	            default:
	                return false;
	        }
	    }
	}
}
