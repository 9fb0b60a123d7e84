/*
 * Static helpers for the ad library: task execution, dp conversion, device and package queries,
 * cloud message registration and reserving room for a bottom banner. Registration works as a
 * sequence: checkPlayServices gates it, getRegistrationId returns a stored id only if it was saved
 * under the current app version, and registerInBackground obtains a new id, posts it with the
 * carrier and installed scheme ids to the push server, and stores id and version only when the
 * server answers "true". Until then, or after an app update, getRegistrationId returns null and
 * the caller registers again.
 */
package net.lanvotor.adserverlibrary.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.app.ActionBar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.List;

import net.lanvotor.adserverlibrary.AdServerLibrary;
import net.lanvotor.adserverlibrary.dto.ResponseDTO;

import org.json.JSONObject;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class Util {
    
    @SuppressLint("NewApi")
    public static <P, T extends AsyncTask<P, ?, ?>> void executeAsyncTaskCompatibility(T myAsyncTask) {
        // On API 11 and later, the thread pool executor lets tasks run in parallel instead of
        // queuing behind each other; in both branches doInBackground receives a null parameter
        // array.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Android 3.0 and newer: run in parallel on the thread pool
            myAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (P[]) null);
        } else {
            // older than Android 3.0
            myAsyncTask.execute((P[]) null);
        }
    }

    /**
    *  Converts density independent pixels to device pixels, additionally
    *  scaled by the user's font scale.
    */
    public static int dpToPx(float dp, Context context) {
       // Density comes from the system display metrics, then the result is scaled by the font
       // scale and truncated: 50 dp at density 3.0 gives 150, and a font scale of 1.5 gives 225.
       final float scale = Resources.getSystem().getDisplayMetrics().density;
       int pixel = Math.round ( dp * scale );
       return (int) (pixel * getFontScale(context));
    }
    
    public static float getFontScale(Context context) {
       return context.getResources().getConfiguration().fontScale;
    }
    
    public static String getCarrierName(Context context) {
       TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
       // Used as the ca parameter of the registration request.
       return manager.getNetworkOperatorName();
    }

    /**
     * @return the version code of the running application.
     */
    public static int getAppVersion(Context context) {
        // The app queries its own package, so a lookup failure is treated as unrecoverable.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or null if there is no registration ID stored
     *         for the current app version.
     */
    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String registrationId = prefs.getString(Constants.PROPERTY_REG_ID, null);
        if (registrationId == null) {
            Log.i("AdServerLibrary", "Registration not found.");
            return null;
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(Constants.PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = Util.getAppVersion(context);
        if (registeredVersion != currentVersion) {
            return null;
        }
        return registrationId;
    }
    
    /**
     * Runs on a new thread and reports nothing back; success is visible only through the stored
     * preferences, and every failure is dropped.
     */
    public static void registerInBackground(final Context context, final String senderId, final List<JSONObject> installedAllSchemes, final ResponseDTO allShemeDTO) {
        final String TAG = "AdServerLibrary";
        Thread registerInBackgroundThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    // register performs blocking network I/O, which is why all of this runs off
                    // the calling thread.
                    String regid = gcm.register(senderId);
                    Log.i(TAG, "Device registered");

                    RestTemplate restTemplate = new RestTemplate();
                    restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
                    restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
                    
                    String url = "http://mobile.adnetwork.example/push/android-gcm/ws/index_gcm.php";
                    
                    MultiValueMap<String, String> requestParameters = new LinkedMultiValueMap<String, String>();
                    // If building a parameter throws, for example from getId, the request still
                    // goes out with the parameters added so far.
                    try {
                        requestParameters.add("appid", AdServerLibrary.getAPP_ID());
                        requestParameters.add("registrationid", regid);
                        requestParameters.add("ca", Util.getCarrierName(context));
                        for(JSONObject installedScheme : installedAllSchemes) {
                            // The repeated s_id[] key carries one id per installed scheme; an
                            // empty list sends none.
                            requestParameters.add("s_id[]", allShemeDTO.getId(installedScheme));                
                        }
                    } catch (Exception e) {
                        
                    }
                    
                    Log.d(TAG, "FMApplication sending register request to arox server");
                    
                    // FormHttpMessageConverter sends the MultiValueMap as a form-encoded POST
                    // body, and the reply is read as plain text.
                    final String result = restTemplate.postForObject(url, requestParameters, String.class);
                    
                    Log.d(TAG, "FMApplication got register result from arox server, result: " + result);
                    
                    // Boolean.valueOf is true only for "true" in any case; null or any other reply
                    // counts as failure, so nothing is stored.
                    boolean success = Boolean.valueOf(result);
                    
                    // Persist the registration ID only when the server accepted it.
                    if(success) {
                        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                        int appVersion = getAppVersion(context);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(Constants.PROPERTY_REG_ID, regid);
                        editor.putInt(Constants.PROPERTY_APP_VERSION, appVersion);
                        // commit writes synchronously, which is acceptable on this background
                        // thread.
                        editor.commit();
                    }
                    
                } catch (Exception ex) {
                    // Registration failures are ignored.
                }
            }
        });
        registerInBackgroundThread.start();
    }
    
    
    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    public static boolean checkPlayServices(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        // Returns false both when a recoverable error dialog is shown, with its result arriving
        // under request code 9000, and when the device is unsupported.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        Constants.PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("AdServerLibraryGCMCheck", "This device is not supported.");
            }
            
            return false;
        }
        return true;
    }
    
    public static boolean isInstalledOnDevice(String dataPackageName, Context context) {
        try {
            // A lookup failure means the package is not installed; flags 0 requests no extra info.
            context.getPackageManager().getApplicationInfo(dataPackageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    
    public static void setContentMargin(View contentView, Context context) {

        // Leave room for the banner at the bottom of the content view.
        ViewGroup.LayoutParams params = contentView.getLayoutParams();
        
        // The first matching type wins, so subclasses such as TableRow or RadioGroup params are
        // caught by the LinearLayout branch; every branch sets the same margins, so the match only
        // decides the cast. Other parameter types are left unchanged.
        if (params instanceof LinearLayout.LayoutParams){
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) params;
            // setMargins also zeroes the left, top and right margins, replacing any the layout
            // defined; setting the params again makes the view lay out anew.
            p.setMargins(0, 0, 0, Util.dpToPx(Constants.BANNER_HEIGHT, context));
            contentView.setLayoutParams(p);
        } else if (params instanceof RelativeLayout.LayoutParams){
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) params;
            p.setMargins(0, 0, 0, Util.dpToPx(Constants.BANNER_HEIGHT, context));
            contentView.setLayoutParams(p);
        } else if (params instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) params;
            p.setMargins(0, 0, 0, Util.dpToPx(Constants.BANNER_HEIGHT, context));
            contentView.setLayoutParams(p);
        } else if (params instanceof TableRow.LayoutParams){
            TableRow.LayoutParams p = (TableRow.LayoutParams) params;
            p.setMargins(0, 0, 0, Util.dpToPx(Constants.BANNER_HEIGHT, context));
            contentView.setLayoutParams(p);
        } else if (params instanceof ActionBar.LayoutParams){
            ActionBar.LayoutParams p = (ActionBar.LayoutParams) params;
            p.setMargins(0, 0, 0, Util.dpToPx(Constants.BANNER_HEIGHT, context));
            contentView.setLayoutParams(p);
        } else if (params instanceof DrawerLayout.LayoutParams){
            DrawerLayout.LayoutParams p = (DrawerLayout.LayoutParams) params;
            p.setMargins(0, 0, 0, Util.dpToPx(Constants.BANNER_HEIGHT, context));
            contentView.setLayoutParams(p);
        } else if (params instanceof SlidingPaneLayout.LayoutParams){
            SlidingPaneLayout.LayoutParams p = (SlidingPaneLayout.LayoutParams) params;
            p.setMargins(0, 0, 0, Util.dpToPx(Constants.BANNER_HEIGHT, context));
            contentView.setLayoutParams(p);
        } else if (params instanceof RadioGroup.LayoutParams){
            RadioGroup.LayoutParams p = (RadioGroup.LayoutParams) params;
            p.setMargins(0, 0, 0, Util.dpToPx(Constants.BANNER_HEIGHT, context));
            contentView.setLayoutParams(p);
        } else if (params instanceof TableLayout.LayoutParams){
            TableLayout.LayoutParams p = (TableLayout.LayoutParams) params;
            p.setMargins(0, 0, 0, Util.dpToPx(Constants.BANNER_HEIGHT, context));
            contentView.setLayoutParams(p);
        }
    }
}
