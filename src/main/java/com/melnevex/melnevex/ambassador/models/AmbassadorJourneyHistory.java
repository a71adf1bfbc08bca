/*
 * Journey record for one pedestrian, converted to and from the flat JSON used by the SyncServer
 * interface and tagged AMBASSADOR_JOURNEY_HISTORY. toJSON writes only the optional fields that are
 * set, so a record just after a lift carries no drop keys and no states. fromJSON overwrites only
 * the fields whose keys are present and leaves the others as they were.
 */
package com.melnevex.melnevex.ambassador.models;

import com.google.android.gms.maps.model.LatLng;
import com.melnevex.melnevex.FormatHelper;
import com.melnevex.melnevex.sync.SyncServer;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class AmbassadorJourneyHistory extends AJH implements SyncServer {
    public static final String TYPE_DATA_SYNC = "AMBASSADOR_JOURNEY_HISTORY";

    public static final String CHANGE_STATE_DROP = "drop";
    public static final String CHANGE_STATE_CANCEL = "cancel";

    /**
     * Only filled from JSON in the code shown; the adapter never sets it, and it is left out of
     * the output while null.
     */
    public String workflow_state;
    /**
     * Null after a lift, then CHANGE_STATE_DROP or CHANGE_STATE_CANCEL once the adapter ends the
     * journey.
     */
    public String change_state;

    public int id;
    public int ordinalPedestrian;
    public LatLng liftLatLng;
    public LatLng dropLatLng;
    public Calendar liftDatetime;
    public Calendar dropDatetime;

    @Override
    public JSONObject toJSON() {
        // Example: after a lift with id 0 and ordinal 1, the object holds only type_data_sync, id,
        // ordinal_pedestrian, lift_lat, lift_lng and lift_datetime. id and ordinal are always
        // written, even at their default of 0.
        JSONObject json = new JSONObject();
        try {
            json.put("type_data_sync", TYPE_DATA_SYNC);
            json.put("id", id);
            json.put("ordinal_pedestrian", ordinalPedestrian);

            // Latitude and longitude are written as a pair, so a reader never gets one without the
            // other.
            if (liftLatLng != null) {
                json.put("lift_lat", liftLatLng.latitude);
                json.put("lift_lng", liftLatLng.longitude);
            }

            if (dropLatLng != null) {
                json.put("drop_lat", dropLatLng.latitude);
                json.put("drop_lng", dropLatLng.longitude);
            }

            if (liftDatetime != null) {
                json.put("lift_datetime", FormatHelper.formatCalToString(liftDatetime));
            }
            if (dropDatetime != null) {
                json.put("drop_datetime", FormatHelper.formatCalToString(dropDatetime));
            }
            if (workflow_state != null) {
                json.put("workflow_state", workflow_state);
            }
            if (change_state != null) {
                json.put("change_state", change_state);
            }
        } catch (JSONException e) {
            // Any put failure makes the whole result null rather than a partial object, so callers
            // must expect null.
            json = null;
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) {
        // Each field has its own try, so a bad value is logged and skipped without stopping the
        // fields after it.
        try {
            if (json.has("id")) {
                this.id = json.getInt("id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (json.has("ordinal_pedestrian")) {
                this.ordinalPedestrian = json.getInt("ordinal_pedestrian");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Both keys must be present; if only one is, the position keeps its current value.
            if (json.has("lift_lat") && json.has("lift_lng")) {
                this.liftLatLng = new LatLng(json.getDouble("lift_lat"),
                        json.getDouble("lift_lng"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (json.has("drop_lat") && json.has("drop_lng")) {
                this.dropLatLng = new LatLng(json.getDouble("drop_lat"),
                        json.getDouble("drop_lng"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (json.has("lift_datetime")) {
                this.liftDatetime = FormatHelper.formatStringToCal(json.getString("lift_datetime"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (json.has("drop_datetime")) {
                this.dropDatetime = FormatHelper.formatStringToCal(json.getString("drop_datetime"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (json.has("workflow_state")) {
                this.workflow_state = json.getString("workflow_state");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (json.has("change_state")) {
                this.change_state = json.getString("change_state");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public String getTypeDataSync() {
        // Same tag as the type_data_sync value written by toJSON.
        return TYPE_DATA_SYNC;
    }
}
