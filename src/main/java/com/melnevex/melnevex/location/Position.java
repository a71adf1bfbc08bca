/*
 * A single position sample sent through the server sync queue: a coordinate, a creation time and
 * an optional accuracy in metres. toJSON tags the object with the "POSITION" type and formats the
 * time with FormatHelper. It writes accuracy only when it is zero or more, so -1 means there is
 * none. fromJSON reads back only the keys that are present.
 */
package com.melnevex.melnevex.location;

import com.google.android.gms.maps.model.LatLng;
import com.melnevex.melnevex.FormatHelper;
import com.melnevex.melnevex.sync.SyncServer;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Position implements SyncServer {

    public static final String TYPE_DATA_SYNC = "POSITION";

    public LatLng position;
    public Calendar created_at;
    public float accuracy;

    @Override
    public JSONObject toJSON() {
        JSONObject json_result = new JSONObject();
        try {
            json_result.put("type_data_sync", TYPE_DATA_SYNC);
            json_result.put("created_at", FormatHelper.formatCalToString(created_at));
            json_result.put("lat", position.latitude);
            json_result.put("lng", position.longitude);
            // A negative accuracy, such as the -1 set when a fix had none, leaves the "accuracy"
            // key out.
            if (accuracy >= 0)
                json_result.put("accuracy", accuracy);
        } catch (JSONException e) {
            e.printStackTrace();
            // On a JSON error the caller gets null instead of a partly built object.
            json_result = null;
        }

        return json_result;
    }

    @Override
    public void fromJSON(JSONObject json) {

        try {
            if (json.has("created_at"))
                created_at = FormatHelper.formatStringToCal(json.getString("created_at"));
            // Both lat and lng must be present; if either is missing, the current position is
            // kept.
            if (json.has("lat") && json.has("lng"))
                position = new LatLng(json.getDouble("lat"), json.getDouble("lng"));
            if (json.has("accuracy"))
                accuracy = (float) json.getDouble("accuracy");
        } catch (JSONException e) {
            // If a read fails, the fields set before it keep their new values and the rest are
            // left unchanged.
            e.printStackTrace();
        }
    }



    @Override
    public String getTypeDataSync() {
        return TYPE_DATA_SYNC;
    }
}
