/*
 * Marker record tagged AMBASSADOR_JOURNEY_HISTORY_START that carries only a created_at timestamp
 * through the SyncServer interface. toJSON omits the timestamp while it is null, and fromJSON
 * leaves it unchanged when the key is absent.
 */
package com.melnevex.melnevex.ambassador.models;

import com.melnevex.melnevex.FormatHelper;
import com.melnevex.melnevex.sync.SyncServer;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class AmbassadorJourneyHistoryStart extends AJH implements SyncServer {
    public static final String TYPE_DATA_SYNC = "AMBASSADOR_JOURNEY_HISTORY_START";
    public Calendar created_at;

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // The type tag is always written, so a marker with no timestamp still serializes to a
            // one-key object; a put failure returns null instead.
            json.put("type_data_sync", TYPE_DATA_SYNC);
            if (created_at != null) {
                json.put("created_at", FormatHelper.formatCalToString(created_at));
            }
        } catch (JSONException e) {
            json = null;
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) {
        try {
            if (json.has("created_at")) {
                this.created_at = FormatHelper.formatStringToCal(json.getString("created_at"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public String getTypeDataSync() {
        return TYPE_DATA_SYNC;
    }
}
