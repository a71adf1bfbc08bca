/*
 * Lets the user change the password from a side-menu screen. update checks three fields locally,
 * then sends the old password, the new one and its confirmation through APIReader.updateProfile.
 * showMessage reports both local and server results inline. On success it also opens a dialog
 * whose OK button closes the activity shortly afterwards.
 */
package com.melnevex.melnevex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePassword extends SidemenuActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        initMenu(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Errors are shown in Tomato and success in MSTOP_green; only success opens the confirmation
     * dialog.
     */
    public void showMessage(boolean error, String msg) {
        TextView errorText = (TextView)findViewById(R.id.error_change_password);

        errorText.setText(msg);
        errorText.setTextColor((error ? getResources().getColor(R.color.Tomato) : getResources().getColor(R.color.MSTOP_green)));
        errorText.setVisibility(View.VISIBLE);

        if (!error) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.title_activity_change_password)
                    .setMessage(msg)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // we delay to the killing of ourselves a bit to make sure the msgBox would be closed before (it doesn't wait for us anymore)
                            final java.util.Timer timer = new java.util.Timer();
                            // A single-run java.util.Timer; cancel() after finish() stops the
                            // timer's background thread so it does not linger.
                            timer.schedule(
                                    new java.util.TimerTask() {
                                        @Override
                                        public void run() {
                                            finish();
                                            timer.cancel();
                                        }
                                    },
                                    200 // one fifth of a second
                            );
                        }
                    })
                    .show();
        }
    }

    public void update(View v) {
        EditText password_last = (EditText)findViewById(R.id.password_last);
        EditText password_new_1 = (EditText)findViewById(R.id.password_new_1);
        EditText password_new_2 = (EditText)findViewById(R.id.password_new_2);

        ((TextView)findViewById(R.id.error_change_password)).setVisibility(View.GONE);

        // hide the keyboard
        View view = this.getCurrentFocus();
        // getCurrentFocus returns null when no view has focus, and then there is no keyboard to
        // hide.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Checks run in order: all fields filled, new password differs from the old one,
        // confirmation matches. Example: old "abc" and new "abc" stop at the second check with
        // error_password_last_equals.
        if (!password_last.getText().toString().isEmpty() && !password_new_1.getText().toString().isEmpty() && !password_new_2.getText().toString().isEmpty()) {
            if (password_last.getText().toString().compareTo(password_new_1.getText().toString()) != 0) {
                if (password_new_1.getText().toString().compareTo(password_new_2.getText().toString()) == 0) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("old_password", password_last.getText().toString());
                    params.put("password", password_new_1.getText().toString());
                    params.put("password_confirmation", password_new_2.getText().toString());

                    // The callback does nothing for a null answer. Otherwise it moves the UI work
                    // onto the main thread with runOnUiThread.
                    APIReader.updateProfile(this, params, new JSONAnswerThread() {
                        @Override
                        public void run() {
                            final JSONObject answer = json_object;

                            if(answer != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        JSONArray errors = new JSONArray();

                                        try {
                                            // A missing "errors" key keeps the empty array, which
                                            // is treated as success. Only the first server error
                                            // is shown.
                                            errors = answer.getJSONArray("errors");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        try {
                                            if(errors.length() > 0) {
                                                showMessage(true, errors.getString(0));
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        if(errors.length() == 0) {
                                            showMessage(false, getString(R.string.change_accepted));
                                        }
                                    }
                                });
                            }
                        }
                    });
                } else  {
                    showMessage(true, getString(R.string.error_password_new_equals));
                }
            } else {
                showMessage(true, getString(R.string.error_password_last_equals));
            }
        } else {
            showMessage(true, getString(R.string.error_empty_password));
        }
    }
}
