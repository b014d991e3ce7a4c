/*
 * Keeps member-picker state in six maps: default and selected users keyed by user id, default and
 * selected teams keyed by team id, and Google and local contacts keyed by email and phone number.
 * setInitialMemberList2 clears and seeds the maps, and addItem, addItems and removeItem then
 * change them. fetchAllUsers2 merges users and contacts with the fetched members of selected
 * teams, returns the map and sets totalUserCount. buildParcelableList turns the same maps into
 * Parcelable entries.
 */
package app.util5;

import android.app.Application;
import android.os.Parcelable;

import androidx.lifecycle.AndroidViewModel;

import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.chat.item.ContactInfo;
import app.contacts.ContactItem;
import app.meet3.EntryStore;
import app.meet3.ResultListener;
import app.sync.TeamMemberManager;
import app.model.Group;
import app.model.GroupMembership;
import app.model.UserProfile;
import org.parceler.Parcels;

// View model that tracks the default and selected members, teams and contacts and their total user count
public class MembersCountViewModel extends AndroidViewModel {

    private final EntryStore session;
    private final String currentUserId;
    private final String currentBinderId;
    private final TeamMemberManager dataLoader;

    /**
     * A user id can sit in both defaultUsers and selectedUsers. setInitialMemberList2 drops the
     * selected entry when a default member arrives, but a later plain profile or an addItem call
     * can add it back.
     */
    private final Map<String/*userId*/, GroupMembership> defaultUsers = new HashMap<>();
    private final Map<String/*userId*/, UserProfile> selectedUsers = new HashMap<>();
    private final Map<String/*email*/, GoogleContact> googleContacts = new HashMap<>();
    private final Map<String/*phone num*/, LocalContact> localContacts = new HashMap<>();
    private final Map<String/*teamId*/, Group> defaultTeams = new HashMap<>();
    private final Map<String/*teamId*/, Group> selectedTeams = new HashMap<>();

    /**
     * Written only by fetchAllUsers2 on success and reset to 0 by clearAll, so it reflects the
     * last successful fetch rather than the current maps.
     */
    private int totalUserCount;

    public MembersCountViewModel(Application application, EntryStore session, TeamMemberManager dataLoader) {
        super(application);
        this.session = session;
        this.dataLoader = dataLoader;
        // Both ids are read once here; isOtherTeam compares team owners against them, so later
        // changes in the session do not reach this model.
        this.currentUserId = session.getTitle();
        this.currentBinderId = session.getConfig().getId();
    }

    /**
     * Every map is cleared first, so each call replaces the previous state. Entries of unknown
     * types are ignored, and a ContactInfo is unwrapped to its value before the type checks.
     */
    public void setInitialMemberList2(Collection<?> defaultList, Collection<Group> defaultTeams) {
        clearAll();
        if (defaultList != null && defaultList.size() > 0) {
            Iterator i = defaultList.iterator();
            while (i.hasNext()) {
                Object obj = i.next();
                if (obj instanceof ContactInfo) {
                    obj = ((ContactInfo) obj).getValue();
                }
                if (obj instanceof UserProfile) {
                    UserProfile userVO = (UserProfile) obj;

                    // A self membership stands for a team rather than a person: its team
                    // (getTally) is filed by isOtherTeam, and no user entry is added.
                    if (userVO instanceof GroupMembership) {
                        GroupMembership iBinderMemberVO = (GroupMembership) userVO;
                        if (iBinderMemberVO.isSelf()) {
                            Group iUserTeamVO = iBinderMemberVO.getTally();
                            String teamId = iUserTeamVO.getGroupId();
                            if (isOtherTeam(iUserTeamVO)) {
                                this.defaultTeams.put(teamId, iUserTeamVO);
                            } else {
                                selectedTeams.put(teamId, iUserTeamVO);
                            }
                        } else {
                            // Order matters: a default member seen after a selected profile with
                            // the same id removes that profile, but a plain profile seen after the
                            // member is added to selectedUsers as well.
                            String id = iBinderMemberVO.getUserId();
                            // remove from selected list in case there's duplicate user
                            selectedUsers.remove(id);
                            defaultUsers.put(id, iBinderMemberVO);
                        }
                    } else {
                        // Disabled profiles are dropped here, whereas addItem does not check this.
                        if (!userVO.isDisabled()) {
                            selectedUsers.put(userVO.getUserId(), userVO);
                        }
                    }
                } else if (obj instanceof Group) {
                    Group iUserTeamVO = (Group) obj;
                    String teamId = iUserTeamVO.getGroupId();
                    if (isOtherTeam(iUserTeamVO)) {
                        this.defaultTeams.put(teamId, iUserTeamVO);
                    } else {
                        this.selectedTeams.put(teamId, iUserTeamVO);
                    }
                } else if (obj instanceof GoogleContact) {
                    GoogleContact contact = (GoogleContact) obj;
                    googleContacts.put(contact.getEmail(), contact);
                } else if (obj instanceof LocalContact) {
                    LocalContact contact = (LocalContact) obj;
                    localContacts.put(contact.getPhoneNum(), contact);
                }
            }
        }

        // defaultTeams here is the parameter, which shadows the field; the field is reached only
        // through this.defaultTeams. A null parameter is allowed and adds nothing.
        if (defaultTeams != null) {
            for (Group team : defaultTeams) {
                String teamId = team.getGroupId();
                if (isOtherTeam(team)) {
                    this.defaultTeams.put(teamId, team);
                } else {
                    this.selectedTeams.put(teamId, team);
                }
            }
        }

        Log.v("MembersCountViewModel", "setInitialMemberList(), default users num={}, default teams num={}, selected users num={}, selected teams num={}, selected google contacts num={}, selected local contacts num={}",
                defaultUsers.size(), this.defaultTeams.size(), selectedUsers.size(), selectedTeams.size()
                , googleContacts.size(), localContacts.size());
    }

    /**
     * Merges every map into one result keyed by user id, email or phone number. Later puts win on
     * the same key, so a selected user replaces a default one with that id. The callback runs at
     * most once, on success or when the team member fetch fails.
     */
    public void fetchAllUsers2(final ResultListener<Map<String /*userId*/, Object>> callback) {
        Log.v("MembersCountViewModel", "fetchAllUsers()");

        // The merge copies into a new map, so the fetch never changes the model's own maps.
        // Example: default users a and b, selected user b and one Google contact under x@y give
        // three entries a, b and x@y, with b holding the selected profile.
        final Map<String, Object> allUsers = new HashMap<>(this.defaultUsers);
        allUsers.putAll(selectedUsers);
        allUsers.putAll(googleContacts);
        allUsers.putAll(localContacts);

        Log.v("MembersCountViewModel", "Default users num={}, selected users num={}, selected teams num={}, selected google contacts num={}, selected local contacts num={}",
                defaultUsers.size(), selectedUsers.size(), selectedTeams.size(), googleContacts.size(), localContacts.size());

        // Only selected teams are expanded into their members. Default teams are not fetched, and
        // no team becomes an entry itself.
        if (!selectedTeams.isEmpty()) {
            dataLoader.fetchMembersForTeams(selectedTeams.values(), new ResultListener<Map<String/*user id*/, UserProfile>>() {
                @Override
                public void onSuccess(Map<String/*user id*/, UserProfile> userProfileMap) {
                    Iterator<UserProfile> iViewModelIterator = userProfileMap.values().iterator();
                    while (iViewModelIterator.hasNext()) {
                        UserProfile iUserProfile = iViewModelIterator.next();
                        // Disabled team members are skipped. An enabled member replaces any user
                        // or contact stored under the same key.
                        if (!iUserProfile.isDisabled()) {
                            allUsers.put(iUserProfile.getUserId(), iUserProfile);
                        }
                    }

                    // totalUserCount is set before the callback so the listener can already read
                    // it through getTotalUserCount. This runs on whichever thread dataLoader
                    // delivers onSuccess.
                    totalUserCount = allUsers.size();
                    Log.d("MembersCountViewModel", "Total users num={}", totalUserCount);

                    if (callback != null) {
                        callback.onSuccess(allUsers);
                    }
                }

                @Override
                public void onError2(int errCode, String errMsg) {
                    // On error the merged map is discarded and totalUserCount keeps its previous
                    // value.
                    if (callback != null) {
                        callback.onError2(errCode, errMsg);
                    }
                }
            });
        } else {
            // With no selected teams the result is delivered synchronously, before fetchAllUsers2
            // returns.
            totalUserCount = allUsers.size();
            Log.d("MembersCountViewModel", "Total users num={}", totalUserCount);

            if (callback != null) {
                callback.onSuccess(allUsers);
            }
        }
    }

    public int getTotalUserCount() {
        return totalUserCount;
    }

    /**
     * Output order is default users, selected users, default teams, selected teams, Google
     * contacts, then local contacts, each in HashMap order. Each team is a single entry rather
     * than its members, and a user in both user maps appears twice, so the size can differ from
     * totalUserCount.
     */
    public Collection<Parcelable> buildParcelableList() {
        Collection<Parcelable> list = new ArrayList<>();

        Iterator<GroupMembership> iViewModelIterator = defaultUsers.values().iterator();
        while (iViewModelIterator.hasNext()) {
            GroupMembership iBinderMemberVO = iViewModelIterator.next();
            list.add(Parcels.wrap(BinderMemberVO.from(iBinderMemberVO)));
        }
        Iterator<UserProfile> iFilterableVOIterator = selectedUsers.values().iterator();
        while (iFilterableVOIterator.hasNext()) {
            UserProfile iUserProfile = iFilterableVOIterator.next();
            list.add(Parcels.wrap(UserObjectVO.from(iUserProfile)));
        }

        Iterator<Group> iterator = defaultTeams.values().iterator();
        while (iterator.hasNext()) {
            Group iUserTeamVO = iterator.next();
            list.add(Parcels.wrap(UserTeamVO.from(iUserTeamVO)));
        }
        iterator = selectedTeams.values().iterator();
        while (iterator.hasNext()) {
            Group iUserTeamVO = iterator.next();
            list.add(Parcels.wrap(UserTeamVO.from(iUserTeamVO)));
        }

        Iterator<GoogleContact> iterator1 = googleContacts.values().iterator();
        while (iterator1.hasNext()) {
            GoogleContact contact = iterator1.next();
            list.add(Parcels.wrap(contact));
        }
        Iterator<LocalContact> iteratorLocalContact = localContacts.values().iterator();
        while (iteratorLocalContact.hasNext()) {
            LocalContact localContact = iteratorLocalContact.next();
            list.add(Parcels.wrap(localContact));
        }

        return list;
    }

    /**
     * A null or empty list does nothing; every element goes through addItem, so unsupported types
     * are skipped one by one.
     */
    public void addItems(List<?> items) {
        if (items != null && items.size() > 0) {
            Iterator<?> iterator = items.iterator();
            while (iterator.hasNext()) {
                Object object = iterator.next();
                addItem(object);
            }
        }
    }

    /**
     * After unwrapping a ContactInfo value or a ContactItem item, everything added here goes into
     * the selected or contact maps. A self membership adds its team to selectedTeams without the
     * isOtherTeam check that setInitialMemberList2 applies, and disabled users are not filtered
     * out.
     */
    public void addItem(Object object) {
        if (object instanceof ContactInfo) {
            object = ((ContactInfo) object).getValue();
        } else if (object instanceof ContactItem) {
            object = ((ContactItem) object).getItem();
        }

        if (object instanceof UserProfile) {
            if (object instanceof GroupMembership) {
                GroupMembership iBinderMemberVO = (GroupMembership) object;
                if (iBinderMemberVO.isSelf()) {
                    addTeam(iBinderMemberVO.getTally());
                } else {
                    addUser(iBinderMemberVO);
                }
            } else {
                addUser((UserProfile) object);
            }
        } else if (object instanceof Group) {
            addTeam((Group) object);
        } else if (object instanceof GoogleContact) {
            addGoogleContact((GoogleContact) object);
        } else if (object instanceof LocalContact) {
            addLocalContact((LocalContact) object);
        }
    }

    /**
     * Mirrors addItem's unwrapping and dispatch, so an object removes the entry addItem would have
     * made for it; unknown types do nothing.
     */
    public void removeItem(Object object) {
        if (object instanceof ContactInfo) {
            object = ((ContactInfo) object).getValue();
        } else if (object instanceof ContactItem) {
            object = ((ContactItem) object).getItem();
        }

        if (object instanceof UserProfile) {
            if (object instanceof GroupMembership) {
                GroupMembership iBinderMemberVO = (GroupMembership) object;
                if (iBinderMemberVO.isSelf()) {
                    removeTeam(iBinderMemberVO.getTally());
                } else {
                    removeSelectedItem(iBinderMemberVO);
                }
            } else {
                removeSelectedItem((UserProfile) object);
            }
        } else if (object instanceof Group) {
            removeTeam((Group) object);
        } else if (object instanceof GoogleContact) {
            removeGoogleContact((GoogleContact) object);
        } else if (object instanceof LocalContact) {
            removeLocalContact((LocalContact) object);
        }
    }

    private void removeSelectedItem(UserProfile object) {
        // A non-self GroupMembership is removed from both defaultUsers and selectedUsers.
        if (object instanceof GroupMembership && !((GroupMembership) object).isSelf()) {
            defaultUsers.remove(object.getUserId());
            selectedUsers.remove(object.getUserId());
        } else {
            selectedUsers.remove(object.getUserId());
        }
    }

    private void addGoogleContact(GoogleContact object) {
        // Contacts sharing an email replace each other, so the last one added wins.
        googleContacts.put(object.getEmail(), object);
    }

    private void addLocalContact(LocalContact object) {
        // Contacts sharing a phone number replace each other, so the last one added wins.
        localContacts.put(object.getPhoneNum(), object);
    }

    private void addUser(UserProfile object) {
        selectedUsers.put(object.getUserId(), object);
    }

    private void addTeam(Group iUserTeamVO) {
        selectedTeams.put(iUserTeamVO.getGroupId(), iUserTeamVO);
    }

    /**
     * A team found in defaultTeams is removed from there only; an entry with the same id in
     * selectedTeams stays.
     */
    private void removeTeam(Group iUserTeamVO) {
        String teamId = iUserTeamVO.getGroupId();
        if (defaultTeams.containsKey(teamId)) {
            defaultTeams.remove(teamId);
            // remove default users whose only team is this one
            for (GroupMembership iBinderMemberVO : new ArrayList<>(defaultUsers.values())) {
                List<String> teams = iBinderMemberVO.getTeams();
                if (teams != null && teams.size() == 1 && teamId.equals(teams.get(0))) {
                    defaultUsers.remove(iBinderMemberVO.getUserId());
                }
            }
        } else {
            selectedTeams.remove(teamId);
        }
    }

    private void removeLocalContact(LocalContact contact) {
        this.localContacts.remove(contact.getPhoneNum());
    }

    /**
     * A team counts as other when its owner id matches neither the current binder id nor the
     * current user id. Other teams go to defaultTeams and the rest to selectedTeams. A null owner
     * id throws NullPointerException.
     */
    private boolean isOtherTeam(Group iUserTeamVO) {
        String binderId = iUserTeamVO.getOwnerId();
        return !binderId.equals(currentBinderId) && !binderId.equals(currentUserId);
    }

    private void removeGoogleContact(GoogleContact contact) {
        this.googleContacts.remove(contact.getEmail());
    }

    private void clearAll() {
        defaultUsers.clear();
        defaultTeams.clear();
        selectedUsers.clear();
        selectedTeams.clear();
        googleContacts.clear();
        localContacts.clear();

        totalUserCount = 0;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Clearing on destruction drops references to the held profiles, teams and contacts once
        // the ViewModel is no longer used.
        clearAll();
    }
}
