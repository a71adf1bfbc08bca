/*
 * First authentication screen. It keeps the extras it was started with, carries their state and
 * mode across recreation, and checks for an app update on creation. It then forwards to
 * AuthenticateActivity_2 with authent_mode set to connection or subscription.
 */
package com.melnevex.melnevex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class AuthenticateActivity extends Activity {
    private Bundle mIntentExtra;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authenticate);

        mIntentExtra = getIntent().getExtras();
        if (mIntentExtra == null)
            mIntentExtra = new Bundle();
        if (savedInstanceState != null) {
            // Called directly so mIntentExtra holds the saved values by the end of onCreate. The
            // platform calls it again after onStart, which only rewrites the same keys.
            onRestoreInstanceState(savedInstanceState);
        }
        ActivityHelper.launchCheckUpdate(AuthenticateActivity.this);
    }

    public void event_catcher(View v) {

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // mode is copied only when state was saved.
        if (savedInstanceState.getString("state") != null) {
            mIntentExtra.putString("state", savedInstanceState.getString("state"));
            mIntentExtra.putString("mode", savedInstanceState.getString("mode"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mIntentExtra.getString("state") != null) {
            outState.putString("state", mIntentExtra.getString("state"));
        }
        if (mIntentExtra.getString("mode") != null) {
            outState.putString("mode", mIntentExtra.getString("mode"));
        }
    }

    public void connect(View view) {
        mIntentExtra.putString("authent_mode", AuthenticateActivity_2.AuthMethod.CONNECTION.name());
        // close is true, so this screen is finished and dropped from the back stack.
        ActivityHelper.redirect(this, AuthenticateActivity_2.class, true, mIntentExtra);
    }

    public void subscribe(View view) {
        mIntentExtra.putString("authent_mode", AuthenticateActivity_2.AuthMethod.SUBSCRIPTION.name());
        ActivityHelper.redirect(this, AuthenticateActivity_2.class, true, mIntentExtra);
    }
}
