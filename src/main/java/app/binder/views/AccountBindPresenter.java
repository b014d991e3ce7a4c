/*
 * Binds an account to a group membership: bindModel stores the current user and creates the
 * repository, and createUser sends the membership change through it. The outcome goes to the
 * attached view as a success flag.
 */
package app.binder.views;

import app.model.UserProfile;

import app.meet3.TeamRepository;

import app.meet3.ResultListener;

public class AccountBindPresenter implements UserEditPresenter {
    private UserEditView view;
    private TeamRepository apiClient;
    private UserProfile userInfo;

    @Override
    public void attachView(UserEditView view) {
        this.view = view;
    }

    @Override
    public void detachView() {

    }

    @Override
    public void bindModel(UserProfile user) {
        this.userInfo = user;
        // bindModel must run before createUser and destroy, because both use this repository and
        // createUser also needs userInfo.
        apiClient = new TeamRepository();
    }

    @Override
    public void createUser(String oldUserId, String orgId, String newUserId) {
        // The bound user's id goes first, followed by the old member id, the organisation id and
        // the new member id.
        apiClient.updateGroupMember2(userInfo.getUserId(), oldUserId, orgId, newUserId, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // The view is null once detachView or destroy has run, so a late callback just
                // drops the result.
                if (view != null) {
                    view.onSaveResult(true);
                }
            }

            @Override
            public void onError2(int i, String s) {
                if (view != null) {
                    view.onSaveResult(false);
                }
            }
        });
    }

    @Override
    public void destroy() {
        this.view = null;
        // If bindModel never ran, there is no repository to clean up.
        if (apiClient != null) {
            apiClient.cleanup();
        }
    }
}
