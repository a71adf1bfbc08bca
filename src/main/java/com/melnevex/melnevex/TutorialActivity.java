/*
 * Shows a portrait-only tutorial of six images in a ViewFlipper that moves to the next page every
 * seven seconds while the activity is resumed, and can also be swiped by hand. Each time layout
 * reveals a new child, the layout listener loads that child's image through an LRU bitmap cache
 * held in a static field, decoding misses on a background AsyncTask, and lights the matching bulb
 * indicator. A swipe stops the automatic flipping, moves one page, then restarts it. Depending on
 * User login state the screen offers sign-in, sign-up and skip buttons, or only a close button.
 */
package com.melnevex.melnevex;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import java.lang.ref.WeakReference;

public class TutorialActivity extends Activity {

	/**
	 * Minimum summed horizontal travel, in MotionEvent x units, before a touch release turns a
	 * page.
	 */
	static float threshold = 120.0f;
	/**
	 * Horizontal travel summed over releases: a release below the threshold keeps its distance, so
	 * two 70-unit swipes total 140 and the second one turns the page. Reset after each turn and in
	 * onResume.
	 */
	private float mDist;
	/**
	 * X of the last ACTION_DOWN, compared with the release point to pick the direction.
	 */
	private float lastX;

	/**
	 * Page images in display order; index i must match the i-th child of the ViewFlipper, since
	 * the layout listener loads list_tuto[id] into child id.
	 */
	private final int[] list_tuto = {R.drawable.tuto_1, R.drawable.tuto_2, R.drawable.tuto_3, R.drawable.tuto_4, R.drawable.tuto_5, R.drawable.tuto_6};
	
	/**
	 * Static, yet rebuilt in every onCreate, so a new instance of this activity starts with an
	 * empty cache. Keys are resource ids turned into strings.
	 */
	private static LruCache<String, Bitmap> mMemoryCache;

	/**
	 * Index of the child whose image was last requested; -1 makes the first layout pass load the
	 * displayed page.
	 */
	private int mCurrent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.activity_tutorial);
		mCurrent = -1;
		
		 // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/4th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 4;

        // Entries are weighed in kilobytes to match cacheSize; a 1080 by 1920 bitmap at 4 bytes
        // per pixel is 8294400 bytes and counts as 8100.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };

		// Logged-in users only get a close button; others see the authentication and skip options.
		if (User.getInstance().logged()) {
			((LinearLayout) findViewById(R.id.tuto_layout_authen)).setVisibility(View.GONE);
			((RelativeLayout) findViewById(R.id.tuto_layout_skip)).setVisibility(View.GONE);
			((RelativeLayout) findViewById(R.id.tuto_layout_close)).setVisibility(View.VISIBLE);
		} else {
			((LinearLayout) findViewById(R.id.tuto_layout_authen)).setVisibility(View.VISIBLE);
			((RelativeLayout) findViewById(R.id.tuto_layout_skip)).setVisibility(View.VISIBLE);
			((RelativeLayout) findViewById(R.id.tuto_layout_close)).setVisibility(View.GONE);
		}
		
		((ViewFlipper) findViewById(R.id.viewFlipper)).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				// Layout changes also fire during flip animations; comparing with mCurrent means
				// each page change loads and lights only once.
				int id = ((ViewFlipper) findViewById(R.id.viewFlipper)).getDisplayedChild();
				if(mCurrent != id)
				{
					Log.d("MSTOP_TUTO onLayoutChange", String.valueOf(id));
					mCurrent = id;
					// The child's ImageView is found by its image_tuto tag, so each flipper child
					// in the layout must carry that tag.
					loadBitmap(list_tuto[id], (ImageView) ((ViewFlipper) findViewById(R.id.viewFlipper)).getChildAt(id).findViewWithTag("image_tuto"));
					lightHelper(id);
				}
			}
		});
	}

	private void startFlip() {
		ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);

		viewFlipper.setInAnimation(this, R.anim.tutorial_slide_in_from_right);
		viewFlipper.setOutAnimation(this, R.anim.tutorial_slide_out_to_left);
		// The animations are set on every start because a backward swipe replaces them with the
		// left-to-right pair.
		viewFlipper.setFlipInterval(7000);
		
		viewFlipper.startFlipping();
	}

	private void stopFlip() {
		ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		viewFlipper.stopFlipping();
	}

	protected void onResume() {
	    super.onResume();
	    // Drops any partial swipe distance left over from before the pause.
	    mDist = 0;
	    

		startFlip();

		MstopApplication.activityResumed();
	}
	
	protected void onPause() {
	    super.onPause();
	    // Flipping stops here and restarts in onResume, so pages do not advance while the activity
	    // is paused.
	    MstopApplication.activityPaused();
	    stopFlip();
	}
	

	@Override
	protected void onStop() {
		super.onStop();
	}

	public boolean onTouchEvent(MotionEvent touchevent) {
		
		ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		
		// Only press and release are handled; move events are ignored, so a swipe is measured
		// straight from the press point to the release point.
		switch (touchevent.getAction()) {
		case MotionEvent.ACTION_DOWN:
		{
			lastX = touchevent.getX();
			break;
		}
		case MotionEvent.ACTION_UP:
		{
			float currentX = touchevent.getX();
			mDist = mDist + Math.abs(currentX - lastX);
			
			// Below the threshold the travel stays in mDist and no page turns.
			if(mDist < TutorialActivity.threshold)
				break;
			
			// Finger moved left: next page with right-to-left animations. If the x values are
			// equal after passing the threshold, nothing turns and mDist is kept.
			if (lastX > currentX) {
	
				stopFlip();

				viewFlipper.setInAnimation(this,R.anim.tutorial_slide_in_from_right);
				viewFlipper.setOutAnimation(this,R.anim.tutorial_slide_out_to_left);
				
				viewFlipper.showNext();

				// Flipping is restarted from a task posted to the view's queue, so the next
				// automatic page comes a full interval after this manual one.
				viewFlipper.post(new Runnable() {
					public void run() {
						runOnUiThread(new Runnable() {
							public void run() {
								startFlip();
							}
						});
					}
				});
				// Bulbs are lit here at once, as well as by the layout listener; both use the
				// displayed child index.
				lightHelper(viewFlipper.getDisplayedChild());
				mDist = 0;
			}
			
			// if left to right sweep event on screen
			else if (lastX < currentX) {
	
				stopFlip();
				
				viewFlipper.setInAnimation(this,R.anim.tutorial_slide_in_from_left);
				viewFlipper.setOutAnimation(this,R.anim.tutorial_slide_out_to_right);
	
				// Finger moved right: previous page with left-to-right animations; from the first
				// page showPrevious wraps to the last.
				viewFlipper.showPrevious();

				viewFlipper.post(new Runnable() {
					public void run() {
						runOnUiThread(new Runnable() {
							public void run() {
								startFlip();
							}
						});
					}
				});

				lightHelper(viewFlipper.getDisplayedChild());
				mDist = 0;
			}
			break;
			}
		}
		// Returns false in every case, so the activity never reports the event as consumed.
		return false;
	}

	/**
	 * Lights the bulb whose index equals position modulo the page count and dims the rest; with
	 * six pages, position 7 lights bulb 1, and bulbs past the sixth are never lit.
	 */
	private void lightHelper(int position) {
		ViewGroup vg = (ViewGroup) findViewById(R.id.bulbs);
		Drawable on = getResources().getDrawable(R.drawable.tutorial_bulb_on);
		Drawable off = getResources()
				.getDrawable(R.drawable.tutorial_bulb_off);

		for (int i = 0; i < vg.getChildCount(); i++) {
			ImageView bulb = ((ImageView) vg.getChildAt(i));

			bulb.setImageDrawable(i == (position % list_tuto.length) ? on : off);
		}
	}

	public void connect(View view) {
		Bundle intent_extra = new Bundle();

		// The mode travels as the enum constant's name under authent_mode; connect and subscribe
		// differ only in this value.
		intent_extra.putString("authent_mode", AuthenticateActivity_2.AuthMethod.CONNECTION.name());

		ActivityHelper.redirect(this, AuthenticateActivity_2.class, true,	intent_extra);
	}

	public void subscribe(View view) {
		Bundle intent_extra = new Bundle();

		intent_extra.putString("authent_mode",	AuthenticateActivity_2.AuthMethod.SUBSCRIPTION.name());

		ActivityHelper.redirect(this, AuthenticateActivity_2.class, true,	intent_extra);
	}

	public void skip_tuto(View v){
		ActivityHelper.redirect(TutorialActivity.this, MapsActivity.class, true, null);
	}
	
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // An existing entry is kept rather than replaced, so the first bitmap stored for a key
        // stays in the cache.
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    public void loadBitmap(int resId, ImageView imageView) {
        // The resource id as a string is the cache key, the same key BitmapWorkerTask stores
        // under.
        final String imageKey = String.valueOf(resId);

        final Bitmap bitmap = getBitmapFromMemCache(imageKey);
        if (bitmap != null) {
        	Log.d("MSTOP_TUTO cache", "loaded");
            imageView.setImageBitmap(bitmap);
        } else {
        	Log.d("MSTOP_TUTO cache", "first loaded");
        	// On a miss the decode runs off the UI thread; two quick misses for one page may both
        	// decode, and the cache keeps whichever is stored first.
        	BitmapWorkerTask task = new BitmapWorkerTask(imageView);
        	task.execute(resId);
        }
    }
	
    /**
     * Decodes one drawable resource at the target view's size, caches it, and sets it on the view
     * if the view still exists.
     */
    class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        private int width;
        private int height;

        public BitmapWorkerTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
            // The size is read when the task is created on the UI thread and later passed with the
            // resource id to PhotoManager as the decode target.
            width = imageView.getWidth();
            height = imageView.getHeight();
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(Integer... params) {
            final Bitmap bitmap = PhotoManager.decodeSampledBitmapFromResource(
                    getResources(), params[0], width, height, 2);
            // Stored from the background thread; LruCache methods are synchronized.
            addBitmapToMemoryCache(String.valueOf(params[0]), bitmap);
            return bitmap;
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap leaves the view as it was.
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
	
}
