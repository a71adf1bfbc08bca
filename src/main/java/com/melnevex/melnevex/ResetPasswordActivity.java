/*
 * Asks for a phone number and an email, converts the phone to E.164 using the country chosen in
 * SpinnerCountryCode and calls APIReader.reset_password. The answer arrives in a JSONAnswerThread,
 * and every view change it causes is posted with runOnUiThread. back leaves for
 * AuthenticateActivity_2 in CONNECTION mode.
 */
package com.melnevex.melnevex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;

public class ResetPasswordActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

    }

    public void send(final View v){
        EditText tvPhone = ((EditText)findViewById(R.id.phone));
        EditText tvEmail = ((EditText)findViewById(R.id.email));


        // Both fields must hold text; otherwise the method returns without any message.
        if (!tvPhone.getText().toString().isEmpty() && !tvEmail.getText().toString().isEmpty()) {

            String phone_number = tvPhone.getText().toString();
            SpinnerCountryCode spinnerCountryCode = (SpinnerCountryCode)findViewById(R.id.spinner_country_code);
            String email = tvEmail.getText().toString();
            // The blank first spinner entry gives a null locale, so the country then depends on
            // how FormatHelper handles null.
            final FormatHelper.PhoneNumberISO phoneNumberISO = FormatHelper.formatPhoneNumberToE164(phone_number, spinnerCountryCode.getLocaleSeleteced());
            if (!phoneNumberISO.isValid()){
                // Returning before the button is hidden lets the user correct the number and send
                // again.
                Toast.makeText(this, R.string.err_phone_format, Toast.LENGTH_LONG).show();
                return;
            }
            // The button is hidden to stop a second submit. It is shown again only when the answer
            // cannot be read.
            v.setVisibility(View.GONE);
            APIReader.reset_password(this,email,phoneNumberISO.phone_number,phoneNumberISO.country_iso, new JSONAnswerThread() {
                @Override
                public void run() {
                    try {
                        // Only a result of "OK" leads back. Any other result leaves the user here
                        // with the button hidden; a missing key shows the button again.
                        if (json_object.getString("result").equals("OK")){
                            ResetPasswordActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // back does not read its View argument, so null is passed.
                                    ResetPasswordActivity.this.back(null);
                                }
                            });

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ResetPasswordActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                v.setVisibility(View.VISIBLE);
                                // The error is shown after the button comes back, so the user can
                                // retry.
                                APIHelper.error500(ResetPasswordActivity.this);
                            }
                        });
                    }

                }
            });
        }
    }
    public void back(View v)
    {
        Bundle mIntentExtra = new Bundle();
        // The mode travels as the enum constant's name under the key authent_mode.
        mIntentExtra.putString("authent_mode", AuthenticateActivity_2.AuthMethod.CONNECTION.name());
        ActivityHelper.redirect(this, AuthenticateActivity_2.class, true, mIntentExtra);
    }

}
