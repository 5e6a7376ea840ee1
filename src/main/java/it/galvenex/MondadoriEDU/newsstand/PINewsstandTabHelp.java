/*
 * Adds a help tab to the parent activity's action bar and shows or hides a help panel in response
 * to newsstand signals. The init signal carries the activity, and from it the plugin keeps the
 * help container and adds a tab tagged with the plugin's title. Tap and unselect signals carry a
 * tab title, and only those equal to this plugin's title act. The first matching tap sets up the
 * WebView and loads the bundled help page; later taps just show the container again. The init
 * signal must arrive first, because the tap and unselect paths use the activity and container it
 * stores.
 */
package it.galvenex.MondadoriEDU.newsstand;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

public class PINewsstandTabHelp extends PIBasePlugin {

	protected WebView webContent = null;
	protected ViewGroup helpContainer;
	protected Activity mParentActivity;

	private int mIcon;
	private String mTitle;

	public PINewsstandTabHelp(String title, int icon) {
		mTitle = title;
		mIcon = icon;
	}

	/**
	 * Helper method that adds the help tab to the action bar of the parent activity.
	 */
	private void initPlugin(Activity parentActivity) {
		mParentActivity = parentActivity;
		helpContainer = (ViewGroup) mParentActivity.findViewById(R.id.helpContainer);

			ActionBar tabBar = parentActivity.getActionBar();

			// The current tab count is the index just past the last tab, so the help tab is
			// appended after the tabs already present.
			int mPosition = tabBar.getTabCount();

			ActionBar.Tab newTab = tabBar.newTab()
									.setIcon(mIcon)
									.setTag(mTitle);

			// The activity must implement ActionBar.TabListener, otherwise this cast throws
			// ClassCastException.
			newTab.setTabListener((ActionBar.TabListener)mParentActivity);
			tabBar.addTab(newTab, mPosition);
	}

	@Override
	public Object processSignals(IPlugin sender, Signal message) {
		if (message.getID() == R.string.SIGNAL_NEWSSTAND_INIT_PLUGINS) {
			initPlugin((Activity)message.getData());
		}
		else if (message.getID() == R.string.SIGNAL_NEWSSTAND_TAB_TAPPED) {
			// The title, also set as the tab's tag, serves as the tab identifier, so signals for
			// other tabs are ignored.
			if (mTitle.equals((String) message.getData())) {
				// The WebView is set up lazily on the first tap; a null field marks that setup has
				// not run yet.
				if(webContent == null) {
					initWebView();
				}
				else {
					helpContainer.setVisibility(View.VISIBLE);
					helpContainer.bringToFront();
				}
			}
		}
		else if (message.getID() == R.string.SIGNAL_NEWSSTAND_TAB_UNSELECTED) {
			if (mTitle.equals((String) message.getData())) {
				helpContainer.setVisibility(View.GONE);
			}

		}

		return null;
	}
	
	@SuppressLint("ClickableViewAccessibility")
	public void initWebView() {
		webContent = (WebView)mParentActivity.findViewById(R.id.helpWebView);
        WebSettings settings = webContent.getSettings();
        settings.setJavaScriptEnabled(true);
        webContent.setBackgroundColor(Color.TRANSPARENT); //This line make the background transparent 
        settings.setLoadsImagesAutomatically(true);
        
        webContent.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					// chiusura delle popup presenti in edicola
					SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_CLOSE_ALL, null));
				}
				// Returning false leaves the event to the WebView, so scrolling and links keep
				// working after the close-all signal is sent.
				return false;
			}
		});
        
        WebChromeClient wc=new WebChromeClient();
        webContent.setWebChromeClient(wc);
        webContent.setVisibility(View.VISIBLE);
        helpContainer.setVisibility(View.VISIBLE);
        helpContainer.bringToFront();
        
		webContent.loadUrl("file:///android_asset/help/index.html");

    }

}
