package app.place;

import java.util.ArrayList;

import app.ui.base.BaseView;

/**
 * Display operations the presenter can ask the screen to perform.
 */
public interface PlaceSearchView extends BaseView {
    void showSuggestions(ArrayList<Place2> places);

    void finishWithPlace();

    void updateTitle();

    void setResultsVisible(boolean visible);

    void showPlace(Place2 place, boolean fromSearch, boolean cleanView);

    void setSuggestionAdapter(PlacesAutocompleteAdapter placesAutocompleteAdapter);

    void clearResults();

    void showResults(ArrayList<Place2> place2List);

    void setImagePaths(String path, String path1);
}
