/*
 * Reads user capability values from UserCapInteractorImpl and checks counts, file sizes, file
 * types and meeting duration against them. Scope 1 reads the global caps and scope 0 the local
 * ones. The checks on a single count, size or duration skip a limit of zero or less, and session
 * user limits default to 9999 when unset. A hit limit is reported by a dialog, by an EventBus
 * BusEvent (190 for the attachment size cap, 191 for the cloud cap) or by a call on the MeetConfig
 * event callback.
 */
package app.util4;

import android.content.Context;
import android.text.TextUtils;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.FileSizeUtils;
import com.belrazo.util.Log;

import java.util.List;

import app.kit.ApplicationDelegate;
import app.meet.config.AbstractMeetListener;
import app.meet.config.MeetConfig;
import app.meet.config.MeetEventCallback;
import app.meet3.UserCapInteractorImpl;
import app.model.UserBinder;
import app.res.StringRes;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.meetings.model.BusEvent;
import app.files.FileInfo;

/**
 * Helper utilities for checking limits
 */

public class UserCapUtil {

    /**
     * The title is the limit title plus "\n(i/j)", so 12 of 10 shows "(12/10)". i2 is a string
     * resource id, and 0 selects the default message.
     */
    public static void showLimitDialogWithCount(Context context, int i, long j, int i2) {
        String str = context.getResources().getString(StringRes.user_limit_title) + "\n(" + i + "/" + j + ")";
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(str)
                .setMessage(i2 == 0 ? StringRes.user_limit_message : i2)
                .setPositiveButton(StringRes.ok, null);
        builder.show();
    }

    public static void showLimitDialog(Context context) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setMessage(StringRes.limit_dialog_message)
                .setPositiveButton(StringRes.ok, null);
        builder.show();
    }

    /**
     * Only codes 413 and 120 are handled. Passing the max itself as the count makes the check fire
     * whenever a positive max exists; with max 50, 50 > 49 calls onStart. Returns true for those
     * codes even when nothing fired.
     */
    public static boolean handleErrorCode(int i) {
        if (i != 413 && i != 120) {
            return false;
        }
        checkBoardUsersExceeded(getBoardUsersMax());
        return true;
    }

    public static boolean checkBoardUsersExceeded(long j) {
        long nBinderUsersMax = getBoardUsersMax();
        // j counts as exceeding once it reaches the max: with max 10, j 10 passes 10 > 9 and fires
        // onStart, while j 9 does not.
        if (nBinderUsersMax <= 0 || j <= nBinderUsersMax - 1) {
            return false;
        }
        if (MeetConfig.getEventCallback() != null) {
            MeetConfig.getEventCallback().onStart();
        }
        return true;
    }

    public static boolean checkBoardUsersLimit(Context context, int i,
                                               int i2) {
        long nBinderUsersMax = getBoardUsersMax();
        Log.d("UserCapUtil",
                "checkBoardUsersNumLimitation: attendeeCount={}, nBinderUsersMax={}",
                Integer.valueOf(i),
                Long.valueOf(nBinderUsersMax));
        // The dialog appears only strictly above the max: with max 10 it shows at 11 but not at
        // 10.
        if (nBinderUsersMax <= 0 || i <= nBinderUsersMax) {
            return false;
        }

        showLimitDialogWithCount(context, i, nBinderUsersMax, i2);
        return true;
    }

    public static boolean checkBoardUsersFullDefault(Context context, int i) {
        return checkBoardUsersReached(context, i, 0);
    }

    public static boolean checkBoardUsersReached(Context context, int i,
                                                 int i2) {
        long nBinderUsersMax = getBoardUsersMax();
        // The dialog appears once the count reaches the max: with max 10 it shows for 10.
        if (nBinderUsersMax <= 0 || i < nBinderUsersMax) {
            return false;
        }
        showLimitDialogWithCount(context, i, nBinderUsersMax, i2);
        return true;
    }


    public static boolean isFileSizeExceeded(FileInfo fileInfo) {
        if (fileInfo == null) {
            return false;
        }
        long nAttachmentSizeMax = getClientMaxBodySize();
        // Only the attachment body size cap applies here, and no alert is shown.
        if (nAttachmentSizeMax > 0 && fileInfo.getSize() > nAttachmentSizeMax) {
            return true;
        }
        return false;
    }

    /**
     * Attachment size is checked first, so a file over both caps shows only the size alert and
     * posts 190. A size of zero or less passes without reading any cap. Example: with body cap 100
     * and cloud cap 50, j 80 passes the first test and fails the second, giving the too-large
     * alert and event 191.
     */
    public static boolean checkUploadSizeLimit(long j) {
        if (j <= 0) {
            return false;
        }
        long nAttachmentSizeMax = getClientMaxBodySize();
        long nUserCloudMax = getUserCloudMax();
        if (nAttachmentSizeMax > 0 && j > nAttachmentSizeMax) {
            ApplicationDelegate.getInstance().showFileSizeAlert(nAttachmentSizeMax);
            org.greenrobot.eventbus.EventBus.getDefault().post(new BusEvent(190));
            return true;
        } else if (nUserCloudMax <= 0 || j <= nUserCloudMax) {
            return false;
        } else {
            ApplicationDelegate.getInstance().showFileTooLargeAlert(nUserCloudMax);
            org.greenrobot.eventbus.EventBus.getDefault().post(new BusEvent(191));
            return true;
        }
    }


    public static boolean checkUploadFileLimit(String path) {
        if (TextValidator.isBlank(path)) {
            return false;
        }
        return checkUploadSizeLimit((long) FileSizeUtils.getFileSize(path));
    }

    /**
     * Each path is first checked alone, and the first failure returns true. The sum is then
     * compared with >= against the cloud cap, posting 191 without an alert: with cloud cap 100,
     * files of 60 and 40 sum to 100 and return true.
     */
    public static boolean checkUploadFilesLimit(List<String> paths) {
        if (paths == null) {
            return false;
        }

        long fileSize = 0L;
        for (String path : paths) {
            if (checkUploadFileLimit(path)) {
                return true;
            }

            fileSize += (long) FileSizeUtils.getFileSize(path);
        }
        if (getUserCloudMax() != 0 && fileSize >= getUserCloudMax()) {
            BusEvent localEventMessage = new BusEvent(191);
            org.greenrobot.eventbus.EventBus.getDefault().post(localEventMessage);
            return true;
        }
        return false;

    }

    public static boolean checkUploadItemLimit(FileInfo file) {
        if (file == null) {
            return false;
        }
        return checkUploadSizeLimit(file.getSize());
    }

    public static boolean isFileTypeAllowed(String type) {

        if (TextUtils.isEmpty(type)) {
            return true;
        }
        // Normalizes the type before lookup, so "PDF" becomes ".pdf". An empty allowed list allows
        // every type, and an empty type is always allowed.
        type = type.toLowerCase();
        if (!type.startsWith(".")) {
            type = "." + type;
        }

        List<String> allowedTypes = getAllowedFileTypes();

        if (!TextUtils.isEmpty(type) && !allowedTypes.isEmpty() && !allowedTypes.contains(type)) {

            return false;
        }
        return true;
    }


    /**
     * Same flow as checkUploadFilesLimit, but using FileInfo sizes.
     */
    public static boolean checkUploadItemsLimit(List<FileInfo> files) {
        if (files == null) {
            return false;
        }
        long fileSize = 0L;
        for (FileInfo file : files) {
            if (checkUploadItemLimit(file)) {
                return true;
            }
            fileSize += file.getSize();
        }
        if (getUserCloudMax() != 0 && fileSize >= getUserCloudMax()) {
            BusEvent localEventMessage = new BusEvent(191);
            org.greenrobot.eventbus.EventBus.getDefault().post(localEventMessage);
            return true;
        }
        return false;
    }


    /**
     * Null or empty lists pass; otherwise every entry must be allowed.
     */
    public static boolean areFileTypesAllowed(List<String> types) {
        if (types != null) {
            if (!types.isEmpty()) {
                for (String str : types) {
                    if (!isFileTypeAllowed(str)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Handles codes 413 and 130. Hosts use the global session limit and non-hosts the local one.
     * The limit is passed on as the count, so the downstream checks compare it against their own
     * choice of limit.
     */
    public static boolean checkMeetUsersLimit(String str, int i) {
        if (i != 413 && i != 130) {
            return false;
        }
        long sessionUsersMax = getSessionUsersMax();
        if (!MeetManager.getInstance().isHost()) {
            sessionUsersMax = getSessionUsersMaxLocal();
        }
        if (MeetManager.getInstance().isHost()) {
            checkSessionUsersExceeded(true, sessionUsersMax);
        } else {
            checkSessionUsersWithUser(str, sessionUsersMax);
        }
        return true;
    }

    public static boolean checkSessionUsersLimit(int i) {
        if (i != 120 && i != 130) {
            return false;
        }

        // A non-host in a meeting that is in progress uses the local attendee setting as the limit
        // here.
        long max = getSessionUsersMax();
        if (MeetManager.isMeetInProgress() && !MeetManager.getInstance().isHost()) {
            max = getSessionUsersMaxLocal();
        }

        // The chosen limit is passed as the count, and checkSessionUsersExceeded picks its own
        // limit again from whether a meeting is in progress.
        checkSessionUsersExceeded(true, max);
        return true;
    }

    public static boolean checkMeetDurationLimit(long durationLimitLocal) {
        long nTimeLimitMax = getMeetDurationMax();
        // With max 60, a duration of 61 returns true and 60 returns false.
        if (nTimeLimitMax <= 0 || durationLimitLocal <= nTimeLimitMax) {
            return false;
        }
        if (MeetConfig.getEventCallback() != null) {
            MeetEventCallback eventCallback = MeetConfig.getEventCallback();
            // Only an AbstractMeetListener receives onDuration, and true is returned even when no
            // callback gets it.
            if (eventCallback instanceof AbstractMeetListener) {
                ((AbstractMeetListener) eventCallback).onDuration(nTimeLimitMax);
            }
        }
        return true;
    }

    public static boolean checkSessionUsersReached(boolean z, long j) {
        long nMeetAttendeesLimitMaxLocal = getSessionUsersMaxLocal();
        // Uses only the local limit and counts j as reached at one below it, reporting j + 1 as
        // the total: local limit 5 and j 4 give onSeek(5, 5).
        if (nMeetAttendeesLimitMaxLocal > 0 && j >= nMeetAttendeesLimitMaxLocal - 1) {
            if (z && MeetConfig.getEventCallback() != null) {
                MeetConfig.getEventCallback().onSeek(nMeetAttendeesLimitMaxLocal, j + 1);
            }
            return true;
        }
        return false;
    }


    public static boolean checkSessionUsersExceeded(boolean z, long j) {
        long nMeetAttendeesLimitMax = getSessionUsersMax();
        // The local limit replaces the global one while a meeting is in progress.
        if (MeetManager.isMeetInProgress()) {
            nMeetAttendeesLimitMax = getSessionUsersMaxLocal();
        }
        // Exceeded once j reaches the limit: limit 5 and j 5 give onSeek(5, 6), while j 4 returns
        // false.
        if (nMeetAttendeesLimitMax > 0 && j > nMeetAttendeesLimitMax - 1) {
            if (z && MeetConfig.getEventCallback() != null) {
                MeetConfig.getEventCallback().onSeek(nMeetAttendeesLimitMax, j + 1);
            }
            return true;
        }
        return false;
    }

    public static boolean checkSessionUsersFull(boolean z, long j) {
        long nMeetAttendeesLimitMax = getSessionUsersMax();
        if (MeetManager.isMeetInProgress()) {
            nMeetAttendeesLimitMax = getSessionUsersMaxLocal();
        }
        // Differs from checkSessionUsersExceeded only by using >=, so it fires one count earlier:
        // limit 5 and j 4 give onSeek(5, 5).
        if (nMeetAttendeesLimitMax > 0 && j >= nMeetAttendeesLimitMax - 1) {
            if (z && MeetConfig.getEventCallback() != null) {
                MeetConfig.getEventCallback().onSeek(nMeetAttendeesLimitMax, j + 1);
            }
            return true;
        }
        return false;
    }

    public static boolean checkSessionUsersWithUser(String str, long j) {
        MeetEventCallback eventCallback;
        long nMeetAttendeesLimitMax = getSessionUsersMax();
        if (!MeetManager.getInstance().isHost()) {
            nMeetAttendeesLimitMax = getSessionUsersMaxLocal();
        }
        // Uses the same threshold as checkSessionUsersExceeded, but the limit is chosen by host
        // role rather than by meeting state.
        if (nMeetAttendeesLimitMax <= 0 || j <= nMeetAttendeesLimitMax - 1) {
            return false;
        }
        eventCallback = MeetConfig.getEventCallback();
        if (eventCallback != null) {
            // Hosts get onSeek with the total. Non-hosts get onParticipantChanged with str when
            // the callback is an AbstractMeetListener, and onSeek otherwise.
            if (MeetManager.getInstance().isHost()) {
                eventCallback.onSeek(nMeetAttendeesLimitMax, j + 1);
            } else if (eventCallback instanceof AbstractMeetListener) {
                ((AbstractMeetListener) eventCallback).onParticipantChanged(str, nMeetAttendeesLimitMax);
            } else {
                eventCallback.onSeek(nMeetAttendeesLimitMax, j + 1);
            }
        }
        return true;
    }

    /**
     * These global meeting switches default to allowed when the cap is unset.
     */
    public static boolean isMeetRecordingAllowedGlobal() {
        return getGlobalBoolSetting("allow_meet_recording", true);
    }

    public static boolean isMeetTelephonyAllowedGlobal() {
        return getGlobalBoolSetting("allow_meet_telephony", true);
    }

    public static boolean isMeetVoipAllowedGlobal() {
        return getGlobalBoolSetting("allow_meet_voip", true);
    }

    public static List<String> getAllowedFileTypes() {
        return getStringListSetting("client_allowed_file_types");
    }

    /**
     * Joins the entries with ", " and removes the dots from entries that start with one, so
     * [".pdf", "doc"] gives "pdf, doc". An empty list gives an empty string.
     */
    public static String getAllowedFileTypesText() {
        List<String> types = getAllowedFileTypes();
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < types.size(); i++) {
            String str = types.get(i);

            if (str.startsWith(".")) {
                str = str.replace(".", "");
            }

            buffer.append(str);

            if (i != types.size() - 1) {
                buffer.append(", ");
            }
        }

        return buffer.toString();
    }

    public static long getBoardHistoryAge() {

        // Starts from now, moves forward to the pending callback's updated time if that is later,
        // and subtracts the history max: now 1000000 and max 400000 give 600000. Returns 0 when no
        // max is set or when the start is below the max.
        long currentTimeMillis = System.currentTimeMillis();
        UserBinder pendingCallback = ApplicationDelegate.getInstance().getPendingCallback();
        if (pendingCallback != null) {
            long updatedTime = pendingCallback.getUpdatedTime();
            if (currentTimeMillis <= updatedTime) {
                currentTimeMillis = updatedTime;
            }
        }
        long nBinderHistoryMax = getBoardHistoryMax();
        if (nBinderHistoryMax != 0 && currentTimeMillis >= nBinderHistoryMax) {
            return currentTimeMillis - nBinderHistoryMax;
        }
        return 0;
    }

    public static long getBoardUsersMax() {
        return getGlobalLongSetting("board_users_max", 0);
    }

    public static long getClientMaxBodySize() {
        return getGlobalLongSetting("client_max_body_size", 0);
    }

    public static long getMeetDurationMax() {
        return getGlobalLongSetting("meet_duration_max", 0);
    }

    /**
     * Local counterparts of the global switches, read with scope 0.
     */
    public static boolean isMeetRecordingAllowed() {
        return getBoolSetting(0, "allow_meet_recording", true);
    }

    public static boolean isMeetTelephonyAllowed() {
        return getBoolSetting(0, "allow_meet_telephony", true);
    }

    public static boolean isMeetVoipAllowed() {
        return getBoolSetting(0, "allow_meet_voip", true);
    }

    public static long getMeetDurationLimitLocal() {
        return getLongSetting(0, "meet_duration_max", 0);
    }

    public static long getBoardHistoryMax() {
        return getGlobalLongSetting("board_history_max", 0);
    }

    /**
     * Session limits default to 9999 rather than 0, so they apply even when unset.
     */
    public static long getSessionUsersMax() {
        return getGlobalLongSetting("session_users_max", 9999);
    }

    public static long getSessionUsersMaxLocal() {
        return getLongSetting(0, "session_users_max", 9999);
    }

    public static long getUserBoardsMax() {
        return getGlobalLongSetting("user_boards_max", 0);
    }

    /**
     * List caps are read only at scope 1.
     */
    private static List<String> getStringListSetting(String str) {
        return UserCapInteractorImpl.getInstance().getListCap(1, str);
    }

    private static long getLongSetting(int i, String str, long j) {
        return UserCapInteractorImpl.getInstance().getLongCap(i, str, j);
    }

    private static long getGlobalLongSetting(String str, long j) {
        return getLongSetting(1, str, j);
    }

    /**
     * The boolean default is passed as 1 or 0, and any nonzero cap reads as true; a cap of 2, for
     * example, gives true.
     */
    private static boolean getBoolSetting(int i, String str, boolean z) {
        long lCap = UserCapInteractorImpl.getInstance()
                .getLongCap(i, str, z ? 1 : 0);
        if (lCap == 0) {
            return false;
        }
        return true;
    }

    private static boolean getGlobalBoolSetting(String str, boolean z) {
        return getBoolSetting(1, str, z);
    }

    public static long getUserCloudMax() {
        return getGlobalLongSetting("user_cloud_max", 0);
    }

    /**
     * From here on, each method delegates unchanged, under another name, to a check, getter or
     * dialog above.
     */
    public static long getMaxUsersLimit() {
        return getBoardUsersMax();
    }

    public static boolean handleMeetErrorCode(int code) {
        return handleErrorCode(code);
    }

    public static boolean isLimitReached(Context context, int count) {
        return checkBoardUsersFullDefault(context, count);
    }

    public static boolean isUsersLimitReached(Context context, int count) {
        return checkBoardUsersLimit(context, count, 0);
    }

    /**
     * The int count widens to long for the session check.
     */
    public static boolean isUsersNumReached(boolean notify, int count) {
        return checkSessionUsersReached(notify, count);
    }

    public static boolean isUsersNumExceeded(boolean notify, int count) {
        return checkSessionUsersExceeded(notify, count);
    }

    public static boolean isMemberLimitReached(boolean notify, int count) {
        return checkSessionUsersFull(notify, count);
    }

    public static void showUserLimitAlert(Context context, int count, long max, int messageId) {
        showLimitDialogWithCount(context, count, max, messageId);
    }

    public static void showUsersExceededDialog(Context context, int count, long max, int messageId) {
        showLimitDialogWithCount(context, count, max, messageId);
    }

    public static void showBoardUsersLimitDialog(Context context, int count, long max, int messageId) {
        showLimitDialogWithCount(context, count, max, messageId);
    }

    public static void showUpgradeDialog(Context context) {
        showLimitDialog(context);
    }

    public static boolean isExceedFileSizeLimit(FileInfo fileInfo) {
        return isFileSizeExceeded(fileInfo);
    }

    public static boolean isSupportedMimeType(String type) {
        return isFileTypeAllowed(type);
    }

    public static boolean exceedsMeetDuration(long duration) {
        return checkMeetDurationLimit(duration);
    }

    /**
     * Returns the board users max, the same value as getMaxUsersLimit.
     */
    public static long getUserCapability() {
        return getBoardUsersMax();
    }

    public static void showUserCapabilityExceeded(Context context, int count, long max, int messageId) {
        showLimitDialogWithCount(context, count, max, messageId);
    }

    /**
     * Shows the plain limit dialog, with no count.
     */
    public static void showUserCapabilityReached(Context context) {
        showLimitDialog(context);
    }
}
