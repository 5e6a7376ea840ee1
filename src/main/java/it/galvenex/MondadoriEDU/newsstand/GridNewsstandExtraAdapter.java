/*
 * Binds a list of newsstand elements to grid cells. Downloaded items get delete and read buttons,
 * and the others get a download button; each click is passed to the listener as a command string
 * with the cell position. A cover comes from the element's soft-referenced bitmap if it is still
 * held. Otherwise it is read from the images folder on a two-thread pool, or downloaded there on
 * an eight-thread pool. The cover's tag holds the element id and the cell's tag holds the pending
 * Future, so a recycled cell cancels its old load and drops late results meant for another
 * element.
 */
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

public class GridNewsstandExtraAdapter extends BaseAdapter
{
   /**
    * Size in bytes of the copy buffer used when streaming a downloaded thumbnail to disk.
    */
   static final int BUFFER_SIZE = 4096;

   private Context mContext;
   private int thumbSampleHeightPx = 0;
   private int thumbSampleWidthPx = 0;
   private LayoutInflater inflater;

   private ArrayList<NewsstandExtraGridElement> issues = new ArrayList<NewsstandExtraGridElement>();

   /**
    * The thumb URL value of an element is used directly as the file name in %1$s; a "_"-prefixed
    * name in the same folder serves as the download's temporary file.
    */
   private static final String thumbBasePath = MondadoriHelpers.getNewsStandPath() + "/images/%1$s";
   public boolean chapterDownloadEnabled = true;

   private IssueCommandListener commandListener;

   private Paint mThumbBorderPaint = null;

   /**
    * A Handler built with no arguments binds to the looper of the constructing thread, so the
    * adapter must be created on the UI thread for the posted cover updates to touch views safely.
    */
   private Handler mHandler = new Handler();
   /**
    * Both pools are static, so every adapter instance shares the same eight download threads and
    * two disk threads. The queues are unbounded, so tasks wait rather than run on the caller while
    * the pool is live.
    */
   private static ThreadPoolExecutor mDownloadExecutor = new ThreadPoolExecutor(8, 8, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.CallerRunsPolicy());
   private static ThreadPoolExecutor mDiskLoadExecutor = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.CallerRunsPolicy());

   private int mNewsstandItemLayoutId;

   public GridNewsstandExtraAdapter(Context c, int newsstandItemLayoutId)
   {
      mContext = c;
      inflater = LayoutInflater.from(mContext);

      // Target thumbnail size of 170 x 230 dp, converted to pixels and passed to createThumbImage
      // when decoding.
      this.thumbSampleHeightPx = (int) MondadoriHelpers.convertDpToPixel(230);
      this.thumbSampleWidthPx = (int) MondadoriHelpers.convertDpToPixel(170);

      mThumbBorderPaint = new Paint();
      mThumbBorderPaint.setColor(mContext.getResources().getColor(R.color.mondadori_dark_gray));
      mThumbBorderPaint.setStrokeWidth((int) MondadoriHelpers.convertDpToPixel(1));
      mThumbBorderPaint.setStyle(Paint.Style.STROKE);

      this.mNewsstandItemLayoutId = newsstandItemLayoutId;
   }

   public void setCommandListener(IssueCommandListener commandListener)
   {
      this.commandListener = commandListener;
   }

   public void addElement(NewsstandExtraGridElement issue)
   {
      this.issues.add(issue);
   }

   public void removeElement(NewsstandExtraGridElement issue)
   {
      this.issues.remove(issue);
   }

   public void clear()
   {
      this.issues.clear();
   }

   @Override
   public int getCount()
   {
      return issues.size();
   }

   @Override
   public Object getItem(int position)
   {
      return issues.get(position);
   }

   @Override
   public long getItemId(int position)
   {
      // Every position reports the same id, 1.
      return 1;
   }

   /**
    * Pre-fetches covers: a view-less loader is queued only for elements whose file is absent, so
    * it downloads without decoding. The returned Futures are not kept and cannot be cancelled.
    */
   public void downloadAllThumbs()
   {
      for (int pos = 0; pos < getCount(); pos++)
      {
         File thumbFile = new File(String.format(thumbBasePath, this.issues.get(pos).getThumbUrl()));
         if (!thumbFile.exists())
            mDownloadExecutor.submit(new IssueThumbLoader(this.issues.get(pos), null, null, null, null));
      }
   }

   /**
    * Buttons and listeners are reset on every call because a recycled convertView still carries
    * the previous element's state. The listeners capture this call's position.
    */
   public View getView(final int position, View convertView, ViewGroup parent)
   {
      RelativeLayout issueView = (RelativeLayout) convertView;

      if (convertView == null)
      {
         // if convertView's not recycled, initialize some attributes
         issueView = (RelativeLayout) inflater.inflate(mNewsstandItemLayoutId, null);
      }

      final NewsstandExtraGridElement currIssue = issues.get(position);

      final ImageView issueCover = (ImageView) issueView.findViewById(R.id.issueCover);
      final Button deleteBtn = (Button) issueView.findViewById(R.id.issueDeleteBtn);
      final Button downloadBtn = (Button) issueView.findViewById(R.id.issueDownloadBtn);
      final Button readBtn = (Button) issueView.findViewById(R.id.issueReadBtn);
      if (currIssue.isDownloaded())
      {
         deleteBtn.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               if (commandListener != null)
                  commandListener.onCommandReceived("vdm://deleteissue/", position);
            }
         });
         deleteBtn.setVisibility(View.VISIBLE);

         readBtn.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               if (commandListener != null)
                  commandListener.onCommandReceived("vdm://readissue/", position);
            }
         });
         readBtn.setVisibility(View.VISIBLE);

         downloadBtn.setVisibility(View.GONE);
      }
      else
      {
         downloadBtn.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               if (commandListener != null)
                  commandListener.onCommandReceived("vdm://downloadissue/", position);
            }
         });
         downloadBtn.setVisibility(View.VISIBLE);

         deleteBtn.setVisibility(View.GONE);
         readBtn.setVisibility(View.GONE);
      }

      // Cover and title are rebound only when the cover's tag differs from this element's id, so
      // repeated calls for the same element leave a running load untouched.
      if (!currIssue.getId().equals(issueCover.getTag()))
      {
         issueCover.setTag(currIssue.getId());

         // cancel the thumb load still pending for the recycled cell
         if (issueView.getTag() != null)
            try
            {
               ((Future<?>) issueView.getTag()).cancel(true);
            }
            catch (Exception ex)
            {
            }

         final ProgressBar issueCoverLoader = (ProgressBar) issueView.findViewById(R.id.issueCoverLoader);
         // The soft reference may have been cleared by the garbage collector; get() then returns
         // null and the cover is loaded again.
         final Bitmap cachedThumb = currIssue.getThumbBitmap() == null ? null : currIssue.getThumbBitmap().get();
         if (cachedThumb == null)
         {
            issueCover.setImageBitmap(null);
            issueCoverLoader.setVisibility(View.VISIBLE);

            // An existing file goes to the disk pool for decoding only; otherwise the loader gets
            // a null file and downloads first. Either Future becomes the cell's tag so a later
            // rebind can cancel it.
            File thumbFile = new File(String.format(thumbBasePath, currIssue.getThumbUrl()));
            if (thumbFile.exists())
               issueView.setTag(mDiskLoadExecutor.submit(new IssueThumbLoader(currIssue, issueView, issueCover, issueCoverLoader, thumbFile)));
            else
               issueView.setTag(mDownloadExecutor.submit(new IssueThumbLoader(currIssue, issueView, issueCover, issueCoverLoader, null)));
         }
         else
         {
            issueCoverLoader.setVisibility(View.GONE);
            issueCover.setImageBitmap(cachedThumb);
         }

         TextView issueTitle = (TextView) issueView.findViewById(R.id.issueTitle);
         issueTitle.setText(currIssue.getTitle());
      }

      return issueView;
   }

   public interface NewsstandExtraGridElement
   {
      public boolean isDownloaded();

      public String getTitle();

      public String getId();

      public String getThumbUrl();

      public SoftReference<Bitmap> getThumbBitmap();

      public void setThumbBitmap(SoftReference<Bitmap> thumbBitmap);
   }

   public interface IssueCommandListener
   {
      public void onCommandReceived(String command, int position);
   }

   /**
    * Downloads the thumbnail when no file was given. It then decodes the file, caches the bitmap
    * on the element and posts it to the cell, unless imageView is null.
    */
   class IssueThumbLoader implements Runnable
   {
      private ImageView imageView;
      private ProgressBar loader;
      private NewsstandExtraGridElement issue;
      private File thumbFile;
      private View cellView;

      public IssueThumbLoader(NewsstandExtraGridElement issue, View cellView, ImageView imageView, ProgressBar loader, File thumbFile)
      {
         this.issue = issue;
         this.imageView = imageView;
         this.loader = loader;
         this.thumbFile = thumbFile;
         this.cellView = cellView;
      }

      @Override
      public void run()
      {
         if (thumbFile == null)
         {
            boolean downloadSuccess = false;
            int retryCount = 0;

            // Allows at most two attempts: retryCount 0 and 1. After a second IOException,
            // thumbFile stays null, so the cover is left empty and the spinner is hidden.
            while (!downloadSuccess && retryCount <= 1)
            {
               try
               {
                  HashMap<String, String> par = new HashMap<String, String>();
                  par.put("{issinfo}", this.issue.getThumbUrl());
                  URL thumbRemoteUrl = new URL(UrlHelpers.getUrl(R.string.NEWSSTAND_URL_THUMBS_URL, par));
                  // Locks on the interned thumb string, so loaders for the same thumbnail share
                  // one lock, for example a prefetch and a getView. The existence check inside the
                  // lock lets the second loader reuse the file the first one wrote instead of
                  // downloading it again.
                  synchronized (this.issue.getThumbUrl().intern())
                  {
                     File existingFile = new File(String.format(thumbBasePath, this.issue.getThumbUrl()));
                     this.thumbFile = existingFile.exists() ? existingFile : downloadIssueThumb(this.issue.getThumbUrl(), thumbRemoteUrl);
                  }
                  downloadSuccess = true;
               }
               catch (IOException ioExc)
               {
                  Log.e("MEBOOK", ioExc.getMessage());
                  retryCount++;
               }
            }
         }

         if (this.imageView != null)
         {
            Uri imageURI = thumbFile == null ? null : Uri.parse(thumbFile.getAbsolutePath());
            final Bitmap thumbImg = imageURI == null ? null : MondadoriHelpers.createThumbImage(imageURI, thumbSampleWidthPx, thumbSampleHeightPx, mThumbBorderPaint);
            // Even a null bitmap is cached; getView treats a null get() as uncached, so a failed
            // cover is retried on the next bind.
            this.issue.setThumbBitmap(new SoftReference<Bitmap>(thumbImg));

            mHandler.post(new Runnable()
            {

               @Override
               public void run()
               {
                  // Runs on the handler's thread. If the cell was rebound to another element
                  // meanwhile, the tag no longer matches and the result is dropped, leaving that
                  // element's own loader and Future in place.
                  if (issue.getId().equals(imageView.getTag()))
                  {
                     if (thumbImg != null)
                        imageView.setImageBitmap(thumbImg);

                     loader.setVisibility(View.GONE);
                     cellView.setTag(null);
                  }
                  else
                     Log.i("MEBOOK", "Discarding " + imageView.getTag() + " for issue " + issue.getTitle());

               }
            });

         }

      }

      private File downloadIssueThumb(String thumbFileName, URL remoteThumbUrl) throws IOException
      {
         InputStream input = null;
         OutputStream output = null;

         // The data is written under the "_"-prefixed name and then renamed. This way the final
         // path, which the exists() checks look for, never names a partly written file. Example:
         // "abc.jpg" is written to "_abc.jpg" and then moved to "abc.jpg".
         File thumbFile = new File(String.format(GridNewsstandExtraAdapter.thumbBasePath, thumbFileName));

         try
         {
            String thumbPathTmp = String.format(GridNewsstandExtraAdapter.thumbBasePath, "_" + thumbFileName);
            File thumbFileTmp = new File(thumbPathTmp);

            HttpURLConnection conexion = (HttpURLConnection) remoteThumbUrl.openConnection();
            // Asks the server to close the connection after the response, only on API levels above
            // HONEYCOMB_MR2.
            if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
               conexion.setRequestProperty("Connection", "close");

            // Connecting gives up after one second with an IOException, which run() counts as a
            // failed attempt.
            conexion.setConnectTimeout(1000);
            conexion.connect();

            input = conexion.getInputStream();
            output = new FileOutputStream(thumbFileTmp);
            byte data[] = new byte[GridNewsstandExtraAdapter.BUFFER_SIZE];
            int count;
            while ((count = input.read(data)) != -1)
               output.write(data, 0, count);

            thumbFileTmp.renameTo(thumbFile);
            return thumbFile;
         }
         finally
         {
            // Streams are closed whatever the outcome, and close errors are ignored; an
            // IOException from the body still propagates to run() for the retry.
            try
            {
               if (output != null)
               {
                  output.flush();
                  output.close();
               }

               if (input != null)
                  input.close();
            }
            catch (Exception ex)
            {
            }
         }
      }
   }
}
