/*
 * Static helpers that turn user, membership, roster and feed objects into display names, initials
 * and name fragments. Most name getters follow the same pattern: a null input gives "", hidden
 * external users get a fixed localized label, and then a chain of profile fields is tried until
 * one is not blank. The "ForMode" variants and getFeedActorName check the board: when it reports
 * isSr or isAcd, an owner is shown by first name only, and everyone else goes through the base
 * method. Initials come from buildInitials, which handles Latin, Chinese, digit and other first
 * characters differently. Many public methods at the end only forward to one of these.
 */
package app.util4;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.Locale;
import java.util.regex.Pattern;

import common.NameFormatter;
import app.kit.ApplicationDelegate;
import app.model.Board;
import app.model.Feed;
import app.model.GroupMembership;
import app.model.SessionRoster;
import app.model.UserBinder;
import app.model.UserProfile;
import app.res.StringRes;
import app.sync.SessionManager;

public class ActorNameUtils {
    private static final String TAG = "k2";

    /**
     * Matches runs of characters in the CJK Unified Ideographs range; buildInitials uses it on a
     * single character to detect a Chinese name.
     */
    private static Pattern chinesePattern = Pattern.compile("[\u4e00-\u9fa5]+");

    /**
     * Only ASCII A to Z, so accented or non-Latin letters never match even after toUpperCase.
     */
    private static Pattern upperCasePattern = Pattern.compile("[A-Z]");

    private static final Pattern digitPattern = Pattern.compile("[0-9]");

    /**
     * Prefers the first name, unlike getFallbackName, which prefers the full name. For example,
     * first "Ann" and full "Ann Lee" gives "Ann" here.
     */
    public static String getDisplayName(UserProfile userProfile) {
        if (userProfile == null) {
            return "";
        }
        if (userProfile.isExternal() && !isExternalUserNameVisible()) {
            return ApplicationDelegate.getStringResource(StringRes.externalUser);
        }
        if (userProfile instanceof GroupMembership) {
            GroupMembership groupMembership = (GroupMembership) userProfile;
            // A membership that refers to the current user shows the team name in place of any
            // personal field.
            if (groupMembership.isSelf()) {
                return groupMembership.getTeamName();
            }
        }
        String obj = userProfile.getFirstName();
        if (TextValidator.isBlank(obj)) {
            obj = userProfile.getLastName();
        }
        if (TextValidator.isBlank(obj)) {
            obj = userProfile.getFullName();
        }
        if (TextValidator.isBlank(obj)) {
            obj = userProfile.getEmail();
        }
        if (TextValidator.isBlank(obj)) {
            // Last resort when first, last, full name and email are all blank: the localized
            // unnamed-user label, lowercased.
            obj = ApplicationDelegate.getStringResource(StringRes.unnamedUser).toLowerCase();
        }
        return obj;
    }

    public static String getDisplayNameForMode(UserProfile userProfile, Board board) {
        if (userProfile == null) {
            return "";
        }
        if (board == null || !(board.isSr() || board.isAcd())) {
            return getDisplayName(userProfile);
        }
        // For SR/ACD boards, an owner gets the raw first name with no blank check, so the result
        // can be null or empty where getDisplayName would fall back.
        return userProfile.isOwner() ? userProfile.getFirstName() : getDisplayName(userProfile);
    }

    public static String getFallbackName(UserProfile userProfile) {
        if (userProfile == null) {
            return "";
        }
        if (!isExternalUserNameVisible() && userProfile.isExternal()) {
            return ApplicationDelegate.getStringResource(StringRes.externalUser);
        }
        // Field order here is full name, then first, last and email, so a profile with only a last
        // name "Lee" gives "Lee".
        String obj = userProfile.getFullName();
        if (TextValidator.isBlank(obj)) {
            obj = userProfile.getFirstName();
        }
        if (TextValidator.isBlank(obj)) {
            obj = userProfile.getLastName();
        }
        if (TextValidator.isBlank(obj)) {
            obj = userProfile.getEmail();
        }
        // Only a null or empty final value switches to the lowercased unnamed-user label. A
        // whitespace-only email that TextValidator treats as blank is still returned as it is.
        return (obj == null || TextUtils.isEmpty(obj)) ? ApplicationDelegate.getStringResource(StringRes.unnamedUser).toLowerCase() : obj;
    }

    public static String getFallbackNameForMode(UserProfile userProfile, Board board) {
        if (userProfile == null) {
            return "";
        }
        if (board == null || !(board.isAcd() || board.isSr())) {
            return getFallbackName(userProfile);
        }
        return userProfile.isOwner() ? userProfile.getFirstName() : getFallbackName(userProfile);
    }

    /**
     * Same rule as getFallbackNameForMode, but it takes the SR/ACD flags from a UserBinder in
     * place of a Board.
     */
    public static String getFallbackNameForOwner(UserProfile userProfile, UserBinder binder) {
        if (userProfile == null) {
            return "";
        }
        if (binder == null || !(binder.isAcd() || binder.isSr())) {
            return getFallbackName(userProfile);
        }
        return userProfile.isOwner() ? userProfile.getFirstName() : getFallbackName(userProfile);
    }

    public static String getFeedActorName(Feed feed) {
        if (feed == null) {
            Log.w(TAG, "getActorFullNameFromFeed: no feed object!");
            return "";
        }
        // The board comes from the feed's room and decides between the owner-first-name rule and
        // getFallbackName, as in getFallbackNameForMode.
        Board board = feed.getRoom();
        UserProfile actor2 = feed.getActor();
        if (actor2 == null) {
            Log.w(TAG, "getActorFullNameFromFeed: no feed actor! feed={}", feed);
            return "";
        } else if (board == null || !(board.isAcd() || board.isSr())) {
            return getFallbackName(actor2);
        } else {
            return actor2.isOwner() ? actor2.getFirstName() : getFallbackName(actor2);
        }
    }

    public static String getUserDisplayName(GroupMembership groupMembership) {
        if (groupMembership == null) {
            return "";
        }
        if (groupMembership.isExternal() && !isExternalUserNameVisible()) {
            return ApplicationDelegate.getStringResource(StringRes.externalUser);
        }
        // Pending memberships also show the team name here. getDisplayName makes this substitution
        // only for self.
        if (groupMembership.isSelf() || groupMembership.isPending()) {
            return groupMembership.getTeamName();
        }
        String full_name = groupMembership.getFullName();
        if (TextValidator.isBlank(full_name)) {
            full_name = groupMembership.getEmail();
        }
        // Unlike getDisplayName, there is no unnamed-user label: all-blank fields give "".
        return TextValidator.isBlank(full_name) ? "" : full_name;
    }

    public static String getUserDisplayNameForMode(GroupMembership groupMembership, Board board) {
        if (groupMembership == null) {
            return "";
        }
        if (board == null || !(board.isAcd() || board.isSr())) {
            return getUserDisplayName(groupMembership);
        }
        return groupMembership.isOwner() ? groupMembership.getFirstName() : getUserDisplayName(groupMembership);
    }

    public static String getNameOrEmpty(UserProfile userProfile) {
        if (userProfile == null) {
            return "";
        }
        // Memberships are routed to getUserDisplayName so that the self/pending team-name rule
        // applies. Other profiles use full name, then email, then "".
        if (userProfile instanceof GroupMembership) {
            return getUserDisplayName((GroupMembership) userProfile);
        }
        String full_name = userProfile.getFullName();
        if (TextValidator.isBlank(full_name)) {
            full_name = userProfile.getEmail();
        }
        return TextValidator.isBlank(full_name) ? "" : full_name;
    }

    public static String getFeedActorDisplayName(Feed feed) {
        // Uses the first affected user, not the actor, and shows the team name when that user is
        // self.
        return (feed == null || feed.getFirstEffectedUser() == null) ? "" : getUserFallbackName(feed.getFirstEffectedUser());
    }

    /**
     * The profile must not be null. If either name's first character is not A to Z after
     * uppercasing, the whole result is "". For example, "anna"/"lee" gives "AL", while
     * "Émile"/"Roy" gives "". When both first and last names are empty, the full name's first
     * letter is used.
     */
    public static String getInitials(UserProfile userProfile) {
        StringBuilder sb2 = new StringBuilder();
        String firstName = userProfile.getFirstName();
        String lastName = userProfile.getLastName();
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            firstName = userProfile.getFullName();
        }
        if (!TextUtils.isEmpty(firstName)) {
            String substring = firstName.substring(0, 1);
            String upperCase = substring.toUpperCase();
            if (upperCasePattern.matcher(upperCase).find()) {
                sb2.append(upperCase);
            } else {
                return "";
            }
        }
        if (!TextUtils.isEmpty(lastName)) {
            String substring2 = lastName.substring(0, 1);
            String upperCase2 = substring2.toUpperCase();
            if (upperCasePattern.matcher(upperCase2).find()) {
                sb2.append(upperCase2);
            } else {
                return "";
            }
        }
        return sb2.toString();
    }

    public static String getNonEmptyName(SessionRoster sessionRoster) {
        if (sessionRoster == null) {
            return "";
        }
        String firstName = sessionRoster.getFirstName();
        if (TextValidator.isBlank(firstName)) {
            firstName = sessionRoster.getLastName();
        }
        if (TextValidator.isBlank(firstName)) {
            // A null roster or all-blank names give "", never the unnamed-user label.
            firstName = sessionRoster.getFullName();
        }
        return TextValidator.isBlank(firstName) ? "" : firstName;
    }

    public static String getUserNameFromIdentityFirst(String str, String str2) {
        // The formatter is built fresh with the default locale on each call. The given and family
        // strings fill the second and fourth name-part slots, the style is detected from them, and
        // the result is joined.
        NameFormatter nameFormatter = new NameFormatter(null, null, null, null, Locale.getDefault());
        NameFormatter.NameParts nameParts = new NameFormatter.NameParts(null, str, null, str2, null);
        nameFormatter.detectStyle(nameParts);
        return nameFormatter.join(nameParts, true, false);
    }

    /** Whether the real names of external users may be shown. */
    private static boolean isExternalUserNameVisible() {
        return SessionManager.getInstance().getMessageCache().getGroup().isExternalUserNameVisible();
    }

    /**
     * Each name contributes its uppercased first character, except Chinese names. A Chinese first
     * name is kept whole only when there is no last name, and a Chinese last name replaces
     * everything built so far. For example: ("john", "smith") gives "JS", ("Li", "王") gives "王",
     * ("7up", null) gives "7", and both blank gives "".
     */
    public static String buildInitials(String firstName, String lastName) {
        StringBuilder sb2 = new StringBuilder();
        if (!TextValidator.isBlank(firstName)) {
            String upperCase = firstName.substring(0, 1).toUpperCase();
            if (upperCasePattern.matcher(upperCase).find()) {
                sb2.append(upperCase);
            } else if (chinesePattern.matcher(upperCase).find()) {
                // Chinese names are shown whole rather than as an initial
                if (TextValidator.isBlank(lastName)) {
                    sb2.append(firstName);
                }
            } else if (digitPattern.matcher(upperCase).find()) {
                sb2.append(upperCase);
            } else {
                sb2.append(upperCase);
            }
        }
        if (!TextValidator.isBlank(lastName)) {
            String upperCase2 = lastName.substring(0, 1).toUpperCase();
            if (upperCasePattern.matcher(upperCase2).find()) {
                sb2.append(upperCase2);
            } else if (chinesePattern.matcher(upperCase2).find()) {
                // Discards the first name's initial so the result is the whole Chinese last name.
                sb2 = new StringBuilder();
                sb2.append(lastName);
            } else if (digitPattern.matcher(upperCase2).find()) {
                sb2.append(upperCase2);
            } else {
                sb2.append(upperCase2);
            }
        }
        return sb2.toString();
    }

    public static String getInitialsOf(SessionRoster sessionRoster) {
        String str;
        if (sessionRoster == null) {
            // "#" is the placeholder for a missing roster. A present roster with every field blank
            // gives "" instead.
            return "#";
        }
        String firstName = sessionRoster.getFirstName();
        String lastName = sessionRoster.getLastName();
        if (TextValidator.isBlank(firstName) && TextValidator.isBlank(lastName)) {
            firstName = sessionRoster.getEmail();
            str = null;
        } else {
            str = lastName;
        }
        return buildInitials(firstName, str);
    }

    public static String getAvatarInitials(UserProfile userProfile) {
        if (userProfile == null) {
            return "#";
        }
        String firstName = userProfile.getFirstName();
        String lastName = userProfile.getLastName();
        if (TextValidator.isBlank(firstName) && TextValidator.isBlank(lastName)) {
            String fullName = userProfile.getFullName();
            // The full name is treated as a single first name, so "Ann Lee" gives "A", not "AL".
            // The email is tried only when the full name is blank.
            return !TextValidator.isBlank(fullName) ? buildInitials(fullName, null) : buildInitials(userProfile.getEmail(), null);
        }
        return buildInitials(firstName, lastName);
    }

    public static String getUserFallbackName(GroupMembership groupMembership) {
        if (groupMembership == null) {
            return "";
        }
        return groupMembership.isSelf() ? groupMembership.getTeamName() : getFallbackName(groupMembership);
    }

    public static String getUserNameForMode(GroupMembership groupMembership, Board board) {
        if (groupMembership == null) {
            return "";
        }
        if (board == null || !(board.isAcd() || board.isSr())) {
            return getUserFallbackName(groupMembership);
        }
        // The owner's first name is returned raw for SR/ACD boards. Everyone else goes through the
        // self/team-name check before getFallbackName.
        return groupMembership.isOwner() ? groupMembership.getFirstName() : getUserFallbackName(groupMembership);
    }

    /**
     * Commas become spaces and the text is split on single spaces. The first piece is returned
     * only when there are at least two pieces; otherwise the input comes back untrimmed. For
     * example, "Doe, John" becomes "Doe  John", then ["Doe", "", "John"], giving "Doe".
     */
    public static String getFirstName(String str) {
        String[] split;
        String trim = str;
        if (TextUtils.isEmpty(str)) {
            trim = "";
        } else if ((split = str.replace(",", " ").split(" ")).length > 1) {
            trim = split[0].trim();
        }
        return trim;
    }

    public static String getLastName(String str) {
        String trim = "";
        if (!TextUtils.isEmpty(str)) {
            String replace = str.replace(",", " ");
            String[] split2 = replace.split(" ");
            if (split2.length > 1) {
                // Skips the first token plus one separator and trims the rest. For example, "Doe
                // John" has a 3-character first token, so substring(4) is " John" and the result
                // is "John". A single word gives "".
                trim = replace.substring(split2[0].length() + 1).trim();
            }
        }
        return trim;
    }

    public static String getPrimaryName(UserProfile userProfile) {
        // No null check and no blank fallback; the raw first name is returned.
        return userProfile.getFirstName();
    }

    public static String getFullName(UserProfile userProfile) {
        return getFallbackName(userProfile);
    }

    public static String getUserName(UserProfile userProfile) {
        return getDisplayName(userProfile);
    }

    public static String getDefaultName(UserProfile userProfile) {
        return getDisplayName(userProfile);
    }

    public static String getGroupMemberName(GroupMembership groupMembership) {
        return getUserDisplayName(groupMembership);
    }

    public static String getUserDisplayNameSimple(GroupMembership groupMembership) {
        return getUserFallbackName(groupMembership);
    }

    public static String getActorName(Feed feed) {
        return getFeedActorName(feed);
    }

    public static String getEffectedUserName(Feed feed) {
        // The feed must not be null. A missing first affected user still gives "" through
        // getFallbackName, and the self/team-name rule is not applied here.
        return getFallbackName(feed.getFirstEffectedUser());
    }

    public static String formatFullName(String givenName, String familyName) {
        return getUserNameFromIdentityFirst(givenName, familyName);
    }

    public static String getName(UserProfile userProfile) {
        return getDisplayName(userProfile);
    }

    public static String getMemberDisplayName(GroupMembership groupMembership) {
        return getUserDisplayName(groupMembership);
    }
}
