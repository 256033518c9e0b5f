// Stands in for com.google.android.gms.common.GoogleApiAvailabilityLight (Play services): the stand-ins in this
// tree serve the calls, so it reports ConnectionResult.SUCCESS (0).
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailabilityLight {
    private static final GoogleApiAvailabilityLight instance = new GoogleApiAvailabilityLight();

    public static GoogleApiAvailabilityLight getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
