/*
 * Copies group members into a new list, dropping each member whose user type is 100. The input
 * list must be non-null and is not modified.
 */
package app.util6;

import java.util.ArrayList;
import java.util.List;

import app.model.GroupMembership;
import app.model.UserProfile;

public class ListFilter {
    public static List<GroupMembership> filterVisible(List<GroupMembership> members) {
        List<GroupMembership> filtered = new ArrayList<>();

        for (UserProfile profile : members) {
            if (profile.getUserType() != 100) {
                filtered.add((GroupMembership) profile);
            }
        }
        return filtered;
    }
}
