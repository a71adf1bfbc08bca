// Stand-in for the Facebook SDK's LoginManager: no Facebook app or dialog. The identity that logs in is the one the
// System property melnevex.facebook gives: a JSON object, or the path of a file holding one, with at least "id"
// (also name, first_name, last_name, email, gender, picture). None set: the login is cancelled.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.UUID;

public class LoginManager {

    private static final String IDENTITY_PROPERTY = "melnevex.facebook";

    /** Request code of the login's activity result. */
    private static final int LOGIN_REQUEST_CODE = 0xFB1;
    private static final String EXTRA_USER = "com.facebook.login.USER";
    private static final String EXTRA_ERROR = "com.facebook.login.ERROR";

    private static LoginManager sInstance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    /** The callback hears the logins whose result the activity hands to callbackManager.onActivityResult. */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                finishLogIn(resultCode, data, callback);
            }
        });
    }

    /**
     * Reads the identity now and gives the activity the login's result on the main looper, through its
     * onActivityResult (as a login screen's result would come back); the activity passes it to its CallbackManager.
     * The permissions are not checked: the answer holds whatever fields the identity has.
     */
    public void logInWithReadPermissions(final Activity activity, Collection<String> permissions) {
        final Intent data = new Intent();
        int code = Activity.RESULT_CANCELED;
        try {
            JSONObject user = readIdentity();
            if (user != null) {
                data.putExtra(EXTRA_USER, user.toString());
                code = Activity.RESULT_OK;
            }
        } catch (FacebookException e) {
            data.putExtra(EXTRA_ERROR, e.getMessage());
        }
        final int resultCode = code;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    deliverResult(activity, resultCode, data);
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    private static void deliverResult(Activity activity, int resultCode, Intent data) {
        try {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult",
                    int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, LOGIN_REQUEST_CODE, resultCode, data);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void finishLogIn(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
        String user = data == null ? null : data.getStringExtra(EXTRA_USER);
        if (error != null) {
            callback.onError(new FacebookException(error));
        } else if (resultCode != Activity.RESULT_OK || user == null) {
            callback.onCancel();
        } else {
            JSONObject identity;
            try {
                identity = new JSONObject(user);
            } catch (JSONException e) {
                callback.onError(new FacebookException(e.getMessage()));
                return;
            }
            AccessToken token = new AccessToken(UUID.randomUUID().toString(), identity.optString("id"), identity);
            AccessToken.setCurrentAccessToken(token);
            callback.onSuccess(new LoginResult(token));
        }
    }

    /** The identity of the melnevex.facebook setting; null when it is not set. */
    private static JSONObject readIdentity() {
        String setting = System.getProperty(IDENTITY_PROPERTY);
        if (setting == null || setting.trim().isEmpty()) {
            return null;
        }
        String text = setting.trim();
        try {
            if (!text.startsWith("{")) {
                text = new String(Files.readAllBytes(Paths.get(text)), StandardCharsets.UTF_8);
            }
            JSONObject user = new JSONObject(text);
            if (user.optString("id").isEmpty()) {
                throw new FacebookException(IDENTITY_PROPERTY + ": the identity has no id");
            }
            return user;
        } catch (IOException | JSONException e) {
            throw new FacebookException(IDENTITY_PROPERTY + ": " + e.getMessage());
        }
    }
}
