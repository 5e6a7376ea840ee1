/*
 * Places an OverlayLayout over the reader's frame layout and keeps it in step with reader signals.
 * The init signal stores the activity and adds a full-size OverlayLayout to the layout found by
 * id; later signals switch its status (edit, view, delegate), set its page, dual page flag,
 * geometry and visibility, and reload its views. A reload empties the layout and asks signal
 * receivers to fill a list of overlay views for the current page, plus the next one in dual page
 * mode. Several handlers use mOverlayLayout without a null check, so the init signal has to come
 * first.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.reader.OverlayLayout.OverlayLayoutStatus;

import java.util.ArrayList;
import java.util.List;

public class PIOverlayLayer extends PIBasePlugin {

	//Data members
	private Activity mParentActivity;
	/**
	 * Host container looked up by id on init; the overlay layout is added to it as a child.
	 */
	private FrameLayout mReaderLayout;
	/**
	 * Built once per init signal and stays null until then.
	 */
	private OverlayLayout mOverlayLayout;

  /**
   * Define the main elements of an OverlayView
   */
	public static interface OverlayView{
	  public void onCreate();
	  public void onChange();
	  public void onLongPress();
	  public boolean onTap();
	  public void setMode(OverlayViewsMode mode);
	  public OverlayViewsMode getMode( );
	  public OverlayView clone() throws CloneNotSupportedException;
	  public int getPage();
	  public void setPage(int page);
	  public RectF getViewBounds();
	  public void setViewBounds(RectF viewBounds, float scaleRatio);
	  public View getView(Context context, ViewGroup overlayViewLayout);
	  public Paint getViewBorderPaint(OverlayLayoutStatus status);
	  public Drawable getActionDrawable(int action, OverlayLayoutStatus status);
	  public void onActionPerformed(int action, OverlayLayoutStatus status);
	  public double getPositionX();
	  public double getPositionY();
	  public double getSizeX();
	  public double getSizeY();
	  public void setPosition(double abs_X, double abs_Y); 
	  public void setSize(double sizeX, double sizeY);
	}

	/**
	 * Modes for OverlayView: view, touch, resize or edit
	 */
	public static enum OverlayViewsMode{
		VIEW, TOUCH, RESIZE, EDIT
	};
	
	/**
	 * Payload of the get-overlay-views signal: the page to load and a list that receivers append
	 * to. The same list object is what loadOverlayViews returns.
	 */
	public static class GetOverlayViewsParams {
		public Integer page;
		public List<OverlayView> placeholders;
		
		public GetOverlayViewsParams(Integer page, List<OverlayView> placeholders){
			this.page = page;
			this.placeholders = placeholders;
		}
	}

	/**
	 * Init the PIOverlayLayer 
	 * @param parentActivity
	 */
	private void initPlugin(Activity parentActivity){
    mParentActivity = parentActivity;
    //Get reader layout 
		mReaderLayout =  (FrameLayout) mParentActivity.findViewById(R.id.readerLandLayout);
		
		// Relies on both fields assigned above, since the new layout is built from the activity
		// and added to the reader layout.
		createOverlayLayout();
	}

	@Override
	public Object processSignals(final IPlugin sender, final Signal message) {
		if (message.getID() == R.string.SIGNAL_READER_INIT_PLUGINS){
			//Init reference to parent activity from parameters passed to the signal
			initPlugin( (Activity) message.getData());
		}else if(message.getID() == R.string.SIGNAL_READER_SET_OVERLAY_INSERT_MODE){
			// Insert mode takes the prototype view from the signal data and assumes the layout
			// already exists.
			mOverlayLayout.setStatus(OverlayLayoutStatus.EDIT);
			mOverlayLayout.setOverlayViewPrototype((OverlayView)message.getData());
		}else if(message.getID() == R.string.SIGNAL_READER_SET_OVERLAY_VIEW_MODE){
			// Guarded, unlike insert mode. Leaving edit clears the prototype, hides the keyboard
			// and reloads so the stored views are shown.
			if (mOverlayLayout != null){
				mOverlayLayout.setStatus(OverlayLayoutStatus.VIEW);
				mOverlayLayout.setOverlayViewPrototype(null);
				MondadoriHelpers.hideSoftKeyboard(mParentActivity);
				fillOverlayLayout();
			}
		}else if(message.getID() == R.string.SIGNAL_READER_SET_OVERLAY_DELEGATE_MODE){
			mOverlayLayout.setStatus(OverlayLayoutStatus.DELEGATE);
		}else if(message.getID() == R.string.SIGNAL_VIEWER_UPDATE_CURRENTPAGE){
			//I put in data field of signal ONLY the current page. The second page is calculated from setDualPage method of overlaylayout.
			int currPage = Integer.parseInt((String) message.getData());
			Configuration config = MondadoriHelpers.getContext().getResources().getConfiguration();
			int orientation = config.orientation;
			// Acts only on a real page change. Landscape means two pages side by side. Overlays
			// stay hidden until a signal such as the highlighter ones makes them visible again.
			if (mOverlayLayout.getCurrentPage() != currPage) {
				mOverlayLayout.setDualPage(orientation == Configuration.ORIENTATION_LANDSCAPE); 
				mOverlayLayout.setCurrentPage(currPage);
	  		mOverlayLayout.setOverlayViewsVisible(false);
			}

		}else if(message.getID() == R.string.SIGNAL_WEBVIEWER_ADD_LINEAR_HIGHLIGHTER){
						
			// Data is a String array: index 0 is the scale, used as is, and indexes 1 to 4 are
			// scroll X, scroll Y, content width and content height, converted from dp to pixels.
			float scale = Float.parseFloat(((String[])message.getData())[0]);
			float scrollPosX = (MondadoriHelpers.convertDpToPixel(Float.parseFloat(((String[])message.getData())[1])));
			float scrollPosY = (MondadoriHelpers.convertDpToPixel(Float.parseFloat(((String[])message.getData())[2])));
			float contentWidth = (MondadoriHelpers.convertDpToPixel(Float.parseFloat(((String[])message.getData())[3])));
			float contentHeight = (MondadoriHelpers.convertDpToPixel(Float.parseFloat(((String[])message.getData())[4])));
    	
    	mOverlayLayout.setReaderProperties(scale, scrollPosX, scrollPosY, contentWidth, contentHeight);
    	mOverlayLayout.setOverlayViewsVisible(true);
			
			Configuration config = MondadoriHelpers.getContext().getResources().getConfiguration();
			int orientation = config.orientation;
			mOverlayLayout.setDualPage(orientation == Configuration.ORIENTATION_LANDSCAPE); 
			
			// Total pages comes back synchronously from whichever receiver answers the signal and
			// is cast to Integer.
			mOverlayLayout.setTotalPages((Integer)SignalCenter.getInstance().sendSignal(null,new Signal(R.string.SIGNAL_VIEWER_GET_ISSSUE_TOTALPAGE, null)));
			
			int currentPage=mOverlayLayout.getCurrentPage();
			mOverlayLayout.setCurrentPage(currentPage);
			
    	// Runs after the dual page flag is set, so in landscape the following page's views are
    	// loaded too.
    	fillOverlayLayout();
		}else if(message.getID() == R.string.SIGNAL_WEBVIEWER_REMOVE_LINEAR_HIGHLIGHTER){
			mOverlayLayout.setOverlayViewsVisible(false);
		}else if(message.getID() == R.string.SIGNAL_WEBVIEWER_ADD_SHAPE_HIGHLIGHTER){
			// Same parsing and refresh steps as the linear highlighter branch.
			float scale = Float.parseFloat(((String[])message.getData())[0]);
			float scrollPosX = (MondadoriHelpers.convertDpToPixel(Float.parseFloat(((String[])message.getData())[1])));
			float scrollPosY = (MondadoriHelpers.convertDpToPixel(Float.parseFloat(((String[])message.getData())[2])));
			float contentWidth = (MondadoriHelpers.convertDpToPixel(Float.parseFloat(((String[])message.getData())[3])));
			float contentHeight = (MondadoriHelpers.convertDpToPixel(Float.parseFloat(((String[])message.getData())[4])));
			
			mOverlayLayout.setReaderProperties(scale, scrollPosX, scrollPosY, contentWidth, contentHeight);
	    mOverlayLayout.setOverlayViewsVisible(true);

			Configuration config = MondadoriHelpers.getContext().getResources().getConfiguration();
			int orientation = config.orientation;
			mOverlayLayout.setDualPage(orientation == Configuration.ORIENTATION_LANDSCAPE); 
			
			mOverlayLayout.setTotalPages((Integer)SignalCenter.getInstance().sendSignal(null,new Signal(R.string.SIGNAL_VIEWER_GET_ISSSUE_TOTALPAGE, null)));

			int currentPage=mOverlayLayout.getCurrentPage();
			mOverlayLayout.setCurrentPage(currentPage);
			
    	fillOverlayLayout();
		}else if(message.getID() == R.string.SIGNAL_WEBVIEWER_REMOVE_SHAPE_HIGHLIGHTER){
			mOverlayLayout.setOverlayViewsVisible(false);
		}else if(message.getID() == R.string.SIGNAL_GENERIC_DEVICE_CONFIG_CHANGE) {
			// Null check because a configuration change can arrive before the init signal.
			if (mOverlayLayout != null) mOverlayLayout.setOverlayViewsVisible(false);
		}else if(message.getID() == R.string.SIGNAL_VIEWER_CLOSE_ALL) {
  		// This plugin's own close-all broadcasts are ignored.
  		if (sender == this)
  			return null;
			//Clear status and overlay view prototype
			if (mOverlayLayout != null) {
				// Resets to view mode and drops the prototype, but unlike the view-mode signal it
				// does not reload views or hide the keyboard.
				mOverlayLayout.setStatus(OverlayLayoutStatus.VIEW);
				mOverlayLayout.setOverlayViewPrototype(null);
			}
  	} else if(message.getID() == R.string.SIGNAL_READER_REFRESH_OVERLAY_VIEWS){
      fillOverlayLayout();
			MondadoriHelpers.hideSoftKeyboard(mParentActivity);
  	}else if(message.getID() == R.string.SIGNAL_READER_ONPAUSE){
  	} else if(message.getID() == R.string.SIGNAL_VIEWER_BRING_TO_FRONT_LIST_VISIBLE){
  	}
		// Every signal is answered with null.
		return null;
	}
	
	private void createOverlayLayout(){
		mOverlayLayout = new OverlayLayout(mParentActivity);
		// MATCH_PARENT in both directions makes the overlay cover the whole reader layout.
		mOverlayLayout.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mReaderLayout.addView(mOverlayLayout);
	}
	
	/**
	 * Reloads the overlay views of the current page (and of the next one in dual page mode)
	 */
	private void fillOverlayLayout(){
			// Emptying first keeps views from piling up over repeated reloads.
			mOverlayLayout.emptyOverlayViewList();
			mOverlayLayout.addOverlayViews(loadOverlayViews(mOverlayLayout.getCurrentPage()));
			if (mOverlayLayout.isDualPage()){
				// Example: with current page 4 in dual page mode, views for page 4 and then page 5
				// are added.
				mOverlayLayout.addOverlayViews(loadOverlayViews(mOverlayLayout.getCurrentPage()+1));
			}
	}
	
	/**
	 * Loads all OverlayViews for the requested page
	 * @param page
	 * @return the list filled by the receivers of the signal
	 */
	private List<OverlayView> loadOverlayViews(int page){
		// Receivers fill the list during sendSignal, so it is complete on return; with no
		// receivers an empty list comes back.
		List<OverlayView> placeholders = new ArrayList<OverlayView>();
		SignalCenter.getInstance().sendSignal(this,new Signal(R.string.SIGNAL_READER_GET_OVERLAY_VIEWS, new GetOverlayViewsParams(page,placeholders)));
    return placeholders;
	}
	

}
