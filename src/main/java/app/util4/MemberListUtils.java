/*
 * Fills a MentionAdapter with chat members and bots for mention picking, keeping entries sorted by
 * name without regard to case. It also turns mention text back into user ids. reloadMembers
 * rebuilds the list and reuses profile objects already in the adapter. When it adds any new
 * profile, it asks the presence service to update all shown profiles and redraws after that
 * succeeds. reloadBots2 appends without clearing, so calling it after reloadMembers keeps both
 * members and bots, while a later reloadMembers clears the bots.
 */
package app.util4;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import androidx.collection.ArrayMap;

import app.meet.config.MeetFeatureConfig;
import app.meet3.ResultListener;
import app.mention2.MentionAdapter;
import app.model.Bot;
import app.model.Group;
import app.model.GroupMembership;
import app.model.OrgTeamGroup;
import app.model.UserBinder;
import app.model.UserProfile;
import app.sync.SessionManager;
import app.util6.CollectionUtils;

public class MemberListUtils {
    public static final String TAG = "p1";

    /**
     * A null or empty member list returns before clearing, so the adapter keeps its current
     * entries.
     */
    public static void reloadMembers(MentionAdapter adapter, List<GroupMembership> members) {
        if (adapter == null) {
            Log.e(TAG, "reloadBinderMembers(), adapter is null");
            return;
        }
        if (CollectionUtils.isEmpty(members)) {
            return;
        }

        boolean needUpdate = false;
        // Get current members
        Map<String, UserProfile> mapMembers = buildIdMap(adapter);

        // The map of existing profiles is built before clear(); otherwise every member would look
        // new and trigger a presence refresh.
        adapter.setUpdating(false);
        adapter.clear();

        for (GroupMembership member : members) {
            // Null members, hosts and deleted board users are skipped. A remaining member sets
            // needUpdate when the adapter held no profile with its id.
            if (member != null && !member.isHost() && !member.isBoardUserDeleted()) {
                if (member.isSelf()) {
                    needUpdate = updateMember(adapter, mapMembers, member) || needUpdate;
                } else if (!member.isHost()) {
                    needUpdate = updateMember(adapter, mapMembers, member) || needUpdate;
                }
            }
        }
        // Sorts once after all adds, then redraws once.
        adapter.sort(nameComparator);
        adapter.notifyDataSetChanged();
        if (needUpdate) {
            refreshAdapter(adapter);
        }
    }

    /**
     * Does not clear the adapter, so bots are added beside the existing entries. Null entries are
     * removed from the caller's own list through the iterator.
     */
    public static void reloadBots2(MentionAdapter adapter, List<Bot> bots) {
        if (adapter == null) {
            Log.e(TAG, "reloadBots(), adapter is null");
            return;
        }

        if (bots == null || bots.isEmpty()) {
            return;
        }
        adapter.setUpdating(false);
        Iterator<Bot> it = bots.iterator();
        while (it.hasNext()) {
            Bot bot = it.next();
            if (bot == null) {
                it.remove();
                continue;
            }
            adapter.add(bot);
        }
        adapter.sort(nameComparator);
        adapter.notifyDataSetChanged();
    }

    /**
     * Adds the profile already shown for this id if there is one, otherwise the given member, and
     * returns true only in the second case.
     */
    private static boolean updateMember(MentionAdapter adapter, Map<String, UserProfile> mapMembers, UserProfile member) {
        boolean needBuild = false;
        UserProfile exist = mapMembers.get(member.getId());
        if (exist == null) {
            adapter.add(member);
            needBuild = true;
        } else {
            adapter.add(exist);
        }
        return needBuild;
    }

    public static List<String> getMentionedNames(String inputText, ArrayList mentionList, UserBinder binder) {
        List<String> mentionUsers = new ArrayList<>();
        if (mentionList != null && !mentionList.isEmpty()) {
            for (int i = 0; i < mentionList.size(); i++) {
                Object item = mentionList.get(i);
                if (item instanceof GroupMembership) {
                    String name = ActorNameUtils.getFallbackNameForOwner((GroupMembership) item, binder);
                    if (inputText.contains("@" + name)) {
                        if (((GroupMembership) item).isSelf()) {
                            // Collect the users of the group
                            Group group = ((GroupMembership) item).getTally();
                            if (group != null) {
                                List<OrgTeamGroup> orgMembership = group.getMembers2();
                                if (orgMembership != null) {
                                    for (OrgTeamGroup m : orgMembership) {
                                        if (m != null && !m.isHost()) {
                                            mentionUsers.add(m.getUserId());
                                        }
                                    }
                                }
                            }
                        } else {
                            mentionUsers.add(((UserProfile) item).getUserId());
                        }
                    }
                } else if (item instanceof OrgTeamGroup) {
                    UserProfile profile = (UserProfile) item;
                    if (inputText.contains("@" + ActorNameUtils.getNameOrEmpty(profile))) {
                        mentionUsers.add(profile.getUserId());
                    }
                }
            }
        }
        return mentionUsers;
    }

    /**
     * Maps id to profile for the UserProfile entries in the adapter, skipping bots and other
     * types. A null item list gives an immutable empty map, and a repeated id keeps the last
     * profile.
     */
    private static Map<String, UserProfile> buildIdMap(MentionAdapter adapter) {
        Map<String, UserProfile> idMap = Collections.emptyMap();
        List items = adapter.getItems();
        if (items != null) {
            idMap = new ArrayMap<>(items.size());
            for (Object item : items) {
                if (item instanceof UserProfile) {
                    UserProfile profile = (UserProfile) item;
                    idMap.put(profile.getId(), profile);
                }
            }
        }
        return idMap;
    }

    /**
     * Orders profiles by fallback name and bots by name, ignoring case. Any other type sorts as an
     * empty name, ahead of non-empty names.
     */
    private static final Comparator<Object> nameComparator = new Comparator<Object>() {
        private String nameOf(Object object) {
            String name = "";
            if (object instanceof UserProfile) {
                name = ActorNameUtils.getFallbackName((UserProfile) object);
            } else if (object instanceof Bot) {
                name = ((Bot) object).getName();
            }
            return name;
        }

        @Override
        public int compare(Object o1, Object o2) {
            String n1 = nameOf(o1);
            String n2 = nameOf(o2);
            return n1.compareToIgnoreCase(n2);
        }
    };

    /**
     * Does nothing unless user presence is enabled. Otherwise it sends every profile now in the
     * adapter to the presence manager and redraws on success; errors leave the list as it was.
     */
    public static void refreshAdapter(MentionAdapter adapter) {
        if (!MeetFeatureConfig.isUserPresenceEnabled()) {
            return;
        }

        SessionManager sm = SessionManager.getInstance();
        Map<String, UserProfile> idMap = buildIdMap(adapter);
        List<UserProfile> profiles = new ArrayList<>(idMap.values());
        sm.getPresenceManager().updateUsersPresence(profiles, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError2(int errorCode, String message) {
            }
        });
    }
}
