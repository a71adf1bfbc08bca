/*
 * Holds one leg of a route (start and end points, duration and distance with their display
 * strings, an encoded polyline and instruction text) and converts it to and from a flat
 * JSONObject. toJSON writes every field under its own field name and turns null strings and
 * locations into empty strings. restore reads the same keys back and turns empty strings into null
 * again, so a step survives a round trip through JSON text. Locations pass through MapsHelper's
 * string conversion in both directions.
 */
package com.melnevex.melnevex;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class JourneyStep {
	LatLng mStartLocation;
	LatLng mEndLocation;
 	/**
 	 * Duration and distance are each stored as a number plus a display string, and setDuration and
 	 * setDistance always set both halves together.
 	 */
 	int mDuration;
	String mDurationDisplay;
	int mDistance;
	String mDistanceDisplay;
	String mPolyline;
	String mInstructions;
	String mManeuver;
	
	/**
	 * Leaves every field null or zero until the setters or restore fill it.
	 */
	public JourneyStep() {}
			
	public JourneyStep(LatLng start_loc, LatLng end_loc, String polyline) {
		mStartLocation = start_loc;
		mEndLocation = end_loc;
		mPolyline = polyline;
	}
	
	public void setDuration(int duration, String display) {
		mDuration = duration;
		mDurationDisplay = display;
	}
	
	public void setDistance(int distance, String display) {
		mDistance = distance;
		mDistanceDisplay = display;
	}
	
	public void setInstructions(String instructions, String maneuver) {
		mInstructions = instructions;
		mManeuver = maneuver;
	}
	
	/**
	 * Each put has its own try, so a failure on one key is logged and the remaining keys are still
	 * written; for example, a step with a null mManeuver serializes as "mManeuver":"".
	 */
	public JSONObject toJSON() {
		JSONObject result = new JSONObject();
		String tmp = MapsHelper.getStringFromLatLng(mStartLocation);
		try {
			// A null location string becomes "" so the key is always present for restore to read.
			if (tmp == null) {
				tmp = "";
			}
			result.put("mStartLocation", tmp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		tmp = MapsHelper.getStringFromLatLng(mEndLocation);
		try {
			if (tmp == null) {
				tmp = "";
			}
			result.put("mEndLocation", tmp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// Numbers are written as they are, so zero is written as 0 rather than left out.
			result.put("mDuration", mDuration);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			result.put("mDurationDisplay", mDurationDisplay != null ? mDurationDisplay : "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			result.put("mDistance", mDistance);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			result.put("mDistanceDisplay", mDistanceDisplay != null ? mDistanceDisplay : "");
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		try {
			result.put("mPolyline", mPolyline != null ? mPolyline : "");
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		
		try {
			result.put("mInstructions", mInstructions != null ? mInstructions : "");
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		try {
			result.put("mManeuver", mManeuver != null ? mManeuver : "");
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		return result;
	}
	
	/**
	 * Each key is read in its own try. A missing location key sets that location to null, while a
	 * missing number or string key keeps the field's current value. Empty strings become null,
	 * mirroring toJSON, so a null polyline written as "" comes back as null.
	 */
	public void restore(JSONObject object) {
		try {
			mStartLocation = MapsHelper.getLatLngFromString(object.getString("mStartLocation"));
		} catch (JSONException e) {
			e.printStackTrace();
			mStartLocation = null;
		}
		try {
			mEndLocation = MapsHelper.getLatLngFromString(object.getString("mEndLocation"));
		} catch (JSONException e) {
			e.printStackTrace();
			mEndLocation = null;
		}
		try {
			mDuration =  object.getInt("mDuration");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			String tmp = object.getString("mDurationDisplay");
			mDurationDisplay = tmp.isEmpty() ? null : tmp;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			mDistance = object.getInt("mDistance");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			String tmp = object.getString("mDistanceDisplay");
			mDistanceDisplay = tmp.isEmpty() ? null : tmp;
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		try {
			String tmp = object.getString("mPolyline");
			mPolyline = tmp.isEmpty() ? null : tmp;
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		try {
			String tmp = object.getString("mInstructions");
			mInstructions = tmp.isEmpty() ? null : tmp;
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		try {
			String tmp = object.getString("mManeuver");
			mManeuver = tmp.isEmpty() ? null : tmp;
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}
}
