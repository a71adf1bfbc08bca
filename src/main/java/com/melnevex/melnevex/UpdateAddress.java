/*
 * Lets the user edit a postal address. The form is prefilled from the cached profile JSON; on
 * submit the three fields are checked for emptiness and sent through APIReader.updateProfile, and
 * the returned user object is cached as the new profile. The screen then goes to car creation,
 * forwarding the extras, when the incoming extras hold prepare_driver_nav, and to the map
 * otherwise.
 */
package com.melnevex.melnevex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAddress extends Activity {

	private Bundle xtra;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_address);

		xtra = getIntent().getExtras();
		// Falls back to an empty Bundle when no extras were given, so the update callback can call
		// containsKey directly.
		if (xtra == null) {
			xtra = new Bundle();
		}
		
		JSONObject profile = APIHelper.parseHash(APIHelper.getData(this, "profile"));

		refreshAddress(profile);
	}

	private void refreshAddress(JSONObject profile) {

		// adapt UI
		if(profile == null) return;

		// address
		try {
			// org.json returns the text null for a JSON null, so such values leave the field
			// empty; a missing key throws and is caught per field, so the other fields still fill.
			if(!profile.getString("address").equals("null")) {
				((EditText) findViewById(R.id.postal_address)).setText(profile.getString("address"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// zipcode
		try {
			if(!profile.getString("zipcode").equals("null")) {
				((EditText) findViewById(R.id.postal_zipcode)).setText(profile.getString("zipcode"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// city
		try {
			if(!profile.getString("city").equals("null")) {
				((EditText) findViewById(R.id.postal_city)).setText(profile.getString("city"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	public void showMessage(String msg) {
		TextView error = (TextView) findViewById(R.id.current_step_description);
		error.setText(msg);
		// The message replaces the step description text and is drawn in the Tomato color.
		error.setTextColor(getResources().getColor(R.color.Tomato));
	}

	public void update(View v) {
		// preparation des parametres
		EditText postal_address = (EditText) findViewById(R.id.postal_address);
		EditText postal_code = (EditText) findViewById(R.id.postal_zipcode);
		EditText postal_city = (EditText) findViewById(R.id.postal_city);

		Map<String, String> params = new HashMap<String, String>();

		// All three fields are required; whitespace-only input passes this check.
		if (postal_address.getText().toString().isEmpty()
				|| postal_code.getText().toString().isEmpty()
				|| postal_city.getText().toString().isEmpty()) {
			showMessage(getString(R.string.error_empty));
		} else {
			params.put("address", postal_address.getText().toString());
			params.put("city", postal_city.getText().toString());
			params.put("zipcode", postal_code.getText().toString());

			APIReader.updateProfile(this, params, new JSONAnswerThread() {
				public void run() {
					// Runs with json_object holding the server reply; its user object becomes the
					// cached profile that onCreate reads.
					JSONObject profile = json_object;

					// save user info in cache
					try {
						APIHelper.saveData(UpdateAddress.this,
								"profile", profile.getJSONObject("user").toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// The redirect happens even when saving the profile failed.
					if(xtra.containsKey("prepare_driver_nav")){
						ActivityHelper.redirect(UpdateAddress.this,
								CarCreationActivity.class, true, xtra);
					}
					else{
						ActivityHelper.redirect(UpdateAddress.this,
								MapsActivity.class, true, null);
					}  
				}
			});
		}

	}
	
}
