/*
 * Wires a UnityPlayerActivity into BaseApplication's app-level lifecycle tracking through a static
 * AdServerLibrary shared by every instance of this class. Creation may swap in a new library bound
 * to the activity. Each resume and pause is reported to BaseApplication. The first resumed
 * instance registers callbacks that rebuild the library and restart its refresh timer on return
 * from background, and that halt the banner refresh task on entering it. Activity launches are
 * shown to BaseApplication before they happen.
 */
package net.lanvotor.adserverlibrary.activity;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import net.lanvotor.adserverlibrary.AdServerLibrary;
import net.lanvotor.adserverlibrary.app.BaseApplication;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class BaseUnityPlayerActivity extends UnityPlayerActivity {
	/**
	 * Shared by all instances of this class and null until setAdServerLibrary is called.
	 */
	private static AdServerLibrary adServerLibrary;
	public static AdServerLibrary getAdServerLibrary() { return adServerLibrary;}
	public static void setAdServerLibrary(AdServerLibrary adServerLibrary) {BaseUnityPlayerActivity.adServerLibrary =adServerLibrary;}
	/**
	 * Static across instances: only the first onResume in the process registers the callbacks,
	 * until that activity is destroyed; every later resume goes to BaseApplication instead.
	 */
	private static boolean hasStarted = false;
	private ComponentName component;
	/**
	 * Each callback does nothing unless BaseApplication says the app is in background. Resume
	 * creates and inits a library for this activity with true, then starts its timer; pause stops
	 * the refresh runnable and unschedules it.
	 */
	private BaseApplication.ApplicationLifecycleCallbacks applicationLifecycleCallbacks = new BaseApplication.ApplicationLifecycleCallbacks() {
		public void onApplicationResume() {
			if(isApplicationInBackground()){
				setAdServerLibrary(new AdServerLibrary());
				getAdServerLibrary().init(BaseUnityPlayerActivity.this,true);
				getAdServerLibrary().startRefreshTimer();
			}
		}

		public void onApplicationPause() {
			if(isApplicationInBackground()){
				// Exceptions, for example from a library or task that is still null, are dropped.
				try{
					getAdServerLibrary().refreshBannerTask.killRunnable();
					getAdServerLibrary().refreshBannerHandler.removeCallbacks(getAdServerLibrary().refreshBannerTask);
				}catch(Exception e){}
			}
		}
	};
	@Override
	protected void onPause()
	{
		super.onPause();
		// Pauses caused by finishing are not forwarded to BaseApplication.
		if (!isFinishing() && getApplication() instanceof BaseApplication) {
            ((BaseApplication) getApplication()).onBaseUnityPlayerActivityPause(this);
        }
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		// A later resume is reported first, and then the shared base-activity-opened flag is reset
		// to false.
		if (hasStarted && getApplication() instanceof BaseApplication) {
			((BaseApplication) getApplication()).onBaseUnityPlayerActivityResume(this);
            ((BaseApplication) getApplication()).setIsBaseActivityOpened(false);
		}
		else{
			hasStarted = true;
			((BaseApplication)getApplication()).addApplicationLifecycleCallbacks(applicationLifecycleCallbacks);
			// The screen that registered before may have been destroyed while the app was in
			// background, so this resume is reported too.
			((BaseApplication) getApplication()).onBaseUnityPlayerActivityResume(this);
		}
	}

	/**
	 * The intent goes to checkIfBaseActivity ahead of the real launch.
	 */
	@Override
	public void startActivity(Intent intent) {
        ((BaseApplication) getApplication()).checkIfBaseActivity(intent,this);
        super.startActivity(intent);
    }	
	
	@Override
	public void startActivityForResult(Intent intent , int requestCode) {
        ((BaseApplication) getApplication()).checkIfBaseActivity(intent,this);
        super.startActivityForResult(intent, requestCode);
    }	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try{
			component = this.getIntent().getComponent();
			// Non-short-circuit &: a null library, app id or component throws inside the try and
			// the library is left as it was. The library is also kept when the launched
			// component's class name contains FullScreenActivity.
			if((getAdServerLibrary().getAppId()!=null & !getAdServerLibrary().getAppId().equals("") )
					&  (component!=null & component.getPackageName()!=null & !component.getClassName().contains("FullScreenActivity"))){
				setAdServerLibrary(new AdServerLibrary());
				getAdServerLibrary().init(this,false);
			}
		}
		catch(Exception e){}
	}
	
	/**
	 * Returns the same application-wide flag the preference variant reads.
	 */
	public boolean isBaseUnityPlayerActivityOpened(){
        return ((BaseApplication) getApplication()).getIsBaseActivityOpened();
    }
	
	public boolean isApplicationInBackground(){
		return ((BaseApplication) getApplication()).isApplicationInBackground();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The application lets go of this activity; the next screen to resume registers again.
		if (getApplication() instanceof BaseApplication
				&& ((BaseApplication) getApplication()).removeApplicationLifecycleCallbacks(applicationLifecycleCallbacks))
			hasStarted = false;
	}

}
