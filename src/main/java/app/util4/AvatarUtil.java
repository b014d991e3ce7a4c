/*
 * Resolves avatars for user profiles and group members. Profile lookups go through two helpers
 * keyed by an int type: a profile with a picture gets the base, 2x or 4x variant, one without gets
 * an avatar built from its lowercased initials, and an external profile gets none. The load
 * methods answer through an AssigneeListener and the text methods return a string. The Uri methods
 * build server addresses prefixed with the config's getSecret() value.
 */
package app.util4;

import android.net.Uri;

import app.model.BinderEntity;
import app.model.BizGroupMember;
import app.model.UserProfile;
import app.util2.StringUtil;

import java.util.Locale;

import app.kit.ApplicationDelegate;

public final class AvatarUtil {

    /**
     * Type 2 requests the 2x picture and type 4 the 4x picture. Any other value, including the 1
     * used by loadAvatar, requests the base picture. Checks run in the order external, picture,
     * initials, so a profile with a picture never falls back to initials.
     */
    private static void loadAvatarByType(UserProfile userProfile, BinderEntity.AssigneeListener listener, int type) {
        // An external profile gets code -1 at once and no request is made; with a null listener
        // nothing is reported.
        if (userProfile.isExternal()) {
            if (listener != null) {
                listener.onIntProperty("", -1, "deleted user has no avatar");
            }
            return;
        }

        if (hasCustomAvatar(userProfile)) {
            switch (type) {
                case 2:
                    userProfile.requestPicture2x(listener);
                    break;

                default:
                    userProfile.requestPicture(listener);
                    break;

                case 4:
                    userProfile.requestPicture4x(listener);
                    break;
            }

            return;
        }

        if (hasInitials(userProfile)) {
            userProfile.requestInitialsAvatar(getLowerCaseKey(userProfile), listener);
        } else {
            // With no picture and empty initials, the listener gets code -1 instead of a request.
            if (listener != null) {
                listener.onIntProperty("", -1, "user has no avatar");
            }
        }
    }

    /**
     * Returns null when the member has no avatar. The updated time is part of the path, so a newer
     * avatar gives a different Uri, and str fills the t query parameter.
     */
    public static Uri getMemberAvatarUri(BizGroupMember bizGroupMember, String str) {

        if (bizGroupMember.hasAvatar()) {

            return Uri.parse(String.format(Locale.ROOT,
                    "%s/group/%s/member/%d/%d?t=%s",
                    ApplicationDelegate.getInstance().getBizServerFactory().getConfig().getSecret(),
                    bizGroupMember.getGroupId(),
                    bizGroupMember.getSequence(),
                    bizGroupMember.getUpdatedTime(),
                    str));
        }

        return null;
    }

    /**
     * Uses the same type mapping as loadAvatarByType. An external profile yields an empty string
     * and a profile without a picture yields the initials text.
     */
    private static String getAvatarTextByType(UserProfile userProfile, int type) {
        if (userProfile.isExternal()) {
            return "";
        }

        if (hasCustomAvatar(userProfile)) {
            switch (type) {
                case 2:
                    return userProfile.getPicture2x();

                default:
                    return userProfile.getPicture();

                case 4:
                    return userProfile.getPicture4x();
            }
        }

        return getAvatarInitialsText(userProfile);
    }

    /**
     * Returns an empty string instead of calling getInitialsAvatar when the initials are empty.
     */
    private static String getAvatarInitialsText(UserProfile userProfile) {
        String key = getLowerCaseKey(userProfile);
        if (StringUtil.isEmpty(key)) {
            return "";
        }

        return userProfile.getInitialsAvatar(key);
    }

    /**
     * For initials "JD" the path ends in /web/assets/initials/jd.png. Returns null when the
     * profile has no initials.
     */
    public static Uri getInitialsAvatarUri(UserProfile userProfile) {
        String key = getLowerCaseKey(userProfile);
        if (StringUtil.isEmpty(key)) {
            return null;
        }

        return Uri.parse(ApplicationDelegate.getInstance().getBizServerFactory().getConfig().getSecret() +
                "/web/assets/initials/" +
                key + ".png");
    }

    public static void loadAvatar(UserProfile userProfile, BinderEntity.AssigneeListener assigneeListener) {
        loadAvatarByType(userProfile, assigneeListener, 1);
    }

    public static void loadAvatarSmall(UserProfile userProfile, BinderEntity.AssigneeListener assigneeListener) {
        loadAvatarByType(userProfile, assigneeListener, 2);
    }

    public static String getAvatarName(UserProfile userProfile) {
        return getAvatarTextByType(userProfile, 1);
    }

    /**
     * Returns the same value as getAvatarName, because both use type 1.
     */
    public static String getAvatarPath(UserProfile userProfile) {
        return getAvatarTextByType(userProfile, 1);
    }

    public static String getAvatarSubtitle(UserProfile userProfile) {
        return getAvatarTextByType(userProfile, 2);
    }

    public static String getAvatarFullName(UserProfile userProfile) {
        return getAvatarTextByType(userProfile, 4);
    }

    /**
     * Locale.ROOT keeps the key the same whatever the device language is.
     */
    private static String getLowerCaseKey(UserProfile userProfile) {
        return ActorNameUtils.getInitials(userProfile).toLowerCase(Locale.ROOT);
    }

    private static boolean hasInitials(UserProfile userProfile) {
        String key = getLowerCaseKey(userProfile);

        return !StringUtil.isEmpty(key);
    }

    private static boolean hasCustomAvatar(UserProfile userProfile) {
        return userProfile.hasPicture();
    }

    public static Uri getAvatarUri(BizGroupMember member, String token) {
        return getMemberAvatarUri(member, token);
    }

    public static Uri getFallbackAvatarUri(UserProfile userProfile) {
        return getInitialsAvatarUri(userProfile);
    }
}
