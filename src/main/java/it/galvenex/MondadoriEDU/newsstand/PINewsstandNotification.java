/*
 * Shows a newsstand notifications dialog and keeps an unread-notifications indicator up to date by
 * calling a remote notification service. Plugin signals trigger an unread check, and on request
 * build a dialog that lists notifications page by page, with a detail view and a mark-all-as-read
 * action. Every remote call goes through remoteNotificationServiceUpdate, which posts signed
 * parameters and stores the parsed reply in a shared field chosen by the service name. AsyncTask
 * subclasses run that call off the UI thread and read the result in onPostExecute. initPlugin must
 * receive the activity before any dialog or alert is shown, and setLayoutNotifications must run
 * before the list, detail or read tasks start.
 */
package it.galvenex.MondadoriEDU.newsstand;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.gson.Gson;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.CustomAlertDialogBuilder;
import it.galvenex.MondadoriEDU.core.DownloadUploadHelper;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.core.UrlHelpers;
import it.galvenex.MondadoriEDU.data.DBIssue;
import it.galvenex.MondadoriEDU.data.DBNewsstandService;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Plugin that receives signals from SignalCenter and sends its own signals to enable or disable
 * the notifications button and to ask whether a user is logged in.
 */
public class PINewsstandNotification extends PIBasePlugin
{
	private Activity parentActivity;
	private Dialog notificationsDialog;
	private ListView lvNotifications;
	/**
	 * Layout resource used as the content view of the notifications dialog.
	 */
	private int layoutNotificationsID;
	private RelativeLayout notificationsDecsriptionPopupLayout;
	private ProgressBar notificationUpdateSpinner;
	private TextView notificationHeaderTitle;
	private TextView tvTitleNotification;
	private TextView tvDecsriptionNotification;
	private Button buttonAllFlag;
	/**
	 * The next four fields hold the last parsed reply for each service ("setread", "detail",
	 * "list", "unread"), written by remoteNotificationServiceUpdate and read back by the tasks.
	 */
	private NotificationsInfoJSON notificationInfo;
	private NotificationJSON notificationDetail;
	/**
	 * Detail cache keyed by notification id; the adapter looks here before starting a detail
	 * request, and the close button clears it.
	 */
	private HashMap<Integer, NotificationJSON> notificationDetailHashTemp;
	private NotificationCheckJSON notificationCheck;
	private ImageButton backBtn;
	private ViewAnimator listAnimator;
	/**
	 * One worker thread shared by every instance, used only to delay marking an opened
	 * notification as read; scheduled tasks on it run one after another.
	 */
	private static final ScheduledExecutorService worker = 
			  Executors.newSingleThreadScheduledExecutor();
	/**
	 * Last scheduled mark-as-read, kept so the back button can cancel it before it runs.
	 */
	private ScheduledFuture<?> scheduledFuture;
	private Button more;
	
	
	
	
	private NotificationsListJSON notificationList;
	private NotificationsArrayAdapter lvAdapter;
	/**
	 * Index of the first item of the next page to request; reset to 0 each time the dialog is
	 * built and advanced by size on each "more" click.
	 */
	private int offset = 0;
	/**
	 * Page size sent with every list request: 8 items.
	 */
	private static int size = 8;
	/**
	 * 2 × 60 × 60 × 1000 = 7,200,000 ms; a non-forced check runs only when more time than this has
	 * passed since the last successful check.
	 */
	private static long NOTIFICATION_CHECK_TIMEOUT = 2 * (60 * 60 * 1000);/*2 ore in millisec*/
	
	/**
	 * Costruttore
	 * @param parent
	 * @param layoutNotificationsID
	 */
	public PINewsstandNotification (IPlugin parent, int layoutNotificationsID)
	{
		// Only the layout id is stored here; the activity arrives later through the init signal.
		this.layoutNotificationsID = layoutNotificationsID;
	}
	
	/**
	 * Inizializzazione Plugin
	 */
	private void initPlugin(Activity currentParentActivity)
	{
		// Every dialog, alert and UI-thread post below uses this activity, so it must be set
		// before any other signal is handled.
		this.parentActivity = currentParentActivity;
		this.notificationDetailHashTemp = new HashMap<Integer, PINewsstandNotification.NotificationJSON>();
	};
	
	/**
	 * Gestione signali di comunicazione tra i Plugin
	 */
	@Override
	public Object processSignals(IPlugin sender, Signal message) 
	{
		// Dispatches on the signal id; unknown ids are ignored, and the method always returns
		// null.
		if (message.getID() == R.string.SIGNAL_NEWSSTAND_INIT_PLUGINS)
		{
			// The init signal carries the Activity as its data.
			this.initPlugin((Activity)message.getData());
		}
		else if (message.getID() == R.string.SIGNAL_NEWSSTAND_OPEN_NOTIFICATIONS_DIALOG)
		{	
			// The dialog opens only when a connection is available; otherwise an alert with a
			// single close button is shown.
			if(MondadoriHelpers.connectionIsAvailable())
			{
				// A forced unread check refreshes the button state while the dialog is built;
				// building the dialog starts loading the first page.
				this.checkNotification(true, true);
				this.setLayoutNotifications(this.layoutNotificationsID, true);
			}
			else
			{
				MondadoriHelpers.showAlertDialog(this.parentActivity,
						MondadoriHelpers.getString(R.string.app_name),
						MondadoriHelpers.getString(R.string.notifications_dialog_alert_no_connection_msg), 
						1,
						new String[]{MondadoriHelpers.getContext().getResources().getString(R.string.btn_close)},
						new Object[]{null},
						true);
			}
		}
		else if (message.getID() == R.string.SIGNAL_NEWSSTAND_SHOW)
		{
			// The data is compared as the text "true", ignoring case; any other value skips the
			// check.
			if("true".equalsIgnoreCase(message.getData().toString())){
				this.checkNotification(true, true);
			}
		}
		else if (message.getID() == R.string.SIGNAL_NEWSSTAND_ONRESUME)
		{	
			this.checkNotification(true, true);
		}
		else if (message.getID() == R.string.SIGNAL_NEWSSTAND_DOWNLOAD_COMPLETE)
		{	
			// Not forced, so after a download the server is asked only if the two-hour timeout has
			// passed.
			this.checkNotification(true, false);
			
		}
		else if (message.getID() == R.string.SIGNAL_NEWSSTAND_LOGIN_USER_ENABLED)
		{
			this.checkNotification(true, true);
		}
		else if (message.getID() == R.string.SIGNAL_NEWSSTAND_LOGIN_USER_DISABLED)
		{
			this.checkNotification(true, true);
		}
		return null;
	}
	
	/**
	 * Crea il layout del dialog delle notifiche
	 */
	private void setLayoutNotifications(int idLayout, Boolean fullscreen)
	{
		// A new Dialog is built on every open, and all view fields below are rebound to it.
		this.notificationsDialog = new Dialog(MondadoriHelpers.getContext(), R.style.FullHeightDialogTrasparent);
		
		//Set layout
		this.notificationsDialog.setContentView(idLayout);
		// Back presses and outside touches cannot close it, so the close button is the only way
		// out, and that button also clears the detail cache.
		this.notificationsDialog.setCancelable(false);
		this.notificationsDialog.setCanceledOnTouchOutside(false);
		
		//Set ProgressBar download
		this.notificationUpdateSpinner = (ProgressBar)this.notificationsDialog.findViewById(R.id.notificationListProgressBar);
		
		//Close dialog button
		ImageButton buttonDismiss = (ImageButton) this.notificationsDialog.findViewById(R.id.btnClose);
		buttonDismiss.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(final View v) {
            	
            	notificationsDialog.dismiss();
            	notificationDetailHashTemp.clear();
            }
        });
		
		//Set All Flag button
		this.buttonAllFlag = (Button) this.notificationsDialog.findViewById(R.id.btnAllFlag);
		this.buttonAllFlag.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(final View v) {
            	// Alert di conferma all flag
        		new CustomAlertDialogBuilder(parentActivity)
        			.setTitle(MondadoriHelpers.getString(R.string.app_name))
        			.setMessage(MondadoriHelpers.getString(R.string.notifications_dialog_alert_all_flag_msg))
        			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        				public void onClick(final DialogInterface dialog,
        					final int id) {
        					// After confirmation, every loaded notification still unread is marked
        					// as read on the server.
        					new SetListNotificationsAsReadTask().execute();
        			}
        		}).setNegativeButton(MondadoriHelpers.getString(R.string.btn_dialog_cancel), new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int id) {
        			}
        		}).show();
            }
        });
		// Asks the login plugin whether a user is connected; the reply is cast to Boolean, and
		// when it is false the mark-all button is hidden, matching the adapter, which shows read
		// state only for connected users.
		if(!(Boolean)SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_USER_CONNECTED, null))){
			this.buttonAllFlag.setVisibility(View.GONE);
		}
		//Set listview and detail layout
		RelativeLayout notificationsPopupLayout = (RelativeLayout) this.notificationsDialog.findViewById(R.id.notificationsPopupLayout);
		this.lvNotifications = (ListView) notificationsPopupLayout.findViewById(R.id.notificationsList);
		// The empty-list message is shown while the adapter has no rows.
		this.lvNotifications.setEmptyView(notificationsPopupLayout.findViewById(R.id.emptyNotificationListMessage)); 
		this.notificationHeaderTitle = (TextView) this.notificationsDialog.findViewById(R.id.notificationsTitle);
		this.notificationsDecsriptionPopupLayout = (RelativeLayout) this.notificationsDialog.findViewById(R.id.notificationsDescriptionPopupLayout);
		this.tvTitleNotification = (TextView) this.notificationsDecsriptionPopupLayout.findViewById(R.id.notificationTitleTv);
		this.tvDecsriptionNotification = (TextView) this.notificationsDecsriptionPopupLayout.findViewById(R.id.notificationdecsriptionTv);
		// Lets a long description scroll inside its TextView.
		this.tvDecsriptionNotification.setMovementMethod(new ScrollingMovementMethod());
		
		//Inflating foot view list
		LayoutInflater inflater = (LayoutInflater) MondadoriHelpers.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View footerView = inflater.inflate(R.layout.notification_list_footer, null);
		// The footer is added before setAdapter is called at the end of this method, an order
		// older ListView versions require.
		this.lvNotifications.addFooterView(footerView);
		// A new dialog always starts from the first page.
		this.offset= 0;
		this.more = (Button)footerView.findViewById(R.id.moreButton);
		//Aggiungo l listner al bottone more
		this.more.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(final View v) {

            	// Example with count 20: the first click sets offset to 8, and 8+8=16 is below 20,
            	// so the button stays; the second click sets offset to 16, and 24 ≥ 20 hides it,
            	// while the page at offset 16 is still requested.
            	offset = offset + size;
        		//Mando a nascondere il bottone se l'offSet + x item per pagina sono uguali agli item totali 
            	if((offset+size) >= notificationList.count)
            		more.setVisibility(View.GONE);
        		new GetListNotificationsTask(String.valueOf(size), String.valueOf(offset)).execute();
            }
        });
		
		// The dialog is shown before the first page is requested, so the spinner is visible while
		// it loads.
		this.notificationsDialog.show();
		
		//Set animator for slide notification detail
		this.listAnimator = (ViewAnimator)this.notificationsDialog.findViewById(R.id.listAnimator);
		// Animations are cleared so that resetting to child 0, the list, happens with no slide.
		this.listAnimator.setInAnimation(null);
		this.listAnimator.setOutAnimation(null);
		this.listAnimator.setDisplayedChild(0);
		
		
		//Button Back
		this.backBtn = (ImageButton)this.notificationsDialog.findViewById(R.id.backButton);
		
		this.backBtn.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(final View v) {
            	
            	// Leaving the detail within the 3-second delay cancels the pending mark-as-read,
            	// so the notification stays unread; false lets a run already in progress finish.
            	if(scheduledFuture != null && !scheduledFuture.isDone()){
            		scheduledFuture.cancel(false);
            	}
            	
            	
            	// The transition is posted to the button's UI thread and runs after the current
            	// click has been handled.
            	backBtn.post(new Runnable() {
					@Override
					public void run() {
						// Acts only while the detail view, child 1, is displayed.
						if(listAnimator.getDisplayedChild()>0)
						{
							listAnimator.setInAnimation(MondadoriHelpers.getContext(), R.anim.slide_in_left);
							listAnimator.setOutAnimation(MondadoriHelpers.getContext(), R.anim.slide_out_right);
							// The listener disables the list and detail panel until the slide
							// ends.
							listAnimator.getOutAnimation().setAnimationListener(animationListener);
							listAnimator.showPrevious();
							backBtn.setVisibility(View.INVISIBLE);
							
							// The mark-all button comes back only for a connected user, matching
							// the check made when the dialog was built.
							if((Boolean)SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_USER_CONNECTED, null))){
								buttonAllFlag.setVisibility(View.VISIBLE);
							}
							
							notificationHeaderTitle.setText(MondadoriHelpers.getString(R.string.notifications_dialog_title));
						}
					}
				});

            }
        });
		
		//Dopo aver impostato il layout faccio partire la chiamata per la popolazione della listview
		//Create arraylist and Fill list view
		this.notificationList = new NotificationsListJSON();
		// The adapter wraps this same ArrayList, so entries merged into notificationList.list
		// appear after notifyDataSetChanged.
		this.notificationList.list = new ArrayList<NotificationJSON>();
		this.lvAdapter = new NotificationsArrayAdapter(this.parentActivity,this.notificationList.list);
		this.lvNotifications.setAdapter(this.lvAdapter);
		// Loads the first page: size 8 at offset 0.
		new GetListNotificationsTask(String.valueOf(size), String.valueOf(offset)).execute();

	}
	
	/**
	 * Chiamata remota al servizio di notifiche
	 * @return
	 */
	@SuppressWarnings("null")
	private boolean remoteNotificationServiceUpdate(String service, String size, String offset, String unread, ArrayList<String> idnotificationsList){
	
		// The "isbn" parameter is the bracketed, comma-separated list of issue ids built by
		// getAllUserIssues.
		String issuesInfo = this.getAllUserIssues().toString();
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
		urlParameters.add(new BasicNameValuePair("platform", "android"));
		urlParameters.add(new BasicNameValuePair("isbn",issuesInfo ));
		urlParameters.add(new BasicNameValuePair("userid", MondadoriHelpers.getPreferenceString("userid")));
		urlParameters.add(new BasicNameValuePair("srv", service));
		// Optional parameters are left out entirely when null.
		if(size != null)urlParameters.add(new BasicNameValuePair("size", size));
		if(offset != null)urlParameters.add(new BasicNameValuePair("offset",offset ));
		if(unread != null)urlParameters.add(new BasicNameValuePair("unread", unread));
		StringBuilder idnotificationsListPair = null;
		if(idnotificationsList != null) {
			idnotificationsListPair = new StringBuilder();
			// "detail" sends its one id bare; other services send a bracketed list, so ids 4 and 9
			// become "[4,9]".
			if(service.equalsIgnoreCase("detail")){
				idnotificationsListPair.append(idnotificationsList.get(0));
			}
			else
			{
				idnotificationsListPair.append("[");
				for(int i=0; i< idnotificationsList.size(); i++)
				{
					idnotificationsListPair.append(idnotificationsList.get(i));
					if(i< idnotificationsList.size()-1)idnotificationsListPair.append(",");
				}
				idnotificationsListPair.append("]");
			}
			urlParameters.add(new BasicNameValuePair("id", idnotificationsListPair.toString()));
		}
		String jsonResponce = "";
		// "auth" is an HMAC-SHA1 of "android" + the isbn list + userid + the id string (nothing
		// when no ids are given), keyed by a string resource; srv, size, offset and unread are not
		// signed. A key or algorithm failure returns false with no alert.
		try {urlParameters.add(new BasicNameValuePair("auth", MondadoriHelpers.generate_HMAC_SHA1("android" + issuesInfo + MondadoriHelpers.getPreferenceString("userid") + ((idnotificationsList != null)? idnotificationsListPair.toString():""), MondadoriHelpers.getString(R.string.EXTRACONTENT_SECRET_KEY))));
		} catch (InvalidKeyException e) {return false;} catch (NoSuchAlgorithmException e) {return false;}
		try{
			// Posts the form parameters to the notification service URL; any IOException ends the
			// call.
			jsonResponce = DownloadUploadHelper.callPostUrlWithParam(UrlHelpers.getUrl(R.string.NEWSSTAND_URL_NOTIFICATIONSERVICE, null), urlParameters, 30000, true);
		}catch(IOException e){
			// On a network failure only "detail" and "list" show an alert; "setread" and "unread"
			// fail silently. Every failure returns false.
			if(!service.equalsIgnoreCase("setread")){
				if(service.equalsIgnoreCase("detail")){
					MondadoriHelpers.showAlertDialog(this.parentActivity,
							"Attenzione...",
							"Non \ufffd stato possibile recuperare il dettaglio della notifica.",
							1,
							new String[]{"Ok"},
							new Object[]{null},
							true);
				}
				
				else if(service.equalsIgnoreCase("list")){
					MondadoriHelpers.showAlertDialog(this.parentActivity,
							"Attenzione...",
							"Non \ufffd stato possibile recuperare la lista di notifiche.",
							1,
							new String[]{"Ok"},
							new Object[]{null},
							true);
				}
			}
			return false;
		}
       	
       	// The reply is parsed according to the service name; a null parse result returns false.
       	if (service.equalsIgnoreCase("setread")) {
			this.notificationInfo = new Gson().fromJson(jsonResponce, NotificationsInfoJSON.class);
			if (this.notificationInfo == null) {return false;}
		} else if (service.equalsIgnoreCase("detail")) {
			this.notificationDetail = new Gson().fromJson(jsonResponce, NotificationJSON.class);
			if (this.notificationDetail == null) {return false;}
			
		} else if (service.equalsIgnoreCase("list")) {
			
			// A list reply with no "list" array counts as a failure.
			final NotificationsListJSON newNotificationList = new Gson().fromJson(jsonResponce, NotificationsListJSON.class);
			if (newNotificationList == null || newNotificationList.list == null) {return false;}
			// The merge runs on the UI thread because the adapter's list must only change there.
			// It is posted before the task finishes, so it is queued ahead of onPostExecute's
			// notifyDataSetChanged.
			parentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
			// A page at server offset 0 replaces the loaded items, while later pages are appended.
			if(newNotificationList.offset==0){
				notificationList.list.clear();
			}
			
			notificationList.list.addAll(newNotificationList.list);
			notificationList.count = newNotificationList.count; 
			notificationList.size = newNotificationList.size; 
			notificationList.offset = newNotificationList.offset;
				}
			});
			if (this.notificationList == null) {return false;}
			
			
			
		} else if (service.equalsIgnoreCase("unread")) {
			this.notificationCheck = new Gson().fromJson(jsonResponce, NotificationCheckJSON.class);
			if (this.notificationCheck == null) {return false;}
		}
		
		// Any service name not matched above also returns true.
		return true;
	};
	
	/**
	 * Avvia il controllo delle notifiche non lette se forzato o se e' scaduto il timeout dall'ultimo controllo
	 */
	private void checkNotification(boolean remoteCheck, boolean forced)
	{
		// A forced call, or a call with no stored timestamp, always runs. For example, with a
		// stored value of 1,000,000 and a current time of 8,300,000, the difference is 7,300,000,
		// which is over 7,200,000, so the check runs.
		if(!forced && !MondadoriHelpers.getPreferenceString("checkNotificationTimestamp").equalsIgnoreCase(""))
		{
			if(Long.valueOf(MondadoriHelpers.getTimestampMillis()) - Long.valueOf(MondadoriHelpers.getPreferenceString("checkNotificationTimestamp")) > NOTIFICATION_CHECK_TIMEOUT)
			{
				new CheckNotificationTask(remoteCheck).execute();
			}
		}
		else
		{
			new CheckNotificationTask(remoteCheck).execute();
		}
	}
	
	/**
	 * Costruisco la string con la lista degli isbn che sono in app
	 * @return
	 */
	private StringBuilder getAllUserIssues(){
		Cursor issuesDb = null;
		StringBuilder isbnListString = new StringBuilder();
		isbnListString.append("[");
		// Any non-null reply from the login plugin selects the logged-in user's issues; otherwise
		// all issues are read.
		if(SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_PLUGIN_LOGIN_IS_ENABLE, null)) != null)
		{
			issuesDb = DBNewsstandService.getInstance().getIssuesLoggedInUser(null);
		}
		else
		{
			issuesDb = DBNewsstandService.getInstance().getIssues(null);
		}
		
       	if (issuesDb != null) {
           	int i = 0;
           	try{
               	// Joins the cursor's issue ids, so issues 12 and 15 give "[12,15]", and a null
               	// cursor gives "[]".
               	for(i = 0; i<issuesDb.getCount(); i++){
               		DBIssue issue = new DBIssue(issuesDb,i);
               		isbnListString.append(""); 
               		isbnListString.append(issue.idissue);
               		isbnListString.append(""); 
               		if(i<issuesDb.getCount()-1)isbnListString.append(",");
               	}
           	}catch (Exception e) {
               	Log.e("MEBOOK", "Error updating newsstand", e);
           	}finally{
               	issuesDb.close();	
           	}
       }
		isbnListString.append("]");
       	return isbnListString;
	}
	
	/**
	 * Task to set all the notifications as read
	 */
	class SetListNotificationsAsReadTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Set in the background and read in onPostExecute; it stays false when no request is made.
		 */
		private boolean serviceOk;
		private NotificationsInfoJSON info;
		@Override
		protected Void doInBackground(Void... params) {
			try{
				// Collects the ids of loaded notifications with read == 0; when there are none, no
				// request is sent.
				ArrayList<String> listId = new ArrayList<String>();
				for(int i = 0; i < notificationList.list.size();i++)
				{
					if(notificationList.list.get(i).read == 0)listId.add(String.valueOf(notificationList.list.get(i).id));
				}
				if(listId.size() != 0)
				{
					// Holding the plugin's lock ties notificationInfo to this call's reply, not to
					// one from a delayed mark-as-read running on the worker thread.
					synchronized (PINewsstandNotification.this) {
						serviceOk = remoteNotificationServiceUpdate("setread", null, null, null, listId);
						info = notificationInfo;
					}
				}
			}catch (Exception e) 
			{
			}	
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(serviceOk){

				// For each id the server confirmed, the matching loaded item is marked read and
				// the local unread count drops by one.
				for(int i = 0; i < info.listok.size(); i++)
				{
					Integer idok = info.listok.get(i);
					for(int y = 0; y < notificationList.list.size();y++)
					{
						NotificationJSON notificationInList = notificationList.list.get(y);
						if(idok.intValue() == notificationInList.id){
							notificationInList.read = 1;
							notificationCheck.unread--;	
						}
					}
				}
				lvAdapter.notifyDataSetChanged();
				// A forced check then refreshes the button state from the server's own unread
				// count.
				checkNotification(true, true);
			}
		}
	}
	
	/**
	 * Task to show the notification detail and set as read
	 */
	class GetNotificationDetailTask extends AsyncTask<NotificationJSON, ImageView, Void>
	{
		private boolean serviceOk;
		private NotificationJSON notification;
		@Override
		protected void onPreExecute() {
			// The spinner stays visible until the detail reply is handled.
			notificationUpdateSpinner.setVisibility(View.VISIBLE);
		}
	
		@Override
		protected Void doInBackground(NotificationJSON... params) {
			
			this.notification  = params[0];
			
			try{
				ArrayList<String> listId = new ArrayList<String>();
				listId.add(String.valueOf(notification.id));
				// Fetches the detail by the notification's id; the reply lands in
				// notificationDetail.
				serviceOk = remoteNotificationServiceUpdate("detail", null, null,  null, listId);
				
			}catch (Exception e) 
			{
			}	
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			notificationUpdateSpinner.setVisibility(View.GONE);
			
			if(serviceOk){
				/***************Set title and text detail information**************/
				tvTitleNotification.setText(notificationDetail.title);
				tvDecsriptionNotification.setText(notificationDetail.text);
				// An unread notification is marked read only after 3 seconds on the worker thread,
				// since the runnable makes a network call.
				if(notification.read == 0)
				{
					Runnable setNotificationReadTask = new Runnable() {
						
						@Override
						public void run() {
							ArrayList<String> listId = new ArrayList<String>();
							listId.add(String.valueOf(notification.id));
							/**********Set this notification as read**********/
							final NotificationsInfoJSON info;
							final boolean setOk;
							synchronized (PINewsstandNotification.this) {
								// Same lock as the mark-all task, so info belongs to this call's
								// reply.
								setOk = remoteNotificationServiceUpdate("setread", null, null,  null, listId);
								info = notificationInfo;
							}
							if(setOk){
								parentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
								/**********Check if the notification was set as read by the service**********/
								boolean found = false;
								for(int i = 0; i < info.listok.size(); i++)
								{
									// Comparing an Integer with an int unboxes it, so the ids are
									// compared by value.
									if(info.listok.get(i) == notification.id){
										found = true;
									}
								}
								if(found){
									notification.read = 1;
									notificationCheck.unread--;	
								}
								lvAdapter.notifyDataSetChanged();
								checkNotification(true,true);
									}
								});
								
							};
						}
						
					};
					//Wait 3 second for set notification as read
					scheduledFuture = worker.schedule(setNotificationReadTask, 3, TimeUnit.SECONDS);
					
				}
			}
			
		}
	}
	/**
	 * Loads one page of notifications; the dialog's spinner is shown for the duration.
	 */
	class GetListNotificationsTask extends AsyncTask<Void, Void, Void>{
		private boolean serviceOk;
		private String offset;
		private String size;
		public GetListNotificationsTask(String size, String offset){
			this.offset = offset;
			this.size = size;
		}
		@Override
		protected void onPreExecute() {
			notificationUpdateSpinner.setVisibility(View.VISIBLE);		
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			try{
				
				// Requests "list" with this page's size and offset and the unread flag "0".
				serviceOk = remoteNotificationServiceUpdate("list", this.size, this.offset,  "0", null);
				
			}catch (Exception e) 
			{
			}	
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			notificationUpdateSpinner.setVisibility(View.GONE);
			if(serviceOk){
				lvAdapter.notifyDataSetChanged();
				if(notificationList !=null){
					// Example: offset 0 and size 8 with count 5 hides "more", while count 30 shows
					// it.
					if((Integer.valueOf(this.offset) + Integer.valueOf(this.size)) >= notificationList.count)
						more.setVisibility(View.GONE);
					else more.setVisibility(View.VISIBLE);
				}
			}
		}
		
	}
	
	/**
	 * Task to check notifications
	 */
	class CheckNotificationTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Stays false when remoteCheck is false, so onPostExecute then changes nothing.
		 */
		private boolean serviceOk;
		private boolean remoteCheck;
		public CheckNotificationTask(boolean remotecheck){
			this.remoteCheck =  remotecheck;
		}
	
		@Override
		protected Void doInBackground(Void... params) {
			if(remoteCheck){
				try{
					serviceOk = remoteNotificationServiceUpdate("unread", null, null, null, null);
				}catch (Exception e) 
				{
				}
				
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(serviceOk){
				// The timestamp is saved only on success, so a failed check is retried on the next
				// non-forced call.
				MondadoriHelpers.setPreferenceString("checkNotificationTimestamp", MondadoriHelpers.getTimestampMillis());
				// The button is enabled only when the server reports unread notifications and a
				// user is connected; in every other successful case it is disabled.
				if(notificationCheck.unread != 0 && (Boolean)SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_USER_CONNECTED, null)))
				{
					SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NOTIFICATIONS_BTN_SET_ENABLED, null));
				}
				else
				{
					SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NOTIFICATIONS_BTN_SET_DISABLED, null));
				}
			}
			
		}
	}
	
	/**
	 * Array adapter for notifications listview
	 */
	public class NotificationsArrayAdapter extends ArrayAdapter<NotificationJSON>
	{
		private ArrayList<NotificationJSON> items;
		private LayoutInflater vi;
		private boolean loggedUser;
		
		public NotificationsArrayAdapter(Context context, ArrayList<NotificationJSON> items)
		{
			super(context, 0, items);
			this.items = items;
			this.vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Login state is read once here, so a change shows only after the dialog is built
			// again.
			this.loggedUser = (Boolean)SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_USER_CONNECTED, null));
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View v = convertView;
			final NotificationJSON item = items.get(position);
			
            if (item != null) 
            {
                        // A new row is inflated on every call, and its click listener is bound to
                        // this position's item.
                        v = vi.inflate(R.layout.notifications_list_item, null);
                        TextView textViewTitle = (TextView) v.findViewById(R.id.notificationItemTitle);
                        textViewTitle.setText(item.title);
                        ImageView img = (ImageView) v.findViewById(R.id.notificationItemBadgeNewImage);
                        // Read items, and every item for a user who is not connected, get the
                        // plain style with no "new" badge.
                        if(item.read == 1 || !loggedUser)
                        {
                        	textViewTitle.setTextAppearance(MondadoriHelpers.getContext(), R.style.TextLabel);
                        	img.setVisibility(View.GONE);
                        }
                        else 
                        {
                        	textViewTitle.setTextAppearance(MondadoriHelpers.getContext(), R.style.TextLabelRed);
                        	img.setVisibility(View.VISIBLE);
                        	
                        }
                        v.setOnClickListener(new View.OnClickListener()
							{
                            @Override
                            public void onClick(final View v) 
                            {
                            		// Slides from the list to the detail view, hides the mark-all
                            		// button and shows the back button.
                            		listAnimator.setInAnimation(NotificationsArrayAdapter.this.getContext(), R.anim.slide_in_right);
                            		listAnimator.setOutAnimation(NotificationsArrayAdapter.this.getContext(), R.anim.slide_out_left);
	                            	listAnimator.getOutAnimation().setAnimationListener(animationListener);    	                            	
               	                	listAnimator.showNext();
               	                backBtn.setVisibility(View.VISIBLE);
               	                buttonAllFlag.setVisibility(View.GONE);
	                    		notificationHeaderTitle.setText(MondadoriHelpers.getString(R.string.notifications_dialog_detail_title));
	                    		
	                    		// A cached detail is shown with no request; otherwise the task
	                    		// fetches it and may mark the item read.
	                    		if(notificationDetailHashTemp.containsKey(item.id))
	                    		{
	                    			NotificationJSON tmpItem = notificationDetailHashTemp.get(item.id);
	                    			tvTitleNotification.setText(tmpItem.title);
		                    		tvDecsriptionNotification.setText(tmpItem.text);
	                    		}
	                    		else
	                    		{
	                    			new GetNotificationDetailTask().execute(item);
	                    		}

                            }

                           
                        });
            }
          return v;
		}
	}
	
	/**
	 * Object in JSON format
	 */
	class NotificationsListJSON
	{
		/**
		 * Paging data from the server; count is the total number of notifications and decides when
		 * "more" is hidden.
		 */
		int count;
		int size;
		int offset;
		ArrayList<NotificationJSON> list;
	}
	
	/**
	 * Object in JSON format
	 */
	class NotificationJSON
	{
		int id;
		String title;
		String text;
		String sent;
		String isbn;
		/**
		 * 0 means unread and 1 means read, as the adapter and read tasks use it.
		 */
		int read;
	}
	
	/**
	 * Object in JSON format
	 */
	class NotificationsInfoJSON
	{
		/**
		 * listok holds the ids the server confirmed as read; only listok is read in this code.
		 */
		ArrayList<Integer> listok;
		ArrayList<Integer> listko;
	};
	
	/**
	 * Object in JSON format
	 */
	class NotificationCheckJSON
	{
		/**
		 * Unread total from the server; the read tasks also decrement it locally.
		 */
		int unread;
	}
	
	/**
	 * Animation listener to disable popup detail listview item controls
	 */
	final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public void onAnimationEnd(Animation animation) {
          // Animation finished - re-enable the controls
          lvNotifications.setEnabled(true);
          notificationsDecsriptionPopupLayout.setEnabled(true);
        }

        public void onAnimationRepeat(Animation animation) {
          // Ignore
        }

        public void onAnimationStart(Animation animation) {
          lvNotifications.setEnabled(false);
          notificationsDecsriptionPopupLayout.setEnabled(false);
        }
      };
}
