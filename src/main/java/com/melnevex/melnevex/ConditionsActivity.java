package com.melnevex.melnevex;

import android.os.Bundle;

/**
 * Terms of use, opened from the side menu. The text comes from the layout.
 */
public class ConditionsActivity extends SidemenuActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conditions);
        initMenu(this);
    }
}
