// Stand-in for the Places SDK compatibility library (com.google.android.libraries.places:places-compat, a Google
// service, not served here): the entry point to the place data client.
package com.google.android.libraries.places.compat;

import android.content.Context;

public class Places {
    public static GeoDataClient getGeoDataClient(Context context) {
        return new GeoDataClient();
    }
}
