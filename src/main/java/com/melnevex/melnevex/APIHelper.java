/*
 * Builds and runs HTTP requests against a configurable API base address with the Apache client,
 * and wraps each response's status code and body text in a JSON object under the keys "status" and
 * "answer". NetworkTask holds a method and form parameters and runs request on a background
 * thread. On the UI thread it then dismisses its progress dialog, shows a connection or
 * server-error alert based on the status, and hands the JSON string to an AsyncListener. Every
 * request carries basic auth and an auth_token cookie read through getData; saveData, getData and
 * deleteData keep such values as app-private files named by key. The static e500 flag is shared by
 * error500 and noInternetConnection, so neither opens while an alert from either is still up.
 */
package com.melnevex.melnevex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * How it works ?
 *
 * Simple example :
 *
 * APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(context);
 * objAsyncTask.setMethod(APIHelper.NetworkTask.Method.POST);
 * objAsyncTask.addParam("name", "value");
 * objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URL);
 *
 * For a class to handle return from a request, the class should implement AsyncListener
 *
 * Context use :
 *
 * The context is the class from which it is called. Unless a listener is given,
 * it is also used as the callback.
 */
public class APIHelper {

    /**
     * Shared progress dialog that loadingStart creates and loadingDone dismisses; each
     * loadingStart replaces the reference, so only the dialog started last can be dismissed.
     */
    public static ProgressDialog loadingDialog = null;
    /**
     * Because this is a true constant, request always calls setBasicAuth.
     */
    public static final boolean useBasicAuth = true;
    /**
     * Sent Base64 encoded in the Authorization header by setBasicAuth.
     */
    private static final String basicCredentials = "<username>:<password>";
    /**
     * Read once when the class loads, so setting the melnevex.api property afterwards does not
     * change this value.
     */
    public static final String domain = getDomain();
    /**
     * Only the host part of the domain, without scheme, port or path.
     */
    public static final String cookie_domain = getCookie_domain();

    /**
     * True while an alert from error500 or noInternetConnection is up; it is cleared when that
     * alert is confirmed or cancelled.
     */
    public static boolean e500 = false;

    /*
     * Returns API domain (the system property melnevex.api points it elsewhere)
     */
    public static String getDomain() {
        // The built-in address is used only when the property is unset.
        return System.getProperty("melnevex.api", "https://api.backend.example/api/v1");
    }

    /*
     * Returns API cookie domain
     */
    public static String getCookie_domain() {
        // Parses the same value getDomain returns; URI.create throws IllegalArgumentException if
        // the property holds text that is not a valid URI.
        return java.net.URI.create(getDomain()).getHost();
    }

    /*
    * Generic function to show an Alert Dialog
    */
    public static void alertJSONErrors(final JSONObject json, final Context activity) {

        // getString throws when the JSON has no "error" key; then no dialog appears and only a
        // stack trace is printed.
        try {
            new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.erreur))
                    .setMessage(json.getString("error"))
                    .setNegativeButton(activity.getString(R.string.fermer), new DialogInterface.OnClickListener() {
                        // The empty handler means the button only closes the dialog.
                        public void onClick(DialogInterface dialog, int which) { }
                    })
                    .show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     * Set basic auth to the request header
     */
    public static void setBasicAuth(final HttpRequestBase request) {
        // NO_WRAP keeps the encoded value on one line, because an inserted line break would split
        // the header.
        String basicAuth = "Basic " + Base64.encodeToString(basicCredentials.getBytes(), Base64.NO_WRAP);
        request.setHeader("Authorization", basicAuth);
    }

    /*
     * Set the cookie with the matching key into the params.
     */
    public static void setCookie(final Context activity, final DefaultHttpClient client, final HttpRequestBase request, final String cookie_key) {
        // Loads the stored cookie for this key into a cookie store that the client then uses for
        // the request.
        EasyCookieStore cookieStore = new EasyCookieStore(activity);
        cookieStore.cookieFromFile(cookie_key);
        client.setCookieStore(cookieStore);
        // The header is also set by hand from the stored file; if no file exists, getData returns
        // null and the header value becomes the literal text "null".
        request.setHeader("Cookie", cookie_key + "=" + APIHelper.getData(activity, cookie_key));
    }

    /*
     * Set the parameters into the request depending of the method for API request
     */
    public static void setParams(HttpRequestBase request, List<NameValuePair> params, NetworkTask.Method method)
    {
        // A null params list leaves the request untouched.
        try {
            if (params != null) {
                switch (method) {
                    // POST and PUT carry the parameters as a UTF-8 form body; the cast requires
                    // the request to be built for the same method, which request ensures.
                    case POST:
                        ((HttpPost) request).setEntity(new UrlEncodedFormEntity(params, "utf-8"));
                        break;
                    case PUT:
                        ((HttpPut) request).setEntity(new UrlEncodedFormEntity(params, "utf-8"));
                        break;
                    case DELETE:
                    case GET:
                        // GET and DELETE append the parameters to the existing URI as an encoded
                        // query, e.g. a base ending "/users/7" with (a,1),(b,2) becomes
                        // "/users/7?a=1&b=2".
                        Uri.Builder uriBuilder = null;
                        uriBuilder = Uri.parse(request.getURI().toString()).buildUpon();
                        int i;
                        for(i = 0; i < params.size(); i++) {
                            NameValuePair p = params.get(i);
                            uriBuilder.appendQueryParameter(p.getName(), p.getValue());
                        }

                        URL url;
                        try {
                            url = new URL(uriBuilder.toString());
                            request.setURI(url.toURI());
                        } catch (URISyntaxException | MalformedURLException err) {
                            err.printStackTrace();
                            BasicHttpParams param_list = new BasicHttpParams();
                            for(i = 0; i < params.size(); i++) {
                                NameValuePair p = params.get(i);
                                param_list.setParameter(p.getName(), p.getValue());
                            }
                            request.setParams(param_list);
                        }
                        break;
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Only the form-entity constructor throws this; the request is then sent without a
            // body.
            e.printStackTrace();
        }
    }

    /*
     * Get the return of a request in a JSONObject with the keys :
     * status -> status of the request
     * answer -> answer of the request
     */
    public static JSONObject getRequestAnswer(final DefaultHttpClient client, final HttpRequestBase request)
    {
        // The status is "5000" when the host cannot be reached, the server's code otherwise, and
        // "500" when execute or opening the body fails in another way.
        HttpResponse answer = null;
        StatusLine status = null;
        JSONObject ans = new JSONObject();

        //buffer for answer
        InputStream is = null;
        StringBuilder sb = new StringBuilder();

        // Marks the "5000" case so later steps do not replace that status.
        boolean statused = false;
        try {
            //execute request
            try {
                answer = client.execute(request);
                status = answer.getStatusLine();
            }  catch (HttpHostConnectException e) {
                try {
                    ans.put("status", "5000");
                    statused = true;
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            try {
                // Status is stored as a string; NetworkTask.onPostExecute still reads it with
                // getInt.
                if(!statused && status != null)
                    ans.put("status", status.getStatusCode() + "");

                //reading answer
                if(answer != null && answer.getEntity() != null) {
                    is = answer.getEntity().getContent();
                    // InputStreamReader decodes with the platform default charset.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    String line = null;
                    try {
                        while ((line = reader.readLine()) != null) {
                            // Lines are rejoined with "\n", so any non-empty body ends with a
                            // newline whatever line endings the server sent.
                            sb.append(line + "\n");
                        }
                    } catch (IOException e) {
                        // A read error keeps the lines already read, and the status stays as
                        // received.
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Closing in finally releases the stream even when reading fails.
                try{ if(is != null) is.close(); }
                catch (IOException e) { e.printStackTrace(); }
            }
        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
            if(!statused) {
                try {
                    Log.d("MSTOP 500", "Force error 500");
                    ans.put("status", "500");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }

        try {
            // "answer" is always present, holding an empty string when there was no body.
            ans.put("answer", sb.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ans;
    }

    /*
     * Make an API request with a method, the url and the parameters.
     */
    public static JSONObject request(final Context activity, final String url,
                                      final NetworkTask.Method method, final List<NameValuePair> params) {
        // A new client is made per call and shut down below, so no connection outlives the
        // request.
        DefaultHttpClient client = new DefaultHttpClient();

        //choosing the request method
        HttpRequestBase httpRequest;
        switch (method) {
            case POST:
                httpRequest = new HttpPost(url);
                break;
            case PUT:
                httpRequest = new HttpPut(url);
                break;
            case GET:
                httpRequest = new HttpGet(url);
                break;
            case DELETE:
                httpRequest = new HttpDelete(url);
                break;
            // Any other method value falls back to GET.
            default:
                httpRequest = new HttpGet(url);
                break;
        }

        if (useBasicAuth)
            setBasicAuth(httpRequest);

        // Runs synchronously on the calling thread; NetworkTask calls it from doInBackground.
        setCookie(activity, client, httpRequest, "auth_token");

        //setParams means GET format and POST format
        setParams(httpRequest, params, method);

        JSONObject ans = getRequestAnswer(client, httpRequest);
        // Shutdown comes after the body is fully read by getRequestAnswer, which returns only
        // text.
        client.getConnectionManager().shutdown();
        return ans;
    }

    /*
     * Parse a string to a JSONArray and no error is thrown to other classes.
     */
    public static JSONArray parseArray(final String res) {
        // Null, empty or malformed input all give an empty array, so callers never handle
        // JSONException.
        JSONArray json;
        if (res != null) {
            try {
                if (res.equals(""))
                    json = new JSONArray();
                else
                    json = new JSONArray(res);
            } catch (JSONException e) {
                json = new JSONArray();
            }
        } else
            json = new JSONArray();
        return json;
    }

    /*
     * Parse a string to a JSONObject and no error is thrown to other classes.
     */
    public static JSONObject parseHash(final String res) {
        // Null, empty or malformed input all give an empty object, so callers can always call has
        // or opt on the result.
        JSONObject json;
        if (res != null) {
            try {
                if (res.equals(""))
                    json = new JSONObject();
                else
                    json = new JSONObject(res);
            } catch (JSONException e) {
                json = new JSONObject();
            }
        } else
            json = new JSONObject();
        return json;
    }

    /*
     * Save data into internal storage of the file named key.
     */
    public static void saveData(final Context context, final String key, final String data) {
        FileOutputStream out;
        try {
            // MODE_PRIVATE replaces any earlier content for the key rather than appending.
            out = context.openFileOutput(key, Context.MODE_PRIVATE);
            try {
                // getBytes uses the platform default charset, the same one getData decodes with.
                out.write(data.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
        }
    }

    /*
     * Delete data at location key.
     */
    public static void deleteData(final Context context, final String key) {
        // A missing file is ignored; deleteFile reports that only through its unused return value.
        context.deleteFile(key);
    }

    /*
     * Get data from a key in the internal storage.
     */
    public static String getData(final Context context, final String key) {
        // Returns null when no file exists for the key or a read fails, and the file text
        // otherwise.
        FileInputStream in;
        String val = null;
        try {
            in = context.openFileInput(key);

            StringBuffer fileContent = new StringBuffer("");

            byte buffer[] = new byte[1024];
            buffer[0] = 0;
            int n;
            try {
                n = in.read(buffer);

                while (n != -1) {
                    // A full buffer is appended whole; a shorter read is first copied to exactly n
                    // bytes so leftover bytes from an earlier read are not appended. E.g. a
                    // 1500-byte file gives a 1024-byte chunk, then a 476-byte copy.
                    if (n == buffer.length)
                        fileContent.append(new String(buffer));
                    else {
                        byte[] smallbuff = new byte[n];
                        System.arraycopy(buffer, 0, smallbuff, 0, n);
                        fileContent.append(new String(smallbuff));
                    }
                    n = in.read(buffer);
                }
                val = fileContent.toString();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
        }
        return val;
    }

    /*
     * Listener notified with the result of a request.
     */
    public interface AsyncListener
    {
        /**
         * Receives the JSON string built by getRequestAnswer, on the UI thread, whatever the
         * status.
         */
        void onTaskComplete(String string);
    }

    /**
     * Shows the server-error alert unless e500 says one of the two flagged alerts is already up.
     */
    public static void error500(final Context ctx) {
        if(APIHelper.e500) return;

        try {
            new AlertDialog.Builder(ctx)
                    .setTitle(R.string.error_title).setMessage(R.string.err500)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            APIHelper.e500 = false;
                        }
                    })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            APIHelper.e500 = false;
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
            // The flag is set only after show returns, so a failed show leaves later alerts
            // allowed.
            e500 = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does not check or set e500, so several of these alerts can stack.
     */
    public static void addressNotFound(final Context ctx) {
        try {
            new AlertDialog.Builder(ctx)
                    .setTitle(R.string.error_title).setMessage(R.string.address_not_found)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) { }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
        }  catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares e500 with error500, so an open alert from either one blocks the other.
     */
    public static void noInternetConnection(final Context ctx) {
        if(APIHelper.e500) return;

        try {
            new AlertDialog.Builder(ctx)
                    .setTitle("Désolé").setMessage("Veuillez vérifier votre connexion internet.")
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            APIHelper.e500 = false;
                        }
                    })
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            APIHelper.e500 = false;
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
            e500 = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Start the loading dialog
     */
    public static void loadingStart(final Context context) {
        try {
            loadingDialog = new ProgressDialog(context);
            loadingDialog.setMessage(context.getString(R.string.envoi_serveur));

            loadingDialog.show();

            // The custom layout replaces the dialog's content only after it is shown.
            loadingDialog.setContentView(R.layout.dialog_informational_progress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * End the loading dialog
     */
    public static void loadingDone() {
        try {
            // Only the dialog from the latest loadingStart is dismissed.
            if(APIHelper.loadingDialog != null)
                loadingDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * This is the main class to use to make a request to the server.
     */
    public static class NetworkTask extends AsyncTask<String, Void, String>
    {
        /**
         * Each task has its own dialog, separate from the static loadingDialog.
         */
        private ProgressDialog dialog = null;
        private Context activity;
        private List<NameValuePair> params = null;
        private AsyncListener callback;
        private boolean must_show_dialog;
        private Method method;
        private String urlStr;

        /**
         * URL fragments that stop error500 from showing for statuses of 500 or more; each is
         * matched case-insensitively anywhere in the URL, so any address containing "/users/" is
         * exempt.
         */
        private static List<String> listExceptionError = new ArrayList<String>()
        {{
            add("/pedestrian/waiting");
            add("/users/");
            add("/pedestrian/journeys/nearme");
        }};

        public enum Method {
            GET,
            POST,
            PUT,
            DELETE
        }

        /*
         * Create an NetworkTask object.
         * The listener can be different from the context.
         */
        public NetworkTask(Context context, AsyncListener listener) {
            // Defaults are GET, an empty parameter list and a shown dialog.
            activity = context;
            callback = listener;
            params = new ArrayList<>();
            must_show_dialog = true;
            method = Method.GET;
            urlStr = "";
        }

        /*
         * Create an NetworkTask object.
         * The listener is the context.
         */
        public NetworkTask(Context context) {
            // The context must implement AsyncListener, or this cast throws ClassCastException.
            this(context, ((AsyncListener) context));
        }

        /*
         * Set the method of the API request which will be send.
         */
        public void setMethod(Method m) {
            this.method = m;
        }

        /*
         * Add a parameter (name, value) to the API request.
         */
        public void addParam(String name, String value) {
            this.params.add(new BasicNameValuePair(name, value));
        }

        /*
         * Is there a loading dialog displayed while sending the request and while receiving the answer.
         */
        public void setShowDialog(boolean b) {
            this.must_show_dialog = b;
        }

        /*
         * Hide the loading dialog.
         */
        public void hideDialog() {
            if(this.dialog != null)
                this.dialog.dismiss();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // A new dialog is made only when none is showing, so re-running setup does not stack
            // dialogs.
            if(must_show_dialog && (this.dialog == null || !this.dialog.isShowing())) {
                try {
                    this.dialog = new ProgressDialog(activity);
                    this.dialog.show();

                    this.dialog.setMessage(activity.getString(R.string.reception_serveur));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected String doInBackground(final String... url)
        {
            String para = "Params : {";
            for(NameValuePair p : this.params) {
                // values may hold tokens or personal data, so only names are logged
                para += p.getName() + ":***, ";
            }
            para += "}";
            Log.d("MSTOP URL Start", this.method.name() + ": " + url[0] + " " + para);
            // Only the first URL is used; it is kept for isUrlShowError in onPostExecute.
            this.urlStr = url[0];
            String res = APIHelper.request(
                    this.activity,
                    url[0],
                    this.method,
                    this.params
            ).toString();
            Log.d("MSTOP RESULT", "URL("+this.method.name() + ": " + this.urlStr + ") : " + res);
            return res;
        }

        private boolean isUrlShowError() {
            // Stays true unless at least one exempt fragment is found in the URL.
            boolean showErr = true;
            for(String str : listExceptionError) {
                if(this.urlStr.toLowerCase().contains(str.toLowerCase())) {
                    showErr = false;
                }
            }
            return showErr;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            try {
                if(must_show_dialog && this.dialog != null && this.dialog.isShowing())
                    this.dialog.dismiss();

                int status = 0;
                try {
                    // getInt also accepts the string status from getRequestAnswer; a missing or
                    // non-numeric status is caught below and no alert is shown.
                    status = APIHelper.parseHash(result).getInt("status");
                    // The 5000 check comes first because 5000 would also match the 500-or-more
                    // branch.
                    if(status == 5000) {
                        APIHelper.noInternetConnection(this.activity);
                    } else if(status >= 500) {
                        Log.d("MSTOP ERROR", "FOUND in "+this.urlStr);
                        if(isUrlShowError())
                            APIHelper.error500(this.activity);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The listener is always called, even after an error alert; the outer catch keeps
                // its exceptions from escaping onPostExecute.
                this.callback.onTaskComplete(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
