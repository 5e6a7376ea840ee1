/*
 * Connects the reader's signal bus to locally stored "evolved notes", which are notes built from a
 * captured page region, a title and rich text. The plugin is set up by SIGNAL_READER_INIT_PLUGINS,
 * and every later handler relies on the fields that setup assigns. After setup, a full-screen
 * SelectableFrameLayout overlay captures a bitmap and calls onImageSelected, which opens
 * EvolvedNoteAlertDialog. Saving from the dialog writes a JPEG into the issue's notes folder and a
 * row through DBEvolvedNoteService. A CursorAdapter-backed index lists the issue's notes and
 * reopens them in the same dialog. Sync, delete and restore requests arrive as signals and end in
 * the same database services and image folders.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import it.galvenex.MondadoriEDU.data.DBEvolvedNote;
import it.galvenex.MondadoriEDU.data.DBEvolvedNoteComment;
import it.galvenex.MondadoriEDU.data.DBEvolvedNoteCommentService;
import it.galvenex.MondadoriEDU.data.DBEvolvedNoteService;
import it.galvenex.MondadoriEDU.data.DBEvolvedNoteShareService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * Registered with the overlay as its ImageSelectedListener, so a finished selection comes back
 * through onImageSelected.
 */
public class PIEvolvedNotes extends PIBasePlugin implements SelectableFrameLayout.ImageSelectedListener {
	
	private Activity mParentActivity;
	private LayoutInflater mInflater;
	private RelativeLayout mPluginViewsContainer;
	private FrameLayout mReaderLayout;
	private SelectableFrameLayout mSelectableFrameLayout;
	/**
	 * Built once in initPlugin from the issue id current at that moment, and not updated
	 * afterwards. The current user's own note images are stored directly in it; other users'
	 * images sit in a "shared_<id>" subfolder beneath it.
	 */
	private String mIssueEvolvedNotesImagesPath;
	/**
	 * Stays null until populateIndex first runs. save() and the sync handler check the index or
	 * the adapter before swapping its cursor.
	 */
	private CursorAdapter mNoteIndexAdapter;
	private LinearLayout mNotesIndex;
	/**
	 * Holds the last dialog this plugin showed, so a pause signal can dismiss it if it is still on
	 * screen.
	 */
	private AlertDialog mNotePopup;
	/**
	 * Starts true in initPlugin. It is passed negated as the last argument of
	 * getEvolvedNotesByIssue, so hiding shared notes changes the query on the next index refresh.
	 */
	private boolean mSharedNotesVisible;
	
	private SyncHelperEvolvedNotes syncHelperEvolvedNotes;
	
	@Override
	public Object processSignals(IPlugin sender, Signal message) {
		// Dispatches on the signal id. Only the LOCALDB query branches return a value; every other
		// branch falls through to return null.
		if(message.getID() == R.string.SIGNAL_READER_INIT_PLUGINS){
			initPlugin((Activity) message.getData());
		} else if(message.getID() == R.string.SIGNAL_READER_ENABLE_EVOLVED_NOTES){
			// Enabling capture forces the web viewer to redraw, hides the index and activates the
			// overlay so that touches start a region selection.
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_WEBVIEWER_FORCE_REDRAW, null));
			toggleIndexVisibility(false);
			mSelectableFrameLayout.setActive(true);
		} else if(message.getID() == R.string.SIGNAL_READER_DISABLE_EVOLVED_NOTES){
			toggleIndexVisibility(false);
			mSelectableFrameLayout.setActive(false);
		} else if(message.getID() == R.string.SIGNAL_READER_TOGGLE_EVOLVED_NOTES_INDEX){
			toggleIndexVisibility((Boolean) message.getData());
		} else if(message.getID() == R.string.SIGNAL_READER_SHOW_SHARED_NOTES) {
			mSharedNotesVisible = true;
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_REFRESH_OVERLAY_VIEWS, null));
		} else if(message.getID() == R.string.SIGNAL_READER_HIDE_SHARED_NOTES) {
			mSharedNotesVisible = false;
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_REFRESH_OVERLAY_VIEWS, null));
		} else if(message.getID() == R.string.SIGNAL_VIEWER_CLOSE_ALL) {
			// toggleIndexVisibility broadcasts SIGNAL_VIEWER_CLOSE_ALL with this plugin as sender
			// when it opens the index. Skipping its own signal keeps that broadcast from disabling
			// capture and sending SIGNAL_READER_DISABLE_EVOLVED_NOTES.
			if(sender != this) {
				disableEvolvedNoteCapture();
			}
		} else if(message.getID() == R.string.SIGNAL_READER_ONPAUSE) {
			if((mNotePopup != null) && (mNotePopup.isShowing())){
				mNotePopup.dismiss();
			}
		} else if(message.getID() == R.string.SIGNAL_BACKEND_SYNCHRONIZE_ALL) {
			// The same list payload goes to three sync helper calls in this order: note rows,
			// images to upload, then empty images to download.
			syncHelperEvolvedNotes.sendEvolvedNotesToSync((ArrayList<Object>) message.getData());
			syncHelperEvolvedNotes.syncEvolvedNotesImagesToUpload((ArrayList<Object>) message.getData());
			syncHelperEvolvedNotes.syncEmptyEvolvedNotesImagesToDownload((ArrayList<Object>) message.getData());
			// An open index gets a fresh cursor so that synced changes appear.
			// CursorAdapter.changeCursor closes the cursor it replaces.
			if(mNotesIndex.getVisibility() != View.GONE) {
				mNoteIndexAdapter.changeCursor(getIssueEvolvedNotes());
			}
		} else if(message.getID() == R.string.SIGNAL_BACKEND_SYNCHRONIZE_DOWNLOAD_IMAGE_EVOLVEDNOTE){
			syncHelperEvolvedNotes.syncEvolvedNotesImagesToDownload((Map<String,Object>) message.getData());
		} else if(message.getID() == R.string.SIGNAL_VIEWER_BRING_TO_FRONT_LIST_VISIBLE) {
			if(mNotesIndex.getVisibility() != View.GONE) {
				mNotesIndex.bringToFront();
			}
		} else if (message.getID() == R.string.SIGNAL_LOCALDB_RESTORE_ALL_NOTES_FOR_ISSUE) {
			restoreAllEvolvedNotes((String) message.getData());
		} else if (message.getID() == R.string.SIGNAL_LOCALDB_DELETE_ALL_NOTES_FOR_ISSUE) {
			deleteAllEvolvedNotes((String) message.getData());
		} else if (message.getID() == R.string.SIGNAL_LOCALDB_GET_EVOLVED_NOTE) {
			Integer id = (Integer) message.getData();
			return DBEvolvedNoteService.getInstance().getEvolvedNote(id);
		} else if (message.getID() == R.string.SIGNAL_LOCALDB_CHANGE_STATUS_EVOLVED_NOTE) {
			// par[0] is parsed as the note id (Long.valueOf throws on non-numeric text) and par[1]
			// is the new status string.
			String[] par  = (String[]) message.getData();
			DBEvolvedNoteService.getInstance().changeEvolvedNoteStatus(Long.valueOf(par[0]), par[1]);
		} else if (message.getID() == R.string.SIGNAL_LOCALDB_GET_SYNC_EVOLVED_NOTES) {
			String[] par  = (String[]) message.getData();
			return DBEvolvedNoteService.getInstance().getSyncEvolvedNotes(par[0], par[1]);
		} else if (message.getID() == R.string.SIGNAL_LOCALDB_GET_EVOLVED_NOTES_IMAGES_TO_UPLOAD) {
			String[] par  = (String[]) message.getData();
			return DBEvolvedNoteService.getInstance().getEvolvedNotesWithImagesToUpload(par[0], par[1], par[2]);
		} else if (message.getID() == R.string.SIGNAL_BACKEND_SYNCUPDATE) {
			Map<String, Object> syncUpdateMap = (Map<String, Object>) message.getData();
			// The feature name comes from the nested "meta" map under key "getFeature". Features
			// other than the two compared below are ignored.
			String feature = (String) ((Map<String,Object>) syncUpdateMap.get("meta")).get("getFeature");

			if(feature.equalsIgnoreCase("evolvedNotes")) {
				syncHelperEvolvedNotes.receiveEvolvedNotesSyncUpdate(syncUpdateMap);
			} else if(feature.equalsIgnoreCase("imageEvolvedNotesUpload")) {
				// "serverId" arrives as a string and is parsed to an int. The note with that
				// server id is flagged as uploaded (1) for the user id stored in preferences.
				int idServer = Integer.parseInt((String) syncUpdateMap.get("serverId"));
				String userId = MondadoriHelpers.getPreferenceString("userid");
				DBEvolvedNoteService.getInstance().setEvolvedNoteImageUploaded(idServer, userId, 1);
			}

		} else if (message.getID() == R.string.SIGNAL_AFTER_ISSUE_DELETION) {
			String idIssue = (String) message.getData();

			// Comments and shares are deleted only when tableExists reports true, but the issue's
			// notes are deleted in either case.
			if (DBEvolvedNoteService.getInstance().tableExists()) {
				DBEvolvedNoteCommentService.getInstance().deleteAllIssueEvolvedNoteComments(idIssue);
				DBEvolvedNoteShareService.getInstance().deleteAllIssueEvolvedNoteShares(idIssue);
			}

			DBEvolvedNoteService.getInstance().deleteAllIssueEvolvedNotes(idIssue);
		}
		
		return null;
	}
	
	/**
	 * Must run before any other signal is handled, because mNotesIndex, mSelectableFrameLayout and
	 * syncHelperEvolvedNotes are assigned only here.
	 */
	private void initPlugin(Activity parentActivity) {
		mParentActivity = parentActivity;
		mInflater = mParentActivity.getLayoutInflater();
		mReaderLayout = (FrameLayout) mParentActivity.findViewById(R.id.readerLandLayout);
		mPluginViewsContainer = (RelativeLayout) mParentActivity.findViewById(R.id.pluginViewsContainer);

		syncHelperEvolvedNotes = new SyncHelperEvolvedNotes();

		// Resets per-session state, so a second init starts with no adapter or popup and with
		// shared notes shown.
		mNoteIndexAdapter = null;
		mNotePopup = null;
		mSharedNotesVisible = true;
		mSelectableFrameLayout = null;
		
		// Inflated against the container for its layout params but not attached (false), then
		// added explicitly as a hidden 400x400 dp box centred in the container.
		mNotesIndex = (LinearLayout) mInflater.inflate(R.layout.activable_note_index_list, mPluginViewsContainer, false);
		mNotesIndex.setVisibility(View.GONE);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				(int) MondadoriHelpers.convertDpToPixel(400),
				(int) MondadoriHelpers.convertDpToPixel(400));
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		mPluginViewsContainer.addView(mNotesIndex, params);
		
		String currentIssueId = (String) SignalCenter.getInstance().sendSignal(this, 
				new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE,null));

		// For example, an issues path "/data/issues" and issue id "42" give "/data/issues/42/"
		// followed by the folder name from resources.
		mIssueEvolvedNotesImagesPath = MondadoriHelpers.getIssuesPath()
				+ "/" + currentIssueId + "/"
				+ parentActivity.getString(R.string.AFLIPIT_EVOLVEDNOTES_FOLDER);

		createSelectableLayout();
	}
	
	/**
	 * The overlay fills the reader layout and is added as its last child, so it is drawn over the
	 * web content. It starts inactive and stays so until SIGNAL_READER_ENABLE_EVOLVED_NOTES turns
	 * it on.
	 */
	private void createSelectableLayout() {
		mSelectableFrameLayout = new SelectableFrameLayout(mParentActivity);
		mSelectableFrameLayout.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, 
				FrameLayout.LayoutParams.MATCH_PARENT));
		mSelectableFrameLayout.setActive(false);
		mSelectableFrameLayout.setImageSelectedListener(this);
		mSelectableFrameLayout.setWebContent((WebView) mParentActivity.findViewById(R.id.readerWebContent));
		mSelectableFrameLayout.setSelectableView((FrameLayout) mParentActivity.findViewById(R.id.readerLandLayout));
		mReaderLayout.addView(mSelectableFrameLayout);
	}
	
	/**
	 * true shows, false hides and null toggles. For example, null while the index is GONE shows
	 * it; null while it is VISIBLE hides it. Showing first broadcasts CLOSE_ALL so other viewers
	 * close, then rebuilds the list.
	 */
	private void toggleIndexVisibility(Boolean visible){
		if(Boolean.TRUE.equals(visible) || ((visible == null) && (mNotesIndex.getVisibility() == View.GONE))){
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_VIEWER_CLOSE_ALL, null));
			populateIndex();
		} else {
			if(mNotesIndex != null) {
				mNotesIndex.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Hides the index, deactivates the overlay and tells other plugins that capture is off. It
	 * runs on foreign CLOSE_ALL signals and before every selected image is handled.
	 */
	private void disableEvolvedNoteCapture() {
		toggleIndexVisibility(false);
		mSelectableFrameLayout.setActive(false);
		SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_DISABLE_EVOLVED_NOTES, null));
	}
	
	/**
	 * Rebuilds the adapter on every opening, so each row reflects the database at that moment,
	 * then shows the index above its siblings.
	 */
	private void populateIndex() {
		String userId = MondadoriHelpers.getPreferenceString("userid");
		ListView lvNoteIndex = ((ListView) mNotesIndex.findViewById(R.id.notesIndexList));
		lvNoteIndex.setEmptyView(mNotesIndex.findViewById(R.id.emptyNotesListMessage));
		TextView noteIndexTitle = (TextView) mNotesIndex.findViewById(R.id.notesIndexTitle);
		noteIndexTitle.setText(MondadoriHelpers.getString(R.string.btn_evolvednote));
		ImageButton closeNotesIndexBtn = (ImageButton) mNotesIndex.findViewById(R.id.closeNotesIndexButton);
		closeNotesIndexBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleIndexVisibility(false);
			}
		});
		
		// changeCursor(null) closes the previous adapter's cursor before a new adapter and cursor
		// replace it.
		if (mNoteIndexAdapter != null)
			mNoteIndexAdapter.changeCursor(null);
		Cursor cursor = getIssueEvolvedNotes();
		mNoteIndexAdapter = new CursorAdapter(mParentActivity, cursor) {

			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				return mInflater.inflate(R.layout.activable_note_index_item, parent, false);
			}
			
			@Override
			public void bindView(View view, Context context, final Cursor cursor) {
				TextView title = (TextView) view.findViewById(R.id.noteItemTitle);
				TextView text = (TextView) view.findViewById(R.id.noteItemText);
				ImageView shareTypeIcon = (ImageView) view.findViewById(R.id.shareTypeIcon);
				ImageView image = (ImageView) view.findViewById(R.id.noteItemImage);
				TextView authorName = (TextView) view.findViewById(R.id.authorName);
				TextView authorNameLabel = (TextView) view.findViewById(R.id.authorNameLabel);
				// Each bound row reads a DBEvolvedNote from the cursor's current position. The
				// click listeners below capture this object and its authorship flag.
				final DBEvolvedNote evolvedNote = new DBEvolvedNote(cursor);
				final boolean userIsAuthor = DBEvolvedNoteService.getInstance().userIsAuthor(evolvedNote);
				title.setText(evolvedNote.title);
				text.setText(evolvedNote.text);

				// The author name and label are shown only for notes written by someone else.
				if(!userIsAuthor) {
					authorName.setText(evolvedNote.authorFriendlyName);
					authorName.setVisibility(View.VISIBLE);
					authorNameLabel.setVisibility(View.VISIBLE);
				} else {
					authorName.setVisibility(View.GONE);
					authorNameLabel.setVisibility(View.GONE);
				}

				// Unread notes get the gray-red background and read notes a transparent one.
				// Recycled rows are always reset one way or the other.
				if(evolvedNote.read) {
					view.setBackgroundColor(Color.TRANSPARENT);
				} else {
					view.setBackgroundColor(MondadoriHelpers.getContext().getResources().getColor(R.color.mondadori_gray_red));
				}

				// No icon resource for the share type means the icon is cleared, so a recycled row
				// does not keep a previous icon.
				Integer shareTypeResource = PISocialReading.getShareTypeListIconResId(evolvedNote.shareType, userIsAuthor);
				if(shareTypeResource != null) {
					shareTypeIcon.setImageResource(shareTypeResource);
				} else {
					shareTypeIcon.setImageDrawable(null);
				}

				// For another user's note, this path uses the current user's id from preferences
				// for the "shared_" subfolder. BitmapFactory.decodeFile returns null when the file
				// is missing or cannot be decoded, which clears the ImageView.
				if( evolvedNote.imagePath != null && !evolvedNote.imagePath.equals("")) {

					String imageFileFolder = new String(mIssueEvolvedNotesImagesPath + "/");
					if(!userIsAuthor) {
						imageFileFolder += "shared_"+userId+"/";
					}
					
					Log.i("MEBOOK", "loading image with path: " + imageFileFolder+evolvedNote.imagePath);

					Bitmap bitmap = BitmapFactory.decodeFile(imageFileFolder + evolvedNote.imagePath);
					image.setImageBitmap(bitmap);
				} else {
					image.setImageDrawable(null);
				}
				
				// The note id is kept in the tag because the click and long-click handlers read it
				// back as a Long.
				view.setTag(evolvedNote.id);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view_) {
						SignalCenter.getInstance().sendSignal(PIEvolvedNotes.this, 
								new Signal(R.string.SIGNAL_VIEWER_GOTOPAGE,""+(Integer.parseInt(evolvedNote.page)-1)));
						toggleIndexVisibility(false);
						mNotePopup = new EvolvedNoteAlertDialog(MondadoriHelpers.getContext(), null, null, (Long) view_.getTag());
						mNotePopup.show();
					}
				});

				// For a note by another user the long press returns false and is not consumed. For
				// the author's own note it opens an action mode whose single item deletes the
				// note.
				view.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(final View v) {
						if(!userIsAuthor) {
							return false;
						} else {
							mParentActivity.startActionMode(new ActionMode.Callback() {
								private static final int MENU_DELETE = Menu.FIRST+1;

								@Override
								public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
									// Returning false tells the framework the menu built in
									// onCreateActionMode needs no update.
									return false;
								}

								@Override
								public void onDestroyActionMode(ActionMode mode) {
								}

								@Override
								public boolean onCreateActionMode(ActionMode mode, Menu menu) {
									menu.add(0, MENU_DELETE, 0, R.string.btn_delete);
									return true;
								}

								@Override
								public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
									switch (item.getItemId()) {
									case MENU_DELETE:
										// Deletes through the same path as deleteEvolvedNote,
										// re-queries the adapter's cursor (closing the old one),
										// then ends the action mode before showing the toast.
										deleteEvolvedNote((Long) v.getTag());
										changeCursor(getIssueEvolvedNotes());
										mode.finish();
										Toast.makeText(mParentActivity, R.string.AFLIPIT_READER_EVOLVEDNOTE_DELETED, Toast.LENGTH_SHORT).show();
										return true;
									default: break;
									}
									return false;
								}
							});
							return true;
						}
					}
				});
			}
		};
		lvNoteIndex.setAdapter(mNoteIndexAdapter);
		mNotesIndex.setVisibility(View.VISIBLE);
		mNotesIndex.bringToFront();
	}

	@Override
	public void onImageSelected(Bitmap evolvedNoteBitmap, boolean leftPage) {
		disableEvolvedNoteCapture();

		if(evolvedNoteBitmap != null) {
			String evolvedNotePage = (String) SignalCenter.getInstance().sendSignal(null, 
					new Signal(R.string.SIGNAL_VIEWER_GET_CURRENTPAGE,null));

			// in landscape the right-hand page of the spread is the next page
			if (MondadoriHelpers.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// For example, a right-page selection while the viewer reports page "4" stores
				// page "5". When the viewer reports "1", the page stays "1" whichever side was
				// touched.
				if (!leftPage && !evolvedNotePage.equals("1")) {
					evolvedNotePage = String.valueOf(Integer.parseInt(evolvedNotePage) + 1);
				}
			}

			mNotePopup = new EvolvedNoteAlertDialog(MondadoriHelpers.getContext(), 
					evolvedNoteBitmap, evolvedNotePage, null);
			mNotePopup.show();
		}

	}

	/**
	 * Returns the id from setEvolvedNote. EvolvedNoteAlertDialog keeps that id as noteId, so later
	 * saves from the same dialog update the same row.
	 */
	public Long saveEvolvedNote(Long id, String title, String text, String page, Bitmap evolvedNoteBitmap){
		String currentIssueId = (String) SignalCenter.getInstance().sendSignal(this, 
				new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE,null));

		String imageFileName = null;
		
		if(evolvedNoteBitmap != null) {
			try {
				// For example, issue "42", user "7" and timestamp 1234 give "4271234.jpg". Because
				// the name is set before writing, a failed write still stores this name on the
				// note.
				imageFileName = currentIssueId +
						MondadoriHelpers.getPreferenceString("userid") +
						MondadoriHelpers.getTimestampMillis() + ".jpg";
				saveEvolvedNoteImage(evolvedNoteBitmap, mIssueEvolvedNotesImagesPath, imageFileName);
			} catch (Exception e) {
				Log.e("MEBOOK", e.getMessage(), e);
			}
		}

		String userId = null;
		
		// userId ends up "" when no login plugin answers, the stored user id when the login plugin
		// reports a connected user, and null when the user is not connected.
		if(SignalCenter.getInstance().sendSignal(null,  new Signal(R.string.SIGNAL_NEWSSTAND_PLUGIN_LOGIN_IS_ENABLE, null)) !=  null) {
			if((Boolean) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_USER_CONNECTED,null))) {
				userId = MondadoriHelpers.getPreferenceString("userid");
			}
		} else {
			userId = "";
		}

		DBEvolvedNote evolvedNote;
		if(id == null) {
			evolvedNote = null;
		} else {
			evolvedNote = DBEvolvedNoteService.getInstance().getEvolvedNote(id);
		}

		// An existing note in status "S" or "C" becomes "C", and any other status is kept
		// unchanged. A new or unknown id creates a fresh note in status "N".
		if(evolvedNote != null) {
			if("S".equals(evolvedNote.status) || "C".equals(evolvedNote.status)) {
				evolvedNote.status = "C";
			}
		} else {
			evolvedNote = new DBEvolvedNote();
			evolvedNote.status = "N";
		}

		// setEvolvedNote writes no null field on update, so a call without a bitmap or page keeps
		// the stored image path and page, and the nulled imageUploaded and idServer keep theirs.
		evolvedNote.idIssue = currentIssueId;
		evolvedNote.page = page;
		evolvedNote.title = title;
		evolvedNote.imagePath = imageFileName;
		evolvedNote.text = text;
		evolvedNote.userId = userId;
		evolvedNote.authorUserId = userId;
		evolvedNote.lastUpdate = MondadoriHelpers.getTimestampMillis();
		evolvedNote.imageUploaded = null;
		evolvedNote.idServer = null;

		return DBEvolvedNoteService.getInstance().setEvolvedNote(evolvedNote);
	}

	/**
	 * Applies the same three-way user id rule as saveEvolvedNote. The caller owns the returned
	 * cursor; when it is handed to the adapter, a later changeCursor closes it.
	 */
	public Cursor getIssueEvolvedNotes() {
		String idIssue = (String) SignalCenter.getInstance().sendSignal(null, 
				new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE,null));

		String userId = null;
		
		if(SignalCenter.getInstance().sendSignal(null,  new Signal(R.string.SIGNAL_NEWSSTAND_PLUGIN_LOGIN_IS_ENABLE, null)) !=  null) {
			if((Boolean) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_USER_CONNECTED,null))) {
				userId = MondadoriHelpers.getPreferenceString("userid");
			}
		} else {
			userId = "";
		}

		return DBEvolvedNoteService.getInstance().getEvolvedNotesByIssue(
				idIssue, userId, true, !mSharedNotesVisible);
	}
	
	/**
	 * Creates the folder tree when the path is not already a directory. An image file that already
	 * exists is left untouched, so a repeated name never overwrites stored pixels.
	 */
	public void saveEvolvedNoteImage(Bitmap bitmap, String evolvedNoteImagePath, String imageName) throws IOException {
		OutputStream fOut = null;
		File f = new File(evolvedNoteImagePath);
		
		if (!f.isDirectory()) {
			File evolvedNotesFolder = new File(evolvedNoteImagePath);
			evolvedNotesFolder.mkdirs();
		}
		
		File imageFile = new File(evolvedNoteImagePath, imageName);
		
		if (!imageFile.isFile()) {
			fOut = new FileOutputStream(imageFile);
			// Written as JPEG at quality 100. The stream is closed only after compress and flush
			// return, and a failure while closing is only logged.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.flush();
			if (fOut != null) {
				try {
					fOut.close();
				} catch (IOException e) {
					Log.e("MEBOOK", e.getMessage(), e);
				}
			}
		}
	}

	
	/**
	 * Comments and shares are removed for every note. A note still in status "N" loses its image
	 * file and its row; any other note is only marked "D" and keeps its file.
	 */
	public void deleteEvolvedNote(Long id) {
		DBEvolvedNote evolvedNote = DBEvolvedNoteService.getInstance().getEvolvedNote(id);
		DBEvolvedNoteCommentService.getInstance().deleteAllEvolvedNoteComments(evolvedNote);
		DBEvolvedNoteShareService.getInstance().deleteAllEvolvedNoteShares(evolvedNote);
		if (evolvedNote.status.equalsIgnoreCase("N")) {
			
			// The folder is rebuilt from the note's own issue id instead of
			// mIssueEvolvedNotesImagesPath, so this also reaches notes belonging to another issue.
			String evolvedNoteFolder = MondadoriHelpers.getIssuesPath()
					+ "/" + evolvedNote.idIssue
					+ "/" + mParentActivity.getString(R.string.AFLIPIT_EVOLVEDNOTES_FOLDER)
					+ "/";
			MondadoriHelpers.deleteFiles(evolvedNoteFolder+evolvedNote.imagePath);
			DBEvolvedNoteService.getInstance().deleteEvolvedNote(id);
		} else {
			DBEvolvedNoteService.getInstance().changeEvolvedNoteStatus(id, "D");
		}
	}
	
	/**
	 * Applies deleteEvolvedNote's "N"-versus-"D" rule to every note the query returns for this
	 * issue and user, after first clearing that user's shares for the issue.
	 */
	private void deleteAllEvolvedNotes(String idIssue) {
		String userId = MondadoriHelpers.getPreferenceString("userid");
		
		String evolvedNotesFolder = MondadoriHelpers.getIssuesPath()
				+ "/" + idIssue
				+ "/" + mParentActivity.getString(R.string.AFLIPIT_EVOLVEDNOTES_FOLDER)
				+ "/";
		
		DBEvolvedNoteShareService.getInstance().deleteAllIssueEvolvedNoteShares(idIssue, userId);		

		Cursor c = DBEvolvedNoteService.getInstance().getEvolvedNotesByIssue(idIssue, userId, true, true);
		try {
			// Rows are read by index through the DBEvolvedNote(cursor, position) constructor; the
			// finally block closes the cursor even if a delete throws.
			for (int i = 0; i < c.getCount(); i++) {
				DBEvolvedNote evolvedNote = new DBEvolvedNote(c, i);

				DBEvolvedNoteCommentService.getInstance().deleteAllEvolvedNoteComments(evolvedNote);

				if (evolvedNote.status.equalsIgnoreCase("N")) {
					MondadoriHelpers.deleteFiles(evolvedNotesFolder+evolvedNote.imagePath);
					DBEvolvedNoteService.getInstance().deleteEvolvedNote(evolvedNote.id);
				} else {
					DBEvolvedNoteService.getInstance().changeEvolvedNoteStatus(evolvedNote.id, "D");
				}
			}
		} finally {
			c.close();
		}
	}
	
	/**
	 * Removes the user's comments and shares for the issue, deletes selected image files and then
	 * all of the user's note rows, and finally asks the reader to redraw its placeholders.
	 */
	private void restoreAllEvolvedNotes(String idIssue) {
		String userId = MondadoriHelpers.getPreferenceString("userid");

		DBEvolvedNoteCommentService.getInstance().deleteAllIssueEvolvedNoteComments(idIssue, userId);
		DBEvolvedNoteShareService.getInstance().deleteAllIssueEvolvedNoteShares(idIssue, userId);	
		
		String evolvedNotesFolder = MondadoriHelpers.getIssuesPath()
				+ "/" + idIssue
				+ "/" + mParentActivity.getString(R.string.AFLIPIT_EVOLVEDNOTES_FOLDER)
				+ "/";
		
		String evolvedNotesSharedFolder = evolvedNotesFolder+"shared_"+userId+"/";
		
		Cursor c = DBEvolvedNoteService.getInstance().getEvolvedNotesByIssue(idIssue, userId, false, false);
		try {
			if(c.moveToFirst()) {
				do {
					DBEvolvedNote evolvedNote = new DBEvolvedNote(c);
					boolean userIsAuthor = DBEvolvedNoteService.getInstance().userIsAuthor(evolvedNote);

					// A file is kept only for the user's own note whose imageUploaded is "0" and
					// whose status is not "N". For example, an own note with "0" and status "S"
					// keeps its file; the same note with "1" loses it.
					if(!userIsAuthor || !"0".equals(evolvedNote.imageUploaded) || "N".equals(evolvedNote.status)) {
						Log.i("MEBOOK", "Deleting evolved note file: " + (userIsAuthor ? evolvedNotesFolder : evolvedNotesSharedFolder) + evolvedNote.imagePath);
						// Files of the user's own notes are looked up in the main notes folder,
						// and those of other users in "shared_<userId>".
						MondadoriHelpers.deleteFiles((userIsAuthor ? evolvedNotesFolder : evolvedNotesSharedFolder)+evolvedNote.imagePath);
					}
				} while(c.moveToNext());
			}
		} finally {
			c.close();
		}

		DBEvolvedNoteService.getInstance().deleteAllIssueEvolvedNotes(idIssue, userId);

		SignalCenter.getInstance().sendSignal(this, 
				new Signal(R.string.SIGNAL_READER_REFRESH_PLACEHOLDERS, null));		
	}
	
	/**
	 * Applies the same rule to a single note's comments: a comment in status "N" is deleted, and
	 * any other comment is marked "D".
	 */
	public void deleteEvolvedNoteComments(DBEvolvedNote dbEvolvedNote) {
		Cursor comments = DBEvolvedNoteCommentService.getInstance().getEvolvedNoteComments(dbEvolvedNote);
		try {
			for (int i = 0; i < comments.getCount(); i++) {
				DBEvolvedNoteComment evolvedNoteComment = new DBEvolvedNoteComment(comments, i);
				if (evolvedNoteComment.status.equalsIgnoreCase("N")) {
					DBEvolvedNoteCommentService.getInstance().deleteEvolvedNoteComment(evolvedNoteComment.id);
				} else {
					DBEvolvedNoteCommentService.getInstance().changeEvolvedNoteCommentStatus(evolvedNoteComment.id, "D");
				}
			}
		} finally {
			comments.close();
		}
	}
	
	/**
	 * Opens in one of two modes. With a null noteId it is a new, editable note built from the
	 * captured bitmap and page. Otherwise it loads the stored note read-only; for a non-author,
	 * saving and editing are hidden and opening marks the note read.
	 */
	public class EvolvedNoteAlertDialog extends AlertDialog {
		
		String evolvedNotePage = null;
		Long noteId = null;
		ImageButton saveBtn, closeBtn;
		ToggleButton editModeBtn, boldBtn, italicBtn, underlineBtn;
		ImageButton changeColorBtn, increaseTextBtn, decreaseTextBtn, insertLinkBtn, insertPageLinkBtn;
		RichEditText evolvedNoteText; 
		EditText title;
		ImageView evolvedNoteImage;
		Bitmap evolvedNoteCapturedBitmap = null;
		Boolean keyboardIsShow = false;
		Boolean keyboardStateChanged = false;
		
		DBEvolvedNote mEvolvedNote;
		boolean mUserIsAuthor;
		
		protected EvolvedNoteAlertDialog(Context ctx, Bitmap evolvedNoteCapturedBitmap, String evolvedNotePage, Long noteId) {
			super(ctx);

			this.setCanceledOnTouchOutside(false);
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			
			// mUserIsAuthor is true for a new note, because there is no stored note to compare
			// authorship against.
			mEvolvedNote = (noteId == null ? null : DBEvolvedNoteService.getInstance().getEvolvedNote(noteId));
			
			mUserIsAuthor = (noteId == null || DBEvolvedNoteService.getInstance().userIsAuthor(mEvolvedNote));

			this.evolvedNoteCapturedBitmap = evolvedNoteCapturedBitmap;
			this.evolvedNotePage = evolvedNotePage;
			this.noteId = noteId;
			
			View dialogLayout = mInflater.inflate(R.layout.evolved_note_dialog, null);
			setView(dialogLayout);
			// Together with setCanceledOnTouchOutside(false), this makes back presses and outside
			// touches unable to close the dialog. Only the close button, a successful save or a
			// page link closes it.
			setCancelable(false);

			saveBtn = (ImageButton) dialogLayout.findViewById(R.id.saveButton);
			closeBtn = (ImageButton) dialogLayout.findViewById(R.id.closeButton);
			editModeBtn = (ToggleButton) dialogLayout.findViewById(R.id.editModeButton);
			boldBtn = (ToggleButton) dialogLayout.findViewById(R.id.boldButton);
			italicBtn = (ToggleButton) dialogLayout.findViewById(R.id.italicButton);
			underlineBtn = (ToggleButton) dialogLayout.findViewById(R.id.underlineButton);
			changeColorBtn = (ImageButton) dialogLayout.findViewById(R.id.colorButton);
			increaseTextBtn = (ImageButton) dialogLayout.findViewById(R.id.increaseTextButton);
			decreaseTextBtn = (ImageButton) dialogLayout.findViewById(R.id.decreaseTextButton);
			insertLinkBtn = (ImageButton) dialogLayout.findViewById(R.id.linkButton);
			insertPageLinkBtn = (ImageButton) dialogLayout.findViewById(R.id.pageLinkButton);

			evolvedNoteImage = (ImageView) dialogLayout.findViewById(R.id.evolvedNoteImage);
			
			title = (EditText) dialogLayout.findViewById(R.id.evolvedNoteTitle);
			title.setEnabled(mUserIsAuthor);
			
			evolvedNoteText = (RichEditText) dialogLayout.findViewById(R.id.evolvedNoteText);
			evolvedNoteText.setImeOptions(EditorInfo.IME_ACTION_DONE);
			evolvedNoteText.setSingleLine(false);
			evolvedNoteText.setMinLines(10);

			evolvedNoteText.setBoldToggleButton(boldBtn);
			evolvedNoteText.setItalicsToggleButton(italicBtn);
			evolvedNoteText.setUnderlineToggleButton(underlineBtn);
			evolvedNoteText.setChangeColorButton(changeColorBtn);
			evolvedNoteText.setIncreaseFontSizeButton(increaseTextBtn);
			evolvedNoteText.setDecreaseFontSizeButton(decreaseTextBtn);
			evolvedNoteText.setInsertLinkButton(insertLinkBtn);
			evolvedNoteText.setInsertPageLinkButton(insertPageLinkBtn);

			evolvedNoteText.setPageClickListener(new RichEditText.OnPageLinkListener() {
				@Override
				public void onClick(int page) {
					// The dialog is dismissed before navigating. A link page with no mapping from
					// GET_REAL_PAGE_NUMBER (null reply) is sent to the viewer unchanged.
					dismiss();
					
					Integer realPageNumber = (Integer) SignalCenter.getInstance().sendSignal(null, 
							new Signal(R.string.SIGNAL_VIEWER_GET_REAL_PAGE_NUMBER, page));
					
					if(realPageNumber == null) {
						realPageNumber = page;
					}
					
					SignalCenter.getInstance().sendSignal(null, 
							new Signal(R.string.SIGNAL_VIEWER_GOTOPAGE, String.valueOf(realPageNumber)));
					
				}
			});

			if(mEvolvedNote != null) {
				title.setText(mEvolvedNote.title);
				evolvedNoteText.setTextHTML(mEvolvedNote.text);
				
				String imageFileFolder = new String(mIssueEvolvedNotesImagesPath + "/");
				if(!mUserIsAuthor) {
					// Here the shared subfolder is named after the note's userId, whereas the
					// index row builds it from the current user's id.
					imageFileFolder += "shared_"+mEvolvedNote.userId+"/";
					
					if(!mEvolvedNote.read) {
						DBEvolvedNoteService.getInstance().setNoteRead(mEvolvedNote.id);
					}
					
					editModeBtn.setVisibility(View.GONE);
					saveBtn.setVisibility(View.GONE);
				}
				
				Log.i("MEBOOK", "loading image with path: " + imageFileFolder+mEvolvedNote.imagePath);
				Bitmap bitmap = BitmapFactory.decodeFile(imageFileFolder+mEvolvedNote.imagePath);
				evolvedNoteImage.setImageBitmap(bitmap);
				// A stored note always opens read-only. For the author, editModeBtn switches
				// formatting on and off through setNoteEditableState.
				setNoteEditableState(false);
			} else {
				if(evolvedNoteCapturedBitmap != null) {
					evolvedNoteImage.setImageBitmap(evolvedNoteCapturedBitmap);
				}
				editModeBtn.setChecked(true);
				setNoteEditableState(true);
			}
			
			// The listeners read the mEvolvedNote field when clicked, not when created, so after
			// save() reloads it the share and comment dialogs receive the saved note.
			PISocialReading.setNoteShareAndCommentsButtons(dialogLayout, mEvolvedNote != null,
					mEvolvedNote != null ? mEvolvedNote.shareType : null, mUserIsAuthor,
					new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					new ShareDialogEvolvedNote(mParentActivity, mEvolvedNote).show();
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					new CommentsDialogEvolvedNote(mParentActivity, mEvolvedNote).show();
				}
			});
			
			saveBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog stays open when save() rejects the input, so the user can fix the
					// title.
					if(save()){
						dismiss();
					}
				}
			});

			closeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dismiss();
				}
			});
			
			editModeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					setNoteEditableState(((ToggleButton)view).isChecked());
				}
			});
			
			evolvedNoteImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final Dialog imageDialog = new Dialog(MondadoriHelpers.getContext());
					ImageView bigImage = new ImageView(MondadoriHelpers.getContext());
					LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
							LinearLayout.LayoutParams.MATCH_PARENT);
			        bigImage.setLayoutParams(lparams);
			        bigImage.setImageDrawable(((ImageView)view).getDrawable());
			        bigImage.setPadding(10, 10, 10, 10);
			        bigImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							imageDialog.dismiss();
						}
					});
			        // Android requires requestFeature before setContentView, which is why this
			        // call comes first.
			        imageDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			        imageDialog.setContentView(bigImage);
			        imageDialog.show();
				}
			});
		}
		
		/**
		 * A title that is blank after trim shows a warning and returns false. Otherwise the note
		 * is saved, noteId takes the returned id (a first save of a new note creates the row), and
		 * mEvolvedNote and any open index are refreshed.
		 */
		private boolean save(){
			boolean ret = true;

			if ("".equals(title.getText().toString().trim())) {
				MondadoriHelpers.showAlertDialog(
						(Activity) MondadoriHelpers.getContext(),
						MondadoriHelpers.getContext().getString(R.string.AFLIPIT_NEWSSTAND_ALERT_WARNING),
						MondadoriHelpers.getContext().getString(R.string.AFLIPIT_READER_NO_TITLE_INSERTED),
						1, new String[] { "Ok" }, new Object[] { null }, true);
				ret = false;
			} else {		
				noteId = PIEvolvedNotes.this.saveEvolvedNote(noteId, title.getText().toString(), evolvedNoteText.getTextHTML(),
						evolvedNotePage, evolvedNoteCapturedBitmap);
				mEvolvedNote = DBEvolvedNoteService.getInstance().getEvolvedNote(noteId);
				if(mNoteIndexAdapter != null){
					mNoteIndexAdapter.changeCursor(getIssueEvolvedNotes());
				}

				Toast.makeText(mParentActivity, R.string.AFLIPIT_READER_EVOLVEDNOTE_SAVED, Toast.LENGTH_SHORT).show();
			}

			return ret;
		}
		
		/**
		 * Switches the rich text field and every formatting button together. The title's enabled
		 * state is set only once, from authorship, and is not changed here.
		 */
		public void setNoteEditableState(boolean isEditable){
			evolvedNoteText.setEditableState(isEditable);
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
	
	public interface EvolvedNoteDialogListener {
		void onSaveButtonClick(DBEvolvedNote note);
	}
	
}
