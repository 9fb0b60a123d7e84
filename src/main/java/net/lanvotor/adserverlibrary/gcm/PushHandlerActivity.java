package net.lanvotor.adserverlibrary.gcm;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Target of the push notification: opens the payload as a web link when the message is a link,
 * otherwise starts the app handing on the payload.
 */
public class PushHandlerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String payload = getIntent().getStringExtra("payload");
        Intent intent;
        // A missing "lnk" extra counts as false, so a message without it starts the app instead of
        // opening a link.
        if (getIntent().getBooleanExtra("lnk", false)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(payload));
        } else {
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            intent.putExtra("payload", payload);
        }
        startActivity(intent);
        // Finishing keeps this activity out of the back stack behind the link or the app it
        // started.
        finish();
    }
}
