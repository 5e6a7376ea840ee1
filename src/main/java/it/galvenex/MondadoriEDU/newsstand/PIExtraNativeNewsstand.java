/*
 * Shows the downloadable "extra" contents in a newsstand grid and handles downloading, opening and
 * deleting them, all driven by signals from SignalCenter and by command strings from the grid
 * adapter. The init signal binds the views and creates the adapter. The refresh signal runs
 * UpdateIssuesAdapterTask, which reads database rows on a worker thread and fills the adapter on
 * the UI thread. A download command confirms with the user, checks connectivity and runs
 * ExtraContentDownload, which writes a fixed temporary zip that UnzipTask then extracts before
 * opening the reader. The adapter, the spinner and that temporary zip path are shared by all of
 * these flows.
 */
package it.galvenex.MondadoriEDU.newsstand;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.CustomAlertDialogBuilder;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.core.UnzipManager;
import it.galvenex.MondadoriEDU.core.UrlHelpers;
import it.galvenex.MondadoriEDU.data.DBExtraNewsstandService;
import it.galvenex.MondadoriEDU.data.DBNewsstandExtra;
import it.galvenex.MondadoriEDU.data.DatabaseHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements the adapter's command listener, so item actions tapped in the grid come back through
 * onCommandReceived.
 */
public class PIExtraNativeNewsstand extends PIBasePlugin implements GridNewsstandExtraAdapter.IssueCommandListener {
    protected ProgressBar spinner = null;
	protected GridNewsstandExtraAdapter newsstandAdapter = null;
	protected GridView mNewsstandExtraGridView = null;
	protected ViewGroup newsstandExtraContainer;
	
	DatabaseHelper dbHelper;

	@Override
	public Object processSignals(IPlugin sender, Signal message) {
		// Signals are matched by string resource ID, and each branch casts the payload to the type
		// its sender puts there; for the init signal that type is an Activity.
		if(message.getID() == R.string.SIGNAL_NEWSSTAND_INIT_PLUGINS){
			this.initPlugin((Activity)message.getData());
		}
		else if(message.getID() == R.string.SIGNAL_SHOW_EXTRA_NEWSSTAND){
			// Only the exact String "true" shows the container; any other payload hides it,
			// including null or Boolean.TRUE, because String.equals needs another String to match.
			newsstandExtraContainer.setVisibility(  "true".equals(message.getData()) ? View.VISIBLE : View.GONE);
		}
        else if(message.getID() == R.string.SIGNAL_NEWSSTAND_EXTRAS_REFRESH){
            // When the extras table is missing the refresh is skipped and the grid keeps its
            // contents. Otherwise the payload must be a non-null Boolean, because it is unboxed
            // into the task's boolean constructor argument.
            if(DBExtraNewsstandService.getInstance().tableExists()){
                Boolean downloadThumbs = (Boolean)message.getData();
                UpdateIssuesAdapterTask updateTask = new UpdateIssuesAdapterTask(downloadThumbs);
                updateTask.execute();
        }
        }
        else if(message.getID() == R.string.SIGNAL_NEWSSTAND_DOWNLOAD_COMPLETE){
            if(DBExtraNewsstandService.getInstance().tableExists()){
            	// This empties the grid and shows the spinner. Nothing here refills the grid, and
            	// only UpdateIssuesAdapterTask.onPostExecute hides the spinner again.
            	spinner.setVisibility(View.VISIBLE);
            	newsstandAdapter.clear();
                newsstandAdapter.notifyDataSetChanged();
            }
        }
		
		return null;
	}

	/**
	 * Must run before any other signal is handled, because the spinner, container, grid and
	 * adapter stay null until then.
	 */
	private void initPlugin(Activity parentActivity) {
		this.spinner = (ProgressBar)parentActivity.findViewById(R.id.spinnerNewsstandExtra);
		this.newsstandExtraContainer = (ViewGroup) parentActivity.findViewById(R.id.newsstandExtraContainer);
		mNewsstandExtraGridView = (GridView)parentActivity.findViewById(R.id.extraNewsstandGridView);
		this.initNewsstandView();
		
	}

	protected void initNewsstandView(){
		// Makes sure the images folder under the newsstand path exists. mkdirs also creates any
		// missing parent folders, and its result is not checked.
		File f = new File(MondadoriHelpers.getNewsStandPath()+"/images");       
		if (!(f.isDirectory())) {           
			File myNewFolder = new File(MondadoriHelpers.getNewsStandPath()+"/images");
			myNewFolder.mkdirs();
		}
		newsstandAdapter = new GridNewsstandExtraAdapter(MondadoriHelpers.getContext(), R.layout.newsstand_extra_item);
		newsstandAdapter.setCommandListener(this);
		newsstandAdapter.chapterDownloadEnabled = false;
		mNewsstandExtraGridView.setAdapter(newsstandAdapter);
    }

    @Override
    public void onCommandReceived(String command, int elementPosition) {
    	Log.i("MEBOOK",command);
    	
    	// Commands without the "vdm:" prefix are only logged, and they return before the adapter
    	// is read.
    	if(command.startsWith("vdm:")==false)
    		return;
    	
    	NewsstandExtra extra = (NewsstandExtra) newsstandAdapter.getItem(elementPosition);
    	if(command.startsWith("vdm://downloadissue/")){
    		downloadExtra(extra.getId());
    	}
    	else if(command.startsWith("vdm://readissue/")){
    		openExtra(extra.getId());
    	}
    	else if(command.startsWith("vdm://deleteissue/")){
    		deleteExtra(extra);
    	}

    }
    
    /**
     * Uses two steps: a yes/no confirmation, then a connectivity check inside the yes handler. The
     * database must hold a row for idExtra, because its title is read directly for the message.
     */
    private void downloadExtra(final String idExtra)
    {
        final AlertDialog alertDialog = new CustomAlertDialogBuilder(MondadoriHelpers.getContext()).create();
        alertDialog.setTitle(MondadoriHelpers.getString(R.string.app_name));
        DBNewsstandExtra extra = DBExtraNewsstandService.getInstance().getExtra(idExtra);
        alertDialog.setMessage( MondadoriHelpers.getContext().getString(R.string.AFLIPIT_NEWSSTAND_DOWNLOAD_ALERT,extra.title));
        
        alertDialog.setButton(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_BTN_NO), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setButton2(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_BTN_YES), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	ConnectivityManager conMan = (ConnectivityManager) MondadoriHelpers.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            	NetworkInfo netInfo = conMan.getActiveNetworkInfo();
            	// The download starts only when there is an active, connected network; otherwise
            	// an alert is shown and nothing is queued.
            	if(netInfo != null && netInfo.isConnected()){
            		HashMap<String, String> params = new HashMap<String, String>();
    				// The ID is Base64-encoded and trimmed of surrounding whitespace, then
    				// substituted for the {iss} placeholder of the download URL template. The
    				// array order, URL first and ID second, matches what doInBackground reads as
    				// params[0] and params[1].
    				params.put("{iss}", MondadoriHelpers.toBase64fromString(idExtra).trim());
    				new ExtraContentDownload().execute(new String[] {UrlHelpers.getUrl(R.string.NEWSSTAND_URL_EXTRADOWNLOAD, params), idExtra});
            	}else{
            		MondadoriHelpers.showAlertDialog((Activity)MondadoriHelpers.getContext(), MondadoriHelpers.getString(R.string.app_name), MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_NETWORK_NOT_AVAILABLE), 1, new String[]{"Ok"}, new Object[] {null}, true );
            	}
            }});
        alertDialog.show();
    }
    
    private void openExtra(String idExtra) {
        Log.d("MEBOOK", "openExtra: " + idExtra);
        // Opening is delegated to whichever plugin handles the open-reader signal; this method
        // does not check that the extra has been downloaded.
        SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_OPEN_EXTRA_READER, idExtra));

	}

	/**
	 * onPreExecute hides the grid and clears the adapter on the UI thread, doInBackground builds
	 * the list, and onPostExecute publishes it.
	 */
	class UpdateIssuesAdapterTask extends AsyncTask<Void,Void,Void>{
 		boolean downloadThumbs = false;
 		/**
 		 * Filled only on the worker thread and read only in onPostExecute, after doInBackground
 		 * has returned, so the adapter itself is touched only on the UI thread.
 		 */
 		private final ArrayList<NewsstandExtra> loadedExtras = new ArrayList<NewsstandExtra>();
        public UpdateIssuesAdapterTask(boolean downloadThumbs) {
 			this.downloadThumbs = downloadThumbs;
 		}

		protected void onPreExecute() {       
            mNewsstandExtraGridView.setVisibility(View.GONE);
			spinner.setVisibility(View.VISIBLE);
			newsstandAdapter.clear();
        }
 		
		protected Void doInBackground(Void... args) {
			// The filter string comes from whichever plugin answers the filter signal and is
			// passed unchanged to the database query.
			String filter = (String) SignalCenter.getInstance().sendSignal(null,
					new Signal(R.string.SIGNAL_NEWSSTANDDB_GET_EXTRAS_FILTER, null));
 			
			Cursor extras;
			// Any non-null reply selects the logged-in-user query. The reply's value is not
			// inspected, so even Boolean.FALSE counts as enabled.
			Object loginis = SignalCenter.getInstance().sendSignal( null, new Signal(R.string.SIGNAL_NEWSSTAND_PLUGIN_LOGIN_IS_ENABLE, null));
	    	if(loginis!=null ){
	    		extras = DBExtraNewsstandService.getInstance().getExtrasLoggedInUser(filter);
	    	} else {
	    		extras = DBExtraNewsstandService.getInstance().getExtras(filter);
	    	}
            
            if(extras != null) {
				try {
					for(int i=0; i< extras.getCount(); i++){
						try{
						DBNewsstandExtra dbExtra = new DBNewsstandExtra(extras, i);
						// Rows whose showinstore flag is false never reach the grid.
						if(dbExtra.showinstore){
    						NewsstandExtra newsstandExtra = new NewsstandExtra(dbExtra);
    						// The downloaded state is derived from disk: an extra counts as
    						// downloaded when the folder extrasPath/idissue exists, which is the
    						// same folder deleteExtra removes.
    						newsstandExtra.isDownloaded = new File(MondadoriHelpers.getExtrasPath()+"/"+dbExtra.idissue).isDirectory();
 							// Elements are collected here on the worker thread. They are added
 							// to the adapter and the grid is told about them in onPostExecute.
 							loadedExtras.add(newsstandExtra);
						}
						}catch(Exception e){
							Log.e("MEBOOK", "Error updating newsstand", e);
	        				// The first row that fails ends the loop, and the extras collected
	        				// before it are still shown.
	        				break;
						}
					}
				}
                finally
                {
                    // The cursor is closed whether the loop finishes, breaks or throws.
                    extras.close();
                }
			}
 
			return null;
 		}
        
        protected void onPostExecute(Void args) {
        	spinner.setVisibility(View.GONE);
        	mNewsstandExtraGridView.setVisibility(View.VISIBLE);
        	// Clearing again keeps the grid to exactly this task's list, even if something else
        	// added to the adapter while the worker ran.
        	newsstandAdapter.clear();
        	for (NewsstandExtra newsstandExtra : loadedExtras)
        		newsstandAdapter.addElement(newsstandExtra);
            newsstandAdapter.notifyDataSetChanged();
            // Thumbnails are fetched only when the refresh signal asked for them.
            if(downloadThumbs)
            	newsstandAdapter.downloadAllThumbs();
        }
    }
    
	/////////////////////////// DOWNLOAD MANAGER ////////////////////////////
	class ExtraContentDownload extends AsyncTask<String, String, Void>{
		ProgressDialog mProgressDialog;
		/**
		 * Carries a worker-thread failure to onPostExecute; null means the download succeeded.
		 */
		Exception mException = null;
		/**
		 * 1024*128 = 131072 bytes are read per loop pass.
		 */
		final int BUFFER_SIZE = 1024*128;
		/**
		 * Assigned on the worker thread from params[1] and read in onPostExecute, which runs after
		 * doInBackground.
		 */
		String idExtra;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();	
			mProgressDialog = new ProgressDialog(MondadoriHelpers.getContext());
			mProgressDialog.setMessage(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_DOWNLOADING));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Neither an outside tap nor the back key closes the dialog. Only the Cancel button
			// does, and it also cancels the task.
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setButton(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_BTN_CANCEL), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
						mProgressDialog.cancel();
						// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no
						// unzip follows. The copy loop also checks isCancelled and stops early.
						cancel(true);
				} });

			mProgressDialog.show();		
		}
		@Override
		protected Void doInBackground(String... params) {
		
			InputStream stream = null;
			OutputStream outputStream = null;
			
		    try { 
		    	URL url = new URL(params[0]);
		    	idExtra = new String(params[1]);
		        HttpURLConnection connection =  (HttpURLConnection) url.openConnection();
				connection.setInstanceFollowRedirects(true);
				connection.setRequestMethod("GET");
				connection.setDoInput(true);
				connection.setDoOutput(false);
				connection.setReadTimeout(10000); 
		        // On API levels above HONEYCOMB_MR2, which means 14 and up, the request asks the
		        // server to close the connection after the response.
		        if ((Build.VERSION.SDK != null) && (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)) {
		    	      connection.setRequestProperty("Connection", "close");
		    	}
		        
		        connection.connect();
		        
		        // this will be useful so that you can show a typical 0-100% progress bar
		        int lenghtOfFile = connection.getContentLength(); 
		        Log.d("MEBOOK", "Lenght of file: " + lenghtOfFile+", response code : "+connection.getResponseCode());
		        
		        // A 200 response with unknown (-1) or zero length is turned into a failure, since
		        // that length is the divisor for the percentage below.
		        if(connection.getResponseCode() == HttpURLConnection.HTTP_OK && lenghtOfFile < 1)
		        	throw new Exception();
		        
		        // Downloads the file
		        stream = new BufferedInputStream(connection.getInputStream());   
		        
		        // Create the output stream
		        String outputFolderPath = MondadoriHelpers.getTempPath();	
		        
			    // Creates the temporary folder, including any missing parents, if it does not
			    // exist yet.
			    File f = new File(outputFolderPath);
		        if (!(f.isDirectory())) {          	        	
		        	File myNewFolder = new File(outputFolderPath); // create folder if missing
		        	myNewFolder.mkdirs();
		        	Log.v("MEBOOK", "output folder:"+myNewFolder.getPath());
		        }
		        
		        // The file name is fixed and shared with UnzipTask, so each download overwrites
		        // the previous zip.
		        String outputAbsolutePath = MondadoriHelpers.getTempPath() + "/new-extras.zip";
		        Log.v("MEBOOK", "output file:"+outputAbsolutePath);
                outputStream = new BufferedOutputStream(new FileOutputStream( outputAbsolutePath));
       		
                byte data[] = new byte[BUFFER_SIZE];
                long total = 0;
                int count;
                
	            // Stops at end of stream or once the task is cancelled. For example, a
	            // 2,000,000-byte file that has read 500,000 bytes publishes "25".
	            while ((count = stream.read(data)) != -1 && isCancelled()==false) {
	            	total += count;
	                // publishing the progress....
	                publishProgress((int) (total * 100 / lenghtOfFile)+"");	                
	                outputStream.write(data,0,count);
	            }
	            outputStream.flush();
	            outputStream.close();
				stream.close();
				
	           } catch (Exception e) {
	        	// Every failure lands here, including the message-less Exception thrown for an
	        	// empty length.
	        	Log.e("MEBOOK", e.getMessage(), e);
	        	mException = e;
	        } finally{
	        	// The streams are closed again in finally, so an exception partway through still
	        	// releases them; errors from these second closes are ignored.
	        	try{
	        		if (outputStream != null) {
	        			outputStream.flush();
		            	outputStream.close();
	        		}
	        	}catch (Exception e) {}
	        	try{
	        		if (stream != null)
	        			stream.close();
	        	}catch (Exception e) {}
			 }
			return null;
		}
		@Override
		protected void onProgressUpdate(String... values) {
			// Runs on the UI thread and parses back the percentage string published by the worker.
			mProgressDialog.setProgress(Integer.parseInt(values[0]));
		}
		@Override
		protected void onPostExecute(Void result) {
			mProgressDialog.dismiss();
			// Extraction runs only when the download recorded no exception.
			if(mException == null){
                unzipExtra(idExtra);
	    	}else{
	    		MondadoriHelpers.showAlertDialog((Activity)MondadoriHelpers.getContext(), MondadoriHelpers.getString(R.string.app_name), MondadoriHelpers.getString(R.string.AFLIPIT_DOWNLOAD_ERROR), 1, new String[]{"Ok"}, new Object[] {null}, true );
	    	}
		}
	}
	
	public void unzipExtra(final String idExtra) {
		
		// The task is local to unzipExtra and captures idExtra, which it uses to mark and open the
		// extra once extraction finishes.
		class UnzipTask extends AsyncTask<Void, Void, Boolean> {

	    	AlertDialog alertDialog;

	    	@Override
	    	protected void onPreExecute() {
	    		super.onPreExecute();
	        	alertDialog = new CustomAlertDialogBuilder(MondadoriHelpers.getContext()).create();
	        	alertDialog.setTitle(MondadoriHelpers.getString(R.string.AFLIPIT_READER_SYNC_WAIT));
	        	alertDialog.setMessage( MondadoriHelpers.getString(R.string.unzip_message));
	        	alertDialog.setCanceledOnTouchOutside(false);
	        	// A blocking dialog that cannot be cancelled stays up for the whole extraction.
	        	alertDialog.setCancelable(false);
	        	
	        	alertDialog.show();
	    	}


			@Override
			protected Boolean doInBackground(Void ... params) {
				String zipFile = MondadoriHelpers.getTempPath() + "/new-extras.zip";
				// The archive is extracted into the app path root, so the zip's own entry paths
				// decide which folders are created.
				String unzipLocation = MondadoriHelpers.getAppPath() + "/";
				
	            try  {
	                UnzipManager unzipManager = new UnzipManager(zipFile, unzipLocation);
	                unzipManager.unzip();
	                
	    			File file = new File(zipFile);
	    			// The temporary zip is deleted only after a successful unzip; after a failure
	    			// it stays until the next download overwrites it.
	    			file.delete();
	            } catch (Exception ex) {
	                Log.e("MEBOOK","Errore nella decompressione del pacchetto di contenuti extra.", ex);
	                return false;
	            }
				return true;
			}

	    	@Override
	    	protected void onPostExecute(Boolean res) {
	    		super.onPostExecute(res);
	    		
	        	alertDialog.dismiss();
	        	
	        	Log.i("MEBOOK","unzip extra completed");
	        	if(res){
	        		
	        		// A linear search marks the first adapter item with a matching ID. If no item
	        		// matches, nothing is marked, but the reader is still opened.
	        		for (int i = 0; i < newsstandAdapter.getCount(); i++) {
	        			NewsstandExtra extra = (NewsstandExtra) newsstandAdapter.getItem(i);

	        			if (extra.getId().equals(idExtra)) {
	        				extra.isDownloaded = true;
	        				break;
	        			}
	        		}
	        		
	        		newsstandAdapter.notifyDataSetChanged();
                    // After a successful extraction the extra opens right away.
                    openExtra(idExtra);
	        	}else{
	        		MondadoriHelpers.showAlertDialog((Activity)MondadoriHelpers.getContext(), MondadoriHelpers.getString(R.string.app_name), MondadoriHelpers.getString(R.string.AFLIPIT_UNZIP_ERROR), 1, new String[]{"Ok"}, new Object[] {null}, true );
	        	}
	    	}
		}

		new UnzipTask().execute();
	}
	
    /**
     * Deletes only after a yes/no confirmation that names the extra by its title.
     */
    private void deleteExtra(final NewsstandExtra extra) {
        final AlertDialog alertDialog = new CustomAlertDialogBuilder(MondadoriHelpers.getContext()).create();
        alertDialog.setTitle(MondadoriHelpers.getString(R.string.app_name));
        alertDialog.setMessage(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_DELETE) + " \"" + extra.getTitle() + "\" ?");

        alertDialog.setButton(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_BTN_NO), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setButton2(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_BTN_YES), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Get extra folder
                String currentExtrasFolder = MondadoriHelpers.getExtrasPath() + "/" + extra.getId();            
                File extrasDir = new File(currentExtrasFolder);
                // If the folder does not exist, nothing changes and the dialog simply closes.
                if (extrasDir.isDirectory()) {
                    // delete the extra folder
                	MondadoriHelpers.deleteDirectory(currentExtrasFolder);
                    // Only the in-memory flag changes here; the next refresh recomputes it from
                    // disk.
                    extra.isDownloaded = false;
                    // Update the adapter
                    newsstandAdapter.notifyDataSetChanged();
                }
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }
	
    /**
     * Wraps a database row. The ID, thumbnail URL and title are read from that row on each call,
     * while the downloaded flag and the thumbnail bitmap are view state held here.
     */
    public static class NewsstandExtra implements GridNewsstandExtraAdapter.NewsstandExtraGridElement {
    	private DBNewsstandExtra dbExtra;
    	public boolean isDownloaded = false;
    	public boolean downloadStopped = false;
    	/**
    	 * A SoftReference lets the garbage collector reclaim the thumbnail under memory pressure,
    	 * so callers must check get() for null.
    	 */
    	public SoftReference<Bitmap> issueThumbBitmap;
    	
    	public NewsstandExtra(DBNewsstandExtra extra){
    		dbExtra = extra;
    	}
    	
		@Override
		public String getId() {
			return dbExtra.idissue;
		}

		@Override
		public String getThumbUrl() {
			return dbExtra.thumb_url;
		}

		@Override
		public String getTitle() {
			return dbExtra.title;
		}

		@Override
		public boolean isDownloaded() {
			return isDownloaded;
		}
		
		@Override
		public SoftReference<Bitmap> getThumbBitmap() {
			return issueThumbBitmap;
		}
		
		@Override
		public void setThumbBitmap(SoftReference<Bitmap> bitmap) {
			issueThumbBitmap = bitmap;
		}
    }
}
