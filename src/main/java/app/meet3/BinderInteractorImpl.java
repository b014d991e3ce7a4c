/*
 * Manages the signed-in user's binders by sending typed ApiRequests through the SDK and answering
 * ResultListeners with what the response data holds. Each request gets a fresh random request id
 * and an object id: the user id for calls on the user's own entries, and the board id for calls on
 * a board. Entries are read through item(), which reuses a cached UserBinder when one exists. The
 * cache is filled and changed only by read(), which is fed by the subscription started in
 * subscribe() and by pushed changes, and clearCache() ends that subscription. Most public methods
 * delegate to one of a few helpers: queryMeet, create, updateItem or retrieve.
 */
package app.meet3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.model.Board;
import app.model.GroupMembership;
import app.model.UserBinder;
import app.sdk.BinderSdkApi;
import query.BinderQuery;
import session.ServiceLocator;

/**
 * The signed-in user's binders: the user boards in the user's "user_boards" list. One
 * subscription to that list fills a cache shared by the list calls and the item listener.
 */
public class BinderInteractorImpl implements BoardApi {

    /**
     * Looked up once per instance; every request, subscription and current-user id lookup goes
     * through this one SDK object.
     */
    private final BinderSdkApi sdk = ServiceLocator.getBinderSdkApi();
    /**
     * Keyed by user-board id. A LinkedHashMap keeps first-insertion order, so cached() and the
     * auto-archive paging list entries in the order they first arrived. Putting an id that is
     * already present keeps its place.
     */
    private final Map<String, UserBinder> items = new LinkedHashMap<>();
    /**
     * Only one listener is held. While it is null, pushed changes still update the cache but
     * nobody is told.
     */
    private ItemListener listener;
    /**
     * Non-null exactly while a subscription is open; subscribe() uses it as its once-only guard
     * and clearCache() resets it.
     */
    private String listRequestId;

    /**
     * A new UUID per call, so no two requests built here share a request id unless a caller
     * overrides it, as subscribe() does.
     */
    private ApiRequest request(String type, String objectId) {
        ApiRequest req = new ApiRequest(type);
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(objectId);
        return req;
    }

    /** Answers cb with parser's reading of the response data (null without a parser or data). */
    private <T> void send(ApiRequest req, ResultListener<T> cb, Function<JsonData, T> parser) {
        sdk.sendRequest(req, (response, requestId) -> {
            // A null callback means the caller does not want the answer, so both success and error
            // are dropped.
            if (cb == null) {
                return;
            }
            if (response.isSuccess()) {
                JsonData data = response.getData();
                // The parser runs only on success with data present; callers that pass a null
                // parser, such as the Void updates, get onSuccess(null).
                cb.onSuccess(parser == null || data == null ? null : parser.apply(data));
            } else {
                cb.onError2(response.getErrorCode(), response.getErrorDescription());
            }
        });
    }

    /**
     * A cache miss builds a new UserBinder from the current user id and the given id without
     * adding it to the cache; only read() stores entries. Two misses on the same id give two
     * distinct objects.
     */
    private UserBinder item(String id) {
        UserBinder item = items.get(id);
        return item != null ? item : new UserBinder(sdk.getUserId(), id);
    }

    /** Changes a property of the user's own entry for the binder. */
    private void updateItem(UserBinder item, String key, Object value, ResultListener<Void> cb) {
        // The object is the user, because the user board is the user's own entry; the item id then
        // picks which entry changes.
        ApiRequest req = request("UPDATE_USERBOARD", sdk.getUserId());
        req.setItemId(item.getId());
        req.putData(key, value);
        send(req, cb, null);
    }

    /** Creates a binder owned by the user and answers its user board. */
    private void create(Map<String, Object> data, ResultListener<UserBinder> cb) {
        ApiRequest req = request("CREATE_BOARD", sdk.getUserId());
        // Null values are left out, so optional arguments are simply not sent. For example,
        // data("name", "A", "description", null) sends only name.
        for (Map.Entry<String, Object> e : data.entrySet()) {
            if (e.getValue() != null) {
                req.putData(e.getKey(), e.getValue());
            }
        }
        // The answer names the new user board under "user_board", and that id is resolved through
        // item() so that an entry already cached is reused.
        send(req, cb, d -> item(d.getString("user_board")));
    }

    /**
     * Arguments alternate key and value, as in data("name", "A", "type", "B") giving {name=A,
     * type=B} in that order. A key that is not a String throws ClassCastException, and an odd
     * count throws ArrayIndexOutOfBoundsException on the missing value. A repeated key keeps its
     * first position but takes the later value.
     */
    private static Map<String, Object> data(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** Looks a meeting up by its key; the device id stands for an anonymous user. */
    private void queryMeet(String meetKey, String deviceId, String password, boolean refresh, ResultListener<UserBinder> cb) {
        ApiRequest req = request("USER_QUERY_USERBOARD_BY_MEET_KEY", sdk.getUserId());
        req.putData("meet_key", meetKey);
        req.putData("device_id", deviceId);
        req.putData("password", password);
        // The refresh flag is sent as given; among the callers here, only createItemFromTemplate
        // can pass true.
        req.putData("force_refresh", refresh);
        send(req, cb, d -> item(d.getString("id")));
    }

    @Override
    public void queryMeet(String meetKey, ResultListener<UserBinder> callback) {
        // A signed-in lookup sends a null device id, a null password and no forced refresh.
        queryMeet(meetKey, null, null, false, callback);
    }

    /** The user board entries of a list answer or push with the given operation; the cache follows. */
    private List<UserBinder> read(JsonResponse response, String operation) {
        List<UserBinder> result = new ArrayList<>();
        // With no data or no "user_boards" list, the result is empty and the cache is left as it
        // was.
        List<JsonData> list = response.getData() == null ? null : response.getData().getObjectList("user_boards");
        for (JsonData d : list == null ? new ArrayList<JsonData>() : list) {
            // Entries with any other operation are skipped, so a push needs one call per operation
            // to be read in full.
            if (operation.equals(d.getString("operation"))) {
                String id = d.getString("id");
                // The entry is looked up before it is removed, so a DELETE answers the cached
                // object with its last known state, or a fresh one if the id was never cached.
                UserBinder item = item(id);
                if ("DELETE".equals(operation)) {
                    items.remove(id);
                } else {
                    items.put(id, item);
                }
                result.add(item);
            }
        }
        return result;
    }

    /**
     * The three passes change the cache in the order ADD, UPDATE, DELETE, so an id both added and
     * deleted in one push ends up removed. The listener is then called in that same order, and
     * only for lists that are not empty.
     */
    private void onPushed(JsonResponse response) {
        List<UserBinder> added = read(response, "ADD");
        List<UserBinder> updated = read(response, "UPDATE");
        List<UserBinder> removed = read(response, "DELETE");
        if (listener != null) {
            if (!added.isEmpty()) {
                listener.onItemsAdded(added);
            }
            if (!updated.isEmpty()) {
                listener.onItemsUpdated(updated);
            }
            if (!removed.isEmpty()) {
                listener.onItemsRemoved(removed);
            }
        }
    }

    /**
     * Selects entries by their archive flag, so false gives the binders not archived. The list is
     * new on each call, so callers can change it without touching the cache.
     */
    private List<UserBinder> cached(boolean archived) {
        List<UserBinder> result = new ArrayList<>();
        for (UserBinder item : items.values()) {
            if (item.isArchive() == archived) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Subscribes to the user's binders once; the first answer fills the cache and answers cb,
     * later changes go to the listener. Once subscribed, cb is answered from the cache.
     */
    private void subscribe(boolean archived, ResultListener<Collection<UserBinder>> cb) {
        // Once a subscription exists, the callback is answered at once from the cache. That answer
        // can be empty if the first list answer has not yet arrived.
        if (listRequestId != null) {
            if (cb != null) {
                cb.onSuccess(cached(archived));
            }
            return;
        }
        // The id is set before loading, so a list call made while waiting for the first answer
        // takes the cache path instead of subscribing a second time.
        listRequestId = UUID.randomUUID().toString();
        sdk.loadBinder(listRequestId, new BinderSdkApi.ProgressListener() {
            @Override
            public void onProgress(JsonResponse response, String message) {
                // Each successful answer adds its ADD entries and calls the first caller's
                // callback again, with the archived flag that caller passed.
                if (response.isSuccess()) {
                    read(response, "ADD");
                    if (cb != null) {
                        cb.onSuccess(cached(archived));
                    }
                } else if (cb != null) {
                    cb.onError2(response.getErrorCode(), response.getErrorDescription());
                }
            }

            @Override
            public void onError(JsonResponse response, String requestId) {
                onPushed(response);
            }
        });
        ApiRequest req = request("RETRIEVE_LIST", sdk.getUserId());
        req.setRequestId(listRequestId);
        req.setSubscribe(true);
        req.putData("property", "user_boards");
        sdk.cancelRequest(req);
    }

    /** One read of the user's binders, without subscribing. */
    private <T> void retrieve(ResultListener<T> cb, Function<List<JsonData>, T> parser) {
        // A single read, made without the subscription's request id; its entries are handed to the
        // parser and never written into the cache.
        ApiRequest req = request("RETRIEVE_LIST", sdk.getUserId());
        req.putData("property", "user_boards");
        // A missing list becomes an empty one, so parsers never see null. If the response has no
        // data at all, send() answers null without running the parser.
        send(req, cb, d -> parser.apply(d.getObjectList("user_boards") == null ? new ArrayList<>() : d.getObjectList("user_boards")));
    }

    @Override
    public void queryMeetAnonymous(String meetKey, String deviceId, String password, ResultListener<UserBinder> callback) {
        // An anonymous lookup identifies the caller by device id and sends the meeting password
        // with the request.
        queryMeet(meetKey, deviceId, password, false, callback);
    }

    @Override
    public void createFolder(String meetKey, String deviceId, String password, ResultListener<UserBinder> callback) {
        queryMeet(meetKey, deviceId, password, false, callback);
    }

    @Override
    public void createBoard(String meetKey, String deviceId, String password, ResultListener<UserBinder> callback) {
        queryMeet(meetKey, deviceId, password, false, callback);
    }

    /** Creates a workflow binder owned by the user. */
    @Override
    public void createWorkflow(String name, String description, ResultListener<UserBinder> callback) {
        // The type is fixed for workflows; a null description is dropped by create().
        create(data("type", "BOARD_TYPE_WORKFLOW", "name", name, "description", description), callback);
    }

    @Override
    public void createItemFromTemplate(String meetKey, String boardId, String deviceId, String password, boolean refresh, ResultListener<UserBinder> callback) {
        queryMeet(meetKey, deviceId, password, refresh, callback);
    }

    @Override
    public void createItem(String type, String name, long scheduledTime, boolean isMeetNow, boolean addMe, String timezoneId,
                           String eventId, Map<String, String> attrs, ResultListener<UserBinder> callback) {
        // Primitive arguments are boxed and so are always sent, while null strings such as a
        // missing event id are dropped by create().
        Map<String, Object> data = data("type", type, "name", name, "scheduled_start_time", scheduledTime,
                "is_meet_now", isMeetNow, "add_me", addMe, "timezone", timezoneId, "event_id", eventId);
        if (attrs != null) {
            // Attributes are merged after the fixed fields, so an attribute with the same key
            // replaces that field; for example, {"name": "X"} overrides name.
            data.putAll(attrs);
        }
        create(data, callback);
    }

    @Override
    public void createServiceRequest(String name, String description, String channelId, boolean isAcd, boolean isSr,
                                     String templateBinderId, String templateName, Map<String, String> roles,
                                     ResultListener<UserBinder> callback) {
        // The roles map goes as a single value under "roles". Any argument that is null, including
        // roles, is left out.
        create(data("name", name, "description", description, "routing_channel", channelId, "is_acd", isAcd,
                "is_sr", isSr, "template_board_id", templateBinderId, "template_name", templateName, "roles", roles), callback);
    }

    /** Opens the user's conversation with exactly the query's users, creating and inviting if none. */
    @Override
    public void openItem(BinderQuery query, boolean archived, ResultListener<UserBinder> cb) {
        // The first match in list order wins. Otherwise a blank binder is created and the query's
        // users are invited with access type 200. cb gets the new item only after the invite
        // succeeds, and an invite failure is reported as an error even though the binder already
        // exists.
        searchItems(query, new ResultListener<List<UserBinder>>() {
            @Override
            public void onSuccess(List<UserBinder> found) {
                if (!found.isEmpty()) {
                    cb.onSuccess(found.get(0));
                    return;
                }
                create(data(), new ResultListener<UserBinder>() {
                    @Override
                    public void onSuccess(UserBinder item) {
                        shareItem(item, query, 200, null, false, false, new ResultListener<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                cb.onSuccess(item);
                            }

                            @Override
                            public void onError2(int code, String message) {
                                cb.onError2(code, message);
                            }
                        });
                    }

                    @Override
                    public void onError2(int code, String message) {
                        cb.onError2(code, message);
                    }
                });
            }

            @Override
            public void onError2(int code, String message) {
                cb.onError2(code, message);
            }
        });
    }

    @Override
    public void listItems(boolean force, ResultListener<Collection<UserBinder>> callback) {
        // Passing false selects the binders not archived from the subscription cache.
        subscribe(false, callback);
    }

    @Override
    public void listArchivedItems(boolean force, ResultListener<Collection<UserBinder>> callback) {
        // Passing true selects the archived binders from the same subscription cache.
        subscribe(true, callback);
    }

    /** The binders of the user's boards. */
    @Override
    public void listMembers(String itemToken, String email, boolean force, boolean exclusive, boolean fetchAll, ResultListener<List<Board>> callback) {
        // Builds one Board per list entry, from that entry's "board_id" only, keeping list order.
        retrieve(callback, list -> {
            List<Board> boards = new ArrayList<>();
            for (JsonData d : list) {
                boards.add(new Board(d.getString("board_id")));
            }
            return boards;
        });
    }

    /** Creates a binder with the given name. */
    @Override
    public void getItemById(String name, ResultListener<UserBinder> callback) {
        create(data("name", name), callback);
    }

    /** The user's board of the binder with the given id. */
    @Override
    public void getItemByToken(String boardId, ResultListener<UserBinder> callback) {
        // The lookup is made on the user's side, and the answer's "id" is resolved through item(),
        // so a cached entry is reused when present.
        ApiRequest req = request("USER_QUERY_USERBOARD_BY_BOARD_ID", sdk.getUserId());
        req.putData("id", boardId);
        send(req, callback, d -> item(d.getString("id")));
    }

    @Override
    public void fetchItem(String boardId, ResultListener<UserBinder> callback) {
        getItemByToken(boardId, callback);
    }

    /** Creates a binder with the given name and description. */
    @Override
    public void getItemByName(String name, String description, ResultListener<UserBinder> callback) {
        create(data("name", name, "description", description), callback);
    }

    @Override
    public void getDefaultItem(ResultListener<UserBinder> callback) {
        getCurrentItem(callback);
    }

    /** Creates a blank binder. */
    @Override
    public void getCurrentItem(ResultListener<UserBinder> callback) {
        create(data(), callback);
    }

    /** The user's binders whose other members are exactly the query's users. */
    @Override
    public void searchItems(BinderQuery query, ResultListener<List<UserBinder>> callback) {
        // A binder matches when the set of its members' user ids, leaving out null ids and the
        // current user, equals the set of query ids. Order and duplicates do not matter: the query
        // [b, a, a] matches a binder whose members are the current user, a and b. If the query has
        // null user ids, nothing matches.
        retrieve(callback, list -> {
            List<UserBinder> found = new ArrayList<>();
            for (JsonData d : list) {
                HashSet<String> users = new HashSet<>();
                List<GroupMembership> members = new Board(d.getString("board_id")).getMembers();
                // A null member list counts as empty, so such a binder matches only a query with
                // an empty user id list.
                for (GroupMembership m : members == null ? new ArrayList<GroupMembership>() : members) {
                    if (m.getUserId() != null && !m.getUserId().equals(sdk.getUserId())) {
                        users.add(m.getUserId());
                    }
                }
                if (query.getUserIds() != null && users.equals(new HashSet<>(query.getUserIds()))) {
                    found.add(item(d.getString("id")));
                }
            }
            return found;
        });
    }

    /** Invites the query's users and emails to the binder with the access type given. */
    @Override
    public void shareItem(UserBinder item, BinderQuery query, int accessType, String message, boolean emailOff, boolean inviteDirectly, ResultListener<Void> callback) {
        // The invitation acts on the board, so the object is the board id. email_off and
        // invite_directly go as request options, not as data.
        ApiRequest req = request("BOARD_INVITE", item.getBoardId());
        req.putData("access_type", accessType);
        req.putData("user_ids", query.getUserIds());
        req.putData("emails", query.getEmails());
        req.putData("message", message);
        req.putOption("email_off", emailOff);
        req.putOption("invite_directly", inviteDirectly);
        send(req, callback, null);
    }

    @Override
    public void syncItems(ResultListener<Void> callback) {
        // A single read whose list is thrown away; on success the callback gets null.
        retrieve(callback, list -> null);
    }

    @Override
    public void addListener(ItemListener listener) {
        // Replaces any earlier listener; passing null stops notifications while the cache keeps
        // updating.
        this.listener = listener;
    }

    /** Ends the subscription and forgets the cached binders. */
    @Override
    public void clearCache() {
        // The subscription is left only if one is open. Resetting the id lets the next list call
        // subscribe afresh, and the cache is emptied in either case.
        if (listRequestId != null) {
            sdk.leaveBinder(listRequestId);
            listRequestId = null;
        }
        items.clear();
    }

    @Override
    public void setItemTimestamp(UserBinder item, long timestamp, ResultListener<Void> callback) {
        updateItem(item, "accessed_time", timestamp, callback);
    }

    @Override
    public void setItemPosition(UserBinder item, int newPosition, ResultListener<Void> callback) {
        updateItem(item, "order_number", newPosition, callback);
    }

    /** Marks the binder read. */
    @Override
    public void pinItem(UserBinder item, ResultListener<Void> callback) {
        item.markAsRead2(false, callback);
    }

    @Override
    public void setItemVisibility(UserBinder item, boolean visibility, ResultListener<Void> callback) {
        // The value is inverted: visibility true sends is_hidden false.
        updateItem(item, "is_hidden", !visibility, callback);
    }

    @Override
    public void activate(UserBinder item, boolean active, ResultListener<Void> callback) {
        // The value is inverted: active true sends is_inactive false on the user's own entry.
        updateItem(item, "is_inactive", !active, callback);
    }

    @Override
    public void renameItem(UserBinder item, String name, ResultListener<UserBinder> callback) {
        ApiRequest req = request("UPDATE_BOARD", item.getBoardId());
        req.putData("name", name);
        // The answer is the same UserBinder instance that was passed in; nothing in it or in the
        // cache is changed here.
        send(req, callback, d -> item);
    }

    @Override
    public void deleteItem(UserBinder item, ResultListener<Void> callback) {
        // The delete targets the board by its board id; this method leaves the cache unchanged.
        send(request("DELETE_BOARD", item.getBoardId()), callback, null);
    }

    @Override
    public void archiveItem(UserBinder item, ResultListener<Void> callback) {
        updateItem(item, "is_archive", true, callback);
    }

    /** Applies the user's default notification level to the binder. */
    @Override
    public void leaveItem(UserBinder item, ResultListener<Void> callback) {
        updateItem(item, "push_notification_level", MyProfileInteractorImpl.getInstance().getUnreadCount(), callback);
    }

    @Override
    /** Sets how much of the binder's activity the user is notified of (0, 10 or 20). */
    public void updateNotificationLevel(UserBinder item, int level, ResultListener<Void> callback) {
        updateItem(item, "push_notification_level", level, callback);
    }

    /** Makes the binder active again (enabled) or inactive. */
    public void setBinderOption(UserBinder item, boolean enabled, ResultListener<Void> callback) {
        // Unlike activate(), which changes the user's own entry, this sends is_inactive to the
        // board itself through UPDATE_BOARD.
        ApiRequest req = request("UPDATE_BOARD", item.getBoardId());
        req.putData("is_inactive", !enabled);
        send(req, callback, null);
    }

    /** Joins the binder the user was invited to. */
    @Override
    public void acceptBinder(UserBinder item, ResultListener<Void> callback) {
        send(request("BOARD_ACCEPT", item.getBoardId()), callback, null);
    }

    /** Joins the binder with the given id by its password. */
    @Override
    public void joinBinder(String boardId, String password, ResultListener<Void> callback) {
        ApiRequest req = request("BOARD_JOIN", boardId);
        req.putData("password", password);
        send(req, callback, null);
    }

    /** Takes the user with the given email off the user's contacts. */
    @Override
    public void removeUser(String userEmail, ResultListener<Void> callback) {
        // Contacts belong to the user, so the object is the user id and the contact is named by
        // email.
        ApiRequest req = request("DELETE_CONTACT", sdk.getUserId());
        req.putData("email", userEmail);
        send(req, callback, null);
    }

    /**
     * Archives (archive true: the settings' toggle on a conversation not archived) or unarchives (false: the
     * timeline's archived conversations with unread messages) the given user boards; answers the ids changed.
     */
    @Override
    public void filterIds(List<String> ids, boolean archive, ResultListener<List<String>> callback) {
        List<String> changed = new ArrayList<>();
        // An array, so the anonymous listeners can increment a count that the method holds.
        int[] answered = {0};
        // An empty list sends no requests, so it is answered here, with an empty list.
        if (ids.isEmpty() && callback != null) {
            callback.onSuccess(changed);
        }
        for (String id : ids) {
            // One update is sent per id without waiting. A repeated id sends twice, and a repeat
            // can then appear twice in the answer.
            updateItem(item(id), "is_archive", archive, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void result) {
                    changed.add(id);
                    answered();
                }

                @Override
                public void onError2(int code, String message) {
                    answered();
                }

                private void answered() {
                    // Successes and failures both count, so the callback fires once, after the
                    // last answer. For ids [a, b, c] with b failing, it gets a and c in the order
                    // their answers arrived.
                    if (++answered[0] == ids.size() && callback != null) {
                        callback.onSuccess(changed);
                    }
                }
            });
        }
    }

    /**
     * One page of the user's auto-archived binders, pageSize from the position the cursor names;
     * the answer's cursor names the next page and is null after the last.
     */
    public void readAutoArchivedBinders2(String cursor, int pageSize, ResultListener<ItemSearchService.SearchResult> callback) {
        // The subscription is used to get a filled cache; the archived collection it answers is
        // not read, and every cached entry is scanned instead.
        subscribe(true, new ResultListener<Collection<UserBinder>>() {
            @Override
            public void onSuccess(Collection<UserBinder> archived) {
                List<UserBinder> auto = new ArrayList<>();
                for (UserBinder item : items.values()) {
                    if (item.isAutoArchive()) {
                        auto.add(item);
                    }
                }
                // The cursor is a decimal start index; null or empty means 0, and a non-numeric
                // cursor throws NumberFormatException inside this callback.
                int start = cursor == null || cursor.isEmpty() ? 0 : Integer.parseInt(cursor);
                // With 25 auto-archived binders, cursor "10" and pageSize 10 give items 10 to 19
                // and next cursor "20". Cursor "20" gives items 20 to 24 and a null cursor. A
                // start past the end gives an empty page with a null cursor.
                int end = Math.min(start + pageSize, auto.size());
                ItemSearchService.SearchResult result = new ItemSearchService.SearchResult();
                for (int i = start; i < end; i++) {
                    ItemSearchService.BoardItem boardItem = new ItemSearchService.BoardItem();
                    boardItem.setBoardId(auto.get(i).getBoardId());
                    boardItem.setUserBoardId(auto.get(i).getId());
                    boardItem.setType("user_board");
                    result.addItem(boardItem);
                }
                // The total counts every auto-archived binder, not just those in this page.
                result.setTotalCount(auto.size());
                result.setCursor(end < auto.size() ? String.valueOf(end) : null);
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onError2(int code, String message) {
                if (callback != null) {
                    callback.onError2(code, message);
                }
            }
        });
    }
}
