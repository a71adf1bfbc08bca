package com.melnevex.melnevex;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;

/**
 * Screen for creating a favourite place. The back button and the close action both leave it.
 */
public class CreateFavoriteActivity extends SidemenuActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_favorite);
        initMenu(this);
    }

    public void find_one_map(View v){

    }

    public void create_favorite(View v){
        String address = ((EditText) findViewById(R.id.favorite_address)).getText().toString();
        String name = ((EditText) findViewById(R.id.favorite_name)).getText().toString();

        // The answer is only logged, and the screen stays open.
        APIReader.createFavorite(this,
                new LatLng(48,2.8),
                "Favorite Name",
                new JSONAnswerThread(){
                    @Override
                    public void run() {
                        Log.e("Result", json_object.toString());
                    }
                }
        );
    }

    public void close_favorite(View v){
        onBackPressed();
    }
}
