/*
 * Creates a group chat in two asynchronous steps and reports the outcome to the attached
 * CreateChatView. First the board service returns a UserBinder for the given name; then the
 * contacts are invited through shareItem. bindModel must run before createGroupChat, because
 * chatService stays null until then. The view may detach while a request is pending, so each
 * callback checks it for null.
 */
package app.home;

import com.belrazo.util.Log;

import java.util.List;

import query.BinderQuery;
import app.chat.item.ContactInfo;
import app.core.TermsManager;
import app.meet3.BoardApi;
import app.meet3.ResultListener;
import app.model.UserBinder;
import app.util5.FeedUtils;

public class CreateChatPresenter implements CreateChatContract {
    /**
     * Set by attachView and cleared by detachView; callbacks skip UI updates while it is null.
     */
    private CreateChatView view;
    private BoardApi chatService;

    @Override
    public void attachView(CreateChatView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void bindModel(Void model) {
        // The model argument is ignored; this call only obtains the service used by
        // createGroupChat.
        this.chatService = TermsManager.getInstance().newFileService();
    }

    @Override
    public void destroy() {

    }

    @Override
    public void createGroupChat(String name, List<ContactInfo> contacts) {
        chatService.getItemById(name, new ResultListener<UserBinder>() {
            @Override
            public void onError2(int errCode, String errMsg) {
                Log.e("CreateChatPresenterImpl", "createGroupChat: onError() called with: errorCode = {}, message = {}", errCode, errMsg);
                if (CreateChatPresenter.this.view != null) {
                    CreateChatPresenter.this.view.onCreateChatError(errCode, errMsg);
                }
            }

            @Override
            public void onSuccess(UserBinder result) {
                Log.d("CreateChatPresenterImpl", "createGroupChat: success");
                // A null or empty query means there is no one to invite, so the binder is reported
                // as created straight away.
                BinderQuery binderQuery = FeedUtils.buildFeeds(contacts);
                if (binderQuery != null && !binderQuery.isEmpty()) {
                    chatService.shareItem(result, binderQuery, 200, null, false, false, new ResultListener<Void>() {
                        @Override
                        public void onSuccess(Void info) {
                            Log.v("CreateChatPresenterImpl", "inviteMembers() onCompleted");
                            if (CreateChatPresenter.this.view != null) {
                                CreateChatPresenter.this.view.onGroupChatCreated(result);
                            }
                        }

                        @Override
                        public void onError2(int errCode, String errMsg) {
                            Log.e("CreateChatPresenterImpl", "inviteMembers() onError, errorCode={}, message={}", errCode, errMsg);
                            // If the invitations fail, the binder just obtained is archived (no
                            // listener is passed) before the error is reported.
                            chatService.archiveItem(result, null);
                            if (CreateChatPresenter.this.view != null) {
                                CreateChatPresenter.this.view.onCreateChatError(errCode, errMsg);
                            }
                        }
                    });
                } else if (CreateChatPresenter.this.view != null) {
                    // Only this branch calls hideProgress; the other outcomes leave the progress
                    // indicator to the view's own callbacks.
                    CreateChatPresenter.this.view.hideProgress();
                    CreateChatPresenter.this.view.onGroupChatCreated(result);
                }
            }
        });
    }
}
