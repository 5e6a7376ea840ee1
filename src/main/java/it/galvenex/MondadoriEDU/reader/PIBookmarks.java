/*
 * Shows bookmark ribbons over the reader's pages, stores bookmark toggles, lists an issue's
 * bookmarks in a panel, and trades bookmark changes with a backend sync. Every entry point is
 * processSignals, which branches on the signal ID. Page-change and UI-visibility signals rebuild
 * the ribbon views. Touching a ribbon sends set or remove signals, and SignalCenter routes them to
 * DBBookmarkService. The handlers share lastPageLoad, the two ribbon views and enableTouch.
 * SIGNAL_READER_INIT_PLUGINS has to arrive first, because it sets up the container and the list
 * panel that the later branches use.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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
import it.galvenex.MondadoriEDU.data.DBBookmark;
import it.galvenex.MondadoriEDU.data.DBBookmarkService;
import it.galvenex.MondadoriEDU.data.DBIssue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PIBookmarks extends PIBasePlugin{

	/**
	 * Sent as "version" in the meta map of the outgoing bookmark sync payload.
	 */
	public static final int SYNC_VERSION = 1;

	private LayoutInflater mInflater; 
	private LinearLayout mNotesIndex;
	private Activity parentActivity;
	/**
	 * The ribbon view currently on the right. It is replaced each time addRightBookmarkView runs,
	 * so it only refers to the latest one.
	 */
	private View bookmarkViewR;
	private View bookmarkViewL;
	/**
	 * Last page number received with SIGNAL_VIEWER_UPDATE_CURRENTPAGE. It is kept even while the
	 * ribbons are hidden, so they can be redrawn when the system UI returns or bookmarks are
	 * refreshed.
	 */
	private int lastPageLoad;
	private RelativeLayout mPluginViewsContainer;
	/**
	 * False while a linear or shape highlighter is active, so ribbon touches are ignored.
	 */
	private boolean enableTouch;
	
	/**
	 * Acts only on ACTION_UP, but returns true for every action while enabled, so the ribbon
	 * consumes the whole gesture. The on/off state is the "true"/"false" string under
	 * TAG_BOOKMARK_IS_ENABLE. The page is the Integer in the default tag. Both are set in
	 * addRightBookmarkView and addLeftBookmarkView.
	 */
	public View.OnTouchListener bookmarksTouchListener = new View.OnTouchListener(){

		public boolean onTouch(View v, MotionEvent event) {
			// Returning false lets the touch pass through to the views beneath while highlighting.
			if (! enableTouch)
				return false;
			if(event.getAction() == MotionEvent.ACTION_UP)
			{
				if(((String) v.getTag(R.string.TAG_BOOKMARK_IS_ENABLE)).equalsIgnoreCase("true"))
				{
					// The drawable and tag are flipped before the database write, so the next tap
					// reads the new state.
					v.setBackgroundResource(R.drawable.btn_bookmark_off);
					v.setTag(R.string.TAG_BOOKMARK_IS_ENABLE, "false");
					removeBookmarkWithPage((Integer) v.getTag());
				}else{
					v.setBackgroundResource(R.drawable.btn_bookmark_on);
					v.setTag(R.string.TAG_BOOKMARK_IS_ENABLE, "true");
					addBookmarkWithPage((Integer) v.getTag());
				}
			}
			return true;
		}
	}; 
	
	private void initPlugin(Activity parentActivity)
	{
		// Kept for building the list adapter and for starting action mode on long press.
		this.parentActivity = parentActivity;
		enableTouch = true;
		mInflater = parentActivity.getLayoutInflater();
		
		mPluginViewsContainer = (RelativeLayout) parentActivity.findViewById(R.id.pluginViewsContainer);

		// Inflated with attachToRoot false, so the panel is added below with its own centered
		// 400x400 dp parameters and starts hidden.
		mNotesIndex = (LinearLayout)mInflater.inflate(R.layout.activable_note_index_list, mPluginViewsContainer, false);
		mNotesIndex.setVisibility(View.GONE);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) MondadoriHelpers.convertDpToPixel(400), (int) MondadoriHelpers.convertDpToPixel(400));
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		mPluginViewsContainer.addView(mNotesIndex,params);
	}
	
	@Override
	public Object processSignals(IPlugin sender, Signal message) {
		// Query branches return the DBBookmarkService result. Most other branches fall through to
		// return null.
		if(message.getID() == R.string.SIGNAL_READER_INIT_PLUGINS)
		{
			initPlugin((Activity) message.getData());
		}else if(message.getID() == R.string.SIGNAL_VIEWER_UPDATE_CURRENTPAGE)
		{
			removeBookMarkView();
			// The page arrives as a String and is parsed here. Ribbons are redrawn only when the
			// system UI visibility query answers true.
			int currPage = Integer.parseInt((String) message.getData());
			lastPageLoad = currPage;
			Boolean sysComp = (Boolean) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_SYSTEM_UI_GET_VISIBILITY_ENABLE,null));
			if(sysComp)
			{
				addBookMarkViewAtPage(currPage);
			}
		}else if( message.getID() == R.string.SIGNAL_VIEWER_TOGGLE_BOOKMARK_LIST)
		{
			// The state is read first because the SIGNAL_VIEWER_CLOSE_ALL branch below hides
			// mNotesIndex if that signal reaches this plugin.
			boolean wasHidden = mNotesIndex.getVisibility() == View.GONE;
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_VIEWER_CLOSE_ALL,null));
			if (wasHidden) {
				// Page interaction is disabled while the list is open. It is re-enabled on close,
				// either here or by the panel's close button.
				SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_VIEWER_ENABLE_READER, "false")); 
				populateIndex();
				mNotesIndex.setVisibility(View.VISIBLE);
				mNotesIndex.bringToFront();
			}else{
				mNotesIndex.setVisibility(View.GONE);
				SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_VIEWER_ENABLE_READER, "true"));
			}
			return null;
		}else if(message.getID() == R.string.SIGNAL_VIEWER_CLOSE_ALL)
		{
			// The guard covers a close-all signal that arrives before initPlugin has created the
			// panel.
			if (mNotesIndex != null)
				mNotesIndex.setVisibility(View.GONE);
		}else if(message.getID() == R.string.SIGNAL_SYSTEM_UI_IS_HIDE)
		{
			removeBookMarkView();
		}else if(message.getID() == R.string.SIGNAL_SYSTEM_UI_IS_VISIBLE)
		{
			addBookMarkViewAtPage(lastPageLoad);
		}else if(message.getID() == R.string.SIGNAL_GENERIC_DEVICE_CONFIG_CHANGE)
		{
			
		}else if( message.getID() == R.string.SIGNAL_READER_ENABLE_LINEAR_HIGHLIGHTER)
		{
			enableTouch = false;
		}else if( message.getID() == R.string.SIGNAL_READER_DISABLE_LINEAR_HIGHLIGHTER)
		{
			enableTouch = true;
		}else if( message.getID() == R.string.SIGNAL_READER_ENABLE_SHAPE_HIGHLIGHTER)
		{
			enableTouch = false;
		}else if( message.getID() == R.string.SIGNAL_READER_DISABLE_SHAPE_HIGHLIGHTER)
		{
			enableTouch = true;
		}
		else if(message.getID() == R.string.SIGNAL_LOCALDB_REFRESH_BOOKMARKS)
		{
			// Redraws the ribbons at lastPageLoad so their on/off state matches the database after
			// a change.
			Boolean sysComp = (Boolean) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_SYSTEM_UI_GET_VISIBILITY_ENABLE,null));
			if(sysComp)
			{
				addBookMarkViewAtPage(lastPageLoad);
			}
		}else if(message.getID() == R.string.SIGNAL_LOCALDB_GET_BOOKMARK){
			// Data layouts: GET and REMOVE take [issue, page], and SET takes [issue, title, page].
			// These match the arrays built in addBookmarkWithPage, removeBookmarkWithPage and
			// checkBookmarkIsInPage.
			String[] par = (String[])message.getData();
			return DBBookmarkService.getInstance().getBookmark(par[0], par[1]);
		}else if(message.getID() == R.string.SIGNAL_LOCALDB_SET_BOOKMARK){
			String[] par = (String[])message.getData();
			DBBookmarkService.getInstance().setBookmark(par[0], par[1],par[2]);
		}else if(message.getID() == R.string.SIGNAL_LOCALDB_REMOVE_BOOKMARK){
			String[] par = (String[])message.getData();
			DBBookmarkService.getInstance().removeBookmark(par[0], par[1]);
		}
		else if(message.getID() == R.string.SIGNAL_LOCALDB_GET_BOOKMARKS){
			
			return DBBookmarkService.getInstance().getBookmarks((String)message.getData());
		}
		else if(message.getID() == R.string.SIGNAL_LOCALDB_GET_ALL_BOOKMARKS){
			
			return DBBookmarkService.getInstance().getAllBookmarks();
		}
		
		else if(message.getID() == R.string.SIGNAL_LOCALDB_GET_SYNC_BOOKMARK){
			
			return DBBookmarkService.getInstance().getSyncBookmark((String)message.getData());
		}
		else if(message.getID() == R.string.SIGNAL_LOCALDB_DELETE_ALL_BOOKMARKS_FORISSUE){
		
			String idIssue = (String) message.getData();
			// Scoped to the user id stored in preferences.
			DBBookmarkService.getInstance().deleteAllIssueBookmarks(idIssue, MondadoriHelpers.getPreferenceString("userid"));
		}
		else if(message.getID() == R.string.SIGNAL_LOCALDB_DELETE_BOOKMARKS){
			DBBookmarkService.getInstance().deleteBookmarks((String)message.getData());
		} else if (message.getID()== R.string.SIGNAL_LOCALDB_RESTORE_ALL_NOTES_FOR_ISSUE) {
			// Deletes the user's bookmarks for the issue, then refreshes the ribbons so they show
			// the cleared state.
			DBBookmarkService.getInstance().deleteAllIssueBookmarks((String)message.getData(),MondadoriHelpers.getPreferenceString("userid"));
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_LOCALDB_REFRESH_BOOKMARKS,null));
		} else if (message.getID()== R.string.SIGNAL_LOCALDB_DELETE_ALL_NOTES_FOR_ISSUE) {
			String issueId = (String)message.getData();
			// Unsynchronized bookmarks are deleted outright. The rest are marked "D", so the next
			// SIGNAL_BACKEND_SYNCHRONIZE_ALL reports them with set "0".
			DBBookmarkService.getInstance().deleteIssueUnsynchronizedBookmarks(issueId,MondadoriHelpers.getPreferenceString("userid"));
			DBBookmarkService.getInstance().changeAllBookmarksStatus(issueId,"D", MondadoriHelpers.getPreferenceString("userid"));
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_LOCALDB_REFRESH_BOOKMARKS,null));
		}
		else if(message.getID() == R.string.SIGNAL_BACKEND_SYNCUPDATE){
			Map<String,Object> syncUpdateMap = (Map<String,Object>) message.getData();
			//check if it is a bookmarks syncupdate
			String feature = (String) ((Map<String,Object>)syncUpdateMap.get("meta")).get("getFeature");
			// Only updates whose meta "getFeature" is "bookmarks" are applied. Any other feature
			// is ignored here.
			if(feature.equalsIgnoreCase("bookmarks")){
				receiveBookmarksSyncUpdate(syncUpdateMap);
			}
		}
		else if(message.getID() == R.string.SIGNAL_BACKEND_SYNCHRONIZE_ALL){
			
			// The caller passes a shared list in the data, and this branch appends one payload map
			// to it. Example shape: meta {issue, uid, platform "android", lastSync, getFeature
			// "bookmarks", allData false, version 1} and changes {bookmarks [{set "1", page "12",
			// lastUpdate ...}]}.
			ArrayList<Object> syncArray = (ArrayList<Object>) message.getData();
			ArrayList<Object> allSyncArray = new ArrayList<Object>();
			String currentIssue = (String) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE,null));
			// Goes through SignalCenter to the SIGNAL_LOCALDB_GET_SYNC_BOOKMARK branch, which
			// returns a Cursor for the current issue.
			Cursor bookmarkCursor = (Cursor) SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_LOCALDB_GET_SYNC_BOOKMARK, currentIssue));
			String userId = MondadoriHelpers.getPreferenceString("userid");
			String lastSyncBookmarksString = (String) SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_SYNCHRONIZE_GET_LASTSYNC, new String[]{userId,currentIssue,"lastSyncBookmark"}));
			if (bookmarkCursor != null) {
				try {
					if(bookmarkCursor.getCount() > 0) {
						
						bookmarkCursor.moveToFirst();
						do {
							
							Map<String,Object> tmpDict = new HashMap<String, Object>();
							//setting the value of the set
							if(bookmarkCursor.getString(bookmarkCursor.getColumnIndex("status")).equalsIgnoreCase("D")){
								
								tmpDict.put("set", "0");
							}else{
								
								tmpDict.put("set", "1");
							}
							tmpDict.put("page", bookmarkCursor.getString(bookmarkCursor.getColumnIndex("number_page")));
							tmpDict.put("lastUpdate", bookmarkCursor.getString(bookmarkCursor.getColumnIndex("lastupdate")));
							allSyncArray.add(tmpDict);
							
						} while (bookmarkCursor.moveToNext());
					}
				}
				finally {
					// The cursor is closed in finally, even if reading a column throws.
					bookmarkCursor.close();
				}
			}
	        
	        
	        Map<String,Object> metaDict = new HashMap<String, Object>();
	        metaDict.put("issue", currentIssue);
	        metaDict.put("uid", userId);
	        metaDict.put("platform", "android");
	        
	        // An empty last-sync string is sent as "0".
	        if(lastSyncBookmarksString.length() == 0){
	        	
	        	metaDict.put("lastSync", "0");
	        }else{
	        	
	        	metaDict.put("lastSync", lastSyncBookmarksString);
	        }
	        
	        metaDict.put("getFeature", "bookmarks");
	        metaDict.put("allData", false);
	        metaDict.put("version", SYNC_VERSION);
	        
	        Map<String,Object> changesDict = new HashMap<String, Object>();
	        changesDict.put("bookmarks", allSyncArray);
	        
	        Map<String,Object> finalDict = new HashMap<String,Object>();
	        finalDict.put("meta",metaDict);
	        finalDict.put("changes",changesDict);
	        
	        syncArray.add(finalDict);
				
		}
		//AFTER_ISSUE_DELETION
		else if (message.getID()== R.string.SIGNAL_AFTER_ISSUE_DELETION){
			String idIssue = (String) message.getData();
			DBBookmarkService.getInstance().deleteAllIssueBookmarks(idIssue);
		}
		
		return null;
	}

	/**
	 * Views are removed only if they are currently shown. The fields keep their references until
	 * the next add replaces them.
	 */
	private void removeBookMarkView() {
		// 1) remove current views
		if (this.bookmarkViewR!= null) {
			if ((this.bookmarkViewR.isShown())) {
				mPluginViewsContainer.removeView(this.bookmarkViewR);
			}
		}
		if (this.bookmarkViewL != null) {
			if ((this.bookmarkViewL.isShown())) {
				mPluginViewsContainer.removeView(this.bookmarkViewL);
			}
		}
	
	}
	
	//1) controllo se portrait o landscape
	@SuppressWarnings("deprecation")
	private void addBookMarkViewAtPage(int currentPage)
	{
		//rimuovo tutte le bookmarks che erano posizionate dove le devo mettere
		removeBookMarkView();
		// Portrait shows one ribbon. Landscape shows page 1 alone on the right; otherwise it shows
		// the current page on the left and the next page on the right while a next page exists.
		// With 10 pages: page 4 gives left 4 and right 5, page 9 gives left 9 and right 10, and
		// page 10 gives left 10 only.
		Activity readerActivity = (Activity)MondadoriHelpers.getContext();
		if(readerActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			//visualizzo due pagine
			//controllo se e' la prima:
			if(currentPage == 1)
			{
				addRightBookmarkView(readerActivity,currentPage);
			}else{
				// The total page count is asked of the viewer through a signal, and the answer is
				// unboxed to int.
				int totalPage = (int)SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_VIEWER_GET_ISSSUE_TOTALPAGE,null));
				addLeftBookmarkView(readerActivity,currentPage);
				if((currentPage != totalPage) && (currentPage+1 != totalPage))
				{
					addRightBookmarkView(readerActivity,currentPage+1);
				}else if((currentPage+1) == totalPage)
				{
					addRightBookmarkView(readerActivity,currentPage+1);
				}
			}
		}else{
			//visualizzo una pagina
			addRightBookmarkView(readerActivity,currentPage);
		}
		// Ribbons are inserted at child index 0, behind the other plugin views, so the viewer is
		// asked to raise any visible list afterward.
		SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_VIEWER_BRING_TO_FRONT_LIST_VISIBLE, null));
	}
	
	/**
	 * Places a 52x94 dp ribbon at the top right with a 10 dp margin. Its on/off state comes from a
	 * database lookup for the page.
	 */
	private void addRightBookmarkView(Activity activity,int page)
	{
		this.bookmarkViewR = new View(activity);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)MondadoriHelpers.convertDpToPixel(52),(int) MondadoriHelpers.convertDpToPixel(94));
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.rightMargin = (int) MondadoriHelpers.convertDpToPixel(10);
		this.bookmarkViewR.setLayoutParams(lp);
		if(checkBookmarkIsInPage(page) )
		{
			bookmarkViewR.setBackgroundResource(R.drawable.btn_bookmark_on); //disponibile
			this.bookmarkViewR.setTag(R.string.TAG_BOOKMARK_IS_ENABLE,"true"); //disponibile
		}else
		{
			bookmarkViewR.setBackgroundResource(R.drawable.btn_bookmark_off);
			this.bookmarkViewR.setTag(R.string.TAG_BOOKMARK_IS_ENABLE, "false");
		}
		bookmarkViewR.setOnTouchListener(bookmarksTouchListener);
		this.bookmarkViewR.setAlpha(1.0f);
		// The default tag holds the page as an Integer, which the touch listener reads back. The
		// keyed tag holds the on/off string.
		bookmarkViewR.setTag(page);
		// Index 0 puts the ribbon below the panels already in the container.
		mPluginViewsContainer.addView(this.bookmarkViewR, 0);
	}
	
	
	/**
	 * Mirrors addRightBookmarkView, but anchors the ribbon top-left with a 10 dp left margin.
	 */
	private void addLeftBookmarkView(Activity activity,int page)
	{
		this.bookmarkViewL = new View(activity);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)MondadoriHelpers.convertDpToPixel(52),(int) MondadoriHelpers.convertDpToPixel(94));
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.leftMargin =(int) MondadoriHelpers.convertDpToPixel(10);
		
		this.bookmarkViewL.setLayoutParams(lp);
		if(checkBookmarkIsInPage(page) )
		{
			bookmarkViewL.setBackgroundResource(R.drawable.btn_bookmark_on); //disponibile
			this.bookmarkViewL.setTag(R.string.TAG_BOOKMARK_IS_ENABLE,"true"); //disponibile
		}else
		{
			bookmarkViewL.setBackgroundResource(R.drawable.btn_bookmark_off);
			this.bookmarkViewL.setTag(R.string.TAG_BOOKMARK_IS_ENABLE, "false");
		}
		bookmarkViewL.setOnTouchListener(bookmarksTouchListener);
		this.bookmarkViewL.setAlpha(1.0f);
		bookmarkViewL.setTag(page);
		mPluginViewsContainer.addView(this.bookmarkViewL, 0);
		
	}

	/**
	 * Looks up the current issue id, then its DBIssue for the title. It sends [issue, title, page
	 * as string] to the SET branch of processSignals.
	 */
	private void addBookmarkWithPage(int page)
	{
		String currentIssue = (String)(SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE,null)));
		//						currentIssue->NomePubblicazione->NOMETITOLO->NumeroIssuePage
		DBIssue issue = (DBIssue)SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_GET_DBISSUE, currentIssue));
		String[] parameters = {currentIssue, issue.title, ""+page};
		SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_LOCALDB_SET_BOOKMARK, parameters));
	}
	
	/**
	 * Sends [issue, page as string] to the REMOVE branch of processSignals.
	 */
	private void removeBookmarkWithPage(int page)
	{
		String currentIssue = (String)(SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE,null)));
		String[] parameters = {currentIssue,""+page};
		SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_LOCALDB_REMOVE_BOOKMARK, parameters));
	}
	
	/**
	 * A page counts as bookmarked when the GET branch returns a non-null DBBookmark for the
	 * current issue.
	 */
	private boolean checkBookmarkIsInPage(int page)
	{
		String currentIssue = (String)(SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE,null)));
		String[] parameters = {currentIssue,""+page};
		DBBookmark tmpBookmark = (DBBookmark)(SignalCenter.getInstance().sendSignal(null,new Signal(R.string.SIGNAL_LOCALDB_GET_BOOKMARK,parameters)));
		
		if(tmpBookmark != null)
		{
			return true;
		}else
		{
			return false;
		}
	}

	
	/**
	 * Runs only when the update has "changes". Numeric fields are read as Double and rounded, so a
	 * page of 12.0 becomes 12. Entries with set 0 are removed permanently. Every other entry is
	 * written with status "S" and the server's timestamp.
	 */
	private void receiveBookmarksSyncUpdate(Map<String, Object> syncUpdateMap) {

		String queryUserId = MondadoriHelpers.getPreferenceString("userid");
		
		if(syncUpdateMap.containsKey("changes")){
			
			String tmpIdIssue = (String)((Map<String,Object>)syncUpdateMap.get("meta")).get("issue");
			DBIssue issue = (DBIssue) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_GET_DBISSUE,tmpIdIssue));
			
			// When allData is true, the issue's local bookmarks are cleared first, so the incoming
			// list replaces them.
			if((Boolean) ((Map<String,Object>)syncUpdateMap.get("meta")).get("allData")){
				
				DBBookmarkService.getInstance().deleteBookmarks(tmpIdIssue);
			}
			
			ArrayList<Object> tmpChangesArray = (ArrayList<Object>)((Map<String,Object>)syncUpdateMap.get("changes")).get("bookmarks");
			
			for (int i = 0; i < tmpChangesArray.size(); i++) {
				
				int tmpPage = (int)Math.round((Double)((Map<String,Object>)tmpChangesArray.get(i)).get("page"));
				
				int tmpSet = (int)Math.round((Double)((Map<String,Object>)tmpChangesArray.get(i)).get("set"));
				String timestamp = (String) ((Map<String,Object>)tmpChangesArray.get(i)).get("lastUpdate");
				
				if(tmpSet == 0){
					
					DBBookmarkService.getInstance().removeBookmarkPermanently(tmpIdIssue, String.valueOf(tmpPage),queryUserId);
				}else{
					
					// Chooses insert or update. userid is written only on insert, and an update is
					// matched by issue, page and user.
					DBBookmark result = DBBookmarkService.getInstance().getBookmark(tmpIdIssue,""+tmpPage);
					
					ContentValues values = new ContentValues();
	        		values.put("idissue", tmpIdIssue);
	        		values.put("name_paper", issue.title);
	
	        		values.put("number_page", tmpPage);
	        		values.put("status", "S");
	        		values.put("lastupdate", timestamp);
	        		if(result == null){
	        			values.put("userid", queryUserId);
	        			DBBookmarkService.getInstance().insertBookmark(values);
	        		}else{
	        			
	        			DBBookmarkService.getInstance().updateBookmark(values,tmpIdIssue,String.valueOf(tmpPage),queryUserId);
	        		}
					
				}
			}
			
			// Stores the server's lastSync rounded to a whole string, so 1500.0 becomes "1500". It
			// then refreshes the ribbons to show the merged state.
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_SYNCHRONIZE_SET_LASTSYNC, new String[]{queryUserId,tmpIdIssue,"lastSyncBookmark",String.valueOf(Math.round((Double)((Map<String,Object>)syncUpdateMap.get("meta")).get("lastSync")))}));
	        SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_LOCALDB_REFRESH_BOOKMARKS,null));
			
		}
	}
	
	/**
	 * Rebuilds the list panel each time it is called: it resets the close listener, reads the
	 * current issue's bookmarks and installs a new adapter.
	 */
	private void populateIndex() {
		ArrayList<IndexListItem> items = new ArrayList<IndexListItem>();

		String currentIssue = (String)(SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE,null)));
		//get the ListView
		ListView lvNoteIndex = (ListView) mNotesIndex.findViewById(R.id.notesIndexList);
		// ListView shows this message view when the adapter has no items.
		lvNoteIndex.setEmptyView(mNotesIndex.findViewById(R.id.emptyNotesListMessage));

		// also set up the title text
		TextView noteIndexTitle = (TextView) mNotesIndex.findViewById(R.id.notesIndexTitle);
		noteIndexTitle.setText(MondadoriHelpers.getString(R.string.btn_bookmarks_list));

		// set button listener
		ImageButton closeNotesIndexBtn = (ImageButton) mNotesIndex.findViewById(R.id.closeNotesIndexButton);
		closeNotesIndexBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(@SuppressWarnings("unused") View v) {
				mNotesIndex.setVisibility(View.GONE);
				// Closing the panel re-enables the reader, matching the toggle branch in
				// processSignals.
				SignalCenter.getInstance().sendSignal(PIBookmarks.this, new Signal(R.string.SIGNAL_VIEWER_ENABLE_READER, "true"));
			}
		});

		// load the data array
		Cursor table = DBBookmarkService.getInstance().getBookmarks(currentIssue);
		if (table != null)
		{
			try
			{
				if(table.getCount() > 0)
				{

					table.moveToFirst();
					do {
						String pageNumberString = table.getString(table.getColumnIndex("number_page"));
								
						//get bookmark label
						String pageNumberLabel = (String)(SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_VIEWER_GET_PAGE_LABEL, Integer.parseInt(pageNumberString))));
						
						// a purely numeric label gets the "Pagina" prefix, any other label is shown as it is
						try       
						{
							Integer.parseInt(pageNumberLabel);
							pageNumberLabel = "Pagina " + pageNumberLabel; 
						}  
						catch(NumberFormatException nfe)  
						{  
						}
		
						// The thumbnail path zero-pads the page to three digits, so page 7 maps to
						// .../<issue>/smaller/007.jpg.
						String thumbName = MondadoriHelpers.getIssuesPath() + "/" + currentIssue + "/smaller/" + String.format("%03d", Integer.parseInt(pageNumberString)) + ".jpg";
						items.add(new IndexListItem(pageNumberLabel, thumbName, pageNumberString));
					} while (table.moveToNext());
				}
			} 
			finally
			{
				// The cursor is closed even if reading a row throws.
				table.close();
			}
		}



		// get the ListView and assign the adapter
		IndexArrayAdapter indexAdapter = new IndexArrayAdapter(parentActivity, items);
		lvNoteIndex.setAdapter(indexAdapter);
		mNotesIndex.bringToFront();
	}
	
	/**
	 * One list row: its display label, thumbnail file path and page number as stored in
	 * number_page.
	 */
	protected class IndexListItem {

		String title;
		String thumbName;
		String page;

		IndexListItem(String title, String thumbName, String page) {
			this.title = title;
			this.thumbName = thumbName;
			this.page = page;
		}

		String getPage()
		{
			return page;
		}

		String getTitle()
		{
			return title;
		}

		String getThumbName()
		{
			return thumbName;
		}
	}
	
	/**
	 * Builds the list rows from IndexListItem entries. Tapping a row jumps to its page, and a long
	 * press offers deletion.
	 */
	public class IndexArrayAdapter extends ArrayAdapter<IndexListItem> {

		private ArrayList<IndexListItem> items;
		private LayoutInflater inflater;

		public IndexArrayAdapter(Context context, ArrayList<IndexListItem> items) {
			super(context, 0, items);
			this.items = items;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;            
			final IndexListItem item = items.get(position);

			if (item != null) {
				// A new row layout is inflated for each position. convertView is returned only
				// when the item is null.
				v = inflater.inflate(R.layout.activable_note_index_item, null);
				TextView title = (TextView) v.findViewById(R.id.noteItemTitle);
				ImageView img = (ImageView) v.findViewById(R.id.noteItemImage);
				
				String coverName = item.getThumbName();
				// The thumbnail is loaded from a plain file path parsed as a Uri.
				Uri imgUri = Uri.parse(coverName);
				img.setImageURI(imgUri);
				
				if (item.page != null)
					img.setVisibility(View.VISIBLE);
				else
					img.setVisibility(View.GONE);

				// add listener to item
				v.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						// go to page
						if (item.page != null) {
							// Stored pages are one higher than the viewer's page index, so "12" is
							// sent as "11".
							SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_VIEWER_GOTOPAGE, ""+ (Integer.parseInt(item.page) - 1)));
							// we pass the page number starting from 0
						}
					}
				});
				
				v.setOnLongClickListener(new View.OnLongClickListener(){
					public boolean onLongClick(View v) {
						// A long press starts a contextual action mode with a single Delete item.
						parentActivity.startActionMode(new ActionMode.Callback(){
							// The item id added in onCreateActionMode and matched in
							// onActionItemClicked.
							private static final int MENU_DELETE = Menu.FIRST + 1;

							@Override
							public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
								boolean result;
								switch (menuItem.getItemId()) {
								case MENU_DELETE:
									// Deleting removes the bookmark, redraws the ribbons, rebuilds
									// the list with a new adapter, and closes the action mode
									// before showing the toast.
									String currentIssue = (String)(SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE,null)));
									String[] parameters = {currentIssue,item.page};
									SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_LOCALDB_REMOVE_BOOKMARK, parameters));
									SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_LOCALDB_REFRESH_BOOKMARKS,null));
									populateIndex();
									mode.finish();
									Toast.makeText(parentActivity, R.string.AFLIPIT_READER_BOOKMARK_DELETED, Toast.LENGTH_SHORT).show();
									result = true; 
									break;
								default:
									result = false; 
									break;
								}
								return result;
							}

							@Override
							public boolean onCreateActionMode(ActionMode mode, Menu menu) {
								menu.add(0, MENU_DELETE, 0, R.string.btn_delete);
								return true;
							}

							@Override
							public void onDestroyActionMode(ActionMode mode) {

							}

							@Override
							public boolean onPrepareActionMode(ActionMode mode,
									Menu menu) {
								// Returning false reports that the menu was not changed on
								// prepare.
								return false;
							}
							
						});
						return true; 
					}
				});

				title.setText(item.getTitle());
			}
			return v;    
		}
	}
}
