/*
 * An IntentService that, for each intent it handles, starts an AsyncTask and then posts a
 * status-bar notification that opens the PINativeNewsstand activity when tapped.
 */
package it.galvenex.MondadoriEDU.core;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import it.galvenex.MondadoriEDU.newsstand.PINativeNewsstand;

public class NotificationService extends IntentService {

  public NotificationService() {
    // The name is used for the worker thread that the IntentService base class creates.
    super("MyServiceName");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
	// Do the task here
    new MyTask().execute();
    sendNotification(this);
  }

  private void sendNotification(Context context) {
	  Intent notificationIntent = new Intent(context, PINativeNewsstand.class);
	  // Request code 0 with flags 0 returns any existing matching PendingIntent instead of
	  // creating a new one.
	  PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
	  MondadoriHelpers.getContext();

	  NotificationManager nm =
		  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	  Notification notif = new Notification(android.R.drawable.star_on,
			  "Refresh",System.currentTimeMillis()); 		// just for test
	  // FLAG_AUTO_CANCEL removes the notification once the user taps it.
	  notif.flags |= Notification.FLAG_AUTO_CANCEL;
	  notif.contentIntent = contentIntent;

	  // The id is fixed at 0, so each run replaces the previous notification instead of adding
	  // another.
	  nm.notify(0, notif);

  }

  private class MyTask extends AsyncTask<String, Void, Boolean> {
    @Override
    protected Boolean doInBackground(String... urls) {
      return false;
    }
  }

}
