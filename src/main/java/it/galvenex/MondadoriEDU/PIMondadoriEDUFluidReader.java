/*
 * Hosts a local HTML/JavaScript reader in a full-screen WebView and links it to the rest of the
 * app through the SignalCenter bus. On create it works out the issue's access levels. It then
 * makes sure the reader's web files have been copied from assets at the current version, copying
 * them in a background task if not. Finally it loads index.html with the user, issue, access
 * levels and start page in the URL. Calls from the page arrive on the "Android" JavaScript
 * interface as an event name plus a JSON array of parameters: most are forwarded as signals, and
 * queries are answered at once with a JSON array string. Results that come back as signals
 * (downloads, uploads, unzip, audio, TTS) are turned into viewer.triggerEvent calls run inside the
 * page.
 */
package it.galvenex.MondadoriEDU;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.gson.Gson;

import it.galvenex.MondadoriEDU.core.AccessLevel;
import it.galvenex.MondadoriEDU.core.ChooserWV;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.core.UrlHelpers;
import it.galvenex.MondadoriEDU.data.DBDictionaries;
import it.galvenex.MondadoriEDU.data.DBNewsstandService;
import it.galvenex.MondadoriEDU.data.DBTtsLanguages;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint checks for calls newer than the minimum API level are silenced for the whole class, so
 * calls such as getActionBar and setAllowFileAccessFromFileURLs are not flagged.
 */
@SuppressLint("NewApi")
public class PIMondadoriEDUFluidReader extends Activity implements IPlugin
{
  /**
   * Raising this number makes every install whose stored version is lower copy the reader files
   * from assets again on its next open, because initReader skips the copy only when the stored
   * value is at least this one.
   */
  public static final int FLUIDREADER_VERSION = 7;
  /**
   * Preference key for the version of the reader files last copied; it is written only after a
   * copy that threw no IOException.
   */
  public static final String FLUIDREADER_VERSION_PREF_KEY = "fluid_reader_version";  
  /**
   * Names both the asset folder that is copied and the subfolder of the app path that receives the
   * copy and serves index.html.
   */
  public static final String FLUIDREADER_FOLDER = "fluid_reader";

  
  /**
   * User id put in the reader URL when the login signal answers false.
   */
  private static final String NOT_LOGGED_USERID = "CLIENT_MEBOOK_NO_LOGIN";    
  
  /**
   * Access levels for this issue, filled by loadLocalIssuePolicy in onCreate before initReader;
   * initWebView joins them into the accesslevel URL parameter, so they must be set by then.
   */
  private Set<String> currentIssuePolicies = null;
  
  /**
   * Assigned in initReader; until then triggerFluidReaderEvent drops events instead of loading
   * them.
   */
  private WebView webContent;
  
  /**
   * One Gson instance serializes event parameters sent to the page and parses the JSON arrays the
   * page sends back.
   */
  private final Gson mGson = new Gson();
  
  /**
   * Issue id from the launching intent's "currentIssue" extra, sent as the iss URL parameter and
   * used to resolve symbolic paths.
   */
  private String idIssue;
  /**
   * Zero-based start page as text, appended to the reader URL as its fragment.
   */
  private String firstPageForIssue;
  
  /**
   * The plugin is identified by this class's fully qualified name.
   */
  @Override public String getName() { return this.getClass().getName(); }
  
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);  
    
    // The helpers' shared context must point at this activity first: the progress dialog and
    // WebAppInterface both take their context from MondadoriHelpers.getContext().
    MondadoriHelpers.setContext(this);
    this.getActionBar().hide();
    this.setContentView(R.layout.fluid_reader); 
    // Registering before the first signal goes out lets this activity receive the app's signals in
    // processSignals.
    SignalCenter.getInstance().registerPlugin(this);
    
    this.idIssue = this.getIntent().getStringExtra("currentIssue");
    // The intent page is 1-based and defaults to 1, so page 5 becomes "4" and a missing extra
    // becomes "0"; the string concatenation means the value is never null.
    this.firstPageForIssue = "" + (this.getIntent().getIntExtra("firstPageForIssue",1)-1);
    
    // The policies must exist before initReader, because initWebView reads them.
    loadLocalIssuePolicy(this.idIssue,MondadoriHelpers.getPreferenceString("userid"));
    
    // initReader only queues its work, so WebView setup runs after onCreate returns.
    this.initReader();
    
    // Sends this activity as the signal's data to whoever handles the init-plugins signal.
    SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_FLUIDREADER_INIT_PLUGINS,this));
  }
  
  /**
   * Maps each incoming signal id to a page event name and passes the signal's data through, or
   * null for events with nothing to report. Unknown ids are ignored, and the reply is always null.
   */
  @Override
  public Object processSignals(IPlugin sender, Signal message)
  {
    // Closing first sends the audio recorder close signal and then calls finish(), so the recorder
    // is told to shut down together with the reader.
    if (message.getID() == R.string.SIGNAL_FLUIDREADER_CLOSE)
    {
      SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_AUDIORECORDER_CLOSE,null));
      this.finish();
    }
    else if (message.getID() == R.string.SIGNAL_DOWNLOAD_ON_PROGRESS)
    {
      this.triggerFluidReaderEvent("fn-viewer-filedownloadprogress", message.getData());
    }    
    else if (message.getID() == R.string.SIGNAL_DOWNLOAD_ON_START)
    {
      this.triggerFluidReaderEvent("fn-viewer-filedownloadstarted", message.getData());
    }    
    else if (message.getID() == R.string.SIGNAL_DOWNLOAD_ON_SUCCESS)
    {
      this.triggerFluidReaderEvent("fn-viewer-filedownloadsuccess", message.getData());
    }
    else if (message.getID() == R.string.SIGNAL_DOWNLOAD_ON_FAIL)
    {
      this.triggerFluidReaderEvent("fn-viewer-filedownloadfailed", message.getData());
    }
    else if (message.getID() == R.string.SIGNAL_DOWNLOAD_ON_ABORT)
    {
      this.triggerFluidReaderEvent("fn-viewer-filedownloadaborted", message.getData());
    }
    else if (message.getID() == R.string.SIGNAL_FILE_UPLOAD_ON_SUCCESS)
    {
      this.triggerFluidReaderEvent("fn-viewer-fileaudiouploadsuccess", message.getData());
    }
    else if (message.getID() == R.string.SIGNAL_FILE_UPLOAD_ON_FAIL)
    {
      this.triggerFluidReaderEvent("fn-viewer-fileaudiouploadfailed", message.getData());
    }
    else if (message.getID() == R.string.SIGNAL_TTS_ON_INIT_SUCCESS)
    {
      this.triggerFluidReaderEvent("fn-tts-initsuccess", message.getData());
    }
    else if (message.getID() == R.string.SIGNAL_TTS_ON_INIT_FAILED)
    {
      this.triggerFluidReaderEvent("fn-tts-initfailed", message.getData());
    }
    else if (message.getID() == R.string.SIGNAL_TTS_ON_SPEAK_FINISHED)
    {
      // Gson turns a null parameter into the text null, so the page receives
      // triggerEvent('fn-tts-finished',null).
      this.triggerFluidReaderEvent("fn-tts-finished", null);
    }
    else if (message.getID() == R.string.SIGNAL_UNZIP_FILE_ON_SUCCESS)
    {
      this.triggerFluidReaderEvent("fn-viewer-fileunzipsuccess", message.getData());
    }
    else if (message.getID() == R.string.SIGNAL_UNZIP_FILE_ON_FAIL)
    {
      this.triggerFluidReaderEvent("fn-viewer-fileunzipfailed", message.getData());
    }
    else if (message.getID() == R.string.SIGNAL_AUDIORECORDER_REC_SUCCESS)
    {
      this.triggerFluidReaderEvent("fn-audio-recordsuccess", null);
    }
    else if (message.getID() == R.string.SIGNAL_AUDIORECORDER_REC_FAILED)
    {
      this.triggerFluidReaderEvent("fn-audio-recordfailed", message.getData());
    }
    else if (message.getID() == R.string.SIGNAL_AUDIORECORDER_PLAY_SUCCESS)
    {
      this.triggerFluidReaderEvent("fn-audio-playsuccess", message.getData());
    }
    else if (message.getID() == R.string.SIGNAL_AUDIORECORDER_PLAY_FAILED)
    {
      this.triggerFluidReaderEvent("fn-audio-playfailed", message.getData());
    }
    else if (message.getID() == R.string.SIGNAL_AUDIORECORDER_PAUSE_SUCCESS)
    {
      this.triggerFluidReaderEvent("fn-audio-pausesuccess", null);
    }
    else if (message.getID() == R.string.SIGNAL_AUDIORECORDER_PAUSE_FAILED)
    {
      this.triggerFluidReaderEvent("fn-audio-pausefailed", message.getData());
    }
    else if (message.getID() == R.string.SIGNAL_AUDIORECORDER_STOP_SUCCESS)
    {
      this.triggerFluidReaderEvent("fn-audio-stopsuccess", null);
    }
    else if (message.getID() == R.string.SIGNAL_AUDIORECORDER_STOP_FAILED)
    {
      this.triggerFluidReaderEvent("fn-audio-stopfailed", message.getData());
    }
    else if (message.getID() == R.string.SIGNAL_AUDIORECORDER_PLAY_FINISHED)
    {
      this.triggerFluidReaderEvent("fn-audio-finished", message.getData());
    }
    else if (message.getID() == R.string.SIGNAL_AUDIORECORDER_SAVESUCCESS)
    {
      this.triggerFluidReaderEvent("fn-audio-savesuccess", message.getData());
    }
    else if (message.getID() == R.string.SIGNAL_AUDIORECORDER_SAVEFAILED)
    {
      this.triggerFluidReaderEvent("fn-audio-savefailed", message.getData());
    }
    else if (message.getID() == R.string.SIGNAL_EXTRACONTENT_VIEW_DOCUMENT_FAILED)
    {
      this.triggerFluidReaderEvent("fn-extracontents-viewdocumentfailed", null);
    }
    
    return null;
  }

  /**
   * Runs viewer.triggerEvent in the page by loading a javascript: URL. For example,
   * "fn-viewer-filedeletesuccess" with new Object[]{3} becomes
   * javascript:viewer.triggerEvent('fn-viewer-filedeletesuccess',[3]). The event name is placed
   * raw between single quotes, so callers pass fixed names that contain no quote.
   */
  private void triggerFluidReaderEvent(String event, Object params)
  {
    String url = String.format("javascript:viewer.triggerEvent('%s',%s)",event,mGson.toJson(params));
    Log.d("MEBOOK", "native side triggered event: "+url);
    // Signals can arrive before initReader has assigned the WebView; events sent then are dropped.
    if (this.webContent!=null) 
      this.webContent.loadUrl(url);
  }

  /**
   * Decides whether the reader files must be copied before the page is loaded.
   */
  private void initReader()
  {
    webContent = ((WebView)findViewById(R.id.readerWebContent));
    // Posting to the view puts the check on the UI thread after onCreate, so both the AsyncTask
    // start and the WebView setup happen on the main thread.
    webContent.post(new Runnable()
    {
      @Override
      public void run()
      {
        //controllo se ho già i file 
        if ( (MondadoriHelpers.directoryExistAtPath(MondadoriHelpers.getAppPath() + "/" + FLUIDREADER_FOLDER )) && 
              MondadoriHelpers.getPreferenceInt(FLUIDREADER_VERSION_PREF_KEY) >= FLUIDREADER_VERSION)
        {
          // The folder exists and its stored version is current, so the page loads without
          // copying.
          PIMondadoriEDUFluidReader.this.initWebView();
        }
        else PIMondadoriEDUFluidReader.this.new UpdateReaderFilesTask().execute();
      }
    });
  }
  
  /**
   * Copies the reader assets off the UI thread behind a spinner that cannot be dismissed, then
   * loads the WebView whether or not the copy succeeded.
   */
  class UpdateReaderFilesTask extends AsyncTask<Void, Void, Void> 
  {
    /**
     * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread.
     */
    ProgressDialog progress = null;
    @Override protected void onPreExecute() 
    {
      // The helpers' context is this activity, set in onCreate, so the dialog opens over the
      // reader.
      this.progress = new ProgressDialog(MondadoriHelpers.getContext(), R.style.MEBookAlertDialogStyle);      
      this.progress.setIndeterminate(true);
      this.progress.setTitle(R.string.AFLIPIT_READER_UPDATING);
      // Not cancelable, so the user cannot reach the reader while its files are still being
      // written.
      this.progress.setCancelable(false);
      this.progress.show();
      super.onPreExecute();
    }

    @Override protected Void doInBackground(Void... params) 
    {
      // copio i file dal asset
      
      Boolean copySuccess = true;
      
      // Copies the asset folder into appPath/fluid_reader/. An IOException marks the copy as
      // failed, and the version is then not saved, so the copy is tried again on the next open.
      try { MondadoriHelpers.copyFileAndFolderFromAssets(true, FLUIDREADER_FOLDER, new File(MondadoriHelpers.getAppPath() + "/" + FLUIDREADER_FOLDER + "/")); }
      catch (IOException e) { copySuccess = false; }
      
      //se riesco scrivo la versione del rader sulle preferenze      
      if (copySuccess) MondadoriHelpers.setPreferenceInt(FLUIDREADER_VERSION_PREF_KEY, FLUIDREADER_VERSION);
      
      return null;
    }
    @Override protected void onPostExecute(Void result) 
    {      
      // Runs even after a failed copy, so the page loads from whatever files are in the folder;
      // the dialog is dismissed only after the load has started.
      PIMondadoriEDUFluidReader.this.initWebView();
      if (this.progress!=null) this.progress.dismiss();
      super.onPostExecute(result);
    }
  }
  
  /**
   * Installs the bridge, the clients and the settings before loading the URL. It must run after
   * currentIssuePolicies is filled and after webContent is assigned.
   */
  private void initWebView()
  {
    // Exposes the @JavascriptInterface methods of WebAppInterface to the page as
    // window.Android.showToast and window.Android.triggerEvent.
    this.webContent.addJavascriptInterface(new WebAppInterface(MondadoriHelpers.getContext()),"Android");
    this.webContent.setWebViewClient(new MyWebViewClient());
    this.webContent.setWebChromeClient(new WebChromeClient()
    {
      @Override
      public boolean onConsoleMessage(ConsoleMessage cm) 
      {
        // Page console output goes to logcat with its source and line; returning true marks the
        // message as handled.
        Log.v("MEBOOK", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
        
        return true;
      }
    });    
        
    this.webContent.setFocusable(true);
    this.webContent.setFocusableInTouchMode(true);
    this.webContent.getSettings().setPluginState(WebSettings.PluginState.ON);
    // JavaScript is required both for the reader page and for the Android bridge calls.
    this.webContent.getSettings().setJavaScriptEnabled(true);
    this.webContent.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
    // LOAD_NO_CACHE keeps the WebView from serving cached copies, so files replaced by an asset
    // update are read fresh.
    this.webContent.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    this.webContent.getSettings().setDomStorageEnabled(true);
    this.webContent.getSettings().setDatabaseEnabled(true);
    this.webContent.getSettings().setAppCacheEnabled(true);
    this.webContent.getSettings().setAllowFileAccessFromFileURLs(true);
    this.webContent.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    // Stays the not-logged id unless the login signal answers true.
    String userId = NOT_LOGGED_USERID;
    
    // The reply is unboxed, so the login signal's handler must answer with a non-null Boolean.
    if ((Boolean)SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_USER_CONNECTED,null)))
    {
        userId = MondadoriHelpers.getPreferenceString("userid");
    }
    // Comma-joined in HashSet iteration order, which is not fixed, so the page sees the same
    // levels in any order.
    String accesslevel = TextUtils.join(",", currentIssuePolicies.toArray());
    
    // Username, user id and issue go through Uri.encode, so a & or # inside them cannot end the
    // parameter or start the fragment.
    String readerUrl = String.format("file:///%s/%s/index.html?srnm=%s&usr=%s&iss=%s&accesslevel=%s", 
            MondadoriHelpers.getAppPath(),FLUIDREADER_FOLDER,            
            Uri.encode(MondadoriHelpers.getPreferenceString("username")), 
            Uri.encode(userId),
            Uri.encode(this.idIssue),
            accesslevel);
    
    Log.d("MEBOOK", "Opening reader with url: "+readerUrl);
    
    // firstPageForIssue is never null, so a fragment is always added, for example "#4" for page 5;
    // it is added after the log line, so the log shows the URL without it.
    if (this.firstPageForIssue!=null) readerUrl+="#"+this.firstPageForIssue;
    
    this.webContent.loadUrl(readerUrl);
  }
  
  
  /**
   * Maps a keyword from the page, ignoring case, to a real directory; for example ("issue","123")
   * gives issuesPath/123/fluid. Unknown keywords, and an audionotes signal that answers nothing,
   * give null.
   */
  public String decodeSymbolicPath(String path,String idIssue)
  {
    String res = null;
    if ("extra".equalsIgnoreCase(path))
    {
      res = MondadoriHelpers.getIssuesPath() + "/" + idIssue + "/extra";
    }
    else if ("audionotes".equalsIgnoreCase(path))
    {
      res = (String)SignalCenter.getInstance().sendSignal(this, 
          new Signal(R.string.SIGNAL_READER_GET_AUDIONOTES_FOLDER,idIssue));
    }
    else if ("issue".equalsIgnoreCase(path))
    {
      res = MondadoriHelpers.getIssuesPath() + "/" + idIssue + "/fluid";
    }
    else if ("issues".equalsIgnoreCase(path))
    {
      res =  MondadoriHelpers.getIssuesPath();
    }
    else if ("applicationdata".equalsIgnoreCase(path))
    {
      res =  MondadoriHelpers.getAppPath();
    }
    else if ("tempfolder".equalsIgnoreCase(path))
    {
        res =  MondadoriHelpers.getTempPath();
    }
    
    return res;
  } 
  
  /**
   * Allows a file only if its canonical path equals one of the four roots or lies beneath one.
   * Canonical paths resolve ".." and links, so appPath/fluid_reader/../../x is judged by where it
   * really lands.
   */
  private boolean isInsideReaderFolders(File file)
  {
    String[] roots = new String[] {
        MondadoriHelpers.getAppPath(),
        MondadoriHelpers.getIssuesPath(),
        MondadoriHelpers.getTempPath(),
        this.decodeSymbolicPath("audionotes", this.idIssue) };
    try
    {
      String target = file.getCanonicalPath();
      for (String root : roots)
      {
        // The audionotes root comes from a signal and may be null; it is skipped.
        if (root == null) continue;
        String base = new File(root).getCanonicalPath();
        // A separator is added before startsWith, so a root of /data/app does not match
        // /data/app2/file.
        if (target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator))
          return true;
      }
    }
    catch (IOException e) { Log.e("MEBOOK", "Error resolving path", e); }
    // Reached when no root matches or a path cannot be resolved.
    return false;
  }
  
  public class WebAppInterface 
  {
    /**
     * Context taken from the helpers when initWebView runs; it is used for toasts.
     */
    Context mContext;

    /** Instantiate the interface and set the context */
    WebAppInterface(Context c) 
    {
      mContext = c;
    }

    /** Show a toast from the web page */
    @JavascriptInterface
    public void showToast(String toast) 
    {
      // Shows page text as a short toast.
      Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * Picks a branch by event name, ignoring case; paramsJson is a JSON array. Queries return a
     * JSON array string. Posted actions return "" and report any result later through
     * triggerFluidReaderEvent.
     */
    @JavascriptInterface
    public String triggerEvent(String event, String paramsJson)
    {              
      Log.i("MEBOOK", "fluid reader triggered event: "+event+" with param "+paramsJson);
      
      if (event.equalsIgnoreCase("fn-viewer-getcontext"))      
      {
        // Returns the configured URL context as a one-element array; the text is not escaped.
        return "[\""+ MondadoriHelpers.getString(R.string.URLS_CONTEXT) +"\"]";               
      }
      
      if (event.equalsIgnoreCase("fn-viewer-openclassicreader"))      
      {
        PIMondadoriEDUFluidReader.this.webContent.post(new Runnable()
        {
          @Override
          public void run()
          {
            // Gson parses untyped JSON numbers into Double, so page 12 arrives as 12.0 and is
            // rounded back to the int 12.
            Object[] params = PIMondadoriEDUFluidReader.this.mGson.fromJson(paramsJson,Object[].class);
            Integer pageNumber = Long.valueOf(Math.round((Double)params[1])).intValue();  
            SignalCenter.getInstance()
             .sendSignal(PIMondadoriEDUFluidReader.this, 
                 new Signal(R.string.SIGNAL_OPEN_READER,new Object[]{params[0],pageNumber}));            
            
            // The classic reader is asked to open first; then this reader closes through its own
            // close signal, which also closes the audio recorder.
            SignalCenter.getInstance()
            .sendSignal(PIMondadoriEDUFluidReader.this, new Signal(R.string.SIGNAL_FLUIDREADER_CLOSE,null));
          }
        });              
      }
      else if (event.equalsIgnoreCase("fn-viewer-closefluidreader"))
      {
        PIMondadoriEDUFluidReader.this.webContent.post(new Runnable()
        {
          @Override
          public void run()
          {
            SignalCenter.getInstance().sendSignal(PIMondadoriEDUFluidReader.this, new Signal(R.string.SIGNAL_FLUIDREADER_CLOSE,null));
          }
        });        
      }
      else if (event.equalsIgnoreCase("fn-viewer-isonline"))
      {
        // Reports connectivity as [true] or [false].
        return ((MondadoriHelpers.connectionIsAvailable()) ? "[true]" : "[false]");               
      }
      else if (event.equalsIgnoreCase("fn-viewer-openurl"))
      {
        PIMondadoriEDUFluidReader.this.webContent.post(new Runnable()
        {
          @Override
          public void run()
          {
            // Only the first string is used; it goes to the open-browser signal with the flag true
            // and no sender.
            String[] params = PIMondadoriEDUFluidReader.this.mGson.fromJson(paramsJson,String[].class);
            
            SignalCenter.getInstance().sendSignal(null, 
                new Signal(R.string.SIGNAL_READER_OPEN_BROWSER,new Object[]{params[0],true}));            
          }
        });                  
      }
      else if (event.equalsIgnoreCase("fn-viewer-openurl-inbrowser"))
      {
          try
          {
              // Runs directly on the bridge thread and uses org.json instead of Gson. Only
              // malformed JSON is caught; the first element is opened with an ACTION_VIEW intent
              // from the helpers' context.
              JSONArray params = new JSONArray(paramsJson);
              String url= (String)params.opt(0);
              Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
              MondadoriHelpers.getContext().startActivity(browserIntent);
          }
          catch (JSONException e)
          {
              e.printStackTrace();
          }
      }
      else if (event.equalsIgnoreCase("fn-viewer-setstorage"))
      {
              // Storage writes are sent at once from the bridge thread rather than posted.
              SignalCenter.getInstance().sendSignal(PIMondadoriEDUFluidReader.this, 
                  new Signal(R.string.SIGNAL_FLUIDREADER_STORAGE_SET_DATA,
                 PIMondadoriEDUFluidReader.this.mGson.fromJson(paramsJson,String[].class)));
            
      }
      else if (event.equalsIgnoreCase("fn-viewer-deletestorage"))
      {
              SignalCenter.getInstance().sendSignal(PIMondadoriEDUFluidReader.this, 
                  new Signal(R.string.SIGNAL_FLUIDREADER_STORAGE_DELETE_DATA,
                 PIMondadoriEDUFluidReader.this.mGson.fromJson(paramsJson,String[].class)));
      }
      else if (event.equalsIgnoreCase("fn-viewer-getstorage"))
      {
        // The reply is inserted between brackets as it is, so it must already be JSON: a reply of
        // "abc" in quotes gives ["abc"], and no reply gives [null].
        return String.format("[%s]",
            (String)SignalCenter.getInstance().sendSignal(PIMondadoriEDUFluidReader.this, 
                new Signal(R.string.SIGNAL_FLUIDREADER_STORAGE_GET_DATA,
               PIMondadoriEDUFluidReader.this.mGson.fromJson(paramsJson,String[].class))));
      }
      else if (event.equalsIgnoreCase("fn-viewer-fileexists"))
      {
        // A trailing slash picks the directory check: "/a/b/" tests a directory and "/a/b" tests a
        // file. The path is used raw, with no symbolic decoding.
        String[] params = PIMondadoriEDUFluidReader.this.mGson.fromJson(paramsJson,String[].class);        
        return ((params[0].endsWith("/")) ? (MondadoriHelpers.directoryExistAtPath(params[0]) ? "[true]" : "[false]") : 
          (MondadoriHelpers.fileExistAtPath(params[0]) ? "[true]" : "[false]"));
      }
      else if (event.equalsIgnoreCase("fn-viewer-filedelete"))
      { 
        PIMondadoriEDUFluidReader.this.webContent.post(new Runnable() 
        {
          @Override
          public void run() 
          {
            // Expects [deletionId, path]. The id is echoed back as a number so the page can match
            // the result to its request; for example ["7", tempPath + "/a.mp3"] yields
            // fn-viewer-filedeletesuccess with [7].
            String[] params = PIMondadoriEDUFluidReader.this.mGson.fromJson(paramsJson, String[].class);

            String deletionId = params[0];
            String path = params[1];

            // Stays false for paths outside the reader folders and for paths that are neither a
            // directory nor a file, such as one that does not exist.
            boolean result = false;
            File file = new File(path);
           
            // The folder check comes before any deletion, so paths the page sends outside the app,
            // issues, temp and audionotes roots are refused.
            if (!PIMondadoriEDUFluidReader.this.isInsideReaderFolders(file))
            {
              result = false;
            }
            else if (file.isDirectory())
            {
              result = MondadoriHelpers.deleteDirectory(path);
            }
            else if (file.isFile()) 
            {
              result = MondadoriHelpers.deleteFiles(path);
            }
            
            if (result)
            {
              // Integer.valueOf requires the id to be numeric text; anything else throws, and no
              // event is sent.
              PIMondadoriEDUFluidReader.this.triggerFluidReaderEvent("fn-viewer-filedeletesuccess", new Object[]{Integer.valueOf(deletionId)});
            }
            else
            {
              PIMondadoriEDUFluidReader.this.triggerFluidReaderEvent("fn-viewer-filedeletefailed", new Object[]{Integer.valueOf(deletionId)});
            }   
          }
        }
        );
      }     
      else if (event.equalsIgnoreCase("fn-viewer-getpath"))
      {
        // Expects [keyword, issueId]; the resolved path is placed unescaped in quotes, and an
        // unknown keyword yields ["null"].
        String[] params = PIMondadoriEDUFluidReader.this.mGson.fromJson(paramsJson,String[].class);        
        return String.format("[\"%s\"]",                        
                PIMondadoriEDUFluidReader.this.decodeSymbolicPath(params[0], params[1]));
      }      
      else if (event.equalsIgnoreCase("fn-extracontents-viewdocument"))
      {
        PIMondadoriEDUFluidReader.this.webContent.post(new Runnable()
        {
          @Override
          public void run()
          {
            // The document signal receives the parsed string array plus the flag true.
            Object[] parameters = new Object[] {PIMondadoriEDUFluidReader.this.mGson.fromJson(paramsJson,String[].class), true};
            
            SignalCenter.getInstance()
              .sendSignal(PIMondadoriEDUFluidReader.this, new Signal(R.string.SIGNAL_EXTRACONTENT_VIEW_DOCUMENT,parameters));
          }
        });
      }       
      else if (event.equalsIgnoreCase("fn-extracontents-canopenremotely"))
      {
        Boolean canopen = (Boolean)SignalCenter.getInstance().sendSignal(
            PIMondadoriEDUFluidReader.this,new Signal(R.string.SIGNAL_EXTRACONTENT_CAN_OPEN_REMOTELY,PIMondadoriEDUFluidReader.this.mGson.fromJson(paramsJson,String[].class)));
        // A missing or non-true reply counts as false.
        return ((Boolean.TRUE.equals(canopen)) ? "[true]" : "[false]");
      }
      else if (event.equalsIgnoreCase("fn-viewer-filedownload"))
      {
        PIMondadoriEDUFluidReader.this.webContent.post(new Runnable()
        {
          @Override
          public void run()
          {
              // Parameters are parsed as Object[], so JSON numbers reach the download handler as
              // Double.
              SignalCenter.getInstance()
              .sendSignal(PIMondadoriEDUFluidReader.this, new Signal(R.string.SIGNAL_DOWNLOAD_START,PIMondadoriEDUFluidReader.this.mGson.fromJson(paramsJson,Object[].class)));
          }
        });
      }
      else if (event.equalsIgnoreCase("fn-viewer-filedownloadabort"))
      {
        PIMondadoriEDUFluidReader.this.webContent.post(new Runnable()
        {
          @Override
          public void run()
          {
              // Only the first integer of the array is sent with the abort signal.
              Integer[] params = PIMondadoriEDUFluidReader.this.mGson.fromJson(paramsJson,Integer[].class);
              SignalCenter.getInstance()
              .sendSignal(PIMondadoriEDUFluidReader.this, new Signal(R.string.SIGNAL_DOWNLOAD_ABORT,params[0]));
          }
        });
      }
      else if (event.equalsIgnoreCase("fn-viewer-fileaudioupload"))
      {
        PIMondadoriEDUFluidReader.this.webContent.post(new Runnable()
        {
          @Override
          public void run()
          {
              SignalCenter.getInstance()
              .sendSignal(PIMondadoriEDUFluidReader.this, new Signal(R.string.SIGNAL_FILE_UPLOAD,PIMondadoriEDUFluidReader.this.mGson.fromJson(paramsJson,Object[].class)));
          }
        });
      }
      else if (event.equalsIgnoreCase("fn-viewer-fileunzip"))
      {
        PIMondadoriEDUFluidReader.this.webContent.post(new Runnable()
        {
          @Override
          public void run()
          {
              SignalCenter.getInstance()
              .sendSignal(PIMondadoriEDUFluidReader.this, new Signal(R.string.SIGNAL_UNZIP_FILE,PIMondadoriEDUFluidReader.this.mGson.fromJson(paramsJson,Object[].class)));
          }
        });
      }  
      else if (event.equalsIgnoreCase("fn-audio-stop"))
      {
        PIMondadoriEDUFluidReader.this.webContent.post(new Runnable()
        {
          @Override
          public void run()
          {
              // Stop takes no parameters from the page.
              SignalCenter.getInstance()
              .sendSignal(PIMondadoriEDUFluidReader.this, new Signal(R.string.SIGNAL_AUDIORECORDER_STOP,null));
          }
        });
      }
      else if (event.equalsIgnoreCase("fn-audio-play"))
      {
        PIMondadoriEDUFluidReader.this.webContent.post(new Runnable()
        {
          @Override
          public void run()
          {
              // Play and pause forward the page's string parameters unchanged.
              SignalCenter.getInstance()
              .sendSignal(PIMondadoriEDUFluidReader.this, new Signal(R.string.SIGNAL_AUDIORECORDER_PLAY,PIMondadoriEDUFluidReader.this.mGson.fromJson(paramsJson,String[].class)));
          }
        });
      }
      else if (event.equalsIgnoreCase("fn-audio-pause"))
      {
        PIMondadoriEDUFluidReader.this.webContent.post(new Runnable()
        {
          @Override
          public void run()
          {
              SignalCenter.getInstance()
              .sendSignal(PIMondadoriEDUFluidReader.this, new Signal(R.string.SIGNAL_AUDIORECORDER_PAUSE,PIMondadoriEDUFluidReader.this.mGson.fromJson(paramsJson,String[].class)));
          }
        });
      }
      else if (event.equalsIgnoreCase("fn-audio-record"))
      {
        PIMondadoriEDUFluidReader.this.webContent.post(new Runnable()
        {
          @Override
          public void run()
          {
              // Recording starts without parameters; its result comes back as
              // fn-audio-recordsuccess or fn-audio-recordfailed.
              SignalCenter.getInstance()
              .sendSignal(PIMondadoriEDUFluidReader.this, new Signal(R.string.SIGNAL_AUDIORECORDER_REC,null));
          }
        });
      }
      else if (event.equalsIgnoreCase("fn-audio-save"))
      {
        PIMondadoriEDUFluidReader.this.webContent.post(new Runnable()
        {
          @Override
          public void run()
          {
              SignalCenter.getInstance()
              .sendSignal(PIMondadoriEDUFluidReader.this, new Signal(R.string.SIGNAL_AUDIORECORDER_SAVE,PIMondadoriEDUFluidReader.this.mGson.fromJson(paramsJson,String[].class)));
          }
        });
      }
      else if (event.equalsIgnoreCase("fn-tts-getdblanguages"))
      {
          // Answered on the bridge thread. If the table check fails the result is [], otherwise
          // each row becomes {"value":...,"label":...}.
          JSONArray outjsonarray = new JSONArray();
          if ( DBNewsstandService.getInstance().checkTtsLanguagesTable()) 
          {
              Cursor ttslangs = DBNewsstandService.getInstance().getAllTtsLanguages();
              try
              {
              for (int i=0;i<ttslangs.getCount();i++)
              {
                  DBTtsLanguages language = new DBTtsLanguages( ttslangs,i);
                  try
                {
                    JSONObject dblang = new JSONObject()
                            .put("value", language.value)
                            .put("label", language.label);
                    // A row that cannot be built is logged and left out, and the rest are still
                    // returned.
                    outjsonarray.put(dblang);
                }
                    catch (JSONException e)
                {
                    e.printStackTrace();
                }
              }
              }
              finally { ttslangs.close(); }
          }
          return outjsonarray.toString();
      }
      else if (event.equalsIgnoreCase("fn-tts-play"))
      {
        PIMondadoriEDUFluidReader.this.webContent.post(new Runnable()
        {
          @Override
          public void run()
          {
              String[] params = PIMondadoriEDUFluidReader.this.mGson.fromJson(paramsJson,String[].class);
              // The page's string parameters are passed unchanged to the speak signal; completion
              // returns as fn-tts-finished.
              SignalCenter.getInstance()
              .sendSignal(PIMondadoriEDUFluidReader.this, new Signal(R.string.SIGNAL_TTS_SPEAK,params));
          }
        });
      }
      else if (event.equalsIgnoreCase("fn-tts-init"))
      {
        PIMondadoriEDUFluidReader.this.webContent.post(new Runnable()
        {
          @Override
          public void run()
          {
              // Init has no parameters; its result returns as fn-tts-initsuccess or
              // fn-tts-initfailed.
              SignalCenter.getInstance()
              .sendSignal(PIMondadoriEDUFluidReader.this, new Signal(R.string.SIGNAL_TTS_INIT,null));
          }
        });
        
      }  
      else if (event.equalsIgnoreCase("fn-tts-stop"))
      {
        PIMondadoriEDUFluidReader.this.webContent.post(new Runnable()
        {
          @Override
          public void run()
          {
              SignalCenter.getInstance()
              .sendSignal(PIMondadoriEDUFluidReader.this, new Signal(R.string.SIGNAL_TTS_STOP,null));
          }
        });
        
      } 
      else if (event.equalsIgnoreCase("fn-viewer-getsearchboxurl"))
      {
        // Builds the JSON by hand: one inner array per dictionary,
        // [id,title,url,dir1,dir2,label1,label2], with missing directions and labels written as
        // null. A null cursor falls through to the final "".
        Cursor c = DBNewsstandService.getInstance().getAllDictionaries();
        String cur = "";
        if (c!=null)
        {
        try 
        {
                    
          cur=cur.concat("[");
          // The page fills {word} and {lang}; the session's tags and the auth are filled here, as click-and-search does.
          HashMap<String,String> pageTags = new HashMap<String,String>();
          pageTags.put("{word}", "{word}"); pageTags.put("{lang}", "{lang}");
          
          for (int i=0;i<c.getCount();i++)
          {
              DBDictionaries dict = new DBDictionaries(c,i);
                // The auth placeholder is appended before UrlHelpers fills the URL's tags, and
                // JSONObject.quote escapes each string.
                cur=cur.concat("["+dict.id+","+JSONObject.quote(dict.title)+","+JSONObject.quote(UrlHelpers.getUrl(dict.url + "&auth={vdmth}",pageTags))+","+
                        (dict.direction1==null ? "null" : JSONObject.quote(dict.direction1))+","+
                        (dict.direction2==null ? "null" : JSONObject.quote(dict.direction2))+","+
                        (dict.labeldirection1==null ? "null" : JSONObject.quote(dict.labeldirection1))+","+
                        (dict.labeldirection2==null ? "null" : JSONObject.quote(dict.labeldirection2))
                        +"]");
                // A comma goes between entries but not after the last, so two rows give
                // [[...],[...]].
                if (i < c.getCount()-1) {cur=cur.concat(",");}
          }

         cur=cur.concat("]");

          
        }
        catch (Exception e) { Log.e("MEBOOK", "Error create dictionaries json", e); }
        finally { c.close(); }
        // If the loop throws, the error is logged and the partly built text is returned, which may
        // not be valid JSON.
        return cur;
        }
      }
      else if (event.equalsIgnoreCase("fn-viewer-getappversion"))
      {
      
        // App version name as a one-element array.
        return "[\""+ MondadoriHelpers.getAppVersionName()+"\"]";
      
      }
      else if (event.equalsIgnoreCase("fn-viewer-getosversion"))
      {
           return "[\""+ Build.VERSION.RELEASE+"\"]";
      }
      else if (event.equalsIgnoreCase("fn-viewer-getdevice"))
      {
        // The device type is always reported as tablet, whatever the hardware.
        return "[\"tablet\"]";
      }
      else if (event.equalsIgnoreCase("fn-viewer-getdevicebrand"))
      {
        return "[\""+ Build.MANUFACTURER+"\"]";
      }
      else if (event.equalsIgnoreCase("fn-viewer-getdevicemodel"))
      {
        return "[\""+ Build.MODEL+"\"]";
      }
      else if (event.equalsIgnoreCase("fn-viewer-open-webview-with-content"))
      {
        // Expects [content, url]: index 0 is passed as "content" and index 1 as "url". NEW_TASK is
        // added because the call comes from the bridge thread.
        String params [] = mGson.fromJson(paramsJson,String[].class);
        startActivity(new Intent(mContext, ChooserWV.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("url", params[1])
                .putExtra("content", params[0]));

      }

      // Returned for posted actions and for events that match no branch.
      return "";
    }
  }
  
  /**
   * After each page load finishes, asks for the current page through a signal with no sender.
   */
  private class MyWebViewClient extends WebViewClient 
  {
    @Override
    public void onPageFinished(WebView view, String url) 
    {
      SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_VIEWER_GET_CURRENTPAGE,null));
    }
  }
  
  /**
   * Every user gets STUDENTE; a logged-in user also gets PLUS, and DOCENTE when the stored role
   * matches it. Logged out gives one level, and a logged-in teacher gives three.
   */
  private void loadLocalIssuePolicy(String currentIssue, String userId)
  {
    Boolean isLoggedIn = (Boolean)SignalCenter.getInstance().sendSignal(null, 
        new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_USER_CONNECTED,null));
    
    this.currentIssuePolicies = new HashSet<String>();
    
    this.currentIssuePolicies.add(AccessLevel.STUDENTE.toString());
    
    // Unboxed, so the login signal must answer with a non-null Boolean.
    if (isLoggedIn)
    {
      this.currentIssuePolicies.add(AccessLevel.PLUS.toString());
      
      String userRole = MondadoriHelpers.getPreferenceString("userRole");
      
      // For logged-in users the stored userRole must be set, because equals is called on it.
      if (userRole.equals(AccessLevel.DOCENTE.toString()))
      {
        this.currentIssuePolicies.add(AccessLevel.DOCENTE.toString());
      }
    }
  }  
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // The menu is emptied and handed to signal handlers to fill; returning true shows it.
    menu.clear();
    SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_MENU_SHOWING,menu));    
    return true;
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Always true, so the menu is shown as built in onCreateOptionsMenu.
    return true;
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();    
    // The helpers' context is shared, so it is pointed back at this activity on each resume;
    // dialogs and intents started through getContext() then stay tied to the visible reader.
    MondadoriHelpers.setContext(this);
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    // Forwards the new configuration to handlers of the config-change signal.
    SignalCenter.getInstance()
      .sendSignal(this, new Signal(R.string.SIGNAL_GENERIC_DEVICE_CONFIG_CHANGE,newConfig));
  }
  
  @Override
  protected void onDestroy()
  {
    // Unregisters before super, so no signal reaches the activity during teardown.
    SignalCenter.getInstance().unregisterPlugin(this);
    super.onDestroy();
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) 
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Forwards the result as [requestCode, resultCode, data].
    SignalCenter.getInstance()
      .sendSignal(this, new Signal(R.string.SIGNAL_FLUIDREADER_ACTIVITY_RESULT,new Object[]{requestCode,resultCode,data}));     
  }
  
  @Override
  public void onBackPressed()
  {
    // super is not called, so Back does not close the activity; the page decides, for example by
    // sending fn-viewer-closefluidreader.
    this.triggerFluidReaderEvent("fn-device-backpressed",null);
  }
}
