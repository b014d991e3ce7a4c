package app.search;

import app.chat.PrivateChatCreator;
import app.res.MepClient;
import app.model.UserRelation;
import app.sync.SessionManager;
import app.ui.base.BasePresenter;
import app.ui.listener.ResultCallback;

/**
 * Contact search over the user's contacts: the view is given the full list when it attaches, and a
 * chosen contact is opened in a chat with the user (created when there is none yet).
 */
public class ContactSearchPresenterImpl extends BasePresenter<ContactSearchView, PositionCallback> implements ContactSearchPresenter {

    @Override
    public void bindModel(PositionCallback model) {
    }

    @Override
    public void attachView(ContactSearchView view) {
        super.attachView(view);
        view.showContacts(SessionManager.getInstance().getConferenceManager().getUsers());
    }

    @Override
    public void onContactSelected(UserRelation contact) {
        if (contact == null) {
            return;
        }
        showProgress();
        new PrivateChatCreator(new ResultCallback<String>() {
            @Override
            public void onCompleted(String chatId) {
                hideProgress();
                MepClient.openChat(chatId, 0L, null);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                hideProgress();
                if (view != null) {
                    view.showMessage(errorMessage);
                }
            }
        }).execute(contact);
    }
}
