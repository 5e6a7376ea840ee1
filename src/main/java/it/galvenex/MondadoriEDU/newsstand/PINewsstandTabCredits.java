/*
 * Provides a Credits tab whose web page is set up lazily on the first tap and afterwards only
 * shown and hidden. The page is a local HTML asset with JavaScript on, and it can call back
 * through "JSInterface" to read the app version or open a contact form. Opening the form asks the
 * login plugin whether a user is connected. If so, it posts device details, the user's ids and a
 * JSON map of downloaded issues to the contact URL, then opens the reply in ChooserWV. If no user
 * is connected or the network is down, an alert is shown on the UI thread instead.
 */
package it.galvenex.MondadoriEDU.newsstand;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.ChooserWV;
import it.galvenex.MondadoriEDU.core.DownloadUploadHelper;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.core.UrlHelpers;
import it.galvenex.MondadoriEDU.data.DBIssue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PINewsstandTabCredits extends PIBasePlugin
{
	protected Activity mParentActivity;
	protected ViewGroup creditsContainer;
	protected WebView webContent;
	private String mTitle;
	private int mIcon;
	private int mPosition;

	
	public PINewsstandTabCredits(String title, int icon)
	{
		mTitle = title;
		mIcon = icon;
	}

	
	private void initPlugin(Activity parentActivity)
	{
		mParentActivity = parentActivity;

			creditsContainer = (ViewGroup)mParentActivity.findViewById(R.id.creditsContainer);
			
			ActionBar tabBar = parentActivity.getActionBar();
			// The tab goes at the end of the bar, and the activity must implement
			// ActionBar.TabListener for the cast to succeed.
			mPosition = tabBar.getTabCount();
			ActionBar.Tab newTab = tabBar.newTab().setIcon(mIcon).setTag(mTitle);
			newTab.setTabListener((ActionBar.TabListener) mParentActivity);
			tabBar.addTab(newTab, mPosition);
	}
	
	
	@Override
	public Object processSignals(IPlugin sender, Signal message)
	{
		if (message.getID() == R.string.SIGNAL_NEWSSTAND_INIT_PLUGINS)
			initPlugin((Activity) message.getData());
		else if (message.getID() == R.string.SIGNAL_NEWSSTAND_TAB_TAPPED)
		{
			if (mTitle.equals(message.getData()))
			{
				// A null webContent marks the first tap; initWebView both configures the page and
				// makes the container visible.
				if (webContent == null)
					initWebView();
				else
				{
					creditsContainer.setVisibility(View.VISIBLE);
					creditsContainer.bringToFront();
				}
			}
		}
		else if (message.getID() == R.string.SIGNAL_NEWSSTAND_TAB_UNSELECTED)
		{
			if (mTitle.equals(message.getData()))
				creditsContainer.setVisibility(View.GONE);
		}
		return null;
	}


	@SuppressLint("ClickableViewAccessibility")
	public void initWebView()
	{
		webContent = (WebView)mParentActivity.findViewById(R.id.creditsWebView);
		WebSettings mWebSettings = webContent.getSettings();
		mWebSettings.setJavaScriptEnabled(true);

		webContent.setBackgroundColor(Color.TRANSPARENT); //Transparent
		mWebSettings.setLoadsImagesAutomatically(true);

		webContent.setOnTouchListener(new View.OnTouchListener() 
		{
			public boolean onTouch(View v, android.view.MotionEvent event) 
			{
				// On finger lift the other panels are closed, and returning false lets the WebView
				// still handle the touch as usual.
				if (event.getAction() == MotionEvent.ACTION_UP) 
					SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_CLOSE_ALL, null));
				return false;
			}
		});
		webContent.setWebChromeClient(new WebChromeClient());

		// Both methods can be called from the page's JavaScript as JSInterface.getAppVersion() and
		// JSInterface.openContactUsForm().
		webContent.addJavascriptInterface(new Object() 
		{

			@JavascriptInterface
			public String getAppVersion() throws PackageManager.NameNotFoundException
			{
				// Returns the versionName from the package info of the app's own package.
				return MondadoriHelpers.getContext().getPackageManager().getPackageInfo(MondadoriHelpers.getContext().getPackageName(), 0).versionName;
			}

			@JavascriptInterface
			public void openContactUsForm() throws PackageManager.NameNotFoundException
			{
				openContactUs();
			}

		}, "JSInterface");
		webContent.setVisibility(View.VISIBLE);
		webContent.bringToFront();
		creditsContainer.setVisibility(View.VISIBLE);
		webContent.loadUrl("file:///android_asset/credits/credits.html");
	}


	public void openContactUs()
	{
		// The connected state is taken from whichever plugin answers LOGIN_USER_CONNECTED, and the
		// result is cast to boolean.
		if ((boolean) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_USER_CONNECTED, null)))
		{
			// The POST runs on the calling thread, which is the page's JavaScript thread when the
			// page triggers it.
			String response = contactUsRequest();
			// A null response, from being offline or from an IOException, opens nothing; the
			// offline case has already shown its own alert.
			if (response != null) 
				mParentActivity.startActivity(new Intent(MondadoriHelpers.getContext(), ChooserWV.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra("url", MondadoriHelpers.getString(R.string.CONTACT_US_URL))
				.putExtra("content", response));
		}
		else
		{
			// The page calls this on its JavaScript thread, so the alert is built on the UI thread.
			mParentActivity.runOnUiThread(new Runnable() {
				public void run() {
					MondadoriHelpers.showAlertDialog((Activity)MondadoriHelpers.getContext(), "Attenzione", (MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_CONTACTUS_NOTLOGGEDIN)), 1, new String[]{"Ok"}, new Object[]{null}, true);
				}
			});
		}
	}
	
	
	private String contactUsRequest()
	{
		String response = null;
		if(MondadoriHelpers.connectionIsAvailable()) 
		{
			Cursor c = (Cursor) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTANDDB_GET_ISSUES, null));
			JSONObject downloadIssues = new JSONObject();
			// Builds a JSON object keyed by issue id with the title as value; if two rows share an
			// id, the later title overwrites the earlier one.
			for (int i = 0; i < c.getCount(); i++)
			{
				DBIssue issue = new DBIssue(c, i);
				try 
				{
					downloadIssues.put(issue.idissue, issue.title);
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
			// The cursor is closed once every row has been read, before the network call.
			c.close();
			
			String contactUsUrl = UrlHelpers.getUrl(R.string.CONTACT_US_URL, null);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("application_type", "app"));
			params.add(new BasicNameValuePair("platform", "tablet"));
			params.add(new BasicNameValuePair("app_version", MondadoriHelpers.getAppVersionName()));
			params.add(new BasicNameValuePair("os", "android"));
			params.add(new BasicNameValuePair("os_version", Build.VERSION.RELEASE));
			params.add(new BasicNameValuePair("brand", Build.MANUFACTURER));
			params.add(new BasicNameValuePair("model", Build.MODEL));
			params.add(new BasicNameValuePair("username", MondadoriHelpers.getPreferenceString("username")));
			System.out.println("FROM CONTACT US " + MondadoriHelpers.getPreferenceString("username"));
			params.add(new BasicNameValuePair("userid", MondadoriHelpers.getPreferenceString("userid")));
			params.add(new BasicNameValuePair("issues", downloadIssues.toString()));
			// The issue field is sent empty because this request is not tied to a single issue.
			params.add(new BasicNameValuePair("issue", ""));
			try 
			{
				// 30000 is passed as the timeout argument; an IOException is only printed, so
				// response stays null.
				response = DownloadUploadHelper.callPostUrlWithParam(contactUsUrl, params, 30000, false);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		else
		{
			// When no connection is available, the offline alert is posted to the UI thread and
			// null is returned.
			mParentActivity.runOnUiThread(new Runnable() {
				public void run() {
					MondadoriHelpers.showAlertDialog((Activity)MondadoriHelpers.getContext(), "Attenzione", (MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_CONTACTUS_OFFLINE)), 1, new String[]{"Ok"}, new Object[]{null}, true);
				}
			});
		}
		return response;
	}

}
