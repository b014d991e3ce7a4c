package app.place;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Place suggestions for the search field; a subclass fills it from a place search service through
 * its filter.
 */
public class PlacesAutocompleteAdapter extends ArrayAdapter<PlacesAutocompleteAdapter.AutocompleteItem> {

    public static class AutocompleteItem {
        public final CharSequence placeId;
        public final CharSequence description;

        public AutocompleteItem(CharSequence placeId, CharSequence description) {
            this.placeId = placeId;
            this.description = description;
        }

        /** The field shows and completes to the description. */
        @Override
        public String toString() {
            return String.valueOf(description);
        }
    }

    public PlacesAutocompleteAdapter(Context context, int resource) {
        super(context, resource);
    }
}
