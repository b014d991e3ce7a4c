package app.maps;

import android.content.Context;
import android.widget.Filter;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.compat.AutocompleteFilter;
import com.google.android.libraries.places.compat.AutocompletePredictionBufferResponse;
import com.google.android.libraries.places.compat.GeoDataClient;

import java.util.ArrayList;
import java.util.List;

import app.place.PlacesAutocompleteAdapter;

/**
 * The place suggestions of the map search field: the place client's suggestions for the field's
 * text, biased to the area around the user's position that LocationMapPresenter gives it.
 */
public class GooglePlacesAutocompleteAdapter extends PlacesAutocompleteAdapter {
    private final GeoDataClient geoDataClient;
    private final AutocompleteFilter placeFilter;
    private LatLngBounds bounds;

    public GooglePlacesAutocompleteAdapter(Context context, int resource, GeoDataClient geoDataClient,
                                           LatLngBounds bounds, AutocompleteFilter placeFilter) {
        super(context, resource);
        this.geoDataClient = geoDataClient;
        this.bounds = bounds;
        this.placeFilter = placeFilter;
    }

    /** The area suggestions are biased to, updated when the user's position is known. */
    public void setBounds(LatLngBounds bounds) {
        this.bounds = bounds;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            /** Runs on the filter's own thread, so it may wait for the place client's answer. */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<AutocompleteItem> items = new ArrayList<>();
                if (constraint != null) {
                    try {
                        Task<AutocompletePredictionBufferResponse> task =
                                geoDataClient.getAutocompletePredictions(constraint.toString(), bounds, placeFilter);
                        AutocompletePredictionBufferResponse predictions = task.isComplete() ? task.getResult() : Tasks.await(task);
                        for (int i = 0; i < predictions.getCount(); i++) {
                            items.add(new AutocompleteItem(predictions.get(i).getPlaceId(), predictions.get(i).getFullText(null)));
                        }
                        predictions.release();
                    } catch (Exception e) {
                        // No suggestions when the place client can't answer.
                    }
                }
                FilterResults results = new FilterResults();
                results.values = items;
                results.count = items.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                clear();
                addAll((List<AutocompleteItem>) results.values);
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return resultValue.toString();
            }
        };
    }
}
