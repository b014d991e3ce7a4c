package app.search;

import app.meet3.ResultListener;
import app.model.UserRelation;
import app.sync.SessionManager;
import app.util6.ContactRequest;

/**
 * Gives the view the user's contacts from the contact cache, and opens the conversation with the
 * contact the user picks: the view is handed the conversation's board id.
 */
public class ContactSearchPresenterImpl implements ContactSearchPresenter {
    private ContactSearchView view;
    private PositionCallback callback;

    @Override
    public void attachView(ContactSearchView view) {
        this.view = view;
        view.showContacts(SessionManager.getInstance().getConferenceManager().getUsers());
    }

    @Override
    public void destroy() {
        callback = null;
    }

    @Override
    public void bindModel(PositionCallback model) {
        callback = model;
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void onContactSelected(UserRelation contact) {
        if (view != null) {
            view.showProgress();
        }
        ContactRequest.createConversation(contact, new ResultListener<String>() {
            @Override
            public void onSuccess(String boardId) {
                if (view != null) {
                    view.hideProgress();
                    view.showMessage(boardId);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                    view.showToast(message);
                }
            }
        });
    }
}
