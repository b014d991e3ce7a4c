package app.maps;

import android.content.Context;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.compat.GeoDataClient;

import app.place.PlacesAutocompleteAdapter;

/**
 * The place suggestions of the map search field, for the place client and the area around the
 * user's position that LocationMapPresenter gives it. The Places client here answers lookups by
 * place id only, so the field's text is matched by ArrayAdapter's own filter against the
 * suggestions the adapter holds.
 */
public class GooglePlacesAutocompleteAdapter extends PlacesAutocompleteAdapter {
    private LatLngBounds bounds;

    public GooglePlacesAutocompleteAdapter(Context context, int resource, GeoDataClient geoDataClient,
                                           LatLngBounds bounds, Object placeFilter) {
        super(context, resource);
        this.bounds = bounds;
    }

    /** The area suggestions are biased to, updated when the user's position is known. */
    public void setBounds(LatLngBounds bounds) {
        this.bounds = bounds;
    }
}
