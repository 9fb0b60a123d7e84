/*
 * Runs an ad SDK's lifecycle for one host Activity. init fetches the app's scheme list and, once
 * per process, the full scheme list, and each result starts further background requests. The
 * scheme list is filtered to packages installed on the device, and that list is sent with both the
 * banner and full-screen ad requests. The app-detail response sets the session rule, its parameter
 * and the banner refresh interval, which decide whether a full-screen ad is shown now, using an
 * opening counter and a last-shown time stored by AdServerModel. Banners render HTML in a WebView,
 * and a flag on BaseApplication stops full-screen requests from overlapping.
 */
package net.lanvotor.adserverlibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.lanvotor.adserverlibrary.activity.FullScreenActivity;
import net.lanvotor.adserverlibrary.app.BaseApplication;
import net.lanvotor.adserverlibrary.dto.ResponseDTO;
import net.lanvotor.adserverlibrary.model.AdServerModel;
import net.lanvotor.adserverlibrary.model.RequestModel;
import net.lanvotor.adserverlibrary.util.Constants;
import net.lanvotor.adserverlibrary.util.Util;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is tied to the Activity passed to init, but the IDs, opening counter, refresh
 * interval, timer flag and two task references are static, so they are shared by every instance in
 * the process.
 */
public class AdServerLibrary {

	/**
	 * Holds the scheme response for this app. Its data list is filtered into installedApps, and it
	 * is sent again with the banner and full-screen requests.
	 */
	private ResponseDTO shemeDTO;
	private ResponseDTO allShemeDTO;
	private ResponseDTO appDTO;
	private ResponseDTO fullScreenAdDTO;
	private ResponseDTO bannerAdDTO;
	

	/**
	 * Filled in onPostExecute of the scheme and all-scheme tasks with the entries whose package is
	 * installed; nothing here clears either list.
	 */
	private List<JSONObject> installedApps = new ArrayList<JSONObject>();
	private List<JSONObject> installedAllSchemes = new ArrayList<JSONObject>();
	/**
	 * Copied from AdServerModel in init. Session rules 1 and 3 compare it against their count and
	 * write the next value back to storage.
	 */
	private static int openingConter = 0;
	private int sessionType;
	private String sessionContent;
	/**
	 * Banner refresh interval in seconds, set from the app-detail response. It is 0 until that
	 * response arrives, so a delay computed before then is zero.
	 */
	private static int refreshTime = 0;
	private int type;
	
	private Context context;
	private Activity activity;
	private String gcmId;
	private String senderId;
	private String trackerId;
	private String appId;

	private String userAppPackageName;

	private boolean isFromBackground;


	private GetSchemeRequestTask getSchemeRequestTask;
	private static GetAppDetailRequestTask getAppDetailRequestTask;
	private GetFullScreenAdRequestTask getFullScreenAdRequestTask;
	public GetBannerAdRequestTask getBannerAdRequestTask;
	private static GetAllSchemeRequestTask getAllSchemeRequestTask;
	
	private PopupWindow popupBannerWindow;
	private boolean usePopupForBanners=false;
	public PopupWindow getPopupBannerWindow() {
		return popupBannerWindow;
	}

	public void setPopupBannerWindow(PopupWindow popupBannerWindow) {
		this.popupBannerWindow = popupBannerWindow;
	}

	/**
	 * Runs on the thread that created this instance; in practice that is the Activity's main
	 * thread, since init casts its context to Activity.
	 */
	public  Handler refreshBannerHandler = new Handler();
	public RefreshBannerTask refreshBannerTask = new RefreshBannerTask();
	/**
	 * Static, so once any instance starts the timer, later app-detail responses skip
	 * startRefreshTimer.
	 */
	private static boolean isTimerBegin = false;
	
	/**
	 * Request code reads these static values, so the last value set through any instance wins.
	 */
	private static String GCM_ID;
	private static String SENDER_ID;
	private static String TRACKER_ID;
	private static String APP_ID;

	public static String getGCM_ID() {
		return GCM_ID;
	}

	public static void setGCM_ID(String gCM_ID) {
		GCM_ID = gCM_ID;
	}

	public static String getSENDER_ID() {
		return SENDER_ID;
	}

	public static void setSENDER_ID(String sENDER_ID) {
		SENDER_ID = sENDER_ID;
	}

	public static String getTRACKER_ID() {
		return TRACKER_ID;
	}

	public static void setTRACKER_ID(String tRACKER_ID) {
		TRACKER_ID = tRACKER_ID;
	}

	public static String getAPP_ID() {
		return APP_ID;
	}

	public static void setAPP_ID(String aPP_ID) {
		APP_ID = aPP_ID;
	}

	/**
	 * Returns the static value, not the gcmId field, which the setter writes but no getter reads.
	 */
	public String getGcmId() {
		return getGCM_ID();
	}

	public void setGcmId(String gcmId) {
		this.gcmId = gcmId;
		setGCM_ID(gcmId);
	}

	public String getSenderId() {
		return getSENDER_ID();
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
		setSENDER_ID(senderId);
	}

	public String getTrackerId() {
		return getTRACKER_ID();
	}

	public void setTrackerId(String trackerId) {
		this.trackerId = trackerId;
		setTRACKER_ID(trackerId);
	}

	public String getAppId() {
		return getAPP_ID();
	}

	public void setAppId(String appId) {
		this.appId = appId;
		setAPP_ID(appId);
	}

	/**
	 * context must be an Activity, or the cast below throws ClassCastException. This should run
	 * after setAppId, because the scheme request reads the static app ID on its background thread.
	 */
	public void init(Context context, boolean isFromBackground) {
		
		this.context = context;
		activity = (Activity) context;
		
		userAppPackageName = context.getPackageName();
		AdServerModel.setAppPackageName(userAppPackageName,context);
		
		// The count of openings stored so far. Full-screen session rules 1 and 3 use this
		// snapshot, taken at init time.
		openingConter = AdServerModel.getOpeningCounter(context);
		
		// Runs before either scheme request has returned, so allShemeDTO is still unset and
		// installedAllSchemes is still empty at this point.
		initGCM(activity);
		
		this.isFromBackground = isFromBackground;
		
		getSchemeRequestTask = new GetSchemeRequestTask();	
		Util.executeAsyncTaskCompatibility(getSchemeRequestTask);
		
		// The task reference is static and never reset here, so the all-scheme request and its
		// registration post run once per process, not once per init.
		if(getAllSchemeRequestTask==null){		
	
		getAllSchemeRequestTask = new GetAllSchemeRequestTask();
		Util.executeAsyncTaskCompatibility(getAllSchemeRequestTask);			
		}	
	}
	
	/**
	 * Removing pending callbacks first keeps one refresh cycle from stacking on another when this
	 * is called again. With refreshTime 30 the first refresh runs after 30000 ms.
	 */
	public void startRefreshTimer()
	{
		isTimerBegin=true;
		refreshBannerHandler.removeCallbacks(refreshBannerTask);
		refreshBannerHandler.postDelayed(refreshBannerTask, (refreshTime*1000));
	}
	public Runnable getRefreshBannerTask() {
		return refreshBannerTask;
	}
	
	/**
	 * Must run on the UI thread. It renders bannerAdDTO's HTML, and if the DTO is unset or a view
	 * lookup fails, the exception is caught and no banner appears.
	 */
	public void showBanner() {
		
		try {
			if (!isUsePopupForBanners()) {
				// The id is looked up by name in the host app's package, so the host layout must
				// contain a LinearLayout with id ads_banner that holds a WebView with id
				// wv_banner.
				final LinearLayout layout1 = (LinearLayout) activity
						.findViewById(activity
								.getResources()
								.getIdentifier(
										"ads_banner",
										"id",
										activity.getPackageName()));

				final WebView wv = (WebView) layout1
						.findViewById(R.id.wv_banner);

				wv.loadDataWithBaseURL("", bannerAdDTO.getData(), "text/html",
						"UTF-8", "");

				// Every link the banner tries to load opens through an ACTION_VIEW intent and is
				// not loaded in the WebView, because the method returns true.
				wv.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri
								.parse(url));
						context.startActivity(i);
						return true;
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						try {

							layout1.refreshDrawableState();
							// The container is shown only after the HTML has finished loading, so
							// an empty or half-drawn banner is never visible.
							layout1.setVisibility(View.VISIBLE);

						} catch (Exception e) {

						}

					}

				});

			} else {
				// Popup mode uses the library's own banner layout, so nothing has to be declared
				// in the host layout.
				LayoutInflater inflater = activity.getLayoutInflater();
				final LinearLayout layout1 = (LinearLayout) inflater.inflate(
						R.layout.item_banner_ad, null);

				final WebView wv = (WebView) layout1
						.findViewById(R.id.wv_banner);

				wv.loadDataWithBaseURL("", bannerAdDTO.getData(), "text/html",
						"UTF-8", "");

				wv.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri
								.parse(url));
						context.startActivity(i);
						return true;
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						try {
							
							ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);
							
							// Dismisses the banner from the previous refresh before creating a new
							// one, so repeated refreshes don't stack popups.
							if (popupBannerWindow != null) {
								popupBannerWindow.dismiss();
							}
							popupBannerWindow = new PopupWindow(context);
							popupBannerWindow.setContentView(layout1);
							popupBannerWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
							// Height is Constants.BANNER_HEIGHT converted from dp to pixels for
							// this device's density.
							popupBannerWindow.setHeight(Util.dpToPx(Constants.BANNER_HEIGHT,context));
							
							popupBannerWindow
									.setBackgroundDrawable(new BitmapDrawable());
							popupBannerWindow.setTouchable(true);
							popupBannerWindow.setFocusable(false);
							popupBannerWindow.setOutsideTouchable(false);
							popupBannerWindow.showAtLocation(layout1,Gravity.BOTTOM, 0, 0);
							
							// Called after the popup is shown; Util adjusts the Activity content
							// view so the bottom banner sits apart from it.
							Util.setContentMargin(contentView,activity);

						} catch (Exception e) {

						}
						
					}

				});

			}

		} catch (Exception e) {

		}

	}

	/**
	 * Registers only when Play Services are available and no registration ID is stored; otherwise
	 * it only logs the ID it found.
	 */
	public void initGCM(Activity activity) {
		if (Util.checkPlayServices(activity)) {
			String regId = Util.getRegistrationId(activity);
			if (regId == null)

			{
				Log.d("AdServerLibrary initGCM", "Reg id is empty, registering");
				Util.registerInBackground(activity, getSENDER_ID(), installedAllSchemes, allShemeDTO);
			} else {
				Log.d("AdServerLibrary initGCM", "Register id is found : "
						+ regId);
			}
		}
	}
	
	public boolean isUsePopupForBanners() {
		return usePopupForBanners;
	}
	public void setUsePopupForBanners(boolean usePopupForBanners) {
		this.usePopupForBanners = usePopupForBanners;
	}
	
	/**
	 * Fetches every scheme and reports to the server which of them are installed on this device,
	 * along with the registration ID and carrier.
	 */
	private class GetAllSchemeRequestTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(Void... params) {
			String allScheme = null;

			try {

				allShemeDTO = new ResponseDTO(RequestModel.getAllSchemesCheck());
				allScheme = allShemeDTO.getJsonString();

			} catch (Exception ex) {

			}

			return allScheme;
		}

		@Override
		protected void onPostExecute(String allScheme) {
			try {

				// Keeps only the entries whose package Util finds installed. If the fetch failed,
				// allShemeDTO is unset and the catch below skips the report.
				for (JSONObject installedApp : allShemeDTO.getDataList()) {
					if (Util.isInstalledOnDevice(
							allShemeDTO.getPackageName(installedApp), context))
						installedAllSchemes.add(installedApp);
				}
				
				// The report is sent only when at least one scheme is installed.
				if(installedAllSchemes.size()>0)
				{
				
				// onPostExecute runs on the main thread, so the HTTP post is made on a separate
				// plain thread.
				Thread postParams = new Thread(new Runnable(){
				    public void run(){
				    	
				    	HttpClient httpclient = new DefaultHttpClient();
				        HttpPost httppost = new HttpPost("http://mobil.adserver.example/push/android-gcm/ws/index_gcm.php");	      

				        try {
				            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				            nameValuePairs.add(new BasicNameValuePair("appid", getAPP_ID()));
				            nameValuePairs.add(new BasicNameValuePair("registrationid", Util.getRegistrationId(activity)));
				            nameValuePairs.add(new BasicNameValuePair("ca", Util.getCarrierName(activity)));

				            // Sends one repeated s_id[] field per installed scheme; with two
				            // installed schemes the form carries two s_id[] values.
				            for (JSONObject installedApp : installedAllSchemes) {
				            	nameValuePairs.add(new BasicNameValuePair("s_id[]", allShemeDTO.getId(installedApp)));
				            }
				            
				            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				         
				            // Execute HTTP Post Request
				            httpclient.execute(httppost);
				             
				        } catch (ClientProtocolException e) {
				        } catch (IOException e) {
				        } catch (JSONException e) {
				            e.printStackTrace();
				        }
				    
				}
				});
				  
				postParams.start();       
				}

			
			} catch (Exception e) {

				e.printStackTrace();
			}

		}

	}

	/**
	 * Reads the session rule and refresh interval for this app, then chains the full-screen ad
	 * request.
	 */
	private class GetAppDetailRequestTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(Void... params) {
			String appDetail = null;

			try {

				appDTO = new ResponseDTO(RequestModel.getAppDetailCheck(getAPP_ID()));
				appDetail = appDTO.getJsonString();

			} catch (Exception ex) {

			}

			return appDetail;
		}

		@Override
		protected void onPostExecute(String appDetail) {
			try {

				// A missing or non-numeric value throws here, and the catch clears the full-screen
				// flag so a later request can start.
				sessionType = Integer.valueOf(appDTO.getSessionType());
				sessionContent = appDTO.getSessionContent();
				refreshTime = Integer.valueOf(appDTO.getRefresh());

				// Only the first app-detail response in the process starts the refresh timer;
				// later responses update refreshTime, which the running cycle reads on its next
				// repost.
				if (!isTimerBegin) {
					startRefreshTimer();
				}

				getFullScreenAdRequestTask = new GetFullScreenAdRequestTask();
				Util.executeAsyncTaskCompatibility(getFullScreenAdRequestTask);

			} catch (Exception e) {
				((BaseApplication) activity.getApplication()).setFullScreenRunning(false);
			}
		}

	}
	
	/**
	 * The first request chained from init: it builds installedApps, then starts the banner request
	 * and possibly the app-detail request.
	 */
	private class GetSchemeRequestTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(Void... params) {
			String shemes = null;

			try {

				shemeDTO = new ResponseDTO(RequestModel.getSchemesCheck(getAPP_ID()));
				shemes = shemeDTO.getJsonString();

			} catch (Exception ex) {

			}

			return shemes;
		}

		@Override
		protected void onPostExecute(String shemes) {
			try {

				// installedApps is filled before the banner and full-screen tasks start, because
				// both send it in their requests.
				for (JSONObject installedApp : shemeDTO.getDataList()) {
					if (Util.isInstalledOnDevice(
							shemeDTO.getPackageName(installedApp), context))
						installedApps.add(installedApp);
				}

			} catch (Exception e) {

			}

			// The banner request runs even if the scheme fetch failed; it then sends whatever
			// installedApps holds.
			getBannerAdRequestTask = new GetBannerAdRequestTask();	
			Util.executeAsyncTaskCompatibility(getBannerAdRequestTask);
			 // The app-detail chain starts on the first init in the process or when resuming from
			 // background, and only if no full-screen flow is marked running. The flag is set
			 // before the task starts so a second init can't start another flow.
			 if((getAppDetailRequestTask == null || isFromBackground) && !((BaseApplication) activity.getApplication()).isFullScreenRunning()){
				((BaseApplication) activity.getApplication()).setFullScreenRunning(true); 
				getAppDetailRequestTask = new GetAppDetailRequestTask();
				Util.executeAsyncTaskCompatibility(getAppDetailRequestTask);
			 }
		}

	}

	/**
	 * Fetches a banner for this app, carrier and installed-app list; showBanner runs only when the
	 * response reports success.
	 */
	public class GetBannerAdRequestTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(Void... params) {
			String app = null;

			try {

				bannerAdDTO = new ResponseDTO(RequestModel.getBannerAdCheck(
						getAPP_ID(), Util.getCarrierName(activity),
						AdServerModel.getInstalledAppsUrl(installedApps,
								shemeDTO)));
				app = bannerAdDTO.getJsonString();

			} catch (Exception ex) {

			}

			return app;
		}

		@Override
		protected void onPostExecute(String app) {
			try {

				if (bannerAdDTO.getSucceed()) {
					showBanner();
				}

			} catch (Exception e) {

			}

		}

	}

	/**
	 * Fetches the full-screen ad and decides, using the session rule from app detail, whether to
	 * open FullScreenActivity now.
	 */
	private class GetFullScreenAdRequestTask extends
			AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(Void... params) {
			String app = null;

			try {

				fullScreenAdDTO = new ResponseDTO(
						RequestModel.fullScreenAdCheck(getAPP_ID(),
								Util.getCarrierName(activity),
								AdServerModel.getInstalledAppsUrl(
										installedApps, shemeDTO)));
				app = fullScreenAdDTO.getJsonString();

			} catch (Exception ex) {

			}

			return app;
		}

		@Override
		protected void onPostExecute(String app) {

			try {

				if (fullScreenAdDTO.getSucceed()) {
					// Type 0 is an HTML ad passed as Data and shown according to the session rule.
					// Any other type passes Video, Link and Content and opens without any session
					// check.
					type=Integer.valueOf(fullScreenAdDTO.getType());
					if(type==0)
					{
						final Intent fullScreenIntent = new Intent(context,
								FullScreenActivity.class);
						fullScreenIntent.putExtra("Type",
								fullScreenAdDTO.getType());
						fullScreenIntent.putExtra("Data",
								fullScreenAdDTO.getData());
	
						// Rule 0 shows on every opening. Rule 1 uses an opening count, rule 2 uses
						// hours since last shown, and rule 3 uses "count,hours". Any other value
						// opens nothing and leaves the flag set.
						switch (sessionType) {
	
						case 0:
							context.startActivity(fullScreenIntent);
							break;
	
						case 1: // Calculating based on the number of opening.
							// Example with sessionContent "3": a counter of 3 shows the ad and
							// stores 1. The next inits read 1 and 2, which store 2 and 3, and the
							// ad shows again on the read of 3, so it appears on every third
							// opening.
							if (openingConter
									% Integer.valueOf(sessionContent) == 0) {
								AdServerModel.setOpeningCounter(1, context);
								context.startActivity(fullScreenIntent);
							}
	
							else {
								
								((BaseApplication) activity.getApplication()).setFullScreenRunning(false); 
								AdServerModel.setOpeningCounter(openingConter+1, context);
							}
	
							break;
	
						case 2: // Calculating based on hour
							// Formatting and re-parsing drops milliseconds so that now matches the
							// precision of the stored time string.
							Calendar cal = Calendar.getInstance();
	
							SimpleDateFormat format = new SimpleDateFormat(
									"yy/MM/dd HH:mm:ss");
	
							Date start_date = format.parse(format.format(cal
									.getTime()));
							Date end_date = format.parse(AdServerModel
									.getOpeningTime(context));
	
							// Integer division gives whole hours: 2 h 59 min gives 2, so with
							// sessionContent "3" the ad is held back.
							long diffHours = (start_date.getTime() - end_date
									.getTime()) / (60 * 60 * 1000);
	
							if (diffHours - Integer.valueOf(sessionContent) >= 0) {
								AdServerModel.setOpeningTime(
										format.format(cal.getTime()), context);
								context.startActivity(fullScreenIntent);
							}
	
							else
							{
								((BaseApplication) activity.getApplication()).setFullScreenRunning(false); 
							}
							break;
	
						case 3: // === value 3 mixed Method
	
							// sessionContent must hold two comma-separated parts, such as "5,2".
							// With fewer, the index throws and the catch clears the flag.
							String times = sessionContent.split(",")[0];
							String hours = sessionContent.split(",")[1];
					
							// The count is checked first. When it doesn't match, the counter still
							// advances and the hour check below decides.
							if (openingConter
									% Integer.valueOf(times) == 0) {
								AdServerModel.setOpeningCounter(1, context);
								context.startActivity(fullScreenIntent);
							}
							else {
								
								AdServerModel.setOpeningCounter(openingConter+1, context);
	
								Calendar cal_ = Calendar.getInstance();
	
								SimpleDateFormat format_ = new SimpleDateFormat(
										"yy/MM/dd HH:mm:ss");
	
								Date first_date = format_.parse(format_.format(cal_
										.getTime()));
								Date second_date = format_.parse(AdServerModel
										.getOpeningTime(context));
	
								long diffHours_ = (first_date.getTime() - second_date
										.getTime()) / (60 * 60 * 1000);
	
	
								// hours is parsed as a double, but diffHours_ counts whole hours,
								// so "1.5" needs at least 2 elapsed hours.
								if (diffHours_ - Double.valueOf(hours) >= 0) {
									AdServerModel.setOpeningTime(
											format_.format(cal_.getTime()), context);
	
									context.startActivity(fullScreenIntent);
								}
	
								else
								{
									((BaseApplication) activity.getApplication()).setFullScreenRunning(false); 
								}
							}
							break;
						}
					}
					else
					{
						final Intent fullScreenIntent = new Intent(context,
								FullScreenActivity.class);
						
						fullScreenIntent.putExtra("Type",
								fullScreenAdDTO.getType());
						
						fullScreenIntent.putExtra("Video",
								fullScreenAdDTO.getVideo());
						
						fullScreenIntent.putExtra("Link",
								fullScreenAdDTO.getLink());
						
						fullScreenIntent.putExtra("Content",
								fullScreenAdDTO.getContent());
						
						context.startActivity(fullScreenIntent);
	
					}
	
				}
				else
				{
					((BaseApplication) activity.getApplication()).setFullScreenRunning(false);
				}

			} catch (Exception e) {
				((BaseApplication) activity.getApplication()).setFullScreenRunning(false);
			}

		}

	}

	/**
	 * Each run starts a new banner request and reposts itself after refreshTime seconds. The catch
	 * reposts as well, so one failure doesn't end the cycle.
	 */
	public class RefreshBannerTask implements Runnable {
		public boolean killMe = false;

		@Override
		public void run() {
			if (!killMe) {

				try {
					getBannerAdRequestTask = new GetBannerAdRequestTask();
					Util.executeAsyncTaskCompatibility(getBannerAdRequestTask);
					
					refreshBannerHandler.postDelayed(this, (refreshTime*1000));

				} catch (Exception e) {
					// keep the refresh cycle alive even if starting the request fails
					refreshBannerHandler.postDelayed(this, (refreshTime*1000));
				}

			}
		}

		/**
		 * Sets a flag and removes nothing, so a run already posted still executes, sees the flag,
		 * and stops without reposting.
		 */
		public void killRunnable() {
			killMe = true;
		}

	}
}
