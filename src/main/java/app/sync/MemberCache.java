/*
 * Keeps an insertion-ordered, in-memory map of group members that is loaded page by page through
 * the server's SEARCH_ORG_MEMBER request. The same request also serves uncached keyword, client
 * and id lookups. Construction starts the first load at once if the session manager is connected;
 * otherwise it registers a listener that starts the load when the connection comes online and the
 * map is still empty. retrieve2 is the only method that writes the map, and getCached reads it
 * back with the paging position the last retrieve left. release unregisters the listener and
 * empties the state.
 */
package app.sync;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import app.model.BizGroupMember;
import app.model.UserProfile;

import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;

import app.sdk.BinderSdkApi;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;

import app.util6.CollectionUtils;

final class MemberCache {
    private final static String TAG = "p";

    private final BinderSdkApi client;
    private final RelationCache session;
    private final CacheState state = new CacheState();
    private final SessionManager manager;
    /**
     * Loads only when going online with an empty map, so a reconnect after data has arrived does
     * not reload it. The listener stays registered until release, so each later reconnect that
     * still finds the map empty tries the first load again.
     */
    private final SessionManager.ConnectionListener listener = new SessionManager.ConnectionListener() {
        @Override
        public void onConnectionChanged(boolean online) {
            if (online && state.users.isEmpty()) {
                retrieve2(null, 0, true, true, null);
            }
        }
    };

    /**
     * nextSequence is null when no further page follows, and totalCount is the number of entries
     * in this one response.
     */
    private interface SearchCallback {
        void onSuccess(List<UserProfile> users, Long nextSequence, int totalCount);

        void onFailure(int code, String description);
    }

    /**
     * retrieve2 writes this state and getCached reads it. hasMore starts true so an unloaded cache
     * still reports more to fetch, and nextSequence 0 means paging restarts from the beginning.
     */
    private final class CacheState {
        /**
         * Keys come from userKey, and entries keep the order in which the server returned them.
         */
        final LinkedHashMap<String, UserProfile> users = new LinkedHashMap<>(); // key=user id/email
        long nextSequence = 0;
        boolean hasMore = true;
        /**
         * This is a running sum of page sizes added by retrieve2. A first-page load resets it to 0
         * before adding that response's count.
         */
        int totalCount = 0;

        void reset() {
            users.clear();
            nextSequence = 0;
            hasMore = true;
            totalCount = 0;
        }
    }

    /**
     * May send a network request right away when a connection already exists.
     */
    MemberCache(BinderSdkApi client, RelationCache session) {
        this.client = client;
        this.session = session;
        this.manager = SessionManager.getInstance();
        if (manager.isConnected()) {
            retrieve2(null, 0, true, true, null);
        } else {
            manager.addConnectionListener(listener);
        }
    }

    /**
     * Once this runs, nothing triggers an automatic load. getCached then returns an empty list
     * with hasMore true and nextSequence 0.
     */
    void release() {
        manager.removeConnectionListener(listener);
        state.reset();
    }

    /**
     * Falls back in order from user id to email to unique id, and TextUtils.isEmpty treats null
     * and "" alike. For example, a user with an empty id and the email a@b is keyed as a@b.
     */
    private static String userKey(UserProfile user) {
        String userId = user.getUserId();
        if (!TextUtils.isEmpty(userId)) {
            return userId;
        }

        String email = user.getEmail();
        if (!TextUtils.isEmpty(email)) {
            return email;
        }

        return user.getUniqueId();
    }

    /**
     * forClient takes precedence over external: if both are true, only filter_client is sent.
     * Every response, successful or not, arrives in the listener's onError, and resp.isSuccess
     * tells the two apart.
     */
    private void requestMembers(String keyword, long startSequence, int pageSize, boolean forClient,
                                boolean external, boolean includeRelationUser, boolean includeSuggestedUser,
                                final SearchCallback callback) {
        // The group id is read on each call, so members are tagged with whatever group is current
        // when the request is sent.
        String groupId = MyProfileInteractorImpl.getInstance().getTitle();
        ApiRequest request = new ApiRequest("SEARCH_ORG_MEMBER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(groupId);
        request.putData("keyword", keyword);
        request.putData("start", startSequence);
        request.putData("limit", pageSize);
        if (forClient) {
            request.putData("filter_client", Boolean.TRUE);
        } else if (external) {
            request.putData("filter_internal", Boolean.TRUE);
        }
        request.putData("include_relation_user", includeRelationUser);
        request.putData("include_suggested_user", includeSuggestedUser);

        Log.d(TAG, "searchGroupMembers: req={}", request);
        final long startTime = System.currentTimeMillis();
        client.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(final JsonResponse resp, String error) {
                Log.d(TAG, "request takes {}ms", System.currentTimeMillis() - startTime);

                if (!resp.isSuccess()) {
                    Log.i(TAG, "searchGroupMembers failed: code={}, msg={}",
                            resp.getErrorCode(), resp.getErrorDescription());
                    callback.onFailure(resp.getErrorCode(), resp.getErrorDescription());
                    return;
                }

                JsonData response = resp.getData();
                // A missing data object and an empty group_users list are both reported as success
                // with a null next sequence, so callers see the end of paging rather than an
                // error.
                if (response == null) {
                    Log.i(TAG, "searchGroupMembers successfully but data absent", resp);
                    callback.onSuccess(Collections.<UserProfile>emptyList(), null, 0);
                    return;
                }

                List<JsonData> users = response.getObjectList("group_users");
                if (CollectionUtils.isEmpty(users)) {
                    Log.i(TAG, "searchGroupMembers successfully: empty data", resp);
                    callback.onSuccess(Collections.<UserProfile>emptyList(), null, 0);
                    return;
                }

                // This is the size of this response only, and it is what callers receive as
                // totalCount.
                final int userCount = users.size();
                Long nextSeq = null;
                List<UserProfile> members = new ArrayList<>(users.size());
                for (int i = 0; i < users.size(); i++) {
                    JsonData user = users.get(i);
                    String userId = user.getString("id");
                    BizGroupMember member = new BizGroupMember(groupId, userId);
                    members.add(member);
                    // the last member of a full page marks where the next page starts
                    if (i + 1 == pageSize) {
                        nextSeq = member.getSequence();
                    }
                }
                callback.onSuccess(members, nextSeq, userCount);
            }
        });
    }

    /**
     * A startSequence of 0 or less reloads from the start and replaces the map. A positive value
     * fetches the next page and appends it to the existing map.
     */
    void retrieve2(final ContactManager.UserFilter filter, final long startSequence, boolean includeRelationUser,
                   boolean includeSuggestedUser,
                   final ContactManager.ResultCallback callback) {
        final boolean first = startSequence <= 0;
        final int pageSize;
        if (first) {
            if (state.users.isEmpty()) {
                pageSize = 1000;
                Log.d(TAG, "retrieve pages for cache at first time...");
            } else {
                // A refresh asks for everything counted so far in one page. For example,
                // totalCount 1500 gives pageSize 1501, and totalCount 200 gives 1000.
                pageSize = Math.max(state.totalCount + 1, 1000);
                Log.d(TAG, "refresh existing pages...");
            }
        } else {
            pageSize = 100;
            Log.d(TAG, "retrieve next page...");
        }
        // Always sends an empty keyword and the external filter, never the client filter.
        requestMembers("", startSequence, pageSize, false, true, includeRelationUser, includeSuggestedUser, new SearchCallback() {
            @Override
            public void onSuccess(List<UserProfile> users, Long nextSequence, int totalCount) {
                List<UserProfile> filteredUsers = new ArrayList<>(users.size());
                // A first load builds a fresh map, so members the server no longer returns drop
                // out. A next-page load writes straight into state.users.
                LinkedHashMap<String, UserProfile> targetMap = first ? new LinkedHashMap<String, UserProfile>(users.size()) : state.users;
                for (UserProfile user : users) {
                    String userId = userKey(user);
                    // Removing the entry and putting it back reuses the cached object for a known
                    // key, so callers keep the same instances. When targetMap is state.users, this
                    // also moves the entry to the end of the insertion order.
                    UserProfile oldUser = state.users.remove(userId);
                    if (oldUser == null) {
                        oldUser = user;
                    }
                    // If a key repeats within one response, a first load keeps the later object
                    // and a next-page load keeps the earlier one. Only the log records the repeat.
                    UserProfile old = targetMap.put(userId, oldUser);
                    if (old != null) {
                        Log.d(TAG, "duplicated user(key={}, old={}, new={})", userId, old, oldUser);
                    }
                    // The filter tests the freshly built user, but the list receives the cached
                    // instance kept in the map.
                    if (filter == null || filter.accept(user)) {
                        filteredUsers.add(oldUser);
                    }
                }
                if (first) {
                    // reset must come before putAll, or the copy would be cleared along with the
                    // counters. It also zeroes totalCount, so after a first load the sum below
                    // equals only this response's count.
                    state.reset();
                    state.users.putAll(targetMap);
                }

                state.hasMore = (nextSequence != null);
                state.nextSequence = (nextSequence == null) ? 0 : nextSequence;
                // For example, a first load of 1000 followed by a next page of 40 leaves
                // totalCount at 1040, so the next refresh uses pageSize 1041.
                state.totalCount += totalCount;
                Log.d(TAG, "retrieve(startSequence={}, pageSize={}) success, nextSequence={}, count={}, rawCount={}, totalCount={}",
                        startSequence, pageSize, nextSequence, filteredUsers.size(), users.size(), totalCount);
                if (callback != null) {
                    // Reports the state's own hasMore and nextSequence, so getCached later returns
                    // the same paging position.
                    callback.onPage(filteredUsers, state.hasMore, state.nextSequence);
                }
            }

            @Override
            public void onFailure(int code, String description) {
                Log.d(TAG, "retrieve(startSequence={}, pageSize={}) failure, code={}, msg={}", startSequence, pageSize, code, description);
                if (callback != null) {
                    callback.onError(code, description);
                }
            }
        });
    }

    /**
     * Requests client-filtered members and passes every page through unfiltered, without reading
     * or writing the cache state.
     */
    void retrieveAll(final long startSequence, boolean includeRelationUser, boolean includeSuggestedUser,
                     final ContactManager.ResultCallback callback) {
        final boolean first = startSequence <= 0;
        final int pageSize;
        if (first) {
            pageSize = 1000;
        } else {
            pageSize = 100;
            Log.d(TAG, "retrieve next page...");
        }
        requestMembers("", startSequence, pageSize, true, false, includeRelationUser, includeSuggestedUser, new SearchCallback() {
            @Override
            public void onSuccess(List<UserProfile> users, Long nextSequence, int totalCount) {
                Log.d(TAG, "retrieveAllClients(startSequence={}, pageSize={}) success, nextSequence={}, count={}, rawCount={}, totalCount={}",
                        startSequence, pageSize, nextSequence, users.size(), users.size(), totalCount);
                if (callback != null) {
                    callback.onPage(users, (nextSequence != null), (nextSequence == null) ? 0 : nextSequence);
                }
            }

            @Override
            public void onFailure(int code, String description) {
                Log.d(TAG, "retrieve(startSequence={}, pageSize={}) failure, code={}, msg={}", startSequence, pageSize, code, description);
                if (callback != null) {
                    callback.onError(code, description);
                }
            }
        });
    }

    /**
     * Answers synchronously from memory without any request, so callback must not be null. A null
     * filter returns every cached member in map order.
     */
    void getCached(ContactManager.UserFilter filter, final ContactManager.ResultCallback callback) {
        Collection<UserProfile> users = state.users.values();
        List<UserProfile> filteredUsers = new ArrayList<>(users.size());
        if (filter == null) {
            filteredUsers.addAll(users);
        } else {
            for (UserProfile user : users) {
                if (filter.accept(user)) {
                    filteredUsers.add(user);
                }
            }
        }
        callback.onPage(filteredUsers, state.hasMore, state.nextSequence);
    }

    /**
     * Uncached keyword search with a fixed page size of 100, and callback must not be null. The
     * filter runs on the client after the server response, so a page can hold fewer entries than
     * the server sent while hasMore still follows the server's paging.
     */
    void search2(final String keyword, final ContactManager.UserFilter filter, final long startSequence,
                 boolean forClient,
                 boolean external, boolean includeRelationUser, boolean includeSuggestedUser,
                 final ContactManager.ResultCallback callback) {
        final int pageSize = 100;
        Log.d(TAG, "search(keyword={}, startSequence={}, pageSize={})...", keyword, startSequence, pageSize);
        requestMembers(keyword, startSequence, pageSize, forClient, external, includeRelationUser, includeSuggestedUser,
                new SearchCallback() {
            @Override
            public void onSuccess(List<UserProfile> users, Long nextSequence, int totalCount) {
                Log.d(TAG, "search(keyword={}, startSequence={}, pageSize={}) success, count={}, nextSequence={}, totalCount={}",
                        keyword, startSequence, pageSize, users.size(), nextSequence, totalCount);
                if (filter != null) {
                    List<UserProfile> filteredUsers = new ArrayList<>(users.size());
                    for (UserProfile user : users) {
                        if (filter.accept(user)) {
                            filteredUsers.add(user);
                        }
                    }
                    users = filteredUsers;
                }
                callback.onPage(users, (nextSequence != null), nextSequence == null ? 0 : nextSequence);
            }

            @Override
            public void onFailure(int code, String description) {
                Log.d(TAG, "search(keyword={}, startSequence={}, pageSize={}) failure, code={}, msg={}", keyword, startSequence, pageSize, code, description);
                callback.onError(code, description);
            }
        });
    }

    /**
     * A null callback returns without sending anything, and an empty or null id list is answered
     * at once with an empty result. The request carries no paging or filter parameters, and each
     * returned entry becomes one member of the current group.
     */
    void searchByIds(List<String> userIds, final ResultListener<List<BizGroupMember>> callback) {
        if (callback == null) {
            return;
        }
        if (CollectionUtils.isEmpty(userIds)) {
            callback.onSuccess(Collections.<BizGroupMember>emptyList());
            return;
        }
        String groupId = MyProfileInteractorImpl.getInstance().getTitle();
        ApiRequest request = new ApiRequest("SEARCH_ORG_MEMBER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(groupId);
        request.putData("user_ids", userIds);

        Log.d(TAG, "search: req={}", request);
        client.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(final JsonResponse resp, String error) {
                Log.i(TAG, "search: resp={}", resp);
                if (!resp.isSuccess()) {
                    // Failure goes through onError2 with the server's code and description.
                    callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
                    return;
                }

                JsonData response = resp.getData();
                if (response == null) {
                    Log.i(TAG, "searchGroupMembers successfully but data absent", resp);
                    callback.onSuccess(Collections.<BizGroupMember>emptyList());
                    return;
                }
                List<JsonData> users = response.getObjectList("group_users");
                if (CollectionUtils.isEmpty(users)) {
                    Log.i(TAG, "searchGroupMembers successfully: empty data", resp);
                    callback.onSuccess(Collections.<BizGroupMember>emptyList());
                    return;
                }

                List<BizGroupMember> members = new ArrayList<>(users.size());
                for (JsonData user : users) {
                    String userId = user.getString("id");
                    BizGroupMember member = new BizGroupMember(groupId, userId);
                    members.add(member);
                }
                callback.onSuccess(members);
            }
        });
    }
}
