/*
 * Contract for the place search presenter, typed to a PlaceSearchView and a UserBoard model. Its
 * methods match the view's screen operations plus progress display, so a holder such as the
 * MeetController can update the screen through it.
 */
package app.place;

import java.util.ArrayList;

import app.model.UserBoard;
import app.ui.base.Presenter;

public interface PlaceSearchPresenter extends Presenter<PlaceSearchView, UserBoard> {
    void showSuggestions(ArrayList<PlaceInfo> places);

    void finishWithPlace();

    void updateTitle();

    void setResultsVisible(boolean visible);

    void showProgress();

    void hideProgress();

    void showPlace(PlaceInfo place, boolean fromSearch, boolean cleanView);

    void setSuggestionAdapter(PlacesAutocompleteAdapter placesAutocompleteAdapter);

    void clearResults();

    void showResults(ArrayList<PlaceInfo> place2List);

    void setImagePaths(String path, String path1);
}
