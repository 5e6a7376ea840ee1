/*
 * Adds a page navigation widget to the reader's action bar, plus a popup dialog for jumping to a
 * page. On the menu signal it puts the widget layout into a menu item and wires the first page
 * button, the last page button and the page label. Page update signals rewrite the label as
 * current page and total, or current/next page and total in landscape. Tapping the label toggles a
 * dialog anchored under the action bar, whose button turns the typed one-based page into a
 * zero-based go-to signal. Close-all signals from other plugins dismiss the dialog.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

public class PIPageNavigationWidget extends PIBasePlugin {

	//Data members
	private Activity mParentActivity;


	private int mIdIcon;
	/**
	 * String resource id used as the menu item's title.
	 */
	private int mIDTitle;
	private MenuItem menuItem;
	/**
	 * Dialog from the most recent open, checked by toggle and close.
	 */
	private Dialog mDialog;
	TextView mPageSelection;
	
	public PIPageNavigationWidget(IPlugin parent, int idIcon, int idTitle){
		mIdIcon = idIcon;
		mIDTitle = idTitle;
	}
	/**
	 * Init the PIPageNavigationWidget 
	 * @param activity
	 */
	private void initPlugin(Activity activity){
		mParentActivity = activity;


	}

	@Override
	public Object processSignals(final IPlugin sender, final Signal message) {
		if (message.getID() == R.string.SIGNAL_READER_INIT_PLUGINS){
			//Init reference to parent activity from parameters passed to the signal
			initPlugin((Activity)message.getData());
		}else if(message.getID() == R.string.SIGNAL_READER_MENU_SHOWING){
			//Add the widget to the action bar
			Menu mnu = (Menu)message.getData();
			// Group, item id and order are all 0; the item always shows in the bar, with its text.
			menuItem = mnu.add(0, 0, 0, mIDTitle);
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			menuItem.setActionView(R.layout.page_navigation_widget);
			
			// This field holds the action bar page label, which later page updates write to.
			mPageSelection = (TextView) menuItem.getActionView().findViewById(R.id.lbCurrPage);

			ImageButton mBtnFirstPage = (ImageButton) menuItem.getActionView().findViewById(R.id.btnFirstPage);
			ImageButton mBtnLastPage = (ImageButton) menuItem.getActionView().findViewById(R.id.btnLastPage);
			
			mPageSelection.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					togglePagePopup();
				}
			});
	
			mBtnFirstPage.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SignalCenter.getInstance().sendSignal(null,new Signal(R.string.SIGNAL_VIEWER_GOTO_FIRSTPAGE, null));
				}
			});
			
			mBtnLastPage.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SignalCenter.getInstance().sendSignal(null,new Signal(R.string.SIGNAL_VIEWER_GOTO_LASTPAGE, null));
				}
			});

			}else if(message.getID() == R.string.SIGNAL_VIEWER_UPDATE_CURRENTPAGE){
				// Updates that arrive before the menu is built are skipped because the label does
				// not exist yet.
				if (menuItem != null) {
					int currPage = Integer.parseInt((String) message.getData());
					int totPage = (Integer)SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_VIEWER_GET_ISSSUE_TOTALPAGE, null));
					
		        StringBuffer sBf = new StringBuffer();
		        // Single-page text is used on the last page (currPage > totPage-1), on page 1 or
		        // below, or when not in landscape. Example with 10 pages in landscape: page 4
		        // gives 4/5, separator, 10, while page 10 gives 10, separator, 10 and page 1 gives
		        // 1, separator, 10.
		        if ((currPage > totPage-1) || (currPage <= 1) || (MondadoriHelpers.getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)) 
		        	sBf.append(currPage).append(" ").append(MondadoriHelpers.getString(R.string.AFLIPIT_READER_BTN_CURR_PAGE_SEPARATOR))
							.append(" ")
		        	.append(totPage);
		        else
		        	sBf.append(currPage).append("/").append(currPage+1).append(" ").append(MondadoriHelpers.getString(R.string.AFLIPIT_READER_BTN_CURR_PAGE_SEPARATOR))
							.append(" ")
							.append(totPage);
		        
		        mPageSelection.setText(sBf.toString());
				}
			}else if(message.getID() == R.string.SIGNAL_VIEWER_CLOSE_ALL){
				if (sender == this)
					return null;
				closePagePopup();
			}
		

			
			return null;

	}

	
	public void togglePagePopup(){
		
		//Get reference for the popup view
		// The popup counts as open only when its dialog exists and is showing.
		if (mDialog != null && mDialog.isShowing()) {
			closePagePopup();
		} else {
			openPagePopup();
		}
	}
	

	public void openPagePopup(){
		// Sent with this as sender so other plugins close their popups while this handler skips
		// its own broadcast.
		SignalCenter.getInstance().sendSignal(this,new Signal(R.string.SIGNAL_VIEWER_CLOSE_ALL, null));
			
		//Inflate the page selection view
		
		
		LayoutInflater inflater;
		
		ViewGroup readerLandLayout = (ViewGroup) mParentActivity.findViewById(R.id.readerLandLayout);

				// Inflation and button wiring happen only when no view with this id is found in
				// the activity.
				View view = mParentActivity.findViewById(R.id.popupGotoPage);
				if (view == null) {
					inflater = (LayoutInflater) MondadoriHelpers.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(R.layout.popup_goto_page, null);

						Button btnGotoPage = (Button) view.findViewById(R.id.btnGotoPage);
						final EditText pageSelectionEdit = (EditText) view.findViewById(R.id.pageSelection);
						
						btnGotoPage.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								try{
									// Example: typing 7 sends "6". Empty or non-numeric input
									// throws NumberFormatException, which is caught, and the popup
									// stays open.
									int pageSelection = Integer.parseInt(pageSelectionEdit.getText().toString());
									
									SignalCenter.getInstance().sendSignal(null,new Signal(R.string.SIGNAL_VIEWER_GOTOPAGE, String.valueOf(pageSelection-1)));
									closePagePopup();
								}catch (NumberFormatException e) {
								}
							}
						});
				}
				
				final Dialog dialog = new Dialog(mParentActivity);
				// A new dialog is made on every open; keeping it lets toggle and close find it.
				mDialog = dialog;
				
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				
				WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();

				// With top-left gravity, x is the label's left edge within its action view and y
				// is the action bar height, which places the dialog just under the bar near the
				// label.
				wmlp.gravity = Gravity.TOP | Gravity.LEFT;
				wmlp.x = menuItem.getActionView().findViewById(R.id.lbCurrPage).getLeft();
				wmlp.y = mParentActivity.getActionBar().getHeight();
				
				// The reader stays undimmed, and a cancelable dialog can be closed with back.
				dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				dialog.setCancelable(true);
				// The dialog shows view as its content.
				dialog.setContentView(view);
				dialog.show();

				((EditText) view.findViewById(R.id.pageSelection)).setText("");
				
				view.setVisibility(View.VISIBLE);
				view.bringToFront();
				
	}
	
	/**
	 * Only acts when the popup dialog is showing. The keyboard is hidden along
	 * with it.
	 */
	public void closePagePopup() {
			// Hide popup and soft keyboard
			if (mDialog != null && mDialog.isShowing()) {
				// The keyboard may be open from the page input field.
				mDialog.dismiss();
				MondadoriHelpers.hideSoftKeyboard(mParentActivity);
			}
	}
}
