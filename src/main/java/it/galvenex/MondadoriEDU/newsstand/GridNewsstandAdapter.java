package it.galvenex.MondadoriEDU.newsstand;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.UrlHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GridNewsstandAdapter extends BaseAdapter {
	static final int BUFFER_SIZE = 4096;
	/**
	 * Template for the cached cover file; %1$s is replaced by the element's getThumbUrl value,
	 * which names the file both for the existence check and as the download target.
	 */
	private static final String thumbBasePath = MondadoriHelpers.getNewsStandPath() + "/images/%1$s"; 
    // Whether the chapter download button is shown
    public boolean chapterDownloadEnabled = true;
    /**
     * Decode bounds for covers (170x230 dp converted to pixels), passed to createThumbImage
     * together with the border paint.
     */
    private int thumbSampleHeightPx = 0;
    private int thumbSampleWidthPx = 0;
	private IssueCommandListener commandListener;
	private ArrayList<NewsstandGridElement> issues = new ArrayList<NewsstandGridElement>();
	private LayoutInflater inflater;
	private Paint mThumbBorderPaint = null;
	/**
	 * Created with no Looper argument, so posted runnables run on the thread that constructed the
	 * adapter, normally the UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Static, so all adapter instances share it: 8 fixed threads and an unbounded queue, so
	 * CallerRunsPolicy only comes into play once the executor is shut down.
	 */
	private static ThreadPoolExecutor mDownloadExecutor = new ThreadPoolExecutor(8, 8, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.CallerRunsPolicy());
	/**
	 * Reading covers that already exist on disk uses a separate pool of 2 threads, so slow network
	 * downloads do not hold up cached covers.
	 */
	private static ThreadPoolExecutor mDiskLoadExecutor = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.CallerRunsPolicy());

	private Context mContext;
	private int mNewsstandItemLayoutId;

	public GridNewsstandAdapter(Context context, int newsstandItemLayoutId)
	{
		mContext = context;
		inflater = LayoutInflater.from(mContext);
		
        thumbSampleHeightPx = (int)MondadoriHelpers.convertDpToPixel(230);
        thumbSampleWidthPx = (int)MondadoriHelpers.convertDpToPixel(170);
		
		mThumbBorderPaint = new Paint();
		mThumbBorderPaint.setColor(mContext.getResources().getColor(R.color.mondadori_dark_gray));
		mThumbBorderPaint.setStrokeWidth( (int)MondadoriHelpers.convertDpToPixel(1) );
		mThumbBorderPaint.setStyle(Paint.Style.STROKE);
		
		mNewsstandItemLayoutId = newsstandItemLayoutId;
	}
	
	public void setCommandListener(IssueCommandListener listener)
	{
		commandListener=listener;
	}
	
	public void addElement(NewsstandGridElement issue)
	{
		issues.add(issue);
	}
	
	public void removeElement(NewsstandGridElement issue)
	{
		issues.remove(issue);
	}
	
	public void clear()
	{
		issues.clear();
	}
	
	@Override
	public int getCount()
	{
		return (issues.size());
	}

	@Override
	public Object getItem(int position)
	{
		return(issues.get(position));
	}

	@Override
	public long getItemId(int position)
	{
		return(1L);
	}
	
	/**
	 * Launches the background task to download the thumbnails of the issues 
	 */
	public void downloadAllThumbs()
	{
		// Prefetch only: the loader gets no views, so it only writes missing files and sets no
		// bitmap or tag, and the Futures are not kept, so these tasks cannot be cancelled.
		for (int pos = 0; pos < getCount(); pos++) {
			File thumbFile = new File( String.format(thumbBasePath, issues.get(pos).getThumbUrl()));
			if ( !thumbFile.exists() ) {
				mDownloadExecutor.submit(new IssueThumbLoader(issues.get(pos),null,null,null,null));
			}
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		RelativeLayout issueView;

		// Recycled cells are reused as they are; the layout root must be a RelativeLayout for this
		// cast.
		issueView = (RelativeLayout)convertView;

		if ( convertView == null )
			issueView = (RelativeLayout)inflater.inflate(mNewsstandItemLayoutId, null);

		final NewsstandGridElement currIssue = issues.get(position);
		ImageView issueCover = (ImageView) issueView.findViewById(R.id.issueCover);		

		Button deleteBtn = (Button) issueView.findViewById(R.id.issueDeleteBtn);
		// Listeners are reattached on every bind so that each one captures the current position
		// rather than the position the recycled cell held before.
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if ( commandListener != null )
					commandListener.onCommandReceived("vdm://deleteissue/", position);
			}

		});
		
		Button downloadBtn = (Button) issueView.findViewById(R.id.issueDownloadBtn);
		downloadBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if ( commandListener != null )
					commandListener.onCommandReceived("vdm://downloadissue/", position);
			}
			
		});
		
		Button readBtn = (Button) issueView.findViewById(R.id.issueReadBtn);
		readBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if ( commandListener != null )
					commandListener.onCommandReceived("vdm://readissue/", position);
			}
			
		});

		// The chapter and update buttons may be absent from the layout and are null-checked; the
		// other buttons are used without a check.
		Button chapterDownloadBtn = (Button) issueView.findViewById(R.id.issueChapterDownloadBtn);
		if (chapterDownloadBtn != null) {
			chapterDownloadBtn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if ( commandListener != null )
						commandListener.onCommandReceived("vdm://chapterdownloadissue/", position);

				}
				
			});
		}
		
		Button downloadFluidBtn = (Button) issueView.findViewById( R.id.issueFluidDownloadBtn);
		downloadFluidBtn.setOnClickListener( new  View.OnClickListener() {
			public void onClick(View v)
			{
				if ( commandListener != null )
					commandListener.onCommandReceived("vdm://downloadfluidissue/", position);
			}
		});

        Button issueUpdateBtn = (Button) issueView.findViewById(R.id.issueUpdateBtn);
        if (issueUpdateBtn != null) {
            issueUpdateBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (commandListener != null)
                        commandListener.onCommandReceived("vdm://downloadissueupdate/", position);
                }
            });
        }

		// Nothing downloaded: only download (plus chapter if chapterDownloadEnabled) is shown.
		// Example: standard downloaded, fluid enabled, fluid not downloaded → delete, read and
		// fluid download are visible, while download and chapter are hidden.
		if ( !currIssue.isStandardDownloaded() && !currIssue.isFluidDownloaded() ) {
			downloadBtn.setVisibility(View.VISIBLE);
            if (chapterDownloadBtn != null)
                chapterDownloadBtn.setVisibility(this.chapterDownloadEnabled? View.VISIBLE:View.GONE);
            deleteBtn.setVisibility(View.GONE);
			readBtn.setVisibility(View.GONE);
			downloadFluidBtn.setVisibility(View.GONE);
		} else {
            deleteBtn.setVisibility(View.VISIBLE);
			readBtn.setVisibility(View.VISIBLE);
			if ( currIssue.isStandardDownloaded() ) {
				downloadBtn.setVisibility(View.GONE);
                if (chapterDownloadBtn != null)
                    chapterDownloadBtn.setVisibility(View.GONE);
			} else {
				downloadBtn.setVisibility(View.VISIBLE);
                if (chapterDownloadBtn != null)
                    chapterDownloadBtn.setVisibility(this.chapterDownloadEnabled? View.VISIBLE:View.GONE);
			}
			if (currIssue.isStandardDownloaded() && currIssue.isFluidEnable() && !currIssue.isFluidDownloaded() )
				downloadFluidBtn.setVisibility(View.VISIBLE);
			else
				downloadFluidBtn.setVisibility(View.GONE);
		}

		// A preview is offered while the standard edition is not downloaded.
		Button previewBtn = (Button) issueView.findViewById(R.id.issuePreviewDownloadBtn);
		previewBtn.setVisibility(!currIssue.isStandardDownloaded() && currIssue.isPreviewAvailable() ? View.VISIBLE : View.GONE);
		previewBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if ( commandListener != null )
					commandListener.onCommandReceived("vdm://downloadpreview/", position);
			}
		});

        // An update is offered only for a downloaded standard edition.
        if (issueUpdateBtn != null)
            issueUpdateBtn.setVisibility(currIssue.isStandardDownloaded() && currIssue.isUpdateAvailable() ? View.VISIBLE:View.GONE);

		// see if the issue id assigned to the coverImageView is the same as the current issue,
		// if not then reset the image to blanc
		if ( !currIssue.getId().equals(issueCover.getTag()) ) {
			// The tag is set before the load starts, because the loader compares it with the issue
			// id to decide whether its result still belongs to this cell. Cover and title are
			// reset only when the issue changes, so rebinding the same issue keeps what is shown.
			issueCover.setTag(currIssue.getId());
			
			// The cell's tag holds the Future of its previous load; cancel(true) stops a queued
			// task or interrupts a running one, and any failure is ignored.
			if ( issueView.getTag() != null )
				try {
					((Future)issueView.getTag()).cancel(true);
				} catch ( Exception e ) {
					// ignored
				}
			
			ProgressBar issueCoverLoader = (ProgressBar)issueView.findViewById(R.id.issueCoverLoader);
			
			// The bitmap is held softly and can be cleared by the garbage collector, so both the
			// reference and its referent are checked.
			if( currIssue.getThumbBitmap() != null && currIssue.getThumbBitmap().get() != null )
			{
				issueCoverLoader.setVisibility(View.GONE);
				issueCover.setImageBitmap(currIssue.getThumbBitmap().get());
			}
			else
			{
				// Clears the previous issue's cover so it is not shown while the new one loads.
				issueCover.setImageBitmap(null);
				issueCoverLoader.setVisibility(View.VISIBLE);
				File thumbFile = new File( String.format(thumbBasePath, currIssue.getThumbUrl()));
				if ( thumbFile.exists() )
					issueView.setTag(mDiskLoadExecutor.submit(new IssueThumbLoader(currIssue, issueView, issueCover, issueCoverLoader,thumbFile)));
				else
					issueView.setTag(mDownloadExecutor.submit(new IssueThumbLoader(currIssue, issueView, issueCover, issueCoverLoader,null)));
			}
			
			// Set only inside the changed-issue block, like the cover.
			TextView issueTitle = (TextView) issueView.findViewById(R.id.issueTitle);
			issueTitle.setText(currIssue.getTitle());
		}

		return(issueView);
	}
	
	/**
	 * A runnable with two modes: when thumbFile is null it downloads the cover first; otherwise it
	 * decodes the given file. Null views mean prefetch only.
	 */
	class IssueThumbLoader implements Runnable {
		private NewsstandGridElement issue;
		private ImageView imageView;
		private ProgressBar loader;
		private View cellView;
		private File thumbFile ;

		public IssueThumbLoader(NewsstandGridElement issue, View cellView, ImageView imageView, ProgressBar loader, File thumbFile) {
			this.issue = issue;
			this.imageView = imageView;
			this.loader = loader;
			this.thumbFile = thumbFile;
			this.cellView = cellView;
		}

		@Override
		public void run() {
			if ( thumbFile == null ){
				boolean downloadSuccess = false;
				int retryCount = 0;
				// At most two attempts (retryCount 0 and 1); each IOException is logged and
				// counted, and success leaves thumbFile pointing at the cached file.
				while ( !downloadSuccess && retryCount <= 1 ){
					try {
	                    HashMap<String, String> par = new HashMap<String, String>();
	                    par.put("{issinfo}", issue.getThumbUrl());
						URL thumbRemoteUrl = new URL(UrlHelpers.getUrl(R.string.NEWSSTAND_URL_THUMBS_URL,par));
						thumbFile = downloadIssueThumb(issue.getThumbUrl(), thumbRemoteUrl);
						downloadSuccess = true;
					} catch (IOException e) {
						Log.e("MEBOOK", e.getMessage());
						retryCount ++;
					}					
				}
			}
			if ( imageView != null && thumbFile == null ){
				// Both attempts failed: the cover tag is reset so the next bind of the cell retries.
				mHandler.post(new Runnable(){
					public void run() {
						if ( issue.getId().equals(imageView.getTag()) )
							imageView.setTag(null);
					}
				});
			} else if ( imageView != null ){
				// Decoding runs on the worker thread. The bitmap is stored on the element so later
				// binds can skip the load, and the UI update is dropped if the cover now shows
				// another issue.
				Uri imageURI = Uri.parse(thumbFile.getAbsolutePath());
				final Bitmap thumbImg = MondadoriHelpers.createThumbImage(imageURI, thumbSampleWidthPx, thumbSampleHeightPx, mThumbBorderPaint);
				issue.setThumbBitmap(new SoftReference<Bitmap>(thumbImg));
				mHandler.post(new Runnable(){
					public void run() {
						if ( issue.getId().equals(imageView.getTag()) ) {
							if ( thumbImg != null){
								imageView.setImageBitmap(thumbImg);
							}
							// The spinner is hidden even when decoding returned null.
							loader.setVisibility(View.GONE);
						}else {
							Log.i("MEBOOK", "Discarding " + imageView.getTag() + " for issue " + issue.getTitle());
						}
					}
				});
			}
			
			// Clears the stored Future once this load has finished, so a later rebind does not try
			// to cancel a completed task.
			if( cellView != null )
				mHandler.post(new Runnable(){
					public void run() {
						// Cleared on the UI thread, and only while the cell still shows this issue.
						if ( issue.getId().equals(imageView.getTag()) )
							cellView.setTag(null);
					}
				});

		}
		
		/**
		 * Streams the response into a temporary file in the same folder and renames it to the
		 * final name only after the whole body is read. Example: thread 12 and name a.jpg give
		 * _12_a.jpg, so a partial download never matches the exists() check in getView, and
		 * concurrent threads never share a temporary file.
		 */
		private File downloadIssueThumb(String thumbFileName, URL remoteThumbUrl) throws IOException {
			File thumbFile = new File( String.format(thumbBasePath, thumbFileName));
			String thumbPathTmp = String.format(thumbBasePath, "_" + Thread.currentThread().getId() + "_" + thumbFileName);
			InputStream input = null;
			OutputStream output = null;
			File thumbFileTmp = new File (thumbPathTmp);
			HttpURLConnection conexion = null;
			try {
				conexion = (HttpURLConnection) remoteThumbUrl.openConnection();
				// Sends "Connection: close" only above API level 13 (HONEYCOMB_MR2).
				if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
					conexion.setRequestProperty("Connection", "close");
				}
                // A 1-second connect timeout; a timeout surfaces as an IOException and counts as a
                // failed attempt in run().
                conexion.setConnectTimeout(1000);
				conexion.connect();
				input = conexion.getInputStream();
				output = new FileOutputStream(thumbFileTmp);
				byte[] data=new byte[BUFFER_SIZE];
				int count;
				while ((count = input.read(data)) != -1)
					output.write(data, 0, count);
				thumbFileTmp.renameTo(thumbFile);
			} catch (IOException e) {
				// Rethrown so run() can count the retry; the finally block still closes the
				// streams and connection, ignoring errors while closing.
				throw e;
			} finally {
				try {
					if ( output != null ) {
						output.flush();
						output.close();
					}
				} catch (Exception e) {
					// Just ignore this
				}
				try {
					if ( input != null )
						input.close();
				} catch (Exception e) {
					// Just ignore this
				}
				if ( conexion != null )
					conexion.disconnect();
			}
			return thumbFile;
		}	
	}
	
	// INTERFACES
	public interface IssueCommandListener {
		public void onCommandReceived(String commandURL, int position);
	}
	
	/**
	 * getId identifies the issue in view tags, getThumbUrl names the cached file and fills
	 * {issinfo} in the download URL, and the boolean flags drive button visibility.
	 */
	public interface NewsstandGridElement {
		public String getId();
		public String getTitle();
		public String getThumbUrl();
		public SoftReference<Bitmap> getThumbBitmap();
		public void setThumbBitmap(SoftReference<Bitmap> bitmap);
		public boolean isStandardEnable();
		public boolean isFluidEnable();
		public boolean isStandardDownloaded();
		public boolean isFluidDownloaded();
        public boolean isUpdateAvailable();
        public boolean isPreviewAvailable();
    }
}
