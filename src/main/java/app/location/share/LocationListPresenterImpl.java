/*
 * Hands the meeting's telephone numbers to the view the moment it attaches. It keeps only the view
 * reference, so bindModel and destroy have nothing to do.
 */
package app.location.share;

import com.belrazo.binder.ui.meet.MeetManager;

public class LocationListPresenterImpl implements LocationListPresenter {
    private LocationListView view;

    @Override
    public void attachView(LocationListView view) {
        this.view = view;
        view.setListItems(MeetManager.getInstance().getTelephoneNumbers());
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void bindModel(Void model) {

    }

    @Override
    public void destroy() {

    }
}
