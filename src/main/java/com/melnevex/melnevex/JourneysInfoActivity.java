/*
 * Loads the signed-in user's past journeys from the API and shows them in a list. onCreate starts
 * an asynchronous GET only when a user id is stored. The response comes back through
 * onTaskComplete, which unwraps the nested JSON, builds a JourneysInfoItem for each journey with
 * complete coordinates, and binds the items to the ListView through JourneysInfoAdapter.
 */
package com.melnevex.melnevex;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AsyncListener so the network task can hand the response body back through
 * onTaskComplete.
 */
public class JourneysInfoActivity extends SidemenuActivity implements APIHelper.AsyncListener  {
	private List<JourneysInfoItem> mItems;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_journeys_info);
		initMenu(this);
		// Without a stored user id no request is sent and the list stays empty.
		String id_user = APIHelper.getData(this, "user_id");
		if (id_user != null) {
			String api_path = APIHelper.domain + "/users/" + id_user + "/journeys_info";

			APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(this);
			objAsyncTask.setMethod(APIHelper.NetworkTask.Method.GET);
			objAsyncTask.setShowDialog(true);
			// The thread pool executor lets this task run alongside other AsyncTasks instead of
			// queuing behind them on the default serial executor.
			objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, api_path);
		}
	}
	
	/**
	 * The response holds an "answer" field that is itself a JSON string, and that inner object
	 * carries "journeys" as a JSON array string. When these keys are absent, the code falls back
	 * to an empty object or array and the list ends up empty.
	 */
	@Override
	public void onTaskComplete(String result) {
		JSONObject o = APIHelper.parseHash(result);
		Log.d("MSTOP Journey", result);
		
		try {
			o = APIHelper.parseHash(o.getString("answer"));
		} catch (JSONException e1) {
			e1.printStackTrace();
			o = new JSONObject();
		}
		try {
			Double.parseDouble(o.getString("credits"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		JSONArray journeys;
		JSONObject entry;
		Double start_lat, start_lng;
		Double end_lat, end_lng;
		JSONObject start = null, end = null;
		String id, type, date, distance, zipstart, zipend;
		String mate;
		
		try {
			journeys = APIHelper.parseArray(o.getString("journeys"));
		} catch (JSONException e) {
			e.printStackTrace();
			journeys = new JSONArray();
		}
		
	    // mItems is rebuilt from scratch on every response.
	    mItems = new ArrayList<JourneysInfoItem>();
	    for (int i = 0; i < journeys.length(); i++) {
	    	try {
	    		entry = journeys.getJSONObject(i);
	    	} catch (JSONException e) {
				entry = null;
			}
	    	// Coordinates are reset on each pass so values from the previous journey cannot carry
	    	// over into this one.
	    	start_lat = null;
    		start_lng = null;
    		end_lat = null;
    		end_lng = null;
	    	// Any missing text field becomes "" so the item and the adapter receive non-null
	    	// strings.
	    	try {
	    		id = entry.getString("id");
	    	} catch (JSONException e) {
	    		id = "";
			}
	    	try {
	    		type = entry.getString("type");
	    	} catch (JSONException e) {
	    		type = "";
			}
	    	try {
	    		date = entry.getString("date");
	    	} catch (JSONException e) {
				date = "";
			}
	    	
	    	try {
	    		zipstart = entry.getString("start_zipcode");
	    	} catch (JSONException e) {
				zipstart = "";
			}
	    	try {
	    		zipend = entry.getString("end_zipcode");
	    	} catch (JSONException e) {
	    		zipend = "";
			}
	    	try {
	    		distance = entry.getString("distance");
	    	} catch (JSONException e) {
	    		distance = "";
			}
	    	
	    	// Without a driver, the mate is the comma-separated list of pedestrians
	    	try {
	    		mate = entry.getString("driver");
	    		// The driver can arrive as the literal text "null", and in that case the
	    		// pedestrians are joined instead. For example, pedestrians ["A","B"] give "A, B",
	    		// while an empty array gives null, which hides the mate row in the adapter.
	    		if (mate == null || mate.equals("null")) {
	    			JSONArray array = APIHelper.parseArray(entry.getString("pedestrians"));
	    			if (array.length() == 0) {
	    	    		mate = null;
	    			} else {
	    				for (int j = 0; j < array.length(); j++) {
	    					// The first pass replaces the "null" text with "" before appending, so
	    					// no separator comes before the first name.
	    					if (j != 0) {
	    						mate = mate + ", ";
	    					} else { mate = ""; }
	    					mate = mate + array.getString(j);
	    				}
	    	    		
	    			}
	    		}
	    	} catch (JSONException e) {
	    		mate = null;
			}
	    	
	    	try {
	    		start = APIHelper.parseHash(entry.getString("start"));
	    	} catch (JSONException e) {
	    		start = null;
			}
	    	
	    	try {
	    		end = APIHelper.parseHash(entry.getString("end"));
	    	} catch (JSONException e) {
	    		end = null;
			}
	    	
	    	// A missing lat or lng stays null, and the journey is then skipped below.
	    	if (start != null) {
	    		try {
	    			start_lat = Double.parseDouble(start.getString("lat"));
	    		} catch (JSONException e) {}
	    		try {
	    			start_lng = Double.parseDouble(start.getString("lng"));
	    		} catch (JSONException e) {}
	    	}
	    	
	    	if (end != null) {
	    		try {
	    			end_lat = Double.parseDouble(end.getString("lat"));
	    		} catch (JSONException e) {}
	    		try {
	    			end_lng = Double.parseDouble(end.getString("lng"));
	    		} catch (JSONException e) {}
	    	}
	    	// A journey without complete coordinates cannot be placed and is not listed.
	    	if (start_lat == null || start_lng == null || end_lat == null || end_lng == null) {
	    		continue;
	    	}
	    	
	    	 mItems.add(new JourneysInfoItem(
	    			 id,
	    			 type, 
	    			 date,
	    			 distance,
		    		 new LatLng(start_lat, start_lng),
		    		 new LatLng(end_lat, end_lng), 
		    		 zipstart, 
		    		 zipend, 
		    		 mate));
	    }
	    // The adapter inflates each row from the item's own layout, so R.layout.menu_item passed
	    // here is not the layout rows are drawn with.
	    ListView list = (ListView) findViewById(R.id.listView1);
		JourneysInfoAdapter arrayAdapter = new JourneysInfoAdapter(this, 
	        R.layout.menu_item,
	        mItems);
	    
	    // The first response sets the adapter, and later responses take the else branch and
	    // replace it.
	    if (list.getAdapter() == null) {
			list.setAdapter(arrayAdapter);
			
	    } else {
			mItems.clear();
			list.invalidate();
			list.setAdapter(arrayAdapter);
			list.postInvalidate();	    	
	    }
	    
		SlidingMenu slidingmenu = mMenu;
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	JourneysInfoItem selected_item = (JourneysInfoItem) parent.getItemAtPosition(position);
	        }
	    });
		
	    // Lets focusable views inside rows, such as the delete button, receive focus.
	    list.setItemsCanFocus(true);
	}
}
