// Stand-in for Google Play services' GoogleCloudMessaging: registers with the push replacement behind the backend (melnevex.api)
// and delivers what it queues for that registration as com.google.android.c2dm.intent.RECEIVE broadcasts.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

public class GoogleCloudMessaging {

    private static final int TIMEOUT_MILLIS = 30000;
    private static final long POLL_MILLIS = 500;

    private static GoogleCloudMessaging sInstance;

    private volatile Context context;
    private volatile String registrationId;
    private Thread poller;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        sInstance.context = context.getApplicationContext();
        return sInstance;
    }

    /**
     * Blocks, so it must not run on the main thread: POST {melnevex.api}/_push/register with the form
     * field sender_id (the sender ids joined by commas); the answer is {"registration_id": "..."}.
     * From then on a daemon thread polls that registration's queue (see {@link #poll()}).
     *
     * @return the registration id
     * @throws IOException when the call fails or the answer has no registration id
     */
    public String register(String... senderIds) throws IOException {
        String form = "sender_id=" + URLEncoder.encode(String.join(",", senderIds), "UTF-8");
        URL url = new URL(System.getProperty("melnevex.api", "https://api.backend.example/api/v1") + "/_push/register");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code);
            }
            String id = new JSONObject(read(connection.getInputStream())).optString("registration_id");
            if (id.isEmpty()) {
                throw new IOException("no registration_id");
            }
            registrationId = id;
            startPolling();
            return id;
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream body = in) {
            return new String(body.readAllBytes(), "UTF-8");
        }
    }

    private synchronized void startPolling() {
        if (poller == null) {
            poller = new Thread(this::poll, "gcm-stand-in");
            poller.setDaemon(true);
            poller.start();
        }
    }

    /**
     * Every POLL_MILLIS: GET {melnevex.api}/_push/poll?registration_id=... answers the queued payloads (a JSON
     * array of objects of strings) and empties the queue; each one is posted to the main looper, where it is
     * sent to the app as a RECEIVE broadcast carrying the payload's keys as string extras, to receivers that
     * hold the app's C2D_MESSAGE permission, as GCM does.
     */
    private void poll() {
        while (true) {
            try {
                Thread.sleep(POLL_MILLIS);
                URL url = new URL(System.getProperty("melnevex.api", "https://api.backend.example/api/v1")
                        + "/_push/poll?registration_id=" + URLEncoder.encode(registrationId, "UTF-8"));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                JSONArray payloads;
                try {
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    if (connection.getResponseCode() / 100 != 2) {
                        continue;
                    }
                    payloads = new JSONArray(read(connection.getInputStream()));
                } finally {
                    connection.disconnect();
                }
                for (int i = 0; i < payloads.length(); i++) {
                    JSONObject payload = payloads.getJSONObject(i);
                    final Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
                    for (Iterator<String> keys = payload.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        intent.putExtra(key, payload.getString(key));
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Context app = context;
                            app.sendBroadcast(intent.setPackage(app.getPackageName()), app.getPackageName() + ".permission.C2D_MESSAGE");
                        }
                    });
                }
            } catch (InterruptedException e) {
                return;
            } catch (IOException | JSONException e) {
                // the backend is away or answered something else: the next poll tries again
            }
        }
    }
}
