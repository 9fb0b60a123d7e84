/*
 * Turns an incoming cloud message broadcast into a notification: for ordinary messages it picks a
 * payload and a display text from the intent extras and posts a notification that opens
 * PushHandlerActivity with that payload and a link flag. createNotification resolves icon and
 * title from the host app's own resources by name. The wake lock is released after the message
 * branch, whatever the message type.
 */
package net.lanvotor.adserverlibrary.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Receives GCM messages, shows them as a notification that opens
 * {@code PushHandlerActivity}, and releases the wake lock held by the
 * {@code WakefulBroadcastReceiver}.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    /**
     * Set from the context on each notification so resources are looked up in the host app's
     * package rather than this library's.
     */
    private String userAppPackageName;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("GcmBroadcastReceiver", "Message received");
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String messageType = gcm.getMessageType(intent);
        // Only plain data messages produce a notification; send-error and deleted-messages types
        // fall through to releasing the wake lock.
        if (messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE)) {
            String json = intent.getStringExtra("payload");
            String extraMessage = intent.getStringExtra("message");
            String extraMessage2 = intent.getStringExtra("msg");
            
            String isLink = intent.getStringExtra("lnk");
            boolean isActionLink = false;
            // Only the exact string "1" marks a link; a missing extra or any other value leaves
            // the flag false.
            if("1".equals(isLink)) {
                isActionLink = true;
            }
            
            // The payload falls back to the raw "msg" text. This runs before the text is
            // overwritten, so with message="Hi", msg="Yo" and no payload, the payload is "Yo" and
            // the shown text is "Hi".
            if(json == null) {
                json = extraMessage2;
            }
            if(extraMessage != null) {
                extraMessage2 = extraMessage;
            }
            
            createNotification(context, json, isActionLink, extraMessage2);
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void createNotification(Context context, String json, boolean isActionLink, String message) {
        
        userAppPackageName = context.getPackageName();
        Intent launchHandlerActivity = new Intent(context, PushHandlerActivity.class).putExtra("payload", json).putExtra("lnk", isActionLink);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, so a tap always delivers the latest payload.
        PendingIntent appIntent = PendingIntent.getActivity(context, 0, launchHandlerActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
        .setSmallIcon(context.getResources().getIdentifier("ic_launcher", "drawable", userAppPackageName))
        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("ic_launcher", "drawable", userAppPackageName)))
        .setContentTitle(context.getString(context.getResources().getIdentifier("app_name", "string", userAppPackageName)))
        .setContentText(message)
        .setAutoCancel(true)
        .setContentIntent(appIntent)
        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioManager.STREAM_NOTIFICATION);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id means each new message replaces the previous notification instead of
        // stacking.
        mNotificationManager.notify(999, mBuilder.build());
    }
}
