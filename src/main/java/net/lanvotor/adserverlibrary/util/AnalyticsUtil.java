/*
 * Forwards a screen-view event to the host application, which must be a BaseApplication or the
 * cast fails.
 */
package net.lanvotor.adserverlibrary.util;

import android.app.Activity;

import net.lanvotor.adserverlibrary.app.BaseApplication;

public class AnalyticsUtil {

    public static void sendScreenView(
            Activity activity,
            String screenName) {
        
        ((BaseApplication)activity.getApplication()).sendScreenView(screenName);
    }

}
