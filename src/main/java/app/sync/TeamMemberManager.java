/*
 * Caches members per team in memory and asks BizGroupInteractor only on a cache miss.
 * fetchMembersForTeams runs that fetch for a whole collection and merges members into one map
 * keyed by user id. It reports once after every team has answered, and getMembers flattens the
 * cache with each user appearing once.
 */
package app.sync;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import app.meet3.ResultListener;
import app.meet3.BizGroupInteractor;
import app.model.BizGroupMember;
import app.model.Group;
import app.model.UserProfile;

/**
 * Manages team members.
 */
public class TeamMemberManager {
    private final BizGroupInteractor api;
    /**
     * Team id to member list; only non-null lists are stored, and nothing here clears it.
     */
    private final Map<String, List<BizGroupMember>> membersByTeam;

    public TeamMemberManager(BizGroupInteractor api) {
        this.api = api;
        this.membersByTeam = new HashMap<>();
    }

    public void fetchTeamMembers3(Group team, final ResultListener<List<BizGroupMember>> listener) {
        final String teamId = team.getGroupId();
        Log.d("MEPTeamManager", "fetchTeamMembers(), teamId={}", teamId);
        // On a hit the listener is called synchronously with the cached list itself.
        if (membersByTeam.containsKey(teamId)) {
            if (listener != null) {
                listener.onSuccess(membersByTeam.get(teamId));
            }
        } else {
            api.retrieveGroupMembers(team, new ResultListener<List<BizGroupMember>>() {
                @Override
                public void onSuccess(List<BizGroupMember> memberList) {
                    // A null list is passed on but not cached, so the next call asks the
                    // interactor again; errors cache nothing.
                    if (memberList != null) {
                        membersByTeam.put(teamId, memberList);
                    }
                    if (listener != null) {
                        listener.onSuccess(memberList);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    if (listener != null) {
                        listener.onError2(errorCode, errorMessage);
                    }
                }
            });
        }
    }

    /** The members of every team fetched so far, each user once. */
    public List<BizGroupMember> getMembers() {
        // A user in several teams appears once, at the first position seen but holding the member
        // from the team visited last; team order follows HashMap iteration.
        Map<String, BizGroupMember> membersById = new LinkedHashMap<>();
        for (List<BizGroupMember> members : membersByTeam.values()) {
            for (BizGroupMember member : members) {
                membersById.put(member.getUserId(), member);
            }
        }
        return new ArrayList<>(membersById.values());
    }

    public void fetchMembersForTeams(final Collection<Group> teamList,
                                     final ResultListener<Map<String, UserProfile>> listener) {
        Log.d("MEPTeamManager", "fetchTeamsMembers(), teamList size={}", teamList.size());
        if (teamList.size() > 0) {
            // Every callback, success or error, counts down once, and the callback that reaches 0
            // reports. With three teams, the third answer calls onSuccess even if all three
            // failed, giving an empty map. Cached teams answer synchronously inside this loop.
            final CountDownLatch latch = new CountDownLatch(teamList.size());
            final Map<String, UserProfile> membersById = new HashMap<>();
            for (Group team : teamList) {
                fetchTeamMembers3(team, new ResultListener<List<BizGroupMember>>() {
                    @Override
                    public void onSuccess(List<BizGroupMember> list) {
                        if (list != null) {
                            // A user in two teams keeps the entry from whichever team answered
                            // last.
                            for (UserProfile member : list) {
                                membersById.put(member.getUserId(), member);
                            }
                        }
                        latch.countDown();
                        if (latch.getCount() == 0 && listener != null) {
                            listener.onSuccess(membersById);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String errorMessage) {
                        // A failed team still counts toward completion
                        latch.countDown();
                        if (latch.getCount() == 0 && listener != null) {
                            listener.onSuccess(membersById);
                        }
                    }
                });
            }
        } else {
            // With no teams no callback would ever report, so an empty map is returned at once.
            if (listener != null) {
                listener.onSuccess(new HashMap<String, UserProfile>(0));
            }
        }
    }
}
