/*
 * Builds a community from JSON in which every key is optional, then decodes its ambassador_type
 * integer into role flags. Integer keys that are missing leave their field at its default. String
 * keys that are missing or hold JSON null leave their field null.
 */
package com.melnevex.melnevex;

import org.json.JSONException;
import org.json.JSONObject;

public class Community {
    public String mName;
    public String mCode;
    public String mDescription;
    public int mId;
    public int mCreatorId;

    public String mPhoto;

    /**
     * These are bit flags OR-ed into mAmbassadorType; for example 5 is AMBASSADOR|LHF_PEDESTRIAN,
     * so isAmbassador and isLHFPedestrian return true and isLHFDriver returns false, and NORMAL
     * sets no bit.
     */
    public static final int NORMAL = 0;
    public static final int LHF_PEDESTRIAN = 1;
    public static final int LHF_DRIVER = 1 << 1;
    public static final int AMBASSADOR = 1 << 2;

    public int mAmbassadorType;

    public Community(JSONObject commJson) {

        try {
            if(commJson.has("id"))
                mId = commJson.getInt("id");
            if(commJson.has("name") && !commJson.isNull("name"))
                mName = commJson.getString("name");
            if(commJson.has("code") && !commJson.isNull("code"))
                mCode = commJson.getString("code");
            if(commJson.has("description") && !commJson.isNull("description"))
                mDescription = commJson.getString("description");
            if(commJson.has("creator_id"))
                mCreatorId = commJson.getInt("creator_id");
            if(commJson.has("ambassador_type"))
                mAmbassadorType = commJson.getInt("ambassador_type");
            if(commJson.has("photo") && !commJson.isNull("photo"))
                mPhoto = commJson.getString("photo");

        } catch(JSONException je) {
            // A value of the wrong type stops parsing here, so fields after it keep their
            // defaults.
            je.printStackTrace();
        }
    }

    /**
     * Marks the id as -1, while the JSON constructor leaves it at 0 when the id key is absent.
     */
    public Community() {
        mId = -1;
    }

    public boolean isAmbassador() {
        // Masking tests only this one bit, so a community can report several roles at once.
        return (mAmbassadorType & AMBASSADOR) == AMBASSADOR;
    }

    public boolean isLHFDriver() {
        return (mAmbassadorType & LHF_DRIVER) == LHF_DRIVER;
    }

    public boolean isLHFPedestrian() {
        return (mAmbassadorType & LHF_PEDESTRIAN) == LHF_PEDESTRIAN;
    }

}
