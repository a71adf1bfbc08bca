// Stand-in for Google Play services' MapsInitializer: there is nothing to initialise.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /**
     * @return ConnectionResult.SUCCESS
     */
    public static int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
