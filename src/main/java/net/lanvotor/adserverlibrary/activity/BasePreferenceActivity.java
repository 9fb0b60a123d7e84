/*
 * Ties a PreferenceActivity to BaseApplication's foreground and background tracking, and keeps one
 * static AdServerLibrary that all such screens share. onCreate may replace that shared library.
 * onResume and onPause report this screen to BaseApplication. The first instance to resume also
 * registers a callback object: when the app comes back from background it builds a fresh library
 * and starts its refresh timer, and when the app goes to background it stops the banner refresh.
 * Both startActivity overrides pass each intent to BaseApplication before launching it.
 */
package net.lanvotor.adserverlibrary.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import net.lanvotor.adserverlibrary.AdServerLibrary;
import net.lanvotor.adserverlibrary.app.BaseApplication;

public class BasePreferenceActivity extends PreferenceActivity {
	/**
	 * Static, so every BasePreferenceActivity reads and replaces the same library; it stays null
	 * until a setter call.
	 */
	private static AdServerLibrary adServerLibrary ;
	public static AdServerLibrary getAdServerLibrary() { return adServerLibrary;}
	public static void setAdServerLibrary(AdServerLibrary adServerLibrary) {BasePreferenceActivity.adServerLibrary =adServerLibrary;}
	/**
	 * hasStarted is static, so only the first onResume of any BasePreferenceActivity in the
	 * process registers the lifecycle callbacks, until that activity is destroyed; later instances
	 * and later resumes take the other branch.
	 */
	private static boolean hasStarted = false;
	private ComponentName component;
	/**
	 * Both callbacks act only while BaseApplication reports the app as in background. Resume
	 * builds a new library bound to this activity and passes true to init; pause kills the refresh
	 * runnable and removes it from its handler.
	 */
	private BaseApplication.ApplicationLifecycleCallbacks applicationLifecycleCallbacks = new BaseApplication.ApplicationLifecycleCallbacks() {
		public void onApplicationResume() {
			if(isApplicationInBackground()){
				setAdServerLibrary(new AdServerLibrary());
				getAdServerLibrary().init(BasePreferenceActivity.this,true);
				getAdServerLibrary().startRefreshTimer();
			}
		}

		public void onApplicationPause() {
			if(isApplicationInBackground()){
				// Any exception, such as a null library or refresh task, is swallowed so the pause
				// callback returns normally.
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
		// A finishing activity is not passed to BaseApplication's pause hook.
		if (!isFinishing() && getApplication() instanceof BaseApplication) {
            ((BaseApplication) getApplication()).onBasePreferenceActivityPause(this);
        }
	}
	@Override
	protected void onResume()
	{
		super.onResume();
	
		// After reporting a later resume, the application's base-activity-opened flag is cleared.
		if (hasStarted && getApplication() instanceof BaseApplication) {
			((BaseApplication) getApplication()).onBasePreferenceActivityResume(this);
            ((BaseApplication) getApplication()).setIsBaseActivityOpened(false);
		}
		else{
			hasStarted = true;
			((BaseApplication)getApplication()).addApplicationLifecycleCallbacks(applicationLifecycleCallbacks);
			// The screen that registered before may have been destroyed while the app was in
			// background, so this resume is reported too.
			((BaseApplication) getApplication()).onBasePreferenceActivityResume(this);
		}
	}

	/**
	 * checkIfBaseActivity runs before the launch, so the application sees the intent first.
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
			// Both operands of each & are evaluated. A null library, app id or component therefore
			// throws here, and the catch leaves the shared library unchanged. A launch of
			// FullScreenActivity also keeps the existing library.
			if((getAdServerLibrary().getAppId()!=null & !getAdServerLibrary().getAppId().equals("") )
					&  (component!=null & component.getPackageName()!=null & !component.getClassName().contains("FullScreenActivity"))){
				setAdServerLibrary(new AdServerLibrary());
				getAdServerLibrary().init(this,false);
			}
		}
		catch(Exception e){}
	}
	
	/**
	 * Reads BaseApplication's single shared flag, which is the same one the Unity variant reads.
	 */
	public boolean isBasePreferenceActivityOpened(){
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
