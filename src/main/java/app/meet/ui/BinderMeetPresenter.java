/*
 * Presenter for one meeting screen, holding the meeting's UserBinder in baseObject.
 * initBinderObjects must run first: it creates the meet service, registers this presenter as its
 * listener and creates the api client. setBinderMeet then stores the meeting and either subscribes
 * to api client updates or fills in the participant lists at once. Edits build a MeetingInfo from
 * a recurrent copy, change its exdate, rrule or start time, and send it through updateMeetInfo;
 * deletes pick a service call from an int scope. Page callbacks, feed events and bus events
 * refresh or close the view; destroy closes both clients and sets them to null.
 */
package app.meet.ui;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import app.actionobject.BinderFilePresenter;
import app.meetings.model.BusEvent;
import com.google.ical.values.DateTimeValueImpl;
import app.chat.item.MeetingInfo;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.kit.ApplicationDelegate;
import app.kit.ConverterProvider;
import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;
import app.meet3.EventNotifier;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import app.meet3.UserMeetsInteractor;
import app.meet3.VendorMeetService;
import app.model.Feed;
import app.model.Folder;
import app.model.GroupMembership;
import app.model.KeyValuePair;
import app.model.Member;
import app.model.Resource;
import app.model.Task;
import app.model.UserBoard;
import app.model.UserBinder;
import app.model.UserProfile;
import org.parceler.Parcels;
import app.sync.SessionManager;
import app.util4.BoardMeetUtil;
import app.util4.ChatFileUtils;
import app.util5.MeetUtil;

/**
 * Each view call is guarded by a null check, so results that arrive while no view is set are
 * dropped.
 */
public class BinderMeetPresenter extends BinderFilePresenter<BinderMeetView, UserBinder> implements VendorMeetService.VendorMeetListener {
    static final String TAG = "f";
    private VendorMeetService meetController;
    private ApiClient apiClient;
    /**
     * Once set to true this is never reset in the code shown, so a meeting seen as past stays in
     * past mode for the life of the presenter.
     */
    private boolean isPastMeet = false;

    /**
     * Expects a non-null bundle; the caller checks for that. It shows the loading state, builds
     * the file list from the resource's display name and the "arg_file_list" strings, and passes
     * the result to the caller's listener.
     */
    private void addFilesToMeet(Resource resource, UserBinder userBinder, Folder folder, Bundle bundle, ResultListener<Void> resultListener) {
        if (this.view != null) {
            this.view.showLoading();
        }
        this.apiClient.moveEntry(resource, userBinder, folder, ChatFileUtils.buildFileList(resource.getDisplayName(), bundle.getStringArrayList("arg_file_list")), resultListener);
    }

    /**
     * Copies fields from a recurrent copy into a MeetingInfo whose setters do not match the fields
     * they carry. The rrule goes into hostId, the timezone into topic, the exdate into
     * recordingUrl and the reminder interval into duration. updateMeetInfo reads the same getters
     * back, and the callers override hostId or recordingUrl to change the rule or the exclusions.
     */
    private MeetingInfo createMeetInfo() {
        UserBinder createRecurrentCopy = this.baseObject.createRecurrentCopy();
        MeetingInfo meetingInfo = new MeetingInfo();
        meetingInfo.setMeetingName(createRecurrentCopy.getTopic());
        meetingInfo.setJoinUrl(createRecurrentCopy.getMeetAgenda());
        meetingInfo.setStartDate(new Date(createRecurrentCopy.getScheduledStartTime()));
        meetingInfo.setEndDate(new Date(createRecurrentCopy.getScheduledEndTime()));
        meetingInfo.setHostId(createRecurrentCopy.getRrule());
        meetingInfo.setTopic(createRecurrentCopy.getMeetTimezone());
        meetingInfo.setRecordingUrl(createRecurrentCopy.getExdate());
        meetingInfo.setEditMode(true);
        meetingInfo.setConnected(this.binderInteractor.isConnected());
        meetingInfo.setDuration(createRecurrentCopy.getMeetReminderInterval());
        meetingInfo.setAudioEnabled(createRecurrentCopy.getAutoRecording());
        meetingInfo.setWaitingRoomEnabled(createRecurrentCopy.isWaitingRoomEnabled());
        return meetingInfo;
    }

    /**
     * Logs a warning and does nothing if setBinderMeet has not supplied a meeting.
     */
    private void handleBinderLoaded() {
        if (this.baseObject != null) {
            boolean isMember = false;
            // Linear scan of the board members for the current user's id; the profile is fetched
            // on each pass, and a null profile never matches.
            Iterator<GroupMembership> it = this.baseObject.getBoard().getMembers().iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                GroupMembership member = it.next();
                UserProfile profile = MyProfileInteractorImpl.getInstance().getConfig();
                if (profile != null && member.getUserId().equals(profile.getUserId())) {
                    isMember = true;
                    break;
                }
            }
            // Members of the board, or a flow item, follow the binder's updates
            if (isMember || this.flowItem != null) {
                // The listener is set on each call, so every call from onOnlineChanged replaces
                // it. Connect, disconnect and online changes all lead to a full refresh, and a
                // reset closes the dialog.
                this.apiClient.setEventListener(new ApiClient.FullListenerAdapter() {
                    @Override 
                    public void onConnected() {
                        Log.d(BinderMeetPresenter.TAG, "onBinderUpdated");
                        BinderMeetPresenter.this.refreshMeet();
                    }

                    @Override 
                    public void onDisconnected() {
                        Log.d(BinderMeetPresenter.TAG, "onBinderUpToDate");
                        BinderMeetPresenter.this.refreshMeet();
                    }

                    @Override 
                    public void onReset() {
                        Log.d(BinderMeetPresenter.TAG, "onBinderDeleted");
                        if (BinderMeetPresenter.this.view != null) {
                            BinderMeetPresenter.this.view.dismissDialog();
                        }
                    }

                    @Override 
                    public void onOnlineChanged(boolean online) {
                        BinderMeetPresenter.this.refreshMeet();
                    }
                });
                this.apiClient.fetchProfile(this.baseObject, null);
                return;
            }
            // For users who are neither members nor a flow item, the board's own member list,
            // owner and editable flag are shown once, with no listener.
            if (this.view != null) {
                updateMeetList(this.baseObject.getBoard().getMembers());
                this.view.setOwner(this.baseObject.getBoard().getOwner());
                this.view.showParticipants(getParticipants(), this.baseObject.getBoard().isEditable());
                return;
            }
            return;
        }
        Log.w(TAG, "onBinderLoadSuccess: no base object!");
    }

    /**
     * Starts the async member fetch, then clears and repaints the view straight away; the fetched
     * list arrives later through updateMeetList.
     */
    private void refreshMeet() {
        fetchMeetList();
        if (this.view != null) {
            this.view.clearMeetList();
            this.view.showParticipants(getParticipants(), canEdit());
            this.view.setOwner(this.apiClient.getSession().getOwner());
        }
    }

    private void fetchMeetList() {
        if (this.apiClient != null) {
            // Errors are ignored, so a failed fetch leaves the list cleared by refreshMeet.
            this.apiClient.listRecent(new ResultListener<List<GroupMembership>>() {
                @Override 
                public void onSuccess(List<GroupMembership> list) {
                    BinderMeetPresenter.this.updateMeetList(list);
                }

                @Override 
                public void onError2(int errorCode, String str) {
                }
            });
        }
    }

    /**
     * Ends the series at the stored repeat end date, or at a default when there is none. The rrule
     * is deserialized, given that end date and end type 5, serialized again, and sent in the
     * hostId slot of a fresh MeetingInfo.
     */
    private void updateRepeatMeet() {
        Date repeatEndDate = MeetUtil.getRepeatEndDate(this.baseObject);
        Date endDate = repeatEndDate == null ? MeetUtil.getDefaultRepeatEndDate(this.baseObject) : repeatEndDate;
        ConverterProvider converterProvider = ApplicationDelegate.getInstance().getConverterProvider();
        RepeatEntity repeatEntity = converterProvider.getConverter().deserialize(this.baseObject.getRrule());
        repeatEntity.setEndDate(endDate);
        repeatEntity.setEndType(5);
        String rrule = converterProvider.getConverter().serialize(repeatEntity);
        MeetingInfo createMeetInfo = createMeetInfo();
        createMeetInfo.setHostId(rrule);
        updateMeetInfo(createMeetInfo);
    }

    private void updateMeetList(List<GroupMembership> list) {
        // A meeting counts as past only when it is marked ended and its scheduled end time is also
        // earlier than now.
        if (this.baseObject != null && this.baseObject.isMeetEnded() && this.baseObject.getScheduledEndTime() < System.currentTimeMillis()) {
            this.isPastMeet = true;
        }
        if (this.isPastMeet) {
            // In past mode the fetched memberships are merged with the board attendees, and each
            // merged item's entity is shown. Otherwise the list is shown as it was given.
            List<MemberItem> memberItems = MeetUtil.mergeParticipants(list, this.baseObject.getBoard().getAttendees());
            ArrayList arrayList2 = new ArrayList();
            for (MemberItem memberItem : memberItems) {
                arrayList2.add(memberItem.getEntity());
            }
            if (this.view != null) {
                this.view.showMeetList(arrayList2);
            }
        } else {
            ArrayList arrayList3 = new ArrayList();
            for (GroupMembership groupMembership : list) {
                arrayList3.add(groupMembership);
            }
            if (this.view != null) {
                this.view.showMeetList(arrayList3);
            }
        }
    }

    /**
     * Passes null to fetchAllPages when a meet service exists; onViewAttached calls this each time
     * a view attaches.
     */
    private void cancelPendingRequest() {
        if (this.meetController != null) {
            this.meetController.fetchAllPages(null);
        }
    }

    /**
     * Adds this occurrence's start time to the comma-separated exdate list. Calendar fields 1, 2,
     * 5, 11, 12 and 13 are year, zero-based month, day, hour, minute and second, so the month gets
     * +1. With an existing exdate "A", the result is "A,<this start>"; with an empty or null one,
     * it is just "<this start>".
     */
    private void updateOnlyOneMeet() {
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        gregorianCalendar.setTimeInMillis(this.baseObject.getScheduledStartTime());
        String exdate = this.baseObject.getExdate();
        DateTimeValueImpl dateTimeValue = new DateTimeValueImpl(gregorianCalendar.get(1), gregorianCalendar.get(2) + 1, gregorianCalendar.get(5), gregorianCalendar.get(11), gregorianCalendar.get(12), gregorianCalendar.get(13));
        if (!TextUtils.isEmpty(exdate)) {
            exdate = exdate + "," + dateTimeValue.toString();
        } else {
            exdate = dateTimeValue.toString();
        }
        MeetingInfo createMeetInfo = createMeetInfo();
        createMeetInfo.setRecordingUrl(exdate);
        updateMeetInfo(createMeetInfo);
    }

    /**
     * isOriginalMeet is read before the request starts, so it reflects the meeting as it was
     * before the update. Both callbacks hide the progress shown here, but only success reports
     * onMeetDeleted. On success an original meeting also posts bus event 206, which
     * onSubscribeEvent turns into a dialog dismiss for the same meet.
     */
    private void updateMeetInfo(MeetingInfo meetingInfo) {
        final boolean isOriginalMeet = MeetUtil.isOriginalMeet(this.baseObject);
        if (this.view != null) {
            this.view.showProgress();
        }
        this.meetController.updatePageDetails(this.baseObject, this.baseObject.getMeetOriginalBoardId(), meetingInfo.getMeetingName(), meetingInfo.getStartDate().getTime(), meetingInfo.getEndDate().getTime(), meetingInfo.getTopic(), meetingInfo.getJoinUrl(), meetingInfo.isAudioEnabled(), meetingInfo.getHostId(), meetingInfo.getRecordingUrl(), false, false, null, null, meetingInfo.getDuration(), null, null, null, meetingInfo.isWaitingRoomEnabled(), new ResultListener<UserBoard>() {
            @Override 
            public void onSuccess(UserBoard userBinder) {
                if (isOriginalMeet) {
                    EventBus.getDefault().post(new BusEvent(BinderMeetPresenter.this.baseObject, 206));
                }
                if (BinderMeetPresenter.this.view != null) {
                    BinderMeetPresenter.this.view.hideProgress();
                    BinderMeetPresenter.this.view.onMeetDeleted();
                }
            }

            @Override 
            public void onError2(int i, String str) {
                Log.e(BinderMeetPresenter.TAG, "updateMeetInfo errorCode{} message{}", Integer.valueOf(i), str);
                if (BinderMeetPresenter.this.view != null) {
                    BinderMeetPresenter.this.view.hideProgress();
                }
            }
        });
    }

    /**
     * Moves the meeting to its next start date, or to a default start, and keeps its length. For
     * example, with a scheduled start of 1,000,000 ms and an end of 4,600,000 ms, the length is
     * 3,600,000 ms, so a next start S gives an end of S + 3,600,000.
     */
    private void updateOriginalMeet() {
        MeetingInfo createMeetInfo = createMeetInfo();
        Date startDate = MeetUtil.getNextStartDate(this.baseObject);
        if (startDate == null) {
            startDate = MeetUtil.getDefaultStartDate(this.baseObject);
        }
        Date endDate = new Date(startDate.getTime() + (this.baseObject.getScheduledEndTime() - this.baseObject.getScheduledStartTime()));
        createMeetInfo.setStartDate(startDate);
        createMeetInfo.setEndDate(endDate);
        updateMeetInfo(createMeetInfo);
    }

    /**
     * Calls publishPage; both outcomes only hide the progress, and nothing happens without a meet
     * service.
     */
    public void deleteAllMeets(UserBinder userBinder) {
        if (this.meetController != null) {
            if (this.view != null) {
                this.view.showProgress();
            }
            this.meetController.publishPage(userBinder, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (BinderMeetPresenter.this.view != null) {
                        BinderMeetPresenter.this.view.hideProgress();
                    }
                }

                @Override
                public void onError2(int errorCode, String str) {
                    if (BinderMeetPresenter.this.view != null) {
                        BinderMeetPresenter.this.view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * Calls lockPage. There is no meetController check here, so it needs initBinderObjects to have
     * run and destroy not yet.
     */
    public void deleteMeetFromNow(UserBinder userBinder) {
        if (this.view != null) {
            this.view.showProgress();
        }
        this.meetController.lockPage(userBinder, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (BinderMeetPresenter.this.view != null) {
                    BinderMeetPresenter.this.view.hideProgress();
                }
            }

            @Override
            public void onError2(int errorCode, String str) {
                if (BinderMeetPresenter.this.view != null) {
                    BinderMeetPresenter.this.view.hideProgress();
                }
            }
        });
    }

    /**
     * Scope 10 goes to deleteAllMeets and 20 to deleteMeetFromNow on the binder itself. Any other
     * value also uses deleteMeetFromNow, but on a recurrent copy.
     */
    public void deleteMeetByType(UserBinder userBinder, int i) {
        if (i == 10) {
            deleteAllMeets(userBinder);
        } else if (i == 20) {
            deleteMeetFromNow(userBinder);
        } else {
            deleteMeetFromNow(userBinder.createRecurrentCopy());
        }
    }

    @Override
    public void onEventsChanged(List<Feed> list) {
        super.onEventsChanged(list);
        // Only the first feed in the batch is checked; types 801 and 806 cause a refresh, and null
        // or empty lists are ignored.
        if (list != null && !list.isEmpty()) {
            Feed feed = list.get(0);
            if (feed != null) {
                int type = feed.getType();
                if (type == 801 || type == 806) {
                    refreshMeet();
                }
            }
        }
    }

    /**
     * Calls unpublishPage; both outcomes only hide the progress, and nothing happens without a
     * meet service.
     */
    public void deleteMeetAll(UserBinder userBinder) {
        if (this.meetController != null) {
            if (this.view != null) {
                this.view.showProgress();
            }
            this.meetController.unpublishPage(userBinder, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (BinderMeetPresenter.this.view != null) {
                        BinderMeetPresenter.this.view.hideProgress();
                    }
                }

                @Override
                public void onError2(int errorCode, String str) {
                    if (BinderMeetPresenter.this.view != null) {
                        BinderMeetPresenter.this.view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * Calls deletePage. Like deleteMeetFromNow, it needs meetController to be set.
     */
    public void deleteMeetSingle(UserBinder userBinder) {
        if (this.view != null) {
            this.view.showProgress();
        }
        this.meetController.deletePage(userBinder, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (BinderMeetPresenter.this.view != null) {
                    BinderMeetPresenter.this.view.hideProgress();
                }
            }

            @Override
            public void onError2(int errorCode, String str) {
                if (BinderMeetPresenter.this.view != null) {
                    BinderMeetPresenter.this.view.hideProgress();
                }
            }
        });
    }

    @Override
    public void onOnlineChanged(boolean online) {
        super.onOnlineChanged(online);
        // Runs the load logic again on each online change, which re-registers the api client
        // listener for members.
        handleBinderLoaded();
    }

    /**
     * Scope 10 goes to deleteMeetAll and 20 to deleteMeetSingle on the binder. Any other value
     * deletes a recurrent copy.
     */
    public void deleteMeetByScope(UserBinder userBinder, int i) {
        if (i == 10) {
            deleteMeetAll(userBinder);
        } else if (i == 20) {
            deleteMeetSingle(userBinder);
        } else {
            deleteMeetSingle(userBinder.createRecurrentCopy());
        }
    }

    /**
     * The order of the checks sets priority. A single meeting is excluded by date; an original
     * meeting is moved to its next occurrence; a last meeting has its series end reset. Any other
     * meeting falls back to exclusion by date, as a single one does.
     */
    public void updateMeetByType() {
        boolean isOnlyOne = MeetUtil.isOnlyOne(this.baseObject);
        boolean isOriginalMeet = MeetUtil.isOriginalMeet(this.baseObject);
        boolean isLastMeet = MeetUtil.isLastMeet(this.baseObject);
        Log.i(TAG, "isOnlyOne = {} isOriginalMeet = {} isLastMeet = {}", Boolean.valueOf(isOnlyOne), Boolean.valueOf(isOriginalMeet), Boolean.valueOf(isLastMeet));
        if (isOnlyOne) {
            updateOnlyOneMeet();
        } else if (isOriginalMeet) {
            updateOriginalMeet();
        } else if (isLastMeet) {
            updateRepeatMeet();
        } else {
            updateOnlyOneMeet();
        }
    }

    /**
     * Returns a new empty list when there is no api client, so callers never get null from here.
     */
    List<Resource> getParticipants() {
        return this.apiClient != null ? this.apiClient.getEntries() : new ArrayList();
    }

    @Override
    public void onViewAttached(BinderMeetView binderMeetView) {
        super.onViewAttached(binderMeetView);
        cancelPendingRequest();
    }

    /**
     * Must be called before methods that read baseObject; it also runs the membership check and
     * display setup.
     */
    public void setBinderMeet(UserBinder userBinder) {
        this.baseObject = userBinder;
        handleBinderLoaded();
    }

    /**
     * The result is ignored either way, so the view gets no feedback on success or failure.
     */
    public void updateMeetTime(long time) {
        if (this.meetController != null) {
            this.meetController.movePage(this.baseObject, time, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void result) {
                }

                @Override
                public void onError2(int errorCode, String str) {
                }
            });
        }
    }

    @Override
    public void onPagesChanged(List<UserBoard> list) {
        // Closes the dialog on the first changed page that is the same meet and stops scanning.
        for (UserBoard userBinder : list) {
            if (BoardMeetUtil.isSameMeet(userBinder, this.baseObject)) {
                if (this.view != null) {
                    this.view.dismissDialog();
                    return;
                }
                return;
            }
        }
    }

    /**
     * Finds the entry whose id equals the given id. Nothing happens if there is no api client or
     * no match. On success the first string of the notification is shown as the removed member.
     */
    public void kickParticipant(String str) {
        Resource resource;
        if (this.apiClient == null) {
            return;
        }
        List<Resource> entries = this.apiClient.getEntries();
        Iterator<Resource> it = entries.iterator();
        while (true) {
            if (!it.hasNext()) {
                resource = null;
                break;
            }
            resource = it.next();
            if (str.equals(resource.getId())) {
                break;
            }
        }
        if (resource == null) {
            return;
        }
        this.apiClient.submitEntry(resource, new EventNotifier() {
            @Override
            public void notifyEvent(String result, String detail, String extra) {
                if (BinderMeetPresenter.this.view != null) {
                    BinderMeetPresenter.this.view.showMemberRemoved(result);
                }
            }

            @Override
            public void notifyError(int errorCode, String message) {
                if (BinderMeetPresenter.this.view != null) {
                    BinderMeetPresenter.this.view.showRemoveError();
                }
            }
        });
    }

    /**
     * Action 10 updates by meeting type, 20 resets the repeat end and 30 deletes the normal
     * meeting; other values are ignored.
     */
    public void onActionSelected(int i) {
        if (i == 10) {
            updateMeetByType();
        } else if (i == 20) {
            updateRepeatMeet();
        } else if (i == 30) {
            deleteNormalMeet();
        }
    }

    @Override
    public void initBinderObjects(Task task) {
        super.initBinderObjects(task);
        this.meetController = createMeetService();
        this.meetController.addListener(this);
        this.apiClient = new BinderActionsFactory();
    }

    @Override
    public void onPagesLoaded(List<UserBoard> list) {
    }

    @Override
    public void onPagesRemoved(List<UserBoard> list) {
        for (UserBoard userBinder : list) {
            if (BoardMeetUtil.isSameMeet(userBinder, this.baseObject)) {
                this.baseObject.clearCaches();
                fetchMeetList();
                if (this.view != null) {
                    this.view.clearMeetList();
                    this.view.showParticipants(getParticipants(), canEdit());
                    return;
                }
                return;
            }
        }
    }

    @Override
    @Subscribe
    public void onSubscribeEvent(BusEvent busEvent) {
        int type = busEvent.getType();
        // Type 107 moves a record's files into a folder. The bus data is the target UserBinder,
        // and the extras hold the parcelled folder, a "record_id" and the file list.
        if (type == 107) {
            final UserBinder userBinder = (UserBinder) busEvent.getData();
            final Bundle extras = busEvent.getExtras();
            if (extras == null) {
                // This early return, like the ones for a missing record_id, api client or matching
                // entry, skips the super call at the end.
                return;
            }
            BinderFolderVO folderVO = (BinderFolderVO) Parcels.unwrap(busEvent.getExtras().getParcelable("BinderFolderVO"));
            final Folder folder;
            if (folderVO != null) {
                folder = folderVO.toBinderFolder();
            } else {
                // A folder that is missing from the extras is passed on as null.
                folder = null;
            }
            String recordId = extras.getString("record_id");
            if (recordId == null) {
                return;
            }
            if (this.apiClient == null) {
                return;
            }
            Resource resource;
            Iterator<Resource> it = this.apiClient.getEntries().iterator();
            while (true) {
                if (!it.hasNext()) {
                    resource = null;
                    break;
                }
                resource = it.next();
                if (recordId.equals(resource.getId())) {
                    break;
                }
            }
            if (resource == null) {
                return;
            }
            // The linked resource, if any, is moved once the record itself is done
            final Resource linkedResource = resource.getLinkedResource();
            // The moves run one after the other. The view is finished only after the record and
            // any linked resource both succeed, and a failure at either step shows the error.
            addFilesToMeet(resource, userBinder, folder, extras, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (linkedResource != null) {
                        BinderMeetPresenter.this.addFilesToMeet(linkedResource, userBinder, folder, extras, new ResultListener<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                if (BinderMeetPresenter.this.view != null) {
                                    BinderMeetPresenter.this.view.hideProgress();
                                    BinderMeetPresenter.this.view.finishView();
                                }
                            }

                            @Override
                            public void onError2(int errorCode, String message) {
                                if (BinderMeetPresenter.this.view != null) {
                                    BinderMeetPresenter.this.view.hideProgress();
                                    BinderMeetPresenter.this.view.showError(errorCode, message);
                                }
                            }
                        });
                    } else {
                        if (BinderMeetPresenter.this.view != null) {
                            BinderMeetPresenter.this.view.hideProgress();
                            BinderMeetPresenter.this.view.finishView();
                        }
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    if (BinderMeetPresenter.this.view != null) {
                        BinderMeetPresenter.this.view.hideProgress();
                        BinderMeetPresenter.this.view.showError(errorCode, message);
                    }
                }
            });
        } else if (type != 206) {
            // For type 212 the data is a list of meetings, and the meeting is joinable when that
            // list contains baseObject by equals.
            if (type == 212) {
                List list = (List) busEvent.getData();
                if (this.view != null) {
                    this.view.updateJoinable(list.contains(this.baseObject));
                }
            }
        } else if (BoardMeetUtil.isSameMeet((UserBinder) busEvent.getData(), this.baseObject)) {
            if (this.view != null) {
                this.view.dismissDialog();
            }
        }
        // Runs for every type except 107 events that return early.
        super.onSubscribeEvent(busEvent);
    }

    @Override
    public void destroy() {
        super.destroy();
        if (this.meetController != null) {
            this.meetController.close();
            this.meetController = null;
        }
        if (this.apiClient != null) {
            this.apiClient.disconnect();
            this.apiClient = null;
        }
    }

    /**
     * Calls refreshPage and reports onMeetDeleted on success; errors are ignored, and without a
     * service or a meeting nothing happens.
     */
    public void deleteNormalMeet() {
        if (this.meetController != null && this.baseObject != null) {
            Log.i(TAG, "deleteNormalMeet");
            this.meetController.refreshPage(this.baseObject, new ResultListener<UserBoard>() {
                @Override
                public void onSuccess(UserBoard userBinder) {
                    if (BinderMeetPresenter.this.view != null) {
                        BinderMeetPresenter.this.view.onMeetDeleted();
                    }
                }

                @Override
                public void onError2(int errorCode, String str) {
                }
            });
        }
    }

    private VendorMeetService createMeetService() {
        return new UserMeetsInteractor();
    }

    /**
     * Shows the key-value list returned for the given id as history; errors are ignored.
     */
    public void loadParticipantList(String str) {
        MeetManager.getInstance().getMeetTelConf2(str, new ResultListener<List<KeyValuePair>>() {
            @Override
            public void onSuccess(List<KeyValuePair> list) {
                if (BinderMeetPresenter.this.view != null) {
                    BinderMeetPresenter.this.view.showHistory(list);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
            }
        });
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    /**
     * Admins can always edit; anyone else can edit only while the api client reports a connection.
     * apiClient must already be set.
     */
    public boolean canEdit() {
        if (SessionManager.getInstance().getMessageCache().getCurrentUser().isAdmin()) {
            return true;
        }
        return this.apiClient.isConnected();
    }

    @Override
    public void onStatus(int i) {
    }

    @Override
    public void onLogout() {
    }
}
