/*
 * Screen for saving a favorite place: the user types an address and a name, send_favorite geocodes
 * the address with GetLatLngTask and passes the coordinates and name to APIReader.createFavorite,
 * and close_favorite leaves through the back action.
 */
package com.melnevex.melnevex;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;

public class CreateFavoriteActivity extends SidemenuActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_create_favorite);
        initMenu(this);
    }

    public void point_on_map(View v){

    }

    public void send_favorite(View v){
        // Both fields are read when the button is pressed. The name is final so the asynchronous
        // callback can still use it after this method returns.
        String address = ((EditText) findViewById(R.id.favorite_address)).getText().toString();
        final String name = ((EditText) findViewById(R.id.favorite_name)).getText().toString();
        final CreateFavoriteActivity activity = this;

        // The typed address is geocoded, then sent with the typed name. The answer is only logged,
        // and the screen stays open.
        new GetLatLngTask() {
            @Override
            protected void onPostExecute(LatLng result) {
                // An address that is not found sends nothing.
                if (result == null)
                    return;
                APIReader.createFavorite(activity,
                        result,
                        name,
                        new JSONAnswerThread(){
                            @Override
                            public void run() {
                                Log.e("Result", json_object.toString());
                            }
                        }
                );
            }
        }.execute(address);
    }

    public void close_favorite(View v){
        // Closing behaves exactly like the back button.
        onBackPressed();
    }
}
