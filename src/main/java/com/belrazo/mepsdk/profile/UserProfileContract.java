/*
 * Defines the view and presenter contract for another user's profile screen. initialize must run
 * first. It sets userObject and the loaders, registers for binder changes and board changes, and
 * resolves the binder linked to that user, which later calls read. bindView then sets the view and
 * fills it. Calls, chats and quick links go through session singletons and report back only while
 * a view is attached. destroy releases the loader, the relation subscription, the cached binder
 * state and the board listener.
 */
package com.belrazo.mepsdk.profile;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.mepsdk.quicklink.QuickLinkHandlerFactory;
import com.belrazo.util.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.actions.ActionLink;
import app.binder.views.BinderComparators;
import app.call3.CallManager;
import app.chat.PrivateChatCreator;
import app.core.UserItem;
import app.meet3.BoardApi;
import app.meet3.BoardLoader;
import app.meet3.EntryStore;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.BinderInteractorImpl;
import app.meet3.SharedBinderLoader;
import app.meet3.ResultListener;
import app.meet3.UserTeamsInteractor;
import app.model.Board;
import app.model.Group;
import app.model.GroupMembership;
import app.model.Member;
import app.model.UserBinder;
import app.model.UserProfile;
import app.model.UserRelation;
import app.repository.Fetcher;
import app.sync.MeetFeatures;
import app.sync.SessionManager;
import app.sync.UnreadBinderIndex;
import app.sync.UserRelationManager;
import app.ui.base.BaseView;
import app.ui.base.Presenter;
import app.ui.listener.ResultCallback;
import call.CallSession;
import app.res.MepClient;
import app.chat.live.MepClientDelegate;
import session.ServiceLocator;

public interface UserProfileContract {
    /**
     * Delegates to BinderComparators.compare; loadRelatedBinders uses it to order the related
     * binders before display.
     */
    Comparator<UserBinder> BINDER_COMPARATOR = (lhs, rhs) -> BinderComparators.compare(lhs, rhs);

    interface UserProfileView extends BaseView {
        void showCallProgress();

        void showCallError();

        void showRelatedBinders(List<UserBinder> binders);

        void showServiceCall(String serviceType, UserBinder currentUser, UserProfile userObject);

        void onRelationRemoved();

        void setCommonMeetsVisible(boolean visible);

        void updateUserInfo(UserProfile userObject);

        void onCallStarted(UserProfile userProfile);

        void onBinderUpdated();
    }

    /**
     * Acts as the BoardApi item listener of its own BinderInteractorImpl, so changes to binder
     * lists can trigger a reload of related binders. Every callback reads view into a local and
     * skips UI work when it is null.
     */
    abstract class UserProfilePresenter implements Presenter<UserProfileView, UserProfile>, BoardApi.ItemListener {
        private UserProfileView view;
        private UserProfile userObject;
        private BoardLoader interactor;
        private EntryStore binderManager;
        private Member currentUser;
        private UserRelationManager relationManager;
        private BinderInteractorImpl userStatusManager;
        /**
         * Stays null when no binder is found for the user; isCallAllowed and the call options
         * depend on it.
         */
        private UserBinder linkedBinder;
        /**
         * Set only for a user of another organization that has a relation. When set, chats start
         * from it and destroy unsubscribes it.
         */
        private UserRelation userRelation;
        private ProfileRefreshListener refreshListener;

        /**
         * Installed only when the profile user isHost. It redraws with currentUser, the signed-in
         * member from the entry store, not with userObject.
         */
        private final EntryStore.EntryEvents binderListener = new EntryStore.EntryEvents() {
            @Override
            public void onEntryLoaded() {

            }

            @Override
            public void onRefresh() {

            }

            @Override
            public void onError() {

            }

            @Override
            public void onSession(Board session) {

            }

            @Override
            public void onStart2() {

            }

            @Override
            public void onStop2() {

            }

            @Override
            public void onPause2() {
                if (view != null) {
                    view.updateUserInfo(currentUser);
                }
            }

            @Override
            public void onResume2() {
                if (view != null) {
                    view.updateUserInfo(currentUser);
                }
            }

            @Override
            public void onReset() {
                if (view != null) {
                    view.updateUserInfo(currentUser);
                }
            }
        };

        /**
         * Only deletion acts: the view is told the relation was removed. Updates are ignored.
         */
        private final UserRelationManager.RelationListener relationListener = new UserRelationManager.RelationListener() {
            @Override
            public void onRelationUpdated(UserRelation userRelation) {

            }

            @Override
            public void onRelationDeleted(UserRelation userRelation) {
                Log.i("UserProfile", "onRelationDeleted(), userRelation: {}", userRelation == null ? "" : userRelation.toString());
                UserProfileView v = view;
                if (v != null) {
                    v.onRelationRemoved();
                }
            }
        };

        /**
         * The assignment inside the condition stores the relation as a side effect, and because &&
         * short-circuits it runs only when the org ids differ. For a same-org user, the second
         * lookup is the only one. A cross-org lookup that returns null is simply retried by the
         * same user id. A linkedBinder that is already set is never cleared here.
         */
        private void resolveLinkedBinder() {
            UserProfile myProfile = binderManager.getConfig();
            UnreadBinderIndex binderIndex = SessionManager.getInstance().getSyncManager();
            // a relation is only looked up for a user of another organization
            if (myProfile.getOrgId() != userObject.getOrgId()
                    && (userRelation = SessionManager.getInstance().getConferenceSession().getRelation(userObject.getUserId())) != null) {
                linkedBinder = binderIndex.findBinderByUserId(userObject.getUserId());
                relationManager.subscribeRelation(userRelation, relationListener);
            }
            if (linkedBinder == null) {
                linkedBinder = binderIndex.findBinderByUserId(userObject.getUserId());
            }
        }

        @Override
        public void onItemsAdded(List<UserBinder> items) {

        }

        /**
         * Host profiles are skipped. For others, a reload happens only when the profile user
         * belongs to an updated binder.
         */
        @Override
        public void onItemsUpdated(List<UserBinder> items) {
            if (!userObject.isHost()) {
                // check if the user binder already exists
                refreshIfInBinders(items);
            }
        }

        /**
         * Returns after the first match, so a batch triggers at most one reload. With 3 binders
         * where the user is in the second, loadRelatedBinders runs once and the third binder is
         * never scanned.
         */
        private void refreshIfInBinders(List<UserBinder> items) {
            for (UserBinder binder : items) {
                for (GroupMembership membership : binder.getItems()) {
                    if (membership.getUserId().equals(userObject.getUserId())) {
                        // the user is a member of this binder
                        loadRelatedBinders();
                        return;
                    }
                }
            }
        }

        /**
         * Unlike updates, any removal reloads without a membership check.
         */
        @Override
        public void onItemsRemoved(List<UserBinder> items) {
            if (!userObject.isHost()) {
                loadRelatedBinders();
            }
        }

        /**
         * Members always see common meets. For others it depends on managed teams: 0 teams or an
         * error hides the section, and 1 or more shows it.
         */
        private void checkCommonMeets() {
            if (MyProfileInteractorImpl.getInstance().getConfig().isMember()) {
                UserProfileView v = view;
                if (v != null) {
                    v.setCommonMeetsVisible(true);
                }
            } else {
                // visible only when any team is returned
                UserTeamsInteractor teamInteractor = new UserTeamsInteractor();
                teamInteractor.retrieveManagedTeams2(new ResultListener<Collection<Group>>() {
                    @Override
                    public void onSuccess(Collection<Group> value) {
                        UserProfileView v0 = view;
                        if (v0 != null) {
                            v0.setCommonMeetsVisible(value != null && value.size() > 0);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        UserProfileView v0 = view;
                        if (v0 != null) {
                            v0.setCommonMeetsVisible(false);
                        }
                    }
                });
            }
        }

        /**
         * The order matters. interactor, relationManager and userObject must be set before
         * resolveLinkedBinder uses them, and loadRelatedBinders needs the interactor created here.
         */
        public void initialize(UserProfile m) {
            this.userObject = m;
            this.interactor = new SharedBinderLoader();
            interactor.subscribe(ServiceLocator.getDefault(), userObject);
            binderManager = MyProfileInteractorImpl.getInstance();
            relationManager = SessionManager.getInstance().getConferenceSession();
            userStatusManager = new BinderInteractorImpl();
            userStatusManager.addListener(this);
            userStatusManager.listArchivedItems(true, null);
            if (userObject.isHost()) {
                binderManager.setStateListener(binderListener);
            }
            resolveLinkedBinder();
            currentUser = binderManager.getConfig();
            refreshListener = new ProfileRefreshListener();
            SessionManager.getInstance().getMessageManager().addBoardListener(refreshListener);
        }

        /**
         * A linked binder alone allows the call. Without one, the camera permission must hold and
         * the user must have no social link.
         */
        public boolean isCallAllowed() {
            return linkedBinder != null ||
                    (SessionManager.getInstance().getMessageManager().canUseCamera() && !userObject.hasSocial());
        }

        public boolean canStartMeetNow() {
            return SessionManager.getInstance().getMessageManager().canUseWhiteboard() &&
                    !userObject.hasSocial();
        }

        /**
         * The contact handler takes priority over the call-button handler, and the method returns
         * false only when neither is set. The casts assume the client delegate is a
         * MepClientDelegate and otherwise throw ClassCastException.
         */
        public boolean handleCallButtonClick() {
            MepClientDelegate.EntityUpdateListener contactHandler = ((MepClientDelegate) MepClient.getClientDelegate()).getContactHandler();
            if (contactHandler != null && userObject != null) {
                Log.i("UserProfile", "Click call button: notify callback");
                contactHandler.onEntityUpdate(null, new UserItem(userObject));
                return true;
            }

            MepClientDelegate.EntityEventListener callHandler = ((MepClientDelegate) MepClient.getClientDelegate()).getCallButtonHandler();
            if (callHandler != null) {
                Log.i("UserProfile", "notifyCallButtonClicked: didTapMeetNow");
                callHandler.onEntityEvent(null, new UserItem(userObject));
                return true;
            } else {
                return false;
            }
        }

        /**
         * Must follow initialize, because updateUserInfo receives userObject. v must not be null,
         * since view is used without a check.
         */
        public void bindView(UserProfileView v) {
            this.view = v;
            checkCommonMeets();
            view.updateUserInfo(userObject);
        }

        /**
         * Throws once destroy has nulled the interactor. Loaded binders are sorted in place; an
         * error sends null to the view.
         */
        public void loadRelatedBinders() {
            if (interactor != null) {
                interactor.loadBoards(new ResultListener<List<UserBinder>>() {
                    @Override
                    public void onSuccess(List<UserBinder> value) {
                        Log.i("UserProfile", "onCompleted()");
                        Collections.sort(value, BINDER_COMPARATOR);
                        UserProfileView v = view;
                        if (v != null) {
                            v.showRelatedBinders(value);
                        }
                    }

                    @Override
                    public void onError(int reason, String errorMessage) {
                        Log.w("UserProfile", "onError(), errorCode={}, message={}", reason, errorMessage);
                        UserProfileView v = view;
                        if (v != null) {
                            v.showRelatedBinders(null);
                        }
                    }
                });
            } else {
                throw new IllegalStateException("mInteractor must not be null");
            }
        }

        /**
         * Re-resolves the linked binder so the call options use the latest one. Only the
         * SERVICE_DEFAULT type starts a call here; any other type is passed to the view together
         * with the binder and the user.
         */
        public void startAudioCall(String meetservicetype) {
            if (userObject == null) {
                Log.w("UserProfile", "startMeet: mUserObject is null!");
                return;
            }

            resolveLinkedBinder();
            String type = SessionManager.getInstance().getMessageCache().getOrgConfig().getSessionServiceType();
            Log.d("UserProfile", "doStartAudioCall: meetServiceType={}", type);
            if ("SERVICE_DEFAULT".equals(type)) {
                UserProfileView v = view;
                if (v != null) {
                    v.showCallProgress();
                }
                MeetFeatures messageManager = SessionManager.getInstance().getMessageManager();
                Fetcher.RequestOptions options = new Fetcher.RequestOptions();
                options.persist = messageManager.canAutoRecordMeet();
                options.user = linkedBinder;
                // Always false, because isDirectCallEnabled returns a constant.
                options.paused = isDirectCallEnabled();

                MeetManager.getInstance().startCall(meetservicetype, new UserItem(userObject), options, new ResultCallback<CallSession>() {
                    @Override
                    public void onCompleted(CallSession result) {
                        // The session is stored in CallManager before the view is told the call
                        // started.
                        CallManager.getInstance().setCall(result);
                        UserProfileView v = view;
                        if (v != null) {
                            v.onCallStarted(userObject);
                            v.hideProgress();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        UserProfileView v = view;
                        if (v != null) {
                            v.showCallError();
                            v.hideProgress();
                        }
                    }
                });
            } else {
                UserProfileView v = view;
                if (v != null) {
                    v.showServiceCall(type, linkedBinder, userObject);
                }
            }
        }

        private boolean isDirectCallEnabled() {
            return false;
        }

        /**
         * Uses the relation when one was resolved and otherwise the user profile. On success,
         * progress is hidden and the chat opens with the returned string.
         */
        public void startChat(boolean isDirectConversation) {
            Log.d("UserProfile", "startChat: isDirectConversation={}", isDirectConversation);

            BaseView v = view;
            if (v != null) {
                v.showProgress();
            }

            PrivateChatCreator creator = new PrivateChatCreator(isDirectConversation, new ResultCallback<String>() {
                @Override
                public void onCompleted(String result) {
                    UserProfileView v = view;
                    if (v != null) {
                        v.hideProgress();
                    }
                    MepClient.openChat(result, 0L, null);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    UserProfileView v = view;
                    if (v != null) {
                        v.hideProgress();
                    }
                }
            });
            if (userRelation != null) {
                creator.execute(userRelation);
            } else {
                creator.execute(userObject);
            }
        }

        /**
         * The factory chooses a handler for the item, and that handler delivers the generated link
         * through the callback.
         */
        public void createQuickLink(ActionLink item, ResultCallback<String> callback) {
            QuickLinkHandlerFactory.create(item).generateLink(item, callback);
        }

        /**
         * For host profiles the entry listener is passed to setEventHandler again before the view
         * is cleared; after that, callbacks drop their results.
         */
        @Override
        public void detachView() {
            if (userObject.isHost()) {
                binderManager.setEventHandler(binderListener);
            }
            view = null;
        }

        /**
         * The interactor and the status manager are nulled after release, so a second destroy
         * skips them. A later loadRelatedBinders then throws.
         */
        @Override
        public void destroy() {
            if (interactor != null) {
                interactor.release();
                interactor = null;
            }

            if (userObject.isHost()) {
                binderManager.setEventHandler(binderListener);
            }

            if (userRelation != null) {
                relationManager.unsubscribeRelation(userRelation, relationListener);
            }

            if (userStatusManager != null) {
                userStatusManager.clearCache();
                userStatusManager = null;
            }

            SessionManager.getInstance().getMessageManager().removeBoardListener(refreshListener);
        }

        /**
         * Board changes only signal the view through onBinderUpdated; nothing is reloaded here.
         */
        private class ProfileRefreshListener implements MeetFeatures.Listener {

            @Override
            public void onChanged() {
                UserProfileView v = view;
                if (v != null) {
                    v.onBinderUpdated();
                }
            }
        }
    }

}
