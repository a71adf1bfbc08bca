package com.melnevex.melnevex;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSONAnswerThread class
 * =====
 * Thread to use for creating new asynchronous threads with json objects
 */
public class JSONAnswerThread extends Thread {
    /**
     * Set through the setters before the thread runs and read by subclasses.
     */
    protected int status;
    protected JSONArray json_array;
    protected JSONObject json_object;

    public void setJSONArray(JSONArray json_array) {
        this.json_array = json_array;
    }

    public void setJSONObject(JSONObject json_object) {
        this.json_object = json_object;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public void run() {
        // Subclasses must override run; the base thread throws if started as is.
        throw new UnsupportedOperationException();
    }

    public void postExecute(final Runnable runnable) {
        // prepare a looper on this thread so a Handler can post the runnable
        Looper.prepare();
        // The handler is bound to this thread's looper, so the runnable runs here only while that
        // looper loops; Looper.prepare allows one call per thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    Looper.myLooper().quit();
                }
            }
        }, 1);
        Looper.loop();
    }
}
