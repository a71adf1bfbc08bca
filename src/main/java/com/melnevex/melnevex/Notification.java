package com.melnevex.melnevex;

import org.json.JSONObject;

/**
 * Holds a content and a type string; only the content is exposed.
 */
public class Notification {

    private String mContent;
    private String mType;

    public Notification(JSONObject datas) {

        mContent = "Fake content STUB";
        mType = "Invitation STUB";
    }

    public String getContent() {
        return mContent;
    }
}
