/*
 * Runs the sign-in and sign-up screen, where a user either types an email and password or logs in
 * through Facebook, and each path posts to the server's /sessions endpoint through
 * APIHelper.NetworkTask. The extra "authent_mode" picks whether the layout shows connect or
 * subscribe controls. mIntentExtra gathers values such as email, password, Facebook uid and names,
 * and is handed to the next activity on redirect. connect and facebook_connect set mAuth before
 * the request goes out, and onTaskComplete reads it to choose where a successful answer leads. The
 * Facebook path runs facebook_connect, then onActivityResult, the registered callback, fbSuccess,
 * and finally onTaskComplete.
 */
package com.melnevex.melnevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateActivity_2 extends Activity implements APIHelper.AsyncListener {

  /**
   * Extras of the launching intent, replaced by an empty Bundle when there are none, so it is
   * never null after onCreate. Every redirect passes it on, so keys put here reach the next
   * screen.
   */
  private Bundle mIntentExtra;
  /**
   * Set to true when onCreate receives saved state and replays it.
   */
  private boolean mRestored;

  /**
   * Records which flow started the pending /sessions request, so the shared answer handler can
   * branch on it.
   */
  enum AuthMethod {
    SUBSCRIPTION, CONNECTION, FACEBOOK;
  }

  /**
   * Stays null until connect or facebook_connect runs or a saved "auth_method" name is restored;
   * subscribe leaves it untouched.
   */
  private AuthMethod mAuth;

  /**
   * Receives the Facebook login result, which onActivityResult forwards to it.
   */
  private CallbackManager callbackManager;
  LoginManager loginManager;
  /**
   * Outer reference for the anonymous callbacks below, where this means the callback object.
   */
  final Activity act = this;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Clears any profile from an earlier login; the callback fills it again once Facebook reports
    // one.
    mProfile = null;
    // The SDK and callback manager are set up before the layout and the login callback
    // registration that use them.
    FacebookSdk.sdkInitialize(getApplicationContext());
    callbackManager = CallbackManager.Factory.create();

    setContentView(R.layout.activity_authenticate_2);

    /* Receive params */
    Intent intent = getIntent();
    mIntentExtra = intent.getExtras();
    if (mIntentExtra == null) {
      mIntentExtra = new Bundle();
    }

    // Shows or hides buttons before anything reads the views, because the prefill and restore
    // steps below write into the same layout.
    manage_mode_layout();

    loginManager = LoginManager.getInstance();
    loginManager.registerCallback(callbackManager,
        new FacebookCallback<LoginResult>() {
          private ProfileTracker mProfileTracker;
          @Override
          public void onSuccess(LoginResult loginResult) {
            // Asks Facebook to refresh the current token in the background; the flow continues
            // without waiting for it.
            AccessToken.refreshCurrentAccessTokenAsync();

            // try get the profile
            if (Profile.getCurrentProfile() == null) {
              mProfileTracker = new ProfileTracker() {
                @Override
                protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                  mProfile = currentProfile;
                  Log.d("MSTOP FB Profile new", mProfile.getName());
                  mProfileTracker.stopTracking();
                  Log.d("MSTOP Facebook", "Login success");
                  fbSuccess();
                }
              };
              mProfileTracker.startTracking();
            }
            else {
              mProfile = Profile.getCurrentProfile();
              Log.d("MSTOP FB Profile exist", mProfile.getName());
              Log.d("MSTOP Facebook", "Login success");
              fbSuccess();
            }
          }

          @Override
          public void onCancel() {
            Log.d("MSTOP Facebook", "Login cancelled");
          }

          @Override
          public void onError(FacebookException exception) {
            Log.d("MSTOP Facebook", "Login error");
            exception.printStackTrace();
          }
        });

    // A profile JSON saved by a previous successful login holds the user's email. Its email is
    // copied to the "email" entry and the profile entry is removed, so the connect form can be
    // prefilled below.
    JSONObject hash = APIHelper.parseHash(APIHelper.getData(this, "profile"));
    if (hash != null) {
      try {
        APIHelper.saveData(this, "email", hash.getString("email"));
      } catch (JSONException e) {
        e.printStackTrace();
      }

      APIHelper.deleteData(this, "profile"); // flush the profile
    }

    // Only in connection mode is the email field prefilled from the stored email.
    if (mIntentExtra != null && mIntentExtra.containsKey("authent_mode")
       && mIntentExtra.getString("authent_mode").equals(AuthMethod.CONNECTION.name()) ) {

      String email = APIHelper.getData(this, "email");
      if (email != null) {
        TextView tv = (TextView) this.findViewById(R.id.email);
        tv.setText(email);
      }
    }

    // Replays saved form values and extras after a recreation, on top of the extras read above.
    if (savedInstanceState != null) {
      onRestoreInstanceState(savedInstanceState);
      mRestored = true;
    }
  }

  /**
   * Switches between connect and subscribe controls. Without an "authent_mode" key the layout
   * keeps its XML defaults. "CONNECTION" shows the connect button and the forgotten-password link,
   * and any other value shows the subscribe button. subscribe's dialogs call this again after
   * setting the key to CONNECTION.
   */
  private void manage_mode_layout() {
    if (mIntentExtra != null && mIntentExtra.containsKey("authent_mode") ) {
      if (mIntentExtra.getString("authent_mode").equals(AuthMethod.CONNECTION.name()) ) {
        Button bc = (Button) this.findViewById(R.id.button_subscribe_auth);
        bc.setVisibility(View.GONE);

        bc = (Button) this.findViewById(R.id.button_connect_auth);
        bc.setVisibility(View.VISIBLE);

        bc = (Button) this.findViewById(R.id.login_facebook_button);
        bc.setText(R.string.facebook_connect);

        TextView tc = (TextView) this.findViewById(R.id.button_password_forgotten);
        tc.setVisibility(View.VISIBLE);
      } else {
        Button bc = (Button) this.findViewById(R.id.button_subscribe_auth);
        bc.setVisibility(View.VISIBLE);

        bc = (Button) this.findViewById(R.id.button_connect_auth);
        bc.setVisibility(View.GONE);

        bc = (Button) this.findViewById(R.id.login_facebook_button);
        bc.setText(R.string.facebook_subscribe);

        TextView tc = (TextView) this.findViewById(R.id.button_password_forgotten);
        tc.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Facebook profile from the latest successful login. fbSuccess reads it, and so does the 404
   * branch of onTaskComplete to prefill sign-up data.
   */
  Profile mProfile;

  /**
   * Does nothing when no profile arrived. Otherwise it keeps the Facebook id in the extras and in
   * stored data, then posts only that id to /sessions, so the server matches the account by
   * Facebook uid alone.
   */
  private void fbSuccess() {
    if (mProfile != null) {
      mIntentExtra.putString("facebook_uid", mProfile.getId());
      APIHelper.saveData(act.getApplicationContext(), "facebook_uid", mProfile.getId());

      String url = APIHelper.domain + "/sessions";

      APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(act);
      objAsyncTask.setMethod(APIHelper.NetworkTask.Method.POST);
      objAsyncTask.addParam("facebook_uid", mProfile.getId());
      objAsyncTask.setShowDialog(true);
      objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    Log.d("MSTOP FB", "Returned to activity, pass to callback manager");
    // Facebook login returns through this activity result. Forwarding it is what triggers the
    // callback registered in onCreate; without it, onSuccess and onError never run.
    callbackManager.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRestoreInstanceState(Bundle instanceState) {
    // Missing keys come back as null, and null is then written into the extras and views as it is.
    String email = instanceState.getString("email");
    String password = instanceState.getString("password");
    mIntentExtra.putString("email", email);
    mIntentExtra.putString("password", password);

    ((TextView) findViewById(R.id.email)).setText(email);
    ((TextView) findViewById(R.id.password)).setText(password);

    // The stored name goes through valueOf, so it must match one of the three AuthMethod
    // constants.
    if (instanceState.getString("auth_method") != null) {
      mAuth = AuthMethod.valueOf(instanceState.getString("auth_method"));
    }

    // "mode" is copied only when "state" was saved, because both travel together through
    // onSaveInstanceState.
    if (instanceState.getString("state") != null) {
      mIntentExtra.putString("state", instanceState.getString("state"));
      mIntentExtra.putString("mode", instanceState.getString("mode"));
    }
  }

  @Override
  public void onSaveInstanceState(Bundle instanceState) {
    // Keeps the typed email and password, the "state" and "mode" extras, and the auth flow by enum
    // name, so a recreated screen can resume a pending request's routing.
    String email = ((TextView) findViewById(R.id.email)).getText().toString();
    String password = ((TextView) findViewById(R.id.password)).getText().toString();
    if (email != null) instanceState.putString("email", email);
    if (password != null) instanceState.putString("password", password);
    if (mIntentExtra.getString("state") != null) instanceState.putString("state", mIntentExtra.getString("state"));
    if (mIntentExtra.getString("mode") != null) instanceState.putString("mode", mIntentExtra.getString("mode"));
    if (mAuth != null) instanceState.putString("auth_method", mAuth.name());

  }

  /**
   * Button handler for signing in with email and password. Both fields must be non-empty, and
   * unlike subscribe there is no email-format check. The server's answer is handled in
   * onTaskComplete.
   */
  public void connect(View v) {
    EditText tpassword = (EditText) findViewById(R.id.password);
    EditText temail = (EditText) findViewById(R.id.email);

    if (tpassword.getText().toString().isEmpty() || temail.getText().toString().isEmpty()) {
      Toast.makeText(this, R.string.email_and_password_needed, Toast.LENGTH_LONG).show();
    } else {

      // auth mode for redirection
      mAuth = AuthMethod.CONNECTION;

      String url = APIHelper.domain + "/sessions";

      APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(this);
      objAsyncTask.setMethod(APIHelper.NetworkTask.Method.POST);
      objAsyncTask.addParam("email", ((TextView) this.findViewById(R.id.email)).getText().toString());
      objAsyncTask.addParam("password", ((TextView) this.findViewById(R.id.password)).getText().toString());
      objAsyncTask.setShowDialog(true);
      objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

    }
  }

  /**
   * Button handler that checks whether an account exists before sending the user to sign-up. It
   * posts the same email and password to /sessions but handles the answer in its own listener, not
   * in onTaskComplete, and it does not change mAuth.
   */
  public void subscribe(View v) {
    String e = ((TextView) findViewById(R.id.email)).getText().toString();
    String p = ((TextView) findViewById(R.id.password)).getText().toString();

    // Both fields must be filled in; otherwise a red hint appears in the step description.
    if (!e.isEmpty() && !p.isEmpty()) {
      // email check
      if (!EmailValidator.getInstance().isValid(e)) {
        Toast.makeText(this, R.string.email_not_valid, Toast.LENGTH_LONG).show();
      } else {
        ((TextView) findViewById(R.id.current_step_description)).setText("");
        ((TextView) findViewById(R.id.current_step_description)).setTextColor(getResources().getColor(R.color.black));

        // To subscribe
        mIntentExtra.putString("email", ((TextView) findViewById(R.id.email)).getText().toString());
        // Put into the extras before the request so that a redirect to SubscribeActivity carries
        // the credentials.
        mIntentExtra.putString("password", ((TextView) findViewById(R.id.password)).getText().toString());

        String url = APIHelper.domain + "/sessions";

        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(this,
          new APIHelper.AsyncListener() {
            public void onTaskComplete(String result) {
              // Check
              if (result != null && !result.equals("")) {
                JSONObject hash = APIHelper.parseHash(result);
                String request_status = null;
                JSONObject json_params = null;
                try {
                  json_params = APIHelper.parseHash(hash.getString("answer"));
                  request_status = hash.getString("status");
                  // Status 201 means these credentials opened a session, so an account already
                  // exists. The dialog's OK switches the screen to connect mode instead of going
                  // on with sign-up.
                  if (Integer.parseInt(request_status) == 201) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(act);
                    builder.setTitle(R.string.account_exist)
                        .setMessage(R.string.account_exist_msg)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int id) {
                            runOnUiThread(
                                new Runnable() {
                                  @Override
                                  public void run() {
                                    // here you can update your UI
                                    mIntentExtra.putString("authent_mode", AuthMethod.CONNECTION.name());
                                    manage_mode_layout();
                                  }
                                });
                          }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int id) {
                            // do nothing
                          }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                  } else {
                    // A missing "error" or "message" key throws JSONException, which the catch
                    // below only logs.
                    String error = json_params.getString("error");
                    String message = json_params.getString("message");
                    // With no account found, the user goes on to SubscribeActivity with the email
                    // and password set in the extras above.
                    if (error.equals("NO_ACCOUNT_FOUND")) {
                      ActivityHelper.redirect(act, SubscribeActivity.class, false, mIntentExtra);
                    } else {
                      ((TextView) findViewById(R.id.current_step_description)).setText(getString(R.string.account_exist) + ", " + message);
                      ((TextView) findViewById(R.id.current_step_description)).setTextColor(getResources().getColor(R.color.Tomato));

                      // Any other error shows the server message both in red in the step
                      // description and in a dialog that offers to switch to connect mode.
                      AlertDialog.Builder builder = new AlertDialog.Builder(act);
                      builder.setTitle(R.string.account_exist)
                          .setMessage(getString(R.string.account_exist) + ", " + message)
                          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                              // User clicked OK button
                              runOnUiThread(
                                  new Runnable() {
                                    @Override
                                    public void run() {
                                      // here you can update your UI
                                      mIntentExtra.putString("authent_mode", AuthMethod.CONNECTION.name());
                                      manage_mode_layout();
                                    }
                                  });
                            }
                          })
                          .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                              // User cancelled the dialog
                            }
                          })
                          .setIcon(android.R.drawable.ic_dialog_alert)
                          .show();
                    }
                  }
                } catch (JSONException e) {
                  e.printStackTrace();
                }
              }
            }
          });
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.POST);
        objAsyncTask.addParam("email", ((TextView) findViewById(R.id.email)).getText().toString());
        objAsyncTask.addParam("password", ((TextView) findViewById(R.id.password)).getText().toString());
        objAsyncTask.setShowDialog(true);
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
      }
    } else {
      ((TextView) findViewById(R.id.current_step_description)).setText(getString(R.string.email_and_password_needed));
      ((TextView) findViewById(R.id.current_step_description)).setTextColor(getResources().getColor(R.color.Tomato));
    }
  }

  /**
   * Starts Facebook login with the public_profile and email read permissions. The result comes
   * back through onActivityResult.
   */
  public void facebook_connect(View v) {
    // auth mode for redirection
    mAuth = AuthMethod.FACEBOOK;

    Log.d("MSTOP Facebook", "Trying to log to facebook");
    loginManager.logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
  }

  /**
   * Get the email from facebook and update profile
   */
  public void updateMail() {
    // try to get mail from the facebook graph api
    if (AccessToken.getCurrentAccessToken() != null) {
      GraphRequest request = GraphRequest.newMeRequest(
          AccessToken.getCurrentAccessToken(),
          new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(
                JSONObject object,
                GraphResponse response) {
              Log.d("MSTOP FB Graph", response.toString());
              Log.d("MSTOP FB JSON", object.toString());
              // An email from the Graph API is sent to the server through APIReader.updateProfile.
              // Only after that answer is the returned "user" object stored as the profile and the
              // screen moved to MapsActivity. With no email it redirects at once.
              if (object.has("email")) {
                try {
                  mIntentExtra.putString("email", object.getString("email"));
                  Map<String, String> params = new HashMap<>();
                  params.put("email", object.getString("email"));
                  APIReader.updateProfile(AuthenticateActivity_2.this, params,
                                          new JSONAnswerThread() {
                    public void run() {
                      JSONObject profile = this.json_object;
                      try {
                        APIHelper.saveData(AuthenticateActivity_2.this,
                                           "profile", profile.getJSONObject("user").toString());
                      } catch (JSONException e) {
                        e.printStackTrace();
                      }
                      ActivityHelper.redirect(AuthenticateActivity_2.this,
                                              MapsActivity.class, true, mIntentExtra);
                    }
                  });
                } catch (JSONException e) {
                  e.printStackTrace();
                }
              } else {
                ActivityHelper.redirect(AuthenticateActivity_2.this, MapsActivity.class, true, mIntentExtra);
              }
            }
          });
      Bundle parameters = new Bundle();
      // Asks Graph for just the id and email fields.
      parameters.putString("fields", "id,email");
      request.setParameters(parameters);
      request.executeAsync();
    }
  }

  public void password_forgotten(View v) {
    ActivityHelper.redirect(this, ResetPasswordActivity.class, false, null);
  }

  /**
   * Handles /sessions answers for the connect and Facebook flows. The result is JSON whose
   * "answer" field holds a nested JSON string and whose "status" field holds the HTTP code as
   * text. If "answer" fails to parse, the status stays null and the final branch only logs it.
   */
  @Override
  public void onTaskComplete(String result) {
    JSONObject hash = APIHelper.parseHash(result);
    JSONObject json_params = null;

    String request_status = null;
    try {
      json_params = APIHelper.parseHash(hash.getString("answer"));
      request_status = hash.getString("status");
    } catch (JSONException e) {
      e.printStackTrace();
      // An empty object lets the branches below read keys and fail per key instead of on a null
      // reference.
      json_params = new JSONObject();
    }

    // On success the token, user id, whole answer as profile, and email are stored before the
    // redirect, so later screens find them.
    if (request_status != null && request_status.equals("201")) { // 201 Created
      try {
        APIHelper.saveData(this, "auth_token", json_params.getString("auth_token"));
        APIHelper.saveData(this, "user_id", json_params.getString("id"));
        Log.d("MSTOP save user_id", APIHelper.getData(this, "user_id"));
        APIHelper.saveData(this, "profile", json_params.toString());

        APIHelper.saveData(this, "email", json_params.getString("email"));

        // Every flow goes to MapsActivity except Facebook, which first tries to fill a missing
        // email.
        switch (mAuth) {
          case SUBSCRIPTION:
            ActivityHelper.redirect(this, MapsActivity.class, true, mIntentExtra);

            break;
          case CONNECTION:
            ActivityHelper.redirect(this, MapsActivity.class, true, mIntentExtra);
            break;
          case FACEBOOK:
            // check email and update if not set
            if (json_params.getString("email").isEmpty() || json_params.getString("email").equals("null")) {
              updateMail();
            } else {
              ActivityHelper.redirect(this, MapsActivity.class, true, mIntentExtra);
            }
            break;

          default:
            ActivityHelper.redirect(this, MapsActivity.class, true, mIntentExtra);
            break;
        }

      } catch (JSONException e) {
        e.printStackTrace();
      }
    } else if (request_status != null && request_status.equals("401")) { // 401 Unauthorized
      String error = null;
      try {
        error = json_params.getString("error");
      } catch (JSONException e) {
        e.printStackTrace();
      }
      String message = null;
      try {
        message = json_params.getString("message");
      } catch (JSONException e) {
        e.printStackTrace();
      }

      // Blocked account, wrong credentials and unknown account show the server message in red. Any
      // other error code, or a missing message, changes nothing on screen.
      if (error != null && message != null && (error.equals("ACCOUNT_BLOCKED") || error.equals("BAD_AUTHENT") || error.equals("NO_ACCOUNT_FOUND"))) {
        ((TextView) findViewById(R.id.current_step_description)).setText(message);
        ((TextView) findViewById(R.id.current_step_description)).setTextColor(getResources().getColor(R.color.Tomato));
      } else if (error != null && message != null && error.equals("ACCOUNT_NOT_ACTIVATED")) {
        // An account that is not activated goes to AccountValidationActivity, with the user id in
        // the extras and in storage when the answer carries one.
        String uid = null;
        try {
          uid = json_params.getString("user_id");
        } catch (JSONException e) {
          e.printStackTrace();
        }
        if (uid != null) { mIntentExtra.putString("user_id", uid); APIHelper.saveData(this, "user_id", uid); }
        ActivityHelper.redirect(this, AccountValidationActivity.class, true, mIntentExtra);
        ((TextView) findViewById(R.id.current_step_description)).setTextColor(getResources().getColor(R.color.black));
      }
    } else if (request_status != null && request_status.equals("404")) { // 404 not found
      // For Facebook, 404 means no account is linked to the Facebook uid. Profile data is fetched
      // to prefill sign-up. With no access token nothing happens.
      if (mAuth == AuthMethod.FACEBOOK) {
        if (AccessToken.getCurrentAccessToken() != null) {
          GraphRequest request = GraphRequest.newMeRequest(
              AccessToken.getCurrentAccessToken(),
              new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(
                    JSONObject object,
                    GraphResponse response) {
                  Log.d("MSTOP FB Graph", response.toString());
                  Log.d("MSTOP FB JSON", object.toString());
                  // Names and a 500x500 picture URI come from the Facebook profile kept at login,
                  // not from this Graph answer.
                  if (mProfile != null) {
                    mIntentExtra.putString("first_name", mProfile.getFirstName());
                    mIntentExtra.putString("last_name", mProfile.getLastName());
                    Uri uriPhoto = mProfile.getProfilePictureUri(500, 500);
                    if (uriPhoto != null) {
                      Log.d("MSTOP FB Uri photo", uriPhoto.toString());
                      mIntentExtra.putString("photo_uri", uriPhoto.toString());
                    }
                  }
                  try {
                    if (object.has("email"))
                      mIntentExtra.putString("email", object.getString("email"));
                  } catch (JSONException e) {
                    e.printStackTrace();
                  }
                  // "gender_female" is set only when Graph returns gender. "female" gives true,
                  // any other value such as "male" gives false, and an absent field leaves the key
                  // unset.
                  try {
                    if (object.has("gender"))
                      mIntentExtra.putBoolean("gender_female", "female".equals(object.getString("gender")));
                  } catch (JSONException e) {
                    e.printStackTrace();
                  }
                  // Goes to sign-up with whatever profile values were gathered.
                  ActivityHelper.redirect(act, SubscribeActivity.class, false, mIntentExtra);
                }
              });
          Bundle parameters = new Bundle();
          parameters.putString("fields", "id,name,email,gender,picture");
          request.setParameters(parameters);
          request.executeAsync();
        }
      } else {
        // For non-Facebook flows the server message is shown in red; a missing message key is only
        // logged.
        String message = null;
        try {
          message = json_params.getString("message");
          ((TextView) findViewById(R.id.current_step_description)).setText(message);
          ((TextView) findViewById(R.id.current_step_description)).setTextColor(getResources().getColor(R.color.Tomato));

        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

    } else {
      // Any other status, including null after a parse failure, is only logged.
      Log.d("MSTOP", "" + request_status);
    }
  }



}
