/*
 * Signs the user out as soon as the activity is created. It keeps the profile's email, deletes the
 * stored session keys and cached user data, and clears the journey state. It then logs out of the
 * Facebook login and the User session and redirects to MapsActivity.
 */
package com.melnevex.melnevex;

import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoutActivity extends SidemenuActivity implements APIHelper.AsyncListener {

	private boolean mRestored;
	private Bundle mIntentExtra;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		initMenu(this);
		mIntentExtra = getIntent().getExtras();
		if (mIntentExtra == null) { mIntentExtra = new Bundle(); }
		// mRestored records whether the activity was recreated from saved state, and
		// onTaskComplete passes it to the redirect.
		if (savedInstanceState != null) {
			this.onRestoreInstanceState(savedInstanceState);
			mRestored = true;
		}
		
		// saves last email
		JSONObject profile = APIHelper.parseHash(APIHelper.getData(this, "profile"));
		// The email is copied out before the profile is deleted, so these calls must stay in this
		// order.
		if (profile != null) {
			try {
				APIHelper.saveData(this, "email", profile.getString("email"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			APIHelper.deleteData(this, "profile");
		}
		
		APIHelper.deleteData(this, "auth_token");
		APIHelper.deleteData(this, "user_id");
		APIHelper.deleteData(this, "token_sent");
		APIHelper.deleteData(this, "pending_rate");
		
		APIHelper.deleteData(this, "facebook_uid");
		
		APIHelper.deleteData(this, "user_photo");
		// Deleted again so the profile is also removed when parseHash returned null and the block
		// above was skipped.
		APIHelper.deleteData(this, "profile");
		
		APIHelper.deleteData(this, "car");	
		APIHelper.deleteData(this, "discussions_not_read");
		
		JourneyHelper.clean_journey(this);
		
		// The Facebook SDK has to be initialized before LoginManager is used.
		FacebookSdk.sdkInitialize(getApplicationContext());
		LoginManager mLoginManager = LoginManager.getInstance();
		if (mLoginManager != null) { mLoginManager.logOut(); }
		User.logout();
		
		ActivityHelper.redirect(this, MapsActivity.class, true, null);
	}
	
	/**
	 * Saves nothing, so a recreated activity receives no state from this class.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

	}
	
	@Override
	public void onRestoreInstanceState(Bundle  savedInstanceState) {

	}		
	
	/**
	 * Parses the answer but redirects to the map regardless of its content, passing mRestored.
	 */
	@Override
	public void onTaskComplete(String result) {
		JSONObject o = APIHelper.parseHash(result);
		
		try {
			o = APIHelper.parseHash(o.getString("answer"));
		} catch (JSONException e1) {
			e1.printStackTrace();
			o = new JSONObject();
		}
		
		ActivityHelper.redirect(this, MapsActivity.class, mRestored, null);
	}
	    
}
