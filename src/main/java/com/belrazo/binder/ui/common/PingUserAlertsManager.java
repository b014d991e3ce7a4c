/*
 * Shows a persistent Snackbar banner above a binder view when some of the people being pinged are
 * out of office, offline or idle, and keeps that banner current while it is on screen. The public
 * entry point stores its arguments, narrows the member list to the users who count, and queries
 * their presence asynchronously. The presence result is split into per-state lists, users whose
 * presence update time was already alerted are dropped, and the message is built and handed to the
 * inner dialog. The dialog's Snackbar callback attaches a presence listener while the banner is
 * visible and detaches it on dismissal. A relevant presence change clears the shown-time cache and
 * reruns the whole check.
 */
package com.belrazo.binder.ui.common;

import android.content.Context;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.widget.MXBackupUserItemView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.branding.OrgBranding;
import app.kit.ApplicationDelegate;
import app.util2.StringUtil;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.PresenceInteractor.PresenceData;
import app.meet3.ResultListener;
import app.model.GroupMembership;
import app.model.UserBinder;
import app.model.UserProfile;
import app.res.DrawableResources;
import app.res.FeatureConfig;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.sync.PresenceManager;
import app.sync.SessionManager;
import util.StringUtils;
import app.util4.ActorNameUtils;
import app.util4.BoardMeetUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class PingUserAlertsManager {
    private static final String TAG = "PingUserAlertsManager";
    private Context context;
    private View anchorView;
    private final PresenceManager presenceManager;
    /**
     * Shared by every instance because it is static: a JSON object text mapping user id to the
     * string form of the presence update time last alerted for that user, for example
     * {"u1":"5000"}; an empty string means nothing has been recorded yet.
     */
    public static String cacheValue = "";
    /**
     * Listener from the last entry-point call, passed on to the dialog so that picking the backup
     * user in the banner reaches the caller.
     */
    private OnBackupUserClickListener callback;
    private PingUserAlertsManager.PingUserAlertsDialog alertsDialog;
    private UserProfile backupUser;
    private UserProfile binderOwner;
    private UserBinder binder;
    /**
     * Arguments of the last entry-point call, kept so that refreshOooBanner can repeat the same
     * query without the caller.
     */
    private List<String> userIds;
    private List<GroupMembership> members;

    /**
     * Added to the presence manager only while the banner is on screen (see snackbarCallback), so
     * updates arrive only for a visible alert.
     */
    private final PresenceManager.PresenceListListener presenceListener = new PresenceManager.PresenceListListener() {

        @Override
        public void onPresenceListChanged(Collection<PresenceData> presenceDataList) {
            for (PresenceData presenceData : presenceDataList) {
                boolean canUpdate = false;
                if (alertsDialog != null) {
                    // Only users listed in the current alert that is still marked shown are acted
                    // on; updates for anyone else are ignored.
                    canUpdate = alertsDialog.isShowingUser(presenceData);
                }
                Log.d(TAG, "onPresentitiesUpdated: presenceUserId={}, canUpdate={}",
                        presenceData.userId, canUpdate);
                if (canUpdate) {
                    boolean msgChanged = alertsDialog.isStatusChanged(presenceData);
                    Log.d(TAG, "onPresentitiesUpdated: binderOwner={}, msgChanged={}", binderOwner,
                            msgChanged);

                    // For the binder owner, a change of the reported client user is enough to
                    // refresh: a null clientInfo, or a client id other than the current backup
                    // user's (compared with "" when there is no backup user), triggers it even
                    // with an unchanged label. Example: backup "b1", update with clientInfo "b2"
                    // refreshes. Every other shown user refreshes only when its status label
                    // changed.
                    if (binderOwner != null && binderOwner.getUserId().equals(presenceData.userId)) {
                        String userId = backupUser == null ? "" : backupUser.getUserId();
                        UserProfile clientInfo = presenceData.clientInfo;
                        if (clientInfo == null || !Objects.equals(userId, clientInfo.getUserId())
                                || msgChanged) {
                            refreshOooBanner();
                        }
                    } else if (msgChanged) {
                        refreshOooBanner();
                    }
                }
            }
        }
    };

    /**
     * Unlike dismiss, hide first detaches the Snackbar callback, so onDismissed does not run: the
     * listener stays registered and binderOwner is not cleared by this call.
     */
    private void softDismiss() {
        Log.d(TAG, "softDismiss: ");
        if (alertsDialog != null) {
            alertsDialog.hide();
        }
    }

    /**
     * Merges each alerted user's updatedTime into the cached JSON, keeping entries for other
     * users. Example: cache {"u1":"5000"} plus u2 at 7000 gives {"u1":"5000","u2":"7000"}; a
     * repeat for u1 at 6000 overwrites its value. Both branches store the same value whatever the
     * user's state.
     */
    private void updateUserTag(List<PresenceData> presenceDataList) {
        JSONObject o = new JSONObject();
        // If the cached text cannot be parsed, the stack trace is printed and the merge starts
        // from an empty object, so earlier entries are lost.
        if (!TextUtils.isEmpty(cacheValue)) {
            try {
                o = new JSONObject(cacheValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            for (PresenceData presenceData : presenceDataList) {
                if (isOooUser(presenceData)) {
                    long updateTime = presenceData.updatedTime;
                    o.put(presenceData.userId, String.valueOf(updateTime));
                } else {
                    long updateTime = presenceData.updatedTime;
                    o.put(presenceData.userId, String.valueOf(updateTime));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String value = o.toString();
        Log.d(TAG, "updateUserTag, value: {}", value);
        cacheValue = value;
    }

    /**
     * Path used when the profile config reports isOwner: only users whose presence status is 400
     * (the value isOooUser tests) can trigger a banner, and no backup user is offered.
     */
    private void checkOooStatus(List<GroupMembership> members,
                                List<PresenceData> presenceDataList,
                                UserBinder binder,
                                boolean hardDismiss) {
        Log.d(TAG, "checkOOOStatus: presenceDataList:{}", presenceDataList);
        List<PresenceData> oooList = new ArrayList<>();
        for (PresenceData data : presenceDataList) {
            if (!isOooUser(data)) {
                continue;
            }
            // Skips users whose current update time equals the one recorded when they were last
            // alerted, so the same presence state is not announced twice. A user with no cached
            // entry gets -1 and passes.
            if (data.updatedTime == getLastShowTime(data.userId)) {
                continue;
            }
            oooList.add(data);
        }
        Log.d(TAG, "checkOOOStatus: oooList:{}", oooList);
        // On a forced refresh, only users already listed in the current alert are kept, so a
        // refresh never brings in new people.
        if (hardDismiss) filterPresenceData(oooList);
        if (oooList.isEmpty()) {
            dismiss();
        } else {
            // Names are collected in oooList order; a presence entry with no matching member adds
            // no name, and a user present twice in members adds two.
            List<String> nameList = new ArrayList<>();
            for (PresenceData data : oooList) {
                for (GroupMembership member : members) {
                    if (TextUtils.equals(member.getUserId(), data.userId)) {
                        nameList.add(ActorNameUtils.getFallbackNameForOwner(member, binder));
                    }
                }
            }
            String message;
            String detail = "";
            boolean hasOfflineUser = false;
            int size = oooList.size();
            // A single user gets a per-user message; the detail line is filled only when a label
            // exists, taken from a non-negative index first and the free-text message second.
            if (size == 1) {
                String statusLabel = "";
                if (oooList.get(0).index >= 0) {
                    statusLabel = getStatusLabel(oooList.get(0).index);
                } else if (!TextUtils.isEmpty(oooList.get(0).message)) {
                    statusLabel = oooList.get(0).message;
                }
                if (TextUtils.isEmpty(statusLabel)) {
                    message = context.getString(StringRes.ping_alert_user_out_of_office,
                            StringUtils.join(nameList, ", "));
                } else {
                    message = context.getString(StringRes.ping_alert_user_out_of_office_with_message,
                            StringUtils.join(nameList, ", "));
                    detail = statusLabel;
                }
            } else {
                // Two or more users always use the multiple-users text and are flagged as offline,
                // which selects the offline/idle icon.
                hasOfflineUser = true;
                message = context.getString(StringRes.ping_alert_multiple_users_unavailable,
                        StringUtils.join(nameList, ", "));
            }
            // Offline and idle lists are passed empty, so containsUser can match only the
            // out-of-office users of this alert.
            alertsDialog.show(context, anchorView, message, detail, hasOfflineUser, false, null, null, oooList,
                    Collections.emptyList(), Collections.emptyList(), callback, snackbarCallback);
            // Recorded only after showing, so these update times are skipped by the next check
            // until the presence changes or the cache is cleared.
            updateUserTag(oooList);
        }
    }

    /**
     * Path for users whose config does not report isOwner: out-of-office, offline and idle users
     * all count, and a backup user may be offered while a meet is active.
     */
    private void checkOfflineIdleStatus(List<GroupMembership> members, List<PresenceData> presenceDataList,
                                        UserBinder binder, boolean hardDismiss) {
        Log.d(TAG, "checkOfflineIdleStatus: presenceDataList:{}", presenceDataList);
        List<PresenceData> oooList = new ArrayList<>();
        List<PresenceData> offlineList = new ArrayList<>();
        List<PresenceData> idleList = new ArrayList<>();
        // Reset on each run so that a backup user from an earlier run cannot leak into this alert;
        // binderOwner is taken from the binder for the same reason.
        backupUser = null;
        binderOwner = binder.getItem();
        boolean enableBackupUser = MyProfileInteractorImpl.getInstance()
                .getConfig().isBackupUserEnabled();
        for (PresenceData data : presenceDataList) {
            if (isOooUser(data)) {
                // Same already-alerted test as in checkOooStatus, applied to each of the three
                // lists.
                if (data.updatedTime != getLastShowTime(data.userId)) {
                    oooList.add(data);
                }
            } else if (isOfflineUser(data)) {
                // Idle is a subset of offline here: both require status 300, and idle additionally
                // needs hasPushNtf. Idle users are dropped entirely, not moved to the offline
                // list, when the idle alert setting is off.
                if (isIdleUser(data)) {
                    if (isIdleAlertEnabled()) {
                        if (data.updatedTime != getLastShowTime(data.userId)) {
                            idleList.add(data);
                            Log.d(TAG, "checkOfflineIdleOooStatus:idleList userId:{} updatedTime:{}",
                                    data.userId, data.updatedTime);
                        }
                    }
                } else {
                    if (data.updatedTime != getLastShowTime(data.userId)) {
                        offlineList.add(data);
                        Log.d(TAG, "checkOfflineIdleOooStatus:offlineList userId:{} updatedTime:{}",
                                data.userId, data.updatedTime);
                    }
                }
            }
            // The backup user is the owner's reported client, accepted only when that client is
            // not a member recorded in membersById. This runs for every presence entry regardless
            // of which list it joined.
            if (enableBackupUser && BoardMeetUtil.isMeetActive(binder)) {
                if (data.userId.equals(binderOwner.getUserId()) && data.clientInfo != null
                        && !membersById.containsKey(data.clientInfo.getUserId())) {
                    backupUser = data.clientInfo;
                }
            }
        }
        Log.d(TAG, "checkOfflineIdleOooStatus: oooList:{}", oooList);
        Log.d(TAG, "checkOfflineIdleOooStatus: offlineList:{}", offlineList);
        Log.d(TAG, "checkOfflineIdleOooStatus: idleList:{}", idleList);
        // Applies the forced-refresh filter to all three lists, so only users already in the
        // current alert remain.
        if (hardDismiss) {
            filterPresenceData(oooList);
            filterPresenceData(offlineList);
            filterPresenceData(idleList);
        }
        // Nothing left to announce closes any banner still showing instead of leaving stale text.
        if (oooList.isEmpty() && offlineList.isEmpty() && idleList.isEmpty()) {
            dismiss();
        } else {
            List<String> nameList = new ArrayList<>();
            for (PresenceData data : oooList) {
                for (GroupMembership member : members) {
                    if (TextUtils.equals(member.getUserId(), data.userId)) {
                        nameList.add(ActorNameUtils.getFallbackNameForOwner(member, binder));
                    }
                }
            }
            for (PresenceData data : offlineList) {
                for (GroupMembership member : members) {
                    if (TextUtils.equals(member.getUserId(), data.userId)) {
                        nameList.add(ActorNameUtils.getFallbackNameForOwner(member, binder));
                    }
                }
            }
            for (PresenceData data : idleList) {
                for (GroupMembership member : members) {
                    if (TextUtils.equals(member.getUserId(), data.userId)) {
                        nameList.add(ActorNameUtils.getFallbackNameForOwner(member, binder));
                    }
                }
            }
            Log.d(TAG, "checkOfflineIdleOooStatus: nameList:{}", nameList.toString());

            String message;
            String detail = "";
            // The total picks the wording. Example: one idle user gives size 1 and the idle text;
            // one offline plus one out-of-office user gives size 2 and the multiple-users text.
            int size = oooList.size() + offlineList.size() + idleList.size();
            boolean hasOfflineUser = false;
            boolean hasIdleUser = false;
            // The checks run idle, then offline, then out-of-office; with a total of one, exactly
            // one list holds the user.
            if (size == 1) {
                if (idleList.size() == 1) { // is idle user
                    message = context.getString(StringRes.ping_alert_user_idle,
                            StringUtils.join(nameList, ", "));
                    hasIdleUser = true;
                } else if (offlineList.size() == 1) { // is offline user
                    hasOfflineUser = true;
                    message = context.getString(StringRes.ping_alert_user_offline,
                            StringUtils.join(nameList, ", "));
                } else if (oooList.size() == 1) {
                    String statusLabel = "";
                    if (oooList.get(0).index >= 0) {
                        statusLabel = getStatusLabel(oooList.get(0).index);
                    } else if (!TextUtils.isEmpty(oooList.get(0).message)) {
                        statusLabel = oooList.get(0).message;
                    }
                    if (TextUtils.isEmpty(statusLabel)) {
                        // A backup user is named only when the binder allows adding users to the
                        // meet; otherwise the plain out-of-office text is used.
                        if (backupUser != null && BoardMeetUtil.canAddUserInMeet(binder)) {
                            message = context.getString(StringRes.ping_alert_user_out_of_office_with_backup,
                                    StringUtils.join(nameList, ", "), ActorNameUtils.getNameOrEmpty(backupUser));
                        } else {
                            message = context.getString(StringRes.ping_alert_user_out_of_office,
                                    StringUtils.join(nameList, ", "));
                        }
                    } else {
                        // When a backup is shown, the label still goes to detail but the message
                        // names the backup; updateBackupUserInfo then folds the detail behind the
                        // expand arrow.
                        if (backupUser != null && BoardMeetUtil.canAddUserInMeet(binder)) {
                            message = context.getString(StringRes.ping_alert_user_out_of_office_with_backup,
                                    StringUtils.join(nameList, ", "), ActorNameUtils.getNameOrEmpty(backupUser));
                        } else {
                            message = context.getString(StringRes.ping_alert_user_out_of_office_with_message,
                                    StringUtils.join(nameList, ", "));
                        }
                        detail = statusLabel;
                    }
                } else {
                    // unreachable
                    message = "";
                }
            } else {
                // Several users always set the offline flag, so the offline/idle icon is used even
                // when all of them are out of office.
                hasOfflineUser = true;
                if (backupUser != null && BoardMeetUtil.canAddUserInMeet(binder)) {
                    message = context.getString(StringRes.ping_alert_multiple_users_unavailable_with_backup,
                            StringUtils.join(nameList, ", "), ActorNameUtils.getNameOrEmpty(backupUser));
                } else {
                    message = context.getString(StringRes.ping_alert_multiple_users_unavailable,
                            StringUtils.join(nameList, ", "));
                }
            }
            // backupUser and binderOwner are passed even when the message did not name the backup;
            // the dialog repeats the canAddUserInMeet check before showing the backup row.
            alertsDialog.show(context, anchorView, message, detail, hasOfflineUser, hasIdleUser,
                    backupUser, binderOwner, oooList, offlineList, idleList, callback, snackbarCallback);
            // Every user in the alert, whatever the state, is recorded in the shown-time cache.
            List<PresenceData> list = new ArrayList<>();
            list.addAll(oooList);
            list.addAll(offlineList);
            list.addAll(idleList);
            updateUserTag(list);
        }
    }

    private boolean isIdleAlertEnabled() {
        boolean enabled = SessionManager.getInstance().getMessageManager().isIdleAlertOn();
        Log.d(TAG, "checkOrgConfig: idleAlertEnabled: {}", enabled);
        return enabled;
    }

    /**
     * Relies on the same status value as isOfflineUser, so callers must test offline first and
     * idle inside it.
     */
    private boolean isIdleUser(PresenceData presenceData) {
        return presenceData.status == 300 && presenceData.hasPushNtf;
    }

    private boolean isOooUser(PresenceData presenceData) {
        return presenceData.status == 400;
    }

    private boolean isOfflineUser(PresenceData presenceData) {
        return presenceData.status == 300;
    }

    /**
     * Chooses the path per call from the current profile config, so a change in isOwner takes
     * effect on the next check.
     */
    private void checkPresence(List<GroupMembership> members,
                               List<PresenceData> presenceDataList,
                               UserBinder binder,
                               boolean hardDismiss) {
        boolean isInternal = MyProfileInteractorImpl.getInstance().getConfig().isOwner();
        if (isInternal) {
            Log.d(TAG, "checkPresence: isInternalUser");
            checkOooStatus(members, presenceDataList, binder, hardDismiss);
        } else {
            Log.d(TAG, "checkPresence: isExternalUser");
            checkOfflineIdleStatus(members, presenceDataList, binder, hardDismiss);
        }
    }

    /**
     * Removes in place, so the caller's list shrinks. alertsDialog is set in the constructor, so
     * in practice every entry not in the current alert's lists is removed, and with no alert yet
     * (entity null) the list ends up empty.
     */
    private void filterPresenceData(List<PresenceData> presenceDataList) {
        Log.d(TAG, "filterPresenceData: before={}", presenceDataList);
        Iterator<PresenceData> iterator = presenceDataList.iterator();
        while (iterator.hasNext()) {
            PresenceData presenceData = iterator.next();
            if (alertsDialog != null && !alertsDialog.containsUser(presenceData)) {
                iterator.remove();
            }
        }
        Log.d(TAG, "filterPresenceData: after={}", presenceDataList);
    }

    /**
     * Entry point. hardDismiss true limits the result to users already in the current alert;
     * refreshOooBanner passes true, and callers pass their own value.
     */
    public void checkIfNeedShowAlert(final UserBinder binderInfo, final List<String> ids, final List<GroupMembership> memberList,
                                     final OnBackupUserClickListener listener, final boolean hardDismiss) {
        // Returns before storing anything, so with presence disabled a later refresh reuses the
        // arguments of the last enabled call.
        if (!FeatureConfig.isUserPresenceEnabled()) return;
        // Stored before filtering so that a refresh repeats the query with the same inputs;
        // memberList itself is edited in place by getEffectMembers.
        binder = binderInfo;
        userIds = ids;
        members = memberList;
        callback = listener;
        final List<GroupMembership> effectMembers = getEffectMembers(binderInfo, ids, memberList);
        // A null result means an ineligible list, an empty one means no member qualified; in both
        // cases no query is made and any banner already shown stays as it is.
        if (effectMembers == null || effectMembers.isEmpty()) return;

        // The result comes back through the listener; on error only a log line is written and the
        // banner is left unchanged.
        presenceManager.queryPresenceList(effectMembers, new ResultListener<List<PresenceData>>() {

            @Override
            public void onSuccess(List<PresenceData> presenceDatas) {
                checkPresence(effectMembers, presenceDatas, binderInfo, hardDismiss);
            }

            @Override
            public void onError2(int errCode, String errMsg) {
                Log.d(TAG, "checkIfNeedShowAlert mPresenceManager.queryList: errorCode {} message {}", errCode, errMsg);
            }
        });
    }

    /**
     * Goes through the dialog's normal dismiss, so the Snackbar callback fires, which detaches the
     * presence listener and clears binderOwner.
     */
    public void dismiss() {
        Log.d(TAG, "dismiss: ");
        if (alertsDialog != null) {
            alertsDialog.dismiss();
        }
    }

    /**
     * Only index 1 maps to a label; any other index gives "", which callers treat as having no
     * label.
     */
    private static String getStatusLabel(int pnUserStatus) {
        String status = "";
        if (pnUserStatus == 1) {
            status = ApplicationDelegate.getStringResource(StringRes.presence_status_label);
        }
        return status;
    }

    /**
     * Ties the presence subscription to the banner's visibility: subscribe when shown, unsubscribe
     * when dismissed.
     */
    private final Snackbar.Callback snackbarCallback = new Snackbar.Callback() {
        @Override
        public void onDismissed(Snackbar snackbar, int event) {
            if (presenceManager != null) {
                presenceManager.removeListListener(presenceListener);
            }
            // Cleared so that the listener's owner check cannot match until the next offline/idle
            // run sets it again.
            binderOwner = null;
        }

        @Override
        public void onShown(Snackbar snackbar) {
            if (presenceManager != null) {
                presenceManager.addListListener(presenceListener);
            }
        }
    };

    /**
     * Selects the members whose presence should be queried. Entries reporting isMember are removed
     * from the caller's list in place, and the rest are indexed in membersById, which keeps
     * entries from earlier calls.
     */
    private List<GroupMembership> getEffectMembers(UserBinder binderInfo, List<String> ids,
                                                   List<GroupMembership> memberList) {
        List<GroupMembership> effectMembers = new ArrayList<>();
        if (binderInfo != null && memberList != null) {
            for (Iterator<GroupMembership> iterator = memberList.iterator(); iterator.hasNext(); ) {
                GroupMembership groupMembership = iterator.next();
                if (groupMembership.isMember()) {
                    iterator.remove();
                } else {
                    membersById.put(groupMembership.getUserId(), groupMembership);
                }
            }
            // With exactly two remaining entries the non-host one is the user to check. Example:
            // host A plus guest B gives B; if both are non-host, the later one in the list is
            // chosen.
            if (memberList.size() == 2) {
                GroupMembership m = null;
                for (GroupMembership contact : memberList) {
                    // Any entry without a user id makes the whole call return null, which the
                    // caller treats as nothing to check.
                    if (TextUtils.isEmpty(contact.getUserId())) {
                        return null;
                    }
                    if (!contact.isHost()) m = contact;
                }
                // Status 10 excludes a member only when the binder reports isAcd; in other binders
                // that status is ignored.
                if (m != null && m.isActive() && !m.isUserGroupSuspended() && !m.isMember()
                        && (!binderInfo.isAcd() || m.getStatus() != 10)) {
                    effectMembers.add(m);
                }
            } else {
                // For any other count, the explicit id list drives the selection; without ids
                // there is nothing to query.
                if (ids == null || ids.isEmpty()) return null;
                for (String userId : ids) {
                    for (GroupMembership member : memberList) {
                        // Only the first eligible member matching each id is added, so members
                        // with the same id are not added twice per id; a repeated id in ids adds
                        // the member again.
                        if (TextUtils.equals(userId, member.getUserId())
                                && member.isActive() && !member.isUserGroupSuspended() && !member.isMember()) {
                            effectMembers.add(member);
                            break;
                        }
                    }
                }
            }
        }
        Log.d(TAG, "getEffectMemberForPingUserAlerts: {}", effectMembers.toString());
        return effectMembers;
    }

    /**
     * Returns the cached update time for the user, or -1 when there is no cache or no entry.
     * Example: cache {"u1":"5000"} gives 5000 for u1 and -1 for u2, because get throws
     * JSONException for a missing key.
     */
    private long getLastShowTime(String userId) {
        Log.d(TAG, "getPingUserAlertLastShowTime: sCacheValue: {}", cacheValue);
        if (TextUtils.isEmpty(cacheValue)) {
            return -1;
        }
        try {
            JSONObject o = new JSONObject(cacheValue);
            // Values are written as strings by updateUserTag, hence the cast and the parse.
            String value = (String) o.get(userId);
            Log.d(TAG, "getPingUserAlertLastShowTime: userId: {} -> value: {}", userId, value);
            return Long.parseLong(value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Backup user chosen by the last offline/idle run; null after an out-of-office-only run or
     * when none qualified.
     */
    public UserProfile getBackupUser() {
        return backupUser;
    }

    /**
     * Forced refresh: the banner is hidden without its callback, the listener is detached here,
     * and the cache is cleared so every current user counts as unseen; the rerun then filters back
     * down to users already in the alert.
     */
    private void refreshOooBanner() {
        Log.d(TAG, "refreshOooBanner: ");
        softDismiss();
        if (presenceManager != null) {
            presenceManager.removeListListener(presenceListener);
        }
        cacheValue = "";
        checkIfNeedShowAlert(binder, userIds, members, callback, true);
    }

    /**
     * Notified with the backup user when the user taps the backup name in the banner.
     */
    public interface OnBackupUserClickListener {
        void onBackupUserSelected(UserProfile user);
    }

    /**
     * Owns the Snackbar and its custom views, keeps the last AlertEntity, and answers membership
     * and label questions for the presence listener. The Snackbar is reused for the same anchor
     * while shown and rebuilt otherwise.
     */
    class PingUserAlertsDialog {
        private static final String TAG = "PingUserAlertsDialog";
        private Snackbar snackbar;
        private View anchor;
        private AlertEntity entity;
        TextView messageView;
        TextView detailView;
        private ImageView iconView;
        private Snackbar.Callback snackbarCallback;
        private OnBackupUserClickListener backupClickListener;
        private TextView backupDetailView;
        private MXBackupUserItemView backupUserView;
        private TextView backupNameView;
        private ImageView closeView;
        private ImageView expandView;
        private boolean shown = false;

        public PingUserAlertsDialog() {
        }

        /**
         * Offline or idle users get the offline/idle icon; alerts with only out-of-office users
         * get the default one.
         */
        private int getIconRes(AlertEntity entity) {
            if (entity.hasOfflineUser || entity.hasIdleUser) {
                return DrawableResources.ic_ping_alert_offline_idle;
            } else {
                return DrawableResources.ic_ping_alert_default;
            }
        }

        /**
         * Stores the entity and callbacks before showEntity, because createSnackbar reads
         * snackbarCallback and the click handlers read backupClickListener.
         */
        private void show(Context context, View view, String message, String detail, boolean hasOfflineUser,
                          boolean hasIdleUser, UserProfile backupUser, UserProfile binderOwner,
                          List<PresenceData> oooList, List<PresenceData> offlineList, List<PresenceData> idleList,
                          OnBackupUserClickListener listener, Snackbar.Callback callback) {
            AlertEntity entity = new AlertEntity(context, view, message, detail, hasOfflineUser, hasIdleUser, backupUser,
                    binderOwner);
            this.entity = entity;
            entity.offlineUsers = offlineList;
            entity.idleUsers = idleList;
            entity.oooUsers = oooList;
            this.backupClickListener = listener;
            this.snackbarCallback = callback;
            showEntity(entity);
        }

        /**
         * Builds an indefinite Snackbar whose built-in content view (child 0) is hidden and
         * replaced by the custom layout, inflated with the organisation theme. Every view field is
         * reassigned here, so earlier references belong to the old Snackbar.
         */
        private Snackbar createSnackbar(AlertEntity entity) {
            Log.d(TAG, "createSnackbar: entity: {}", entity.toString());
            snackbar = Snackbar.make(entity.view, entity.message, Snackbar.LENGTH_INDEFINITE);
            Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
            // The message passed to make is never displayed; the text shown is the one set on
            // messageView.
            snackbarLayout.getChildAt(0).setVisibility(View.GONE);
            ContextThemeWrapper themeWrapper = new ContextThemeWrapper(entity.context, OrgBranding.getInstance().getThemeRes(entity.context));
            LayoutInflater inflater = LayoutInflater.from(entity.context).cloneInContext(themeWrapper);
            View customView = inflater.inflate(LayoutRes.layout_ping_user_alerts, null);
            messageView = customView.findViewById(IdRes.tv_message);
            detailView = customView.findViewById(IdRes.tv_detail);
            iconView = customView.findViewById(IdRes.iv_icon);
            backupUserView = customView.findViewById(IdRes.backup_user_item);
            backupDetailView = customView.findViewById(IdRes.tv_backup_detail);
            backupNameView = customView.findViewById(IdRes.tv_backup_name);
            closeView = customView.findViewById(IdRes.iv_close);
            expandView = customView.findViewById(IdRes.iv_expand);
            // Resets the arrow because a fresh layout starts with the detail collapsed.
            expandView.setRotation(0);
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            backupDetailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            // Padding is removed so the custom layout fills the bar edge to edge.
            snackbarLayout.setPadding(0, 0, 0, 0);
            snackbarLayout.addView(customView, 0);
            // Registered on each newly built Snackbar; hide removes it again so a soft dismiss
            // skips the subscription teardown.
            snackbar.addCallback(snackbarCallback);
            return snackbar;
        }

        /**
         * Switches between the plain layout, which has a close icon, and the backup layout, which
         * has the backup row and no close icon. The binderOwner argument is not used here.
         */
        private void updateBackupUserInfo(UserProfile binderOwner, UserProfile user, boolean hasDetailMessage) {
            Log.d(TAG, "updateBackupUserInfoView: backupUser={}, hasDetailMessage={}", user, hasDetailMessage);
            // Uses the manager's binder field, so the check follows the binder of the last
            // entry-point call.
            if (user == null || !BoardMeetUtil.canAddUserInMeet(binder)) {
                backupUserView.setVisibility(View.GONE);
                backupDetailView.setVisibility(View.GONE);
                backupNameView.setVisibility(View.GONE);
                closeView.setVisibility(View.VISIBLE);
                expandView.setVisibility(View.GONE);
            } else {
                backupUserView.setVisibility(View.VISIBLE);
                backupDetailView.setVisibility(View.VISIBLE);
                backupNameView.setVisibility(View.VISIBLE);
                closeView.setVisibility(View.GONE);
                backupUserView.setUserProfile(user, false);
                backupNameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a network connection the tap does nothing and the banner stays.
                        if (!AndroidUtils.checkNetworkAndBiz(context)) {
                            Log.w(TAG, "onClick: no internet connection!");
                            return;
                        }
                        if (backupClickListener != null) {
                            // This passes the backup user shown in the row.
                            backupClickListener.onBackupUserSelected(user);
                        }
                        dismiss();
                    }
                });
                // With a backup shown, the quoted detail is collapsed behind the expand arrow,
                // overriding the visibility showEntity set just before.
                if (hasDetailMessage) {
                    detailView.setVisibility(View.GONE);
                    expandView.setVisibility(View.VISIBLE);
                    expandView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Toggles the detail line and turns the arrow 90 degrees while it is
                            // open.
                            if (detailView.getVisibility() == View.VISIBLE) {
                                detailView.setVisibility(View.GONE);
                                expandView.setRotation(0);
                            } else {
                                detailView.setVisibility(View.VISIBLE);
                                expandView.setRotation(90);
                            }
                        }
                    });
                } else {
                    expandView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Updates the visible Snackbar in place when it is showing on the same anchor; otherwise
         * it builds one if there is none or the anchor changed, fills it and calls show.
         */
        private void showEntity(AlertEntity entity) {
            if (snackbar != null && shown && anchor == entity.view) {
                Log.d(TAG, "showEntity: isShown, entity={}", entity);
                // An empty message leaves the previous text in place.
                if (messageView != null && !TextUtils.isEmpty(entity.message))
                    messageView.setText(entity.message);
                if (detailView != null) {
                    detailView.setVisibility(View.GONE);
                    if (!StringUtil.isEmpty(entity.detail)) {
                        // Detail is shown inside double quotes, for example "Back Monday".
                        detailView.setText("\"" + entity.detail + "\"");
                        detailView.setVisibility(View.VISIBLE);
                    }
                }
                iconView.setImageResource(getIconRes(entity));
                boolean hasDetailMessage = !TextUtils.isEmpty(entity.detail);
                updateBackupUserInfo(entity.binderOwner, entity.backupUser, hasDetailMessage);
                shown = true;
            } else {
                Log.d(TAG, "showEntity: entity={}", entity);
                // An existing Snackbar that is not marked shown is reused for the same anchor
                // rather than rebuilt.
                if (snackbar == null || anchor != entity.view) {
                    anchor = entity.view;
                    createSnackbar(entity);
                }
                if (messageView != null && !TextUtils.isEmpty(entity.message))
                    messageView.setText(entity.message);
                if (detailView != null) {
                    detailView.setVisibility(View.GONE);
                    if (!StringUtil.isEmpty(entity.detail)) {
                        detailView.setText("\"" + entity.detail + "\"");
                        detailView.setVisibility(View.VISIBLE);
                    }
                }
                iconView.setImageResource(getIconRes(entity));
                boolean hasDetailMessage = !TextUtils.isEmpty(entity.detail);
                updateBackupUserInfo(entity.binderOwner, entity.backupUser, hasDetailMessage);
                shown = true;
                snackbar.show();
            }
        }

        /**
         * shown is cleared before the test, so the shown half of the condition is always false.
         * Only isShownOrQueued() decides whether the snackbar is dismissed.
         */
        public void dismiss() {
            shown = false;
            if (snackbar != null && (snackbar.isShownOrQueued() || shown)) {
                snackbar.dismiss();
                snackbar = null;
            }
        }

        public void hide() {
            BaseTransientBottomBar bar = snackbar;
            if (bar != null) {
                // Detaching first means the dismissal below does not unsubscribe the presence
                // listener or clear binderOwner.
                bar.removeCallback(snackbarCallback);
                dismiss();
            }
        }

        /**
         * Both conditions are needed: after dismiss the entity stays set but shown is false, so
         * updates for its users are ignored.
         */
        boolean isShowingUser(PresenceData presenceData) {
            return containsUser(presenceData) && shown;
        }

        /**
         * Called only after isShowingUser, which implies an entity exists. The label is derived
         * the same way as in the check methods and compared with the detail that was displayed.
         */
        boolean isStatusChanged(PresenceData presenceData) {
            String statusLabel = "";
            if (presenceData.index >= 0) {
                statusLabel = getStatusLabel(presenceData.index);
            } else if (!TextUtils.isEmpty(presenceData.message)) {
                statusLabel = presenceData.message;
            }
            // An entry with no label compares as "", so it matches an empty detail.
            return !TextUtils.equals(statusLabel, entity.detail);
        }

        /**
         * Matches by user id across all three lists of the current alert; with no alert yet it
         * returns false.
         */
        boolean containsUser(PresenceData presenceData) {
            if (entity == null) return false;
            if (entity.offlineUsers != null) {
                for (PresenceData data : entity.offlineUsers) {
                    if (TextUtils.equals(presenceData.userId, data.userId)) {
                        return true;
                    }
                }
            }
            if (entity.idleUsers != null) {
                for (PresenceData data : entity.idleUsers) {
                    if (TextUtils.equals(presenceData.userId, data.userId)) {
                        return true;
                    }
                }
            }
            if (entity.oooUsers != null) {
                for (PresenceData data : entity.oooUsers) {
                    if (TextUtils.equals(presenceData.userId, data.userId)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Snapshot of one displayed alert; the three user lists are set by show after construction and
     * are what containsUser searches.
     */
    class AlertEntity {
        Context context;
        View view;
        String message;
        String detail;
        boolean hasOfflineUser;
        final boolean hasIdleUser;
        UserProfile backupUser;
        UserProfile binderOwner;
        List<PresenceData> offlineUsers;
        List<PresenceData> idleUsers;
        List<PresenceData> oooUsers;

        public AlertEntity(Context context, View view, String message, String detail,
                           boolean hasOfflineUser, boolean hasIdleUser,
                           UserProfile backupUser, UserProfile binderOwner) {
            this.context = context;
            this.view = view;
            this.message = message;
            this.detail = detail;
            this.hasOfflineUser = hasOfflineUser;
            this.hasIdleUser = hasIdleUser;
            this.backupUser = backupUser;
            this.binderOwner = binderOwner;
        }

        @Override
        public String toString() {
            // Prints the flags and backup user for logging but not the user lists or binderOwner.
            return "Entity{" +
                    "context=" + context +
                    ", view=" + view +
                    ", message='" + message + '\'' +
                    ", detail='" + detail + '\'' +
                    ", hasOfflineUser='" + hasOfflineUser + '\'' +
                    ", hasIdleUser='" + hasIdleUser + '\'' +
                    ", backupUser='" + backupUser + '\'' +
                    '}';
        }
    }

    /**
     * Id to membership for every entry getEffectMembers kept; checkOfflineIdleStatus uses it to
     * reject a backup user who is already a member.
     */
    private final Map<String, GroupMembership> membersById;

    /**
     * The presence manager is fetched once from the session, and the dialog is created up front,
     * so alertsDialog is non-null from here on.
     */
    public PingUserAlertsManager(Context context, View anchorView) {
        this.context = context;
        this.anchorView = anchorView;
        presenceManager = SessionManager.getInstance().getPresenceManager();
        alertsDialog = new PingUserAlertsDialog();
        membersById = new HashMap<>();
    }
}
