/*
 * Shows one issue through a local HTML and JavaScript reader inside a WebView, and links that
 * reader to the rest of the app through the SignalCenter message bus. onCreate wires the page
 * buttons and the hider view to signals, registers the activity as a plugin, reads the issue id
 * and first page from the intent, counts pages, builds the access policy set and opens the issue
 * database. It then either copies the reader assets in a background task or starts the web view
 * directly. processSignals answers queries and turns navigation signals into javascript: URLs that
 * call viewer.triggerEvent. The page calls back through WebAppInterface, which stores currentPage
 * and posts signals onto the UI thread.
 */
package it.galvenex.MondadoriEDU;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import it.galvenex.MondadoriEDU.core.AccessLevel;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.data.DBEmbeddedObjectService;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Acts as an IPlugin: processSignals compares each incoming signal ID against a fixed chain of
 * cases, and returns a value only for query signals and null otherwise.
 */
public class PIMondadoriEDUReader extends Activity implements IPlugin {
	
	private WebView webContent;
	private View hider;
	private ImageButton mBtnLeftPage;
	private ImageButton mBtnRightPage;
	
	/**
	 * Number of matching files in the issue's "smaller" folder, or 0 when that folder is missing.
	 */
	private int issueTotalPage = 0;
	/**
	 * Page label last reported by the JavaScript "current-page" event; it stays null until the
	 * first such event arrives.
	 */
	private String currentPage;
	protected String currentIssue;
	protected int firstPageForIssue;
	/**
	 * Filled by loadLocalIssuePolicy in onCreate and converted to AccessLevel values for every
	 * extra-content access query.
	 */
	private Set<String> currentIssuePolicies = null;
	
	/**
	 * Action mode started on request through a signal, and finished when the page changes or a
	 * highlighter is removed.
	 */
	private ActionMode mMode;

	/**
	 * Set in initWebView before the page loads; the bridge's getImageType event reads it.
	 */
	private String issuePath;
	
	public static final String READER_FOLDER = "webreader";
	public static final String READER_VERSION_PREF_KEY = "reader_version";
	/**
	 * Compared against the stored preference, so raising this value forces the assets to be copied
	 * again; for example, a stored value of 0 is below 1 and triggers the copy.
	 */
	public static final int READER_VERSION = 1;
	
	@SuppressLint("JavascriptInterface")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// The helper context must be set before the preference reads, resource lookups and signals
		// below; onResume sets it again.
		MondadoriHelpers.setContext(this);
		// Android requires window features to be requested before setContentView, and the overlay
		// action bar is why onConfigurationChanged pushes the plugin views down by its height.
		this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.main_reader);
		
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM|ActionBar.DISPLAY_USE_LOGO);
		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		mBtnLeftPage = (ImageButton) findViewById(R.id.reader_btnLeft);
		mBtnRightPage = (ImageButton) findViewById(R.id.reader_btnRight);
		
		webContent = (WebView)findViewById(R.id.readerWebContent);
		hider = findViewById(R.id.readerHider);
		
		// A tap on the hider closes open viewers and re-enables the reader, and the "true" value
		// makes the hider GONE in the ENABLE_READER case below.
		hider.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_VIEWER_CLOSE_ALL, null));
				SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_VIEWER_ENABLE_READER, "true"));
			}
		});
		
		
		// The page buttons only send signals; the PREVPAGE and NEXTPAGE cases in processSignals
		// turn them into JavaScript calls.
		mBtnLeftPage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_VIEWER_GOTO_PREVPAGE, null));
			}
		});
		
		mBtnRightPage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_VIEWER_GOTO_NEXTPAGE, null));
			}
		});
		
		// Registration comes before the signals sent below, so the activity is already on the bus
		// when other plugins respond to them.
		SignalCenter.getInstance().registerPlugin(this);
		
		/** Read current issue from intent **/
		currentIssue = getIntent().getStringExtra("currentIssue");
		// Defaults to 0 when the extra is absent; initWebView passes this value as the index.html
		// fragment.
		firstPageForIssue = getIntent().getIntExtra("firstPageForIssue", 0);
		// Must follow the read of currentIssue, because the folder path is built from it.
		issueTotalPage = countIssuePages();
		
		/** Loading issue access policies (based on login status and user role) **/
		loadLocalIssuePolicy(currentIssue, MondadoriHelpers.getPreferenceString("userid"));
		
		/** 
		 * On Reader creation must init the issueDB
		 *  */
		SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_ISSUEDB_OPENDB, currentIssue));
		// The activity itself is the signal data, so receiving plugins get a reference to the
		// reader.
		SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_INIT_PLUGINS,this));
		
		/** Import javascript, html files if necessary **/
		if (!MondadoriHelpers.directoryExistAtPath(MondadoriHelpers.getAppPath() + "/" + READER_FOLDER) || 
				MondadoriHelpers.getPreferenceInt(READER_VERSION_PREF_KEY) < READER_VERSION) {
			
			new UpdateReaderFilesTask().execute();
		}
		else {
			initWebView();
		}
	}

	@Override
	public Object processSignals(IPlugin sender, Signal message) {
			
			// A page change refreshes the arrow buttons and ends any active action mode.
			if (message.getID() == R.string.SIGNAL_VIEWER_UPDATE_CURRENTPAGE) {
				updatePagesBtn((String) message.getData());
				if (mMode != null)
					mMode.finish();
			}
			else if (message.getID() == R.string.SIGNAL_VIEWER_GET_CURRENTPAGE) {
				return currentPage;
			}
			else if (message.getID() == R.string.SIGNAL_READER_GET_CURRENT_ISSUE) {
				return currentIssue;
			}
			else if (message.getID() == R.string.SIGNAL_VIEWER_GET_ISSSUE_TOTALPAGE) {
				return issueTotalPage;
			}
			else if (message.getID() == R.string.SIGNAL_VIEWER_GET_ISSUE_POLICY) {
				return currentIssuePolicies;
			}
			else if (message.getID() == R.string.SIGNAL_ISSUEDB_EXTRACONTENT_VERIFIED_ACCESS) {
				// The access answer comes from the database service, filtered by the policy set
				// converted into AccessLevel values.
				return DBEmbeddedObjectService.getInstance().getExtracontentAccess((String)message.getData(), AccessLevel.fromStringSet(currentIssuePolicies));
			}
			else if (message.getID() == R.string.SIGNAL_ISSUEDB_GET_PAGES_OF_EXTRACONTENT_ISSUE_VERIFIED_ACCESS) {
				String par = (String) message.getData();
				return DBEmbeddedObjectService.getInstance().getPagesOfExtraContentIssue(par, AccessLevel.fromStringSet(currentIssuePolicies));
			}
			else if (message.getID() == R.string.SIGNAL_READER_SWITCH_MODE_CLICK) {
				// Hands the signal data to the other reader mode, then closes this activity.
				SignalCenter.getInstance().sendSignal(null,new Signal(R.string.SIGNAL_OPEN_FLUID_READER, message.getData()));
				PIMondadoriEDUReader.this.finish();
			}
			else if (message.getID() == R.string.SIGNAL_VIEWER_SET_CONTENT) {
				webContent.loadUrl((String) message.getData());
			}
			else if (message.getID() == R.string.SIGNAL_VIEWER_ENABLE_READER) {
				String val = (String)message.getData();
				// Only the exact string "true" hides the hider; any other value shows it over the
				// web content so that taps reach its click listener.
				findViewById(R.id.readerHider).setVisibility(val.equals("true") ? View.GONE : View.VISIBLE);
			}
			else if (message.getID() == R.string.SIGNAL_SET_SYSTEM_UI_VISIBILIY) {
				// Switches between low-profile system UI without the action bar and normal UI with
				// it, and announces the new state each time.
				if(webContent.getSystemUiVisibility() == View.SYSTEM_UI_FLAG_VISIBLE) {
					webContent.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);	
					getActionBar().hide();
					SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_SYSTEM_UI_IS_HIDE, null));
				}
				else {
					webContent.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
					getActionBar().show();
					SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_SYSTEM_UI_IS_VISIBLE, null));
				}
			}
			else if (message.getID() == R.string.SIGNAL_SYSTEM_UI_GET_VISIBILITY_ENABLE) {
				return getActionBar().isShowing() ? true : false;
			}
			else if (message.getID() == R.string.SIGNAL_VIEWER_GOTO_PREVPAGE) {
				webContent.loadUrl("javascript:viewer.triggerEvent('fn-viewer-gotoprevpage')");
			}
			else if (message.getID() == R.string.SIGNAL_VIEWER_GOTO_NEXTPAGE) {
				webContent.loadUrl("javascript:viewer.triggerEvent('fn-viewer-gotonextpage')");
			}
			else if (message.getID() == R.string.SIGNAL_VIEWER_GOTOPAGE) {
				SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_VIEWER_CLOSE_ALL, null));
				SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_VIEWER_ENABLE_READER, "true"));
				String pageNum = (String) message.getData();
				// The label is pasted into a JavaScript array literal, so data "12" becomes
				// gotopage with [12].
				webContent.loadUrl("javascript:viewer.triggerEvent('fn-viewer-gotopage',[" + pageNum + "])");
			}
			else if (message.getID() == R.string.SIGNAL_VIEWER_REFRESH) {
				// Refresh jumps to page 0, then after 250 ms returns to currentPage minus one; for
				// currentPage "5" the second call is gotopage with [4].
				webContent.loadUrl("javascript:viewer.triggerEvent('fn-viewer-gotopage',[0])");
				final Integer currPage = Integer.valueOf(currentPage) - 1;
				webContent.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						webContent.loadUrl("javascript:viewer.triggerEvent('fn-viewer-gotopage',[" + String.valueOf(currPage) + "])");
					}
				}, 250L);
			}
			else if (message.getID() == R.string.SIGNAL_VIEWER_GOTO_FIRSTPAGE) {
				SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_VIEWER_CLOSE_ALL, null));
				SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_VIEWER_ENABLE_READER, "true"));
				webContent.loadUrl("javascript:viewer.triggerEvent('fn-viewer-gotofirstpage')");
			}
			else if (message.getID() == R.string.SIGNAL_VIEWER_GOTO_LASTPAGE) {
				SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_VIEWER_CLOSE_ALL, null));
				SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_VIEWER_ENABLE_READER, "true"));
				webContent.loadUrl("javascript:viewer.triggerEvent('fn-viewer-gotolastpage')");
			}
			else if (message.getID() == R.string.SIGNAL_VIEWER_SET_VISIBLE) {
				if (webContent == null)
					return null;
				// The comparison ignores case, and anything other than "true" hides the web view.
				if (((String)message.getData()).equalsIgnoreCase("true")) {
					webContent.setVisibility(View.VISIBLE);
				}
				else {
					webContent.setVisibility(View.GONE);
				}
				return null;
			}
			else if (message.getID() == R.string.SIGNAL_READER_START_ACTIONMODE) {
				// The callback comes from the sender; keeping the mode lets later signals finish
				// it.
				mMode = startActionMode((ActionMode.Callback) message.getData());
			}
			else if (message.getID() == R.string.SIGNAL_WEBVIEWER_REMOVE_LINEAR_HIGHLIGHTER) {
				if (mMode != null)
					mMode.finish();
			}
			else if (message.getID() == R.string.SIGNAL_WEBVIEWER_REMOVE_SHAPE_HIGHLIGHTER) {
				if (mMode != null)
					mMode.finish();
			}
			else if (message.getID() == R.string.SIGNAL_WEBVIEWER_FORCE_REDRAW) {
				webContent.loadUrl("javascript:viewer.triggerEvent('fn-viewer-forceredraw')");
			}
			else if (message.getID() == R.string.SIGNAL_WEBVIEWER_EMPTY_PAGES_CACHE) {
				webContent.loadUrl("javascript:viewer.triggerEvent('fn-clear-page-exists')");
			}
		return null;
	}

	/**
	 * A null label counts as page 1, and a label that is not an integer makes Integer.parseInt
	 * throw NumberFormatException.
	 */
	private void updatePagesBtn(String currPageLabel) {
		if (currPageLabel == null)
			currPageLabel = "1";
		if (mBtnLeftPage != null) {
			if (Integer.parseInt(currPageLabel) == 1) {
				mBtnLeftPage.setVisibility(View.GONE);
			}
			else {
				mBtnLeftPage.setVisibility(View.VISIBLE);
			}
		}
		
		// The total comes back through the bus as a boxed Integer and is unboxed into totPages.
		int totPages = (Integer) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_VIEWER_GET_ISSSUE_TOTALPAGE,null));
		
		if (mBtnRightPage != null) {
			// In landscape the right arrow hides once the label reaches the total minus one, so
			// with 10 pages it hides at 9. In portrait it hides only at exactly 10.
			if (MondadoriHelpers.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (Integer.parseInt(currPageLabel) >= totPages - 1) {
					mBtnRightPage.setVisibility(View.GONE);
				}
				else {
					mBtnRightPage.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (Integer.parseInt(currPageLabel) == totPages) {
					mBtnRightPage.setVisibility(View.GONE);
				}
				else {					
					mBtnRightPage.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Counts files in the issue's "smaller" folder whose lowercased name ends in png, jpg, pdf or
	 * js. The suffix check has no dot, so any name ending in those letters counts.
	 */
	private int countIssuePages() {
		int issuePages = 0;
		File issueDir = new File(MondadoriHelpers.getIssuesPath()+"/"+currentIssue+"/smaller");
				
		FilenameFilter filter = new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String filename) {
				String fn = filename.toLowerCase();
				if (fn.endsWith("png") || fn.endsWith("jpg") || fn.endsWith("pdf") || fn.endsWith("js") )
					return true;
				return false;
			}
		};
		
		if (issueDir.isDirectory()) {
			issuePages = issueDir.list(filter).length;
		}
		
		return issuePages;
	}
	
	private void loadLocalIssuePolicy(String idIssue, String userId) {
		// Login status is requested over the bus and unboxed from a Boolean.
		boolean userLoggedIn = (Boolean) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_USER_CONNECTED, null));
		currentIssuePolicies = new HashSet<String>();
		
		// STUDENTE is always granted. A logged-in user also gets PLUS, and DOCENTE too when the
		// stored role matches, so a logged-in DOCENTE user ends up with three entries.
		currentIssuePolicies.add(AccessLevel.STUDENTE.toString());
		if (userLoggedIn) {
			currentIssuePolicies.add(AccessLevel.PLUS.toString());
			String userRole = MondadoriHelpers.getPreferenceString("userRole");
			if (userRole.equals(AccessLevel.DOCENTE.toString())) 
				currentIssuePolicies.add(AccessLevel.DOCENTE.toString());
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is emptied and then offered to plugins through a signal, so they decide its
		// items.
		menu.clear();
		
		SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_MENU_SHOWING,menu));
		return true;
	}

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		// Home closes the issue database before finishing. After the switch, every item, home
		// included, is still forwarded as SIGNAL_MENU_TAPPED.
		case (android.R.id.home):{
			SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_ISSUEDB_CLOSEDB,null));
			finish();
			break;
		}
		default: {
			break;
		}
		}
		
		SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_MENU_TAPPED,item));

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		MondadoriHelpers.setContext(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Lets plugins react to the reader pausing.
		SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_ONPAUSE, null));
	}

	@Override
	protected void onDestroy() {
		// Undoes the software layer type that initWebView sets on the same API levels.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			webContent.setLayerType(View.LAYER_TYPE_NONE, null);
		}
		Log.d("MEBOOK","destroying reader");
		// Removes the activity from the bus so that signals stop reaching a destroyed activity.
		SignalCenter.getInstance().unregisterPlugin(this);
		super.onDestroy();
	}
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		//set top margin of the plugin views to the action bar height
		TypedValue tv = new TypedValue();
		// Resolves the theme's actionBarSize into pixels for the top margin of the plugin
		// container; if the attribute does not resolve, the margin is left unchanged.
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
		{
			int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
			ViewGroup pluginViewsContainer = (ViewGroup)findViewById(R.id.pluginViewsContainer);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)pluginViewsContainer.getLayoutParams();
			lp.topMargin = actionBarHeight;
			pluginViewsContainer.setLayoutParams(lp);
		}
		
		super.onConfigurationChanged(newConfig);
		// Plugins are told about the new configuration after the margin has been adjusted and
		// super has run.
		SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_GENERIC_DEVICE_CONFIG_CHANGE, newConfig));
	}
	
	@Override
	public String getName() {
		// Identifies this plugin by its fully qualified class name.
		return this.getClass().getName();
	}

	/**
	 * Setting any WebViewClient keeps link loads inside this WebView instead of handing them to an
	 * outside app.
	 */
	private class MyWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
		}
		
	}
	
	private void initWebView() {
		// Exposes WebAppInterface to the page's JavaScript under the name "Android".
		webContent.addJavascriptInterface(new WebAppInterface(MondadoriHelpers.getContext()), "Android");
		webContent.setWebViewClient(new MyWebViewClient());  
		// Sends the page's console output to the log with its line number and source.
		webContent.setWebChromeClient(new WebChromeClient() {
		    //Forward javascript console output to the log
		    public boolean onConsoleMessage(ConsoleMessage cm) {
		        Log.d("MEBOOK", cm.message() + " -- From line "
		                                     + cm.lineNumber() + " of "
		                                     + cm.sourceId() );
		        return true;
		    }
		});
		webContent.setFocusable(true);
		webContent.setFocusableInTouchMode(true);
		
		webContent.getSettings().setPluginState(WebSettings.PluginState.ON);
		webContent.getSettings().setJavaScriptEnabled(true);
		webContent.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			
		webContent.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webContent.getSettings().setDomStorageEnabled(true);
		webContent.getSettings().setDatabaseEnabled(true);
		webContent.getSettings().setAppCacheEnabled(true);
		
		webContent.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		// Must be set before the load below, because the page's getImageType call reads it.
		issuePath = MondadoriHelpers.getIssuesPath()+"/"+currentIssue;
		if (android.os.Build.VERSION.SDK_INT >=  android.os.Build.VERSION_CODES.LOLLIPOP) {
			webContent.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		// The first page travels as the URL fragment; for example, firstPageForIssue 3 loads
		// index.html#3.
		webContent.loadUrl("file:///"+MondadoriHelpers.getAppPath()+"/"+READER_FOLDER+"/index.html#"+firstPageForIssue);
	}
	
	/**
	 * WebView calls these annotated methods on a background thread, not the UI thread. Branches
	 * that touch views or notify plugins post a Runnable to webContent, while branches that return
	 * a value run synchronously on that thread.
	 */
	public class WebAppInterface {
	    Context mContext;

	    /** Instantiate the interface and set the context */
	    WebAppInterface(Context c) {
	        mContext = c;
	    }

	    /** Show a toast from the web page */
	    @JavascriptInterface
	    public void showToast(String toast) {
	        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
	    }
	    
	    @JavascriptInterface
	    public String triggerEvent(String event, final String[] par) {
	        
	        // Events are matched by prefix here, and a show request forwards the same parameters
	        // to both the linear and the shape highlighter.
	        if (event.startsWith("showHighlighter")) {
	        	webContent.post(new Runnable() {

					@Override
					public void run() {
						SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_WEBVIEWER_ADD_LINEAR_HIGHLIGHTER,par));
						SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_WEBVIEWER_ADD_SHAPE_HIGHLIGHTER,par));
					}
				});
	        }
	        else if (event.startsWith("hideHighlighter")) {
	        	webContent.post(new Runnable() {

					@Override
					public void run() {
						SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_WEBVIEWER_REMOVE_LINEAR_HIGHLIGHTER,null));
						SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_WEBVIEWER_REMOVE_SHAPE_HIGHLIGHTER,null));
					}
				});
	        }
	        else if (event.startsWith("current-page")) {
	        	// The label is stored on the bridge thread, and the posted Runnable reads the
	        	// field later on the UI thread.
	        	currentPage = par[0];
	        	webContent.post(new Runnable() {

					@Override
					public void run() {
						SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_VIEWER_UPDATE_CURRENTPAGE,currentPage));
					}
				});
	        }
	        else if (event.equalsIgnoreCase("getPageLabel")) {
	        	
	        	// par[0] is parsed as an Integer page index, and the label comes from whichever
	        	// plugin answers the signal.
	        	return (String) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_VIEWER_GET_PAGE_LABEL, Integer.valueOf(par[0])));
	        }
	        else if (event.equals("page-exists")) {
	        	// Reports whether a file named by par[0] exists in the issue's single_pdf folder,
	        	// answering "true" or "false".
	        	String imageFile = MondadoriHelpers.getIssuesPath()+"/"+currentIssue+"/single_pdf" + "/" + par[0];
	        	return new File(imageFile).exists() ? "true" : "false";
	        }
	        else if (event.equalsIgnoreCase("getImageType")) {
        		// The answer is "jpg" when 001.jpg exists in the page folder, and "js" otherwise.
        		return MondadoriHelpers.fileExistAtPath(issuePath + "/" + MondadoriHelpers.getString(R.string.AFLIPIT_ISSUE_PAGE_FOLDER) + "/001.jpg") ? "jpg" : "js";
        	}
	        else if (event.equalsIgnoreCase("getIssuePath")) {
	        	// The path is relative to the reader folder, so it starts with "../" followed by
	        	// the issues folder and the issue id.
	        	return "../" + MondadoriHelpers.getString(R.string.AFLIPIT_ISSUES_FOLDER) + "/" + currentIssue;
	        }
	        else if (event.equalsIgnoreCase("longtouch")) {
	        	webContent.post(new Runnable() {

					@Override
					public void run() {
						SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_SET_SYSTEM_UI_VISIBILIY,null));
					}
				});
	        }
	        else if (event.startsWith("idembed-tapped")) {
	        	webContent.post(new Runnable() {

					@Override
					public void run() {
						SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_PAGE_EXTRACONTENT_CLICKED,par[0]));
					}
				});
	        }
	        else if (event.startsWith("verifyAccessLevel")){
	         	String idEmbed = par[0];
	        	// The answer is "true" or an empty string, never "false".
	        	return (Boolean)SignalCenter.getInstance().sendSignal(null, 
	        			new Signal(R.string.SIGNAL_ISSUEDB_EXTRACONTENT_VERIFIED_ACCESS, idEmbed)) ? "true" : "";
	        }
	        else if (event.startsWith("accessControlEnabled")) {
	        	return (boolean)SignalCenter.getInstance().sendSignal(null, 
	        			new Signal(R.string.SIGNAL_ISSUEDB_EXTRACONTENT_PROFILATION_ENABLED, null)) ? "true" : "";
	        }
	        
	        // Unrecognised events, and events handled only by posting, return an empty string.
	        return "";
	    }
	}
	
	/**
	 * The copy runs in doInBackground; onPreExecute and onPostExecute run on the UI thread, around
	 * it.
	 */
	class UpdateReaderFilesTask extends AsyncTask<Void, Void, Void> {

		ProgressDialog progress = null;
		
		@Override
		protected void onPreExecute() {
			
			progress = new ProgressDialog(PIMondadoriEDUReader.this, R.style.MEBookAlertDialogStyle);
    		progress.setIndeterminate(true);
    		progress.setTitle(R.string.AFLIPIT_READER_UPDATING);
    		// The dialog cannot be cancelled, so the reader stays covered until the copy ends.
    		progress.setCancelable(false);
    		progress.show();
			
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// If the copy fails, the version preference is left unchanged, so the copy is retried
			// on next launch. The web view is initialised afterwards only if the index page exists.
			Boolean copySuccess = true;
			try {
				// Copies the "klipit" asset folder into the app's webreader folder; on
				// IOException, copySuccess becomes false.
				MondadoriHelpers.copyFileAndFolderFromAssets(true, "klipit", new File(MondadoriHelpers.getAppPath() + "/" + READER_FOLDER + "/"));
			} catch (IOException e) {
				Log.e("MEBOOK", "reader files copy failed", e);
				copySuccess = false;
			}
			
			if (copySuccess) {
				MondadoriHelpers.setPreferenceInt(READER_VERSION_PREF_KEY, READER_VERSION);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Whether the page can load depends only on index.html being present, not on the copy
			// result, so earlier copied files still allow it.
			boolean indexExists = MondadoriHelpers.fileExistAtPath(MondadoriHelpers.getAppPath() + "/" + READER_FOLDER + "/index.html");
			if (indexExists)
				initWebView();
	    	if (progress != null)
	    		progress.dismiss();
			super.onPostExecute(result);
			// When the index is missing, the issue database is closed and the activity finishes,
			// after the dialog has been dismissed.
			if (!indexExists) {
				SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_ISSUEDB_CLOSEDB,null));
				finish();
			}
		}
		
	}
}
