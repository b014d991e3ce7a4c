// Stand-in for the Places SDK compatibility library (com.google.android.libraries.places:places-compat, a Google
// service, not served here): the place data client of one process's Places service. Its store holds the places
// added to it (addPlace); it looks places up by id and suggests those whose name or address holds a query.
package com.google.android.libraries.places.compat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class GeoDataClient {
    /** The service's places, by id. */
    private static final Map<String, Place> places = new LinkedHashMap<>();

    public Task<PlaceBufferResponse> getPlaceById(String... placeIds) {
        List<Place> found = new ArrayList<>();
        synchronized (places) {
            for (String id : placeIds) {
                Place place = places.get(id);
                if (place == null) {
                    return Tasks.forException(new IllegalArgumentException("NOT_FOUND: " + id));
                }
                found.add(place);
            }
        }
        return Tasks.forResult(new PlaceBufferResponse(found));
    }

    /** Adds a place to the service; the answer holds it with its new id. */
    public Task<PlaceBufferResponse> addPlace(AddPlaceRequest request) {
        String id = UUID.randomUUID().toString();
        Place place = new StoredPlace(id, request.getName(), request.getAddress(), request.getLatLng());
        synchronized (places) {
            places.put(id, place);
        }
        List<Place> added = new ArrayList<>();
        added.add(place);
        return Tasks.forResult(new PlaceBufferResponse(added));
    }

    /** The places whose name or address holds the query (any case), those inside the bounds first. */
    public Task<AutocompletePredictionBufferResponse> getAutocompletePredictions(String query, LatLngBounds bounds,
                                                                                 AutocompleteFilter filter) {
        String q = query == null ? "" : query.toLowerCase(Locale.ROOT);
        List<AutocompletePrediction> inside = new ArrayList<>();
        List<AutocompletePrediction> outside = new ArrayList<>();
        synchronized (places) {
            for (Place place : places.values()) {
                if (String.valueOf(place.getName()).toLowerCase(Locale.ROOT).contains(q)
                        || String.valueOf(place.getAddress()).toLowerCase(Locale.ROOT).contains(q)) {
                    StoredPlace p = (StoredPlace) place;
                    (bounds == null || bounds.contains(p.latLng) ? inside : outside).add(p);
                }
            }
        }
        inside.addAll(outside);
        return Tasks.forResult(new AutocompletePredictionBufferResponse(inside));
    }

    private static class StoredPlace implements Place, AutocompletePrediction {
        final String id;
        final String name;
        final String address;
        final LatLng latLng;

        StoredPlace(String id, String name, String address, LatLng latLng) {
            this.id = id;
            this.name = name;
            this.address = address;
            this.latLng = latLng;
        }

        @Override
        public CharSequence getName() {
            return name;
        }

        @Override
        public CharSequence getAddress() {
            return address;
        }

        @Override
        public LatLng getLatLng() {
            return latLng;
        }

        @Override
        public String getPlaceId() {
            return id;
        }

        @Override
        public CharSequence getFullText(android.text.style.CharacterStyle matchStyle) {
            return name + ", " + address;
        }
    }
}
