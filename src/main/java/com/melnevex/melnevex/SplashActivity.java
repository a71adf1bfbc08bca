/*
 * Splash screen that shows a logo and then sends the user on after a delay. With a stored
 * auth_token and a network connection, it fetches the profile, saves it, updates the token_sent
 * flag and opens MapsActivity. Meanwhile two timers show a slow-connection banner at 5000 ms and
 * force the redirect at 7000 ms if no answer has come. With a token but no connection, it shows a
 * not-connected banner and opens MapsActivity after 3000 ms; without a token, it opens
 * TutorialActivity after 3000 ms. onPause clears whatever is still queued on both timer handlers.
 */
package com.melnevex.melnevex;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.melnevex.melnevex.utils.Network;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity
{
	//wait splash time before be redirect
    private final int SPLASH_TIME_NOT_TOKEN_OR_NOT_CONNECTED = 3000;
    private final int SPLASH_TIMEOUT_SERVER_MSG = 5000; // delay before the slow connection message
    /**
     * Static, so every instance of this screen shares one decoded logo, and it is decoded again
     * only while the field is still null.
     */
    private static Bitmap mBitmap; //bitmap for logo to use to optimize memory
    private final int SPLASH_TIMEOUT_SERVER_REDIRECT = 7000; // timeout server answer
	private Handler timeout_connexion = null; //use to display to waiting animation if server is slow
	private Handler timeout_connexion_redirect = null; //use to redirect user if server answer too slow 
	/**
	 * Shows the slow-connection banner; it is posted on timeout_connexion and removed as soon as
	 * the profile answer arrives.
	 */
	private Runnable runnable;
	/**
	 * Opens MapsActivity without waiting for the profile; it is removed if the answer arrives
	 * first.
	 */
	private Runnable runnable_redirect;
    /**
     * Despite its name, this holds the wall-clock time in milliseconds at which onResume started,
     * so the profile callback can measure how long the request took.
     */
    private long timeElapsed;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // forcer le mode portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        System.gc();
        setContentView(R.layout.activity_splash);
		
		TextView aff_splash_staging = (TextView)this.findViewById(R.id.aff_splash_staging);
		// The staging label is always hidden on this screen.
		aff_splash_staging.setVisibility(View.GONE);
		
    }
    
    protected void onStart() 
    {
        super.onStart();
        // The screen size in pixels is the target size for decoding the logo bitmap.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        final int width = size.x;
        final int height = size.y;
        try {
        	 // Decoding only happens while the shared bitmap is null, so returning to this screen
        	 // reuses the earlier result; the log line marks that first load.
        	 if (this.mBitmap == null) {
        	     this.mBitmap = PhotoManager.decodeSampledBitmapFromResource(getResources(), R.drawable.splash, width, height,2);
        	     Log.d("MSTOP_SPLASH","first load");
        	  }
        	 ImageView img = (ImageView)findViewById(R.id.imgLogo);
        	 img.setImageBitmap(this.mBitmap);
        } catch (OutOfMemoryError e) {

        	// If decoding runs out of memory, the error is printed and no logo is set.
        	e.printStackTrace();
        }
    }
    
    @Override
    protected void onResume() 
    {
        super.onResume();
        // Start time for the elapsed-time check in the profile callback.
        timeElapsed = Calendar.getInstance().getTimeInMillis();
		// Facebook app-event logging is activated here and deactivated in onPause, so the two
		// calls stay paired.
		AppEventsLogger.activateApp(this);
		MstopApplication.activityResumed();
        // s'il est connecté
		if (APIHelper.getData(this, "auth_token") != null && Network.isConnected(this))
		{
			//TODO if open_cartouche is called. It override the text ! Create a method global different from open_cartouche
            timeout_connexion = new Handler();
            // Two handlers are kept in fields so onPause can clear each of them separately.
            timeout_connexion_redirect = new Handler();
            
            runnable = new Runnable()
				{
					@Override
					public void run()
					{
						open_cartouche(getString(R.string.slow_connexion));
					}
				};
				
	           final Activity activity = this;
	          	runnable_redirect = new Runnable()
					{
						@Override
						public void run()
						{
							ActivityHelper.redirect(activity, MapsActivity.class, true, null);
						}
					};
				
				// Example: if the profile never answers, the banner appears at 5000 ms and
				// MapsActivity opens at 7000 ms.
				timeout_connexion.postDelayed(runnable, SPLASH_TIMEOUT_SERVER_MSG);
				timeout_connexion_redirect.postDelayed(runnable_redirect, SPLASH_TIMEOUT_SERVER_REDIRECT);
			//fetch profile to check if it exist
            APIReader.getProfile(SplashActivity.this, new JSONAnswerThread(){
                // Reads the answer from json_object, then hops to the UI thread with runOnUiThread
                // before touching stored data, timers or activities.
                public void run()
                {	
                	final JSONObject profile = json_object;
                	final Activity activity = SplashActivity.this;
                	runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
	                			// A null profile saves nothing, but the timers are still cancelled
	                			// and the redirect still happens below.
	                			if (profile != null)
	                			{
	                				APIHelper.saveData(activity, "profile", profile.toString());
	                				try {
		    	                		// A validated value of true deletes token_sent, false
		    	                		// stores it as "true", and a missing key leaves it
		    	                		// untouched. A value getBoolean rejects throws
		    	                		// JSONException, which is printed after the profile is
		    	                		// already saved.
		    	                		if (profile.has("validated") && profile.getBoolean("validated"))
		    	                		{
		    	                			APIHelper.deleteData(activity, "token_sent");
		    	                		}
		    	                		else if (profile.has("validated") && profile.getBoolean("validated") == false)
		    	                		{
		    	                			APIHelper.saveData(activity, "token_sent", "true");
		    	                		}
		    	                	} catch (JSONException e) {
		    							e.printStackTrace();
		    						}
	                			}
	                		// Cancelling both timers here stops the banner and the 7000 ms forced
	                		// redirect from firing after this path has redirected.
	                		timeout_connexion.removeCallbacks(runnable);
	                		timeout_connexion_redirect.removeCallbacks(runnable_redirect);
	                	
	                		// Example: an answer at 1500 ms waits
	                		// SPLASH_TIME_NOT_TOKEN_OR_NOT_CONNECTED/3 = 1000 ms more, redirecting
	                		// near 2500 ms; an answer at 2500 ms redirects at once.
	                		long miliseconds_limit = TimeUnit.SECONDS.toMillis(2);
	                		long currentTimeElapsed = Calendar.getInstance().getTimeInMillis() - timeElapsed;
	                		// redirection to main activity
	                		if (currentTimeElapsed < miliseconds_limit)
	                		{
	                			new Handler().postDelayed(new Runnable()
	                			{
	                				public void run() 
	                				{
                                        ActivityHelper.redirect(activity, MapsActivity.class, true, null);
	                				}
	                			}, SPLASH_TIME_NOT_TOKEN_OR_NOT_CONNECTED/3);
	                		}
	                		else
	                		{
	                			ActivityHelper.redirect(activity, MapsActivity.class, true, null);
	                		}
                        }
                    });
                }});
        }
		// if user is already connected without connexion
		else if (APIHelper.getData(this, "auth_token") != null)
		{
			// redirect to main activity but appears a message
            open_cartouche(getString(R.string.not_connected));
            // Token but no network: no profile request and no slow-connection timer, only the
            // banner and a redirect after 3000 ms.
            final Activity activity = SplashActivity.this;
		    timeout_connexion_redirect = new Handler();
		    timeout_connexion_redirect.postDelayed(new Runnable(){
		        public void run() 
		        {
                    ActivityHelper.redirect(activity, MapsActivity.class, true, null);
		        }
		    }, SPLASH_TIME_NOT_TOKEN_OR_NOT_CONNECTED);
		}
		// redirect to tutorial page
		else
		{
			// No stored token: the tutorial opens after 3000 ms.
			final Activity activity = SplashActivity.this;
		    timeout_connexion_redirect = new Handler();
		    timeout_connexion_redirect.postDelayed(new Runnable(){
		        public void run() 
		        {
                    ActivityHelper.redirect(activity, TutorialActivity.class, true, null);
		        }
		    }, SPLASH_TIME_NOT_TOKEN_OR_NOT_CONNECTED);
		}
   
    }
    
	@Override
	protected void onPause()
	{
		super.onPause();
		AppEventsLogger.deactivateApp(this);
		MstopApplication.activityPaused();
		// Either handler may be null if its branch never ran. removeCallbacksAndMessages(null)
		// drops every runnable still queued on that handler.
		if (timeout_connexion != null)
		{
			timeout_connexion.removeCallbacksAndMessages(null);
		}
		if (timeout_connexion_redirect != null)
		{
			timeout_connexion_redirect.removeCallbacksAndMessages(null);
		}
	}
    
    /**
     * Shows a banner with the given text. It inflates the cartouche layout into the splash
     * container on first use and reuses it afterwards, hides filter_status, and fades the banner
     * in.
     */
    private void open_cartouche(String text)
    {
	    View container_parent = findViewById(R.id.cartouche_container);
	    if (container_parent == null)
	    {
			RelativeLayout activity_layout = (RelativeLayout)findViewById(R.id.global_container_splashscreen);
	
		    // Inflating with a root attaches the layout to that root and returns the root, so the
		    // text view is found through it.
		    RelativeLayout cartouche_parent = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.cartouche, activity_layout);
		    ((TextView) cartouche_parent.findViewById(R.id.cartouche_content)).setText(text);
		    container_parent = findViewById(R.id.cartouche_container);
	    }
	    else
	    {
	    	((TextView) container_parent.findViewById(R.id.cartouche_content)).setText(text);
	    }
	    container_parent.setVisibility(View.GONE);
	    ((TextView) container_parent.findViewById(R.id.filter_status)).setVisibility(View.GONE);
	    container_parent.setVisibility(View.VISIBLE);

	    // The fade runs from transparent to opaque with acceleration over 500 ms. It is attached
	    // with setAnimation, so it runs when the view is next drawn, and onAnimationStart makes
	    // the container visible again.
	    Animation animator = new AlphaAnimation(0.0f, 1.0f);
	    animator.setAnimationListener(new Animation.AnimationListener()
	    {
	        public void onAnimationEnd(Animation animation)
	        {
	        }
	        
	        public void onAnimationRepeat(Animation animation)
	        {
	        }
	        
	        public void onAnimationStart(Animation animation)
	        {
	            View container_parent = findViewById(R.id.cartouche_container);
	            container_parent.setVisibility(View.VISIBLE);
	        }
	        
	    });
	    animator.setInterpolator(new AccelerateInterpolator());
	    animator.setDuration(500);

	    AnimationSet animation_set = new AnimationSet(false);
	    animation_set.addAnimation(animator);
	    container_parent.setAnimation(animation_set);
    }
    
    /**
     * Only defers to the superclass; pending timers are cleared in onPause instead.
     */
    protected void onDestroy() 
    {
    	super.onDestroy();
    } 
}
