/*
 * Keeps the member list of one meet binder and feeds it to a MembersView. bindModel must run
 * before attachView, because attachView reads the binder and the service that bindModel creates.
 * Service events and going online call reloadMembers2, which fetches members with listFavorites;
 * when teams are enabled and no team entries are held yet it calls listDrafts first; then
 * refreshMembersList merges both lists, applies a per-user status map as each membership's access
 * level and shows the result. Batch-observer callbacks add or remove team entries, and presence
 * changes update the profiles collected by showEntries. destroy ends the EventBus registration
 * made in bindModel.
 */
package app.meet.ui;

import android.text.TextUtils;

import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.chat.item.ContactInfo;
import app.chat.item.MeetingInfo;
import app.meetings.model.BusEvent;
import app.kit.ApplicationDelegate;
import app.kit.ConverterProvider;
import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;
import app.meet3.EntryStore;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.PresenceInteractor;
import app.meet3.ResultCallback;
import app.meet3.ResultListener;
import app.meet3.UserCapInteractor;
import app.meet3.UserCapInteractorImpl;
import app.meet3.UserMeetsInteractor;
import app.meet3.VendorMeetService;
import app.model.Board;
import app.model.GroupMembership;
import app.model.UserBinder;
import app.model.UserProfile;
import app.sync.PresenceManager;
import app.sync.SessionManager;
import app.time.DateUtils;
import app.util4.BoardMeetUtil;
import app.util5.MeetUtil;

public abstract class BaseMembersPresenter implements MeetListPresenter, ApiClient.BatchObserver, PresenceManager.PresenceListListener {
    /**
     * Tag passed to every log call in this class.
     */
    private static final String TAG = "r";
    /**
     * Closed in destroy; not used otherwise here.
     */
    protected final VendorMeetService disposables = new UserMeetsInteractor();
    /**
     * Its config is read by canEdit and isMeetEnded; bindModel reads the same config through a
     * fresh getInstance call.
     */
    private final EntryStore settings = MyProfileInteractorImpl.getInstance();
    protected MembersView view;
    protected String binderId;
    protected UserBinder binder;
    protected UserBinder originalBinder;
    protected ApiClient membersService;
    /**
     * Last result of listFavorites; each reload replaces the list reference instead of merging
     * into it.
     */
    private List<GroupMembership> members = new ArrayList<>();
    private PresenceManager presenceManager = SessionManager.getInstance().getPresenceManager();
    protected boolean initialized = false;
    protected String meetUrl;
    protected Board meetSettings;
    /**
     * Overwritten from config in bindModel. When true, team-sourced memberships are left out of
     * the displayed list and the teamMembers entries are shown in their place.
     */
    private boolean teamsEnabled = true;
    /**
     * Filled by listDrafts; onBatchStart appends to it and onBatchFailed removes from it, so it
     * changes between reloads.
     */
    private List<GroupMembership> teamMembers = new ArrayList<>();
    /**
     * Profiles collected by showEntries across calls; onPresenceListChanged writes presence status
     * into them.
     */
    private List<UserProfile> rsvpMembers = new ArrayList<>();
    /**
     * Set by showStatus; the default is 10.
     */
    protected int maxMembers = 10;
    /**
     * Rebuilt on every refreshMembersList, and the same list object is passed to view.showMembers.
     */
    protected List<GroupMembership> displayedMembers = new ArrayList<>();
    /**
     * While true, onReset and bus event 194 leave the view open. Nothing in this class sets it.
     */
    protected boolean restarting = false;

    /**
     * Clears the team list before the fetch, so until the callback arrives refreshMembersList sees
     * no team entries. On error the team list stays empty and the members are shown without it.
     */
    private void subscribeTeams() {
        teamMembers.clear();

        membersService.listDrafts(new ResultListener<List<GroupMembership>>() {
            @Override
            public void onSuccess(List<GroupMembership> drafts) {
                Log.d(TAG, "subscribeTeams teams = {}", drafts);
                // The fetched list replaces the reference, so entries added by onBatchStart while
                // the fetch was running are dropped.
                teamMembers = drafts;
                refreshMembersList();
            }

            @Override
            public void onError2(int errorCode,  String message) {
                Log.d(TAG, "subscribeTeams error, errorCode={}, message={}", errorCode, message);
                refreshMembersList();
            }
        });
    }

    /**
     * Builds displayedMembers and refreshes statuses. Example: members [A, B(from team)], teams
     * enabled, teamMembers [T1] gives displayed [A, T1] and user ids [A]. The status lookup sends
     * only the ids of non-team members, but its result is applied to every displayed entry that
     * has a user id.
     */
    private void refreshMembersList() {
        List<String> favorites = new ArrayList<>();
        displayedMembers.clear();
        for (GroupMembership membership : members) {
            if (teamsEnabled && membership.isFromTeam()) {
                continue;
            }
            displayedMembers.add(membership);
            favorites.add(membership.getUserId());
        }
        if (teamsEnabled) {
            displayedMembers.addAll(teamMembers);
        }
        // After destroy nulls the service, the rebuilt list is never shown.
        if (membersService != null) {
            membersService.listByFilter(binder, favorites, true, new ResultListener<Map<String, Integer>>() {
                @Override
                public void onSuccess(final Map<String, Integer> rsvp) {
                    Log.d(TAG, "retrieveMembersRSVPStatus: {}", rsvp);
                    //update status here
                    for (GroupMembership membership : displayedMembers) {
                        if (!TextUtils.isEmpty(membership.getUserId())) {
                            Integer status = rsvp.get(membership.getUserId());
                            // A user missing from the map keeps the access level it had before.
                            if (status != null) {
                                membership.setAccessLevel(status);
                            }
                        }
                    }

                    if (view != null) {
                        view.showMembers(displayedMembers);
                    }
                }

                // On error the list is still shown, with the access levels it already had.
                @Override
                public void onError2(int errorCode,  String message) {
                    Log.e(TAG, "retrieveMembersRSVPStatus: errorCode = {} message = {}", errorCode, message);

                    if (view != null) {
                        view.showMembers(displayedMembers);
                    }
                }
            });
        }
    }

    /**
     * The second argument is true when editing is allowed or the service is connected. It runs
     * only from service events set up in attachView.
     */
    private void updateViewHeader() {
        if (view != null) {
            view.hideProgress();
            view.showBinderInfo(binder, canEdit() || membersService.isConnected());
            view.showMeetSettings(meetSettings);
        }
    }

    /**
     * On success it replaces members. When teams are enabled and no team entries are held, it
     * fetches them first (subscribeTeams refreshes the list afterward); otherwise it refreshes at
     * once. On error the view keeps the list it already shows.
     */
    private void reloadMembers2() {
        Log.d(TAG, "reloadMembers()");
        if (membersService != null) {
            membersService.listFavorites(new ResultListener<List<GroupMembership>>() {
                @Override
                public void onSuccess(List<GroupMembership> groupMemberships) {
                    Log.d(TAG, "reloadMembers onCompleted");
                    members = groupMemberships;
                    if (teamsEnabled && teamMembers.isEmpty()) {
                        subscribeTeams();
                    } else {
                        refreshMembersList();
                    }
                }

                @Override
                public void onError2(int errorCode,  String message) {
                    Log.d(TAG, "reloadMembers error, errorCode={}, messge={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void onPresenceListChanged(Collection<PresenceInteractor.PresenceData> changedDatas) {
        // Each change updates at most one profile, the first with the same user id, and the status
        // is stored through setDisplayOrder.
        boolean hasPresenceChanged = false;
        for (PresenceInteractor.PresenceData data : changedDatas) {
            for (UserProfile profile : rsvpMembers) {
                if (data.userId.equals(profile.getUserId())) {
                    profile.setDisplayOrder(data.status);
                    hasPresenceChanged = true;
                    break;
                }
            }
        }
        if (hasPresenceChanged && view != null) {
            // The view is asked to refresh with null rather than the changed entries.
            view.updatePresence(null);
        }
    }

    @Override
    public void showExtraInfo(Map<String, String> params) {
        if (membersService != null) {
            // The callback is null, so the result of the save is not observed.
            membersService.saveMap(params, null);
        }
    }

    /**
     * Returns team-sourced members whose teams are not all among the group ids of the self
     * memberships in excludes. Example: teams [g1, g2] with self groups [g1] is included, and with
     * [g1, g2] it is left out; a member with no teams is always left out. The result is empty when
     * teams are disabled.
     */
    @Override
    public List<ContactInfo> buildMeetEntries(List<GroupMembership> excludes) {
        List<String> teamIds = new ArrayList<>();
        if (excludes != null) {
            for (GroupMembership membership : excludes) {
                if (membership.isSelf()) {
                    teamIds.add(membership.getGroupId());
                }
            }
        }

        List<ContactInfo> ret = new ArrayList<>();
        for (GroupMembership member : members) {
            if (!teamsEnabled || !member.isFromTeam()) {
                continue;
            }
            if (!teamIds.containsAll(member.getTeams())) {
                ret.add(ContactInfo.ofUser(member));
            }
        }
        return ret;
    }

    @Override
    public void detachView() {
        // Only the view and the presence listener are released; the service and the EventBus
        // registration last until destroy.
        view = null;
        presenceManager.removeListListener(this);
    }

    /**
     * Only UserProfile values are kept; they are appended to rsvpMembers and presence is requested
     * in chunks of 500. Example: 1200 users gives [0,500), [500,1000), [1000,1200). Each chunk
     * that succeeds calls view.updatePresence with the full entries list, so the view can be
     * updated once per chunk.
     */
    @Override
    public void showEntries(final List<ContactInfo> entries) {
        if (entries != null && entries.size() > 0) {
            List<UserProfile> users = new ArrayList<>();
            for (ContactInfo info : entries) {
                if (info.getValue() instanceof UserProfile) {
                    users.add((UserProfile) info.getValue());
                }
            }
            rsvpMembers.addAll(users);
            //query pagination
            final int size = users.size();
            final int perLimit = 500;
            for (int start = 0; start < size; ) {
                int end = start + perLimit;
                end = Math.min(size, end);
                List<UserProfile> data = users.subList(start, end);
                Log.d(TAG, "query presence pagination, {} - {}...", start, end);
                presenceManager.updateUsersPresence(data, new ResultListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Log.d(TAG, "queryPresenceStatus onCompleted.");
                        if (view != null) {
                            view.updatePresence(entries);
                        }
                    }

                    @Override
                    public void onError2(int errorCode,  String message) {
                        Log.i(TAG, "queryPresenceStatus error, errorCode={}, message={}", errorCode, message);
                    }
                });
                start = end;
            }
        }
    }

    @Override
    public void onBatchStart(List<GroupMembership> entities) {
        // Appended without a duplicate check, then the displayed list is rebuilt.
        teamMembers.addAll(entities);

        refreshMembersList();
    }

    /**
     * Must run before attachView. The EventBus registration here is paired with the unregister in
     * destroy, and binder and originalBinder start as the same object. The session-cap callback
     * ignores both outcomes.
     */
    @Override
    public void bindModel(UserBinder b) {
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        teamsEnabled = MyProfileInteractorImpl.getInstance().getConfig().isTeamsEnabled();
        binder = b;
        originalBinder = b;
        Board board = new Board();
        board.setBoardId(binder.getBoardId());
        meetUrl = board.getOriginalSessionKey();
        membersService = new BinderActionsFactory();
        UserCapInteractor settings = UserCapInteractorImpl.getInstance();
        settings.fetchSessionCap(binder.getMeetSessionKey(), new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {

            }

            @Override
            public void onError2(int errorCode,  String message) {

            }
        });
    }

    @Override
    public List<GroupMembership> getMeetList() {
        // Unlike displayedMembers, no team-source filtering is done here, so both lists are
        // returned whole, members first.
        List<GroupMembership> ret = new ArrayList<>(members);
        ret.addAll(teamMembers);
        return ret;
    }

    /**
     * Reports a change of start, end, or topic against the binder's timezone. The binder rule is
     * normalized by deserializing and then serializing it with the server converter. When
     * isRecurrChecked is false, that string is also compared with info.getHostId(). With no
     * converter the string stays empty, so any non-empty host id counts as changed.
     */
    protected boolean isMeetInfoTimeChanged(MeetingInfo info, boolean isRecurrChecked) {
        Date startTime = new Date(binder.getScheduledStartTime());
        Date endTime = new Date(binder.getScheduledEndTime());
        String recurr = "";
        ConverterProvider converterProvider = ApplicationDelegate.getInstance().getServerHelper();
        if (converterProvider != null) {
            final RepeatEntity entity = converterProvider.getConverter().deserialize(binder.getRrule());
            recurr = converterProvider.getConverter().serialize(entity);
        }

        boolean isChanged = false;
        isChanged = !(DateUtils.isSameTime(info.getStartDate(), startTime)
          && DateUtils.isSameTime(info.getEndDate(), endTime)
          && TextUtils.equals(info.getTopic(), binder.getMeetTimezone()));
        if (!isRecurrChecked) {
            isChanged |= !TextUtils.equals(info.getHostId(), recurr);
        }
        Log.d(TAG, "isMeetInfoTimeChanged isChanged = {}", isChanged);
        return isChanged;
    }

    /**
     * Needs the binder and the service from bindModel. The presence listener added here is removed
     * in detachView. Online changes refresh the header and reload; sync and item load, remove, or
     * update events reload; error, failure, or warning events refresh the header only; a reset
     * closes the view unless restarting.
     */
    @Override
    public void attachView(final MembersView ui) {
        view = ui;
        meetSettings = new Board();
        meetSettings.setBoardId(binder.getBoardId());
        binderId = binder.getMeetOriginalBoardId();

        presenceManager.addListListener(this);
        ApiClient.FullListenerAdapter listener = new ApiClient.FullListenerAdapter() {

            @Override
            public void onOnlineChanged(boolean online) {
                updateViewHeader();
                reloadMembers2();
            }

            @Override
            public void onSyncStarted() {
                Log.d(TAG, "onBinderRSVPUpdated");
                reloadMembers2();
            }

            @Override
            public void onReset() {
                Log.d(TAG, "onBinderDeleted");
                if (view != null && !restarting) {
                    view.close();
                }
            }

            @Override
            public void onItemsLoaded(List<GroupMembership> drafts) {
                reloadMembers2();
            }

            @Override
            public void onItemsRemoved(List<GroupMembership> drafts) {
                reloadMembers2();
            }

            @Override
            public void onErrorCode(int errorCode,  String message) {
                updateViewHeader();
            }

            @Override
            public void onFailure(int errorCode, String message) {
                updateViewHeader();
            }

            @Override
            public void onItemsUpdated(List<GroupMembership> drafts) {
                reloadMembers2();
            }

            @Override
            public void onWarning(int errorCode, String message) {
                updateViewHeader();
            }

        };
        membersService.setEventListener(listener);
        // The callback is null; profile results arrive through the event listener set just above.
        membersService.fetchProfile(binder, null);
        // The batch observer is only registered when teams are enabled, so onBatchStart,
        // onBatchFailed and onBatchWarning never run otherwise.
        if (teamsEnabled) {
            membersService.setBatchObserver(this);
        }
    }

    @org.greenrobot.eventbus.Subscribe
    public void onSubscribeEvent(BusEvent event) {
        // Only code 194 is handled, and it closes the view unless a restart is in progress.
        if (event.getCode() == 194) {
            if (view != null && !restarting) {
                view.close();
            }
        }
    }

    /**
     * After the service is nulled, refreshMembersList, reloadMembers2 and showExtraInfo skip their
     * service calls.
     */
    @Override
    public void destroy() {
        disposables.close();
        if (membersService != null) {
            membersService.disconnect();
            membersService = null;
        }
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    /**
     * Returns true as soon as any compared pair differs. Each pair is compared exactly as written,
     * between MeetingInfo getters and binder, meetSettings, or service values. The recurrence
     * string is normalized the same way as in isMeetInfoTimeChanged. Needs attachView (for
     * meetSettings) and a live service.
     */
    @Override
    public boolean isRepeatChanged(MeetingInfo info) {
        Date startTime = new Date(binder.getScheduledStartTime());
        Date endTime = new Date(binder.getScheduledEndTime());
        String agenda = binder.getMeetAgenda();
        boolean isPaid = membersService.isConnected();
        boolean isHostVideoOn = meetSettings.isApiHostVideoOn();
        boolean isParticipantVideoOn = meetSettings.isApiParticipantVideoOn();
        boolean isMuteUponEntry = meetSettings.isApiMuteParticipantsUponEntry();
        String recurr = "";
        ConverterProvider converterProvider = ApplicationDelegate.getInstance().getServerHelper();
        if (converterProvider != null) {
            final RepeatEntity entity = converterProvider.getConverter().deserialize(binder.getRrule());
            recurr = converterProvider.getConverter().serialize(entity);
        }
        return !(TextUtils.equals(info.getMeetingName(), binder.getDisplayName())
          && DateUtils.isSameTime(info.getStartDate(), startTime)
          && DateUtils.isSameTime(info.getEndDate(), endTime)
          && TextUtils.equals(agenda, info.getJoinUrl())
          && isPaid == info.isConnected()
          && isHostVideoOn == info.isMuteOnEntry()
          && isParticipantVideoOn == info.isHostVideo()
          && isMuteUponEntry == info.isAutoRecord()
          && TextUtils.equals(info.getHostId(), recurr)
          && TextUtils.equals(info.getTopic(), binder.getMeetTimezone())
          && info.getDuration() == binder.getMeetReminderInterval()
          && info.isWaitingRoomEnabled() == binder.isWaitingRoomEnabled()
          && info.isPasswordProtected() == binder.isPasswordProtected()
          && info.isPrivateMeeting() == binder.isPrivate());
    }

    @Override
    public void onBatchFailed(List<GroupMembership> members) {
        // Removes by equals; then the list is rebuilt with what is left.
        teamMembers.removeAll(members);
        refreshMembersList();
    }

    @Override
    public String getBinderId() {
        // Returns the name of a Board built from binderId. Before attachView, or when the id is
        // empty, it returns "".
        if (!TextUtils.isEmpty(binderId)) {
            Board board = new Board();
            board.setBoardId(binderId);
            return board.getName();
        } else {
            return "";
        }
    }

    @Override
    public boolean isRepeatable() {
        return MeetUtil.isMeetRestrictedForEvent(binder);
    }

    @Override
    public boolean isLoading() {
        return BoardMeetUtil.isEnabledMeet(binder);
    }

    @Override
    public void showStatus(int max) {
        // Only stored; nothing in this class reads maxMembers.
        maxMembers = max;
    }

    @Override
    public boolean canEdit() {
        // True only when teams are enabled in config and the message manager reports online
        // support.
        return settings.getConfig().isTeamsEnabled()
          && SessionManager.getInstance().getMessageManager().isOnlineSupported();
    }

    @Override
    public boolean isMeetEnded() {
        // Same config check as canEdit, paired with invite support.
        return settings.getConfig().isTeamsEnabled()
          && SessionManager.getInstance().getMessageManager().isInviteSupported();
    }

    @Override
    public void onBatchWarning(List<GroupMembership> drafts) {
        // Rebuilds the displayed list without changing teamMembers.
        refreshMembersList();
    }
}
