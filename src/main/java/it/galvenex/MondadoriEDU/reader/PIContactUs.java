/*
 * Adds a contact menu item that sends device, app, user and library details to a contact service
 * in the background and opens the reply in a separate WebView activity. On the UI thread, the
 * AsyncTask first closes other reader panels and records the current issue id. It then posts the
 * form off the UI thread and starts the activity only if a response came back. The request turns
 * every issue from the newsstand database into a JSON object mapping id to title and also names
 * the open issue. When offline, it posts a warning dialog to the UI thread instead and returns
 * null.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;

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

public class PIContactUs extends PIBasePlugin {

	protected Activity mParentActivity;
	private MenuItem menuItem;
	private int mIdIcon;
	private int mIDTitle;
	/**
	 * Written in onPreExecute on the UI thread and read by contactUsRequest on the background
	 * thread; each new click overwrites it.
	 */
	String idIssue = null;

	public PIContactUs(int idIcon, int idTitle) {
		this.mIdIcon = idIcon;
		this.mIDTitle = idTitle;
	}

	private void initPlugin(Activity parentActivity) {
		this.mParentActivity = parentActivity;
	}

	@Override
	public Object processSignals(IPlugin sender, Signal message) {
		if (message.getID() == R.string.SIGNAL_READER_INIT_PLUGINS) {
			this.initPlugin((Activity) message.getData());
		} else if (message.getID() == R.string.SIGNAL_READER_MENU_SHOWING) {
			Menu menu = ((Menu) message.getData());
			this.menuItem = menu.add(0, 0, 0, this.mIDTitle);
			this.menuItem.setIcon(this.mIdIcon);
			this.menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			this.menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem arg0) {
					// A new task instance is created on each click, since an AsyncTask instance
					// can only be executed once.
					new OpenContactUs().execute();
					return false;
				}
			});
		}
		return null;
	}

	/**
	 * poiche' devo fare una richiesta al server
	 * remoto racchiudo nell'async task
	 */
	class OpenContactUs extends AsyncTask<Void, Void, Void> {
		/**
		 * Stays null when offline or when the POST throws, and then no activity is started.
		 */
		private String response = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			SignalCenter.getInstance().sendSignal(PIContactUs.this,(new Signal(R.string.SIGNAL_VIEWER_CLOSE_ALL,null)));
			// Unlike the close-all above, this query is sent with a null sender.
			PIContactUs.this.idIssue = (String) SignalCenter.getInstance().sendSignal(null,new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE,null));
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			response = contactUsRequest();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (response != null) {
				// FLAG_ACTIVITY_NEW_TASK is added because the intent is built from the helper
				// context; the activity receives the contact URL and the raw response body as
				// extras.
				PIContactUs.this.mParentActivity.startActivity(new Intent(MondadoriHelpers.getContext(), ChooserWV.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("url", MondadoriHelpers.getString(R.string.CONTACT_US_URL)).putExtra("content", response));
			}
		}
	}

	/**
	 * Invia i dati del dispositivo e dei libri al servizio contatti
	 * e restituisce il contenuto della risposta
	 */
	private String contactUsRequest() {
		String response = null;
		if (MondadoriHelpers.connectionIsAvailable()) {
			Cursor c = (Cursor) SignalCenter.getInstance().sendSignal(null,new Signal(R.string.SIGNAL_NEWSSTANDDB_GET_ISSUES,null));
			JSONObject issueTitles = new JSONObject();
			// Each row is read by position through DBIssue(c, i); a repeated issue id keeps the
			// last title, since put replaces the earlier value.
			for (int i = 0; i < c.getCount(); i++) {
				DBIssue issue = new DBIssue(c, i);
				try { 
					issueTitles.put(issue.idissue, issue.title); 
				} catch (JSONException e) {
					e.printStackTrace(); 
				}
			}
			// The cursor is closed before the network call, so it is not held open during the
			// request.
			c.close();
			String url = UrlHelpers.getUrl(R.string.CONTACT_US_URL,null);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("application_type", "app"));
			params.add(new BasicNameValuePair("platform", "tablet"));
			params.add(new BasicNameValuePair("app_version", MondadoriHelpers.getAppVersionName()));
			params.add(new BasicNameValuePair("os", "android"));
			params.add(new BasicNameValuePair("os_version", android.os.Build.VERSION.RELEASE));
			params.add(new BasicNameValuePair("brand", android.os.Build.MANUFACTURER));
			params.add(new BasicNameValuePair("model", android.os.Build.MODEL));
			params.add(new BasicNameValuePair("username", MondadoriHelpers.getPreferenceString("username")));
			params.add(new BasicNameValuePair("userid", MondadoriHelpers.getPreferenceString("userid")));
			params.add(new BasicNameValuePair("issues", issueTitles.toString()));
			// optString yields an empty string when the open issue is missing from the map, so an
			// id of "123" with no match sends "123 - ".
			params.add(new BasicNameValuePair("issue", idIssue + " - " + issueTitles.optString(idIssue)));
			try {
				// An IOException is only printed and leaves response null, which the task treats
				// the same as no reply.
				response = DownloadUploadHelper.callPostUrlWithParam(url, params, 30000, false);
			} catch (IOException e) { e.printStackTrace(); }
		} else {
			// This method runs on the background thread, so the dialog has to be posted to the UI
			// thread.
			mParentActivity.runOnUiThread(new Runnable() {
				public void run() {
					MondadoriHelpers.showAlertDialog((Activity) MondadoriHelpers.getContext(),"Attenzione", MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_CONTACTUS_OFFLINE),1,new String[] { "Ok" },new Object[] { null }, true);
				}
			});
		}
		return response;
	}
}
