/*
 * Static helpers for meetings held in binders. They open the meet details screen, post invitations
 * as folders into a workspace binder and show alert dialogs. They also answer access questions
 * from the org config in SessionManager's cache and do recurrence date arithmetic. The date
 * helpers take createRecurrentCopy of the binder, expand its rrule, exdate and timezone with
 * RecurrenceExpander over a time window, and use the first or last returned time.
 * mergeParticipants joins binder members with RSVP attendees.
 */
package app.util5;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import app.chat.item.MeetingInfo;
import app.chat.live.MepClientDelegate;
import app.kit.ApplicationDelegate;
import app.kit.ConverterProvider;
import app.link.LinkUtils;
import app.meet.ui.MeetDetailsFragment;
import app.meet.ui.MemberItem;
import app.meet3.BinderFeedsInteractor;
import app.meet3.DocumentService;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import app.meet3.UserMeetsInteractor;
import app.meet3.VendorMeetService;
import app.model.Board;
import app.model.UserBoard;
import app.model.GroupMembership;
import app.model.OrgConfig;
import app.model.SessionRoster;
import app.model.UserBinder;
import app.model.UserProfile;
import app.res.StringRes;
import com.talmelor.pestdaily.R;
import app.sync.GroupManager;
import app.sync.SessionManager;
import app.ui.listener.ResultCallback;
import app.util4.BoardMeetUtil;
import app.util4.DateFormatter;
import app.util4.LinkPreviewUtil;
import calendar.recurrence.RecurrenceExpander;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import org.parceler.Parcels;
import util.StringUtils;

/** Utility methods related to meet operations. */
public class MeetUtil {

    private static final String TAG = "MEPMeetUtil";

    /**
     * Returns the first attendee flagged as host, or null when no attendee is flagged or the list
     * is empty.
     */
    public static SessionRoster findPrimaryItem(List<SessionRoster> attendees) {
        for (SessionRoster attendee : attendees) {
            if (attendee.isHost()) {
                return attendee;
            }
        }
        return null;
    }

    public static void sendMeetInvitationToWorkspace(String originalBinderId, String title, String content, ResultCallback<Void> finishCallback) {
        // An empty binder id stops the call early with only a warning, so finishCallback is not
        // invoked in that case.
        if (TextUtils.isEmpty(originalBinderId)) {
            Log.w(TAG, "sendMeetInvitationToWorkspace: invalid original binder id!");
            return;
        }
        Log.d(TAG, "sendMeetInvitationToWorkspace: ");
        DocumentService documentService = new BinderFeedsInteractor();
        // The interactor is given a Board that carries only the binder id before createFolder is
        // called with the title and content.
        Board board = new Board();
        board.setBoardId(originalBinderId);
        documentService.addDocumentListener(board, null);
        documentService.setListener(MepClientDelegate.getCustomContentProvider());
        // Both success and error are forwarded to finishCallback when it is non-null.
        documentService.createFolder(title, null, content, null, null, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.i(TAG, "forwardTextMessage: success");
                if (finishCallback != null) finishCallback.onSuccess(null);
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "forwardTextMessage: errorCode={}, message={}", errorCode, errorMessage);
                if (finishCallback != null) finishCallback.onError(errorCode, errorMessage);
            }
        });
    }

    public static void sendZoomInvitationToWorkspace(Context context, String originalBinderId, String joinMeetUrl, ResultCallback<Void> finishCallback) {
        Log.d(TAG, "sendZoomInvitationToWorkspace: joinMeetUrl={}", joinMeetUrl);
        if (!TextUtils.isEmpty(joinMeetUrl)) {
            // The invitation title embeds the join URL. When the preview loads, its Gson JSON is
            // sent as content; when it fails, the raw URL is sent, so a preview error still posts
            // the invitation.
            String title = context.getString(StringRes.meet_invitation_message, joinMeetUrl);
            LinkPreviewUtil.fetchPreview(joinMeetUrl, new LinkPreviewUtil.Callback() {
                @Override
                public void onLoaded(LinkPreviewUtil.Preview preview) {
                    Log.d(TAG, "onParseSuccess: data={}", preview);
                    sendMeetInvitationToWorkspace(originalBinderId, title, new Gson().toJson(preview), finishCallback);
                }

                @Override
                public void onError() {
                    Log.w(TAG, "onParseError: ");
                    sendMeetInvitationToWorkspace(originalBinderId, title, joinMeetUrl, finishCallback);
                }
            });
        } else {
            Log.w(TAG, "sendZoomInvitationToWorkspace: join url is empty!");
            // An empty URL fails at once with error code 404 without fetching a preview.
            if (finishCallback != null) finishCallback.onError(404, "invalid join meet url");
        }
    }

    public static void openMeetDetailsForRestart(Context context, Fragment caller, UserBinder selectedBinder, boolean isRestart) {
        // A null binder opens nothing. Otherwise the binder is copied into a parcelable
        // UserBinderVO and started for a result with request code 133, together with the restart
        // flag.
        if (selectedBinder != null) {
            UserBinderVO data = new UserBinderVO();
            data.copyFrom(selectedBinder);
            Bundle bundle = new Bundle();
            bundle.putParcelable("arg_meet_from_calendar", Parcels.wrap(data));
            bundle.putBoolean("start_meet_is_restart_flag", isRestart);
            UiUtils.startStackActivityForResultFromFragment(context, caller, 133, Navigator.getActivityClass(8), MeetDetailsFragment.class.getName(), bundle, "MeetDetails");
        }
    }

    public static void openMeetDetails(Context context, UserBinder selectedBinder) {
        // Uses the same bundle key as openMeetDetailsForRestart but no restart flag, and expects
        // no result.
        if (selectedBinder != null) {
            UserBinderVO data = new UserBinderVO();
            data.copyFrom(selectedBinder);
            Bundle bundle = new Bundle();
            bundle.putParcelable("arg_meet_from_calendar", Parcels.wrap(data));
            UiUtils.startStackActivityWithName(context, Navigator.getActivityClass(8), MeetDetailsFragment.class.getName(), bundle, "MeetDetails");
        }
    }

    public static void openMeetDetailsWithHandler(Context context, UserBinder selectedBinder) {
        // Same as openMeetDetails, plus the arg_handler flag set to true.
        if (selectedBinder != null) {
            UserBinderVO data = new UserBinderVO();
            data.copyFrom(selectedBinder);
            Bundle bundle = new Bundle();
            bundle.putParcelable("arg_meet_from_calendar", Parcels.wrap(data));
            bundle.putBoolean("arg_handler", true);
            UiUtils.startStackActivityWithName(context, Navigator.getActivityClass(8), MeetDetailsFragment.class.getName(), bundle, "MeetDetails");
        }
    }

    public static void showErrorDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(context);
        alertDialogBuilder.setTitle(StringRes.error_dialog_title);
        alertDialogBuilder.setMessage(StringRes.error_dialog_message);
        alertDialogBuilder.setPositiveButton(StringRes.error_dialog_button, onClickListener);
        // The dialog is not cancelable, so only its single button, which runs onClickListener,
        // closes it.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
    }

    /** A second meet can't be joined or opened while one runs. */
    public static void showMeetInProgressAlert(boolean isJoin) {
        // isJoin chooses between the two in-progress message strings.
        MXAlertDialog.showMessage(ApplicationDelegate.getContext(), ApplicationDelegate.getStringResource(isJoin ? R.string.meet_in_progress_alert : StringRes.meet_in_progress), null);
    }

    public static void showBinderPicker(UserBinder meet) {
        // The reorderPages call gets the board id, 10 and a null listener, so its result is not
        // observed.
        new UserMeetsInteractor().reorderPages(meet.getBoardId(), 10, null);
    }


    public static boolean isMeetRepeatingInWindow(UserBinder selectedBinder) {
        // True when the current user's profile id equals one of the binder's member ids; see
        // containsUser.
        UserProfile currentUser = MyProfileInteractorImpl.getInstance().getConfig();
        return MeetUtil.containsUser(currentUser, selectedBinder);
    }

    public static void clearExpiredRepeatEnd(String rrule, MeetingInfo meetingInfo) {
        ConverterProvider serverHelper = ApplicationDelegate.getInstance().getServerHelper();
        RepeatEntity re = serverHelper.getConverter().deserialize(rrule);
        // If the rule's end date lies before the meeting's start, the end date is cleared and the
        // end type is set to 4. The re-serialized rule is then stored on meetingInfo through
        // setHostId. Otherwise meetingInfo is left unchanged.
        if (re.getEndDate() != null && meetingInfo.getStartDate().getTime() > re.getEndDate().getTime()) {
            re.setEndDate(null);
            re.setEndType(4);
            meetingInfo.setHostId(serverHelper.getConverter().serialize(re));
        }
    }

    public static void queryMeetForSameDay(UserBinder meetBinder, ResultListener<Collection<UserBinder>> finishCallback) {
        // Uses the series' first upcoming occurrence as both window bounds, so only boards at that
        // exact time are fetched.
        long firstOccurrenceStart = getFirstOccurrenceStart(meetBinder);
        VendorMeetService vendorMeetService = new UserMeetsInteractor();
        vendorMeetService.fetchPagesBetween(firstOccurrenceStart, firstOccurrenceStart, new ResultListener<Collection<UserBoard>>() {
            @Override
            public void onSuccess(Collection<UserBoard> result) {
                ArrayList<UserBoard> items = new ArrayList<>(result);
                for (UserBoard item : items) {
                    // TextUtils.equals treats two nulls as equal, so a board without a session key
                    // matches a binder without one.
                    if (!TextUtils.equals(item.getMeetSessionKey(), meetBinder.getMeetSessionKey())) {
                        continue;
                    }
                    // Only the first matching board is reported, as a one-element list. If no
                    // board matches, finishCallback is never called.
                    if (finishCallback != null) finishCallback.onSuccess(Arrays.asList(new UserBinder(item.getObjectId(), item.getItemId())));
                    break;
                }
                // The service is closed after the callback on both the success and the error path.
                vendorMeetService.close();
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                if (finishCallback != null) finishCallback.onError2(errorCode, errorMessage);
                vendorMeetService.close();
            }
        });
    }

    /**
     * Returns the first occurrence between the search start and 31 days from now, or 0 when the
     * expander returns none. For example, with the copy scheduled 10:00–11:00 and now 12:00, the
     * search starts at 10:00 if 12:00 is earlier than 11:00 plus the tolerance, and that running
     * occurrence is returned instead of the next one.
     */
    public static long getFirstOccurrenceStart(UserBinder recurringMeet) {
        UserBinder newMeetBinder = recurringMeet.createRecurrentCopy();
        Calendar c = Calendar.getInstance();
        Date now = new Date();
        c.setTime(now);
        long toleranceMills = BoardMeetUtil.eightHoursMillis;
        long nowTime = c.getTimeInMillis();
        long startDate = nowTime;
        // While the series' occurrence is still running, search from its scheduled start
        if (nowTime > newMeetBinder.getScheduledStartTime() && nowTime < (newMeetBinder.getScheduledEndTime() + toleranceMills)) {
            startDate = newMeetBinder.getScheduledStartTime();
        }
        // The 31-day end is counted from now, not from the adjusted start.
        c.add(Calendar.DAY_OF_MONTH, 31);
        long endDate = c.getTimeInMillis();
        long[] recurrences = new RecurrenceExpander().calculateTimes(newMeetBinder.getMeetTimezone(), newMeetBinder.getRrule(), newMeetBinder.getExdate(), newMeetBinder.getScheduledStartTime(), startDate, endDate, true);
        if (recurrences != null && recurrences.length > 0) {
            return recurrences[0];
        }
        return 0;
    }

    public static String getMeetUrl(UserBinder selectedBinder) {
        // A null binder gives an empty string.
        if (selectedBinder == null) return "";
        int serviceType = selectedBinder.getVendorServiceType();
        Log.d(TAG, "getMeetUrl: serviceType={}", serviceType);
        // For service type 1 the vendor's start URL is returned when BoardMeetUtil says the meet
        // is startable, else its join URL. Any other type builds a URL from the session key and
        // the app config's universal flag.
        if (serviceType != 1) {
            GroupManager messageCache = SessionManager.getInstance().getMessageCache();
            return LinkUtils.buildMeetUrl(selectedBinder.getMeetSessionKey(), messageCache.getAppConfig().isUniversal());
        } else {
            return BoardMeetUtil.isScheduledMeetStartable(selectedBinder) ? selectedBinder.getVendorStartMeetUrl() : selectedBinder.getVendorJoinMeetUrl();
        }
    }

    /**
     * Adds one calendar day in the device's default time zone and keeps the time of day; for
     * example, a start at 09:00 on the 10th gives 09:00 on the 11th.
     */
    public static Date getNextDayDate(UserBinder selectedBinder) {
        Date startDate = new Date(selectedBinder.getScheduledStartTime());
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startDate.getTime());
        c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    /**
     * Searches from one millisecond after this occurrence's end, so the current occurrence is
     * excluded, up to 31 days after that. Returns 0 when nothing falls in the window.
     */
    public static long getNextOccurrenceStart(UserBinder selectedBinder) {
        UserBinder newMeetBinder = selectedBinder.createRecurrentCopy();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(selectedBinder.getScheduledEndTime() + 1L);
        long startDate = c.getTimeInMillis();
        c.add(Calendar.DAY_OF_MONTH, 31);
        long endDate = c.getTimeInMillis();
        long[] recurrences = new RecurrenceExpander().calculateTimes(newMeetBinder.getMeetTimezone(), newMeetBinder.getRrule(), newMeetBinder.getExdate(), newMeetBinder.getScheduledStartTime(), startDate, endDate, true);
        if (recurrences != null && recurrences.length > 0) {
            return recurrences[0];
        }
        return 0;
    }

    public static Date getNextOccurrenceDate(UserBinder selectedBinder) {
        long nextOccurrenceStart = getNextOccurrenceStart(selectedBinder);
        Date nextOccurrenceDate = null;
        // A 0 from getNextOccurrenceStart, meaning no occurrence, is returned as null.
        if (nextOccurrenceStart != 0L) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(nextOccurrenceStart);
            nextOccurrenceDate = c.getTime();
        }
        return nextOccurrenceDate;
    }

    /**
     * Returns 23:59:59.999 of the day before the start in the default time zone; for example, a
     * start at 14:00 on the 10th gives 23:59:59.999 on the 9th.
     */
    public static Date getPreviousDayEnd(UserBinder selectedBinder) {
        Date startDate = new Date(selectedBinder.getScheduledStartTime());
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startDate.getTime());
        c.add(Calendar.DAY_OF_MONTH, -1);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTime();
    }

    public static Date getLastDayEnd(UserBinder selectedBinder) {
        long lastOccurrenceStart = getLastOccurrenceStart(selectedBinder);
        Date lastDayEnd = null;
        // A 0 from getLastOccurrenceStart gives null; otherwise the result is the last millisecond
        // of that occurrence's day.
        if (lastOccurrenceStart != 0) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(lastOccurrenceStart);
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
            c.set(Calendar.MILLISECOND, 999);
            lastDayEnd = c.getTime();
        }
        return lastDayEnd;
    }

    public static long getLastOccurrenceStart(UserBinder selectedBinder) {
        UserBinder newMeetBinder = selectedBinder.createRecurrentCopy();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(newMeetBinder.getScheduledStartTime());
        long startDate = c.getTimeInMillis();
        // The window runs from the recurrent copy's start to one millisecond before this binder's
        // start, so the last returned time is the occurrence just before this one.
        c.setTimeInMillis(selectedBinder.getScheduledStartTime() - 1);
        long endDate = c.getTimeInMillis();
        long[] recurrences = new RecurrenceExpander().calculateTimes(newMeetBinder.getMeetTimezone(), newMeetBinder.getRrule(), newMeetBinder.getExdate(), newMeetBinder.getScheduledStartTime(), startDate, endDate, true);
        if (recurrences != null && recurrences.length > 0) {
            return recurrences[recurrences.length - 1];
        }
        return 0;
    }


    public static void setRepeatSelectDays(TimeZone timeZone, long time, RepeatEntity mRepeatEntity) {
        // Weekday and day of month are read in the given time zone, not the device's, so an
        // instant near midnight can give a different day than a device-local calendar would.
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeZone(timeZone);
        calendar.setTimeInMillis(time);
        List<String> selectDays = new ArrayList<>();
        // Frequency type 2 selects the weekday, type 3 the day of the month
        if (mRepeatEntity.getFreqType() == 2) {
            selectDays.add(AndroidUtils.getWeekdayName(calendar.get(Calendar.DAY_OF_WEEK)));
            // Any other frequency type leaves the entity's selected days unchanged.
            mRepeatEntity.setSelectDays(selectDays);
        } else if (mRepeatEntity.getFreqType() == 3) {
            selectDays.add(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
            mRepeatEntity.setSelectDays(selectDays);
        }
    }

    /**
     * Uses the same search window as getFirstOccurrenceStart and reports whether that first
     * occurrence falls on this binder's start day according to DateFormatter.isSameDay.
     */
    public static boolean hasOccurrenceToday(UserBinder selectedBinder) {
        UserBinder newMeetBinder = selectedBinder.createRecurrentCopy();
        Calendar c = Calendar.getInstance();
        Date now = new Date();
        c.setTime(now);
        long nowTime = c.getTimeInMillis();
        long startDateMills = nowTime;
        long toleranceMills = BoardMeetUtil.eightHoursMillis;
        if (nowTime > newMeetBinder.getScheduledStartTime() && nowTime < (newMeetBinder.getScheduledEndTime() + toleranceMills)) {
            startDateMills = newMeetBinder.getScheduledStartTime();
        }
        c.add(Calendar.DAY_OF_MONTH, 31);
        long endDate = c.getTimeInMillis();
        long[] recurrences = new RecurrenceExpander().calculateTimes(newMeetBinder.getMeetTimezone(), newMeetBinder.getRrule(), newMeetBinder.getExdate(), newMeetBinder.getScheduledStartTime(), startDateMills, endDate, true);
        if (recurrences != null && recurrences.length > 0) {
            return DateFormatter.isSameDay(recurrences[0], selectedBinder.getScheduledStartTime());
        }
        return false;
    }

    public static boolean hasOccurrenceBeforeRepeatEnd(UserBinder mSelectedBinder) {
        // Non-recurring meets and rules without an end date give false. Otherwise the rule is
        // expanded from the series start to the end date, and the result tells whether the last
        // occurrence falls on this binder's start day.
        if (mSelectedBinder == null) return false;
        if (mSelectedBinder.isRecurringMeet()) {
            UserBinder newMeetBinder = mSelectedBinder.createRecurrentCopy();
            String rrule = newMeetBinder.getRrule();
            ConverterProvider serverHelper = ApplicationDelegate.getInstance().getServerHelper();
            RepeatEntity re = serverHelper.getConverter().deserialize(rrule);
            Date endDate = re.getEndDate();
            if (endDate == null) {
                return false;
            }
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(newMeetBinder.getScheduledStartTime());
            long startDateMills = c.getTimeInMillis();
            c.setTimeInMillis(endDate.getTime());
            long endDateMills = c.getTimeInMillis();
            long[] recurrences = new RecurrenceExpander().calculateTimes(newMeetBinder.getMeetTimezone(), rrule, newMeetBinder.getExdate(), newMeetBinder.getScheduledStartTime(), startDateMills, endDateMills, true);
            if (recurrences != null && recurrences.length > 0) {
                return DateFormatter.isSameDay(recurrences[recurrences.length - 1], mSelectedBinder.getScheduledStartTime());
            }
        }
        return false;
    }


    public static boolean isRecurringOwnedByUser(UserBinder selectedBinder) {
        if (selectedBinder == null) return false;
        // All three conditions must hold: the owner flag, exactly one member, and a restricted
        // current profile.
        return selectedBinder.isOwner() && selectedBinder.getTotalMembers() == 1 && MyProfileInteractorImpl.getInstance().getConfig().isRestricted();
    }


    public static boolean canStartMeetAsHost(Board selectedBinder) {
        GroupManager messageCache = SessionManager.getInstance().getMessageCache();
        OrgConfig orgConfig = messageCache.getGroup();
        // The org settings decide first. Private meet enabled gives false even when meet passwords
        // are also enabled, and passwords enabled then gives true whatever the binder is. Only
        // when neither is set do the binder's flags decide, with null or private giving false.
        if (orgConfig.isPrivateMeetEnabled()) return false;
        if (messageCache.getGroup().isMeetPasswordEnabled()) return true;
        if (selectedBinder == null || selectedBinder.isPrivate()) {
            return false;
        }
        return selectedBinder.isPasswordProtected();
    }

    public static boolean canJoinMeetAsAttendee(OrgConfig sessionGroup, UserBinder selectedBinder) {
        // Same rule as canStartMeetAsHost, but it reads the org config passed in rather than the
        // cached group.
        if (sessionGroup.isPrivateMeetEnabled()) return false;
        if (sessionGroup.isMeetPasswordEnabled()) return true;
        if (selectedBinder == null || selectedBinder.isPrivate()) {
            return false;
        }
        return selectedBinder.isPasswordProtected();
    }

    public static boolean canEditMeetDetails(UserBinder mSelectedBinder) {
        GroupManager messageCache = SessionManager.getInstance().getMessageCache();
        OrgConfig orgConfig = messageCache.getGroup();
        // Same rule as canStartMeetAsHost, applied to a UserBinder.
        if (orgConfig.isPrivateMeetEnabled()) return false;
        if (messageCache.getGroup().isMeetPasswordEnabled()) return true;
        if (mSelectedBinder == null || mSelectedBinder.isPrivate()) {
            return false;
        }
        return mSelectedBinder.isPasswordProtected();
    }

    public static boolean isMeetLocked(Board selectedBinder) {
        GroupManager sessionGroup = SessionManager.getInstance().getMessageCache();
        // The inverse ordering of the checks above: the org private setting locks, the org
        // password setting unlocks, and otherwise the binder's private flag decides, with null
        // counting as unlocked.
        if (sessionGroup.getGroup().isPrivateMeetEnabled()) return true;
        if (sessionGroup.getGroup().isMeetPasswordEnabled()) return false;
        if (selectedBinder == null) return false;
        return selectedBinder.isPrivate();
    }


    public static boolean isMeetRestricted(OrgConfig sessionGroup, UserBinder selectedBinder) {
        // Same rule as isMeetLocked, but it uses the org config passed in.
        if (sessionGroup.isPrivateMeetEnabled()) return true;
        if (sessionGroup.isMeetPasswordEnabled()) return false;
        if (selectedBinder == null) return false;
        return selectedBinder.isPrivate();
    }

    public static boolean isMeetRestrictedForEvent(UserBinder selectedBinder) {
        GroupManager sessionGroup = SessionManager.getInstance().getMessageCache();
        // Same rule as isMeetLocked, reading the cached group, for a UserBinder.
        if (sessionGroup.getGroup().isPrivateMeetEnabled()) return true;
        if (sessionGroup.getGroup().isMeetPasswordEnabled()) return false;
        if (selectedBinder == null) return false;
        return selectedBinder.isPrivate();
    }

    /**
     * Checks whether a recurring meet matches its recurrent copy (same board and schedule).
     */
    public static boolean isSameRepeatSeries(UserBinder binder) {
        if (binder == null) return false;
        if (binder.isRecurringMeet()) {
            UserBinder repeatBinder = binder.createRecurrentCopy();
            if (repeatBinder == null) return false;
            // When the copy is the same instance, the fields are not compared.
            if (binder == repeatBinder) return true;
            // An empty board id on either side never counts as a match.
            if (StringUtils.isEmpty(binder.getBoardId()) || StringUtils.isEmpty(repeatBinder.getBoardId()))
                return false;
            return binder.getBoardId().equals(repeatBinder.getBoardId())
                    && (binder.getScheduledStartTime() == repeatBinder.getScheduledStartTime())
                    && (binder.getScheduledEndTime() == repeatBinder.getScheduledEndTime());
        }
        return false;
    }

    public static boolean confirmEarlyStart(UserBinder selectedBinder, Context context, DialogInterface.OnClickListener onClickListener) {
        // More than 30 minutes before the scheduled start
        if ((selectedBinder.getScheduledStartTime() - System.currentTimeMillis()) > 1800000L) {
            MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(context);
            alertDialogBuilder.setTitle(StringRes.early_start_title);
            alertDialogBuilder.setMessage(StringRes.early_start_message);
            alertDialogBuilder.setNegativeButton(StringRes.early_start_cancel, null);
            alertDialogBuilder.setPositiveButton(StringRes.early_start_confirm, onClickListener);
            alertDialogBuilder.show();
            return true;
        }
        return false;
    }

    public static boolean hasSingleOccurrence(UserBinder selectedBinder) {
        if (selectedBinder == null) return false;
        // True only when the rule has an end date and expanding from the series start to that date
        // yields exactly one occurrence.
        if (selectedBinder.isRecurringMeet()) {
            UserBinder newMeetBinder = selectedBinder.createRecurrentCopy();
            String rrule = newMeetBinder.getRrule();
            ConverterProvider serverHelper = ApplicationDelegate.getInstance().getServerHelper();
            RepeatEntity re = serverHelper.getConverter().deserialize(rrule);
            Date endDate = re.getEndDate();
            if (endDate == null) {
                return false;
            }
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(newMeetBinder.getScheduledStartTime());
            long startDateMills = c.getTimeInMillis();
            c.setTimeInMillis(endDate.getTime());
            long endDateMills = c.getTimeInMillis();
            long[] recurrences = new RecurrenceExpander().calculateTimes(newMeetBinder.getMeetTimezone(), rrule, newMeetBinder.getExdate(), newMeetBinder.getScheduledStartTime(), startDateMills, endDateMills, true);
            return recurrences != null && recurrences.length == 1;
        }
        return false;
    }

    public static boolean containsUser(UserProfile userProfile, UserBinder userBinder) {
        // A null argument or a null user id gives false; otherwise the method returns on the first
        // member whose id equals the profile's.
        if (userBinder != null && userProfile != null) {
            Iterator<GroupMembership> iterator = userBinder.getItems().iterator();

            while (iterator.hasNext()) {
                UserProfile membership = iterator.next();
                String userId = userProfile.getUserId();
                if (userId != null && userId.equals(membership.getUserId())) {
                    return true;
                }
            }
        }

        return false;
    }

    public static List<MemberItem> mergeParticipants(List<GroupMembership> memberships, List<SessionRoster> attendees) {
        // Members come first, in input order, each with RSVP false. When members share an e-mail
        // or phone, the later one holds that map entry.
        List<MemberItem> allItems = new ArrayList<>();
        Map<String, MemberItem> userIdMap = new HashMap<>();
        Map<String, MemberItem> emailMap = new HashMap<>();
        Map<String, MemberItem> phoneMap = new HashMap<>();
        // Add members
        for (GroupMembership membership : memberships) {
            MemberItem<UserProfile> item = MemberItem.of(membership);
            item.setRsvp(false);
            allItems.add(item);
            userIdMap.put(membership.getUserId(), item);
            if (!TextUtils.isEmpty(membership.getEmail())) {
                emailMap.put(membership.getEmail(), item);
            }
            if (!TextUtils.isEmpty(membership.getPhoneNumber())) {
                phoneMap.put(membership.getPhoneNumber(), item);
            }
        }

        // Add RSVPs
        for (SessionRoster attendee : attendees) {
            // Only the first non-empty key of the attendee is looked up, in the order user id,
            // e-mail, phone. An attendee whose user id is not among the members is therefore not
            // matched by e-mail even if the e-mail is the same.
            String userId = attendee.getUserId();
            String email = attendee.getEmail();
            String phoneNumber = attendee.getPhoneNumber();
            MemberItem existingItem = null;
            if (!TextUtils.isEmpty(userId)) {
                existingItem = userIdMap.get(userId);
            } else if (!TextUtils.isEmpty(email)) {
                existingItem = emailMap.get(email);
            } else if (!TextUtils.isEmpty(phoneNumber)) {
                existingItem = phoneMap.get(phoneNumber);
            }
            if (existingItem != null) {
                existingItem.setRsvp(true);
            } else {
                MemberItem<UserProfile> item = MemberItem.of(attendee);
                item.setRsvp(true);
                allItems.add(item);
                if (!TextUtils.isEmpty(userId)) {
                    userIdMap.put(userId, item);
                }
                if (!TextUtils.isEmpty(email)) {
                    emailMap.put(email, item);
                }
                if (!TextUtils.isEmpty(phoneNumber)) {
                    phoneMap.put(phoneNumber, item);
                }
            }
        }
        return allItems;
    }


    public static void showMeetStatusToast(boolean isDel) {
        // isDel chooses between the deleted and the not-deleted message.
        MXAlertDialog.showMessage(ApplicationDelegate.getContext(), ApplicationDelegate.getStringResource(isDel ? StringRes.meet_deleted_message : StringRes.meet_not_deleted_message), null);
    }

    /**
     * The short names below forward unchanged to the methods above.
     */
    public static boolean isOnlyOne(UserBinder binder) {
        return hasSingleOccurrence(binder);
    }

    public static boolean isOriginalMeet(UserBinder binder) {
        return isSameRepeatSeries(binder);
    }

    public static boolean isLastMeet(UserBinder binder) {
        // True when this binder falls on the day of the rule's last occurrence before its end
        // date.
        return hasOccurrenceBeforeRepeatEnd(binder);
    }

    public static Date getRepeatEndDate(UserBinder binder) {
        return getLastDayEnd(binder);
    }

    public static Date getDefaultRepeatEndDate(UserBinder binder) {
        return getPreviousDayEnd(binder);
    }

    public static Date getNextStartDate(UserBinder binder) {
        return getNextOccurrenceDate(binder);
    }

    public static Date getDefaultStartDate(UserBinder binder) {
        return getNextDayDate(binder);
    }

    public static boolean isPrivateMeetingEnabled(Board binder) {
        // True when the org's private setting is on, or, without the org password setting, when
        // the board itself is private.
        return isMeetLocked(binder);
    }
}
