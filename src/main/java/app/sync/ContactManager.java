/*
 * Collects contacts and chats from several caches built on one SDK client, and answers lookups,
 * keyword searches and paged loads over them. RelationCache holds user relations,
 * CollaboratorCache holds chats and draws on both RelationCache and ContactListCache, and
 * MemberCache serves paged and remote queries. loadUsers and searchUsers check a flag in the
 * profile config. When it is set, they build the answer in place from relationCache and
 * collaboratorCache and deliver it in one onPage call with hasMore false and cursor 0. When it is
 * not set, they hand the whole request to MemberCache. release() tears the caches and the teams
 * subscription down.
 */
package app.sync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import app.sdk.BinderSdkApi;

import app.util6.CollectionUtils;

import app.model.BizGroupMember;
import app.model.GenericObject;
import app.model.Group;
import app.model.UserProfile;
import app.model.UserRelation;

import util.StringUtils;

import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import app.meet3.TeamsInteractor;
import app.meet3.UserTeamsInteractor;

/**
 * The model object to make contact and chat related operations.
 * <p>
 * 1. {@link ContactManager#getUsers} and {@link #getChats()}
 * </p>
 * <p>
 * 2. {@link ContactManager#getUserById} and {@link #getChatById}
 * </p>
 * <p>
 * 3. {@link ContactManager#fetchUserById(String, ResultListener)} and {@link #fetchUsersByIds(List, ResultListener)}
 * </p>
 * <p>
 * 4. {@link ContactManager#searchContacts(UserFilter, long, boolean, boolean, ResultCallback)}
 * </p>
 * <p>
 * 5. {@link ContactManager#loadUsers(long, boolean, boolean, ResultCallback)}
 * </p>
 * <p>
 * 6. {@link ContactManager#searchByFilter(UserFilter, ResultCallback)}
 * </p>
 * <p>
 * 7. {@link ContactManager#searchUsers(String, UserFilter, long, boolean, boolean, boolean, boolean, ResultCallback)}
 * </p>
 * <p>
 * 8. {@link ContactManager#findChatsMatching(String)}
 * </p>
 * <p>
 * 9. {@link ContactManager#findUsersMatching(String)}
 * </p>
 */
public final class ContactManager {
    private final RelationCache relationCache;
    private final ContactListCache contactListCache;
    private final CollaboratorCache collaboratorCache;
    private final UserRelationManager userRelationManager;
    private final MemberCache memberCache;
    private final TeamsInteractor teamsInteractor = new UserTeamsInteractor();

    /**
     * relationCache and contactListCache are created first because the three caches built after
     * them take them as constructor arguments.
     */
    ContactManager(BinderSdkApi client, UnreadBinderIndex contactListFlow) {
        relationCache = new RelationCache(client);
        contactListCache = new ContactListCache(client);
        collaboratorCache = new CollaboratorCache(relationCache, contactListCache);
        userRelationManager = new UserRelationManager(contactListFlow, relationCache);
        memberCache = new MemberCache(client, relationCache);
        // The teams subscription's results and errors are ignored here. Its only effect in this
        // class is that release() later calls teamsInteractor.release().
        teamsInteractor.subscribeMyTeams(new ResultListener<Collection<Group>>() {
            @Override
            public void onSuccess(Collection<Group> result) {

            }

            @Override
            public void onError2(int errorCode, String message) {

            }
        });
    }

    /**
     * Tests nine profile fields in a fixed order with StringUtils.contains and stops at the first
     * hit. For example, keyword "555" matches a user whose work phone holds it even if no name or
     * email does. The shown code does not decide matching rules such as case; StringUtils.contains
     * does.
     */
    private static boolean matchesUser(String keyword, UserProfile user) {
        if (StringUtils.contains(user.getFirstName(), keyword)) {
            return true;
        }
        if (StringUtils.contains(user.getLastName(), keyword)) {
            return true;
        }
        if (StringUtils.contains(user.getFullName(), keyword)) {
            return true;
        }
        if (StringUtils.contains(user.getDisplayId(), keyword)) {
            return true;
        }
        if (StringUtils.contains(user.getEmail(), keyword)) {
            return true;
        }
        if (StringUtils.contains(user.getTitle(), keyword)) {
            return true;
        }
        if (StringUtils.contains(user.getPhoneNumber(), keyword)) {
            return true;
        }
        if (StringUtils.contains(user.getExtensionPhoneNumber(), keyword)) {
            return true;
        }
        if (StringUtils.contains(user.getWorkPhoneNumber(), keyword)) {
            return true;
        }
        return false;
    }

    /**
     * Package-private teardown: member cache, relation subscriber, collaborator cache, relation
     * cache entries, then the teams subscription.
     */
    void release() {
        memberCache.release();

        userRelationManager.reset();

        collaboratorCache.stop();

        relationCache.clearCache();

        teamsInteractor.release();
    }

    /**
     * Loads the users and, optionally, the chats.
     *
     * @param timeout          the time-out value of the operation.
     * @param useCacheFirst    whether to call back with the cache first.
     * @param includeMembers   whether to include chat list.
     * @param resultCallback the result callback
     */
    public void loadUsers(long timeout, boolean useCacheFirst, boolean includeMembers,
                          final ResultCallback resultCallback) {
        // answer from the local caches instead of the member cache
        if (MyProfileInteractorImpl.getInstance().getConfig().isVoiceMessageEnabled()) {
            // getUsers() already returns a fresh copy, and results is another new list, so
            // appending chats never touches a cache's list. Contacts come first in the page and
            // chats follow.
            List<UserRelation> users = getUsers();
            List<UserProfile> results = new ArrayList<UserProfile>(users);
            if (includeMembers) {
                results.addAll(getChats());
            }
            // With a null callback the local result is built and then discarded.
            if (resultCallback != null) {
                resultCallback.onPage(results, false, 0);
            }
        } else {
            memberCache.retrieveAll(timeout, useCacheFirst, includeMembers, resultCallback);
        }
    }

    /**
     * Search a user or a chat matching the keywords.
     */
    public void searchUsers(final String keyword, final UserFilter filter, long timeout,
                            boolean useCacheFirst, boolean includeDomainUsers, boolean includeMyProfile,
                            boolean includeMembers, final ResultCallback resultCallback) {
        // search in the local caches instead of the member cache
        if (MyProfileInteractorImpl.getInstance().getConfig().isVoiceMessageEnabled()) {
            // On this local path timeout, useCacheFirst, includeDomainUsers and includeMyProfile
            // have no effect; they reach only memberCache.search2.
            List<UserRelation> contacts = findUsersMatching(keyword);
            List<UserProfile> results = new ArrayList<UserProfile>(contacts);
            if (includeMembers) {
                results.addAll(findChatsMatching(keyword));
            }
            // The filter runs after contacts and chats are merged, so it applies to both. A null
            // filter keeps every match.
            if (filter != null) {
                List<UserProfile> origins = results;
                results = new ArrayList<UserProfile>(origins.size());
                for (UserProfile profile : origins) {
                    if (filter.accept(profile)) {
                        results.add(profile);
                    }
                }
            }
            if (resultCallback != null) {
                resultCallback.onPage(results, false, 0);
            }
        } else {
            memberCache.search2(keyword, filter, timeout, useCacheFirst, includeDomainUsers,
                    includeMyProfile, includeMembers, resultCallback);
        }
    }

    /**
     * Scans the collaborator list and keeps entries whose profile fields contain the keyword, in
     * the same order. Each GenericObject is checked through matchesUser as a UserProfile.
     */
    public List<GenericObject> findChatsMatching(String keyword) {
        List<GenericObject> collaborators = collaboratorCache.getCollaborators();
        List<GenericObject> results = new ArrayList<GenericObject>(collaborators.size());
        for (GenericObject member : collaborators) {
            if (matchesUser(keyword, member)) {
                results.add(member);
            }
        }
        return results;
    }

    /**
     * Same scan over getUsers(), a copy of the relation cache, so the cache can change during the
     * loop without affecting it.
     */
    public List<UserRelation> findUsersMatching(String keyword) {
        List<UserRelation> contacts = getUsers();
        List<UserRelation> results = new ArrayList<UserRelation>(contacts.size());
        for (UserRelation contact : contacts) {
            if (matchesUser(keyword, contact)) {
                results.add(contact);
            }
        }
        return results;
    }

    /**
     * Chat lookups read collaboratorCache.
     */
    public GenericObject getChatById(String userId) {
        return collaboratorCache.findCollaborator(userId);
    }

    /**
     * Reads contactListCache, while getUsers and getContactById read relationCache. The same id
     * may resolve differently in the two caches.
     */
    public GenericObject getUserById(String userId) {
        return contactListCache.findByKey(userId);
    }

    public UserRelation getContactById(String userId) {
        return relationCache.getRelation(userId);
    }

    UserRelationManager getSubscriber() {
        return userRelationManager;
    }

    /**
     * A profile counts as a member when collaboratorCache reports a relation for it.
     */
    public boolean isMember(UserProfile contact) {
        return collaboratorCache.hasRelation(contact);
    }

    /**
     * Gets my contact list.
     *
     * @param timeout          the time out of the operation.
     * @param useCacheFirst    whether to callback with the cache first.
     * @param includeDomain    whether to include domain users.
     * @param resultCallback the paged result callback.
     */
    public void searchContacts(UserFilter filter, long timeout, boolean useCacheFirst,
                               boolean includeDomain, ResultCallback resultCallback) {
        // Unlike loadUsers and searchUsers, this ignores the profile config flag and always goes
        // to MemberCache.
        memberCache.retrieve2(filter, timeout, useCacheFirst, includeDomain, resultCallback);
    }

    public void searchByFilter(UserFilter filter, ResultCallback resultCallback) {
        // Answers from MemberCache's cached data with no timeout argument.
        memberCache.getCached(filter, resultCallback);
    }

    public List<UserRelation> getUsers() {
        return new ArrayList<UserRelation>(relationCache.getAllItems());
    }

    public List<GenericObject> getChats() {
        List<GenericObject> collaborators = collaboratorCache.getCollaborators();
        return new ArrayList<GenericObject>(collaborators);
    }

    /**
     * Wraps the single id in a one-element list. An empty result is reported as onSuccess(null),
     * otherwise the first member is reported. listener is dereferenced without a null check, so it
     * must not be null.
     */
    public void fetchUserById(final String userId, final ResultListener<BizGroupMember> listener) {
        fetchUsersByIds(Collections.singletonList(userId), new ResultListener<List<BizGroupMember>>() {
            @Override
            public void onSuccess(List<BizGroupMember> result) {
                if (CollectionUtils.isEmpty(result)) {
                    listener.onSuccess(null);
                } else {
                    listener.onSuccess(result.get(0));
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                listener.onError2(errorCode, message);
            }
        });
    }

    public void fetchUsersByIds(List<String> userIds, final ResultListener<List<BizGroupMember>> listener) {
        memberCache.searchByIds(userIds, listener);
    }

    /**
     * User observers register on relationCache and chat observers on collaboratorCache, so each
     * kind of change reaches only its own observers.
     */
    public void addUserObserver(PagedChangeListener<UserRelation> users) {
        relationCache.addListener(users);
    }

    public void addChatObserver(PagedChangeListener<GenericObject> chats) {
        collaboratorCache.addListener(chats);
    }

    public void removeUserObserver(PagedChangeListener<UserRelation> users) {
        relationCache.removeListener(users);
    }

    /**
     * Alias for removeUserObserver.
     */
    public void removeRelationListener(PagedChangeListener<UserRelation> users) {
        removeUserObserver(users);
    }

    public void removeCollaboratorListener(PagedChangeListener<GenericObject> chats) {
        collaboratorCache.removeListener(chats);
    }

    /**
     * Page callback: hasMore and cursor describe paging. Both local paths in this class pass false
     * and 0.
     */
    public interface ResultCallback {
        void onPage(List<UserProfile> users, boolean hasMore, long cursor);

        void onError(int errorCode, String message);
    }

    /**
     * Returning true keeps the profile in searchUsers' local results.
     */
    public interface UserFilter {
        boolean accept(UserProfile user);
    }
}
