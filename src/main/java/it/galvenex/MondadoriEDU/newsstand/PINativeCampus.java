/*
 * Shows a grid of campus items loaded from the local campus database and reacts to signals from
 * the signal center. INIT_PLUGINS binds the views and creates the adapter, and every other signal
 * uses those fields, so it must arrive first. A login PID update clears the grid and shows the
 * spinner. The following PID_UPDATED signal starts a background task that reads the rows, then
 * fills the adapter on the UI thread, starts the thumbnail downloads and refreshes the info text.
 * Commands from the adapter can open a URL in the browser.
 */
package it.galvenex.MondadoriEDU.newsstand;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.data.DBCampus;
import it.galvenex.MondadoriEDU.data.DBCampusService;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class PINativeCampus extends PIBasePlugin implements GridCampusAdapter.CampusCommandListener{

	
	protected ViewGroup campusContainer = null;
	protected ProgressBar spinner = null;
	protected GridCampusAdapter campusAdapter = null;
	protected GridView mCampusGridView = null;
	protected TextView mInfoCampusText = null;
	
	@Override
	public Object processSignals(IPlugin sender, Signal message) {
		if (message.getID() == R.string.SIGNAL_NEWSSTAND_INIT_PLUGINS){
			initPlugin((Activity)message.getData());
		}	
		else if (message.getID() == R.string.SIGNAL_CAMPUS_SHOW){
			// Only the exact string "true" shows the container; any other data, including null,
			// sets it to GONE.
			campusContainer.setVisibility("true".equals(message.getData()) ? ViewGroup.VISIBLE : ViewGroup.GONE);
		}		
		else if (message.getID() == R.string.SIGNAL_NEWSSTAND_LOGIN_UPDATE_USER_PID){
			showSpinner();
		}
		else if (message.getID() == R.string.SIGNAL_NEWSSTAND_PID_UPDATED){
            // A new task is built on every signal because an AsyncTask instance can be executed
            // only once.
            new UpdateItemsAdapterTask().execute();
		}
		else if (message.getID() == R.string.SIGNAL_NEWSSTAND_RELOAD) {
			initViewMessages();
		}
		return null;
	}
	
	private void initPlugin(Activity parentActivity){
		spinner = (ProgressBar)parentActivity.findViewById(R.id.campusNewsstand);
		campusContainer = (ViewGroup)parentActivity.findViewById(R.id.campusContainer);		
		mCampusGridView = (GridView)parentActivity.findViewById(R.id.campusGridView);
		mInfoCampusText = (TextView)parentActivity.findViewById(R.id.infoCampusText);
		initCampusView();
	}
	
    protected void initCampusView() {
    	// The images folder under the campus path is created with its parent folders if it is
    	// missing.
    	File imagesDir = new File(MondadoriHelpers.getCampusPath() + "/images");
		if(!imagesDir.isDirectory()) {
			File myNewFolder = new File(MondadoriHelpers.getCampusPath() + "/images");
			myNewFolder.mkdirs();
		}
    	campusAdapter = new GridCampusAdapter(MondadoriHelpers.getContext(), R.layout.campus_item);
    	campusAdapter.setCommandListener(this);
		mCampusGridView.setAdapter(campusAdapter);
		// Runs last, once the adapter exists, because the empty-message check reads the adapter
		// count.
		initViewMessages();
    	
    }
    
    
	@Override
	public void onCommandReceived(final String command, final String commandID) {
		
		if (command.startsWith("vdm:")) { 
			if (command.startsWith("vdm://openinbrowser/")) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(commandID));
				MondadoriHelpers.getContext().startActivity(browserIntent);
			}					
		}
	}
	
	private void showSpinner() {
		// Posting queues the changes on the container's UI thread. The info text is set to GONE
		// and emptied so that initViewMessages can later show the empty message.
		campusContainer.post(new Runnable() {
			public void run() {
				mCampusGridView.setVisibility(ViewGroup.GONE);
				spinner.setVisibility(ViewGroup.VISIBLE);
				campusAdapter.clear();
				mInfoCampusText.setVisibility(ViewGroup.GONE);
				mInfoCampusText.setText("");
			}
		});
	}
	
	private void initViewMessages() {
		// The result is unboxed to a Boolean, so this signal must return a non-null Boolean. When
		// no user is connected, the italic not-logged text is shown and made visible, which skips
		// the check below.
		if (!(Boolean)SignalCenter.getInstance().sendSignal(null,new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_USER_CONNECTED, null))) {
			mInfoCampusText.setTypeface(null, Typeface.ITALIC);
			mInfoCampusText.setText(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_CAMPUS_NOT_LOGGED));
			mInfoCampusText.setVisibility(ViewGroup.VISIBLE);
		}
		// The empty message appears only when the text is hidden (for example after showSpinner)
		// and the adapter has no items. Text that is already visible is left as it is.
		if (mInfoCampusText.getVisibility() == ViewGroup.GONE && campusAdapter.getCount() == 0) {
			mInfoCampusText.setTypeface(null, Typeface.NORMAL);
			mInfoCampusText.setText(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_CAMPUS_EMPTY));
			mInfoCampusText.setVisibility(ViewGroup.VISIBLE);
		}
	}
	
    /**
     * doInBackground only fills the private list off the UI thread. onPostExecute runs on the UI
     * thread and is the only place that touches the adapter and the views.
     */
    class UpdateItemsAdapterTask extends AsyncTask<Void, Void, Void> {
        private final List<CampusElement> loaded = new ArrayList<CampusElement>();
        protected Void doInBackground(Void... params) {
        	// When the table is missing, the list stays empty, but onPostExecute still hides the
        	// spinner and shows the empty message.
        	if (DBCampusService.getInstance().tableExists()) {
        		Cursor c = null;
        		try {
                	c = DBCampusService.getInstance().getCampus();
                	if (c != null) {
                		// Collects one element per cursor row, each built by DBCampus from row index
                		// i.
                		for (int i = 0; i < c.getCount(); i++) {
                			loaded.add(new CampusElement(new DBCampus(c, i)));
                		}
                	}               		
        		}catch(Exception e) {
        			// Rows read before the failure are still added to the adapter; the cursor is still
        			// closed in finally.
        			Log.e("MEBOOK", "Error updating campus newsstand", e);
        		}
        		finally {
        			if (c != null)
        				c.close();
        		}
        	}
            return null;
        }
        protected void onPostExecute(Void result) {
    		spinner.setVisibility(ViewGroup.GONE);
    		mCampusGridView.setVisibility(ViewGroup.VISIBLE);
    		for (CampusElement element : loaded) {
    			// addElement appends, so items are replaced only when showSpinner has cleared the
    			// adapter first; a PID_UPDATED without that clear adds rows to the existing ones.
    			campusAdapter.addElement(element);
    		}
    		campusAdapter.notifyDataSetChanged();
    		// Thumbnails are requested only after all elements are in the adapter and it has been
    		// notified.
    		campusAdapter.downloadAllThumbs();
    		// Called after the adapter is filled, so an empty result of 0 rows shows the empty
    		// message.
    		initViewMessages();
        }
    }
	
	// Classe relativa ad un prodotto Campus
	public static class CampusElement implements GridCampusAdapter.CampusItem {
		
		// ====================  VARIABILI DI ISTANZA ========================
		public boolean downloadStopped = false;
		/**
		 * A soft reference lets the garbage collector free the bitmap under memory pressure, so
		 * callers must handle a null reference or a null get().
		 */
		public SoftReference<Bitmap> issueThumbBitmap;
		public DBCampus dbCampusItem;

		// ====================  COSTRUTTORI ================================
		public CampusElement(DBCampus dbrow) {
			// The getters below read the row object's fields directly, with no copy.
			dbCampusItem = dbrow;
			
		}
		
		@Override
		public String getId() {
			return dbCampusItem.id;
		}

		@Override
		public String getThumbUrl() {
			return dbCampusItem.thumb_url;
		}

		@Override
		public String getTitle() {
			return dbCampusItem.title;
		}

		@Override
		public String getUrl() {
			return dbCampusItem.url;
		}
		
		// ========================= GETTERS / SETTERS =================================
		@Override
		public SoftReference<Bitmap> getThumbBitmap() {
			return issueThumbBitmap;
		}

		@Override
		public void setThumbBitmap(SoftReference<Bitmap> thumbBmp) {
			issueThumbBitmap = thumbBmp;			
		}		
	}
}
