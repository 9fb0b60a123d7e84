/*
 * Simulates a GCM message by broadcasting the RECEIVE action with message, payload and optional
 * lnk extras. It then reads the notification posted under id 999 and takes the intent saved in its
 * content PendingIntent. Running PushHandlerActivity with that intent shows what the notification
 * opens. With lnk set, the result is a VIEW intent for the payload as a URI. Without lnk, the
 * result is MainActivity carrying the payload as an extra.
 */
package net.lanvotor.adserverlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import net.lanvotor.adserverlibrary.gcm.PushHandlerActivity;
import net.lanvotor.suterazisi.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A GCM message becomes the app's notification, which opens its link or the app. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void linkMessageNotifiesAndOpensTheLink() {
        // The payload holds the URL, and lnk "1" marks it as a link.
        Intent opened = openedBy(receive("New level", "http://example.com/news", "1"));
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("http://example.com/news"), opened.getData());
    }

    @Test
    public void plainMessageNotifiesAndOpensTheAppWithThePayload() {
        // With no lnk, the JSON payload is passed through unchanged as the "payload" extra.
        Intent opened = openedBy(receive("Hello", "{\"k\":1}", null));
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("{\"k\":1}", opened.getStringExtra("payload"));
    }

    /**
     * Broadcasts the message as the push service does, so the manifest's receiver gets it, and
     * returns the notification's saved intent. No category: Robolectric registers manifest
     * receivers with their actions only, and does not check the sender's permission.
     */
    private Intent receive(String message, String payload, String lnk) {
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", message).putExtra("payload", payload);
        // lnk is added only when given, so the plain message has no such extra at all.
        if (lnk != null) gcm.putExtra("lnk", lnk);
        app.sendBroadcast(gcm);
        // Idling the main looper runs the receiver and posts the notification before it is read.
        ShadowLooper.idleMainLooper();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // If nothing was posted under 999, this is null and the next line fails with
        // NullPointerException.
        Notification n = shadowOf(nm).getNotification(999);
        assertEquals(message, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent returns the intent wrapped inside the notification's PendingIntent.
        Intent handler = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(PushHandlerActivity.class.getName(), handler.getComponent().getClassName());
        return handler;
    }

    private Intent openedBy(Intent handler) {
        PushHandlerActivity activity = Robolectric.buildActivity(PushHandlerActivity.class, handler).setup().get();
        // The handler finishes itself once it has started its target.
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }
}
