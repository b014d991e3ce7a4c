/*
 * Gives each plurals resource a static field with its generated ID; a plurals resource holds one
 * string per quantity class, and the count passed when it is looked up picks which string is
 * shown.
 */
package app.res;

import com.talmelor.pestdaily.R;

/** Plural string resources of the app, under the names the code reads. */
public final class PluralRes {
    public static final int X_BINDERS_COUNT = R.plurals.X_BINDERS_COUNT;
    public static final int assignees_count = R.plurals.assignees_count;
    public static final int bots_count = R.plurals.bots_count;
    public static final int bundleMemberCount = R.plurals.bundleMemberCount;
    public static final int clients = R.plurals.clients;
    public static final int group_members = R.plurals.group_members;
    public static final int mandatory_read_remaining = R.plurals.mandatory_read_remaining;
    /**
     * memberCount, membersCount and members_count are three separate resources, as is
     * members_count_alt; each can word the count differently, so pick the one a screen already
     * uses.
     */
    public static final int memberCount = R.plurals.memberCount;
    public static final int membersCount = R.plurals.membersCount;
    public static final int membersCountTwenty = R.plurals.membersCountTwenty;
    public static final int members_count = R.plurals.members_count;
    public static final int members_count_alt = R.plurals.members_count_alt;
    public static final int more_members = R.plurals.more_members;
    public static final int multiple_people = R.plurals.multiple_people;
    public static final int new_messages_count = R.plurals.new_messages_count;
    public static final int one_people = R.plurals.one_people;
    public static final int participant_count = R.plurals.participant_count;
    /**
     * pending_count and pending_count_alt are separate resources, not one under two names.
     */
    public static final int pending_count = R.plurals.pending_count;
    public static final int pending_count_alt = R.plurals.pending_count_alt;
    public static final int remaining_fields = R.plurals.remaining_fields;
    public static final int scannedPageCount = R.plurals.scannedPageCount;
    public static final int selectedItemsCount = R.plurals.selectedItemsCount;
    public static final int shared_by_members = R.plurals.shared_by_members;
    public static final int special_team_members = R.plurals.special_team_members;
    /**
     * step_count and steps_count differ by one letter and are separate resources.
     */
    public static final int step_count = R.plurals.step_count;
    public static final int steps_count = R.plurals.steps_count;
    /**
     * Four team member plurals exist: teamMemberCount, team_member_count,
     * team_member_count_alternate and team_members, each its own resource.
     */
    public static final int teamMemberCount = R.plurals.teamMemberCount;
    public static final int team_member_count = R.plurals.team_member_count;
    public static final int team_member_count_alternate = R.plurals.team_member_count_alternate;
    public static final int team_members = R.plurals.team_members;
    public static final int viewers_count = R.plurals.viewers_count;
}
