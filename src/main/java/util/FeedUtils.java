package util;

import java.util.ArrayList;
import java.util.List;

import app.model.Feed;
import app.model.GroupMembership;
import app.util4.ActorNameUtils;

/** Names of the members a feed acts on (added, invited, changed), as system messages show them. */
public class FeedUtils {
    public static List<String> getTargetNames(Feed feed) {
        List<String> names = new ArrayList<>();
        List<GroupMembership> targets = feed.getEffectedUsers();
        if (targets != null) {
            for (GroupMembership target : targets) {
                names.add(ActorNameUtils.getUserDisplayName(target));
            }
        }
        return names;
    }

    public static String getTargetName(Feed feed) {
        List<String> names = getTargetNames(feed);
        return names.isEmpty() ? "" : names.get(0);
    }
}
