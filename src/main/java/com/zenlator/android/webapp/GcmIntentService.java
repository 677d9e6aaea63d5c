/*
 * Handles incoming cloud messages on the IntentService worker thread, choosing a branch by message
 * type: send errors and server-side deletions are only logged, and an ordinary message becomes a
 * notification. The notification shows the URL-decoded "message" extra. Tapping it brings WebApp
 * forward with started_from set to notification, which WebApp.onNewIntent uses to select its
 * second tab. Every notification uses ID 1, so a new message replaces the one still shown.
 * Whatever the type, the intent is passed to GcmBroadcastReceiver.completeWakefulIntent at the
 * end.
 */
package com.zenlator.android.webapp;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class GcmIntentService extends IntentService {
	
	private NotificationManager notificationManager;
	
	public GcmIntentService() {
		super("GcmIntentService");
	}
	
    /**
     * Handles a message received from Google Cloud Messaging.
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Get message type
		
		Bundle extras = intent.getExtras();
		// A type that matches none of the three branches is ignored, and only the wakeful
		// completion below runs.
		String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);
		
        // If we are getting extras for the Intent, process them.
        if (!extras.isEmpty()) {

            // - Message is a send error
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            	Log.e("GCMCash", "Send error: " + extras.toString());
            
            // - Messages were deleted on the server
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            	Log.e("GCMCash", "Deleted messages on server: " + extras.toString());
            
            // - Message is an intent to show on the device.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            	
            	Log.i("GCMCash", "Received: " + extras.toString());
            	
            	String msg = extras.getString("message");
            	try {
            		// The extra arrives URL-encoded, so Hello%20world is shown as Hello world; if
            		// UTF-8 is reported unsupported, the undecoded value read above is kept.
            		msg = URLDecoder.decode(intent.getStringExtra("message"), "UTF-8");
            	} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
            	
            	notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                Intent appIntent = new Intent(this, WebApp.class);
                // CLEAR_TOP with SINGLE_TOP makes a running WebApp receive this intent in
                // onNewIntent instead of a new activity being started.
                appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                appIntent.putExtra("started_from", "notification");
                
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, appIntent, 0);
                
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
    	            .setSmallIcon(R.drawable.cashconverters) // icône
    	            .setContentTitle("Shop App") // titre
    	            .setStyle(new NotificationCompat.BigTextStyle().bigText(msg)) // texte grand format
    	            .setContentText(msg) // texte
    	            .setAutoCancel(true);
                
                // Ajoute un pending intent
                mBuilder.setContentIntent(contentIntent);
                
                // The fixed ID 1 means each new message replaces the previous notification rather
                // than adding another.
                notificationManager.notify(1, mBuilder.build()); 
            }
        }
        GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
}
