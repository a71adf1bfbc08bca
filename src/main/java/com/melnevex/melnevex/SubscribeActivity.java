/*
 * Collects the sign-up details for a new user account and posts them to the server's users
 * endpoint. Fields can be pre-filled from the launching intent's extras or from a Facebook Graph
 * lookup. mIntentExtra is the shared store: it starts as the intent extras, then takes in restored
 * state, the Facebook email and the checked form values, and is finally passed on to
 * AccountValidationActivity. Facebook login results reach the registered callback through
 * onActivityResult, and a successful login fetches the email. subscribe starts the POST, and the
 * server's answer comes back in onTaskComplete, which stores credentials, may upload a photo, and
 * then calls redirect.
 */
package com.melnevex.melnevex;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing APIHelper.AsyncListener is what lets the NetworkTask created in subscribe report
 * the server answer to onTaskComplete.
 */
public class SubscribeActivity extends Activity implements APIHelper.AsyncListener {
    /**
     * Set by the profile tracker when a login succeeds before the SDK has a current profile.
     */
    private Profile mProfile;
    private CallbackManager callbackManager;
    private LoginManager loginManager;
    /**
     * Working copy of form values and flow flags; it is never null after onCreate, because missing
     * intent extras are replaced with an empty Bundle.
     */
    private Bundle mIntentExtra;
    private AuthMethod mAuth;
    private boolean mRestored;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);
        // Falling back to an empty Bundle lets every later getString and containsKey call run
        // without null checks.
        mIntentExtra = getIntent().getExtras();
        if(mIntentExtra == null) {
            mIntentExtra = new Bundle();
        }

        // Restoring here, before the gender listener is attached, reloads the views and
        // mIntentExtra from the saved bundle.
        if(savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
            mRestored = true;
        }

        // Show the "women only" choice unless male is selected
        RadioGroup gender_radio_group = (RadioGroup) findViewById(R.id.gender_radio_group);

        // Hides the women-only question whenever the male button is checked and shows it
        // otherwise, including when neither button is checked.
        gender_radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged (RadioGroup group, int checkedId) {
                if(((RadioButton)findViewById(R.id.gender_male)).isChecked()) {
                    findViewById(R.id.women_only).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.women_only).setVisibility(View.VISIBLE);
                }
            }
        });
        // The listener only reacts to later changes, so the visibility for a male choice that is
        // already checked (for example after restoring) is applied once here.
        if(((RadioButton)findViewById(R.id.gender_male)).isChecked()) {
            findViewById(R.id.women_only).setVisibility(View.GONE);
        }


        // The form is filled from the intent extras only on a fresh start; after recreation the
        // views already hold the restored values, which this call would overwrite.
        if(savedInstanceState == null) {
            initViaFacebookOrNot();
        }


        // Facebook init
        FacebookSdk.sdkInitialize(getApplicationContext());
        // The callback manager must exist before facebook_getMail can be used, because
        // onActivityResult forwards login results to it.
        callbackManager = CallbackManager.Factory.create();
        loginManager = LoginManager.getInstance();
        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            private ProfileTracker mProfileTracker;

            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken.refreshCurrentAccessTokenAsync();
                // If the SDK has not loaded a profile yet, a tracker waits for the first profile
                // change, stores it and stops tracking so it fires only once, then continues with
                // fbSuccess. Otherwise fbSuccess runs at once.
                if(Profile.getCurrentProfile() == null) {
                    mProfileTracker = new ProfileTracker() {
                        @Override
                        protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                            mProfile = currentProfile;
                            mProfileTracker.stopTracking();
                            Log.d("MSTOP Facebook", "Login success");
                            fbSuccess();
                        }
                    };
                    mProfileTracker.startTracking();
                } else {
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

    }

    /**
     * Fills email, names and gender from the launching extras. The Facebook email button is hidden
     * only when an email key is present. Missing keys give empty text and a female flag of false,
     * so male ends up checked by default.
     */
    public void initViaFacebookOrNot() {
        if(mIntentExtra.containsKey("email")) {
            ((Button)findViewById(R.id.sub_get_mail_facebook_button)).setVisibility(View.GONE);
        } else {
            ((Button)findViewById(R.id.sub_get_mail_facebook_button)).setVisibility(View.VISIBLE);
        }

        ((EditText)findViewById(R.id.subscribe_email)).setText(mIntentExtra.getString("email", ""));
        ((TextView)findViewById(R.id.first_name)).setText(mIntentExtra.getString("first_name", ""));
        ((TextView)findViewById(R.id.last_name)).setText(mIntentExtra.getString("last_name", ""));
        ((RadioButton)findViewById(R.id.gender_male)).setChecked(!mIntentExtra.getBoolean("gender_female", false));
        ((RadioButton)findViewById(R.id.gender_female)).setChecked(mIntentExtra.getBoolean("gender_female", false));
    }

    /**
     * Refreshes the email field and the Facebook button the same way initViaFacebookOrNot does,
     * but leaves the other fields untouched. It is called on the UI thread after the Graph request
     * has added an email.
     */
    public void updateEmail() {
        if(mIntentExtra.containsKey("email")) {
            ((Button)findViewById(R.id.sub_get_mail_facebook_button)).setVisibility(View.GONE);
        } else {
            ((Button)findViewById(R.id.sub_get_mail_facebook_button)).setVisibility(View.VISIBLE);
        }

        ((EditText)findViewById(R.id.subscribe_email)).setText(mIntentExtra.getString("email", ""));
    }

    /**
     * Does nothing without a current access token. Otherwise it asks the Graph API for the user's
     * id and email only. When the reply contains an email, it is written to mIntentExtra and the
     * field is refreshed through runOnUiThread.
     */
    private void fbSuccess() {
        if(AccessToken.getCurrentAccessToken() != null) {
            GraphRequest request = GraphRequest.newMeRequest(
                    AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            Log.d("MSTOP FB JSON", object.toString());
                            try {
                                if(object.has("email")) {
                                    mIntentExtra.putString("email", object.getString("email"));
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateEmail();
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,email");
            request.setParameters(parameters);
            request.executeAsync();
        }
    }

    /**
     * Click handler that starts a Facebook login asking for the public profile and email. The
     * outcome comes back through onActivityResult to the callback registered in onCreate.
     */
    public void facebook_getMail(View v) {
        loginManager.logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("MSTOP FB", "Returned to activity, pass to callback manager");
        // Without this forwarding, the FacebookCallback registered in onCreate would never receive
        // the login result.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Mirrors onSaveInstanceState: each saved field goes back into its view and into mIntentExtra.
     * Email and password default to an empty string and are only put into mIntentExtra, not into
     * the email field. Absent name, phone or code keys give null.
     */
    @Override
    public void onRestoreInstanceState(Bundle instanceState) {
        String email = instanceState.getString("email", "");
        String password = instanceState.getString("password", "");
        String first_name = instanceState.getString("first_name");
        String last_name = instanceState.getString("last_name");
        String phone_number = instanceState.getString("phone_number");
        boolean gender_male = instanceState.getBoolean("gender_male");
        boolean gender_female = instanceState.getBoolean("gender_female");
        boolean accepts_detours_yes = instanceState.getBoolean("accepts_detours_yes");
        boolean accepts_detours_no = instanceState.getBoolean("accepts_detours_no");
        boolean women_only_yes = instanceState.getBoolean("women_only_yes");
        boolean women_only_no = instanceState.getBoolean("women_only_no");
        String community_code = instanceState.getString("community_code");
        String photo_uri = null;

        // photo_uri is copied only when it was saved, so an absent key stays absent for the
        // containsKey check in onTaskComplete.
        if(instanceState.containsKey("photo_uri")) {
            photo_uri = instanceState.getString("photo_uri");
        }

        ((TextView)findViewById(R.id.first_name)).setText(first_name);
        ((TextView)findViewById(R.id.last_name)).setText(last_name);
        ((TextView)findViewById(R.id.phone_number)).setText(phone_number);
        ((RadioButton)findViewById(R.id.gender_male)).setChecked(gender_male);
        ((RadioButton)findViewById(R.id.gender_female)).setChecked(gender_female);
        ((RadioButton)findViewById(R.id.accepts_detours_yes)).setChecked(accepts_detours_yes);
        ((RadioButton)findViewById(R.id.accepts_detours_no)).setChecked(accepts_detours_no);
        ((RadioButton)findViewById(R.id.women_only_yes)).setChecked(women_only_yes);
        ((RadioButton)findViewById(R.id.women_only_no)).setChecked(women_only_no);
        ((TextView)findViewById(R.id.subscribe_community_code)).setText(community_code);

        mIntentExtra.putString("email", email);
        mIntentExtra.putString("password", password);

        mIntentExtra.putString("first_name", first_name);
        mIntentExtra.putString("last_name", last_name);
        mIntentExtra.putString("phone_number", phone_number);
        mIntentExtra.putBoolean("gender_male", gender_male);
        mIntentExtra.putBoolean("gender_female", gender_female);
        mIntentExtra.putBoolean("accepts_detours_yes", accepts_detours_yes);
        mIntentExtra.putBoolean("accepts_detours_no", accepts_detours_no);
        mIntentExtra.putBoolean("women_only_yes", women_only_yes);
        mIntentExtra.putBoolean("women_only_no", women_only_no);
        mIntentExtra.putString("community_code", community_code);

        if(photo_uri != null) {
            mIntentExtra.putString("photo_uri", photo_uri);
        }

        // state and mode are carried over only when a state value was saved.
        if(instanceState.getString("state") != null) {
            mIntentExtra.putString("state", instanceState.getString("state"));
            mIntentExtra.putString("mode", instanceState.getString("mode"));
        }

    }

    /**
     * Email and password are taken from mIntentExtra. Names, phone, the six radio buttons and the
     * community code are read directly from the views. photo_uri, state and mode are written only
     * when present, so restoring keeps them absent.
     */
    @Override
    public void onSaveInstanceState(Bundle instanceState) {

        instanceState.putString("email", mIntentExtra.getString("email", ""));
        instanceState.putString("password", mIntentExtra.getString("password"));
        instanceState.putString("first_name", ((TextView)findViewById(R.id.first_name)).getText().toString());
        instanceState.putString("last_name", ((TextView)findViewById(R.id.last_name)).getText().toString());
        instanceState.putString("phone_number", ((TextView)findViewById(R.id.phone_number)).getText().toString());
        instanceState.putBoolean("gender_male", ((RadioButton)findViewById(R.id.gender_male)).isChecked());
        instanceState.putBoolean("gender_female", ((RadioButton)findViewById(R.id.gender_female)).isChecked());
        instanceState.putBoolean("accepts_detours_yes", ((RadioButton)findViewById(R.id.accepts_detours_yes)).isChecked());
        instanceState.putBoolean("accepts_detours_no", ((RadioButton)findViewById(R.id.accepts_detours_no)).isChecked());
        instanceState.putBoolean("women_only_yes", ((RadioButton)findViewById(R.id.women_only_yes)).isChecked());
        instanceState.putBoolean("women_only_no", ((RadioButton)findViewById(R.id.women_only_no)).isChecked());
        instanceState.putString("community_code", ((TextView)findViewById(R.id.subscribe_community_code)).getText().toString());

        if(mIntentExtra.containsKey("photo_uri"))
            instanceState.putString("photo_uri", mIntentExtra.getString("photo_uri"));
        if(mIntentExtra.getString("state") != null)
            instanceState.putString("state", mIntentExtra.getString("state"));
        if(mIntentExtra.getString("mode") != null)
            instanceState.putString("mode", mIntentExtra.getString("mode"));

    }

    /**
     * Asks the server to check the given email address. When the answer callback runs, subscribe
     * is called again with force set, which skips this check the second time.
     */
    public void check_validate_mail(String validationMail) {
        APIReader.APICheckValidateMail.check_validate_mail(this, validationMail, new JSONAnswerThread() {
            @Override
            public void run() {
                subscribe(null, true);
            }
        });
    }

    /**
     * Button entry point; it always runs an unforced subscription.
     */
    public void subscribe(View v) {
        subscribe(v, false);
    }
    /**
     * Checks the form, copies it into mIntentExtra and the local profile, then posts it to domain
     * + "/users". force is true only when coming back from check_validate_mail, which stops that
     * community code from sending the flow back into the email check.
     */
    public void subscribe(View v,boolean force) {
        // Save data to user
        mAuth = AuthMethod.SUBSCRIPTION;
        String url = APIHelper.domain+"/users";
        String first_name = ((TextView)findViewById(R.id.first_name)).getText().toString();
        String last_name = ((TextView)findViewById(R.id.last_name)).getText().toString();
        SpinnerCountryCode country_code = (SpinnerCountryCode)findViewById(R.id.spinner_country_code);
        String phone_number = ((TextView)findViewById(R.id.phone_number)).getText().toString();

        boolean gender_male = ((RadioButton)findViewById(R.id.gender_male)).isChecked();
        boolean gender_female = ((RadioButton)findViewById(R.id.gender_female)).isChecked();
        boolean accepts_detours_yes = ((RadioButton)findViewById(R.id.accepts_detours_yes)).isChecked();
        boolean accepts_detours_no = ((RadioButton)findViewById(R.id.accepts_detours_no)).isChecked();
        boolean women_only_yes = ((RadioButton)findViewById(R.id.women_only_yes)).isChecked();
        boolean women_only_no = ((RadioButton)findViewById(R.id.women_only_no)).isChecked();

        String community_code = ((TextView)findViewById(R.id.subscribe_community_code)).getText().toString();

        // Empty names or an empty phone number show a red prompt in the step description, and
        // nothing is sent.
        if(first_name.isEmpty() || last_name.isEmpty() || phone_number.isEmpty()) {
            ((TextView)findViewById(R.id.current_step_description)).setText(getString(R.string.profil_information_needed));
            ((TextView)findViewById(R.id.current_step_description)).setTextColor(getResources().getColor(R.color.Tomato));
        } else {
            // Clean telephone number
            FormatHelper.PhoneNumberISO phone = FormatHelper.formatPhoneNumberToE164(phone_number, country_code.getLocaleSeleteced());
            // The number is parsed against the country picked in the spinner. An invalid number
            // only shows a toast and sends nothing.
            if(!phone.isValid()) {
                Toast.makeText(this, R.string.err_phone_format, Toast.LENGTH_LONG).show();
            } else {

                // These copies travel to AccountValidationActivity through redirect. The raw phone
                // text is kept here, while the request sends the formatted number.
                mIntentExtra.putString("email", ((EditText)findViewById(R.id.subscribe_email)).getText().toString());
                mIntentExtra.putString("first_name", first_name);
                mIntentExtra.putString("last_name", last_name);
                mIntentExtra.putString("phone_number", phone_number);
                mIntentExtra.putString("country_iso", phone.country_iso);
                mIntentExtra.putBoolean("gender_male", gender_male);
                mIntentExtra.putBoolean("gender_female", gender_female);
                mIntentExtra.putBoolean("accepts_detours_yes", accepts_detours_yes);
                mIntentExtra.putBoolean("accepts_detours_no", accepts_detours_no);
                mIntentExtra.putBoolean("women_only_yes", women_only_yes);
                mIntentExtra.putBoolean("women_only_no", women_only_no);
                mIntentExtra.putString("community_code", community_code);

                JSONObject obj = new JSONObject();
                try {
                    obj.put("email", mIntentExtra.getString("email", ""));
                    obj.put("first_name", first_name);
                    obj.put("last_name", last_name);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A local profile with the email and names is saved before the server answers;
                // onTaskComplete replaces it with the server's user object.
                APIHelper.saveData(this, "profile", obj.toString());

                // Send the subscription request
                APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(this);
                objAsyncTask.setMethod(APIHelper.NetworkTask.Method.POST);
                // An account linked to Facebook sends the stored facebook_uid in place of a
                // password.
                if(APIHelper.getData(this, "facebook_uid") != null) {
                    objAsyncTask.addParam("facebook_uid", APIHelper.getData(this, "facebook_uid"));
                } else {
                    objAsyncTask.addParam("password", mIntentExtra.getString("password"));
                }
                objAsyncTask.addParam("email", mIntentExtra.getString("email", ""));
                objAsyncTask.addParam("first_name", first_name);
                objAsyncTask.addParam("last_name", last_name);
                objAsyncTask.addParam("phone_number", phone.phone_number);
                objAsyncTask.addParam("country_iso", phone.country_iso);
                // Gender is "1" only when male is checked, otherwise "2". Detours and women-only
                // are sent as "false" only when their "no" button is checked, so with no answer
                // picked both go out as "true".
                objAsyncTask.addParam("gender", gender_male ? "1" : "2");
                objAsyncTask.addParam("accepts_detours", accepts_detours_no ? "false" : "true");
                objAsyncTask.addParam("women_only", women_only_no ? "false" : "true");
                // A community code is sent only when non-empty. For this specific code, an
                // unforced run goes to the email check and returns before any request is built,
                // with the form already saved in mIntentExtra.
                if(!community_code.isEmpty()) {
                    if(!force && "gensdeconfiance".equals(community_code)) {
                        // for gens de confiance, check the email first
                        check_validate_mail(mIntentExtra.getString("email", ""));
                        return;
                    }
                    objAsyncTask.addParam("community_code", community_code);
                }

                objAsyncTask.addParam("package_name", "com.melnevex.melnevex");

                objAsyncTask.setShowDialog(true);
                // The thread pool executor lets this task run alongside other AsyncTasks instead
                // of queuing on the default serial executor.
                objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { url });
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Forgetting the stored Facebook uid and logging out means a later subscription sends a
        // password instead of the uid.
        APIHelper.deleteData(this, "facebook_uid");
        FacebookSdk.sdkInitialize(getApplicationContext());
        LoginManager mLoginManager = LoginManager.getInstance();
        if(mLoginManager != null) {
            mLoginManager.logOut();
        }
    }

    public void go_back(View v) {
        onBackPressed();
    }

    /**
     * result wraps an HTTP status and the raw answer string. A status of 400 or more shows the
     * server's errors joined with commas. Otherwise the user id, auth token and server profile are
     * saved. A missing key raises a JSONException, which is only printed, and then no redirect
     * happens.
     */
    @Override
    public void onTaskComplete(String result) {
        JSONObject base = APIHelper.parseHash(result);

        try {
            int status = base.getInt("status");
            JSONObject json = APIHelper.parseHash(base.getString("answer"));
            if(status >= 400) {
                Toast.makeText(this, json.getJSONArray("errors").join(", "), Toast.LENGTH_LONG).show();
            } else {
                APIHelper.saveData(this, "user_id", json.getString("user_id"));
                APIHelper.saveData(this, "auth_token", json.getString("auth_token"));
                APIHelper.saveData(this, "profile", json.getJSONObject("user").toString());
                mIntentExtra.putString("user_id", json.getString("user_id"));

                final Bundle f_bundle;

                // The community block is optional. If the answer has no community object, the
                // exception is caught, the bundle stays empty, and redirect skips the welcome
                // pop-in.
                Bundle bundle = new Bundle();
                try {
                    JSONObject community = json.getJSONObject("community");
                    bundle.putString("community_name", community.getString("name"));
                    bundle.putBoolean("welcome_in_community", true);
                    if(community.has("photo")) {
                        bundle.putString("community_photo", community.getString("photo"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A final copy is needed so the anonymous photo callbacks below can capture the
                // bundle.
                f_bundle = bundle;

                // When a photo was chosen, the image is loaded and uploaded first. The returned
                // asset is saved as user_photo and sent in a profile update, and redirect runs
                // only after that update's callback.
                if(mIntentExtra.containsKey("photo_uri")) {
                    PhotoManager.LoadImage loadImage = new PhotoManager.LoadImage(this, new PhotoManager.AsyncListener() {
                        @Override
                        public void onTaskComplete(String result) {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("asset", result);

                            APIHelper.saveData(SubscribeActivity.this, "user_photo", result);

                            APIReader.updateProfile(SubscribeActivity.this, params, new JSONAnswerThread() {
                                @Override
                                public void run() {
                                    JSONObject profile = json_object;
                                    try {
                                        APIHelper.saveData(SubscribeActivity.this, "profile", profile.getJSONObject("user").toString());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    redirect(f_bundle);
                                }
                            });
                        }
                    });
                    loadImage.setShowDialog(true);
                    loadImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { mIntentExtra.getString("photo_uri") });
                } else {
                    redirect(bundle);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * With the welcome flag set, shows a pop-in with the community name put into the welcome
     * sentence and, if present, the community photo decoded from its string. Navigation then waits
     * for the OK button. Without the flag it redirects at once. Both paths pass mIntentExtra to
     * AccountValidationActivity.
     */
    public void redirect(Bundle bundle) {
        if(bundle.getBoolean("welcome_in_community", false)) {
            ActivityHelper.display_popin(this, R.layout.popin_welcome_community, null);
            String community_name = bundle.getString("community_name");
            String sentence = String.format(getString(R.string.popin_welcome_in_community), community_name);
            ((TextView)findViewById(R.id.text_welcome_in_community)).setText(sentence);
            if(bundle.containsKey("community_photo")) {
                ImageView iv = ((ImageView) findViewById(R.id.popin_welcome_community_photo));
                iv.setImageBitmap(ImageHelper.stringToBitmap(bundle.getString("community_photo")));
                iv.setVisibility(View.VISIBLE);
            }
            Button ok = (Button)findViewById(R.id.validate_welcome_community);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityHelper.redirect(SubscribeActivity.this, AccountValidationActivity.class, true, mIntentExtra);
                }
            });
        } else {
            ActivityHelper.redirect(this, AccountValidationActivity.class, true, mIntentExtra);
        }
    }

    /**
     * Only SUBSCRIPTION is assigned in this activity.
     */
    enum AuthMethod {
        SUBSCRIPTION,
        CONNECTION,
        FACEBOOK
    }
}
