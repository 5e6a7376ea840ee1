/*
 * Supplies the reader's current-page menu item and go-to-page popup, and converts between printed
 * page labels and viewer page indexes. processSignals adds the item when the menu is shown,
 * retitles it on each current-page update and answers label and real-page queries from other
 * plugins. INIT_PLUGINS must arrive first: it stores the activity the popup methods use and loads
 * the content and appendix offsets from issue metadata. Labels map a one-based viewer page to
 * cover, index, content or appendix, and getRealPageNumber maps a typed content page back to a
 * zero-based viewer index.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.data.DBMetadata;

public class PIBtnCurrentPageMondadori extends PIBasePlugin {
	/**
	 * Viewer pages 1 and 2 both get the cover label in the roman label methods.
	 */
	private static final int COVER_PAGES_NUMBER = 2;
	
    private int mIDTitle;
	private int mIdIcon;
	EditText mPageSelection;
	
	private boolean gotoPageEnabled = false;
	private boolean romanNumberingEnabled;
	/**
	 * One-based viewer page where the numbered content starts; display page 1 maps to it. Null
	 * until checkRomanNumbering runs.
	 */
	private Integer contentOffset;
	/**
	 * Viewer page where the appendix starts; stays null when APPENDIXOFFSET is missing or not a
	 * number, and then content runs to the last page.
	 */
	private Integer appendixOffset;
	
	private MenuItem menuItem;
	private Activity mParentActivity;

	public PIBtnCurrentPageMondadori(int idIcon, int idTitle, boolean gotoPageEnabled){
		mIdIcon = idIcon;
        mIDTitle = idTitle;
        this.gotoPageEnabled=gotoPageEnabled;
	}

	@Override
	public Object processSignals(IPlugin sender, Signal message) {
		if (message.getID() == R.string.SIGNAL_READER_INIT_PLUGINS) {
			initPlugin((Activity) message.getData());
		} else if (message.getID() == R.string.SIGNAL_READER_MENU_SHOWING) {
			Menu mnu = (Menu) message.getData();
			menuItem = mnu.add(Menu.NONE,Menu.NONE,Menu.NONE, mIDTitle);
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			
			// Without go-to-page the item only shows the page label and has no click action.
			if(gotoPageEnabled){
				menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						togglePagePopup();
						return false;
					}
				});
			}

		} else if (message.getID() == R.string.SIGNAL_VIEWER_UPDATE_CURRENTPAGE) {

			// A page change hides any open go-to-page popup; this uses mParentActivity, so
			// INIT_PLUGINS must have run.
			closePagePopup();
			
			if(menuItem != null){
				// The page arrives as a decimal string, and the total comes back synchronously
				// from the viewer through SignalCenter.
				int currPage = Integer.parseInt((String) message.getData());
				int totPages = (Integer) SignalCenter
						.getInstance().sendSignal(null, new Signal(
								R.string.SIGNAL_VIEWER_GET_ISSSUE_TOTALPAGE,
								null));
				
				String s = romanNumberingEnabled ? getRomanPageLabel(currPage, totPages) : getPageLabel(currPage, totPages);
				menuItem.setTitle(s);
			}
			
		} else if (message.getID() == R.string.SIGNAL_VIEWER_CLOSE_ALL) {
			// openPagePopup broadcasts CLOSE_ALL with itself as sender, so skipping its own signal
			// keeps that broadcast from hiding the popup being opened.
			if(sender != this && mParentActivity!=null)
				closePagePopup();
		} else if (message.getID() == R.string.SIGNAL_WEBVIEWER_REMOVE_LINEAR_HIGHLIGHTER) {
			closePagePopup();
		} else if (message.getID() == R.string.SIGNAL_WEBVIEWER_REMOVE_SHAPE_HIGHLIGHTER) {
			closePagePopup();
		} else if (message.getID() == R.string.SIGNAL_VIEWER_GET_PAGE_LABEL) {
			// Label and real-page queries hand back their answer as the signal's return value.
			Integer page = (Integer) message.getData();
			return romanNumberingEnabled ? getRomanPageLabel(page) : getPageLabel(page);
		} else if (message.getID() == R.string.SIGNAL_VIEWER_GET_REAL_PAGE_NUMBER) {
			Integer page = (Integer) message.getData();
			return getRealPageNumber(page);
		}

		return null;
	}
	
	private void initPlugin(Activity parentActivity) {
		mParentActivity=parentActivity;
		// Offsets are reset before reloading so values from a previously opened issue are not
		// kept.
		contentOffset=null; appendixOffset =null; 
		romanNumberingEnabled = false;
		checkRomanNumbering();
	}
	
	//checks the presence of contentOffset and appendixOffset
	private void checkRomanNumbering() {
		DBMetadata contentOffsetMeta = (DBMetadata) SignalCenter
						.getInstance().sendSignal(this, new Signal(
								R.string.SIGNAL_ISSUEDB_GET_METADATA,
								"CONTENTOFFSET"));
		DBMetadata appendixOffsetMeta = (DBMetadata) SignalCenter
				.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_ISSUEDB_GET_METADATA,
						"APPENDIXOFFSET"));
		
		// A missing metadata entry or a non-numeric value lands in the catch. After this block
		// romanNumberingEnabled is true on every path: set in the try, or set in the catch with
		// contentOffset defaulted to 3; an appendix failure only leaves appendixOffset null.
		try {
			contentOffset = Integer.parseInt(contentOffsetMeta.meta_value);
			romanNumberingEnabled=true;
			Log.d("MEBOOK", "Roman numbering enabled, contentOffset = "+ contentOffset);
			appendixOffset = Integer.parseInt(appendixOffsetMeta.meta_value);
		} catch (Exception ex) {
			if (contentOffset == null) {
				// default content offset when the metadata is missing
				contentOffset = 3;
				romanNumberingEnabled=true;
			}
		}
	}

	public String getPageLabel(int currPage, int totPages){

		StringBuffer label = new StringBuffer();
		// Pages strictly between the first and the last show as a spread in landscape: currPage 4
		// of 10 gives 4/5, the separator, then 10; page 1 and the last page show alone.
		if( currPage <= totPages - 1 && currPage > 1 )// se è una doppia pagina
			  if (MondadoriHelpers.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			   label.append(currPage).append("/").append(currPage+1).append(" ").append(MondadoriHelpers.getString(R.string.AFLIPIT_READER_BTN_CURR_PAGE_SEPARATOR)).append(" ").append(totPages);
			  }
			  else
			   label.append(currPage).append(" ").append(MondadoriHelpers.getString(R.string.AFLIPIT_READER_BTN_CURR_PAGE_SEPARATOR)).append(" ").append(totPages);
			 else label.append(currPage).append(" ").append(MondadoriHelpers.getString(R.string.AFLIPIT_READER_BTN_CURR_PAGE_SEPARATOR)).append(" ").append(totPages);
		
		return label.toString();
	}
	
	
	/**
	 * Names the cover, index and appendix ranges and renumbers content from 1, delegating to
	 * getPageLabel with the content length as total. With contentOffset 5 and appendixOffset 105,
	 * viewer page 7 gives page 3 of 100; with no appendix and 120 pages it gives 3 of 116.
	 */
	public String getRomanPageLabel(int currPage, int totPages){
		StringBuffer label = new StringBuffer();
		
		//All the cover pages share the same "cover" label
		if(currPage <= COVER_PAGES_NUMBER)
			label.append(MondadoriHelpers.getContext().getString(R.string.cover));
		else
			if(currPage < contentOffset)
				label.append(MondadoriHelpers.getContext().getString(R.string.index));
			else
				if(appendixOffset == null || currPage<appendixOffset)
					return getPageLabel(currPage - contentOffset + 1, appendixOffset != null ? appendixOffset - contentOffset : totPages - contentOffset + 1);
				else
					label.append(MondadoriHelpers.getContext().getString(R.string.appendix));
		
		return label.toString();
	}

	public String getPageLabel(int currPage){
		StringBuffer label = new StringBuffer();
		label.append(currPage);
		return label.toString();
	}
	
	/**
	 * Same ranges as the two-argument form but returns the bare content number, for example 3 for
	 * viewer page 7 with contentOffset 5.
	 */
	public String getRomanPageLabel(int currPage){
		StringBuffer label = new StringBuffer();
		
		//All the cover pages share the same "cover" label
		if(currPage <= COVER_PAGES_NUMBER)
			label.append(MondadoriHelpers.getContext().getString(R.string.cover));
		else
			if(currPage < contentOffset)
				label.append(MondadoriHelpers.getContext().getString(R.string.index));
			else
				if(appendixOffset == null || currPage<appendixOffset)
					return String.valueOf(currPage - contentOffset + 1);
				else
					label.append(MondadoriHelpers.getContext().getString(R.string.appendix));
		
		return label.toString();
	}

	
	public void togglePagePopup(){
		View popupGotoPage = mParentActivity.findViewById(R.id.popupGotoPage);
		if(popupGotoPage!=null && popupGotoPage.isShown()){
			this.closePagePopup();
		}else
			openPagePopup();
	}
	
	/**
	 * Other open popups are closed first through the shared CLOSE_ALL signal.
	 */
	public void openPagePopup(){
		SignalCenter
				.getInstance()
				.sendSignal(
						this,
						new Signal(R.string.SIGNAL_VIEWER_CLOSE_ALL, null));
		
		ViewGroup readerLayout = (ViewGroup) mParentActivity.findViewById(R.id.readerLandLayout);
		LayoutInflater inflater;
		
		View popupGotoPage = mParentActivity.findViewById(R.id.popupGotoPage);
		// The popup is inflated and added to readerLandLayout only once; later calls find it by id
		// and reuse the mPageSelection captured at inflation.
		if(popupGotoPage==null){
			
			inflater = (LayoutInflater)MondadoriHelpers.getContext().
		    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			popupGotoPage = inflater.inflate(R.layout.popup_goto_page,null);
			Button gotoPageButton = (Button) popupGotoPage.findViewById(R.id.btnGotoPage);
			mPageSelection = (EditText) popupGotoPage.findViewById(R.id.pageSelection);
			
			popupGotoPage.setY(mParentActivity.getActionBar().getHeight());
			
			gotoPageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						int inputPage = Integer.parseInt(mPageSelection.getText().toString());
						gotoPage(inputPage);
						closePagePopup();
					}catch(NumberFormatException e){
						// non-numeric input is ignored
					}
				}
			});
			readerLayout.addView(popupGotoPage);
		}
		
		// The input is cleared on every open so an old entry is not shown again.
		mPageSelection.setText("");
		
		popupGotoPage.setVisibility(View.VISIBLE);
		popupGotoPage.bringToFront();
		
	}
	
	public void closePagePopup(){
		View popupGotoPage = mParentActivity.findViewById(R.id.popupGotoPage);
		if(popupGotoPage!=null){
			popupGotoPage.setVisibility(View.GONE);
			MondadoriHelpers.hideSoftKeyboard(mParentActivity);
		}
	}
	
	/**
	 * Inverse of the roman labels: a typed content page is clamped to 1..lastPage and turned into
	 * a zero-based viewer index. With contentOffset 5 and appendixOffset 105, input 3 gives 6
	 * (viewer page 7) and input 500 is clamped to 100, giving 103; without roman numbering input n
	 * gives n-1.
	 */
	public Integer getRealPageNumber(int page){
		if(!romanNumberingEnabled){
			return page - 1;
		}else{
			
			int totPages = (Integer) SignalCenter
					.getInstance().sendSignal(null, new Signal(
							R.string.SIGNAL_VIEWER_GET_ISSSUE_TOTALPAGE,
							null));
			
			int lastPage = 
					(appendixOffset!=null?appendixOffset - contentOffset:totPages - contentOffset + 1);
			if(page > lastPage)
				page = lastPage;
			if(page < 1)
				page=1;
			// one-based real page, then zero-based for the viewer
			return contentOffset + page - 1 - 1;
			
		}
	}
	
	/**
	 * The viewer receives the zero-based index as a string.
	 */
	public void gotoPage(int page){		
		SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_VIEWER_GOTOPAGE, String.valueOf(getRealPageNumber(page))));
	}
}
