/*
 * Holds the regular-journey settings (start and end of the period, selected days, the regular flag
 * and an id) and converts them to and from JSON. toJSON always writes id, flag and days, and
 * writes each date only when it is set. restore reads the same keys with formatStringToCal, so it
 * matches toJSON; populate reads them too but parses dates with formatDateStringToCal. In both
 * readers a missing key leaves its field unchanged, and a JSONException stops reading at the
 * failing key, keeping fields already read.
 */
package com.melnevex.melnevex;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class RegularJourneyManager implements SaveAndRestoreJSON {

	public boolean isRegular = false;
	public Calendar mStartPeriod;
	public Calendar mEndPeriod;
	public int mDaysSelected = 0;
	/**
	 * -1 is the value for no id; clearRegular puts it back.
	 */
	public int id = -1;

	public RegularJourneyManager() {
		
	}

    /**
     * Returns every field to the value it has after the constructor.
     */
    public void clearRegular()
    {
        this.mStartPeriod = null;
        this.mEndPeriod = null;
        this.isRegular = false;
        this.mDaysSelected = 0;
        this.id = -1;
    }

    public JSONObject toJSON()
    {
        JSONObject regularJourney = new JSONObject();
        try{
            regularJourney.put("id", id);
            // Null dates are left out, so restoring this JSON into an object that has dates keeps
            // those dates.
            if (mStartPeriod != null){
                regularJourney.put("start_period", FormatHelper.formatCalToString(mStartPeriod));
            }
            if (mEndPeriod != null){
                regularJourney.put("end_period", FormatHelper.formatCalToString(mEndPeriod));
            }
            regularJourney.put("is_regular", isRegular);
            regularJourney.put("days_selected", mDaysSelected);

        }catch(JSONException e){
            e.printStackTrace();
        }

        return regularJourney;
    }

    public void restore(JSONObject json)
    {
        try{
            if (json.has("id")) {
                id = json.getInt("id");
            }
            if (json.has("start_period")) {
                mStartPeriod = FormatHelper.formatStringToCal(json.getString("start_period"));
            }
            if (json.has("end_period")) {
                mEndPeriod = FormatHelper.formatStringToCal(json.getString("end_period"));
            }
            if (json.has("is_regular")) {
                isRegular = json.getBoolean("is_regular");
            }
            if (json.has("days_selected")) {
                mDaysSelected = json.getInt("days_selected");
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
    }
	/**
	 * Same keys as restore; only the date parser differs.
	 */
	public void populate(JSONObject json)
	{
		try{
	        if (json.has("id")) {
	        	id = json.getInt("id");
	        }
	        if (json.has("start_period")) {
	            mStartPeriod = FormatHelper.formatDateStringToCal(json.getString("start_period"));
	        }
	        if (json.has("end_period")) {
	        	mEndPeriod = FormatHelper.formatDateStringToCal(json.getString("end_period"));
	        }
	        if (json.has("is_regular")) {
	            isRegular = json.getBoolean("is_regular");
	        }
	        if (json.has("days_selected")) {
	        	 mDaysSelected = json.getInt("days_selected");
	        }
		}catch(JSONException e){
            e.printStackTrace();
        }
	}
}
