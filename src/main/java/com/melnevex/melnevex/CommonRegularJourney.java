/*
 * Holds a regular journey read from a JSON object: the driver and pedestrian journey ids, a count
 * of selected days, and a start and end period parsed into Calendars. populate fills the fields
 * and keeps the object itself, which toJSON hands back unchanged.
 */
package com.melnevex.melnevex;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonRegularJourney {
    public Calendar mCommonStartPeriod;
    public Calendar mCommonEndPeriod;
    public int mCommonDaysSelected;

    /* The ids stay -1 unless this person is a driver or a pedestrian in the regular journey. */
    public int mDriverRegularJourneyId;
    public int mPedestrianRegularJourneyId;

    public JSONObject mCommonRegularJourney;

    public CommonRegularJourney() {
        mDriverRegularJourneyId = -1;
        mPedestrianRegularJourneyId = -1;
        mCommonDaysSelected = 0;

        mCommonRegularJourney = new JSONObject();
    }

    /**
     * True once either id has moved off its -1 default, which only happens when populate finds
     * that key.
     */
    public boolean isRegular() {
        return mDriverRegularJourneyId != -1 || mPedestrianRegularJourneyId != -1;
    }

    public void populate(JSONObject commonRJourney) {
        try {
            if(commonRJourney.has("driver_regular_journey_id"))
                mDriverRegularJourneyId = commonRJourney.getInt("driver_regular_journey_id");
            if(commonRJourney.has("pedestrian_regular_journey_id"))
                mPedestrianRegularJourneyId = commonRJourney.getInt("pedestrian_regular_journey_id");
            // Unlike the ids, these keys are required; if one is missing or mistyped, the
            // swallowed JSONException leaves the later fields and the stored object untouched
            // while the ids already read stay set.
            mCommonDaysSelected = commonRJourney.getInt("common_days_selected");

            mCommonStartPeriod = FormatHelper.formatDateStringToCal(commonRJourney.getString("common_start_period"));
            mCommonEndPeriod = FormatHelper.formatDateStringToCal(commonRJourney.getString("common_end_period"));

            // The same object is kept, so toJSON returns this reference and later edits to the
            // fields never reach it.
            mCommonRegularJourney = commonRJourney;
        } catch (JSONException e) {
        }
    }

    /**
     * Until a populate call gets through every key, this is the empty object made in the
     * constructor.
     */
    public JSONObject toJSON() { return mCommonRegularJourney; }

}
