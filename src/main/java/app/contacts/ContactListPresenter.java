/*
 * Presenter for a list screen of contacts and teams: it loads users page by page from the contact
 * manager with a sequence cursor, runs keyword searches, filters users by flags, and optionally
 * appends bot members before handing lists to the view. Relation, collaborator and presence change
 * callbacks update an id-keyed cache and forward only the deltas to the view. The mode flags
 * (searchMode, contactType, keyword, availableOnly) decide whether a late callback still applies,
 * and the trio nextStartSequence, lastRequestedSequence and hasNext decides whether another page
 * may be requested. The expected order is initialize or bindModel, then attachView, then fetch or
 * search calls; detachView and destroy unhook it again.
 */
package app.contacts;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.util.AppExecutors;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.sync.ContactManager;
import app.sync.ContactManager.ResultCallback;
import app.sync.ContactManager.UserFilter;
import app.sync.MeetFeatures;
import app.sync.PagedChangeListener;
import app.sync.PresenceManager;
import app.sync.PresenceManager.PresenceListListener;
import app.sync.SessionManager;

import app.meetings.model.BusEvent;

import app.model.BinderEntity;
import app.model.BizGroupMember;
import app.model.GenericObject;
import app.model.Group;
import app.model.UserProfile;
import app.model.UserRelation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.meet3.MyProfileInteractorImpl;
import app.meet3.PresenceInteractor;
import app.meet3.FileInteractor;
import app.meet3.FileInteractor.FileListener;
import app.meet3.RelationInteractorImpl;
import app.meet3.ResultListener;
import app.meet3.BizGroupInteractor;
import app.meet3.BizGroupInteractor.SessionListener;
import app.meet3.TeamRepository;
import app.meet3.TeamsInteractor;
import app.meet3.UserTeamsInteractor;

import session.ServiceLocator;

import util.StringUtils;

import app.util4.ActorNameUtils;

/**
 * Subclasses supply showTeams and fetchAvailableContacts; everything else is shared state and
 * callback handling driven by the view through TeamListContract.
 */
public abstract class ContactListPresenter implements TeamListContract, FileListener, PresenceListListener, PagedChangeListener<UserRelation>, SessionListener {
    protected static final String TAG = "e";
    /**
     * Null after detachView; callbacks check it before touching the screen, so results that arrive
     * after detaching are dropped.
     */
    protected TeamListView view;

    /**
     * Set in initialize from the session; the fetch and search entry points return early or do
     * nothing while it is null.
     */
    protected ContactManager dataSource;

    /**
     * Created lazily by fetchUserTeams and released, but not cleared, in destroy.
     */
    protected TeamsInteractor teamLoader;
    private FileInteractor relationProvider;
    private BizGroupInteractor userSearcher;
    /**
     * Ids set through showEmails; RelationFilter uses them to limit which restricted users pass,
     * and a null or empty list lets every restricted user through.
     */
    private List<String> relationIds;
    /**
     * Set through setFavorite. Search callbacks apply a page only while it is true, and the browse
     * callbacks apply one only while it is false, so toggling it makes in-flight pages of the
     * other kind be ignored.
     */
    protected boolean searchMode;
    /**
     * Keyword of the latest search; search pages whose callback was built with a different keyword
     * are discarded.
     */
    String keyword;
    /**
     * Current scope of the list; the relation and collaborator deltas reach the view only while it
     * is EXTERNAL.
     */
    protected ContactScope contactType;

    /**
     * Cache of shown users keyed by getId. It is created and emptied by fetchRelationContacts22,
     * filled by the client page loader and by the change callbacks, and also fed into presence
     * updates.
     */
    private Map<String,UserProfile> contactsById;

    /**
     * Latest browse results; replaced by fetchContacts pages and grown by setRefreshing, and used
     * for presence updates.
     */
    private List<UserProfile> contactList = new ArrayList<>();

    /**
     * Cursor the next page request starts from, taken from the last applied page.
     */
    private long nextStartSequence = 0L;
    /**
     * Cursor of the page request currently outstanding; equal to nextStartSequence means that page
     * was already asked for, which blocks a duplicate request.
     */
    private long lastRequestedSequence = 0L;
    private boolean hasNext = true;
    /**
     * Set through setBusy; when true, host users are kept and the user's own restricted profile
     * may be added to external results.
     */
    protected boolean includeExternal = false;
    /**
     * Set through setEditable; when true, disabled users are kept instead of filtered out.
     */
    private boolean includeInactive = false;
    protected PresenceManager presenceManager;
    /**
     * When true, the external list comes from fetchAvailableContacts and the relation and
     * collaborator deltas are not pushed to the view.
     */
    private boolean availableOnly = false;

    /**
     * Shows a finished search page: it replaces the view's items, stores the paging cursor, and
     * sets the loading indicator from hasNext so the view knows whether more pages exist.
     */
    final void applyResults(List<UserProfile> users, long nextStartSequence, boolean hasNext, String keyword, boolean includeSelf) {
        if (view != null) {
            view.hideProgress();
            view.setListItems(users);
        }
        this.nextStartSequence = nextStartSequence;
        this.hasNext = hasNext;
        if (view != null) {
            view.setLoading(hasNext);
        }
    }

    /**
     * Removes teams for which isAcdTeam or isSrTeam is true from the passed collection itself,
     * then routes the rest by group type: type 10 into the first list and type 20 into the second,
     * dropping any other type. For example, teams of types 10, 20 and 30 give one team in each
     * list, and the type 30 team is shown in neither.
     */
    private void applyTeams(Collection<Group> teams) {
        List<Group> acdTeams = new ArrayList<>();
        List<Group> externalTeams = new ArrayList<>();
        for (Iterator<Group> iterator = teams.iterator(); iterator.hasNext();) {
            Group team = iterator.next();
            if (team.isAcdTeam() || team.isSrTeam()) {
                iterator.remove();
                continue;
            }
            else if (team.getGroupType() == 10) {
                acdTeams.add(team);
            }
            else if (team.getGroupType() == 20) {
                externalTeams.add(team);
            }
        }
        showTeams(acdTeams, externalTeams);
    }

    abstract void showTeams(List<Group> acdTeams, List<Group> externalTeams);

    /**
     * Computes each contact's sort key once, sorts by it case-insensitively, and returns a new
     * list. Collections.sort is stable, so contacts with equal keys keep their input order.
     */
    protected static <T extends UserProfile> List<T> sortByName(Collection<T> contacts) {
        List<SortableContact<T>> sortables = new ArrayList<>(contacts.size());
        for (T contact : contacts) {
            sortables.add(new SortableContact<>(contact));
        }

        Collections.sort(sortables, (arg0, arg1) -> compareNames(arg0, arg1));

        List<T> users = new ArrayList<>(contacts.size());
        for (SortableContact<T> pair : sortables) {
            users.add(pair.contact);
        }

        return users;
    }

    /**
     * Despite its name, this sets searchMode, which decides whether search or browse callbacks may
     * update the view.
     */
    @Override
    public void setFavorite(boolean favorite) {
        this.searchMode =  favorite;

    }

    /**
     * Stores the ids that RelationFilter checks restricted users against; the list is kept by
     * reference.
     */
    @Override
    public void showEmails(List<String> emails) {
        relationIds = emails;
    }

    /**
     * Sets includeExternal, which is read when each filter or callback runs, so it affects
     * requests already in flight.
     */
    @Override
    public void setBusy(boolean value) {
        includeExternal =value;

    }

    /**
     * Sets includeInactive, read at filter time in the same way as includeExternal.
     */
    @Override
    public void setEditable(boolean editable) {
        includeInactive = editable;
    }

    /**
     * Determine whether collaborators should be included in search/fetch.
     *
     * @return false if collaboration is disabled, true only when contactType is ALL.
     */
    private boolean shouldIncludeCollaborators() {
        if (SessionManager.getInstance().getMessageCache().getSettings().isCollaboratorConversationCreationDisabled()) {
            return false;
        }
        return isAllContactType();
    }

    /**
     * Listener for collaborator changes. It mirrors the UserRelation callbacks of this class but
     * works on GenericObject, and it is detached from dataSource in destroy.
     */
    PagedChangeListener<GenericObject> collaboratorListener = new PagedChangeListener<GenericObject>() {

        @Override
        public void onItemsLoaded(Collection<GenericObject> objects) {

        }

        // A disabled collaborator is evicted from the cache and reported as removed, unless
        // includeInactive keeps inactive users; an enabled one is added and reported only if it is
        // not already cached. Example: for an enabled X not cached and a disabled Y cached, X is
        // shown and Y is removed. This relies on contactsById having been created by
        // fetchRelationContacts22.
        @Override
        public void onItemsAdded(Collection<GenericObject> objects) {

            Log.d(TAG, "Collaborators onUpdated: " + "{}", objects);
            List<GenericObject> removedMembers = new ArrayList<>();
            List<GenericObject> list = new ArrayList<>();
            if (objects != null) {
                for (GenericObject object : objects) {
                    if (object.isDisabled()) {
                        if (includeInactive) {
                            continue;
                        }
                        if (contactsById.containsKey(object.getId())) {
                            removedMembers.add(object);
                            contactsById.remove(object.getId());
                        }
                    } else {
                        if (!contactsById.containsKey(object.getId())) {
                            list.add(object);
                            contactsById.put(object.getId(), object);
                        }
                    }
                }
            }
            // Deltas go to the view only for the external, non-search, non-available-only list,
            // but the cache is updated in every case.
            if (view != null && contactType == ContactScope.EXTERNAL && !searchMode) {
                if (availableOnly) {
                    return ;
                }
                view.appendChats(removedMembers);
                view.showChatList(list, true);

            }
        }

        // Evicts the removed collaborators, then passes them to appendChats, which this class also
        // uses to report removals elsewhere.
        @Override
        public void onItemsRemoved(Collection<GenericObject> objects) {

            Log.d(TAG, "Collaborators onDeleted: " + "{}", objects);
            if (objects != null) {
                for (BinderEntity entity : objects) {
                    if (contactsById != null) {
                        contactsById.remove(entity.getId());
                    }
                }
            }
            if (view != null) {
                if (availableOnly) {
                    return ;
                }
                List<UserProfile> removedMembers = new ArrayList<>(objects);
                view.appendChats(removedMembers);
            }

        }

        // Work is posted to the main thread before the cache and view are touched. Each enabled
        // collaborator overwrites its cache entry and is shown; disabled ones are skipped but stay
        // cached.
        @Override
        public void onItemsUpdated(Collection<GenericObject> objects) {

            Log.d(TAG, "Collaborators onCreated: " + "{}", objects);

            AppExecutors.mainHandler().post(new Runnable() {

                @Override
                public void run() {

                    Log.d(TAG, "Collaborators 2 onCreated: " + "{}", objects);
                    List<GenericObject> list = new ArrayList<>();
                    if (objects != null) {
                        for (GenericObject object : objects) {
                            if (object.isDisabled()) {
                                continue;
                            }
                            list.add(object);
                            if (contactsById != null) {
                                contactsById.put(object.getId(), object);
                            }
                        }
                    }

                    if (view != null && contactType == ContactScope.EXTERNAL && !searchMode) {
                        if (availableOnly) {
                            return;
                        }
                        view.showChatList(list, true);
                    }
                }
            });
        }
    };

    /**
     * Asks userSearcher for the organisation's groups after registering this presenter as its
     * session listener. Errors are ignored, and nothing happens once destroy has cleared
     * userSearcher.
     */
    private void fetchOrgTeams() {
        Log.d(TAG, "fetchTeamListFormOrg");
        if (userSearcher != null) {
            userSearcher.setListener(this);
            userSearcher.retrieveGroups(new ResultListener<Collection<Group>>() {
                @Override
                public void onError2(int errorCode, String errorMessage) {
                }

                @Override
                public void onSuccess(Collection<Group> teams) {
                    Log.d(TAG, "subscribePublicTeam teams = {}", teams);
                    applyTeams(teams);
                }
            });
        }
    }

    /**
     * Subscribes to the user's own teams through a lazily created UserTeamsInteractor; errors are
     * ignored, so a failed load simply shows no teams.
     */
    private void fetchUserTeams() {
        Log.d(TAG, "fetchTeamListFormUser");
        if (teamLoader == null) {
            teamLoader = new UserTeamsInteractor();
            teamLoader.setListener(null);
        }
        teamLoader.subscribeMyTeams(new ResultListener<Collection<Group>>() {
            @Override
            public void onError2(int errorCode, String errorMessage) {
            }

            @Override
            public void onSuccess(Collection<Group> teams) {
                Log.d(TAG, "fetchTeamListFormUser teams = {}", teams);
                applyTeams(teams);
            }
        });
    }


    /**
     * Case-insensitive substring test over nine profile fields that returns at the first hit. For
     * example, keyword "555" matches a user whose work phone contains 555, even when no name field
     * matches.
     */
    protected static boolean matchesKeyword(String keyword, UserProfile user) {
        if (StringUtils.containsIgnoreCase(user.getFirstName(), keyword)) {
            return true;
        }
        if (StringUtils.containsIgnoreCase(user.getLastName(), keyword)) {
            return true;
        }
        if (StringUtils.containsIgnoreCase(user.getFullName(), keyword)) {
            return true;
        }
        if (StringUtils.containsIgnoreCase(user.getDisplayId(), keyword)) {
            return true;
        }
        if (StringUtils.containsIgnoreCase(user.getEmail(), keyword)) {
            return true;
        }
        if (StringUtils.containsIgnoreCase(user.getTitle(), keyword)) {
            return true;
        }
        if (StringUtils.containsIgnoreCase(user.getPhoneNumber(), keyword)) {
            return true;
        }
        if (StringUtils.containsIgnoreCase(user.getExtensionPhoneNumber(), keyword)) {
            return true;
        }
        if (StringUtils.containsIgnoreCase(user.getWorkPhoneNumber(), keyword)) {
            return true;
        }
        return false;
    }



    /**
     * Loads one page of users from startSequence, optionally drops those with an active member
     * record, then removes disabled users (unless includeInactive) and hosts (unless
     * includeExternal). It caches the survivors, stores the paging cursor and hands the list to
     * listener. The page is dropped while searchMode is true, and listener hears only about load
     * errors.
     */
    private void retrieveClientsPage(long startSequence, boolean showResultOnlyIfNoAnyMatchingContacts, ResultListener<List<UserProfile>> listener) {
        boolean includeCollaborator = !SessionManager.getInstance().getMessageCache().getSettings().isCollaboratorConversationCreationDisabled();
        dataSource.loadUsers(startSequence, true, includeCollaborator, new ResultCallback() {
            @Override
            public void onError(int resCode, String errorMsg) {

                if (view != null) {
                    view.hideProgress();
                }
                if (listener != null) {
                    listener.onError2(resCode, errorMsg);
                }
            }

            @Override
            public void onPage(List<UserProfile> users, boolean hasNext, long nextStartSequence) {
                // Nothing after this point runs if the page was filtered to nothing by the
                // caller's choice; filterOutByIds always answers through onSuccess, falling back
                // to the unfiltered list on error.
                filterOutByIds(users, showResultOnlyIfNoAnyMatchingContacts, new ResultListener<List<UserProfile>>() {
                    @Override
                    public void onSuccess(List<UserProfile> filteredContacts) {
                        if (view != null) {
                            view.hideProgress();
                        }
                        if (searchMode) {
                            Log.d(TAG, "retrieveAllClientsBySequence : mIsSearchModel" + searchMode);
                            return;
                        }

                        Iterator iterator = filteredContacts.iterator();
                        while (iterator.hasNext()) {
                            UserProfile user = (UserProfile) iterator.next();
                            // Removal goes through the iterator because filteredContacts may be
                            // the very list the data source returned.
                            if (!includeInactive && user.isDisabled()) {
                                iterator.remove();
                                continue;
                            }
                            if (!includeExternal && user.isHost()) {
                                iterator.remove();
                                continue;
                            }
                            // Caching here needs contactsById to exist, which
                            // fetchRelationContacts22 sets up before the first page.
                            contactsById.put(user.getId(), user);
                        }

                        // The cursor is advanced only after filtering, so a page dropped in search
                        // mode leaves paging where it was.
                        ContactListPresenter.this.nextStartSequence = nextStartSequence;
                        ContactListPresenter.this.hasNext = hasNext;
                        if (view != null) {
                            view.setLoading(hasNext);
                        }
                        if (listener != null) {
                            listener.onSuccess(filteredContacts);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String errorMessage) {
                        if (view != null) {
                            view.hideProgress();
                        }
                    }
                });
            }
        });
    }

    /**
     * When the flag is set, it keeps only users whose userId has no active member record. Users
     * are collected in a map by userId, so users with an empty id are dropped and duplicate ids
     * keep the last one; the result order follows the map, not the input. Example: A(id1), B(id2)
     * and C(no id), with id1 active, give [B]. On a lookup error, the input list is returned
     * unfiltered.
     */
    private <T extends UserProfile> void filterOutByIds(List<T> users, boolean showResultOnlyIfNoAnyMatchingContacts, ResultListener<List<T>> listener) {
        if (showResultOnlyIfNoAnyMatchingContacts) {
            Map<String, T> filteredUsers = new HashMap<>();
            for (T user : users) {
                String userId = user.getUserId();
                if (!TextUtils.isEmpty(userId)) {
                    filteredUsers.put(userId, user);
                }
            }
            dataSource.fetchUsersByIds(new ArrayList<String>(filteredUsers.keySet()),
                    new ResultListener<List<BizGroupMember>>() {
                        @Override
                        public void onSuccess(List<BizGroupMember> termedUsers) {
                            for (BizGroupMember termedUser : termedUsers) {
                                if (termedUser.isActive()) {
                                    filteredUsers.remove(termedUser.getUserId());
                                }
                            }
                            if (listener != null) {
                                listener.onSuccess(new ArrayList<T>(filteredUsers.values()));
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String errorMessage) {
                            if (listener != null) {
                                listener.onSuccess(users);
                            }
                        }
                    });
        } else {
            if (listener != null) {
                listener.onSuccess(users);
            }
        }
    }

    /**
     * Starts a first search page from nextStartSequence using the given filter and scope switches.
     * The callback is built with the keyword and scope current at request time, and on a matching
     * page the results may be extended with the own profile and matching bots before applyResults.
     */
    private void runKeywordSearch(ContactScope currentType, String keyword, UserFilter filter, boolean searchExternal, boolean searchInternal, boolean includeSelf, boolean includeCollaborator, boolean applyFiltering, boolean immediate) {
        if (view != null) {
            view.showProgress();
        }
        dataSource.searchUsers(keyword, filter, nextStartSequence, searchExternal, searchInternal,
                includeSelf, includeCollaborator,
                new AbstractTeamAction(ContactListPresenter.this.keyword, contactType) {
                    @Override
                    public void onError(int resCode, String errorMsg) {
                        if (view != null) {
                            view.showErrorMessage(resCode, errorMsg);
                        }
                    }

                    @Override
                    public void onPage(List<UserProfile> users, boolean hasNext, long nextStartSequence) {
                        // Checks if we are still in search mode
                        if (!searchMode) {
                            Log.d(TAG, "searchByKeyword : mIsSearchModel" + searchMode);
                            if (view != null) {
                                view.hideProgress();
                            }
                            return;
                        }

                        // The page is applied only while the presenter's keyword equals the
                        // callback's name and its scope equals the callback's callback field;
                        // otherwise the progress indicator is hidden and the page is ignored.
                        boolean bKeywordMatches = TextUtils.equals(ContactListPresenter.this.keyword, name);
                        if (bKeywordMatches && ContactListPresenter.this.contactType == callback) {
                            UserProfile profile;
                            // In external scope, the user's own restricted profile is added when
                            // includeExternal is set and it matches the keyword. The list is then
                            // sorted by name whenever the profile is restricted, which places that
                            // entry among the others.
                            if (currentType == ContactScope.EXTERNAL) {
                                profile = MyProfileInteractorImpl.getInstance().getConfig();
                                if (includeExternal && profile.isRestricted()) {
                                    if (matchesKeyword(keyword, profile)) {
                                        users.add(profile);
                                    }
                                }
                                if (profile.isRestricted()) {
                                    users = sortByName(users);
                                }
                            }
                            List<UserProfile> results = users;
                            if (immediate) {
                                applyResults(results, nextStartSequence, hasNext, keyword, applyFiltering);
                            } else {
                                // Bots are appended after the sorting step, so they stay at the
                                // end in the order fetchAllBots returns them; a bot failure still
                                // shows the user results.
                                MyProfileInteractorImpl.getInstance().fetchAllBots(new ResultListener<List<BizGroupMember>>() {
                                    @Override
                                    public void onSuccess(List<BizGroupMember> data) {
                                        for (BizGroupMember c : data) {
                                            String nameText = ActorNameUtils.getNameOrEmpty(c);
                                            if (StringUtils.containsIgnoreCase(nameText, keyword)) {
                                                results.add(c);
                                            }
                                        }
                                        applyResults(results, nextStartSequence, hasNext, keyword, applyFiltering);
                                    }

                                    @Override
                                    public void onError2(int errorCode, String errorMessage) {
                                        applyResults(results, nextStartSequence, hasNext, keyword, applyFiltering);
                                    }
                                });
                            }

                        } else {
                            Log.d(TAG, "searchByKeyword : mKeyword + " + ContactListPresenter.this.keyword + " mCurrentType = " + ContactListPresenter.this.contactType);

                            if (view != null) {
                                view.hideProgress();
                            }
                            return;
                        }
                    }
                });
    }

    /**
     * Shows the external relation list. It switches scope to EXTERNAL first so that later relation
     * and collaborator deltas reach the view. Then it either delegates to fetchAvailableContacts,
     * passing immediate as its second argument, or loads the first client page from sequence 0.
     */
    @Override()
    public void showActions(boolean showResultOnlyIfNoAnyMatchingContacts, boolean immediate, boolean availableClients) {
        Log.d(TAG, "fetchRelationContacts availableClients = {}", availableClients);
        if (dataSource == null) {
            return;
        }
        contactType = ContactScope.EXTERNAL;
        availableOnly = availableClients;
        if (view != null) {
            view.showProgress();
        }
        if (availableOnly) {
            fetchAvailableContacts(null/* searchKey */, immediate);
        } else {
            fetchRelationContacts22(showResultOnlyIfNoAnyMatchingContacts, new ResultListener<List<UserProfile>>() {
                @Override
                public void onSuccess(List<UserProfile> data) {
                    // Checks if we are still in external type showing
                    if (contactType != ContactScope.EXTERNAL) {
                        return;
                    }

                    List<UserProfile> contacts = data;
                    UserProfile profile = MyProfileInteractorImpl.getInstance().getConfig();

                    // The own profile is added to data itself, because contacts is the same list
                    // at this point, so the sort below includes it.
                    if (includeExternal && profile.isRestricted()) {
                        contacts.add(profile);
                    }
                    if (profile.isRestricted()) {
                        contacts = sortByName(data);
                    }
                    showContacts(contacts, immediate);
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    // A failed first page clears the list rather than leaving old items on screen.
                    if (view != null) {
                        view.hideProgress();
                        view.setListItems(new ArrayList<>());
                    }
                }
            });
        }
    }

    /**
     * Raw types are used here; it compares the precomputed sortName keys ignoring case.
     */
    private static int compareNames(SortableContact c1, SortableContact c2) {
        return c1.sortName.compareToIgnoreCase(c2.sortName);
    }

    /**
     * Pairs a contact with its sort key so the comparator does not rebuild names on every
     * comparison.
     */
    public static class SortableContact<T extends UserProfile> {
        T contact;
        String sortName;

        SortableContact(T contact) {
            this.contact = contact;
            this.sortName = buildSortName(contact);
        }

        /**
         * Key priority: "first last", then first name alone, then getName, then email, and
         * otherwise an empty string, which sorts first. Example: first "Ann" and last "Lee" give
         * "Ann Lee"; an empty first name with the name "Support" gives "Support".
         */
        public static String buildSortName(UserProfile b) {
            String firstName = b.getFirstName();
            if (!TextUtils.isEmpty(firstName)) {
                String lastName = b.getLastName();
                if (TextUtils.isEmpty(lastName)) {
                    return firstName;
                }

                return firstName + " " + lastName;
            }

            String name = b.getName();
            if (!TextUtils.isEmpty(name)) {
                return name;
            }

            String email = b.getEmail();
            if (!TextUtils.isEmpty(email)) {
                return email;
            }

            return "";
        }
    }

    /**
     * Resets the id cache and the outstanding-request marker, then loads client page 0. It must
     * run before the change callbacks that use contactsById without a null check.
     */
    public void fetchRelationContacts22(boolean showResultOnlyIfNoAnyMatchingContacts, ResultListener<List<UserProfile>> listener) {
        Log.d(TAG, "fetchRelationContacts2()");
        if (dataSource != null) {
            if (view != null) {
                view.showProgress();
            }

            // Reset current cache list
            if (contactsById == null) {
                contactsById = new HashMap<>();
            }
            contactsById.clear();
            lastRequestedSequence = 0L;

            retrieveClientsPage(0L, showResultOnlyIfNoAnyMatchingContacts, listener);
        }
    }


    /**
     * In search mode, presence is passed straight to the view. Otherwise each matching cached user
     * from contactsById and contactList gets setDisplayOrder with the presence status, and the
     * view is then asked to refresh.
     */
    @Override
    public void onPresenceListChanged(Collection<PresenceInteractor.PresenceData> data) {
        Log.i(TAG, "PresenceData: " + data);

        if (searchMode) {
            if (view != null) {
                view.updatePresence(data);
            }
            return;
        }

        List<UserProfile> cachedUsers = new ArrayList<>();
        if (contactsById != null) {
            cachedUsers.addAll(contactsById.values());
        }
        if (contactList != null) {
            cachedUsers.addAll(contactList);
        }

        // Matched users are removed from the candidates, so when two presence entries share a
        // userId only the first one sets the status. A user held in both caches appears twice and
        // both copies are updated.
        for (PresenceInteractor.PresenceData presenceData : data) {
            Iterator<UserProfile> iterator = cachedUsers.iterator();
            while (iterator.hasNext()) {
                UserProfile cachedUser = iterator.next();
                if (presenceData.userId.equals(cachedUser.getUserId())) {
                    cachedUser.setDisplayOrder(presenceData.status);
                    iterator.remove();
                }
            }
        }

        if (view != null) {
            view.showFilteredChats(null);
        }
    }

    /**
     * The second argument receives the immediate flag from showActions and search, whatever its
     * name says.
     */
    abstract void fetchAvailableContacts(String keyword, boolean includeSelf);


    /**
     * Starts a fresh search, resetting the cursor to 0. Results are applied only if searchMode is
     * already true, so setFavorite(true) must come first. External scope searches the external
     * side with ActiveContactFilter; other scopes search the internal side with RelationFilter,
     * including relations only for ALL.
     */
    @Override()
    public void search(String keyword, boolean includeSelf, boolean immediate, ContactScope currentType, boolean availableClients) {
        Log.d(TAG, "search: start keyword =" + keyword + " type = " + currentType + " availableClients = " + availableClients);
        contactType = currentType;
        this.keyword = keyword;
        if (dataSource != null) {
            nextStartSequence = 0L;
            lastRequestedSequence = 0L;
            if (currentType == ContactScope.EXTERNAL) {
                availableOnly = availableClients;
                if (view != null) {
                    view.showProgress();
                }
                if (availableOnly) {
                    fetchAvailableContacts(keyword, immediate);
                } else {
                    boolean includeCollaborator = !SessionManager.getInstance().getMessageCache().getSettings().isCollaboratorConversationCreationDisabled();
                    // Argument order matters: includeSelf of the caller lands in the
                    // applyFiltering slot, while the includeSelf slot is fixed to true.
                    runKeywordSearch(currentType, keyword, new ActiveContactFilter(), true, false, true, includeCollaborator, includeSelf, immediate);
                }
            } else {
                boolean includeSelf2 = isAllContactType();
                boolean includeCollaborator = shouldIncludeCollaborators();
                runKeywordSearch(currentType, keyword, new RelationFilter(includeSelf2), false, true, includeSelf2, includeCollaborator, includeSelf, immediate);
            }
        }
    }

    /**
     * Rejects disabled users unless includeInactive is set; the flag is read at call time, not at
     * construction.
     */
    private class ActiveContactFilter implements UserFilter {
        @Override
        public boolean accept(UserProfile user) {
            if (user.isDisabled() && includeInactive == false) {
                return false;
            }
            return true;
        }
    }

    /**
     * Filter for browse and internal search. It drops disabled users unless includeInactive and
     * hosts unless includeExternal. With includeSelf, restricted users pass only if their userId
     * is in relationIds, or if that list is null or empty, and every other user passes; without
     * includeSelf, only owners pass.
     */
    private class RelationFilter implements UserFilter {

        final boolean includeSelf;

        RelationFilter(boolean includeSelf) {
            this.includeSelf = includeSelf;
        }

        @Override
        public boolean accept(UserProfile user) {

            if (user.isDisabled() && includeInactive == false) {
                return false;
            }
            if (user.isHost() && includeExternal == false) {
                return false;
            }
            if (includeSelf) {
                if (user.isRestricted()) {
                    if (ContactListPresenter.this.relationIds == null || ContactListPresenter.this.relationIds.isEmpty()) {
                        return true;
                    }

                    return ContactListPresenter.this.relationIds.contains(user.getUserId());
                }
            } else {
                return user.isOwner();
            }
            return true;
        }
    }

    /**
     * Loads the first browse page twice in parallel: from the cache through searchByFilter and
     * from the server through searchContacts at sequence 0. Both update contactList and paging and
     * show results. The server page is skipped only when it equals the cached page; if it arrives
     * first, cacheUsers is still empty, so both are shown and the later one wins.
     */
    @Override()
    public void fetchContacts(ContactScope currentType, boolean showResultOnlyIfNoAnyMatchingContacts, boolean immediate) {
        Log.d(TAG, "fetchContacts ContactType = {}", currentType);
        if (dataSource == null) {
            view.setListItems(null);
            return;
        }

        contactType = currentType;
        nextStartSequence = 0;
        lastRequestedSequence = 0L;

        // Relations are included only for the ALL scope, and collaborators additionally depend on
        // the session setting.
        boolean includeSelf = isAllContactType();
        boolean includeCollaborator = shouldIncludeCollaborators();
        Log.d(TAG, "fetchContacts: includeRelation={}, includeCollaborator={}", includeSelf, includeCollaborator);

        if (view != null) {
            view.showProgress();
        }

        Log.d(TAG, "fetchAllContacts: start");

        final List<UserProfile> cacheUsers = new ArrayList<>();
        dataSource.searchByFilter(new RelationFilter(includeSelf), new ResultCallback() {
            @Override
            public void onError(int resCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onPage(List<UserProfile> users, boolean hasNext, long nextStartSequence) {
                Log.d(TAG, "retrieveCache: users = " + users.size() + " hasNext = " + hasNext + " nextStartSequence = " + nextStartSequence);
                // Checks if we are still in search mode
                if (searchMode) {
                    Log.d(TAG, "retrieveCache : mIsSearchModel" + searchMode);
                    if (view != null) {
                        view.hideProgress();
                    }
                    return;
                }
                // An empty cache page does not overwrite contactList but is still passed to
                // showContacts.
                if (!users.isEmpty()) {
                    cacheUsers.addAll(users);
                    Log.d(TAG, "retrieveCache: users = " + users.size());
                    contactList = users;
                }
                ContactListPresenter.this.nextStartSequence = nextStartSequence;
                ContactListPresenter.this.hasNext = hasNext;

                if (view != null) {
                    view.setLoading(hasNext);
                }
                showContacts(users, immediate);
            }
        });

        dataSource.searchContacts(new RelationFilter(includeSelf), 0, includeSelf, includeCollaborator, new ResultCallback() {
            @Override
            public void onError(int resCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onPage(List<UserProfile> users2, boolean hasNext, long nextStartSequence) {
                Log.d(TAG, "loadFirstPage: users = " + users2.size() + " hasNext = " + hasNext + " nextStartSequence = " + nextStartSequence);
                if (view != null) {
                    view.hideProgress();
                }
                // Checks if we are still in search mode
                if (searchMode) {
                    Log.d(TAG, "loadFirstPage : mIsSearchModel" + searchMode);
                    return;
                }
                // Comparing sizes first avoids calling equals on lists that cannot match.
                if (cacheUsers != null && !cacheUsers.isEmpty() &&
                        cacheUsers.size() == users2.size() && users2.equals(cacheUsers)) {
                    Log.d(TAG, "loadFirstPage : cacheUsers is same with user, return");
                    return;
                }

                if (!users2.isEmpty()) {
                    contactList = users2;
                }
                ContactListPresenter.this.nextStartSequence = nextStartSequence;
                ContactListPresenter.this.hasNext = hasNext;

                if (view != null) {
                    view.setLoading(hasNext);
                }
                showContacts(users2, immediate);
            }
        });
    }

    /**
     * Immediate mode shows the list as is. Otherwise bot members are appended to the same list, so
     * the caller's list grows, and the method calls itself with immediate true; if the bot fetch
     * fails, the users are shown alone.
     */
    protected void showContacts(List<UserProfile> users, boolean immediate) {
        Log.d(TAG, "setListItems: {}", users);

        if (immediate) {
            if (view != null) {
                view.hideProgress();
                view.setListItems(users);
            }

        } else {
            MyProfileInteractorImpl.getInstance().fetchAllBots(new ResultListener<List<BizGroupMember>>() {
                @Override
                public void onSuccess(List<BizGroupMember> data) {
                    users.addAll(data);
                    ContactListPresenter.this.showContacts(users, true);
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    ContactListPresenter.this.showContacts(users, true);
                }
            });
        }
    }


    /**
     * Disabled relations are left alone when includeInactive is set; otherwise a cached one is
     * evicted and reported as removed. Enabled relations are added and reported only if not yet
     * cached. This needs contactsById to have been created by fetchRelationContacts22.
     */
    @Override
    public void onItemsAdded(Collection<UserRelation> objects) {
        Log.d(TAG, "UserRelation onUpdated: " + "{}", objects);
        List<UserRelation> removedMembers = new ArrayList<>();
        List<UserRelation> list = new ArrayList<>();
        if (objects != null) {
            for (UserRelation c : objects) {
                if (c.isDisabled()) {
                    if (includeInactive) {
                        continue;
                    }
                    if (contactsById.containsKey(c.getId())) {
                        removedMembers.add(c);
                        contactsById.remove(c.getId());
                    }
                } else {
                    if (!contactsById.containsKey(c.getId())) {
                        list.add(c);
                        contactsById.put(c.getId(), c);
                    }
                }
            }
        }
        if (view != null && contactType == ContactScope.EXTERNAL && !searchMode) {
            if (availableOnly) {
                return ;
            }
            view.appendChats(removedMembers);
            view.showChatList(list, true);

        }
    }

    /**
     * Unlike the collaborator version, it runs on the caller's thread. Enabled relations overwrite
     * their cache entry and are shown, and disabled ones are skipped without eviction.
     */
    @Override
    public void onItemsUpdated(Collection<UserRelation> objects) {
        Log.d(TAG, "UserRelation onCreated: " + "{}", objects);
        List<UserRelation> list = new ArrayList<>();
        if (objects != null) {
            for (UserRelation c : objects) {
                if (c.isDisabled()) {
                    continue;
                }
                list.add(c);
                if (contactsById != null) {
                    contactsById.put(c.getId(), c);
                }
            }
        }

        if (view != null && contactType == ContactScope.EXTERNAL && !searchMode) {
            if (availableOnly) {
                return ;
            }
            view.showChatList(list, true);
        }
    }

    @Override
    public void onItemsLoaded(Collection<UserRelation> objects) {

    }

    /**
     * Evicts the removed relations, then reports them to the view through appendChats unless the
     * list shows available contacts only.
     */
    @Override
    public void onItemsRemoved(Collection<UserRelation> objects) {
        Log.d(TAG, "UserRelation onDeleted: " + "{}", objects);
        if (objects != null) {
            for (UserRelation c : objects) {
                if (contactsById != null) {
                    contactsById.remove(c.getId());
                }

            }
        }

        if (view != null) {
            if (availableOnly) {
                return ;
            }
            List<UserRelation> removedMembers = new ArrayList<>(objects);
            view.appendChats(removedMembers);

        }
    }


    @Override
    public void onGroupsCreated(Collection<Group> teams) {
        Log.d(TAG, "onTeamsCreated teams = {}", teams);
    }

    @Override
    public void onGroupsUpdated(Collection<Group> teams) {
        Log.d(TAG, "onTeamsUpdated teams = {}", teams);
    }

    /**
     * Deleted teams are only marked local; nothing is sent to the view here.
     */
    @Override
    public void onGroupsDeleted(Collection<Group> teams) {
        Log.d(TAG, "onTeamsDeleted teams = {}", teams);
        for (Group team : teams) {
            team.setLocal(true);
        }
    }

    /**
     * Queries presence in slices of the given list. For example, 1200 users give requests for
     * 0–500, 500–1000 and 1000–1200, and each successful slice refreshes the view with the whole
     * list, so it may refresh three times. The subList slices share storage with users, so users
     * must not change while requests run.
     */
    @Override
    public <T extends UserProfile> void showMembers(final List<T> users) {
        if (users != null && !users.isEmpty()) {
            // Query presence in batches of at most 500 users
            final int batchSize = 500;
            final int count = users.size();
            for (int from = 0; from < count; from += batchSize) {
                final int start = from;
                final int to = Math.min(count, from + batchSize);
                List<T> subList = users.subList(from, to);
                Log.d(TAG, "query presence pagination, {} - {}...", start, to);
                presenceManager.updateUsersPresence(subList, new ResultListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "query presence pagination, {} - {} success", start, to);
                        if (view != null) {
                            view.showFilteredChats(users);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String errorMessage) {
                        Log.d(TAG, "query presence pagination, {} - {} failed, errorCode={}, message={}", start, to, errorCode, errorMessage);
                    }
                });
            }
        }
    }


    /**
     * Received through EventBus after initialize registers this presenter. For event type 205, it
     * looks up the member named in the bundle, by email when the flag is set and otherwise through
     * queryMember, and removes that member's chat from the view.
     */
    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        if (event.getType() == 205) {
            Bundle args = event.getBundle();
            if (args != null) {
                String cKey = args.getString("extra_arg_contacts_key");
                if (userSearcher != null) {
                    ResultListener<BizGroupMember> listener = new ResultListener<BizGroupMember>() {
                        @Override
                        public void onError2(int errorCode, String errorMessage) {
                            Log.d(TAG, "errorCode=" + errorCode + ",message=" + errorMessage);
                        }

                        @Override
                        public void onSuccess(BizGroupMember bizGroupMember) {
                            if (view != null) {
                                view.removeChat(bizGroupMember);
                            }
                        }
                    };
                    // Bundle.getBoolean yields false when the key is absent, so a missing flag
                    // takes the queryMember path.
                    if (args.getBoolean("extra_arg_is_email")) {
                        userSearcher.retrieveMember(cKey, listener);
                    } else {
                        userSearcher.queryMember(cKey, listener);
                    }
                }
            }
        }
    }

    /**
     * Chooses the team source: owners who are not organisation admins and for whom canUseCalendar
     * is false get their own teams, and everyone else gets the organisation's groups.
     */
    @Override
    public void showEmpty() {

        UserProfile profile = MyProfileInteractorImpl.getInstance().getConfig();
        MeetFeatures msg = SessionManager.getInstance().getMessageManager();

        if (profile.isOwner() && !profile.isOrgAdmin()
                && !msg.canUseCalendar()) {
            fetchUserTeams();
        } else {
            fetchOrgTeams();
        }
    }

    /**
     * Loads the next browse page. The guard stops it when there are no more pages or when this
     * cursor was already requested. Example: after a first page sets next to 50, the call asks for
     * 50 and marks it; a second call before the reply sees 50 == 50 and stops. Right after a
     * reset, both cursors are 0, so nothing is loaded until the first page arrives.
     */
    @Override
    public void setRefreshing(boolean includeSelf) {
        if (!hasNext || lastRequestedSequence == nextStartSequence) {
            if (view != null) {
                view.setLoading(false);
            }
            return;
        }
        Log.d(TAG, "loadNextPage: start");
        // The previous marker is kept so that an error can undo the mark and allow a retry of the
        // same cursor.
        final long previousRequestedSequence = lastRequestedSequence;
        lastRequestedSequence = nextStartSequence;

        boolean includeSelf2 = isAllContactType();
        boolean includeCollaborator = shouldIncludeCollaborators();
        Log.d(TAG, "loadNextPage: includeRelation={}, includeCollaborator={}", includeSelf2, includeCollaborator);
        dataSource.searchContacts(new RelationFilter(includeSelf2), nextStartSequence, includeSelf2, includeCollaborator, new ResultCallback() {
            @Override
            public void onError(int resCode, String errorMsg) {
                lastRequestedSequence = previousRequestedSequence;
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onPage(List<UserProfile> users, boolean hasNext, long nextStartSequence) {
                Log.d(TAG, "loadNextPage: users = " + users.size() + " hasNext = " + hasNext + " nextStartSequence = " + nextStartSequence);
                // Checks if we are still in search mode
                if (searchMode) {
                    Log.d(TAG, "loadNextPage : mIsSearchModel" + searchMode);
                    return;
                }

                List<UserProfile> addList = new ArrayList<>();
                if (!users.isEmpty()) {
                    // New rows are appended to contactList and to the view, with false passed as
                    // showChatList's second argument.
                    contactList.addAll(users);
                    if (view != null) {
                        Log.i(TAG, "loadNextPage notifyContactsAdded");
                        view.showChatList(users, false);
                    }
                    addList.addAll(users);
                }

                ContactListPresenter.this.nextStartSequence = nextStartSequence;
                ContactListPresenter.this.hasNext = hasNext;

                if (view != null) {
                    view.setLoading(hasNext);
                }
            }
        });

    }

    /**
     * Same cursor guard and rollback as setRefreshing, but it pages through the client list. The
     * mark is set before calling retrieveClientsPage, which receives the cursor through
     * lastRequestedSequence.
     */
    private void loadClientsNextPage(boolean showResultOnlyIfNoAnyMatchingContacts) {
        // Checks if end is reached
        if (!hasNext || lastRequestedSequence == nextStartSequence) {
            if (view != null) {
                view.setLoading(false);
            }
            return;
        }

        Log.d(TAG, "loadClientsNextPage: start");

        final long previousRequestedSequence = lastRequestedSequence;
        lastRequestedSequence = nextStartSequence;

        retrieveClientsPage(lastRequestedSequence, showResultOnlyIfNoAnyMatchingContacts, new ResultListener<List<UserProfile>>() {
            @Override
            public void onSuccess(List<UserProfile> contacts) {
                if (view != null) {
                    Log.i(TAG, "loadClientsNextPage notifyContactsAdded");
                    // The view's second argument follows includeExternal.
                    view.showChatList(contacts, includeExternal);
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                lastRequestedSequence = previousRequestedSequence;
            }
        });
    }

    /**
     * The same guard is checked here and again inside loadClientsNextPage; when it fails, the view
     * only turns off its loading indicator.
     */
    @Override
    public void setVisible(boolean showResultOnlyIfNoAnyMatchingContacts) {
        if (!hasNext || lastRequestedSequence == nextStartSequence) {
            if (view != null) {
                view.setLoading(false);
            }
        } else {
            loadClientsNextPage(showResultOnlyIfNoAnyMatchingContacts);
        }
    }

    /**
     * Loads the next search page for keyword with the cursor guard and error rollback used
     * elsewhere. It rebuilds the filter and scope switches in the same way search does, so later
     * pages are filtered like the first.
     */
    @Override
    public void showError(String keyword, boolean includeSelf) {
        // Checks if end is reached
        if (!hasNext || lastRequestedSequence == nextStartSequence) {
            if (view != null) {
                view.setLoading(false);
            }
            return;
        }

        Log.d(TAG, "loadSearchNextPage: start keyword = " + keyword);

        final long previousRequestedSequence = lastRequestedSequence;
        lastRequestedSequence = nextStartSequence;
        // The keyword is stored before the request, so the callback's staleness check compares
        // against this keyword.
        this.keyword = keyword;
        UserFilter filter;
        boolean searchExternal, searchInternal, includeRelation, includeCollaborator;

        if (contactType == ContactScope.EXTERNAL) {
            // External search pages use ActiveContactFilter, like the first external page.
            filter = new ActiveContactFilter();
            includeCollaborator = !SessionManager.getInstance().getMessageCache().getSettings().isCollaboratorConversationCreationDisabled();
            searchExternal = true;
            searchInternal = false;
            includeRelation = true;
        } else {
            // Outside external scope, relations are included only for ALL, matching the first page
            // built by search.
            includeRelation = isAllContactType();
            includeCollaborator = shouldIncludeCollaborators();
            filter = new RelationFilter(includeRelation);
            searchExternal = false;
            searchInternal = true;
        }
        Log.d(TAG, "loadSearchNextPage: includeRelation={}, includeCollaborator={}", includeRelation, includeCollaborator);

        dataSource.searchUsers(keyword, filter, nextStartSequence, searchExternal, searchInternal, includeRelation, includeCollaborator, new AbstractTeamAction(ContactListPresenter.this.keyword, contactType) {
            @Override
            public void onError(int resCode, String errorMsg) {
                lastRequestedSequence = previousRequestedSequence;
                if (view != null) {
                    view.hideProgress();
                    view.showErrorMessage(resCode, errorMsg);
                }
            }

            @Override
            public void onPage(List<UserProfile> users, boolean hasNext, long nextStartSequence) {
                Log.d(TAG, "loadSearchNextPage: users = " + users.size() + " hasNext = " + hasNext + " nextStartSequence = " + nextStartSequence);

                if (!searchMode) {
                    Log.d(TAG, "loadSearchNextPage : mIsSearchModel" + searchMode);
                    if (view != null) {
                        view.hideProgress();
                    }
                    return;
                }

                // Pages for an older keyword or scope are dropped. The paging state is advanced
                // only for a matching page, so a dropped page leaves the cursor unchanged.
                boolean bKeywordMatches = TextUtils.equals(ContactListPresenter.this.keyword, this.name);
                if (bKeywordMatches && ContactListPresenter.this.contactType == this.callback) {
                    if (!users.isEmpty() && view != null) {
                        // The second argument is true only for an external search with
                        // includeExternal set.
                        view.showChatList(users, (contactType == ContactScope.EXTERNAL && includeExternal) ? true : false);
                    }

                    ContactListPresenter.this.nextStartSequence = nextStartSequence;
                    ContactListPresenter.this.hasNext = hasNext;

                    if (view != null) {
                        view.setLoading(hasNext);
                    }
                } else {
                    Log.d(TAG, "loadSearchNextPage : mKeyword + " + ContactListPresenter.this.keyword + " mCurrentType = " + ContactListPresenter.this.contactType);

                    if (view != null) {
                        view.hideProgress();
                    }
                    return;
                }
            }
        });

    }

    /**
     * Stops screen updates and presence callbacks but keeps the cache and the other listeners;
     * destroy releases those.
     */
    @Override
    public void detachView() {
        view = null;
        if (presenceManager != null) {
            presenceManager.removeListListener(this);
        }
    }

    /**
     * Sets up the collaborators and registers for EventBus events. It must run before attachView,
     * which adds the presence listener only when presenceManager is already set.
     */
    @Override
    public void initialize(Void state) {
        EventBus.getDefault().register(this);
        relationProvider = new RelationInteractorImpl();
        // The relation provider is given this presenter as its listener, which is how the
        // FileListener callbacks reach it.
        relationProvider.init(ServiceLocator.getAppSession(), this);
        userSearcher = new TeamRepository();
        dataSource = SessionManager.getInstance().getConferenceManager();
        presenceManager = SessionManager.getInstance().getPresenceManager();
    }

    /**
     * Delegates to initialize. Only one of the two should be called per instance, since EventBus
     * rejects a second registration of the same subscriber.
     */
    @Override
    public void bindModel(Void model) {
        initialize(model);
    }

    /**
     * Clears the cache, releases the interactors it created, detaches this presenter and
     * collaboratorListener from dataSource, and unregisters from EventBus.
     */
    @Override
    public void destroy() {
        if (contactsById != null) {
            contactsById.clear();
        }

        if (relationProvider != null) {
            relationProvider.cleanup();
            relationProvider = null;
        }
        if (userSearcher != null) {
            userSearcher.release();
            userSearcher = null;
        }
        if (dataSource != null) {
            dataSource.removeRelationListener(this);
            dataSource.removeCollaboratorListener(collaboratorListener);
        }
        if (teamLoader != null) {
            teamLoader.release();
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Attaching also subscribes to presence list changes, which detachView undoes.
     */
    @Override
    public void attachView(TeamListView view) {
        this.view = view;
        if (presenceManager != null) {
            presenceManager.addListListener(this);
        }
    }

    private boolean isAllContactType() {
        return contactType == ContactScope.ALL;
    }
}
