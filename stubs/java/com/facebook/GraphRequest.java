// Stand-in for the Facebook SDK's GraphRequest ("me" requests only): answers from the identity of the access token
// (the melnevex.facebook setting at login), with only the fields the request names.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    /** Answers the callback on the main looper. Without "fields" the answer has id and name. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mAccessToken == null) {
                    mCallback.onCompleted(null, new GraphResponse(null, "no access token"));
                    return;
                }
                JSONObject user = mAccessToken.getUser();
                JSONObject object = new JSONObject();
                String fields = mParameters.getString("fields", "id,name");
                try {
                    for (String field : fields.split(",")) {
                        field = field.trim();
                        if (!field.isEmpty() && user.has(field)) {
                            object.put(field, user.get(field));
                        }
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                mCallback.onCompleted(object, new GraphResponse(object, null));
            }
        });
    }
}
