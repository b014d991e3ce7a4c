/*
 * Renames a board and then shares the checked contacts' feed query into it, reporting the outcome
 * to a DuplicateConversationView. bindModel must create the board service first, or findDuplicates
 * does nothing. attachView supplies the view that receives onConversationReady or onError. Each
 * callback rechecks the view field, so results that arrive after detachView are dropped.
 */
package app.conversation;

import android.text.TextUtils;

import app.chat.item.ContactInfo;
import app.model.UserBinder;
import app.ui.base.Presenter;
import app.util5.FeedUtils;

import com.belrazo.util.Log;

import java.util.List;

import query.BinderQuery;

import app.meet3.BinderInteractorImpl;
import app.meet3.BoardApi;
import app.meet3.ResultListener;

public class DuplicateConversationPresenter implements Presenter<DuplicateConversationView, Void> {
    private DuplicateConversationView view;
    private BoardApi conversationService;

    /**
     * When the contacts yield no query (null or empty), the board is reported ready at once and no
     * share call is made. When sharing fails, the board is archived before the error is passed on.
     */
    private void createConversation(final UserBinder binder, List<ContactInfo> checkedList) {
        BinderQuery builder = FeedUtils.buildFeeds(checkedList);
        if (builder == null || builder.isEmpty()) {
            DuplicateConversationView duplicateConversationView = this.view;
            if (duplicateConversationView != null) {
                duplicateConversationView.onConversationReady(binder);
                return;
            }
            return;
        }
        this.conversationService.shareItem(binder, builder, 200, null, false, false, new ResultListener<Void>() {

            @Override
            public void onSuccess(Void info) {
                if (DuplicateConversationPresenter.this.view != null) {
                    DuplicateConversationPresenter.this.view.onConversationReady(binder);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e("DuplicateConversationContract.Presenter", "errorCode {} message {}", Integer.valueOf(errorCode), message);
                BoardApi boardApi = DuplicateConversationPresenter.this.conversationService;
                if (boardApi != null) {
                    boardApi.archiveItem(binder, null);
                }
                if (DuplicateConversationPresenter.this.view != null) {
                    DuplicateConversationPresenter.this.view.onError(errorCode, message);
                }
            }
        });
    }

    /**
     * Does nothing, and calls nothing back, when the service is unbound, binder is null, or name
     * is null or empty. On rename success, the board the service returns, not the argument, goes
     * on to createConversation.
     */
    public void findDuplicates(final UserBinder binder, final String name, final List<ContactInfo> checkedList) {
        if (this.conversationService != null && binder != null && !TextUtils.isEmpty(name)) {
            this.conversationService.renameItem(binder, name, new ResultListener<UserBinder>() {

                @Override
                public void onSuccess(UserBinder binder) {
                    // The presenter was destroyed while the rename was running.
                    if (DuplicateConversationPresenter.this.conversationService == null) {
                        return;
                    }
                    DuplicateConversationPresenter.this.createConversation(binder, checkedList);
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e("DuplicateConversationContract.Presenter", "errorCode {} message {}", Integer.valueOf(errorCode), message);
                    if (DuplicateConversationPresenter.this.view != null) {
                        DuplicateConversationPresenter.this.view.onError(errorCode, message);
                    }
                }
            });
        }
    }

    @Override // app.ui.base.Presenter
    public void destroy() {
        // Clears the service cache and drops the service. This turns findDuplicates into a no-op
        // and stops an in-flight rename from going on to share.
        BoardApi boardApi = this.conversationService;
        if (boardApi != null) {
            boardApi.clearCache();
            this.conversationService = null;
        }
    }

    @Override // app.ui.base.Presenter
    public void bindModel(Void statement) {
        // Each call replaces the service with a new instance.
        this.conversationService = new BinderInteractorImpl();
    }

    @Override // app.ui.base.Presenter
    public void attachView(DuplicateConversationView view2) {
        this.view = view2;
    }

    @Override // app.ui.base.Presenter
    public void detachView() {
        this.view = null;
    }
}
