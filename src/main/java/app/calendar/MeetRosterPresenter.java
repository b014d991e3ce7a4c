/*
 * Presenter for a roster screen that picks contacts and starts meets with them. bindModel sorts
 * incoming entities into visible members, hidden team members and binder members; attachView hands
 * the visible list to the view and subscribes to presence changes, which detachView undoes.
 * showEntities queries presence in pages, and onPresenceListChanged writes the returned statuses
 * into cached profiles. sendInvitation either starts a direct meet with one user or starts a meet
 * and then invites the chosen contacts through InviteCallback. The view can be null when any
 * callback arrives, so each use is guarded.
 */
package app.calendar;

import android.text.TextUtils;

import app.call3.CallManager;
import app.chat.item.ContactInfo;
import app.core.UserItem;
import app.meet.config.MeetFeatureConfig;
import app.meet3.ApiClient;
import app.meet3.BinderInteractorImpl;
import app.meet3.EntryStore;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.PresenceInteractor;
import app.meet3.ResultListener;
import app.meet3.UserMeetsInteractor;
import app.meet3.VendorMeetService;
import app.model.UserBoard;
import app.model.Group;
import app.model.GroupMembership;
import app.model.UserBinder;
import app.model.UserProfile;
import app.repository.Fetcher;
import app.ui.listener.ResultCallback;
import app.util4.BoardMeetUtil;
import app.util4.UserCapUtil;
import app.util5.MeetUtil;
import call.CallSession;
import com.belrazo.binder.ui.common.ProgressDialogManager;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.ListItem;
import com.belrazo.util.Log;
import app.sync.PresenceManager;
import app.sync.SessionManager;
import app.sync.UnreadBinderIndex;
import query.BinderQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MeetRosterPresenter implements EntitySelectView, PresenceManager.PresenceListListener {
    static final String TAG = "r";
    /**
     * Created in bindModel through createSession and closed and cleared in destroy;
     * UpdateMeetCallback skips its update once this is null.
     */
    VendorMeetService meetSession;
    private PresenceManager presenceManager;
    private EntryStore userSession;
    private ApiClient sessionCache;
    /**
     * Visible contacts handed to the view; bindModel leaves out hosts other than the current user
     * and, for owners, team members.
     */
    List<ContactInfo> members = new ArrayList<>();
    /**
     * Team members that bindModel withholds from the visible list when the current user is an
     * owner; getContacts returns this list.
     */
    List<ContactInfo> hiddenMembers = new ArrayList<>();
    /**
     * Memberships compared with the chosen contacts to decide whether an existing binder can be
     * reused for a meet.
     */
    List<GroupMembership> binderMembers = new ArrayList<>();
    /**
     * Every bound member and user, including the hosts left out of members; getSelectedEntities
     * returns this list.
     */
    List<UserProfile> allEntities = new ArrayList<>();
    /**
     * Null before attachView and after detachView; every callback checks it before use.
     */
    RosterView view;
    private boolean isAdmin;
    /**
     * Profiles from each showEntities call are appended and never removed; presence updates are
     * matched against this list by user id.
     */
    private List<UserProfile> presenceUsers;

    /**
     * Reacts to the result of starting a meet: on success it invites the held contacts and, when a
     * title was given, pushes that title to the meet.
     */
    class InviteCallback implements MeetManager.StartListener {
        final List contacts;
        final String title;
        final boolean persist;
        final MeetRosterPresenter presenter;

        /**
         * Ends the invite request; both outcomes hide progress, and errors also pass their index
         * to UserCapUtil.
         */
        class InviteFinishCallback implements Callback<Void> {
            final InviteCallback inviteCallback;

            @Override
            public void onSuccess(Void response) {
                if (inviteCallback.presenter.view != null) {
                    inviteCallback.presenter.view.hideProgress();
                }
            }

            @Override
            public void onError(ListItem listItem) {
                if (inviteCallback.presenter.view != null) {
                    inviteCallback.presenter.view.hideProgress();
                }
                Log.e(MeetRosterPresenter.TAG, "onError called with: errorCode = {}, message = {}", listItem.getIndex(), listItem.getLabel());
                UserCapUtil.handleMeetErrorCode(listItem.getIndex());
            }

            InviteFinishCallback(InviteCallback inviteCallback) {
                this.inviteCallback = inviteCallback;
            }
        }

        /**
         * Receives the meet's binder from queryMeet and sends the title and persist flag to it
         * through the presenter's session.
         */
        class UpdateMeetCallback implements ResultListener<UserBinder> {
            final InviteCallback inviteCallback;

            /**
             * Result of the title update; success is ignored and failures are only logged.
             */
            class UpdateMeetErrorCallback implements ResultListener<UserBoard> {
                final UpdateMeetCallback updateMeetCallback;

                @Override
                public void onSuccess(UserBoard userBinder) {
                }

                @Override
                public void onError2(int errCode, String errMsg) {
                    Log.e(MeetRosterPresenter.TAG, "onError updateMeet: errorCode = {}, message = {}", errCode, errMsg);
                }

                UpdateMeetErrorCallback(UpdateMeetCallback updateMeetCallback) {
                    this.updateMeetCallback = updateMeetCallback;
                }
            }

            @Override
            public void onError2(int i, String str) {
            }

            @Override
            public void onSuccess(UserBinder binder) {
                // Skips the update once the presenter has been destroyed (meetSession null) or
                // when there is no title.
                if (!(inviteCallback.presenter.meetSession == null || TextUtils.isEmpty(inviteCallback.title))) {
                    // Passes the binder's own waiting-room flag back so this update keeps that
                    // setting as it is.
                    inviteCallback.presenter.meetSession.updatePageSchedule(binder, null, 0, 0, null, inviteCallback.title, inviteCallback.persist, null, null, null, Boolean.valueOf(false), Boolean.valueOf(false), binder.isWaitingRoomEnabled(), new UpdateMeetErrorCallback(this));
                }
            }

            UpdateMeetCallback(InviteCallback inviteCallback) {
                this.inviteCallback = inviteCallback;
            }
        }

        @Override
        public void onFailed(int i, String str) {
            // Error code 413 is surfaced as a session-full error; any failure also dismisses the
            // shared progress dialog and the view's progress.
            if (i == 413 && presenter.view != null) {
                presenter.view.showSessionFullError();
            }
            ProgressDialogManager.dismissDialog();
            if (presenter.view != null) {
                presenter.view.hideProgress();
            }
        }

        @Override
        public void onStarted(String meetId) {
            // With no contacts there is nothing to invite, so progress is hidden here; otherwise
            // InviteFinishCallback hides it when the invite request ends.
            if (contacts == null || contacts.size() <= 0) {
                if (presenter.view != null) {
                    presenter.view.hideProgress();
                }
            } else {
                List<String> emails = new ArrayList();
                List<String> phones = new ArrayList();
                List<String> userIds = new ArrayList();
                List<String> groupIds = new ArrayList();
                List<String> externalIds = new ArrayList();
                // Each contact lands in at most one list: a Group gives its id, a self membership
                // gives its tally group's id, and anything else uses the first non-empty of user
                // id, alias, email, then phone. A contact with user id "u1" and an email goes only
                // into userIds; a contact with none of the four is dropped.
                for (ContactInfo contactInfo : (List<ContactInfo>) contacts) {
                    if (contactInfo != null) {
                        Object object = contactInfo.getValue();
                        if (object instanceof Group) {
                            groupIds.add(((Group) object).getGroupId());
                        } else if ((object instanceof GroupMembership) && ((GroupMembership) object).isSelf()) {
                            Group group = ((GroupMembership) object).getTally();
                            if (group != null) {
                                groupIds.add(group.getGroupId());
                            }
                        } else {
                            String email2 = contactInfo.getEmail2();
                            String phoneNumber = contactInfo.getPhoneNumber();
                            String userId = contactInfo.getUserId2();
                            String externalId = contactInfo.getAlias();
                            if (!TextUtils.isEmpty(userId)) {
                                userIds.add(userId);
                            } else if (!TextUtils.isEmpty(externalId)) {
                                externalIds.add(externalId);
                            } else if (!TextUtils.isEmpty(email2)) {
                                emails.add(email2);
                            } else if (!TextUtils.isEmpty(phoneNumber)) {
                                phones.add(phoneNumber);
                            }
                        }
                    }
                }
                BinderQuery query = new BinderQuery();
                query.setEmails(emails);
                query.setPhoneNumbers(phones);
                query.setUserIds(userIds);
                query.setGroupIds(groupIds);
                query.setAliases(externalIds);
                // All five lists go out in one request, and empty lists are still set on the
                // query.
                MeetManager.getInstance().inviteFromRequest(query, null, new InviteFinishCallback(this));
            }
            // The title update is fetched independently of the invite request and runs whether or
            // not there were contacts.
            if (!TextUtils.isEmpty(title)) {
                new BinderInteractorImpl().queryMeet(meetId, new UpdateMeetCallback(this));
            }
            // The view is told the invites were sent and the roster is closed at once, before the
            // invite or title callbacks report back.
            if (presenter.view != null) {
                presenter.view.onInvitesSent();
                presenter.view.closeRoster();
            }
        }

        InviteCallback(MeetRosterPresenter meetRosterPresenter, List list, String title, boolean persist) {
            presenter = meetRosterPresenter;
            contacts = list;
            this.title = title;
            this.persist = persist;
        }
    }

    /**
     * bindModel calls this to make the session that destroy later closes.
     */
    VendorMeetService createSession() {
        return new UserMeetsInteractor();
    }

    /**
     * Only fetches the presence manager; registering as its listener waits until attachView.
     */
    public MeetRosterPresenter() {
        presenceUsers = new ArrayList();
        presenceManager = SessionManager.getInstance().getPresenceManager();
    }

    @Override
    public void attachView(RosterView memberSelectView) {
        view = memberSelectView;
        if (memberSelectView != null) {
            view.setMembers(members);
        }
        presenceManager.addListListener(this);
    }

    @Override
    public void destroy() {
        if (meetSession != null) {
            meetSession.close();
            meetSession = null;
        }
        if (userSession != null) {
            userSession = null;
        }
        if (sessionCache != null) {
            sessionCache.disconnect();
            sessionCache = null;
        }
    }

    @Override
    public void detachView() {
        view = null;
        presenceManager.removeListListener(this);
    }

    private void sendInvite(String topic, String boardId, List<ContactInfo> contactInfos, String title, Fetcher.RequestOptions options) {
        // persist is false when options is null; topic, board id and the contacts are carried into
        // InviteCallback for the invite step.
        boolean persist = options != null && options.persist;
        MeetManager.getInstance().startMeetWithOptions(topic, null, boardId, false, persist, options.useCache, new InviteCallback(this, contactInfos, title, persist));
    }

    @Override
    public void showEntities(List<ContactInfo> entities) {
        if (entities != null && entities.size() > 0) {
            // Captured by the anonymous listener so each page's success can refresh with the whole
            // list.
            final List<ContactInfo> finalEntities = entities;
            List list = new ArrayList();
            for (ContactInfo contactInfo : finalEntities) {
                if (contactInfo.getValue() instanceof UserProfile) {
                    list.add((UserProfile) contactInfo.getValue());
                }
            }
            presenceUsers.addAll(list);
            int size = list.size();
            // Presence is queried in pages of 500 users.
            for (int i = 0; i < size; i += 500) {
                int endIndex = Math.min(size, i + 500);
                List subList = list.subList(i, endIndex);
                Log.d(TAG, "query presence pagination, {} - {}...", Integer.valueOf(i), Integer.valueOf(endIndex));
                presenceManager.queryPresenceList(subList, new ResultListener<List<PresenceInteractor.PresenceData>>() {
                    @Override
                    public void onSuccess(List<PresenceInteractor.PresenceData> c) {
                        Log.d(MeetRosterPresenter.TAG, "queryPresenceStatus onCompleted.");
                        if (view != null) {
                            view.refreshMembers(finalEntities);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        Log.i(MeetRosterPresenter.TAG, "queryPresenceStatus error, errorCode={}, message={}", Integer.valueOf(errorCode), message);
                    }
                });
            }
        }
    }

    @Override
    public void bindModel(List<EntityVO> entities) {
        boolean isAdminMatter;
        isAdmin = MyProfileInteractorImpl.getInstance().getConfig().isOwner();
        meetSession = createSession();
        userSession = MyProfileInteractorImpl.getInstance();
        if (entities != null) {
            for (EntityVO entityVO : entities) {
                if (entityVO instanceof BinderMemberVO) {
                    GroupMembership member = ((BinderMemberVO) entityVO).toBinderMember();
                    allEntities.add(member);
                    isAdminMatter = !member.isSelf() && member.isHost();
                    if (!isAdminMatter) {
                        if (isAdmin && member.isFromTeam()) {
                            hiddenMembers.add(ContactInfo.ofUser(member));
                        } else {
                            binderMembers.add(member);
                            members.add(ContactInfo.ofUser(member));
                        }
                    }
                } else if (entityVO instanceof UserObjectVO) {
                    UserProfile user = ((UserObjectVO) entityVO).toUserObject();
                    members.add(ContactInfo.ofUser(user));
                    allEntities.add(user);
                }
            }
        }
    }

    @Override
    public UserBinder getMeetForEntity(UserProfile userObject) {
        UserBinder userBinder = null;
        UnreadBinderIndex syncManager = SessionManager.getInstance().getSyncManager();
        SessionManager.getInstance().getConferenceSession();
        UserProfile profile = MyProfileInteractorImpl.getInstance().getConfig();
        boolean isOwner = profile.isOwner();
        boolean isRight = userObject.isOwner();
        if (isOwner && isRight) {
            userBinder = syncManager.findBinderByUserId(userObject.getUserId());
        } else if (isOwner || isRight) {
            userBinder = syncManager.findBinderByUserId(userObject.getUserId());
            if (userBinder == null) {
                userBinder = syncManager.findBinderByUserId(userObject.getUserId());
            }
        }
        return userBinder;
    }

    @Override
    public void onPresenceListChanged(Collection<PresenceInteractor.PresenceData> presenceDatas) {
        boolean needRefresh = false;
        for (PresenceInteractor.PresenceData presenceData : presenceDatas) {
            for (UserProfile user : presenceUsers) {
                if (presenceData.userId.equals(user.getUserId())) {
                    user.setDisplayOrder(presenceData.status);
                    needRefresh = true;
                    break;
                }
            }
        }
        if (needRefresh && view != null) {
            view.refreshMembers(null);
        }
    }

    @Override
    public void sendInvitation(final String title, UserBinder binder, final Fetcher.RequestOptions options, List<ContactInfo> contacts) {
        UserProfile entity = null;
        boolean sendStart = hasEntities(contacts);
        if (sendStart) {
            Object obj = contacts.get(0).getValue();
            if (obj instanceof UserProfile) {
                entity = (UserProfile) obj;
                // Without a given binder, an existing binder for that user is looked up and used
                // for the meet.
                if (binder == null) {
                    options.user = getMeetForEntity(entity);
                    options.paused = isSelfAdmin(entity);
                }
            }
        }
        if (sendStart && MeetFeatureConfig.isVoipAllowed()) {
            if (view != null) {
                view.showLoading();
            }
            if (binder != null) {
                // The given binder is reused only when its members match the chosen contacts;
                // otherwise options.user is cleared and the meet starts without it.
                if (BoardMeetUtil.areMembersSynced(binderMembers, contacts)) {
                    options.user = binder;
                } else {
                    options.user = null;
                    options.paused = isSelfAdmin(entity);
                }
            }
            final UserProfile finalEntity = entity;
            MeetManager.getInstance().startMeetForUser(title, new UserItem(entity), options, new ResultCallback<CallSession>() {
                @Override
                public void onSuccess(CallSession session) {
                    // The call session is registered with CallManager before the view reacts.
                    CallManager.getInstance().setCall(session);
                    if (view != null) {
                        view.onMeetStarted(finalEntity);
                        view.hideProgress();
                        view.closeRoster();
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    // As in InviteCallback, code 413 is shown as a session-full error; every error
                    // hides progress.
                    if (errCode == 413 && view != null) {
                        view.showSessionFullError();
                    }
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
            // Returning here keeps the direct meet from also going down the invite path below.
            return;
        }
        if (view != null) {
            view.hideLoading();
        }
        // The board id stays null unless a given binder's members match the contacts, in which
        // case the new meet uses that board.
        String binderID = null;
        if (binder != null) {
            if (BoardMeetUtil.areMembersSynced(binderMembers, contacts)) {
                binderID = binder.getBoardId();
            } else {
                options.user = null;
            }
        }
        // The title is used as the meet topic here; InviteCallback gets a null title, so it sends
        // no title update.
        sendInvite(title, binderID, contacts, null, options);
    }

    @Override
    public List<UserProfile> getSelectedEntities() {
        return allEntities;
    }

    @Override
    public List<ContactInfo> getContacts() {
        return hiddenMembers;
    }

    @Override
    public boolean isAllSelected() {
        return MeetUtil.isMeetLocked(MeetManager.getInstance().getBinderObject());
    }

    @Override
    public boolean hasEntities(List<ContactInfo> entityVOs) {
        return entityVOs != null && entityVOs.size() == 1 && entityVOs.get(0).getValue() instanceof UserProfile;
    }

    private boolean isSelfAdmin(UserProfile member) {
        // Always returns false, so options.paused is false wherever sendInvitation assigns it.
        return false;
    }
}
