// Stand-in for Google Play services' GoogleCloudMessaging: registers with the push replacement behind the backend (melnevex.api); delivers no pushes.
package com.google.android.gms.gcm;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class GoogleCloudMessaging {

    private static final int TIMEOUT_MILLIS = 30000;

    private static GoogleCloudMessaging sInstance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }

    /**
     * Blocks, so it must not run on the main thread: POST {melnevex.api}/_push/register with the form
     * field sender_id (the sender ids joined by commas); the answer is {"registration_id": "..."}.
     *
     * @return the registration id
     * @throws IOException when the call fails or the answer has no registration id
     */
    public String register(String... senderIds) throws IOException {
        String form = "sender_id=" + URLEncoder.encode(String.join(",", senderIds), "UTF-8");
        URL url = new URL(System.getProperty("melnevex.api", "http://api.backend.example/api/v1") + "/_push/register");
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
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            String id = new JSONObject(body.toString("UTF-8")).optString("registration_id");
            if (id.isEmpty()) {
                throw new IOException("no registration_id");
            }
            return id;
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            connection.disconnect();
        }
    }
}
