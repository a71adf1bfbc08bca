// Stand-in for the Facebook SDK's GraphResponse: what a stand-in GraphRequest answered (the object, or an error).
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject mObject;
    private final String mError;

    GraphResponse(JSONObject object, String error) {
        mObject = object;
        mError = error;
    }

    @Override
    public String toString() {
        return "{GraphResponse: " + (mError != null ? "error: " + mError : "object: " + mObject) + "}";
    }
}
