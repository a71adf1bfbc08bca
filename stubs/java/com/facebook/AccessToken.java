// Stand-in for the Facebook SDK's AccessToken: a token given by the stand-in login (login.LoginManager) to the
// identity of the melnevex.facebook setting; Graph requests made with it answer from that identity.
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {

    private static AccessToken sCurrent;

    private final String mToken;
    private final String mUserId;
    private final JSONObject mUser;

    /** user: the identity's fields (id, name, first_name, last_name, email, gender, picture). */
    public AccessToken(String token, String userId, JSONObject user) {
        mToken = token;
        mUserId = userId;
        mUser = user;
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }

    JSONObject getUser() {
        return mUser;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    /** A new token also brings its user's Profile, loaded after the caller returns (see Profile). */
    public static void setCurrentAccessToken(AccessToken token) {
        sCurrent = token;
        if (token != null) {
            Profile.loadFor(token);
        }
    }

    /** Tokens here neither expire nor change their permissions: nothing to refresh. */
    public static void refreshCurrentAccessTokenAsync() {
    }

    @Override
    public String toString() {
        return "{AccessToken token:" + mToken + " userId:" + mUserId + "}";
    }
}
