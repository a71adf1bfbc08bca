/*
 * Collects a car's color, model, registration plate and passenger count from a form, then either
 * creates a car by POSTing to the driver cars endpoint or updates an existing one through
 * APIReader. In both cases it stores the returned car under the "car" key and redirects to
 * MapsActivity. mIntentExtra is the shared state: it starts as the launch extras, takes the form
 * values before each request or save, and is forwarded on redirect or skip. With the
 * "prepare_driver_nav" extra, the skip controls are hidden and the form is prefilled from the
 * stored car, whose id turns saving into an update.
 */
package com.melnevex.melnevex;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CarCreationActivity  extends Activity implements APIHelper.AsyncListener {
    /**
     * Extras forwarded to MapsActivity; onCreate replaces a null value with an empty Bundle, so
     * the other methods can read and write it without null checks.
     */
    private Bundle mIntentExtra;
    private boolean mRestored;
    /**
     * Only refreshCar sets this, from the stored car's "id"; car_create_button reads it to choose
     * between update and create.
     */
    private int id_car = -1; // -1 while no existing car is known

    /**
     * Upper bound on passenger places; a larger count blocks both requests and shows the
     * car_max_passenger text formatted with this value.
     */
    public static final int MAX_PASSENGER = 6;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRestored = false;

        mIntentExtra = getIntent().getExtras();

        if(mIntentExtra == null) {
            mIntentExtra = new Bundle();
        }

        // The layout must be set before the restore call below, because onRestoreInstanceState
        // looks the fields up by id.
        setContentView(R.layout.activity_car_creation);

        if (savedInstanceState != null) {
            // Runs before the stored-car prefill below, so with "prepare_driver_nav" every field
            // the stored car holds as non-"null" replaces the restored text.
            onRestoreInstanceState(savedInstanceState);
            mRestored = true;
        }

        if(mIntentExtra.containsKey("prepare_driver_nav")) {
            Button skip_button = (Button) findViewById(R.id.skip_car);
            skip_button.setVisibility(View.GONE);
            findViewById(R.id.view_skip_create).setVisibility(View.GONE);

            // refreshCar ignores a null car, which leaves the form empty and id_car at -1, so
            // saving then creates a new car.
            JSONObject car = APIHelper.parseHash(APIHelper.getData(this, "car"));

            refreshCar(car);
        }

    }

    @Override
    public void onRestoreInstanceState(Bundle instanceState) {
        String model = instanceState.getString("model");
        String color = instanceState.getString("color");
        String registration_plate = instanceState.getString("registration_plate");
        // Bundle.getInt returns 0 for a missing key, so the field then shows "0".
        int passenger_places = instanceState.getInt("passenger_places");

        if(model != null) {
            ((TextView) findViewById(R.id.model)).setText(model);
        }

        if(color != null) {
            ((TextView) findViewById(R.id.color)).setText(color);
        }

        if(registration_plate != null) {
            ((TextView) findViewById(R.id.registration_plate)).setText(registration_plate);
        }

        ((TextView) findViewById(R.id.passenger_places)).setText("" + passenger_places);

        // Restored values also go into the forwarded extras, so they reach MapsActivity even when
        // the user skips; a missing string is stored as null.
        mIntentExtra.putString("model", model);
        mIntentExtra.putString("color", color);
        mIntentExtra.putString("registration_plate", registration_plate);

        mIntentExtra.putInt("passenger_places", passenger_places);

        // "mode" is copied only when "state" exists, and may itself be null.
        if (instanceState.getString("state") != null) {
            mIntentExtra.putString("state", instanceState.getString("state"));
            mIntentExtra.putString("mode", instanceState.getString("mode"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle instanceState) {
        String model = ((TextView) findViewById(R.id.model)).getText().toString();
        String color = ((TextView) findViewById(R.id.color)).getText().toString();
        String registration_plate = ((TextView) findViewById(R.id.registration_plate)).getText().toString();

        String passenger_places_string = ((TextView) findViewById(R.id.passenger_places)).getText().toString();
        int passenger_places = 0;

        // An empty field saves 0; Integer.parseInt throws NumberFormatException on text that is
        // not an integer, e.g. "4a".
        if(!passenger_places_string.isEmpty()) {
            passenger_places = Integer.parseInt(passenger_places_string);
        }


        if(model != null) {
            instanceState.putString("model", ((TextView) findViewById(R.id.model)).getText().toString());
        }

        if(color != null) {
            instanceState.putString("color", ((TextView) findViewById(R.id.color)).getText().toString());
        }

        if(registration_plate != null) {
            instanceState.putString("registration_plate", ((TextView) findViewById(R.id.registration_plate)).getText().toString());
        }

        instanceState.putInt("passenger_places", passenger_places);

        // "state" and "mode" are saved independently, each only when present in the extras.
        if (mIntentExtra.getString("state") != null) {
            instanceState.putString("state", mIntentExtra.getString("state"));
        }

        if (mIntentExtra.getString("mode") != null) {
            instanceState.putString("mode", mIntentExtra.getString("mode"));
        }
    }

    /**
     * Leaves without any car request and forwards the extras unchanged.
     */
    public void skip(View v) {
        ActivityHelper.redirect(this, MapsActivity.class, true, mIntentExtra);

    }

    /**
     * Each field is read in its own try block, so a missing key skips only that field. Android's
     * JSONObject.getString returns "null" for a JSON null, which the checks below filter out. A
     * missing "id" leaves id_car unchanged.
     */
    public void refreshCar(JSONObject car) {
        if(car != null) {
            try {
                id_car = car.getInt("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                if(!car.getString("color").equals("null")){
                    ((EditText) findViewById(R.id.color)).setText(car.getString("color"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                if(!car.getString("model").equals("null")){
                    ((EditText) findViewById(R.id.model)).setText(car.getString("model"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                if(!car.getString("registration_plate").equals("null")){
                    ((EditText) findViewById(R.id.registration_plate)).setText(car.getString("registration_plate"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // getString also converts a numeric value, so a passenger count of 4 becomes the
                // text "4".
                if(!car.getString("passenger_places").equals("null")){
                    ((EditText) findViewById(R.id.passenger_places)).setText(car.getString("passenger_places"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }



    // Updates the existing car or creates a new one
    public void car_create_button(View v) {
        // An update happens only when the screen was opened with "prepare_driver_nav" and a stored
        // car supplied an id; every other case creates a car.
        if(mIntentExtra.containsKey("prepare_driver_nav")) {
            if(id_car != -1) {
                update_car();
            } else {
                car_create();
            }
        } else {
            car_create();
        }

    }


    /**
     * Validates the form and copies it into the extras. It sends the values through
     * APIReader.update_car, whose callback stores the returned car and redirects.
     */
    public void update_car() {
        Map<String, String> car_params = new HashMap<String, String>();

        String color = ((TextView) findViewById(R.id.color)).getText().toString();
        String model = ((TextView) findViewById(R.id.model)).getText().toString();
        String registration_plate = ((TextView) findViewById(R.id.registration_plate)).getText().toString();
        String passenger_places_string = ((TextView) findViewById(R.id.passenger_places)).getText().toString();

        int passenger_places = 0;

        if(!passenger_places_string.isEmpty()) {
            passenger_places = Integer.parseInt(((TextView) findViewById(R.id.passenger_places)).getText().toString());
        }

        // The count is checked only against the upper bound, so an empty field (0) passes here and
        // is replaced below.
        if ((!color.isEmpty()) && (!model.isEmpty()) && (!registration_plate.isEmpty()) && passenger_places <= MAX_PASSENGER) {

            mIntentExtra.putString("color", color);
            mIntentExtra.putString("model", model);
            mIntentExtra.putString("registration_plate", registration_plate);

            // Example: an empty passenger field gives 0, which is sent and forwarded as 3.
            if(passenger_places == 0) {
                passenger_places = 3;
            }

            mIntentExtra.putInt("passenger_places", passenger_places);

            car_params.put("color", color);
            car_params.put("model", model);
            car_params.put("registration_plate", registration_plate);
            car_params.put("passenger_places", String.valueOf(passenger_places));

            // The callback overwrites the stored "car" entry with the server's answer, so the next
            // prefill shows the updated values.
            APIReader.update_car(this, car_params, new JSONAnswerThread() {
                @Override
                public void run() {
                    JSONObject car = json_object;
                    APIHelper.saveData(CarCreationActivity.this, "car", car.toString());
                    ActivityHelper.redirect(CarCreationActivity.this, MapsActivity.class, true, mIntentExtra);
                }
            });
        } else {
            // Example: 7 places shows the max-passenger message for 6. Any other failure means a
            // text field was empty.
            if(passenger_places > MAX_PASSENGER) {
                String str = String.format(getString(R.string.car_max_passenger), MAX_PASSENGER);
                ((TextView) findViewById(R.id.current_step_description)).setText(str);
                ((TextView) findViewById(R.id.current_step_description)).setTextColor(getResources().getColor(R.color.Tomato));

            } else {
                ((TextView) findViewById(R.id.current_step_description)).setText(getString(R.string.car_information_required));
                ((TextView) findViewById(R.id.current_step_description)).setTextColor(getResources().getColor(R.color.Tomato));
            }
        }
    }

    /**
     * Same validation as update_car. Here the request goes through NetworkTask with this activity
     * as listener, so the response arrives in onTaskComplete.
     */
    public void car_create() {
        String url = APIHelper.domain + "/driver/cars";

        String color = ((TextView) findViewById(R.id.color)).getText().toString();
        String model = ((TextView) findViewById(R.id.model)).getText().toString();
        String registration_plate = ((TextView) findViewById(R.id.registration_plate)).getText().toString();
        String passenger_places_string = ((TextView) findViewById(R.id.passenger_places)).getText().toString();

        int passenger_places = 0;

        if(!passenger_places_string.isEmpty()) {
            passenger_places = Integer.parseInt(((TextView) findViewById(R.id.passenger_places)).getText().toString());
        }

        if((!color.isEmpty()) && (!model.isEmpty()) && (!registration_plate.isEmpty()) && passenger_places <= MAX_PASSENGER) {

            mIntentExtra.putString("color", color);
            mIntentExtra.putString("model", model);
            mIntentExtra.putString("registration_plate", registration_plate);

            // A count of 0 (empty field) is forwarded and sent as 3.
            if(passenger_places != 0) {
                mIntentExtra.putInt("passenger_places", passenger_places);
            } else {
                mIntentExtra.putInt("passenger_places", 3);
            }

            APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(this);
            objAsyncTask.setMethod(APIHelper.NetworkTask.Method.POST);

            // The parameters are read back from the extras, so the request body matches exactly
            // what is forwarded to MapsActivity.
            objAsyncTask.addParam("color", mIntentExtra.getString("color"));
            objAsyncTask.addParam("model", mIntentExtra.getString("model"));
            objAsyncTask.addParam("registration_plate", mIntentExtra.getString("registration_plate"));
            objAsyncTask.addParam("passenger_places", "" + mIntentExtra.getInt("passenger_places"));
            objAsyncTask.setShowDialog(true);

            // THREAD_POOL_EXECUTOR lets this AsyncTask run in parallel rather than queue behind
            // other tasks on the default serial executor.
            objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            if(passenger_places > MAX_PASSENGER) {
                String str = String.format(getString(R.string.car_max_passenger), MAX_PASSENGER);
                ((TextView) findViewById(R.id.current_step_description)).setText(str);
                ((TextView) findViewById(R.id.current_step_description)).setTextColor(getResources().getColor(R.color.Tomato));

            } else {
                ((TextView) findViewById(R.id.current_step_description)).setText(getString(R.string.car_information_required));
                ((TextView) findViewById(R.id.current_step_description)).setTextColor(getResources().getColor(R.color.Tomato));
            }
        }
    }

    @Override
    public void onTaskComplete(String result) {
        JSONObject answer_hash = new JSONObject();
        try {
            answer_hash = APIHelper.parseHash(result);
            // The response's "answer" field holds the car as a JSON string. If a JSONException is
            // thrown, the stored car is left unchanged.
            JSONObject data_car = APIHelper.parseHash(answer_hash.getString("answer"));
            APIHelper.saveData(this, "car", data_car.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The redirect happens even when parsing failed.
        ActivityHelper.redirect(this, MapsActivity.class, true, mIntentExtra);
    }
}
