/*
 * Lets readers place free text boxes on book pages, keep them in the local database, list them in
 * an index panel and pass them to sync. processSignals is the entry point, and the reader's init
 * signal must arrive first: initPlugin builds the inflater, typeface, border paint, sync helper
 * and hidden index panel that later handlers use. The overlay layer asks for views page by page
 * and gets PageTextOverlayView objects built from stored rows. Those views save themselves back
 * through savePageText when created and on every edit or style change. Positions and sizes are
 * stored as fractions of the page image size and turned back into pixels on load, and the current
 * issue and login state are fetched by signal each time they are needed.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils.TruncateAt;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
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

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.data.DBPageNote;
import it.galvenex.MondadoriEDU.data.DBPageNoteShare;
import it.galvenex.MondadoriEDU.data.DBPageNoteShareService;
import it.galvenex.MondadoriEDU.data.DBPageText;
import it.galvenex.MondadoriEDU.data.DBPageTextService;
import it.galvenex.MondadoriEDU.data.PageSettings;
import it.galvenex.MondadoriEDU.reader.OverlayLayout.OverlayLayoutStatus;
import it.galvenex.MondadoriEDU.reader.PIOverlayLayer.OverlayView;
import it.galvenex.MondadoriEDU.reader.PIOverlayLayer.OverlayViewsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Plugin for in-page text interactions.
 */

public class PIPageText extends PIBasePlugin {
	private LayoutInflater mInflater;
	private Activity mParentActivity;
	private LinearLayout mNotesIndex;
	/**
	 * Adapter of the index list; kept so that the next populateIndex can release its cursor before
	 * building a new one.
	 */
	private CursorAdapter mNoteIndexAdapter = null;
	private SyncHelperPageText syncHelperPageText;
	private RelativeLayout mPluginViewsContainer;
	/**
	 * Outline drawn around each text box outside VIEW status; its style, width and color are set
	 * in initPlugin.
	 */
	private Paint textBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Typeface typeface;
	/**
	 * Default color for new text boxes, set by SIGNAL_READER_SET_PAGE_TEXT_COLOR and read by the
	 * no-argument PageTextOverlayView constructor; it is used as an index into the PageTextColor
	 * presets, not as a color value.
	 */
	private int textColor = 0;
	
	/**
	 * Dispatches on the signal ID, handling one branch per call; only SIGNAL_LOCALDB_GET_PAGE_TEXT
	 * returns a value, and every other branch or unknown ID returns null.
	 */
	@Override
	public Object processSignals(IPlugin plugin, Signal message) {
		
		if (message.getID() == R.string.SIGNAL_READER_INIT_PLUGINS)
		{
			// Must run before the other signals here, since their handlers use the views and
			// helpers this sets up.
			initPlugin((Activity) message.getData());
		}
		else if (message.getID() == R.string.SIGNAL_VIEWER_CLOSE_ALL)
		{
			// Signals this plugin sent itself are ignored, because toggleIndexVisibility sends
			// CLOSE_ALL right before showing the index and would otherwise hide it again.
			if (plugin != this) toggleIndexVisibility(false);
		}
		else if (message.getID() == R.string.SIGNAL_READER_SET_PAGE_TEXT_INSERT_MODE) {
			// Hands the overlay layer a blank text box as the insert-mode template; it carries the
			// current default color index.
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_SET_OVERLAY_INSERT_MODE, new PageTextOverlayView()));
		}
		else if (message.getID() == R.string.SIGNAL_READER_SET_PAGE_TEXT_VIEW_MODE) {
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_SET_OVERLAY_VIEW_MODE, null));
		}
		else if (message.getID() == R.string.SIGNAL_READER_SET_PAGE_TEXT_DELEGATE_MODE) {
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_SET_OVERLAY_DELEGATE_MODE, null));
		}
		else if (message.getID() == R.string.SIGNAL_READER_TOGGLE_PAGE_TEXT_INDEX) {
			// The data may be TRUE to show the index, FALSE to hide it or null to flip its current
			// visibility.
			toggleIndexVisibility((Boolean)message.getData());
		}
		else if (message.getID() == R.string.SIGNAL_READER_SET_PAGE_TEXT_COLOR) {
			// Applies to text boxes created after this point; boxes already on the page keep their
			// color.
			textColor = (Integer)message.getData();
		}
		
		else if (message.getID() == R.string.SIGNAL_READER_GET_OVERLAY_VIEWS) {
			PIOverlayLayer.GetOverlayViewsParams overlayViewsParams = ((PIOverlayLayer.GetOverlayViewsParams)message.getData());
			// Appends this page's text boxes to the list carried by the request instead of
			// returning them; the return value stays null.
			overlayViewsParams.placeholders.addAll(loadPageTextViews(overlayViewsParams.page));
		}
		else if (message.getID() == R.string.SIGNAL_BACKEND_SYNCHRONIZE_ALL) {
			syncHelperPageText.sendPageTextToSync((ArrayList) message.getData());
		}
		else if (message.getID() == R.string.SIGNAL_LOCALDB_GET_PAGE_TEXT) {
			Integer id = (Integer) message.getData();
			return getPageText(id);
		}
		else if (message.getID() == R.string.SIGNAL_WEBVIEWER_REMOVE_LINEAR_HIGHLIGHTER) {
			// Hides the index when a highlighter is removed; the next branch does the same for the
			// shape highlighter.
			toggleIndexVisibility(false);
		}
		else if(message.getID() == R.string.SIGNAL_WEBVIEWER_REMOVE_SHAPE_HIGHLIGHTER) {
			toggleIndexVisibility(false);
		}
		else if (message.getID() == R.string.SIGNAL_LOCALDB_RESTORE_ALL_NOTES_FOR_ISSUE) {
			// Removes every page text of the issue for the current user, then asks the overlay
			// layer to reload so the removed boxes leave the page.
			DBPageTextService.getInstance().deleteAllIssuePageTexts((String)message.getData(),MondadoriHelpers.getPreferenceString("userid"));
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_REFRESH_OVERLAY_VIEWS, null));
		}
		else if (message.getID() == R.string.SIGNAL_LOCALDB_DELETE_ALL_NOTES_FOR_ISSUE) {
			String issueId = (String)message.getData();
			// Order matters: rows the service treats as unsynchronized are dropped first, then
			// every row left for the user in this issue is set to status D and kept, before the
			// overlay reloads.
			DBPageTextService.getInstance().deleteIssueUnsynchronizedPageTexts(issueId, MondadoriHelpers.getPreferenceString("userid"));
			DBPageTextService.getInstance().changeAllPageTextStatus(issueId, "D", MondadoriHelpers.getPreferenceString("userid"));
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_REFRESH_OVERLAY_VIEWS, null));
		}
		else if (message.getID() == R.string.SIGNAL_BACKEND_SYNCUPDATE) {
			Map<String, Object> syncUpdateMap = (Map<String, Object>)message.getData();
			// Only updates whose meta map names the feature inPageText, in any letter case, go to
			// the sync helper; others are ignored here.
			String feature = (String)((Map<String, Object>)syncUpdateMap.get("meta")).get("getFeature");
			if (feature.equalsIgnoreCase("inPageText"))	syncHelperPageText.receivePageTextSyncUpdate(syncUpdateMap);
		}
		else if (message.getID() == R.string.SIGNAL_AFTER_ISSUE_DELETION) {
			String idIssue = (String)message.getData();
			// Removes the issue's page texts with no user id filter, unlike the two note signals
			// above.
			DBPageTextService.getInstance().deleteAllIssuePageText(idIssue);
		}
		return null;
	}
	
	private void initPlugin(Activity hostActivity) {
		mParentActivity = hostActivity;
		mInflater = mParentActivity.getLayoutInflater();
		// Loaded once and shared by every text box view created later.
		typeface = Typeface.createFromAsset(MondadoriHelpers.getContext().getAssets(), "fonts/LinLibertine_R.ttf");
		mPluginViewsContainer = (RelativeLayout)mParentActivity.findViewById(R.id.pluginViewsContainer);
		syncHelperPageText = new SyncHelperPageText();
		
		textBorderPaint.setStyle(Paint.Style.STROKE);
		textBorderPaint.setStrokeWidth(1);
		textBorderPaint.setColor(mParentActivity.getResources().getColor(R.color.mondadori_dark_gray));
		
		// Notes index
		mNotesIndex = (LinearLayout) mInflater.inflate(R.layout.activable_note_index_list, mPluginViewsContainer, false);
		// Starts hidden; toggleIndexVisibility and populateIndex are what show it.
		mNotesIndex.setVisibility(View.GONE);
		
		// A fixed 400 by 400 dp panel centered in the plugin container; the pixel size comes from
		// the helper's dp conversion.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				(int)MondadoriHelpers.convertDpToPixel(400),
				(int)MondadoriHelpers.convertDpToPixel(400)
			);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		mPluginViewsContainer.addView(mNotesIndex, params);
	}
	
	/**
	 * Showing first broadcasts SIGNAL_VIEWER_CLOSE_ALL so other panels close, then populateIndex
	 * reloads the list and makes the panel visible; with null, a hidden index is shown and a
	 * visible one hidden.
	 */
	private void toggleIndexVisibility(Boolean forceState) {
		if (Boolean.TRUE.equals(forceState) || (forceState == null && mNotesIndex.getVisibility() == View.GONE))
		{
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_VIEWER_CLOSE_ALL, null));
			
			populateIndex();
		}
		else
		{	
			// mNotesIndex is null until initPlugin has run, so a hide request arriving earlier
			// does nothing.
			if (mNotesIndex != null)
				mNotesIndex.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds the index each time it opens: it reads all page texts of the current issue for the
	 * current user, shows one row per text with an excerpt and page thumbnail, and brings the
	 * panel to the front. The close button and row listeners are set again on every call.
	 */
	private void populateIndex() {
		final String currentIssueId = (String) SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));
		
		ListView lvNoteIndex = (ListView)mNotesIndex.findViewById(R.id.notesIndexList);
		
		View emptyView = mNotesIndex.findViewById(R.id.emptyNotesListMessage);
		// The list shows the empty message view whenever the cursor has no rows.
		lvNoteIndex.setEmptyView(emptyView);
		
		TextView noteIndexTitle = (TextView)mNotesIndex.findViewById(R.id.notesIndexTitle);
		noteIndexTitle.setText(MondadoriHelpers.getString(R.string.btn_pagetext_list));

		ImageButton closeNotesIndexBtn = (ImageButton)mNotesIndex.findViewById(R.id.closeNotesIndexButton);
		closeNotesIndexBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				toggleIndexVisibility(false);
			}
		});
		
		Cursor cursor = getIssuePageText(null);
		
		// changeCursor closes the previous adapter's cursor, so the old query is released before
		// the new adapter takes over.
		if (mNoteIndexAdapter != null)
			mNoteIndexAdapter.changeCursor(null);
		mNoteIndexAdapter = new CursorAdapter(mParentActivity, cursor) {
			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				return mInflater.inflate(R.layout.activable_note_index_item, parent, false);
			}
			
			@Override
			public void bindView(View view, Context context, final Cursor cursor) {
				TextView title = (TextView) view.findViewById(R.id.noteItemTitle);
				ImageView image = (ImageView) view.findViewById(R.id.noteItemImage);
				
				// The text column holds HTML; it is turned into plain text and cut to four lines
				// with an ellipsis for the excerpt.
				final String htmlTitle = cursor.getString(cursor.getColumnIndexOrThrow("text"));
				title.setText(Html.fromHtml(htmlTitle).toString());
				title.setEllipsize(TruncateAt.END);
				title.setLines(4);
				final String notePage = cursor.getString(cursor.getColumnIndexOrThrow("page"));
				// The page number is zero-padded to three digits, so page 7 maps to
				// smaller/007.jpg in the issue folder; a page value that is not a number makes
				// Integer.parseInt throw.
				String thumbPath = MondadoriHelpers.getIssuesPath() + "/" + currentIssueId + "/smaller/" + String.format("%03d", Integer.parseInt(notePage)) + ".jpg";
				
				if ( thumbPath == null || thumbPath.equals(""))
				{
				}
				else {
					image.setImageURI(Uri.parse(thumbPath));
				}
				
				// The row id is stored on the view because list rows are reused; the long-press
				// delete reads it back from this tag.
				view.setTag(cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID)));
				
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						// The viewer gets the stored page minus one, as a string: a text on page
						// 12 sends "11".
						SignalCenter.getInstance().sendSignal(PIPageText.this, new Signal(R.string.SIGNAL_VIEWER_GOTOPAGE, "" + (Integer.parseInt(notePage)-1) ));
						
						toggleIndexVisibility(false);
						return;
					}
				});			
				
				view.setOnLongClickListener(new OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v) {
						// A long press opens an action bar with a single Delete item for this row.
						mParentActivity.startActionMode(new ActionMode.Callback() {
							private final static int MENU_DELETE = 2;
							
							@Override
							public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
								// false tells the framework the menu was not changed here.
								return false;
							}
							
							@Override
							public void onDestroyActionMode(ActionMode arg0) {
							}
							
							@Override
							public boolean onCreateActionMode(ActionMode mode, Menu menu) {
								menu.add(0, MENU_DELETE, 0, R.string.btn_delete);
								return true;
							}
							
							@Override
							public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
								switch (item.getItemId())
								{
									case MENU_DELETE:
										// Deletes by the id in the long-pressed view's tag, then
										// swaps in a fresh cursor so the row leaves the list;
										// changeCursor also closes the old cursor.
										deletePageText((Integer)v.getTag());
										changeCursor(getIssuePageText(null));
										mode.finish();
										
										Toast.makeText(mParentActivity, R.string.AFLIPIT_READER_PAGETEXT_DELETED, Toast.LENGTH_SHORT).show();
										return true;
								}
								return false;
							}
						});
						return true;
					}
				});
			}};
		lvNoteIndex.setAdapter(mNoteIndexAdapter);
		mNotesIndex.setVisibility(View.VISIBLE);
		mNotesIndex.bringToFront();
	}
	
	/**
	 * Builds one overlay view for each stored text on the given page, turning the stored fractions
	 * back into pixels: each value goes through the dp-to-pixel conversion and is multiplied by
	 * the image width for x values or the height for y values. With a page image 800 wide and a
	 * density factor of 2, a stored x of 0.25 becomes 0.5 and then 400 pixels. The cursor is
	 * closed before returning.
	 */
	private List<PageTextOverlayView> loadPageTextViews(int page) {
		List<PageTextOverlayView> pageTextPlaceholders = new ArrayList<PageTextOverlayView>();

		String currentIssueId = (String) SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));
		// Index 0 of the image size scales x values and index 1 scales y values, both here and in
		// savePageText.
		int [] imgsize = PageSettings.getImageSize(MondadoriHelpers.getIssuesPath() + "/" + currentIssueId);

		Cursor cursor = getIssuePageText(page);
		for (int pos = 0; pos < cursor.getCount(); pos++)
		{
			// Reads row pos into a new object; the pixel values below replace its fields only in
			// memory.
			DBPageText dbPageText = new DBPageText(cursor, pos);
			
			dbPageText.position_x = MondadoriHelpers.convertDpToPixelWithDouble(dbPageText.position_x) * imgsize[0];
			dbPageText.position_y = MondadoriHelpers.convertDpToPixelWithDouble(dbPageText.position_y) * imgsize[1];
			dbPageText.size_x = MondadoriHelpers.convertDpToPixelWithDouble(dbPageText.size_x) * imgsize[0];
			dbPageText.size_y = MondadoriHelpers.convertDpToPixelWithDouble(dbPageText.size_y) * imgsize[1];
			
			pageTextPlaceholders.add(new PageTextOverlayView(dbPageText));
		}		
	    cursor.close();
		
		return pageTextPlaceholders;
	}
	
	
	/**
	 * Save a single page text, with position and size normalized to the page image.
	 */
	public void savePageText(DBPageText pageText) {
		String currentIssueId = (String) SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));
		// userId ends up empty when no login feature answers, the stored user id when a user is
		// connected, and null when login exists but no user is connected.
		String userId = null;
		
		Object login = SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_PLUGIN_LOGIN_IS_ENABLE, null));
		if (login != null)
		{
			Boolean userConnected = (Boolean) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_USER_CONNECTED, null));
			if (userConnected)
				userId = MondadoriHelpers.getPreferenceString("userid");
		}
		else
			userId = "";
		
		// A text already in the database with status S or C becomes C; new texts and any other
		// status become N. For example, a saved text in status S that is edited is written back as
		// C.
		if (pageText.id != null && ("S".equals(pageText.status) || "C".equals(pageText.status)))
			pageText.status = "C";
		else
			pageText.status = "N";
		
		pageText.idIssue = currentIssueId;
		pageText.userId = userId;
		// Each save stamps the current time as the last update.
		pageText.lastUpdate = MondadoriHelpers.getTimestampMillis();
		
		int [] imgsize = PageSettings.getImageSize(MondadoriHelpers.getIssuesPath() + "/" + currentIssueId);

		// Pixels go through the pixel-to-dp conversion and are divided by the image width or
		// height: with a density factor of 2 and a width of 800, x = 400 becomes 200 and then
		// 0.25. The fields of pageText keep their pixel values; only the database gets the
		// fractions.
		Double posX = 	MondadoriHelpers.convertPixelsToDpWithDouble(pageText.position_x)/imgsize[0];
		Double posY = 	MondadoriHelpers.convertPixelsToDpWithDouble(pageText.position_y)/imgsize[1];
		Double sizeX = 	MondadoriHelpers.convertPixelsToDpWithDouble(pageText.size_x)/imgsize[0];
		Double sizeY = 	MondadoriHelpers.convertPixelsToDpWithDouble(pageText.size_y)/imgsize[1];
		
		Long rowId = DBPageTextService.getInstance().setPageText(pageText, posX, posY, sizeX, sizeY);
		
		// The returned row id is written back so later saves of the same object carry it.
		pageText.id = rowId.intValue();
	}
	
	/**
	 * Get a PageText specified by id.
	 */
	public DBPageText getPageText(Integer id) {
		return DBPageTextService.getInstance().getPageText(id);
	}
	
	/**
	 * Get the PageText saved for the current Issue on the given page, or all of them if the page number is null.
	 */
	public Cursor getIssuePageText(Integer page) {
		// The current issue and login state are asked for on every call; a null or false reply
		// about the connected user leaves userId null for the query. The caller gets an open
		// cursor and has to close it, as loadPageTextViews does.
		String idIssue = (String)SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));
		String userId = null;
		
		Boolean userConnected = (Boolean) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_USER_CONNECTED, null));
		if (Boolean.TRUE.equals(userConnected))
			userId = MondadoriHelpers.getPreferenceString("userid");
		
		return page == null ? DBPageTextService.getInstance().getAllPageTextByIssue(idIssue, userId) : DBPageTextService.getInstance().getPageTextByIssue(idIssue, userId, page);
	}
	
	/**
	 * Delete a PageText specified by id.
	 */
	public void deletePageText(int noteId) {
		// A text with status "S" or "C" (any case) is only marked "D". Every other text is removed
		// from the database at once.
		String status = getPageText(noteId).status;
		if (status.equalsIgnoreCase("S") || status.equalsIgnoreCase("C"))
			DBPageTextService.getInstance().changePageTextStatus(noteId, "D");
		else
			DBPageTextService.getInstance().deletePageText(noteId);

		// Makes the overlay layer reload the page so the deleted box is removed.
		SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_REFRESH_OVERLAY_VIEWS, null));
	}	
	
	
	/**
	 * Records a new share of a page note with the given recipient, as a row with status N whose
	 * creation and last-update times are the same instant. The user id follows the same three
	 * cases as in savePageText.
	 */
	public void savePageNoteShare(String sharedWith, DBPageNote dbPageText) {
		String userId = null;
		
		Object login = SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_PLUGIN_LOGIN_IS_ENABLE, null));
		if (login != null)
		{
			Boolean userConnected = (Boolean) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_USER_CONNECTED, null));
			if (userConnected)
				userId = MondadoriHelpers.getPreferenceString("userid");
		}
		else
			userId = "";
		
		DBPageNoteShare newShare = new DBPageNoteShare();
		
		// Both the local id of the note, turned into a string, and its server id are copied to the
		// share.
		newShare.pageNoteId = String.valueOf(dbPageText.id);
		newShare.pageNoteIdServer = dbPageText.idServer;
		newShare.sharedWith = sharedWith;
		newShare.userid = userId;
		newShare.status = "N";
		
		newShare.creationtime = MondadoriHelpers.getTimestampMillis();
		newShare.lastUpdate = newShare.creationtime;
		
		DBPageNoteShareService.getInstance().setPageNoteShare(newShare);
		
		Log.d("MEBOOK","Inserito share page note con : " + sharedWith);
		return;
	}
	
	/**
	 * Returns the open cursor from the share service; the caller owns it and must close it.
	 */
	public Cursor getPageNoteShares(DBPageNote pageNote) {
		
		Cursor c = DBPageNoteShareService.getInstance().getPageNoteShares(pageNote);
		
		Log.d("MEBOOK", "getPageNoteShares for note " + pageNote.id + " returned " + c.getCount() + "shares");
		return c;
	}

	/*
	 * Pagetext view inside overlay layer
	 */
	public class PageTextOverlayView implements OverlayView, Cloneable {
		/**
		 * Editor widget for the text, created on the first getView call; setViewBounds, onTap and
		 * the action handlers use it, so getView has to come first.
		 */
		private EditText _view;
		private OverlayViewsMode _mode = OverlayViewsMode.VIEW;
		private RectF bounds = new RectF();
		/**
		 * Zoom factor from the overlay layer that multiplies the font size and line spacing
		 * presets; it is 0 until setViewBounds first runs.
		 */
		private float _scaleFactor;
		/**
		 * The row this view edits; while the view is on screen, its position and size fields are
		 * in pixels.
		 */
		private DBPageText _pageText;
		
		/**
		 * Gives the row a creation time when it has none, so a blank text gets its time when the
		 * view is built.
		 */
		public PageTextOverlayView(DBPageText pageText) {
			_pageText = pageText;
			if (_pageText.creationtime == null || "".equals(_pageText.creationtime))
				_pageText.creationtime = MondadoriHelpers.getTimestampMillis();
		}
		
		/**
		 * Blank text box used as the insert-mode template: first font size preset, the plugin's
		 * current default color index and empty text.
		 */
		public PageTextOverlayView() {
			this(new DBPageText());
			_pageText.fontSize = 0;
			_pageText.textColor = textColor;
			_pageText.text = "";
		}

		@Override
		public boolean onTap() {
			// A tap puts the box in EDIT mode, switches the overlay layer to delegate mode and
			// focuses the editor so typing goes into it.
			setMode(OverlayViewsMode.EDIT);
			SignalCenter.getInstance().sendSignal(PIPageText.this, new Signal(R.string.SIGNAL_READER_SET_OVERLAY_DELEGATE_MODE, null));
			
			_view.requestFocus();
			
			return true;
		}

		@Override
		public void onLongPress() {}

		@Override
		public void setViewBounds(RectF viewBounds, float scaleFactor) {
			// Places the editor in its FrameLayout parent, using left and top as margins and the
			// width and height truncated to ints. For a preset size of 16 at scale 1.5 the text
			// size becomes 24, in scaled pixels, the default unit of setTextSize.
			bounds = viewBounds;
			_scaleFactor = scaleFactor;
			
			FrameLayout.LayoutParams lp;
			lp = new FrameLayout.LayoutParams(
					(int)bounds.width(),
					(int)bounds.height()
				);
			lp.setMargins(
					(int)bounds.left,
					(int)bounds.top,
					0,
					0
				);
			
			_view.setLayoutParams(lp);
			int pad = 0;
			
			_view.setPadding(pad, pad, pad, pad);
			_view.setTextSize(PageTextFontSize.get(_pageText.fontSize).fontSize * _scaleFactor);
			// Line spacing is an amount added to each line with multiplier 1, so only the added
			// part grows with the zoom.
			_view.setLineSpacing(PageTextLineHeight.get(_pageText.lineHeight).lineHeight * _scaleFactor, 1);
		}		

		/**
		 * Returns a new blank box, not a copy of this one: default color index, first font size
		 * and empty text.
		 */
		@Override
		public OverlayView clone() throws CloneNotSupportedException {
			return new PageTextOverlayView();
		}
		
		/**
		 * Both onCreate and onChange save through savePageText, which writes the row and stores
		 * the returned id in _pageText.
		 */
		@Override
		public void onCreate() {
			PIPageText.this.savePageText(_pageText);
		}
		
		@Override
		public void onChange() {
			PIPageText.this.savePageText(_pageText);
		}

		@Override
		public void setPage(int page) {
			_pageText.page = page;
		}

		@Override
		public int getPage() {
			return _pageText.page;
		}

		/**
		 * Values set here are pixel coordinates; savePageText converts them to fractions only for
		 * storage.
		 */
		@Override
		public void setPosition(double x, double y) {
			_pageText.position_x = x;
			_pageText.position_y = y;
		}

		@Override
		public double getPositionX() {
			return _pageText.position_x;
		}

		@Override
		public double getPositionY() {
			return _pageText.position_y;
		}

		@Override
		public OverlayViewsMode getMode() {
			return _mode;
		}

		@Override
		public void setMode(OverlayViewsMode mode) {
			_mode = mode;
		}

		@Override
		public void setSize(double x, double y) {
			_pageText.size_x = x;
			_pageText.size_y = y;
		}

		@Override
		public double getSizeX() {
			return _pageText.size_x;
		}

		@Override
		public double getSizeY() {
			return _pageText.size_y;
		}

		@Override
		public RectF getViewBounds() {
			return bounds;
		}

		/**
		 * Builds the editor once and returns the same one on later calls. The stored HTML is shown
		 * as styled text, and every edit converts the content back to HTML and saves it, so each
		 * change writes to the database.
		 */
		@Override
		public View getView(Context ctx, ViewGroup parentView) {
			if (_view == null)
			{
				LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				_view = (EditText) inflater.inflate(R.layout.overlay_view_pagetext, parentView, false);
				_view.setText(Html.fromHtml(_pageText.text));
				
				// Before setViewBounds has run, _scaleFactor is 0 and these sizes are 0;
				// setViewBounds sets them again with the real scale.
				_view.setTextSize(PageTextFontSize.get(_pageText.fontSize).fontSize * _scaleFactor);
				_view.setLineSpacing(PageTextLineHeight.get(_pageText.lineHeight).lineHeight * _scaleFactor, 1);
				_view.setTextColor(PageTextColor.get(_pageText.textColor).color);
				_view.setTypeface(typeface);
				
				_view.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}

					@Override
					public void beforeTextChanged(CharSequence s, int start,int count, int after) {}

					@Override
					public void afterTextChanged(Editable s) {
						// Composing text from the input method is cleared before the content is
						// converted to HTML.
						_view.clearComposingText();
						_pageText.text = Html.toHtml(s);
						onChange();
					}
				});
			}
			return _view;
		}

		/**
		 * The action index picks the tool: 0 cycles the color preset, 1 deletes the text, 2 cycles
		 * the font size, 3 enters RESIZE mode and 4 cycles the line height. Each cycling change is
		 * applied to the editor at once and then saved through onChange; any other index does
		 * nothing.
		 */
		@Override
		public void onActionPerformed(int actionIndex, OverlayLayoutStatus layoutStatus) {
			switch (actionIndex)
			{
				// actionIndex 0 is for color selector
				case 0:
					_pageText.textColor = PageTextColor.nextIndex(_pageText.textColor);
					_view.setTextColor(PageTextColor.get(_pageText.textColor).color);
					onChange();
					break;
				case 1:
					PIPageText.this.deletePageText(_pageText.id);
					SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_READER_REFRESH_OVERLAY_VIEWS, null));
					break;
				case 2:
					_pageText.fontSize = PageTextFontSize.nextIndex(_pageText.fontSize);
					_view.setTextSize(PageTextFontSize.get(_pageText.fontSize).fontSize * _scaleFactor);
					onChange();
					break;
				case 3:
					setMode(OverlayViewsMode.RESIZE);
					break;
				case 4:
					_pageText.lineHeight = PageTextLineHeight.nextIndex(_pageText.lineHeight);
					_view.setLineSpacing(PageTextLineHeight.get(_pageText.lineHeight).lineHeight * _scaleFactor, 1);
					onChange();
					break;
			}
		}
		
		/**
		 * Supplies the icon for each action index, matching onActionPerformed; the color, size and
		 * line-height icons show the current preset. In VIEW status, and for indexes outside 0 to
		 * 4, it returns null.
		 */
		@Override
		public Drawable getActionDrawable(int actionIndex, OverlayLayoutStatus layoutStatus) {
			if (layoutStatus == OverlayLayoutStatus.VIEW)
				return null;
			
			Drawable d = null;
			
			switch (actionIndex)
			{
				case 0:
					d = MondadoriHelpers.getContext().getResources().getDrawable(PageTextColor.get(_pageText.textColor).drawableId);
					break;
				case 1:
					d = MondadoriHelpers.getContext().getResources().getDrawable(R.drawable.btn_hl_delete);
					break;
				case 2:
					d = MondadoriHelpers.getContext().getResources().getDrawable(PageTextFontSize.get(_pageText.fontSize).drawableId);
					break;
				case 3:
					d = MondadoriHelpers.getContext().getResources().getDrawable(R.drawable.btn_hl_move);
					break;
				case 4:
					d = MondadoriHelpers.getContext().getResources().getDrawable(PageTextLineHeight.get(_pageText.lineHeight).drawableId);
					break;
			}

			return d;
		}

		/**
		 * The border is drawn only outside VIEW status, using the shared paint set up in
		 * initPlugin.
		 */
		@Override
		public Paint getViewBorderPaint(OverlayLayoutStatus layoutStatus) {
			return layoutStatus == OverlayLayoutStatus.VIEW ? null : textBorderPaint;
		}
	}
}
