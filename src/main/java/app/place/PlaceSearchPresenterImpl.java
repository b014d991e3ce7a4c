/*
 * Passes each screen call straight on to the attached PlaceSearchView and keeps nothing but that
 * reference. PlaceSearchFragment creates it in onCreate, hands it to the controller, and attaches
 * itself at the end of onViewCreated.
 */
package app.place;

import java.util.ArrayList;

import app.model.UserBoard;
import app.ui.base.BasePresenter;

public class PlaceSearchPresenterImpl extends BasePresenter<PlaceSearchView, UserBoard> implements PlaceSearchPresenter {

    /**
     * The UserBoard argument is ignored; the fragment passes null.
     */
    @Override
    public void bindModel(UserBoard APIlite) {
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public void showSuggestions(ArrayList<PlaceInfo> places) {
        // Every forwarding method checks view for null the same way, so a call made while no view
        // is set does nothing.
        if (view != null) {
            view.showSuggestions(places);
        }
    }

    @Override
    public void finishWithPlace() {
        if (view != null) {
            view.finishWithPlace();
        }
    }

    @Override
    public void updateTitle() {
        if (view != null) {
            view.updateTitle();
        }
    }

    @Override
    public void setResultsVisible(boolean visible) {
        if (view != null) {
            view.setResultsVisible(visible);
        }
    }

    @Override
    public void showProgress() {
        if (view != null) {
            view.showProgress();
        }
    }

    @Override
    public void hideProgress() {
        if (view != null) {
            view.hideProgress();
        }
    }

    @Override
    public void showPlace(PlaceInfo place, boolean fromSearch, boolean cleanView) {
        if (view != null) {
            view.showPlace(place, fromSearch, cleanView);
        }
    }

    @Override
    public void setSuggestionAdapter(PlacesAutocompleteAdapter placesAutocompleteAdapter) {
        if (view != null) {
            view.setSuggestionAdapter(placesAutocompleteAdapter);
        }
    }

    @Override
    public void clearResults() {
        if (view != null) {
            view.clearResults();
        }
    }

    @Override
    public void showResults(ArrayList<PlaceInfo> place2List) {
        if (view != null) {
            view.showResults(place2List);
        }
    }

    @Override
    public void setImagePaths(String path, String path1) {
        if (view != null) {
            view.setImagePaths(path, path1);
        }
    }

    /**
     * Sets view directly after the base call, because it is the field that every forwarding method
     * reads.
     */
    @Override
    public void attachView(PlaceSearchView v) {
        super.attachView(v);
        this.view = v;
    }

}
