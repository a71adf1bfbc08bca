// Stand-in for the Facebook SDK's Profile: the public profile of the logged-in identity (melnevex.facebook setting),
// set after each login and cleared on logout; started ProfileTrackers hear each change.
package com.facebook;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class Profile {

    private static Profile sCurrent;
    private static final List<ProfileTracker> sTrackers = new ArrayList<>();

    private final String mId;
    private final String mFirstName;
    private final String mLastName;
    private final String mName;
    private final Uri mPictureUri;

    Profile(String id, String firstName, String lastName, String name, Uri pictureUri) {
        mId = id;
        mFirstName = firstName;
        mLastName = lastName;
        mName = name;
        mPictureUri = pictureUri;
    }

    public String getId() {
        return mId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getName() {
        return mName;
    }

    /** The identity's picture as given (one size only); null when it has none. */
    public Uri getProfilePictureUri(int width, int height) {
        return mPictureUri;
    }

    public static Profile getCurrentProfile() {
        return sCurrent;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile old = sCurrent;
        sCurrent = profile;
        if (old == profile) {
            return;
        }
        for (ProfileTracker tracker : new ArrayList<>(sTrackers)) {
            if (sTrackers.contains(tracker)) {
                tracker.onCurrentProfileChanged(old, profile);
            }
        }
    }

    static void addTracker(ProfileTracker tracker) {
        if (!sTrackers.contains(tracker)) {
            sTrackers.add(tracker);
        }
    }

    static void removeTracker(ProfileTracker tracker) {
        sTrackers.remove(tracker);
    }

    /**
     * Keeps the current profile if it is the token's user's; otherwise clears it and sets the token's user's
     * profile on the main looper, after the login callback has run (as a profile fetched after login would arrive).
     */
    static void loadFor(final AccessToken token) {
        if (sCurrent != null && sCurrent.mId.equals(token.getUserId())) {
            return;
        }
        setCurrentProfile(null);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (AccessToken.getCurrentAccessToken() == token) {
                    setCurrentProfile(fromUser(token.getUser()));
                }
            }
        });
    }

    private static Profile fromUser(JSONObject user) {
        String first = user.optString("first_name", null);
        String last = user.optString("last_name", null);
        String name = user.optString("name", null);
        if (name == null) {
            name = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
        }
        // picture: as the Graph API gives it ({"data":{"url":...}}) or a plain URL
        String picture = null;
        Object value = user.opt("picture");
        if (value instanceof JSONObject) {
            JSONObject data = ((JSONObject) value).optJSONObject("data");
            picture = data == null ? null : data.optString("url", null);
        } else if (value instanceof String) {
            picture = (String) value;
        }
        return new Profile(user.optString("id"), first, last, name, picture == null ? null : Uri.parse(picture));
    }
}
