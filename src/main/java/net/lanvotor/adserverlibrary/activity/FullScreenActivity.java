/*
 * Shows a full-screen ad described by string extras of the launching intent. "Type" is parsed as
 * an integer: 0 loads the "Data" extra as HTML in the WebView, and any other value plays the
 * "Video" URI, downloads the "Content" image in the background and keeps "Link" as the click
 * target. When the video completes, is closed or the screen pauses, the video layout is hidden and
 * the image plus a bottom popup take its place, and both open the link. onResume depends on
 * onPause having hidden the video layout to switch to that image state.
 */
package net.lanvotor.adserverlibrary.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.InputStream;
import java.net.URL;

import net.lanvotor.adserverlibrary.R;
import net.lanvotor.adserverlibrary.app.BaseApplication;
import net.lanvotor.adserverlibrary.util.Util;

/**
 * Shows a full-screen ad: either HTML content or a video followed by a clickable image.
 * 
 */
public class FullScreenActivity extends BaseFragmentActivity {

	/**
	 * Made visible at once for HTML ads, and for video ads by a background thread 8 seconds after
	 * playback starts.
	 */
	private ImageView closeButton;
	private WebView wv;
	private FrameLayout fullScreenAd;
	private VideoView videoView;
	private ImageView contentImageView;
	/**
	 * Set only in the video branch, so it stays null for HTML ads.
	 */
	private String link;
	private RelativeLayout videoLayout;
	private String content;
	/**
	 * Replaced by a new window on every showPlayPopup call, and null before the first call.
	 */
	private PopupWindow popupGooglePlay;
	
	@Override
	public void onBackPressed() {
		try{
			// With no popup yet, dismiss throws, and the catch lets back handling continue.
			popupGooglePlay.dismiss();
		}catch(Exception e){}
		((BaseApplication) getApplication()).setFullScreenRunning(false);
		super.onBackPressed();
	}
	
	protected void onResume(){
		try{
		((BaseApplication) getApplication()).setmInBackground(false);
		// A missing or non-numeric Type makes Integer.valueOf throw; the outer catch then skips
		// the image setup. The video layout is GONE after completion, close or pause, so a video
		// ad returning from pause shows the image instead of replaying.
		if(videoLayout.getVisibility()==View.GONE && Integer.valueOf(getIntent().getExtras().getString("Type")) != 0){
			contentImageView.setVisibility(View.VISIBLE);
			contentImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
					startActivity(i);
				}
			});
			
			
			// Checked so the popup is not shown again on resume; it is still null when the video
			// was left before it finished.
			if(popupGooglePlay == null || !popupGooglePlay.isShowing()){
				showPlayPopup(this);
					
			}

		}}catch(Exception e){}
		// Called after the try, so it runs even when the setup above throws.
		super.onResume();
	}
	
	@Override
    protected void onPause(){
        try{
        	// Playback is stopped rather than paused and the layout is hidden, so onResume finds
        	// GONE and shows the image state.
        	videoView.stopPlayback();
        	videoLayout.setVisibility(View.GONE);
        }catch(Exception e){}
		super.onPause();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.full_screen_layout);
		findViewIds();
		
		// Example: Type "0" takes the HTML branch; "3" takes the video branch.
		if(Integer.valueOf(getIntent().getExtras().getString("Type")) == 0){
			// Base URL and history URL are empty; the page markup comes straight from the "Data"
			// extra.
			wv.loadDataWithBaseURL("", getIntent().getExtras().getString("Data"), "text/html","UTF-8","");
			wv.setWebViewClient(new WebViewClient() {
	          @Override
	          public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	  Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	        	  startActivity(i);
	              return true;
	          }
	          public void onPageFinished(WebView view, String url) { 
	        	  // The ad frame is shown and raised only after the page has finished loading.
	        	  fullScreenAd.setVisibility(View.VISIBLE);
	       	      fullScreenAd.bringToFront(); 
	          }
	      });
			
			wv.setVisibility(View.VISIBLE);
			closeButton.setVisibility(View.VISIBLE);
			
		}
		else{
			wv.setVisibility(View.GONE);
			
			String video = getIntent().getExtras().getString("Video");
			link = getIntent().getExtras().getString("Link");
			content = getIntent().getExtras().getString("Content");
			
			Uri uri = Uri.parse(video);
			videoView.setVideoURI(uri);
			
			// The AsyncTask runs while the video plays, and its bitmap is set on contentImageView
			// when it finishes.
			new LoadImagefromUrl().execute();
			
			videoView.setOnCompletionListener(new OnCompletionListener() {
				

                @Override
                public void onCompletion(MediaPlayer mp) {
                	try{
                		// Completion performs the same swap to image and popup as the close button
                		// does.
                		videoLayout.setVisibility(View.GONE);
                		contentImageView.setVisibility(View.VISIBLE);
                		contentImageView.setOnClickListener(new View.OnClickListener() {
                			
                			@Override
                			public void onClick(View v) {
                				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                				startActivity(i);
                			}
                		});
           			showPlayPopup(FullScreenActivity.this);}
                	catch(Exception e){
                	e.printStackTrace();
                	}
                }
            });
			
			videoLayout.setVisibility(View.VISIBLE);
			videoView.requestFocus();
			videoView.start();
			// The close button appears only after the video has played for 8 seconds
			new Thread(new Runnable() {
			    public void run() {
			    	try {
						Thread.sleep(8000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			    	runOnUiThread(new Runnable() {
					    public void run() {
					        closeButton.setVisibility(View.VISIBLE);
					    }
					});
			    }
			}).start();

        
		}
		
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				try{
					// While the video is visible, close stops playback and swaps in the image and
					// popup. Otherwise, or if anything throws, close goes through onBackPressed.
					if(videoLayout.getVisibility()==View.VISIBLE){
					try{
						videoView.stopPlayback();
	                	videoLayout.setVisibility(View.GONE);
	                	contentImageView.setVisibility(View.VISIBLE);
	                	contentImageView.setOnClickListener(new View.OnClickListener() {
	                		
	                		@Override
	                		public void onClick(View v) {
	                			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
	                			startActivity(i);
	                		}
	                	});
	           			showPlayPopup(FullScreenActivity.this);}
	                	catch(Exception e){
	                	e.printStackTrace();
	                	}
					}
					else
						onBackPressed();
				}
				catch(Exception e){
					FullScreenActivity.this.onBackPressed();
				}
				
			}

		});
	}

	private void findViewIds() {
		closeButton = (ImageView) findViewById(R.id.iv_close_button);
		wv = (WebView) findViewById(R.id.wv_full_screen);
		fullScreenAd = (FrameLayout) findViewById(R.id.full_screen_ad);
		videoView = (VideoView) findViewById(R.id.vv_full_screen);
		contentImageView = (ImageView) findViewById(R.id.iv_content);
		videoLayout = (RelativeLayout) findViewById(R.id.rl_videoview);
		
	}
	/**
	 * Builds a new popup each call. It is touchable but neither focusable nor outside-touchable,
	 * so focus and key input stay with the activity. Any failure, such as inflating with a
	 * finished context, is swallowed.
	 */
	public void showPlayPopup(Activity context) {
		try{
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(R.layout.download_from_google_play, null);
		layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
      			startActivity(i);
            }
        });
		popupGooglePlay = new PopupWindow(context);
		popupGooglePlay.setContentView(layout);
		popupGooglePlay.setWidth(LayoutParams.MATCH_PARENT);
		popupGooglePlay.setHeight(LayoutParams.WRAP_CONTENT);
		popupGooglePlay.setTouchable(true);
		popupGooglePlay.setFocusable(false);
		popupGooglePlay.setOutsideTouchable(false);
		popupGooglePlay.setBackgroundDrawable(new BitmapDrawable());
		popupGooglePlay.setAnimationStyle(R.style.AnimationPopup);


		// Anchored to the bottom and lifted by 50 dp, converted to pixels for the device by
		// Util.dpToPx.
		popupGooglePlay.showAtLocation(layout, Gravity.BOTTOM, 0, Util.dpToPx(50, context));
		}
		catch(Exception e){}
	}

	/**
	 * Fetches the "Content" URL as a bitmap off the UI thread and hands the result to
	 * contentImageView.
	 */
	private class LoadImagefromUrl extends AsyncTask<Void, Void, Bitmap>
	{

	    private LoadImagefromUrl() {
	        super();
	    }
	    private Bitmap mBitmap;
	    @Override
	    protected Bitmap doInBackground(Void... params) {
	        try {
	            URL newurl = new URL(content);
	            // try-with-resources closes the stream whether or not decoding succeeds, and
	            // decodeStream yields null for data it cannot decode.
	            try (InputStream in = newurl.openConnection().getInputStream()) {
	                mBitmap = BitmapFactory.decodeStream(in);
	            }
	        }
	        catch (Exception e) {
	            // mBitmap stays null and the image view is cleared.
	            Log.e("Error", String.valueOf(e.getMessage()));
	            e.printStackTrace();
	        }
	        return mBitmap;
	    }

	    @Override
	    protected void onPostExecute(Bitmap result) {
	    	// A null result clears any image in the view.
	    	contentImageView.setImageBitmap(result);
	    }
	}
}
