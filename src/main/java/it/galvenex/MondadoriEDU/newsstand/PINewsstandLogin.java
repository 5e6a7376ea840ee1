/*
 * Runs the newsstand login and logout flow, driven by signals that processSignals receives. An
 * open-login signal builds the login dialog, and its button sends a DOLOGIN signal back carrying
 * the username and password. DOLOGIN starts an AsyncTask: its background step calls doLoginGet,
 * which does an HTTP GET, parses the JSON reply and stores user preferences. Its UI step then
 * either closes the dialog and announces the login, or clears user data and shows an alert. The
 * loginDialog, loginTask and errorlogin fields link these steps, so the dialog must be open before
 * DOLOGIN is handled. Logout clears the stored user data and, when a connection exists, calls the
 * logout service.
 */
package it.galvenex.MondadoriEDU.newsstand;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.AccessLevel;
import it.galvenex.MondadoriEDU.core.DownloadUploadHelper;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.core.UrlHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PINewsstandLogin extends PIBasePlugin {	
	/**
	 * Non-null while a login is in flight, which blocks a second DOLOGIN. It is reset in
	 * onPostExecute or by the dialog's close button.
	 */
	private AsyncTask<Void, Void, Boolean> loginTask;
	/**
	 * Written by doLoginGet on the background thread and read by onPostExecute on the UI thread.
	 * Holds the server's "error" text or the account-type rejection message.
	 */
	private String errorlogin;
	/**
	 * Set by setLayoutLogin. The login task looks up its progress bar, button and fields, so
	 * DOLOGIN needs this dialog to exist.
	 */
	private Dialog loginDialog;
	private String helpText;
	/**
	 * Layout resource ids supplied at construction; a new dialog is inflated from them on each
	 * open signal.
	 */
	private int layoutLoginID;
	private int layoutLogoutID;
	   
	public PINewsstandLogin(IPlugin parent, int layoutLoginID, int layoutLogoutID) {
		super();		
		this.layoutLoginID = layoutLoginID;
		this.layoutLogoutID = layoutLogoutID;
	}	

	private void initPlugin(Activity parentActivity) {
	}

	@SuppressWarnings("unchecked")
	public Object processSignals(IPlugin sender, Signal message) {
		if (message.getID() == R.string.SIGNAL_NEWSSTAND_INIT_PLUGINS) {
			initPlugin((Activity)message.getData());
		} else if (message.getID() == R.string.SIGNAL_NEWSSTAND_OPEN_LOGIN_DIALOG) {
			setLayoutLogin(layoutLoginID);
		} else if (message.getID() == R.string.SIGNAL_NEWSSTAND_OPEN_LOGOUT_DIALOG) {
			setLayoutLogout(layoutLogoutID);
		} else if (message.getID() == R.string.SIGNAL_NEWSSTAND_PLUGIN_LOGIN_IS_ENABLE) {
			return (Object)true;
		} else if (message.getID() == R.string.SIGNAL_NEWSSTAND_DOLOGIN) {
			// A repeated DOLOGIN while one is running is dropped, not queued.
			if(loginTask != null) {
				return null; //already trying to login (you must wait)
			}
			// Expects a map with "username" and "password" keys, as built by the login button in
			// setLayoutLogin.
			final HashMap<String, String> userInfo = (HashMap<String, String>)message.getData();
			 loginTask = new AsyncTask<Void, Void, Boolean>() {
				 
				 ProgressBar progressBar;
				 Button loginButton;
				 EditText usernameField;
				 EditText passwordField;
				
				// Runs on the UI thread before doInBackground and locks the inputs, so the user
				// cannot resubmit while the request runs.
				@SuppressWarnings("deprecation")
				@Override
				protected void onPreExecute()
				{
					//show the progressbar
					progressBar = ((ProgressBar) loginDialog.findViewById(R.id.loginProgressBar));
					progressBar.setVisibility(View.VISIBLE);
					//disable the login button
					loginButton = (Button) loginDialog.findViewById(R.id.btnLogin);
					loginButton.setEnabled(false);
					usernameField = (EditText)loginDialog.findViewById(R.id.usernameField);
					usernameField.setEnabled(false);
					passwordField = (EditText)loginDialog.findViewById(R.id.passwordField);
					passwordField.setEnabled(false);
				}
				Exception mException = null;
				@Override
			    protected Boolean doInBackground(Void... nothing) {
		    	 boolean result = false;
		    	 // Any exception from the network or parsing leaves result false, so the UI shows
		    	 // the failure alert.
		    	 try {
					result = doLoginGet(userInfo.get("username"), userInfo.get("password"));
		    	 } catch(Exception e) {
		    		 mException = e;
		    	 }
		    	 return result;
			     }
				@SuppressWarnings("deprecation")
				@Override
			    protected void onPostExecute(final Boolean success) {
				        progressBar.setVisibility(View.GONE);
				        //re-enable the login button
						loginButton.setEnabled(true);
						usernameField.setEnabled(true);
						passwordField.setEnabled(true);
					 // Only here are "username" and "userislogged" stored; doLoginGet has already
					 // saved the id, role, email and session id.
					 if (success) {
						 loginDialog.dismiss();
						 //Save the informations about login
						 MondadoriHelpers.setPreferenceString("username", userInfo.get("username"));
						 MondadoriHelpers.setPreferenceString("userislogged", "YES");
						 SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_USER_ENABLED, null));
						 SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_WEBCONTENT_SHOW_SPINNER, null));
						 SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_DOWNLOAD_COMPLETE, false));
					 } else {
						 // Clears the stored user data before the error alert is shown.
						 clearUserData();
						 // doLoginGet sets errorlogin through optString, which gives "" when the
						 // server sends no "error", so this generic message is used instead.
						 if(errorlogin == null || errorlogin.isEmpty()){
								errorlogin = MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_WRONG_LOGIN);
						 }
						MondadoriHelpers.showAlertDialog((Activity)MondadoriHelpers.getContext(), "Attenzione", errorlogin, 1,new String[]{"Ok"}, new Object[]{null}, true);
					 }
					 // Clearing the task lets the next DOLOGIN start a new attempt.
					 loginTask = null;
			        }
			    };
			 loginTask.execute();
		} else if (message.getID() == R.string.SIGNAL_NEWSSTAND_DOLOGOUT) {
			// The remote logout depends on connectivity, but local data is cleared and the
			// disabled and reload signals are sent either way.
			if(MondadoriHelpers.connectionIsAvailable()) {
				callLogoutService();
			}
			clearUserData();
			SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_USER_DISABLED, null));
			SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_RELOAD, Boolean.TRUE));
			return true;
		} else if (message.getID() == R.string.SIGNAL_NEWSSTAND_LOGIN_USER_CONNECTED) {
			// Check if the user is connected in the app
			String sessionId = MondadoriHelpers.getPreferenceString("usersessionid");
			String userEmailCheck = MondadoriHelpers.getPreferenceString("userEmail");
			// A user counts as connected only when the session id and email are both non-empty and
			// the flag reads "YES" in any case.
			if(sessionId == null || sessionId.isEmpty() || userEmailCheck == null || userEmailCheck.isEmpty()) {
				return false;
			}
			return (MondadoriHelpers.getPreferenceString("userislogged").equalsIgnoreCase("YES"));
		}
		return null;
	}

	public void callLogoutService() {
		// The URL carries the user's identity, so it is built before the caller clears it.
		final String logoutUrl = UrlHelpers.getUrl(R.string.NEWSSTAND_URL_LOGOUT, null);
		// Fire-and-forget: a failure is only logged, and the local logout does not wait for it.
		AsyncTask<Void, Void, Void> logoutTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					DownloadUploadHelper.callUrl(logoutUrl);
				} catch (Exception e) {
					Log.e("MEBOOK", "Errore servizio logout", e);
				}
				return null;
			}
		};
		logoutTask.execute();
	}

	private void clearUserData() {		
		// Sets the logged flag to "NO" rather than removing it, so a later USER_CONNECTED check
		// reads "NO".
		MondadoriHelpers.setPreferenceString("userislogged", "NO");
		MondadoriHelpers.removePreference("userPidBuy");
		MondadoriHelpers.removePreference("username");
		MondadoriHelpers.removePreference("userid");
		MondadoriHelpers.removePreference("userFriendlyName");
		MondadoriHelpers.removePreference("userRole");
		MondadoriHelpers.removePreference("userEmail");
		MondadoriHelpers.removePreference("usertype");
		MondadoriHelpers.removePreference("usersessionid");
		MondadoriHelpers.setUserPidData(null);
	}
	
	/**
	 * Returns true only when the reply has result "ok", a non-empty username and user id, and an
	 * account type that is not rejected. Malformed JSON gives false, and a bad URI is rethrown as
	 * IOException.
	 */
	private Boolean doLoginGet(String username, String password) throws IOException {
		try
		{
			HttpClient httpclient = new DefaultHttpClient();
		    HttpGet httpget = new HttpGet();
		    
		    HashMap<String, String> params = new HashMap<String, String>();
		    
		    // Encoding keeps reserved characters intact in the query: for example "a b&c" becomes
		    // "a+b%26c".
		    params.put("{srnm}", URLEncoder.encode(username));
		    params.put("{psw}", URLEncoder.encode(password));

		    // The map keys are handed to UrlHelpers.getUrl together with the login URL resource.
		    httpget.setURI(new URI(UrlHelpers.getUrl(R.string.NEWSSTAND_URL_LOGIN, params)));

		    HttpResponse response = httpclient.execute(httpget);
	        BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	        
	        StringBuilder sb = new StringBuilder();
	        // Rebuilds the whole body line by line before parsing it as one JSON text.
	        String NL = System.getProperty("line.separator");
	        String line;
	        try {
	            while ((line = in.readLine()) != null) {
	                sb.append(line).append(NL);
	            }
	        } finally {
	            // The nested finally shuts down the connection manager even if closing the reader
	            // throws.
	            try {
	                in.close();
	            } finally {
	                httpclient.getConnectionManager().shutdown();
	            }
	        }
	        String res = sb.toString();
	        Boolean b;
	        try {
				// Creates new JSONObject with name/value mappings from the JSON response.
	            JSONObject resParsed = new JSONObject(res); // e.g. { "result" : "ok", "error" : "40 - descrizione errore" }
	            String resp = resParsed.optString("result");
	            errorlogin = resParsed.optString("error");
	            String usrn = resParsed.optJSONObject("data").optString("username");	            
	            String userid = null;
	            // The user id comes from the first idImRemotoME entry when it is non-empty;
	            // otherwise profile.bceId is used.
	            if (resParsed.optJSONObject("data").has("idImRemotoME")) {
	            	JSONArray idImRemotoMEObject = resParsed.optJSONObject("data").optJSONArray("idImRemotoME");
		            if (idImRemotoMEObject.length() > 0 && idImRemotoMEObject.getString(0) != null && !idImRemotoMEObject.getString(0).equals("")) {
			            userid = idImRemotoMEObject.getString(0);
			        }
                }
		        if (userid == null) {
			        JSONObject profileObject = resParsed.optJSONObject("data").optJSONObject("profile");
			        if (profileObject.has("bceId") && profileObject.getString("bceId") != null && !profileObject.getString("bceId").equals("")) {
			            userid = profileObject.getString("bceId");
			        }
		        }
           		// When the flag is absent the default false gives the STUDENTE role.
           		boolean docenteQualificato = resParsed.optJSONObject("data").optBoolean("docenteQualificato", false);
	            String usersessionid = resParsed.optJSONObject("data").optString("sessionId");
	            String email = resParsed.optJSONObject("data").optString("email");
	            
	            // Example: result "OK", username "x", idImRemotoME [] and profile.bceId "42" give
	            // userid "42", so this check passes.
	            if(resp.equalsIgnoreCase("ok") && usrn != null && usrn.length() > 0 && userid != null && userid.length() > 0){
	            	String tipoAccount = resParsed.optJSONObject("data").optString("tipoAccount");
	            	// Accounts of type ME, RE or MERE are refused even with valid credentials, and
	            	// nothing is stored for them.
	            	if(tipoAccount.equalsIgnoreCase("ME") || tipoAccount.equalsIgnoreCase("RE") 
	            			|| tipoAccount.equalsIgnoreCase("MERE")){
	            		errorlogin = MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_TYPE_ACCOUNT_NOT_ACCEPTED); 
	            		b = false;
	            		
	            	} else {
		            	// These preferences are written from the background thread, before
		            	// onPostExecute runs.
		            	MondadoriHelpers.setPreferenceString("userid", userid);
		            	MondadoriHelpers.setPreferenceString("userRole", (docenteQualificato ? AccessLevel.DOCENTE.toString() : AccessLevel.STUDENTE.toString()));
		            	MondadoriHelpers.setPreferenceString("userEmail", email);
		            	MondadoriHelpers.setPreferenceString("usernameForNotesDownload", usrn);
		            	MondadoriHelpers.setPreferenceString("usersessionid", usersessionid);
		            	b = true;
	            	}
	             }
	            else
	            	b = false;
	        } catch (JSONException e) {
	            // Any JSON access that throws here becomes a plain failed login.
	            e.printStackTrace();
	            b = false;
	        }
	        return b;
		} catch(URISyntaxException e) {
			throw new IOException(e);
		}
	}
	
	/**
	 * Builds a new dialog on each call and replaces loginDialog. Back and outside touches are
	 * disabled, so the close button is the exit.
	 */
	private void setLayoutLogin(int layoutID) {
		loginDialog = new Dialog(MondadoriHelpers.getContext(), R.style.FullHeightDialogTrasparent);
		loginDialog.setContentView(layoutID);
		loginDialog.setCancelable(false);
		loginDialog.setCanceledOnTouchOutside(false);
		//Get testo di aiuto dal layout
		TextView helpTextTxv = (TextView) loginDialog.findViewById(R.id.alertText);
		if(helpText != null) {
			helpTextTxv.setText(helpText);
		}
		final EditText usernameField = (EditText)loginDialog.findViewById(R.id.usernameField);
		// Makes the field focusable when touched. Returning false lets the normal touch handling
		// still run.
		usernameField.setOnTouchListener(new View.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		    	usernameField.setFocusable(true);
				usernameField.setFocusableInTouchMode(true);
		        return false;
		    }
		});
		final EditText passwordField = (EditText)loginDialog.findViewById(R.id.passwordField);
		passwordField.setOnTouchListener(new View.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		    	passwordField.setFocusable(true);
		    	passwordField.setFocusableInTouchMode(true);
		        return false;
		    }
		});
		ImageButton buttonDismiss = (ImageButton) loginDialog.findViewById(R.id.btnClose);
		buttonDismiss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel(true) interrupts the background call, and AsyncTask then skips
				// onPostExecute, so no success or failure handling runs. Nulling the task lets a
				// new login start.
				if(loginTask != null) {
					loginTask.cancel(true);
					loginTask = null;
				}
				loginDialog.dismiss();
			}
		});
		Button buttonLogin = (Button) loginDialog.findViewById(R.id.btnLogin);
		buttonLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// A click with either field empty is ignored.
				if(usernameField.getText().length() == 0 || passwordField.getText().length() == 0) {
					return; //do nothing
				}
				HashMap<String, String> userInfo = new HashMap<String, String>();
				// Only the username is trimmed; the password is sent exactly as typed.
				userInfo.put("username", ((EditText)loginDialog.findViewById(R.id.usernameField)).getText().toString().trim());
				userInfo.put("password", ((EditText)loginDialog.findViewById(R.id.passwordField)).getText().toString());
				// The login goes out as a DOLOGIN signal through SignalCenter; processSignals
				// handles it.
				SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_DOLOGIN, userInfo));
			}
		});
		loginDialog.show();	
	}
	
	/**
	 * Uses a local dialog that shadows the loginDialog field, so opening logout leaves the login
	 * dialog reference as it was. Unlike login, this dialog can be closed with back.
	 */
	private void setLayoutLogout(int layoutID) {
		final Context ctx = MondadoriHelpers.getContext();
		final Dialog loginDialog = new Dialog(ctx, R.style.FullHeightDialogTrasparent);
		loginDialog.setContentView(layoutID);
		loginDialog.setCancelable(true);
		loginDialog.setCanceledOnTouchOutside(false);
		TextView logoutMsgTextView = (TextView)loginDialog.findViewById(R.id.logoutMsgTextView);
		logoutMsgTextView.setText("Sei sicuro di voler eseguire il logout?");
		//Show the logged-in username
		TextView logoutUsernameTextView = (TextView)loginDialog.findViewById(R.id.logoutUsername);
		logoutUsernameTextView.setText(MondadoriHelpers.getPreferenceString("username"));
		Button buttonLogout = (Button) loginDialog.findViewById(R.id.btnLogout);
		buttonLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// Logout runs through the DOLOGOUT signal before the dialog is dismissed.
				SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_DOLOGOUT, null));
				loginDialog.dismiss();
			}
		});
		ImageButton buttonCancel = (ImageButton) loginDialog.findViewById(R.id.btnClose);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				loginDialog.dismiss();
			}
		});
		loginDialog.show();	
	}
}
