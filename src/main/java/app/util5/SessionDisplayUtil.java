/*
 * Static rules about the current user's role and about how other users are named and labelled in
 * sessions. Most methods compare three things: the own profile from the config of
 * MyProfileInteractorImpl, the user session in the message cache of SessionManager, and the
 * profile passed in. Two name builders pick the first non-empty contact field and then apply rules
 * based on the viewer. Two helpers send local broadcasts about the session timeout.
 */
package app.util5;

import com.belrazo.binder.ui.meet.MeetManager;
import app.model.GroupMembership;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrazo.util.Log;

import app.kit.ApplicationDelegate;
import app.meet3.MyProfileInteractorImpl;
import app.model.Group;
import app.model.SsoOption;
import app.model.UserBinder;
import app.model.UserProfile;
import app.sync.SessionManager;
import app.util4.BoardMeetUtil;
import app.util4.PhoneFormatter;

public final class SessionDisplayUtil {

    /**
     * True when any of three conditions holds: the own config is owner, the cached session is a
     * host session, or a non-null profile is a host.
     */
    public static boolean isSessionHost(UserProfile profile) {
        return MyProfileInteractorImpl.getInstance().getConfig().isOwner() ||
                SessionManager.getInstance().getMessageCache().getUserSession().isHostSession() ||
                (profile != null && profile.isHost());
    }

    /**
     * The profile is dereferenced when the own config is not restricted, so in that case it must
     * be non-null.
     */
    public static boolean canEditSession(UserProfile profile) {
        return MyProfileInteractorImpl.getInstance().getConfig().isRestricted() ||
                profile.isOwner() ||
                SessionManager.getInstance().getMessageCache().getUserSession().hasEditRights();
    }

    public static boolean isHostUser() {
        return MyProfileInteractorImpl.getInstance().getConfig().isOwner();
    }

    /**
     * Requires the own config to be owner and the item to be external, a relation or a pending
     * meet.
     */
    public static boolean canEditItem(UserBinder item) {
        return MyProfileInteractorImpl.getInstance().getConfig().isOwner() &&
                (item.isExternal() || item.isRelation() || BoardMeetUtil.isPendingMeet(item));
    }

    /**
     * True only for a non-external, restricted user seen by an owner; a null user gives false.
     */
    public static boolean isOwnedByOtherHost(UserProfile user) {
        if (user == null) {
            return false;
        }
        UserProfile myProfile = MyProfileInteractorImpl.getInstance().getConfig();
        if (!user.isExternal() && myProfile.isOwner() && user.isRestricted()) {
            return true;
        }
        return false;
    }

    public static boolean isHostNotified(Group group) {
        if (group == null) {
            return false;
        }
        UserProfile myProfile = MyProfileInteractorImpl.getInstance().getConfig();
        // Only groups whose type equals 20 can give true, and then only when the own config is
        // owner.
        if (group.getGroupType() == 20) {
            return myProfile.isOwner();
        }
        return false;
    }

    /**
     * A local broadcast, so only receivers in this app process get it. The next-task intent is
     * added as an extra only when one is given.
     */
    public static void forceCheckSessionTimeout(Intent nextTaskIntent) {
        Log.d("MEPUIUtil", "forceCheckingSessionTimeout: notificationIntent={}", nextTaskIntent);
        Intent intent = new Intent();
        intent.setAction("com.belrazo.ACTION_FORCE_CHECKING_SESSION_TIMEOUT");
        if (nextTaskIntent != null) {
            intent.putExtra("next_task_intent", nextTaskIntent);
        }
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
    }

    /**
     * Uses the email if set, otherwise the display email, which may itself be empty or null.
     */
    public static String getDisplayTitle(final UserProfile userProfile) {
        String title = userProfile.getEmail();
        if (TextUtils.isEmpty(title)) {
            title = userProfile.getDisplayEmail();
        }
        return title;
    }

    /**
     * Uses the phone number if set, otherwise the display phone number, with no formatting
     * applied.
     */
    public static String getDisplaySubtitle(final UserProfile userProfile) {
        String subTitle = userProfile.getPhoneNumber();
        if (TextUtils.isEmpty(subTitle)) {
            subTitle = userProfile.getDisplayPhoneNumber();
        }
        return subTitle;
    }

    public static String resolveDisplayName(final UserProfile profile,
                                            boolean hideOtherHostNum, boolean showHostName, boolean showGuestName) {
        String displayName = null;
        String displayId;
        // With hideOtherHostNum set and a non-empty display id, that id becomes the base name and
        // no contact field is read.
        if (hideOtherHostNum && !TextUtils.isEmpty(displayId = profile.getDisplayId())) {
            displayName = displayId;
        } else {
            String email = profile.getEmail();
            if (TextUtils.isEmpty(email)) {
                // Phone numbers count only if PhoneFormatter returns a non-empty result, so a
                // number it cannot format falls through to the next field.
                String phone = PhoneFormatter.formatPhoneNumber(profile.getPhoneNumber());
                if (TextUtils.isEmpty(phone)) {
                    String displayEmail = profile.getDisplayEmail();
                    if (TextUtils.isEmpty(displayEmail)) {
                        String displayPhone = PhoneFormatter.formatPhoneNumber(profile.getDisplayPhoneNumber());
                        if (TextUtils.isEmpty(displayPhone)) {
                            // The title is the last fallback and is returned at once, skipping the
                            // viewer rules below; if there is no title either, the result is "".
                            String title = profile.getTitle();
                            if (!TextUtils.isEmpty(title)) {
                                return title;
                            }
                            return "";
                        } else {
                            displayName = displayPhone;
                        }
                    } else {
                        displayName = displayEmail;
                    }
                } else {
                    displayName = phone;
                }
            } else {
                displayName = email;
            }
        }

        UserProfile user = MyProfileInteractorImpl.getInstance().getConfig();
        // For a restricted viewer, the base name is shown only with showHostName. Otherwise the
        // profile title is used, or, if that is empty, the session's user display name. For
        // example, a profile with only an email, viewed by a restricted user without showHostName,
        // shows the session name.
        if (user.isRestricted()) {
            if (showHostName) {
                return displayName;
            }
            String profileName = profile.getTitle();
            if (!TextUtils.isEmpty(profileName)) {
                displayName = profileName;
            } else {
                displayName = SessionManager.getInstance().getMessageCache().getUserSession().getUserDisplayName();
            }
        } else {
            // An unrestricted viewer without showGuestName sees only the title, or "" when the
            // title is empty.
            if (!showGuestName) {
                String profileName = profile.getTitle();
                displayName = TextUtils.isEmpty(profileName) ? "" : profileName;
            }
        }
        return displayName;
    }

    /**
     * @return the title if set, otherwise the first of
     * email > phone > email(display) > phone(display) > display id (host only, else "-"),
     * then restricted ? (session host ? name : session display name) : (canEditSession ? name : "-")
     */
    public static String resolveFallbackName(final UserProfile profile) {
        String displayName = null;
        String title = profile.getTitle();
        if (!TextUtils.isEmpty(title)) {
            return title;
        } else {
            String email = profile.getEmail();
            if (TextUtils.isEmpty(email)) {
                String phone = PhoneFormatter.formatPhoneNumber(profile.getPhoneNumber());
                if (TextUtils.isEmpty(phone)) {
                    String displayEmail = profile.getDisplayEmail();
                    if (TextUtils.isEmpty(displayEmail)) {
                        String displayPhone = PhoneFormatter.formatPhoneNumber(profile.getDisplayPhoneNumber());
                        if (TextUtils.isEmpty(displayPhone)) {
                            // Non-host viewers get "-" once every contact field is empty, before
                            // the display id or any viewer rule is checked.
                            if (!isHostUser()) {
                                return "-";
                            }

                            String displayId = profile.getDisplayId();
                            if (TextUtils.isEmpty(displayId)) {
                                return "-";
                            } else {
                                displayName = displayId;
                            }
                        } else {
                            displayName = displayPhone;
                        }
                    } else {
                        displayName = displayEmail;
                    }
                } else {
                    displayName = phone;
                }
            } else {
                displayName = email;
            }
        }

        UserProfile user = MyProfileInteractorImpl.getInstance().getConfig();
        // Only names built from contact fields reach this step; a non-empty title was already
        // returned above.
        if (user.isRestricted()) {
            if (!isSessionHost(profile)) {
                displayName = SessionManager.getInstance().getMessageCache().getUserSession().getUserDisplayName();
            }
        } else {
            if (!canEditSession(profile)) {
                displayName = "-";
            }
        }
        return displayName;
    }

    public static void hideSessionTimeout() {
        Intent intent = new Intent();
        intent.setAction("com.belrazo.action.HIDE_SESSION_TIMEOUT");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
    }

    /**
     * An owner profile counts only when there is a host SSO URL, and any other profile only when
     * there is a member SSO URL; an empty or null URL gives false.
     */
    public static boolean hasContactInfo(UserProfile profile) {
        SsoOption option = SessionManager.getInstance().getMessageCache().getSsoOption();
        if (profile.isOwner()) {
            return !TextUtils.isEmpty(option.hostSsoUrl);
        } else {
            return !TextUtils.isEmpty(option.memberSsoUrl);
        }
    }

    /**
     * Gives the same result as getDisplayTitle.
     */
    public static String getEmail(UserProfile profile) {
        return getDisplayTitle(profile);
    }

    public static String getPhoneNumber(UserProfile profile) {
        return getDisplaySubtitle(profile);
    }

    /** An invited user is a member whose invitation is still pending. */
    public static boolean isInvitedUser(UserProfile profile) {
        return profile instanceof GroupMembership && ((GroupMembership) profile).isPending();
    }

    public static boolean isRecording() {
        return MeetManager.getInstance().isRecording();
    }

    /**
     * Also delegates to getDisplayTitle, so it yields an email-based value rather than a phone
     * number.
     */
    public static String getSubtitle(UserProfile profile) {
        return getDisplayTitle(profile);
    }

    public static boolean isExternalUser(UserProfile profile) {
        return profile.isExternal();
    }
}
