package com.melnevex.melnevex;

import org.json.JSONObject;

/**
 * Holds a content and a type string, read from a stored notification; only the content is exposed.
 */
public class Notification {

    private String mContent;
    private String mType;

    public Notification(JSONObject datas) {

        mContent = datas.optString("content");
        mType = datas.optString("type");
    }

    public String getContent() {
        return mContent;
    }
}
