// Stand-in for the Places SDK compatibility library (com.google.android.libraries.places:places-compat, a Google
// service, not served here): a place to add to the service: its name, position and address.
package com.google.android.libraries.places.compat;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class AddPlaceRequest {
    private final String name;
    private final LatLng latLng;
    private final String address;

    public AddPlaceRequest(String name, LatLng latLng, String address, List<Integer> placeTypes, String phoneNumber) {
        this.name = name;
        this.latLng = latLng;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public String getAddress() {
        return address;
    }
}
