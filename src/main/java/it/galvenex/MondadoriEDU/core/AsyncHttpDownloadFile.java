/*
 * Downloads a URL to a local file path on a background thread, copying the response in 512 KiB
 * chunks until the stream ends or the task is cancelled. Failures are logged and stored in the
 * public exception field rather than thrown. The result is always an empty string, so callers must
 * check exception once the task finishes.
 */
package it.galvenex.MondadoriEDU.core;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class AsyncHttpDownloadFile extends AsyncTask<Void, Void, String> {
	
	private String targetUrl;
	private String destinationPath;
	public Exception exception;
	
	public AsyncHttpDownloadFile(String postUrl, String destpath) {
		this.targetUrl = postUrl;
		this.destinationPath = destpath;
	}

	@Override
	protected String doInBackground(Void... params) {
		int count = 0;
		InputStream input = null;
		OutputStream output = null;
		
		try {
		    //
		    // Define the URLConnection
		    //
			URL url = new URL(this.targetUrl);			
			
		    URLConnection conexion = url.openConnection(); 
		    
		    // On API levels above HONEYCOMB_MR2 the request asks the server to close the
		    // connection after the response.
		    if ( Build.VERSION.SDK != null 
		            && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2 ) {
		        conexion.setRequestProperty( "Connection", "close" ); 
		    }
		    
		    conexion.connect(); 

		    conexion.getContentLength(); 
			
		    // download the file 
		    input = new BufferedInputStream(conexion.getInputStream()); 
		    output = new BufferedOutputStream(new FileOutputStream(this.destinationPath)); 
		    
		    byte data[] = new byte[524288];
		    
		    long total = 0;
		    
		    while ((count = input.read(data)) != -1) { 
		    	// Cancellation is checked only after each read returns, so a cancelled task leaves
		    	// a partial file at destinationPath.
		    	if (this.isCancelled())
		    		break;
		    	
		        total += count; 
		        output.write(data, 0, count); 
		    }
		} catch (Exception e) {
			Log.e("MEBOOK", "Error downloading file "+this.targetUrl, e);
			this.exception = e;
		} finally {
			// Streams may be null if the download failed early; an output error is recorded in exception
			try {
				if (output != null) {
					output.flush();
					output.close(); 
				}
			} catch (Exception e){
				Log.e("MEBOOK", "Error writing file "+this.destinationPath, e);
				// If both the download and the final write failed, the earlier download error is
				// the one kept.
				if (this.exception == null)
					this.exception = e;
			} finally {
				try {
					// Errors while closing the input stream are ignored.
					if (input != null)
						input.close();
				} catch (Exception e){
				}
			}
		}
		
		return "";
	}

}
