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

public class GridCampusAdapter extends BaseAdapter {
	/**
	 * In this format pattern %1$s stands for the item's thumb name. Formatting it with an empty
	 * string gives the base folder that thumbFileInBase checks against.
	 */
	private static final String thumbBasePath = MondadoriHelpers.getCampusPath() + "/images/%1$s";
	private CampusCommandListener commandListener;
	private LayoutInflater inflater;
	private Context mContext;
	private int thumbSampleHeightPx = 0;
	private int thumbSampleWidthPx = 0;
	static final int BUFFER_SIZE = 4096;
	private ArrayList<CampusItem> items = new ArrayList<CampusItem>();
	public boolean chapterDownloadEnabled = true;
	private Paint mThumbBorderPaint = null;
	/**
	 * The Handler binds to the Looper of the thread that constructs the adapter, so the adapter
	 * must be built on the UI thread for the posted view updates to run there.
	 */
	private Handler mHandler = new Handler();
    /**
     * Both pools are static, so every adapter instance shares them. Their queues are unbounded, so
     * while a pool is running, extra tasks wait in the queue instead of reaching the caller-runs
     * policy.
     */
    private static ThreadPoolExecutor mDownloadExecutor = new ThreadPoolExecutor(8, 8, 0,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue(),
            new ThreadPoolExecutor.CallerRunsPolicy());
    private static ThreadPoolExecutor mDiskLoadExecutor = new ThreadPoolExecutor(2, 2, 0,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue(),
            new ThreadPoolExecutor.CallerRunsPolicy());
    private int mCampusItemLayoutId;
	
	class CampusItemThumbLoader implements Runnable {
		private CampusItem item;
		private File thumbFile;
		private ImageView imageView;
		private ProgressBar loader;
		private View cellView;
		
		public CampusItemThumbLoader(
				CampusItem item,
				View cellView,
				ImageView imageView, 
				ProgressBar loader,
				File thumbFile) {
			this.item = item;
			this.imageView = imageView;
			this.loader = loader;
			this.thumbFile = thumbFile;
			this.cellView = cellView;
		}
		
		/**
		 * A null thumbFile means the thumb must be downloaded before it is decoded.
		 */
		public void run() {
			// Controlliamo se dobbiamo scaricare il file perchè non esiste
			if (thumbFile == null) {
				boolean downloadSuccess = false;
				int retryCount = 0;
				// The condition retryCount <= 1 allows at most two attempts. An IOException from
				// the connection, the streams or the path check in thumbFileInBase counts as a
				// failed attempt. After two failures thumbFile stays null.
				while (!downloadSuccess && retryCount <= 1) {				
					try {
						HashMap<String, String> par = new HashMap<String, String>();
						par.put("{issinfo}", item.getThumbUrl());
						URL thumbRemoteUrl = new URL(UrlHelpers.getUrl(
								R.string.NEWSSTAND_URL_THUMBS_URL, par));
						thumbFile = downloadCampusThumb(
								item.getThumbUrl(), thumbRemoteUrl);
						downloadSuccess = true;
					} catch (IOException e) {
						// Se c'è un'eccezione riproviamo
						retryCount++;
					}
				}
				
			}
			
			// Impostiamo l'immagine
			if (imageView != null) {
				Uri imageURI = thumbFile == null ? null :
						Uri.parse(thumbFile.getAbsolutePath());
				final Bitmap thumbImg = imageURI == null ? null :
						MondadoriHelpers.createThumbImage(imageURI, thumbSampleWidthPx,
						thumbSampleHeightPx, mThumbBorderPaint);
				// A failed load stores a SoftReference to null, so the next getView for this item
				// starts a new task.
				item.setThumbBitmap(new SoftReference<Bitmap>(thumbImg));
				mHandler.post(new Runnable() {
					public void run() {
						// Controlliamo che l'ImageView non sia stata recyclata
						if (item.getId().equals(imageView.getTag())) {
							if (thumbImg != null) { 
								imageView.setImageBitmap(thumbImg);
							}
							loader.setVisibility(View.GONE);
						} else {
							Log.i("MEBOOK", "Discarding " +
									imageView.getTag() + " for issue " + 
									item.getTitle());							
						}
				    }
				});
			}
			if (cellView != null) {
				mHandler.post(new Runnable() {
					public void run() {
						// Resettiamo il tag della cellview
						if (item.getId().equals(imageView.getTag())) {
							cellView.setTag(null);
						}
					}
				});
			}
		}
		
	    /**
	     * The data is written to a temporary name prefixed with the worker thread id, so two
	     * threads fetching the same thumb never share a partial file. The temporary file is then
	     * renamed onto the final name, and a File for the final path is returned.
	     */
	    private File downloadCampusThumb(String thumbFileName, URL remoteThumbUrl) 
	    		throws IOException {
	        OutputStream output = null;
	        InputStream input = null;
	        String thumbPath = null;

	        try {
	        	// Otteniamo il percorso del file
	        	thumbPath = String.format(thumbBasePath, thumbFileName);
	        	// Il file a cui appartiene questo percorso
	        	File thumbFile = thumbFileInBase(thumbPath);
	        	// Creiamo un path temporaneo
	            File tmpThumbFile = thumbFileInBase(String.format(
	            		thumbBasePath, "_" + Thread.currentThread().getId() + "_" + thumbFileName));
	            // Apriamo la connessione http
	            HttpURLConnection conexion = (HttpURLConnection) remoteThumbUrl.openConnection();
	            // Disattiviamo il keep alive della connessione
	            if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
	            	conexion.setRequestProperty("Connection", "close");
	            }
	            conexion.setConnectTimeout(1000);
	            // Otteniamo la connessione
	            conexion.connect();
	            // Otteniamo l'input
	            input = conexion.getInputStream();
	            // Ed apriamo l'Output un file temporaneo
	            output = new FileOutputStream(tmpThumbFile);
	            // Scarichiamo i dati in un buffer
	            byte data[] = new byte[BUFFER_SIZE];
	            int count;
	            while ((count = input.read(data)) != -1) {
	                output.write(data, 0, count);
	            }
	            // Ridenominiamo il file
	            tmpThumbFile.renameTo(thumbFile);
	        } finally {
	            // Errors while closing are swallowed so they do not replace an exception thrown by
	            // the download itself.
	            try {
	            	if (output != null) {
	            		output.flush();
	            		output.close();
	            	}
	            } catch (Exception e) { 
	            }
	            try {
	            	if (input != null) {
	            		input.close();
	            	}
	            } catch (Exception e) {
	            }
	        }
			return new File(thumbPath);
	    }
	}
	
	public interface CampusCommandListener {
		/**
		 * Questo metodo viene richiamato quando un comando di tipo custom viene 
		 * inviato dal servizio
		 * @param cmd il comando ricevuto
		 * @param url l'url associato al comando
		 */
		public void onCommandReceived(String cmd, String url);
	}
	
	/**
	 * Rejects any path whose canonical form falls outside the images folder. Example: with base
	 * <campus>/images, the name "a.jpg" resolves to <campus>/images/a.jpg and passes, while
	 * "../a.jpg" resolves to <campus>/a.jpg and throws. Appending the separator keeps a sibling
	 * folder such as images2 from passing the prefix test.
	 */
	private static File thumbFileInBase(String path) throws IOException {
		File base = new File(String.format(thumbBasePath, "")).getCanonicalFile();
		File file = new File(path);
		if (!file.getCanonicalPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Invalid thumb path: " + path);
		}
		return file;
	}
	
	public void setCommandListener(CampusCommandListener commandListener) {
		this.commandListener = commandListener;
	}
	
	public interface CampusItem {
		public String getId();
		public String getTitle();
		public String getThumbUrl();
		public String getUrl();
		public SoftReference<Bitmap> getThumbBitmap();
		public void setThumbBitmap(SoftReference<Bitmap> bitmap);
	}
	
	/**
	 * Thumbnails are decoded to 170 by 230 dp converted to pixels and outlined with a 1 dp dark
	 * gray stroke.
	 */
	public GridCampusAdapter(Context context, int campusItemLayoutId) {
		mContext = context;
		this.inflater = LayoutInflater.from(mContext);
		this.thumbSampleHeightPx = (int)
				MondadoriHelpers.convertDpToPixel(230F);
		this.thumbSampleWidthPx = (int)
				MondadoriHelpers.convertDpToPixel(170F);
		mThumbBorderPaint = new Paint();
		mThumbBorderPaint.setColor(
				mContext.getResources().getColor(R.color.mondadori_dark_gray));
		mThumbBorderPaint.setStrokeWidth(
				(int)MondadoriHelpers.convertDpToPixel(1F));
		mThumbBorderPaint.setStyle(Paint.Style.STROKE);
		mCampusItemLayoutId = campusItemLayoutId;
	}
	
	public void addElement(CampusItem item) {
		items.add(item);
	}

	public void removeElement(CampusItem item) {
		items.remove(item);
	}

	public void clear() {
		items.clear();
	}
	
	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return 1;
	}
	
	/**
	 * Scarica tutte le copertine in batch
	 */
	public void downloadAllThumbs() {
		// Queues only items whose thumb file is missing, and attaches no views. These tasks write
		// the cache but never touch cells.
		for (int i = 0; i < getCount(); i++) {
			File f = new File(String.format(thumbBasePath,
					items.get(i).getThumbUrl()));
			if (!f.exists()) {
				mDownloadExecutor.submit(new CampusItemThumbLoader(
						items.get(i), null, null, null, null));
			}
		}
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled convertView is reused as is and must come from the same RelativeLayout-based
		// layout.
		RelativeLayout itemView = (RelativeLayout)convertView;
		if (convertView == null) {
			// Se non ci stiamo riciclando una vecchia cellView
			// allora abbiamo bisogno di creare un inflater per
			// ottenere la cellView dal layout
			itemView = (RelativeLayout)inflater.inflate(
					mCampusItemLayoutId, null);
		}

		// When the image view already carries this item's id, the thumbnail and title steps below
		// are skipped, because the cell already shows this item.
		final CampusItem currItem = items.get(position);
		final ImageView itemCover =
				(ImageView)itemView.findViewById(R.id.itemCover);

		Button openBtn =
				(Button)itemView.findViewById(R.id.itemOpenBtn);
		openBtn.setVisibility(View.VISIBLE);
		// The listener is rebound on every call so a recycled cell opens its current item. Nothing
		// is sent while no command listener is set.
		openBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (commandListener != null) {
					commandListener.onCommandReceived(
							"vdm://openinbrowser/",
							currItem.getUrl());
				}
			}
		});

		// Settiamo l'immagine se richiesta
		if (!currItem.getId().equals(itemCover.getTag())) {
			// Per gestire il riciclo delle imageviews
			// settiamo il tag dell'immagine uguale alla copertina
			itemCover.setTag(currItem.getId());
			// The cell's tag is the Future of its last thumbnail task. cancel(true) interrupts
			// that task if it is still running, and any failure, including a tag of another type,
			// is ignored.
			if (itemView.getTag() != null) {
				// Annulliamo il caricamento precedente legato a questa cellview
				try {
					((Future<?>)itemView.getTag()).cancel(true);
				} catch (Exception ex) {
					// Ignoriamo
				}
			}
			// Ed indichiamo il loader
			final ProgressBar issueCoverLoader =
					(ProgressBar)itemView.findViewById(R.id.itemCoverLoader);
			//Controlliamo se abbiamo una SoftReference valida
			if (currItem.getThumbBitmap() == null ||
					currItem.getThumbBitmap().get() == null) {
				// Se la bitmap non c'è la scarico
				itemCover.setImageBitmap(null);
				// Loader on
				issueCoverLoader.setVisibility(View.VISIBLE);
				// Guardiamo se esiste il file della copertina
				File cachedCoverFile = new File(String.format(
						thumbBasePath, currItem.getThumbUrl()));
				// An existing cache file goes to the two-thread disk pool. Otherwise the task
				// downloads on the eight-thread pool. In both cases the Future is stored on the
				// cell so a later reuse can cancel it.
				if (cachedCoverFile.exists()) {
					// Facciamo caricare l'immagine dal disco
					itemView.setTag(mDiskLoadExecutor.submit(
							new CampusItemThumbLoader(currItem,
									itemView,
									itemCover,
									issueCoverLoader,
									cachedCoverFile)));
				} else {
					// Altrimenti lo scarichiamo via http
					itemView.setTag(mDownloadExecutor.submit(
							new CampusItemThumbLoader(currItem,
							itemView, itemCover, issueCoverLoader, null)));
				}
			} else {
				// Loader off
				issueCoverLoader.setVisibility(View.GONE);
				// A live SoftReference lets the bitmap be shown at once without starting a task.
				itemCover.setImageBitmap(currItem.getThumbBitmap().get());
			}
			// Impostiamo il titolo
			TextView itemTitle = (TextView)itemView.findViewById(R.id.itemTitle);
			// The title is set only when this cell switches to a different item.
			itemTitle.setText(currItem.getTitle());
		}
		return itemView;
	}
}
