/*
 * Lays a full-size PlaceholderLayout over the reader frame and keeps its placeholders in step with
 * reader signals. The init signal stores the activity, finds the reader frame and adds the
 * overlay. Later signals move the overlay between capture, view and move status, follow the
 * current page, and on highlighter signals apply zoom, offset and size before reloading
 * placeholders. No placeholders are stored here. Each load sends a get-placeholders signal with an
 * empty list for other plugins to add to: once for the current page, and once more for the next
 * page when landscape turns on dual-page mode. Several branches use the overlay without a null
 * check, so the init signal must come first.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

import java.util.ArrayList;
import java.util.List;

public class PIPlaceholderLayer extends PIBasePlugin {

	private Activity 			mParentActivity;
	private PlaceholderLayout 	mPlaceholderLayout;
	/**
	 * The frame found by the readerLandLayout id; the overlay is added to it as a child that fills
	 * it.
	 */
	private FrameLayout 		mReaderLayout;

	private void initPlugin(Activity parentActivity) {

		mParentActivity = parentActivity;
		mReaderLayout = (FrameLayout)mParentActivity.findViewById(R.id.readerLandLayout);

		// createPlaceholderLayout reads mParentActivity and mReaderLayout, so both are set before
		// it runs.
		mPlaceholderLayout = null;
		createPlaceholderLayout();
	}

	@Override
	public Object processSignals(IPlugin sender, Signal message) {

		if(message.getID() == R.string.SIGNAL_READER_INIT_PLUGINS) {initPlugin((Activity)message.getData());}
		else if (message.getID() == R.string.SIGNAL_READER_ENABLE_PLACEHOLDER_CAPTURE) {

			if (mPlaceholderLayout != null) {

				// The signal's data must be a Placeholder, which becomes the overlay's prototype
				// while the existing placeholders stay in VIEW mode.
				mPlaceholderLayout.setStatus(PlaceholderLayout.PlaceholderLayoutStatus.CAPTURE);
				mPlaceholderLayout.setPlaceholdersMode(PlaceholderMode.VIEW);
				mPlaceholderLayout.setPlaceholderPrototype((Placeholder)message.getData());
			}
		}
		else if (message.getID() == R.string.SIGNAL_READER_DISABLE_PLACEHOLDER_EDIT) {

			if (mPlaceholderLayout != null) {

				mPlaceholderLayout.setStatus(PlaceholderLayout.PlaceholderLayoutStatus.VIEW);
				mPlaceholderLayout.setPlaceholdersMode(PlaceholderMode.VIEW);
				mPlaceholderLayout.setPlaceholderPrototype(null);
			}
		}
		else if (message.getID() == R.string.SIGNAL_READER_ENABLE_PLACEHOLDER_MOVE) {
			
			mPlaceholderLayout.setStatus(PlaceholderLayout.PlaceholderLayoutStatus.MOVE);
		}
		else if (message.getID()== R.string.SIGNAL_VIEWER_UPDATE_CURRENTPAGE) {
			
			// The data is the page number as a String, and a non-numeric value throws
			// NumberFormatException. Only a real page change recomputes dual-page mode from the
			// orientation and hides the placeholders; they stay hidden until a highlighter add or
			// refresh signal reloads them.
			int page = Integer.parseInt((String)message.getData());
			int orientation = MondadoriHelpers.getContext().getResources().getConfiguration().orientation;

			if (mPlaceholderLayout.getCurrentPage() != page) {
			
				mPlaceholderLayout.setDualPage(orientation == Configuration.ORIENTATION_LANDSCAPE);
				mPlaceholderLayout.setCurrentPage(page);
				mPlaceholderLayout.setPlaceholdersVisible(false);
			}
		}
		else if (message.getID() == R.string.SIGNAL_WEBVIEWER_ADD_LINEAR_HIGHLIGHTER) {

			// The data is a String array of at least five entries: zoom, x offset, y offset, width
			// and height. Only the four lengths go from dp to pixels, so
			// {"1.5","10","20","300","400"} keeps a zoom of 1.5 and converts 10, 20, 300 and 400
			// dp.
			float readerZoomLevel 	= Float.parseFloat(((String[])message.getData())[0]);
			float offsetX 			= MondadoriHelpers.convertDpToPixel(Float.parseFloat(((String[])message.getData())[1]));
			float offsetY 			= MondadoriHelpers.convertDpToPixel(Float.parseFloat(((String[])message.getData())[2]));
			float sizeX 			= MondadoriHelpers.convertDpToPixel(Float.parseFloat(((String[])message.getData())[3]));
			float sizeY 			= MondadoriHelpers.convertDpToPixel(Float.parseFloat(((String[])message.getData())[4]));
			
			mPlaceholderLayout.setReaderProperties(readerZoomLevel, offsetX, offsetY, sizeX, sizeY);
			mPlaceholderLayout.setPlaceholdersVisible(true);
			
			int orientation = MondadoriHelpers.getContext().getResources().getConfiguration().orientation;
			
			mPlaceholderLayout.setDualPage(orientation == Configuration.ORIENTATION_LANDSCAPE);
			mPlaceholderLayout.setCurrentPage(mPlaceholderLayout.getCurrentPage());
			
			// Reloads after dual-page mode is updated, so fillPlaceholderLayout sees the right
			// page count.
			fillPlaceholderLayout();
		}
		else if (message.getID() == R.string.SIGNAL_WEBVIEWER_REMOVE_LINEAR_HIGHLIGHTER) {
			
			mPlaceholderLayout.setPlaceholdersVisible(false);
		}
		else if (message.getID() == R.string.SIGNAL_WEBVIEWER_ADD_SHAPE_HIGHLIGHTER) {

			// Parses the same way as the linear highlighter branch and updates the overlay in the
			// same way.
			float readerZoomLevel 	= Float.parseFloat(((String[])message.getData())[0]);
			float offsetX 			= MondadoriHelpers.convertDpToPixel(Float.parseFloat(((String[])message.getData())[1]));
			float offsetY 			= MondadoriHelpers.convertDpToPixel(Float.parseFloat(((String[])message.getData())[2]));
			float sizeX 			= MondadoriHelpers.convertDpToPixel(Float.parseFloat(((String[])message.getData())[3]));
			float sizeY 			= MondadoriHelpers.convertDpToPixel(Float.parseFloat(((String[])message.getData())[4]));
			
			mPlaceholderLayout.setReaderProperties(readerZoomLevel, offsetX, offsetY, sizeX, sizeY);
			mPlaceholderLayout.setPlaceholdersVisible(true);
			
			int orientation = MondadoriHelpers.getContext().getResources().getConfiguration().orientation;
			
			mPlaceholderLayout.setDualPage(orientation == Configuration.ORIENTATION_LANDSCAPE);
			mPlaceholderLayout.setCurrentPage(mPlaceholderLayout.getCurrentPage());
			
			fillPlaceholderLayout();
		}
		else if (message.getID() == R.string.SIGNAL_WEBVIEWER_REMOVE_SHAPE_HIGHLIGHTER) {
			
			mPlaceholderLayout.setPlaceholdersVisible(false);
		}
		else if (message.getID() == R.string.SIGNAL_GENERIC_DEVICE_CONFIG_CHANGE) {
			
			// A configuration change only hides the placeholders; they come back on the next
			// highlighter add, which recomputes dual-page mode for the new orientation.
			if (mPlaceholderLayout != null)
				mPlaceholderLayout.setPlaceholdersVisible(false);
		}
		else if (message.getID() == R.string.SIGNAL_VIEWER_CLOSE_ALL) {
			
			// Close-all signals that this plugin sent itself are ignored. For any other sender,
			// the overlay goes back to view status and drops its prototype, but the placeholder
			// mode is left as it is.
			if (sender != this) {
				
				if (mPlaceholderLayout != null) {

					mPlaceholderLayout.setStatus(PlaceholderLayout.PlaceholderLayoutStatus.VIEW);
					mPlaceholderLayout.setPlaceholderPrototype(null);
				}
			}
		}
		else if (message.getID() == R.string.SIGNAL_READER_REFRESH_PLACEHOLDERS) {
				
			// Reloads for the current page without changing visibility.
			fillPlaceholderLayout();
		}
		else if (message.getID() == R.string.SIGNAL_READER_ONPAUSE) {
		}
		else if (message.getID() == R.string.SIGNAL_VIEWER_BRING_TO_FRONT_LIST_VISIBLE) {
		}

		return null;
	}

	private void createPlaceholderLayout() {
		
		mPlaceholderLayout = new PlaceholderLayout(mParentActivity);
		mPlaceholderLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		mReaderLayout.addView(mPlaceholderLayout);
	}

	private void fillPlaceholderLayout() {

		// Emptied first so that a reload replaces the list rather than adding duplicates.
		mPlaceholderLayout.emptyPlaceholderList();
		mPlaceholderLayout.addPlaceholders(this.loadPlaceholders(mPlaceholderLayout.getCurrentPage()));

		// In dual-page mode the facing page is loaded as well; with current page 4, placeholders
		// come from pages 4 and 5.
		if (mPlaceholderLayout.isDualPage())
			mPlaceholderLayout.addPlaceholders(this.loadPlaceholders(mPlaceholderLayout.getCurrentPage() + 1));
	}

	private List<Placeholder> loadPlaceholders(int page) {

		// Starts empty, so if no plugin handles the get signal, the page gets no placeholders.
		List<Placeholder> placeholders = new ArrayList<Placeholder>();
		// The handler receives the page and this same list and adds the page's placeholders to it;
		// the list is returned as the handler left it.
		SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_GET_PLACEHOLDERS, new GetPlaceholdersParams(page, placeholders)));

		return placeholders;
	}

	public interface Placeholder {

		public int getPage();
		public void setPage(int page);

		public double getPositionX();
		public double getPositionY();
		public void setPosition(double x, double y);

		public PlaceholderMode getMode();
		public void setMode(PlaceholderMode mode);

		public int getSize();
		public Drawable getDrawable();

		/**
		 * Redeclared with a Placeholder return type, and without Object's protected access, so
		 * callers can copy a placeholder without a cast.
		 */
		public Placeholder clone() throws CloneNotSupportedException;

		public void onCreate();
		public void onChange();
		public void onTap();
		public void onLongPress();
	}

	/**
	 * Applied to every placeholder at once through setPlaceholdersMode.
	 */
	public enum PlaceholderMode {VIEW, MOVE;}

	/**
	 * Payload of the get-placeholders signal: the page to query and the list the handler fills. It
	 * is an inner class, so each instance keeps a reference to its plugin.
	 */
	public class GetPlaceholdersParams {

		public Integer page;
		public List<Placeholder> placeholders;

		public GetPlaceholdersParams(Integer page, List<Placeholder> placeholders) {

			this.page = page;
			this.placeholders = placeholders;
		}
	}
}
