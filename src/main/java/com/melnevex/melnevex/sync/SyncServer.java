/*
 * Contract for queued entries: a JSON round trip plus a type key.
 */
package com.melnevex.melnevex.sync;

import org.json.JSONObject;

public interface SyncServer {

    JSONObject toJSON();
    void fromJSON(JSONObject json);

    String getTypeDataSync();

}
