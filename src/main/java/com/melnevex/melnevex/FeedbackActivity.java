/*
 * Shows a feedback form with three free-text fields, a discovery spinner and a yes/no contact
 * choice, and posts the answers to the server's feedbacks endpoint. Field values are written to
 * the saved instance state and put back into the views when the activity is recreated.
 * mIntentExtra mirrors the current answers. Once the request completes, onTaskComplete sends the
 * user to MapsActivity, passing along whether this instance was rebuilt from saved state.
 */
package com.melnevex.melnevex;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends SidemenuActivity implements APIHelper.AsyncListener {

    private Bundle mIntentExtra;
    /**
     * Stays false on a first launch and is forwarded to ActivityHelper.redirect once the request
     * completes.
     */
    private boolean mRestored;// to know if the activity has been restored because of a killing of the os or is just a simple transition

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback);

        initMenu(this);

        mIntentExtra = getIntent().getExtras();
        // Intents started without extras give null here; the empty bundle lets the later putString
        // and putBoolean calls run without a null check.
        if (mIntentExtra == null) {
            mIntentExtra = new Bundle();
        }

        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
            mRestored = true;
        }
    }

    public void onRestoreInstanceState(Bundle instanceState) {
        // The keys must match those written in onSaveInstanceState; a missing string key gives
        // null and a missing boolean gives false.
        String bug = instanceState.getString("bug");
        String improvements = instanceState.getString("improvements");
        String liked = instanceState.getString("liked");
        boolean contact_yes = instanceState.getBoolean("contact_yes");
        boolean contact_no = instanceState.getBoolean("contact_no");

        // A null value leaves the view's current text untouched.
        if (bug != null)
            ((TextView)findViewById(R.id.bug_content)).setText(bug);

        if (improvements != null)
            ((TextView)findViewById(R.id.improvements_content)).setText(improvements);

        if (liked != null)
            ((TextView)findViewById(R.id.liked_content)).setText(liked);

        ((RadioButton)findViewById(R.id.contact_yes)).setChecked(contact_yes);

        ((RadioButton)findViewById(R.id.contact_no)).setChecked(contact_no);

        // Null strings are copied as they are, so mIntentExtra can hold null for a field absent
        // from the saved state.
        mIntentExtra.putString("bug", bug);
        mIntentExtra.putString("improvements", improvements);
        mIntentExtra.putString("liked", liked);
        mIntentExtra.putBoolean("contact_yes", contact_yes);
        mIntentExtra.putBoolean("contact_no", contact_no);
    }

    public void onSaveInstanceState(Bundle instanceState) {
        // The discovery spinner is not written here, so only the three texts and the two radio
        // states come back in onRestoreInstanceState.
        instanceState.putString("bug", ((TextView)findViewById(R.id.bug_content)).getText().toString());
        instanceState.putString("improvements", ((TextView)findViewById(R.id.improvements_content)).getText().toString());
        instanceState.putString("liked", ((TextView)findViewById(R.id.liked_content)).getText().toString());
        instanceState.putBoolean("contact_yes", ((RadioButton)findViewById(R.id.contact_yes)).isChecked());
        instanceState.putBoolean("contact_no", ((RadioButton)findViewById(R.id.contact_no)).isChecked());
    }

    public void send(View v){
        String url = APIHelper.domain + "/feedbacks";
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(this);

        String bug = ((TextView)findViewById(R.id.bug_content)).getText().toString();
        String improvements = ((TextView)findViewById(R.id.improvements_content)).getText().toString();
        String liked = ((TextView)findViewById(R.id.liked_content)).getText().toString();
        String discovery = ((Spinner)findViewById(R.id.discovery_content)).getSelectedItem().toString();
        boolean contact_yes = ((RadioButton)findViewById(R.id.contact_yes)).isChecked();
        boolean contact_no = ((RadioButton)findViewById(R.id.contact_no)).isChecked();

        // The answers are stored in mIntentExtra before validation, so a rejected attempt still
        // updates it.
        mIntentExtra.putString("bug", bug);
        mIntentExtra.putString("improvements", improvements);
        mIntentExtra.putString("liked", liked);
        mIntentExtra.putString("discovery", discovery);
        mIntentExtra.putBoolean("contact_yes", contact_yes);
        mIntentExtra.putBoolean("contact_no", contact_no);

        // At least one of liked or improvements must be non-empty; for example a bug text alone
        // with the other two blank shows the error subtitle in red and sends nothing.
        if (liked.equals("") && improvements.equals("")) {
            ((TextView)findViewById(R.id.sub_title)).setText(getString(R.string.feedback_error));
            ((TextView)findViewById(R.id.sub_title)).setTextColor(getResources().getColor(R.color.Tomato));
        }
        else {

            objAsyncTask.setMethod(APIHelper.NetworkTask.Method.POST);
            objAsyncTask.addParam("bug", bug);
            objAsyncTask.addParam("improvements", improvements);
            objAsyncTask.addParam("liked", liked);
            objAsyncTask.addParam("discovery", discovery);
            // The contact parameter is sent only when yes is checked; otherwise the key is absent
            // rather than false.
            if (contact_yes) {
                objAsyncTask.addParam("contact", "true");
            }

            objAsyncTask.setShowDialog(true);
            // Running on the thread pool executor lets this request run alongside other AsyncTasks
            // instead of queuing behind them on the default serial executor.
            objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
    }

    @Override
    public void onTaskComplete(String result){

        // Whatever the body contains, the user is redirected; a missing answer key only prints the
        // JSONException.
        JSONObject object = APIHelper.parseHash(result);
        JSONObject hash = new JSONObject();
        try {
            hash = APIHelper.parseHash(object.getString("answer"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ActivityHelper.redirect(this, MapsActivity.class, mRestored, null);
    }
}
