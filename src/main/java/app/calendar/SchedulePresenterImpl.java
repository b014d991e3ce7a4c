/*
 * Prepares a default meeting, creates it through the meet service and invites the chosen contacts,
 * optionally syncing a local board first. attachView builds a default MeetingInfo from the start
 * time set in bindModel, so bindModel must run first. scheduleMeeting either starts a board sync,
 * whose callbacks call it again with the flag set, or creates the page and then sends invites.
 * Presence results are batched and written into tracked profiles. EventBus registration in
 * bindModel is undone by destroy, and the presence listener added in attachView is removed by
 * detachView.
 */
package app.calendar;

import android.text.TextUtils;

import app.chat.item.ContactInfo;
import app.chat.item.MeetingInfo;
import app.meet3.EntryStore;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.PresenceInteractor;
import app.meet3.ResultListener;
import app.meet3.UserMeetsInteractor;
import app.meet3.VendorMeetService;
import app.model.Group;
import app.model.GroupMembership;
import app.model.UserBoard;
import app.model.UserBinder;
import app.model.UserProfile;
import app.sync.PresenceManager;
import app.sync.SessionManager;
import app.util4.BoardMeetUtil;
import app.util4.UserCapUtil;
import app.util6.ContactRequest;

import com.belrazo.util.Log;

import app.meetings.model.BusEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import query.BinderQuery;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Presenter that schedules meets and queries the presence of the selected contacts.
 */
public class SchedulePresenterImpl implements SchedulePresenter, PresenceManager.PresenceListListener {
    static final String TAG = "y";
    private final VendorMeetService meetingApi = new UserMeetsInteractor();
    /**
     * Profile singleton whose config is read by canSchedule and canJoinMeet.
     */
    private final EntryStore session = MyProfileInteractorImpl.getInstance();
    ScheduleView view;
    /**
     * The listener is added in attachView and removed in detachView.
     */
    private PresenceManager meetManager = SessionManager.getInstance().getPresenceManager();
    /**
     * Zero means bindModel was given no start time. setDefaultTimeRange then takes its date from
     * the epoch instant.
     */
    private long startTime = 0;
    /**
     * Each queryPresence call appends its profiles here, so repeated calls add them again.
     * onPresenceListChanged searches this list.
     */
    private List<UserProfile> mContacts = new ArrayList<UserProfile>();

    // Package-private: SyncBoardCallback and QueryBinderCallback clear it when the sync fails.
    boolean scheduling;

    /**
     * The date comes from startTime and the time of day from now, rounded up to the next half
     * hour; the end is one hour later. For example, 10:17 gives 10:30 to 11:30, 10:45 gives 11:00
     * to 12:00, and 10:00 or 10:30 still move ahead 30 minutes. At 23:45, Calendar.add carries the
     * start into the next day.
     */
    private void setDefaultTimeRange(Long startTime, MeetingInfo data) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTime);
        Calendar start = Calendar.getInstance();
        int hourOfDay = start.get(Calendar.HOUR_OF_DAY);
        int minute = start.get(Calendar.MINUTE);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        if (minute < 30) { // round up to half past
            calendar.add(Calendar.MINUTE, (30 - minute));
        } else { // round up to the full hour
            calendar.add(Calendar.MINUTE, (60 - minute));
        }

        // With null data the range is computed but not stored.
        if (data != null) {
            data.setStartDate(calendar.getTime());
        }

        calendar.add(Calendar.HOUR_OF_DAY, 1);
        if (data != null) {
            data.setEndDate(calendar.getTime());
        }

    }

    @Override
    public void bindModel(Long startTime) {
        // greenrobot EventBus throws if this object is already registered, so a second bindModel
        // call needs a destroy call in between.
        EventBus.getDefault().register(this);

        // The comparison unboxes the Long, so the argument must not be null.
        if (startTime != 0) {
            this.startTime = startTime;
        } else {
            Log.w(TAG, "initialize(), no data");
        }
    }

    @Override
    public void onPresenceListChanged(Collection<PresenceInteractor.PresenceData> presence) {
        boolean updated = false;
        for (PresenceInteractor.PresenceData data : presence) {
            for (UserProfile contactInfo : mContacts) {
                if (data.userId.equals(contactInfo.getUserId())) {
                    contactInfo.setDisplayOrder(data.status);
                    updated = true;
                    break;
                }
            }
        }
        if (updated && view != null) {
            view.refreshPresence(null);
        }
    }

    @Override
    public void attachView(ScheduleView view) {
        this.view = view;

        MeetingInfo meetingInfo = new MeetingInfo();
        setDefaultTimeRange(this.startTime, meetingInfo);
        // set default value for enable video
        meetingInfo.setVideoEnabled(SessionManager.getInstance().getMessageManager().isVideoOnByDefault());

        if (view != null) {
            String chatTitle = MyProfileInteractorImpl.getInstance().getConfig().getDisplayName();
            if (TextUtils.isEmpty(chatTitle)) {
                String username = MyProfileInteractorImpl.getInstance().getConfig().getName();
                chatTitle = username;
            }
            view.showScheduleData(meetingInfo, chatTitle);
        }

        meetManager.addListListener(this);
    }

    @Override
    public void scheduleMeeting(MeetingInfo meetingInfo, List<ContactInfo> contacts, UserBinder chatData, List<GroupMembership> groupMembers) {
        String binderId = null;
        if (chatData != null && BoardMeetUtil.areMembersSynced(groupMembers, contacts)) {
            binderId = chatData.getBoardId();
        }
        Log.d(TAG, "schedule: binderId={}, meeting info = {}", binderId, meetingInfo);

        boolean needSyncLocal = false;
        if (chatData != null && chatData.isLocal()) {
            if (!TextUtils.isEmpty(binderId) && !scheduling) {
                needSyncLocal = true;
            }
        }

        if (needSyncLocal) {
            if (view != null) {
                view.showProgress();
            }
            scheduling = true;
            ContactRequest.syncLocalBoard(chatData.getBoardId(), new SyncBoardCallback(this, chatData, meetingInfo, contacts, groupMembers));
        } else {
            // Records whether this call is the return from a sync, which already showed progress,
            // and then clears the flag for later calls.
            boolean synced = scheduling;
            scheduling = false;
            if (meetingInfo == null) {
                return;
            }
            // The duration is end minus start in milliseconds, so the default one-hour range is
            // 3,600,000. A true result from the limit check ends scheduling here.
            if (UserCapUtil.checkMeetDurationLimit(meetingInfo.getEndDate().getTime() - meetingInfo.getStartDate().getTime()))
                return;

            if (view != null && !synced) {
                view.showProgress();
            }

            // The map is created only when an option needs it, so createPage gets null rather than
            // an empty map when no option applies. Each flag is stored as the string "1".
            Map<String, String> meetConfig = null;
            if (!SessionManager.getInstance().getMessageManager().isVideoEnabled()) {
                Log.d(TAG, "schedule: video disabled");
                meetConfig = new HashMap<>();
                meetConfig.put("API_disable_video", "1");
            }
            if (meetingInfo.isMuteOnEntry()) {
                if (meetConfig == null) {
                    meetConfig = new HashMap<>();
                }
                meetConfig.put("API_mute_participants_upon_entry", "1");
            }

            if (meetingInfo.isHostVideo()) {
                if (meetConfig == null) {
                    meetConfig = new HashMap<>();
                }
                meetConfig.put("API_host_video_on", "1");
            }
            if (meetingInfo.isAutoRecord()) {
                if (meetConfig == null) {
                    meetConfig = new HashMap<>();
                }
                meetConfig.put("API_participant_video_on", "1");
            }

            // Any permission other than "none" is stored under the recording-type key. A null
            // permission is not equal to "none", so it is stored as a null value.
            if (!TextUtils.equals(meetingInfo.getJoinPermission(), "none")) {
                if (meetConfig == null) {
                    meetConfig = new HashMap<>();
                }
                meetConfig.put("vendor_recording_type", meetingInfo.getJoinPermission());
            }

            VendorMeetService.VendorMeetServiceData vendorServiceData = null;
            // Objects.equals handles null, so a null service type also builds vendor data.
            if (!Objects.equals(meetingInfo.getServiceType(), "SERVICE_DEFAULT")) {
                vendorServiceData = new VendorMeetService.VendorMeetServiceData(meetingInfo.getServiceType(),
                        meetingInfo.getSharingInfo(),
                        meetingInfo.getLocation(),
                        meetingInfo.getDialInfo(),
                        meetingInfo.getWebUrl());
            }

            meetingApi.createPage(meetingInfo.getMeetingName(), meetingInfo.getStartDate().getTime(), meetingInfo.getEndDate().getTime(), meetingInfo.getTopic(), binderId, meetingInfo.getJoinUrl(), meetingInfo.isVideoEnabled(), meetingInfo.getHostId(), meetingInfo.getDuration(), meetingInfo.isPrivateMeeting(), meetingInfo.isPasswordProtected(), meetingInfo.isWaitingRoomEnabled(), meetConfig, vendorServiceData, new ResultListener<UserBoard>() {
                @Override
                public void onSuccess(final UserBoard chatData) {
                    Log.i(TAG, "schedule onCompleted()");
                    // prepare participants for api
                    if (contacts != null && !contacts.isEmpty()) {
                        List<String> users = new ArrayList<>();
                        List<String> ids = new ArrayList<>();
                        List<String> tallies = new ArrayList<>();
                        List<String> phones = new ArrayList<>();
                        // Null entries are skipped. A Group adds its own id and a self membership
                        // adds its tally's group id. Any other contact adds its user id, or else
                        // its email, or else its phone number. A contact with none of these is
                        // dropped.
                        for (ContactInfo contactInfo : contacts) {
                            if (contactInfo == null) {
                                continue;
                            }
                            if (contactInfo.getValue() instanceof Group) {
                                tallies.add(((Group) contactInfo.getValue()).getGroupId());
                            } else if (contactInfo.getValue() instanceof GroupMembership && ((GroupMembership) contactInfo.getValue()).isSelf()) {
                                tallies.add(((GroupMembership) contactInfo.getValue()).getTally().getGroupId());
                            } else {
                                String email = contactInfo.getEmail2();
                                String userId = contactInfo.getUserId2();
                                String phoneNumber = contactInfo.getPhoneNumber();
                                if (!TextUtils.isEmpty(userId)) {
                                    ids.add(userId);
                                } else if (!TextUtils.isEmpty(email)) {
                                    users.add(email);
                                } else if (!TextUtils.isEmpty(phoneNumber)) {
                                    phones.add(phoneNumber);
                                }
                            }
                        }

                        BinderQuery query = new BinderQuery();
                        query.setEmails(users);
                        query.setUserIds(ids);
                        query.setGroupIds(tallies);
                        query.setPhoneNumbers(phones);

                        // Invites are sent to the created board. On failure the board is refreshed
                        // before the error is shown.
                        meetingApi.updatePage(chatData, null, query, new ResultListener<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                Log.v(TAG, "inviteToMeet onCompleted()");
                                if (view != null) {
                                    view.onScheduleCompleted();
                                    view.hideProgress();
                                    view.dismissProgress();
                                }
                            }

                            @Override
                            public void onError2(int errCode, String errorMessage) {
                                Log.i(TAG, "inviteToMeet onError(), errorCode={}, message={}", errCode, errorMessage);
                                meetingApi.refreshPage(chatData, null);
                                if (view != null) {
                                    view.showError(errCode, errorMessage);
                                    view.hideProgress();
                                }
                            }
                        });
                    } else {
                        if (view != null) {
                            view.onScheduleCompleted();
                            view.hideProgress();
                            view.dismissProgress();
                        }
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.i(TAG, "schedule onError(), errorCode={}, message={}", errorCode, errorMessage);
                    if (view != null) {
                        view.showError(errorCode, errorMessage);
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void detachView() {
        view = null;
        meetManager.removeListListener(this);
    }

    @Override
    public void queryPresence(List<ContactInfo> contacts) {
        if (contacts != null && contacts.size() > 0) {
            List<UserProfile> userProfiles = new ArrayList<UserProfile>();
            for (ContactInfo contactInfo : contacts) {
                if (contactInfo.getValue() instanceof UserProfile) {
                    userProfiles.add((UserProfile) contactInfo.getValue());
                }
            }
            mContacts.addAll(userProfiles);
            int size = userProfiles.size();
            for (int i = 0; i < size; i = i + 500) {
                int fromIndex = i;
                int toIndex = Math.min(size, i + 500);
                List<UserProfile> tmpList = userProfiles.subList(fromIndex, toIndex);
                Log.d(TAG, "query presence pagination, {} - {}...", fromIndex, toIndex);
                meetManager.updateUsersPresence(tmpList, new ResultListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Log.d(TAG, "queryPresenceStatus onCompleted.");
                        if (view != null) {
                            view.refreshPresence(contacts);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String errorMessage) {
                        Log.i(TAG, "queryPresenceStatus error, errorCode={}, message={}", errorCode, errorMessage);
                    }
                });
            }
        }
    }

    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        switch (event.getType()) {
            case 105: // event carrying an updated contact list
                List<ContactInfo> list = (List<ContactInfo>) event.getData();
                if (view != null) {
                    view.updateContacts(list);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void destroy() {
        meetingApi.close();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean isSyncEnabled() {
        return SessionManager.getInstance().getMessageCache().getSettings().isSyncEnabled();
    }

    @Override
    public boolean canSchedule() {
        // Both the profile's meet flag and the message manager's schedule flag must be set.
        return session.getConfig().isMeetEnabled() && SessionManager.getInstance().getMessageManager().isScheduleMeetEnabled();
    }

    @Override
    public boolean canJoinMeet() {
        return session.getConfig().isMeetEnabled() && SessionManager.getInstance().getMessageManager().isJoinMeetEnabled();
    }
}
