package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Stand-in for the Google Cloud Messaging client, which no registry serves; only what the ad
 * library calls. register() makes an id from the sender ids and the app's package instead of
 * asking the push service.
 */
public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        // New each call; the real client returns one shared instance.
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /** The intent's "message_type" extra; a plain message carries none. */
    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType == null ? MESSAGE_TYPE_MESSAGE : messageType;
    }

    public String register(String... senderIds) {
        String source = TextUtils.join(",", senderIds) + "@" + context.getPackageName();
        return UUID.nameUUIDFromBytes(source.getBytes()).toString();
    }
}
