/*
 * Caches the current user's timeline boards as UserBinder entries keyed by board id, on top of a
 * subscribable cache. The subscribe request asks for the user's timeline with the is_meet
 * property. The response's "boards" list is parsed into the map on a full load, and later lists
 * are folded in as ADD, UPDATE and DELETE records. fetchRelationBinders asks the server for the
 * boards linked to each given user and answers from this map, so it returns only boards already
 * cached, optionally limited to boards whose item has that user's id.
 */
package app.sync;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.model.UserBinder;
import app.sdk.BinderSdkApi;

final class RelationBinderSync extends SubscribableCache<UserBinder> {

    /**
     * Keyed by getBoardId(), which parseBoard sets from real_board_id when the payload has one.
     */
    private final HashMap<String, UserBinder> boardsById = new HashMap<>();
    /**
     * When true, fetchRelationBinders keeps a board for a user only if the board's item carries
     * that user's id.
     */
    private final boolean filterByUser;

    RelationBinderSync(BinderSdkApi client, boolean filter) {
        super(client);
        filterByUser = filter;
        tag = RelationBinderSync.class.getSimpleName();
        addListener(null);
    }

    /**
     * Returns null when there is no id, and both callers skip such entries. Example: id "a" with
     * real_board_id "b" gives a board whose board id is set to "b".
     */
    private static UserBinder parseBoard(JsonData data, String userId) {
        String boardId = data.getString("id");
        if (TextUtils.isEmpty(boardId)) {
            return null;
        }
        UserBinder board = new UserBinder(userId, boardId);
        String innerBoardId = data.getString("board_id");
        if (!TextUtils.isEmpty(innerBoardId)) {
            board.setInnerBoardId(innerBoardId);
        }
        String uniqueId = data.getString("real_board_id");
        if (!TextUtils.isEmpty(uniqueId)) {
            board.setBoardId(uniqueId);
        }
        // is_meet is applied only when the key is present, so a missing key leaves the UserBinder
        // default.
        if (data.has("is_meet")) {
            board.setMeet(data.getBoolean("is_meet"));
        }
        return board;
    }

    @Override
    protected ApiRequest createSubscribeRequest() {
        ApiRequest req = new ApiRequest("RETRIEVE_TIMELINE_V1");
        req.setObjectId(client.getUserId());
        List<String> properties = new ArrayList<>();
        properties.add("is_meet");
        req.putData("properties", properties);
        return req;
    }

    @Override
    protected Collection<JsonData> extractItems(JsonData data) {
        // A null payload or one without a boards list yields an empty collection instead of null.
        List<JsonData> list = data != null ? data.getObjectList("boards") : null;
        return list == null ? Collections.<JsonData>emptyList() : list;
    }

    @Override
    protected Collection<UserBinder> parseItems(Collection<JsonData> itemList) {
        // A full load replaces the map; entries sharing a board id collapse to the last one
        // parsed.
        boardsById.clear();
        for (JsonData data : itemList) {
            UserBinder board = parseBoard(data, client.getUserId());
            if (board == null) {
                continue;
            }
            boardsById.put(board.getBoardId(), board);
        }
        return new ArrayList<>(boardsById.values());
    }

    @Override
    protected void applyUpdates(Collection<JsonData> itemList,
                                Collection<UserBinder> added,
                                Collection<UserBinder> updated,
                                Collection<UserBinder> deleted) {
        for (JsonData data : itemList) {
            UserBinder board = parseBoard(data, client.getUserId());
            if (board == null) {
                continue;
            }
            String boardId = board.getBoardId();

            // Looked up by the parsed board id, so an update is matched to a cached entry by
            // real_board_id when present.
            UserBinder old = boardsById.get(boardId);
            String op = data.getString("operation");
            if ("ADD".equals(op) || "UPDATE".equals(op)) {
                if (old == null) {
                    boardsById.put(boardId, board);
                    added.add(board);
                } else {
                    updated.add(old);
                }
            } else if ("DELETE".equals(op) && old != null) {
                // A DELETE for an id that is not cached is ignored.
                boardsById.remove(boardId);
                deleted.add(old);
            }
        }
    }

    UserBinder findBoard(String boardId) {
        return boardsById.get(boardId);
    }

    /**
     * The request is sent synchronously, so the response callback has filled the map when this
     * method returns. Users with no matching cached boards are left out of it.
     */
    Map<String, Collection<UserBinder>> fetchRelationBinders(Collection<String> users) {
        // Sized at twice the user count; only users with at least one matching cached board get an
        // entry.
        Map<String, Collection<UserBinder>> result = new ArrayMap<>(users.size() * 2);

        ApiRequest req = new ApiRequest("GET_RELATION_BINDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(client.getUserId());
        req.putData("user_ids", users);
        Log.d(tag, "findRelationConversations, req={}", req);
        // Despite the listener's name, the callback receives every response and leaves the map
        // empty unless the response reports success.
        client.postRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse resp, String errorMsg) {
                if (!resp.isSuccess()) {
                    return;
                }
                JsonData data = resp.getData();
                if (data == null) {
                    return;
                }
                Collection<JsonData> list = data.getObjectList("users");
                if (list == null) {
                    return;
                }
                for (JsonData user : list) {
                    String userId = user.getString("user_id");
                    if (TextUtils.isEmpty(userId)) {
                        continue;
                    }
                    Collection<JsonData> ids = user.getObjectList("boards");
                    if (ids == null || ids.isEmpty()) {
                        continue;
                    }
                    Collection<UserBinder> binders = new ArrayList<>(ids.size());
                    for (JsonData id : ids) {
                        // Matched against the cache by real_board_id, the key parseBoard prefers;
                        // entries without it are skipped.
                        String boardId = id.getString("real_board_id");
                        if (TextUtils.isEmpty(boardId)) {
                            continue;
                        }
                        UserBinder board = boardsById.get(boardId);
                        // With filtering off, any cached board listed for the user is kept; with
                        // it on, the board's item must have the same user id.
                        if (board != null && (!filterByUser || board.getItem().getUserId().equals(userId))) {
                            binders.add(board);
                        }
                    }
                    if (!binders.isEmpty()) {
                        result.put(userId, binders);
                    }
                }
            }
        });

        return result;
    }

    @Override
    protected Collection<UserBinder> getItems() {
        // Returns a copy of the map's values.
        return new ArrayList<>(boardsById.values());
    }

    @Override
    protected void clearCache() {
        boardsById.clear();
    }
}
