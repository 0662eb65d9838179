package me.galvedex;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * IntentService handles each delivered intent on one worker thread, one after another, and stops
 * when the queue is empty.
 */
public class GCMIntentService extends IntentService {
	
	/**
	 * Every message uses this fixed id, so a new notification replaces the one already shown.
	 */
	public static final int NOTIFICATION_ID = 1;
	     private NotificationManager mNotificationManager;
	     NotificationCompat.Builder builder;
	     String title;

	     public GCMIntentService() {
	         super("GcmIntentService");
	     }

	     @Override
	     protected void onHandleIntent(Intent intent) {
	         Bundle extras = intent.getExtras();
	         GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
	         // The getMessageType() intent parameter must be the intent you received
	         // in your BroadcastReceiver.
	         String messageType = gcm.getMessageType(intent);

	         if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
	             /*
	              * Filter messages based on message type; message types not
	              * handled here are ignored.
	              */
	             if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
	                     .equals(messageType)) {
	                 sendNotification("Send error: " + extras.toString());
	             } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
	                     .equals(messageType)) {
	                 sendNotification("Deleted messages on server: "
	                         + extras.toString());
	             // If it's a regular GCM message, do some work.
	             } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
	             // This loop represents the service doing some work.
	             for (int i = 0; i < 5; i++) {
	                 try {
	                     Thread.sleep(1000);
	                 } catch (InterruptedException e) {
	                 }
	             }
	             // Post notification of received message.
	             title = intent.getStringExtra("title");
	             // The title is stored in a field that sendNotification reads. Error and deleted
	             // messages reuse whatever title the last regular message left there.
	             sendNotification(intent.getStringExtra("alert"));
	             }
	         }
	         // Release the wake lock provided by the WakefulBroadcastReceiver.
	         GcmBroadcastReceiver.completeWakefulIntent(intent);
	     }

	
	
	// Put the message into a notification and post it.
	 private void sendNotification(String msg) {
		 mNotificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		 
			Bitmap icon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_launcher);
			

		// Tapping the notification opens Login, with the message text in the "msg" extra.
		Intent i = new Intent(this, Login.class);
	    	i.putExtra("msg", msg);
	     PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
	             i, Intent.FLAG_ACTIVITY_NEW_TASK);

	     NotificationCompat.Builder mBuilder =
	    		 new NotificationCompat.Builder(this)
	     		 .setSmallIcon(R.drawable.ic_notification)
	             .setLargeIcon(icon)
	             .setContentTitle(title)
	             .setStyle(new NotificationCompat.BigTextStyle()
	             .bigText(msg))
	             .setContentText(msg);
	     
	     mBuilder.setDefaults(Notification.DEFAULT_ALL);
	     Notification notification = mBuilder.build();
	     notification.defaults |= Notification.DEFAULT_SOUND;
	     notification.defaults |= Notification.DEFAULT_VIBRATE;
	     // Only the notification built at the final notify call is posted, so any setting must be
	     // applied before that build.
	     mBuilder.setAutoCancel(true);
	     mBuilder.setContentIntent(contentIntent);
	     
	     mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	 }
}
