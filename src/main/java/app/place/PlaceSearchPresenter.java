package app.place;

import java.util.ArrayList;

import app.model.Binder2;
import app.ui.base.Presenter;

/**
 * Commands the controller issues. Each one is relayed to the attached view.
 */
public interface PlaceSearchPresenter extends Presenter<PlaceSearchView, Binder2> {
    void showSuggestions(ArrayList<Place2> places);

    void finishWithPlace();

    void updateTitle();

    void setResultsVisible(boolean visible);

    void showProgress();

    void hideProgress();

    void showPlace(Place2 place, boolean fromSearch, boolean cleanView);

    void setSuggestionAdapter(PlacesAutocompleteAdapter placesAutocompleteAdapter);

    void clearResults();

    void showResults(ArrayList<Place2> place2List);

    void setImagePaths(String path, String path1);
}
