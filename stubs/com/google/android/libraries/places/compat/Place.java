// Stand-in for the Places SDK compatibility library (com.google.android.libraries.places:places-compat, a Google
// service, not served here): a place's name, address
// and position.
package com.google.android.libraries.places.compat;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    CharSequence getName();

    CharSequence getAddress();

    LatLng getLatLng();
}
