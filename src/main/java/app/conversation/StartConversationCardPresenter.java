/*
 * Presenter for a card that starts a conversation: it sends a time-slot request for a relation,
 * treats the returned string as a chat ID, then queries that chat's binder and hands it to the
 * view. bindModel must run before loadCard, because loadCard does nothing while the interactor is
 * null; destroy resets the interactor and drops it. The view is held only between attachView and
 * detachView, and every callback checks it for null, so results that arrive while detached are
 * dropped.
 */
package app.conversation;

import app.core.TermsManager;
import app.meet3.RelationInteractorImpl;
import app.meet3.ResultListener;
import app.model.UserBinder;
import app.model.UserRelation;
import app.ui.base.Presenter;
import app.util5.AppHelper;

import com.belrazo.util.Log;

import session.ServiceLocator;

public class StartConversationCardPresenter implements Presenter<StartConversationCardView, UserRelation> {
    private UserRelation target;
    private RelationInteractorImpl request;
    private StartConversationCardView view;

    @Override
    public void destroy() {
        if (request != null) {
            request.reset();
            request = null;
        }
    }

    public void bindModel(UserRelation relation) {
        target = relation;
        // Each call builds a fresh interactor and initializes it from the default service locator;
        // destroy is what releases it.
        request = new RelationInteractorImpl();
        request.init(ServiceLocator.getDefault(), null);
    }

    public void loadCard(UserRelation relation) {
        if (request != null) {
            if (view != null) {
                view.showProgress();
            }
            // On success the result string feeds queryBinder. A failure here shows an error, but a
            // failure in queryBinder only hides the progress.
            request.sendTimeSlot(relation, AppHelper.getInvitationMessage(), false, new ResultListener<>() {
                @Override
                public void onError2(int code, String errorMsg) {
                    if (view != null) {
                        view.showError();
                        view.hideProgress();
                    }
                }

                @Override
                public void onSuccess(String data) {
                    queryBinder(data);
                }
            });
        }
    }

    private void queryBinder(String chatID) {
        Log.i("StartConversationCardContract.Presenter", "queryBinder:chatID=" + chatID);
        TermsManager.getInstance().newFileService().queryBinder(chatID, new ResultListener<>() {
            @Override
            public void onSuccess(UserBinder data) {
                if (view != null) {
                    view.showCard(data);
                    view.hideProgress();
                }
            }

            @Override
            public void onError2(int code, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    public void attachView(StartConversationCardView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        view = null;
    }
}
