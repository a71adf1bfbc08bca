/*
 * Screen where the user types the validation token sent to them. On creation it asks the server to
 * send a token unless the stored "token_sent" flag says one was already sent. validate posts the
 * typed token, and both requests answer in onTaskComplete, which opens CarCreationActivity when
 * the answer holds a "user" object and shows a bad-token message on status 406. Both requests need
 * the stored "user_id" and are skipped without it. A hidden panel lets the user correct the phone
 * number; saving it updates the profile and then sends a new token.
 */
package com.melnevex.melnevex;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountValidationActivity extends Activity implements APIHelper.AsyncListener {
    /**
     * Extras carried on to CarCreationActivity, including the typed validation token.
     */
    private Bundle mIntentExtra;
    /**
     * True until the first 200 answer without a user, so the start-up send does not show the
     * "token sent" text.
     */
    private boolean mFirst;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_validation);

        mIntentExtra = getIntent().getExtras();

        ActivityHelper.launchCheckUpdate(this);

        mFirst = true;

        if (mIntentExtra == null) {
            // An empty bundle stands in for missing extras so later put and get calls work.
            mIntentExtra = new Bundle();
        }

        if (savedInstanceState != null) {
            // Puts the saved token text back in the field and the saved state and mode back in the
            // extras.
            onRestoreInstanceState(savedInstanceState);
        }

        // Holds "true" after send_token and is deleted on successful validation; null or "false"
        // triggers a send.
        String token_sent = APIHelper.getData(this, "token_sent");

        if (token_sent == null || token_sent.equals("false"))
            send_token(null);
        else
            mFirst = false;
    }

    /**
     * Empty click handler; a view bound to it does nothing when clicked.
     */
    public void event_catcher(View v) {
    }

    public void validate(View v) {
        String user_id = APIHelper.getData(this, "user_id");
        String token = ((TextView) findViewById(R.id.validation_token)).getText().toString();

        // The else belongs to the inner if, so when user_id is missing nothing happens at all.
        if (user_id != null)
            if (token == null || token.isEmpty()) {
                ((TextView) findViewById(R.id.current_step_description)).setText(getString(R.string.validation_token_needed));
                ((TextView) findViewById(R.id.current_step_description)).setTextColor(getResources().getColor(R.color.Tomato));
            } else {
                mIntentExtra.putString("validation_token", token);

                // With user_id "42" this is domain + "/users/42/validate"; as the URL contains
                // "/users/", a 5xx answer brings no server-error alert.
                String url = APIHelper.domain + "/users/" + user_id + "/validate";
                APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(this);
                objAsyncTask.setMethod(APIHelper.NetworkTask.Method.POST);
                objAsyncTask.addParam("token", token);
                objAsyncTask.setShowDialog(true);
                objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            }
    }

    public void send_token(View v) {
        String user_id = APIHelper.getData(this, "user_id");
        if (user_id != null) {
            // The flag is saved before the request runs, so a failed send still counts as sent on
            // the next launch.
            APIHelper.saveData(this, "token_sent", "true");

            String url = APIHelper.domain + "/users/" + user_id + "/send_token";
            APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(this);
            objAsyncTask.setMethod(APIHelper.NetworkTask.Method.GET);
            objAsyncTask.setShowDialog(true);
            objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle instanceState) {

        String validation_token = instanceState.getString("validation_token");
        ((TextView) findViewById(R.id.validation_token)).setText(validation_token);
        mIntentExtra.putString("validation_token", validation_token);

        // Mode is copied only when a state was saved.
        if (instanceState.getString("state") != null) {
            mIntentExtra.putString("state", instanceState.getString("state"));
            mIntentExtra.putString("mode", instanceState.getString("mode"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle instanceState) {
        instanceState.putString("validation_token", ((TextView) findViewById(R.id.validation_token)).getText().toString());

        // user_id is saved only when the extras held it.
        if (mIntentExtra.getString("user_id") != null) {
            instanceState.putString("user_id", mIntentExtra.getString("user_id"));
        }

        if (mIntentExtra.getString("state") != null) {
            instanceState.putString("state", mIntentExtra.getString("state"));
        }

        if (mIntentExtra.getString("mode") != null) {
            instanceState.putString("mode", mIntentExtra.getString("mode"));
        }
    }

    private void displayError() {
        ((TextView) findViewById(R.id.current_step_description)).setText(getString(R.string.bad_token));
        ((TextView) findViewById(R.id.current_step_description)).setTextColor(getResources().getColor(R.color.Tomato));
    }

    @Override
    public void onTaskComplete(String result) {

        JSONObject json;
        JSONObject base = APIHelper.parseHash(result);
        String request_status = null;
        try {

            // A missing "answer" leaves json empty and request_status null, so neither branch
            // below runs.
            json = APIHelper.parseHash(base.getString("answer"));
            request_status = base.getString("status");
        } catch (JSONException e) {
            e.printStackTrace();
            json = new JSONObject();
        }

        if (request_status != null && request_status.equals("200")) {

            JSONObject user = null;
            try {
                user = json.getJSONObject("user");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A "user" object means the token was accepted: the sent flag is cleared and the
            // screen moves on with the extras.
            if (user != null) {
                APIHelper.deleteData(this, "token_sent");
                ActivityHelper.redirect(this, CarCreationActivity.class, true, mIntentExtra);
            } else {
                // An answer without a user object comes from send_token, so after start-up it
                // tells the user a token was sent.
                if (!mFirst) {
                    ((TextView) findViewById(R.id.current_step_description)).setText(R.string.token_sent);
                    ((TextView) findViewById(R.id.current_step_description)).setTextColor(getResources().getColor(R.color.black));
                }

                mFirst = false;
            }
        } else if (request_status != null && request_status.equals("406")) {
            displayError();
        }
    }

    public void showLayoutUpdatePhone(View view) {
        LinearLayout layoutDialog = (LinearLayout) findViewById(R.id.validation_update_phone_layout);
        layoutDialog.setVisibility(View.VISIBLE);

        // Uses the cached profile when it has a phone number, otherwise fetches it and caches the
        // result.
        String data = APIHelper.getData(this, "profile");
        JSONObject user = APIHelper.parseHash(data);
        if (user != null && user.has("phone_number")) {
            EditText editTextPhone = (EditText) findViewById(R.id.validation_phone);
            SpinnerCountryCode spinnerCountryCode = (SpinnerCountryCode) findViewById(R.id.spinner_country_code);

            try {
                editTextPhone.setText(user.getString("phone_number"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // A missing or null country_iso passes null to setCountryDefault.
                if(user.has("country_iso") && !user.isNull("country_iso"))
                    spinnerCountryCode.setCountryDefault(user.getString("country_iso"));
                else
                    spinnerCountryCode.setCountryDefault(null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            APIReader.getProfile(this, new JSONAnswerThread() {
                @Override
                public void run() {
                    // json_object holds the fetched profile; null skips caching and filling.
                    JSONObject user = this.json_object;
                    if (user != null) {
                        APIHelper.saveData(AccountValidationActivity.this, "profile", user.toString());
                        if (user.has("phone_number")) {
                            EditText editTextPhone = (EditText) AccountValidationActivity.this.findViewById(R.id.validation_phone);
                            try {
                                editTextPhone.setText(user.getString("phone_number"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            SpinnerCountryCode spinnerCountryCode = (SpinnerCountryCode) AccountValidationActivity.this.findViewById(R.id.spinner_country_code);
                            if(user.has("country_iso") && !user.isNull("country_iso"))
                                spinnerCountryCode.setCountryDefault(user.getString("country_iso"));
                            else
                                spinnerCountryCode.setCountryDefault(null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    public void updatePhoneAndSendToken(View view) {
        EditText editTextPhone = (EditText) findViewById(R.id.validation_phone);

        // An empty field does nothing.
        if (!editTextPhone.getText().toString().isEmpty()) {
            String phone_number = editTextPhone.getText().toString();
            SpinnerCountryCode spinnerCountryCode = (SpinnerCountryCode) findViewById(R.id.spinner_country_code);
            // The number is formatted with the selected country's locale; an invalid result only
            // shows a toast.
            FormatHelper.PhoneNumberISO phoneNumberISO = FormatHelper.formatPhoneNumberToE164(phone_number, spinnerCountryCode.getLocaleSeleteced());
            if(!phoneNumberISO.isValid()) {
                Toast.makeText(this, R.string.err_phone_format, Toast.LENGTH_LONG).show();
            } else {
                Map<String, String> params = new HashMap<>();
                params.put("phone_number", phoneNumberISO.phone_number);
                params.put("country_iso", phoneNumberISO.country_iso);
                APIReader.updateProfile(this, params, new JSONAnswerThread() {
                    @Override
                    public void run() {
                        JSONObject profile = this.json_object;
                        if(profile != null) {
                            try {
                                // The answer's "user" object replaces the cached profile, then
                                // send_token requests a token again.
                                APIHelper.saveData(AccountValidationActivity.this, "profile", profile.getJSONObject("user").toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            AccountValidationActivity.this.send_token(null);
                        }
                    }
                });
            }
        }
    }
}
