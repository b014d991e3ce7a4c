/*
 * Screen operations that PlaceSearchPresenterImpl forwards to its attached view;
 * PlaceSearchFragment implements them.
 */
package app.place;

import java.util.ArrayList;

import app.ui.base.BaseView;

public interface PlaceSearchView extends BaseView {
    void showSuggestions(ArrayList<PlaceInfo> places);

    void finishWithPlace();

    void updateTitle();

    void setResultsVisible(boolean visible);

    /**
     * fromSearch decides whether the title changes at all.
     */
    void showPlace(PlaceInfo place, boolean fromSearch, boolean cleanView);

    void setSuggestionAdapter(PlacesAutocompleteAdapter placesAutocompleteAdapter);

    void clearResults();

    void showResults(ArrayList<PlaceInfo> place2List);

    void setImagePaths(String path, String path1);
}
