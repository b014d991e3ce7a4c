package com.belrazo.isdk.core;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.belrazo.isdk.BinderSdkConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import api.json.ApiRequest;
import app.util.LookupService;
import app.util.TimeCalculator;

/**
 * Stand-in for the maker's native SDK core and its server, which can't be had. It keeps the data
 * in the app's process, in an object store (object id, then entity id, then property; an object's
 * own properties sit under the entity id ""), and answers the JSON requests the app sends:
 * accounts, lists and subscriptions, binders and the items in them, meetings and their rosters,
 * contacts, and HTTP requests: those to the server's own host are its own paths, answered from the
 * store (/group: the org the server is for), the others are carried out to the URL given. Changes
 * are pushed to the subscribers of the changed list as {property: [{id, operation}]}.
 * <p>
 * The data and the accounts are the server's: every core set up for the same domain (BinderSdkConfig
 * domainUrl) in the process is a client of one server, as several devices are, and sees the others'
 * changes pushed to its subscriptions; the server goes when its last client is cleaned up. What is
 * the client's own stays with the core: the signed-in user, the subscriptions, and its roster in a
 * meeting (the meeting's myself_roster, and is_host/is_presenter, read against it).
 */
public class MxBinderSdkCoreWrapper implements SdkCoreApi {

    /** One subscription: the request that asked, and what it watches (a list, of the object or of its item; or a state). */
    private static class Subscription {
        final String requestId;
        final String type;
        final String objectId;
        final String property;
        final String itemId;

        Subscription(String requestId, String type, String objectId, String property, String itemId) {
            this.requestId = requestId;
            this.type = type;
            this.objectId = objectId;
            this.property = property;
            this.itemId = itemId;
        }
    }

    /** A server: its object store, its accounts, its org, and the cores connected to it. */
    private static class Server {
        final String domain;
        /** The host of the domain, whose paths the server answers itself. */
        final String host;
        /** The org the server is for: an object of the store, in the form /group answers it. */
        final String orgId = UUID.randomUUID().toString();
        final Map<String, Map<String, Map<String, Object>>> store = new HashMap<>();
        /** Account login (email or phone number) to user id; passwords and tokens by user id. */
        final Map<String, String> logins = new HashMap<>();
        final Map<String, String> passwords = new HashMap<>();
        final Map<String, String> tokens = new HashMap<>();
        /** The last verification code sent to each email or phone number (its mailbox or phone). */
        final Map<String, String> codes = new HashMap<>();
        final List<MxBinderSdkCoreWrapper> clients = new ArrayList<>();
        /** The server's running number of the items it creates. */
        long sequence;

        Server(String domain) {
            this.domain = domain;
            host = domain == null ? null : Uri.parse(domain).getHost();
            if (host != null) {
                // Named after the first part of its domain; clients may sign themselves up (the
                // one setting changed from the defaults); no subscription.
                Map<String, Object> org = new HashMap<>();
                org.put("id", orgId);
                org.put("name", host.split("\\.")[0]);
                org.put("display_name", org.get("name"));
                org.put("org_domain", host);
                org.put("tags", new JSONArray());
                org.put("integrations", new JSONArray());
                org.put("group_caps", new JSONObject());
                try {
                    org.put("group_settings", new JSONObject().put("enable_client_self_signup", true));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                store.put(orgId, new HashMap<>(Collections.singletonMap(ROOT, org)));
            }
        }
    }

    /** The servers in use, by domain. */
    private static final Map<String, Server> servers = new HashMap<>();

    private static final String ROOT = "";

    /** Until init connects the core to its domain's server, it works on a server of its own. */
    private Server server = new Server(null);
    private Map<String, Map<String, Map<String, Object>>> store = server.store;
    private Map<String, String> logins = server.logins;
    private Map<String, String> passwords = server.passwords;
    private Map<String, String> tokens = server.tokens;
    private final Map<String, ResponseListener> listeners = new HashMap<>();
    private final Map<String, Subscription> subscriptions = new LinkedHashMap<>();
    /** This client's own part of a meeting, by the meeting's binder: its roster there (myself_roster). */
    private final Map<String, Map<String, Object>> own = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String userId;
    /** The accounts of this client: account id to user id. */
    private final Map<String, String> accounts = new LinkedHashMap<>();

    public MxBinderSdkCoreWrapper() {
        server.clients.add(this);
    }

    @Override
    public boolean init(Context context, BinderSdkConfig config) {
        if (config == null) {
            return false;
        }
        String domain = config.domainUrl == null ? "" : config.domainUrl;
        if (!domain.equals(server.domain)) {
            Server previous = server;
            leaveServer();
            server = servers.get(domain);
            if (server == null) {
                server = new Server(domain);
                servers.put(domain, server);
            }
            server.clients.add(this);
            store = server.store;
            logins = server.logins;
            passwords = server.passwords;
            tokens = server.tokens;
            accountsFollow(previous);
        }
        return true;
    }

    /** Disconnects from the server; a server no core is connected to any more is gone. */
    private void leaveServer() {
        server.clients.remove(this);
        if (server.clients.isEmpty() && server.domain != null) {
            servers.remove(server.domain);
        }
    }

    @Override
    public void setKeyChainStore(LookupService store) {
    }

    @Override
    public void setRecurrenceCallback(TimeCalculator calculator) {
    }

    @Override
    public void registerOnResponseListener(String requestId, ResponseListener listener) {
        listeners.put(requestId, listener);
    }

    @Override
    public void unregisterOnResponseListener(String requestId) {
        listeners.remove(requestId);
        subscriptions.remove(requestId);
    }

    @Override
    public void reconnectWithProxy(boolean enabled, boolean http, boolean socks5, boolean https, boolean succeeded,
                                   int tries, String proxy, int port, boolean authentication, String name, String pass) {
    }

    @Override
    public void setReachabilityNetworkStatus(int networkType) {
    }

    @Override
    public void cleanup() {
        listeners.clear();
        subscriptions.clear();
        own.clear();
        accounts.clear();
        leaveServer();
        server = new Server(null);
        server.clients.add(this);
        store = server.store;
        logins = server.logins;
        passwords = server.passwords;
        tokens = server.tokens;
    }

    // ---- object store ----

    private Object value(String objectId, String entityId, String property) {
        Server accountServer = accountServer(objectId);
        if (accountServer != null) {
            String object = objectId;
            return onServerOf(accountServer, () -> value(object, entityId, property));
        }
        if (objectId == null && userId == null) {
            objectId = guestId; // what a guest reads is its guest user's
        }
        Map<String, Object> mine = entityId == null || ROOT.equals(entityId) ? own.get(objectId) : null;
        if (mine != null && ("is_host".equals(property) || "is_presenter".equals(property))) {
            Object roster = value(objectId, ROOT, property.substring(3) + "_roster");
            return roster != null && roster.equals(mine.get("myself_roster"));
        }
        if (mine != null && mine.containsKey(property)) {
            return mine.get(property);
        }
        if ("is_myself".equals(property) && entityId != null && !ROOT.equals(entityId)) {
            return isMyself(objectId, entityId);
        }
        if (mine != null && "can_remove_member".equals(property)) {
            // In a meeting the host removes rosters.
            return value(objectId, ROOT, "is_host");
        }
        Object worked = userRecordValue(objectId, entityId, property);
        if (worked != null) {
            return worked;
        }
        Object ofOrg = orgTags(objectId, entityId, property);
        if (ofOrg != null) {
            return ofOrg;
        }
        Object billed = orgSubscriptionStatus(objectId, entityId, property);
        if (billed != null) {
            return billed;
        }
        Object seen = asSeenHere(objectId, entityId, property);
        seen = seen == null ? mySignee(objectId, entityId, property) : seen;
        seen = seen == null ? heldIn(objectId, entityId, property) : seen;
        if (seen == null) {
            seen = selfSeenHere(objectId, entityId, property);
        }
        if (seen != null) {
            return seen;
        }
        Map<String, Map<String, Object>> object = store.get(objectId);
        Map<String, Object> entity = object == null ? null : object.get(entityId == null ? ROOT : entityId);
        if (entity == null || entity.containsKey(property)) {
            return entity == null ? null : entity.get(property);
        }
        Object v = ofBoard(entity, property);
        return v != null ? v : through(entity, property);
    }

    @Override
    public String getPropertyStringValue(String objectId, String entityId, String property) {
        Object v = value(objectId, entityId, property);
        return v == null ? null : String.valueOf(v);
    }

    @Override
    public int getPropertyIntValue(String objectId, String entityId, String property) {
        return (int) getPropertyLongValue(objectId, entityId, property);
    }

    @Override
    public long getPropertyLongValue(String objectId, String entityId, String property) {
        Object v = value(objectId, entityId, property);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        try {
            return v == null ? 0 : Long.parseLong(String.valueOf(v));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public boolean getPropertyBoolValue(String objectId, String entityId, String property) {
        Object v = value(objectId, entityId, property);
        return v instanceof Boolean ? (Boolean) v : "true".equals(String.valueOf(v));
    }

    @Override
    public ArrayList<String> getPropertyStringArrayValue(String objectId, String entityId, String property) {
        Object v = value(objectId, entityId, property);
        return v instanceof List ? new ArrayList<>((List<String>) v) : null;
    }

    private Map<String, Object> entity(String objectId, String entityId) {
        Map<String, Map<String, Object>> object = store.get(objectId);
        if (object == null) {
            object = new HashMap<>();
            store.put(objectId, object);
        }
        Map<String, Object> entity = object.get(entityId);
        if (entity == null) {
            entity = new HashMap<>();
            entity.put("id", ROOT.equals(entityId) ? objectId : entityId);
            object.put(entityId, entity);
        }
        return entity;
    }

    private List<String> list(String objectId, String property) {
        return list(objectId, ROOT, property);
    }

    /** A list property of the object or of one of its entities (a folder's files, a transaction's steps). */
    private List<String> list(String objectId, String entityId, String property) {
        Map<String, Object> holder = entity(objectId, entityId);
        List<String> ids = (List<String>) holder.get(property);
        if (ids == null) {
            ids = new ArrayList<>();
            holder.put(property, ids);
        }
        return ids;
    }

    private static void putAll(Map<String, Object> entity, JSONObject data) {
        if (data == null) {
            return;
        }
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object v = data.opt(key);
            if (v instanceof JSONArray) {
                JSONArray array = (JSONArray) v;
                List<String> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    items.add(array.optString(i));
                }
                v = items;
            }
            entity.put(key, v == JSONObject.NULL ? null : v);
        }
    }

    /** Adds a new entity to the object's list property and tells that list's subscribers. */
    private String addItem(String objectId, String property, JSONObject data) {
        return addItem(objectId, ROOT, property, data);
    }

    private String addItem(String objectId, String parent, String property, JSONObject data) {
        String id = UUID.randomUUID().toString();
        Map<String, Object> item = entity(objectId, id);
        putAll(item, data);
        item.put("created_time", System.currentTimeMillis());
        String member = memberOf(objectId);
        item.put("creator", member != null ? member : userId); // made in a conversation: by a member of it
        item.put("sequence", ++server.sequence);
        item.put("parent", ROOT.equals(parent) ? null : parent);
        list(objectId, parent, property).add(id);
        notifyList(objectId, property, id, "ADD");
        return id;
    }

    private boolean removeItem(String objectId, String property, String id) {
        Map<String, Map<String, Object>> object = store.get(objectId);
        if (object == null || object.get(id) == null) {
            return false;
        }
        list(objectId, property).remove(id);
        // The subscribers still read the item's properties (a user board's board_id) while told of its removal.
        notifyList(objectId, property, id, "DELETE");
        object.remove(id);
        return true;
    }

    /** The list property an item kind lives in: CREATE_TODO keeps to-dos in "todos". */
    private static String listOf(String kind) {
        String name = kind.toLowerCase();
        if (name.endsWith("y")) {
            return name.substring(0, name.length() - 1) + "ies";
        }
        return name.endsWith("s") ? name : name + "s";
    }

    /** The name of the list, of the object or of one of its entities, that holds the item; taken out if remove. */
    private String findList(String objectId, String itemId, boolean remove) {
        for (Map<String, Object> holder : store.get(objectId).values()) {
            for (Map.Entry<String, Object> e : holder.entrySet()) {
                if (e.getValue() instanceof List && ((List) e.getValue()).contains(itemId)) {
                    if (remove) {
                        ((List) e.getValue()).remove(itemId);
                    }
                    return e.getKey();
                }
            }
        }
        return null;
    }

    // ---- answers and pushes ----

    private static JSONObject success(String requestId, JSONObject data) throws JSONException {
        JSONObject body = new JSONObject().put("code", "RESPONSE_SUCCESS").put("request_id", requestId);
        return data == null ? body : body.put("data", data);
    }

    private static JSONObject failure(String requestId, int detailCode, String description) throws JSONException {
        JSONObject error = new JSONObject().put("detail_code", detailCode).put("description", description);
        return new JSONObject().put("code", "RESPONSE_FAILED").put("request_id", requestId).put("error", error);
    }

    private void push(String requestId, JSONObject body) {
        ResponseListener l = listeners.get(requestId);
        if (l != null) {
            l.onResponse(body.toString(), requestId);
        }
    }

    /** Tells the subscribers of the list, on every client of the server. */
    private void notifyList(String objectId, String property, String id, String operation) {
        if ("transactions".equals(property)) {
            notifyTransactionBoards(objectId, id);
        }
        if ("pages".equals(property)) {
            notifyFilePages(objectId, id, operation);
        }
        // An item's list (a page's elements) hears of the entities under that item only. A removal is told
        // to every list of the object: a file moved out of a folder is already under its new one when told.
        Map<String, Object> entity = store.containsKey(objectId) ? store.get(objectId).get(id) : null;
        Object parent = entity == null || "DELETE".equals(operation) ? null : entity.get("parent");
        for (MxBinderSdkCoreWrapper client : new ArrayList<>(server.clients)) {
            for (Subscription s : new ArrayList<>(client.subscriptions.values())) {
                boolean watches = objectId.equals(s.objectId) && (s.property == null || s.property.equals(property))
                        && (s.itemId == null || parent == null || s.itemId.equals(parent) || s.itemId.equals(id));
                if (!watches) {
                    continue;
                }
                try {
                    JSONObject item = new JSONObject().put("id", id).put("operation", operation);
                    JSONObject data = new JSONObject().put("object_id", objectId)
                            .put(timelineKey(s.type, property), new JSONArray().put(item));
                    client.push(s.requestId, success(s.requestId, data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private JSONObject userState() throws JSONException {
        JSONObject data = new JSONObject().put("state", userId == null ? "USER_STATE_NONE" : "USER_STATE_ONLINE");
        return userId == null ? data : data.put("user_id", userId);
    }

    private void notifyUserState(String previousUser) {
        for (Subscription s : new ArrayList<>(subscriptions.values())) {
            if ("SUBSCRIBE_USER_STATE".equals(s.type)) {
                try {
                    JSONObject data = userState();
                    if (userId == null && previousUser != null) {
                        data.put("user_id", previousUser);
                    }
                    // Reported after the call that changed it has returned, as a core's pushes are.
                    JSONObject body = success(s.requestId, data);
                    mainHandler.post(() -> push(s.requestId, body));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private JSONObject listBody(String objectId, String entityId, String property) throws JSONException {
        JSONArray items = new JSONArray();
        Map<String, Map<String, Object>> object = store.get(objectId);
        if (object != null) {
            for (String id : list(objectId, entityId == null ? ROOT : entityId, property)) {
                items.put(new JSONObject(object.get(id)).put("operation", "ADD"));
            }
        }
        return new JSONObject().put("object_id", objectId).put(property, items);
    }

    /**
     * To-dos, files, folders and feeds are answered as an array of their ids (the open ones only
     * when is_open filters them), unless the files' pages are asked for.
     */
    private JSONObject listAnswer(String requestId, JSONObject req, String objectId, String entityId, String property)
            throws JSONException {
        String filters = String.valueOf(req.opt("filters"));
        if ("transaction_boards".equals(property)) {
            return success(requestId, transactionBoards(objectId));
        }
        if ("files".equals(property) && filters.contains("is_load_pages")) {
            return filesWithPages(requestId, req, objectId);
        }
        if (property.matches("todos|files|folders|feeds") && !filters.contains("is_load_pages")) {
            List<String> ids = new ArrayList<>(list(objectId, entityId == null ? ROOT : entityId, property));
            if (filters.contains("is_open")) {
                ids.removeIf(id -> Boolean.TRUE.equals(value(objectId, id, "is_completed")));
            }
            return success(requestId, null).put("data", new JSONArray(ids));
        }
        return success(requestId, listBody(objectId, entityId, property));
    }

    // ---- requests ----

    @Override
    public SendResult sendRequest(ApiRequest request, boolean sync) {
        String requestId = null;
        try {
            JSONObject req = new JSONObject(request.toString());
            requestId = req.optString("request_id", null);
            String type = req.optString("type");
            JSONObject options = req.optJSONObject("options");
            if ("SEND_HTTP_REQUEST".equals(type) && !sync && !isOwn(req.optJSONObject("data"))
                    && otherServer(req.optJSONObject("data") == null ? null : req.optJSONObject("data").optString("url")) == null) {
                sendHttpLater(requestId, req.optJSONObject("data"));
                return new SendResult(RESULT_PENDING, "");
            }
            if ("UPLOAD_ORIGINAL_FILE".equals(type) && !sync) {
                uploadLater(requestId, req);
                return new SendResult(RESULT_PENDING, "");
            }
            if ("CREATE_TRANSACTION_ATTACHMENT_FROM_FILE".equals(type) && !sync) {
                attachLater(requestId, req);
                return new SendResult(RESULT_PENDING, "");
            }
            JSONObject body = handle(type, requestId, req, options != null && options.optBoolean("is_subscribe"));
            if ("UPDATE_BOARD_SIGNATURE".equals(type) && !sync) {
                // As over the network, the update is answered after the call that sent it has returned.
                String id = requestId;
                mainHandler.post(() -> push(id, body));
                return new SendResult(RESULT_PENDING, "");
            }
            return new SendResult("RESPONSE_SUCCESS".equals(body.optString("code")) ? RESULT_SUCCESS : RESULT_FAILED,
                    body.toString());
        } catch (JSONException | IOException e) {
            return new SendResult(RESULT_FAILED, "");
        }
    }

    private JSONObject handle(String type, String requestId, JSONObject req, boolean subscribe)
            throws JSONException, IOException {
        JSONObject data = req.optJSONObject("data");
        if (data == null) {
            data = new JSONObject();
        }
        String objectId = req.optString("object_id", null);
        if (objectId == null && userId == null) {
            objectId = guestId; // a guest's requests are about its guest user
        }
        String itemId = req.optString("item_id", null);
        if (type.startsWith("UNSUBSCRIBE_") || type.startsWith("UNSUBSCIBE_")) {
            subscriptions.remove(requestId);
            return success(requestId, null);
        }
        if (subscribe || type.startsWith("SUBSCRIBE_") || type.startsWith("SUBSCIBE_")) {
            String property = data.optString("property", "RETRIEVE_BOARD_FEEDS_V1".equals(type) ? "feeds" : null);
            String watched = objectId != null ? objectId
                    : "SUBSCRIBE_MEET_JOIN_STATUS".equals(type) ? findMeet(data.optString("meet_key")) : userId;
            // The network's state is no object's: its subscriber hears of no list's changes.
            subscriptions.put(requestId, new Subscription(requestId, type, "SUBSCIBE_NETWORK_STATE".equals(type) ? null : watched, property, itemId));
            if ("SUBSCRIBE_USER_STATE".equals(type)) {
                push(requestId, success(requestId, userState()));
                return success(requestId, userState());
            }
            if ("SUBSCRIBE_BOARD".equals(type) && isWorkspace(watched)) {
                return success(requestId, new JSONObject().put("object_id", watched).put("state", "BOARD_STATE_UPTODATE"));
            }
            if ("SUBSCIBE_NETWORK_STATE".equals(type)) {
                JSONObject state = new JSONObject().put("state", "NETWORK_STATE_CONNECTED");
                push(requestId, success(requestId, state));
                return success(requestId, state);
            }
            if ("RETRIEVE_TIMELINE_V1".equals(type) && watched != null) {
                return timeline(requestId, watched);
            }
            if ("SUBSCRIBE_BOARD".equals(type) && isScheduledMeet(watched)) {
                return success(requestId, new JSONObject().put("object_id", watched).put("state", "BOARD_STATE_UPTODATE"));
            }
            if ("SUBSCRIBE_BOARD".equals(type) && isChat(watched)) {
                return success(requestId, new JSONObject().put("state", "BOARD_STATE_UPTODATE"));
            }
            if ("SUBSCRIBE_GROUP".equals(type)) {
                return groupEvent(requestId, "GROUP_SUBSCRIBED");
            }
            if (property != null && watched != null) {
                return listAnswer(requestId, req, watched, itemId, property);
            }
            return success(requestId, null);
        }
        JSONObject refused = server.orgId.equals(objectId) && type.matches("(UPDATE|DELETE)_.*") ? notOrgAdmin(requestId, data) : null;
        if (refused != null) {
            return refused;
        }
        String code = data.optString("verification_code");
        if (!code.isEmpty() && !code.equals(server.codes.get(codeAddress(type, data)))) {
            return failure(requestId, 400, "incorrect verification code"); // a code given is the one sent there
        }
        switch (type) {
            case "REGISTER":
            case "REGISTER_USER_WITH_VERIFICATION_CODE":
            case "REGISTER_LOCAL_USER_WITH_QR_TOKEN":
                return register(requestId, data);
            case "LOGIN":
                return login(requestId, data);
            case "RESEND_LOCAL_VERIFICATION_CODE_EMAIL":
            case "RESEND_LOCAL_VERIFICATION_CODE_SMS":
                return sendCode(type, requestId, data);
            case "VERIFY_LOCAL_EMAIL_CODE":
            case "VERIFY_LOCAL_SMS_CODE":
                return data.optString("verification_code").isEmpty()
                        ? failure(requestId, 400, "verification code is required") : verifiedMember(requestId, data);
            case "LIST_ACCOUNT":
            case "ADD_ACCOUNT":
            case "LOGOUT_ACCOUNT":
            case "DELETE_ACCOUNT":
            case "QUERY_ACCOUNT_STATUS":
            case "READ_ORG_BY_ACCOUNT":
                return account(type, requestId, data);
            case "LOGOUT":
            case "LOGOUT_WITH_NOFITICATION": {
                String previous = userId;
                userId = null;
                notifyUserState(previous);
                return success(requestId, null);
            }
            case "SEND_HTTP_REQUEST":
                return http(requestId, data);
            case "RETRIEVE_LIST": {
                String owner = objectId != null ? objectId : userId;
                String property = data.optString("property", null);
                if (owner == null || property == null) {
                    return failure(requestId, 400, "object_id and property are required");
                }
                return listAnswer(requestId, req, owner, itemId, property);
            }
            case "RETRIEVE_PROPERTY": {
                String owner = objectId != null ? objectId : userId;
                if (data.has("properties")) {
                    return properties(requestId, owner, itemId, data.optJSONArray("properties"));
                }
                String property = data.optString("property");
                Object v = value(owner, itemId, property);
                return success(requestId, new JSONObject().put(property, v instanceof List ? new JSONArray((List) v) : v));
            }
            case "UPDATE_ME":
                if (userId == null) {
                    return failure(requestId, 401, "not logged in");
                }
                data.remove("is_org_admin"); // the admin console's (setOrgAdmin), not the user's own
                putAll(entity(userId, ROOT), data);
                return success(requestId, null);
            case "ADD_CONTACT":
                if (userId == null) {
                    return failure(requestId, 401, "not logged in");
                }
                return success(requestId, new JSONObject().put("id", addItem(userId, "contacts", data)));
            case "CREATE_COMMENT": {
                // A comment is posted to the binder as a feed of type 102 that points at it.
                JSONObject feed = new JSONObject().put("type", 102).put("board_comment", addItem(objectId, "comments", data));
                String feedId = postFeed(objectId, feed);
                writtenBy(objectId, feed.getString("board_comment"), feed.optString("actor", null));
                tellMentioned(objectId, feedId, data.optJSONArray("mentioned_user_ids"));
                flowComment(requestId, objectId, feedId, data);
                return success(requestId, new JSONObject().put("feed_id", feedId));
            }
            case "DELETE_COMMENT":
                return deleteComment(requestId, objectId, itemId, data);
            case "UPDATE_BOARD":
                return updateBoard(requestId, objectId, data);
            case "ACD_SR_UPDATE_REQUEST":
                // A service request's update names its binder by board_id; its status is the binder's acd_sr_status.
                data.put("acd_sr_status", data.remove("status"));
                return updateBoard(requestId, (String) data.remove("board_id"), data);
            case "USER_REMOVE_NOTIFICATIONS":
                return removeNotifications(requestId, data);
            case "BOARD_EXPEL_USER":
                return expel(requestId, objectId, data);
            case "BOARD_SET_OWNER":
                return setOwner(requestId, objectId, data.optString("boarduser_id"));
            case "RENEW_WORKSPACE_ID":
                return renewAccess(requestId, objectId, "access_id", "workspace_id");
            case "RESET_INVITE_CODE":
                return renewAccess(requestId, objectId, "access_password", "invite_code");
            case "GLOBAL_SEARCH":
                return search(requestId, data);
            case "GLOBAL_SEARCH_CLEAR_CACHE":
                searches.remove(data.optString("sequence"));
                return success(requestId, null);
            case "CREATE_SR_CHANNEL":
                return createSrChannel(requestId, objectId != null ? objectId : server.orgId, data);
            case "CREATE_BOARD":
                return createBoard(requestId, data);
            case "DELETE_BOARD":
                return deleteBoard(requestId, objectId != null ? objectId : data.optString("object_id"));
            case "GET_ANOYMOUS_USER":
                return anonymousUser(requestId);
            case "UPDATE_RSVP_STATUS_BY_ACCOUNT":
                return rsvpByAccount(requestId, data);
            case "QUERY_MEET_STATUS_BY_ACCOUNT":
                return meetStatusByAccount(requestId, data);
            case "USER_QUERY_USERBOARD_BY_BOARD_ID":
            case "USER_QUERY_USERBOARD_BY_MEET_KEY":
                return queryUserBoard(type, requestId, objectId, data);
            case "BOARD_INVITE":
                return inviteWithPending(requestId, objectId, data);
            case "RESEND_INVITATION_EMAIL_SMS":
                return resendInvitation(requestId, objectId, data.optString("user_id"));
            case "USER_CLEAR_USERBOARD_UNREAD_BADGE":
                putAll(entity(objectId, data.optString("userboard_id")), new JSONObject().put("feed_unread_count", 0));
                notifyList(objectId, "user_boards", data.optString("userboard_id"), "UPDATE");
                return success(requestId, null);
            case "SEARCH_ORG_MEMBER":
                return searchOrgMembers(requestId, objectId, data);
            case "CREATE_TEAM":
                return createTeam(requestId, data);
            case "GROUP_ADD_MEMBER":
                return addTeamMembers(requestId, objectId, data);
            case "CREATE_RELATION":
                return createRelation(requestId, data);
            case "CONFIRM_RELATION":
                return confirmRelation(requestId, data);
            case "INVITE_INTERNAL_USER":
                return inviteInternal(requestId, data);
            case "CREATE_JWT":
                return createJwt(requestId, data);
            case "GET_ACCESS_TOKEN":
                return accessToken(requestId);
            case "USER_UPDATE_CALL_LOG":
                return updateCallLog(requestId, objectId, itemId, data);
            case "USER_CREATE_TAG":
            case "USER_UPDATE_TAG":
                return userTag(type, requestId, objectId != null ? objectId : userId, data);
            case "CREATE_QR_TOKEN":
                return createQrToken(requestId, objectId != null ? objectId : userId);
            case "QUERY_QR_TOKEN":
                return queryQrToken(requestId, data);
            case "CREATE_RELATION_VIA_QR_TOKEN":
                return relationViaQrToken(requestId, data);
            case "START_MEET":
                return startMeet(requestId, data);
            case "JOIN_MEET":
                return joinMeet(requestId, data);
            case "LEAVE_MEET":
            case "END_MEET":
                return leaveMeet(requestId, data, "END_MEET".equals(type));
            case "SET_PRESENTER":
            case "SET_HOST":
            case "RECLAIM_HOST":
            case "REMOVE_ROSTER":
            case "MUTE_V2":
            case "UNMUTE_V2":
            case "MUTE_ALL_V2":
            case "SET_RECORDING_STATE":
            case "MEET_LOCK":
            case "MEET_UNLOCK":
            case "SWITCH_PAGE":
                return meetAction(type, requestId, objectId, data);
            case "MEET_INVITE_IN_MEET":
                return inviteInMeet(requestId, objectId, data);
            case "CREATE_WAITING_USER":
            case "UPDATE_WAITING_USER":
            case "DELETE_WAITING_USER":
                return waitingUser(type, requestId, objectId, data);
            case "POST_LOG":
            case "STOP_PAGE_SHARING":
            case "VIDEO_UPDATE_STATUS":
            case "GET_MEET_RECORDING_PUBLIC_URL":
            case "BOARD_LOCK_PAGE_EDITOR":
            case "BOARD_UNLOCK_PAGE_EDITOR":
                return meetRecord(type, requestId, objectId, data);
            case "SESSION_QUERY_STATUS":
            case "SESSION_QUERY_TEL_CONF":
                return meetQuery(type, requestId, data);
            case "SCHEDULE_MEET":
                return scheduleMeet(requestId, data);
            case "MEET_INVITE":
                return meetInvite(requestId, objectId, data);
            case "USER_LOAD_DURATION_MEETINGS":
                return meetsBetween(requestId, objectId != null ? objectId : userId, data);
            case "LIST_WORKFLOW_TEMPLATES":
                return workflowTemplates(requestId, objectId);
            case "USE_WORKFLOW_TEMPLATE":
                return useTemplate(requestId, data);
            case "ADD_WORKFLOW_MILESTONE":
                return addMilestone(requestId, objectId, itemId, data);
            case "BATCH_UPDATE_WORKFLOW_STEP":
                return stepOrders(requestId, objectId, data);
            case "GET_USER_ROLE":
                return userRole(requestId);
            case "COPY_TRANSACTION":
                return copyTransaction(requestId, objectId, data);
            case "GET_FLOW_FROM_ITEMOBJECT":
                return flowOf(requestId, objectId, data.optString("item_id"));
            case "TRANSACTION_SET_REMINDER":
                return updateTransaction(requestId, objectId, itemId, data);
            case "GET_UPLOAD_FEED_ID":
                return uploadIds(requestId, objectId);
            case "UPLOAD_ORIGINAL_FILE":
                return uploadFile(requestId, objectId, itemId, data, req.optJSONObject("options"));
            case "FILE_PAGE":
                return renameFile(requestId, objectId, itemId, data.optString("new_name"));
            case "CREATE_TRANSACTION_ATTACHMENT_FROM_FILE":
                return attachFiles(requestId, objectId, data);
            case "CREATE_PAGE_COMMENT":
                return pageComment(requestId, objectId, itemId, data);
            case "CREATE_PAGE_ELEMENT":
                return pageItem(type, requestId, objectId, itemId, data);
            case "CREATE_FILE":
                return createFile(requestId, objectId, itemId, data);
            case "UPDATE_PAGE_TAG":
                return pageTag(requestId, objectId, itemId, data);
            case "UPDATE_PROPERTY":
                return pageImage(requestId, objectId, itemId, data);
            case "SUBMIT_TRANSCATION_STEP":
            case "REOPEN_TRANSCATION_STEP":
                return step(type, requestId, objectId, data);
            case "READ_SSO_OPTIONS":
                return ssoOptions(requestId);
            case "GET_PASSWORD_RULE":
                return passwordRule(requestId);
            case "GET_USER_CAP":
                return userCap(requestId);
            case "RESET_PASSWORD":
                return resetPassword(requestId, data);
            case "UPDATE_USER_PRESENCE":
                return updatePresence(requestId, data);
            case "QUERY_USER_PRESENCE":
            case "QUERY_ALL_CONTACTS_PRESENCE":
                return queryPresence(type, requestId, data);
            case "CONTACT_US":
                return contactUs(requestId, data, req.optJSONObject("options"));
            case "DELETE_MY_ACCOUNT":
                return deleteMyAccount(requestId, data);
            case "UPDATE_ME_BUSY_TIME":
                return updateBusyTime(requestId, data);
            case "RESEND_GLOBAL_VERIFICATION_CODE_EMAIL_SMS":
                return sendCode(type, requestId, data);
            case "LOOKUP_ORG_BY_EMAIL_SMS":
                return orgsOf(requestId, data);
            case "UPDATE_MEET":
                return updateMeet(requestId, objectId, data);
            case "GET_FEEDS_BY_PAGINATION":
                return feedsPage(requestId, objectId, data);
            case "BOARD_COPY_TODO":
                return copyTodo(requestId, objectId, data);
            case "UPDATE_USERBOARD":
                return updateUserBoard(type, requestId, objectId, itemId, data);
            case "BOARD_MOVE_FILE":
                return moveFiles(requestId, objectId, data);
            case "BOARD_COPY_FILE":
                return copyFiles(requestId, objectId, data);
            case "GET_PAGES_FILES_FOLDERS_PUBLIC_URL":
                return publicUrl(requestId, objectId, data);
            case "CREATE_BOARD_SIGNATURE":
                return createSignature(requestId, objectId, data);
            case "BATCH_UPDATE_SIGNATURE_SIGNEES":
                return signees(requestId, objectId, itemId, data);
            case "CREATE_SIGNATURE_SIGNEE":
                return createSignee(requestId, objectId, itemId, data);
            case "CREATE_PAGE_SIGNATURE_ELEMENT":
                return signatureElement(requestId, objectId, itemId, data);
            case "START_SIGNATURE":
                return startSignature(requestId, objectId, itemId);
            case "LOCAL_UPDATE_SIGNATURE_ELEMENT":
                return fillElement(requestId, objectId, itemId, data);
            case "SUBMIT_SIGNED_SIGNATURE_ELEMENTS":
                return submitSigned(requestId, objectId, itemId);
            case "DECLINE_SIGNATURE_ELEMENTS":
                return declineSigned(requestId, objectId, itemId, data.optString("message", null));
            case "REORDER_SIGNATURE_SIGNEE":
                return reorderSignees(requestId, objectId, itemId, data.optJSONArray("signees"));
            case "BOARD_REQUEST_UPLOAD_SIGNEE_SIGNATURE":
                return signeeSignature(requestId, objectId, itemId, data);
            case "UPDATE_ME_UPDATE_SIGNATURE":
                return mySignature(requestId, data);
            case "UPLOAD_PAGE_SIGNATURE_ELEMENT_RESOURCE":
                return fieldResource(requestId, objectId, itemId, data);
            case "UPDATE_BOARD_SIGNATURE":
                return updateSignature(type, requestId, objectId, itemId, data);
            case "GET_RESOURCE_PATH":
                return resourcePath(requestId, objectId, itemId, data.optString("resource_name"));
            case "ASSIGN_PAGE_SIGNATURE_ELEMENT":
                return assignElement(requestId, objectId, itemId, data.optString("signee_id"));
            case "GET_ORG_GROUP_CAP":
                return orgGroupCap(requestId, data.optString("group_id"));
            case "READ_APP_CONFIG":
                return appConfig(requestId);
            case "GET_COMMENT_ROSTER":
                return commentRoster(requestId, objectId, data.optString("comment_id"));
            case "QUERY_RSVP_STATUS":
                return queryRsvp(requestId, objectId, data);
            case "DISMISS_MEET":
                return dismissMeet(requestId, objectId != null ? objectId : userId, data);
            case "RESET_MEET_LOG_SEND_STATUS":
                return meetLogSending(requestId, data);
            case "USER_LOAD_DURATION_SCHEDULED_BOARDS":
                return scheduledBoards(requestId, objectId != null ? objectId : userId, data);
            case "GET_MEET_OWNER_USER_CAP":
                return meetOwnerCap(requestId, data);
            case "BOARD_GET_BOTS":
                return boardBots(requestId, objectId);
            case "GET_WORKFLOW_STEP_BY_BASE_OBJECT":
                return stepOf(requestId, objectId, data.optString("base_object_id"));
            case "QUERY_OBJECT_BY_SEQUENCE":
                return bySequence(requestId, objectId, data);
            case "POST_USER_ACTIVITY":
                return userActivity(requestId, objectId != null ? objectId : userId, data);
            case "enter_foreground":
                return enteredForeground(requestId);
            case "GET_DEFAULT_AVATAR":
                return defaultAvatar(requestId, data.optString("initials"));
            case "READ_ORG_BY_DOMAIN":
                return orgByDomain(requestId, data.optString("domain", null));
            case "UPDATE_TODO":
                return todoUpdated(requestId, objectId, itemId, data);
            case "CREATE_TODO_COMMENT":
                return todoComment(requestId, objectId, itemId, data);
            default:
                return item(type, requestId, objectId, itemId, data);
        }
    }

    private JSONObject register(String requestId, JSONObject data) throws JSONException {
        String login = data.optString("email", data.optString("phone_number", ""));
        if (login.isEmpty()) {
            return failure(requestId, 400, "email or phone number is required");
        }
        if (logins.containsKey(login)) {
            return failure(requestId, 409, "account already exists");
        }
        String id = UUID.randomUUID().toString();
        Map<String, Object> user = entity(id, ROOT);
        Object password = data.has("passcode") ? data.remove("passcode") : data.remove("password");
        data.remove("is_org_admin"); // the admin console's (setOrgAdmin), not the user's own
        putAll(user, data);
        // One who signs up on the org's portal is one of its own users (type 100), not a client (120).
        user.putIfAbsent("user_type", 100);
        if (!user.containsKey("name")) {
            user.put("name", (data.optString("first_name") + " " + data.optString("last_name")).trim());
        }
        user.put("created_time", System.currentTimeMillis());
        logins.put(login, id);
        joinOrg(id);
        passwords.put(id, password == null ? null : String.valueOf(password));
        String token = UUID.randomUUID().toString();
        tokens.put(token, id);
        return success(requestId, new JSONObject().put("user_id", id).put("access_token", token));
    }

    private JSONObject login(String requestId, JSONObject data) throws JSONException {
        JSONObject unpaid = unpaidOrg(requestId);
        if (unpaid != null) {
            return unpaid;
        }
        String id;
        if (data.has("access_token") || "token".equals(data.optString("type"))) {
            id = tokens.get(data.optString("access_token", data.optString("token")));
        } else {
            id = logins.get(data.optString("email", data.optString("phone_number", "")));
            String password = id == null ? null : passwords.get(id);
            if (password != null && !password.equals(data.optString("password"))) {
                id = null;
            }
        }
        if (id == null) {
            return failure(requestId, 401, "invalid credentials");
        }
        JSONObject secondFactor = "local_user".equals(data.optString("type")) ? secondFactor(requestId, id, data) : null;
        if (secondFactor != null) {
            return secondFactor;
        }
        userId = id;
        accountOf(id);
        notifyUserState(null);
        return success(requestId, new JSONObject().put("user_id", id));
    }

    // ---- accounts: each user signed in on this client has one (the client's own, as a device's) ----

    /** The account of a user signed in here, made at the first login: the domain, the user, logged in. */
    private String accountOf(String user) {
        String id = null;
        for (Map.Entry<String, String> e : accounts.entrySet()) {
            if (e.getValue().equals(user)) {
                id = e.getKey();
            }
        }
        if (id == null) {
            id = UUID.randomUUID().toString();
            accounts.put(id, user);
            Map<String, Object> account = entity(id, ROOT);
            account.put("domain", server.domain.replaceFirst("^https?://", ""));
            account.put("user_id", user);
            account.put("org_id", server.orgId);
            account.put("email", value(user, ROOT, "email"));
            account.put("created_time", System.currentTimeMillis());
        }
        entity(id, ROOT).put("status", "LOGGED_IN");
        return id;
    }

    private JSONObject account(String type, String requestId, JSONObject data) throws JSONException {
        if ("LIST_ACCOUNT".equals(type)) {
            JSONArray list = new JSONArray();
            for (String id : accounts.keySet()) {
                list.put(new JSONObject().put("id", id));
            }
            return success(requestId, new JSONObject().put("accounts", list));
        }
        if ("ADD_ACCOUNT".equals(type) && otherServer(data.optString("domain")) != null) {
            return addAccountOn(otherServer(data.optString("domain")), requestId, data);
        }
        if ("ADD_ACCOUNT".equals(type)) {
            JSONObject answer = login(requestId, data);
            return !"RESPONSE_SUCCESS".equals(answer.optString("code"))
                    ? answer : success(requestId, new JSONObject().put("account_id", accountOf(userId)));
        }
        String id = data.optString("account_id");
        String user = accounts.get(id);
        if (user == null) {
            return failure(requestId, 404, "no such account");
        }
        if ("LOGOUT_ACCOUNT".equals(type) || "DELETE_ACCOUNT".equals(type)) {
            entity(id, ROOT).put("status", "LOGGED_OUT");
            if ("DELETE_ACCOUNT".equals(type)) {
                accounts.remove(id);
            }
            if (user.equals(userId)) {
                userId = null;
                notifyUserState(user);
            }
        }
        return success(requestId, null);
    }

    private JSONObject createBoard(String requestId, JSONObject data) throws JSONException {
        if (userId == null) {
            return failure(requestId, 401, "not logged in");
        }
        String boardId = UUID.randomUUID().toString();
        Map<String, Object> board = entity(boardId, ROOT);
        putAll(board, data);
        routeToChannel(board);
        board.put("created_time", System.currentTimeMillis());
        // A new binder is last updated when it is made.
        board.put("last_feed_timestamp", board.get("created_time"));
        if (data.optBoolean("is_sr")) {
            // A new service request is open (10).
            board.put("acd_sr_status", 10);
        }
        String member = UUID.randomUUID().toString();
        Map<String, Object> owner = entity(boardId, member);
        owner.put("user_id", userId);
        owner.put("is_owner", true);
        list(boardId, "users").add(member);
        board.put("owner", member);
        board.put("self_member", member);
        board.put("members_count", 1L);
        String userBoard = addItem(userId, "user_boards", new JSONObject().put("board_id", boardId).put("inner_board_id", boardId));
        board.put("user_board", userBoard);
        return success(requestId, new JSONObject().put("id", boardId).put("board_id", boardId)
                .put("user_board", userBoard));
    }

    private JSONObject deleteBoard(String requestId, String boardId) throws JSONException {
        if (leaves(boardId)) {
            return expel(requestId, boardId, new JSONObject().put("user_id", userId));
        }
        if (boardId == null || store.remove(boardId) == null) {
            return failure(requestId, 404, "no such binder");
        }
        if (userId != null) {
            for (String ub : new ArrayList<>(list(userId, "user_boards"))) {
                if (boardId.equals(value(userId, ub, "board_id"))) {
                    removeItem(userId, "user_boards", ub);
                }
            }
        }
        return success(requestId, null);
    }

    /** The user's board of the binder; when missing, added to the user's list if add is set. */
    private String userBoard(String user, String boardId, boolean add) throws JSONException {
        for (String ub : list(user, "user_boards")) {
            if (boardId.equals(value(user, ub, "board_id"))) {
                return ub;
            }
        }
        return add ? addItem(user, "user_boards", new JSONObject().put("board_id", boardId).put("inner_board_id", boardId)) : null;
    }

    /**
     * By board id only a member's board is found; by meet key anyone may look the meeting up: a
     * guest (no user signed in) by the guest user its device was given (device_id).
     */
    private JSONObject queryUserBoard(String type, String requestId, String user, JSONObject data) throws JSONException {
        boolean byKey = type.endsWith("MEET_KEY");
        Server accountServer = byKey ? accountServer(user) : null;
        String account = user;
        if (accountServer != null) {
            return onServerOf(accountServer, () -> queryUserBoard(type, requestId, account, data));
        }
        String boardId = byKey ? findMeet(data.optString("meet_key")) : data.optString("id");
        if (byKey && user == null && userId == null) {
            user = guest(data.optString("device_id"));
        }
        String id = user == null || boardId == null || !store.containsKey(boardId) ? null : userBoard(user, boardId, byKey);
        return id == null ? failure(requestId, 404, "no such binder") : success(requestId, new JSONObject().put("id", id));
    }

    /** Adds the users named by id or email as members of the binder, with its board in their lists. */
    private JSONObject invite(String requestId, String boardId, JSONObject data) throws JSONException {
        if (boardId == null || !store.containsKey(boardId)) {
            return failure(requestId, 404, "no such binder");
        }
        List<String> users = new ArrayList<>();
        JSONArray ids = data.optJSONArray("user_ids");
        JSONArray emails = data.optJSONArray("emails");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            users.add(ids.optString(i));
        }
        for (int i = 0; emails != null && i < emails.length(); i++) {
            if (!logins.containsKey(emails.optString(i))) {
                return failure(requestId, 404, "no such user: " + emails.optString(i));
            }
            users.add(logins.get(emails.optString(i)));
        }
        for (String user : users) {
            if (userBoard(user, boardId, false) == null) {
                addItem(boardId, "users", new JSONObject().put("user_id", user).put("access_type", data.optInt("access_type")));
                userBoard(user, boardId, true);
                tellUser(user, "BTOM", boardId, null);
            }
        }
        entity(boardId, ROOT).put("members_count", (long) list(boardId, "users").size());
        return success(requestId, null);
    }

    private String findMeet(String meetKey) {
        for (Map.Entry<String, Map<String, Map<String, Object>>> e : store.entrySet()) {
            Map<String, Object> root = e.getValue().get(ROOT);
            if (root != null && meetKey != null && meetKey.equals(root.get("meet_key"))) {
                return e.getKey();
            }
        }
        return null;
    }

    private String addRoster(String boardId, JSONObject data, boolean host) throws JSONException {
        String invited = invitedRoster(boardId, host);
        if (invited != null) {
            return invited;
        }
        JSONObject roster = new JSONObject().put("user_id", userId).put("is_host", host).put("isonline", true)
                .put("invite_response", 2);
        if (userId != null) {
            roster.put("first_name", value(userId, ROOT, "first_name")).put("last_name", value(userId, ROOT, "last_name"));
        } else {
            roster.put("first_name", data.optString("my_roster_name")).put("display_email", data.optString("my_roster_email"));
        }
        return addItem(boardId, "rosters", roster);
    }

    private JSONObject startMeet(String requestId, JSONObject data) throws JSONException {
        if (userId == null) {
            return failure(requestId, 401, "not logged in");
        }
        String boardId = data.optString("board_id", UUID.randomUUID().toString());
        Map<String, Object> meet = entity(boardId, ROOT);
        String meetKey = data.optString("meet_key", scheduledKey(meet));
        JSONArray tags = (JSONArray) data.remove("tags");
        putAll(meet, data);
        meet.put("meet_key", meetKey);
        startedMeet(boardId, meet, tags);
        meet.put("host", userId);
        meet.put("start_time", System.currentTimeMillis());
        meet.remove("end_time");
        audioConference(meet, meetKey);
        meet.put("video_conf_id", meetKey);
        desktopShareConf(meet, meetKey);
        orgDialIn(meet);
        String roster = addRoster(boardId, data, true);
        mine(boardId).put("myself_roster", roster);
        meet.put("host_roster", roster);
        userBoard(userId, boardId, true); // the host's entry of it, where the meeting's screens read its link
        return success(requestId, new JSONObject().put("board_id", boardId).put("meet_key", meetKey)
                .put("roster_id", roster));
    }

    private JSONObject joinMeet(String requestId, JSONObject data) throws JSONException {
        String boardId = findMeet(data.optString("meet_key"));
        if (boardId == null || value(boardId, ROOT, "end_time") != null) {
            return failure(requestId, 404, "no such meeting");
        }
        if (Boolean.TRUE.equals(value(boardId, ROOT, "is_locked"))) {
            return failure(requestId, 423, "meeting is locked");
        }
        // The join screens check its password themselves and send it only as typed (a signed-in user's join
        // sends none, MeetJoinHandler; a guest's link screen asks none): one sent is checked, none is not refused.
        Object password = data.has("password") ? value(boardId, ROOT, "password") : null;
        if (password != null && !password.equals(data.optString("password"))) {
            return failure(requestId, 403, "wrong meeting password");
        }
        String roster = addRoster(boardId, data, false);
        mine(boardId).put("myself_roster", roster);
        return success(requestId, new JSONObject().put("board_id", boardId)
                .put("meet_key", data.optString("meet_key")).put("roster_id", roster));
    }

    private JSONObject leaveMeet(String requestId, JSONObject data, boolean end) throws JSONException {
        String boardId = findMeet(data.optString("meet_key"));
        if (boardId == null) {
            return failure(requestId, 404, "no such meeting");
        }
        for (String roster : new ArrayList<>(list(boardId, "rosters"))) {
            if (end || (userId != null && userId.equals(value(boardId, roster, "user_id")))
                    || roster.equals(data.optString("roster_id"))) {
                removeItem(boardId, "rosters", roster);
            }
        }
        if (end || list(boardId, "rosters").isEmpty()) {
            entity(boardId, ROOT).put("end_time", System.currentTimeMillis());
            entity(boardId, ROOT).put("is_meet_started", false);
            entity(boardId, ROOT).put("is_meet_ended", true);
            boardEvent(boardId, "SUBSCRIBE_MEET_JOIN_STATUS", new JSONObject().put("name", "MEET_ENDED")); // its rings close
        }
        if (end) {
            boardEvent(boardId, new JSONObject().put("name", "MEET_ENDED")); // the host's end, to its members
        }
        own.remove(boardId);
        return success(requestId, null);
    }

    /** This client's own part of the meeting held in the binder. */
    private Map<String, Object> mine(String boardId) {
        Map<String, Object> mine = own.get(boardId);
        if (mine == null) {
            mine = new HashMap<>();
            own.put(boardId, mine);
        }
        return mine;
    }

    /** Sets a roster flag and tells the roster list's subscribers. */
    private void setRoster(String boardId, String roster, String flag, boolean on) {
        if (store.get(boardId).containsKey(roster)) {
            entity(boardId, roster).put(flag, on);
            notifyList(boardId, "rosters", roster, "UPDATE");
        }
    }

    /** The host's and presenter's controls of a running meeting (the meeting's binder is object_id). */
    private JSONObject meetAction(String type, String requestId, String boardId, JSONObject data) throws JSONException {
        if (boardId == null || !store.containsKey(boardId) || value(boardId, ROOT, "meet_key") == null) {
            return failure(requestId, 404, "no such meeting");
        }
        Map<String, Object> meet = entity(boardId, ROOT);
        String roster = "RECLAIM_HOST".equals(type) ? (String) mine(boardId).get("myself_roster") : data.optString("roster_id");
        switch (type) {
            case "SET_PRESENTER":
            case "SET_HOST":
            case "RECLAIM_HOST": {
                String role = "SET_PRESENTER".equals(type) ? "presenter" : "host";
                Object previous = meet.get(role + "_roster");
                if (previous != null) {
                    setRoster(boardId, (String) previous, "is_" + role, false);
                }
                meet.put(role + "_roster", roster);
                setRoster(boardId, roster, "is_" + role, true);
                break;
            }
            case "REMOVE_ROSTER":
                if (!removeItem(boardId, "rosters", roster)) {
                    return failure(requestId, 404, "no such roster");
                }
                break;
            case "MUTE_ALL_V2":
                for (String id : list(boardId, "rosters")) {
                    if (!id.equals(meet.get("host_roster"))) {
                        setRoster(boardId, id, "is_voip_muted", true);
                    }
                }
                break;
            case "MUTE_V2":
            case "UNMUTE_V2": {
                JSONArray ids = data.optJSONArray("roster_ids");
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    setRoster(boardId, ids.getString(i), "is_voip_muted", "MUTE_V2".equals(type));
                }
                break;
            }
            case "SET_RECORDING_STATE":
                meet.put("recording_status", data.opt("state"));
                break;
            case "MEET_LOCK":
            case "MEET_UNLOCK":
                meet.put("is_locked", "MEET_LOCK".equals(type));
                break;
            default:
                // SWITCH_PAGE: the meeting shares the page, by the sender's roster; its subscribers hear of it.
                meet.put("page_share_is_started", true);
                meet.put("page_share_sharing_page", data.optString("page_id"));
                meet.put("page_share_actor_id", mine(boardId).get("myself_roster"));
                boardEvent(boardId, new JSONObject().put("name", "MEET_PAGE_SHARING_SWITCHED"));
        }
        return success(requestId, null);
    }

    /**
     * CREATE_x adds an x to the list of x (CREATE_TODO to "todos") of the object, or of the entity
     * item_id names (a folder); UPDATE_x sets the data on the item named by x_id (or by the last
     * word's id: UPDATE_WORKFLOW_STEP's step_id) or item_id (the object itself when none is named);
     * DELETE_x removes it, or each id listed under the list's name (DELETE_FILE's "files",
     * DELETE_PAGE_ELEMENT's "elements"). Steps sent along are added to, or updated on, the item.
     */
    private JSONObject item(String type, String requestId, String objectId, String itemId, JSONObject data)
            throws JSONException {
        int sep = type.indexOf('_');
        String verb = sep < 0 ? type : type.substring(0, sep);
        String kind = sep < 0 ? "" : type.substring(sep + 1);
        if (!"CREATE".equals(verb) && !"UPDATE".equals(verb) && !"DELETE".equals(verb)) {
            return failure(requestId, 501, "request not supported: " + type);
        }
        String owner = objectId != null ? objectId : userId;
        if (owner == null) {
            return failure(requestId, 401, "not logged in");
        }
        String name = kind.toLowerCase();
        String last = name.substring(name.lastIndexOf('_') + 1);
        String key = data.has(name + "_id") ? name + "_id" : last + "_id";
        JSONArray steps = data.optJSONArray("steps");
        data.remove("steps");
        if ("CREATE".equals(verb)) {
            if ("FOLDER".equals(kind)) {
                data.put("updated_time", System.currentTimeMillis()); // a new folder was last updated when made
            }
            String id = addItem(owner, itemId != null ? itemId : ROOT, listOf(kind), data);
            steps(owner, id, steps);
            return success(requestId, new JSONObject().put("id", id).put(name + "_id", id));
        }
        Map<String, Map<String, Object>> object = store.get(owner);
        if (data.has("is_complete")) {
            // Marked done as is_complete, read as is_completed.
            data.put("is_completed", data.remove("is_complete"));
        }
        pinPlace(data); // a pin moved
        JSONArray ids = !"DELETE".equals(verb) ? null
                : data.has(listOf(kind)) ? data.optJSONArray(listOf(kind)) : data.optJSONArray(listOf(last));
        if (ids == null) {
            ids = new JSONArray().put(data.has(key) ? data.remove(key) : itemId != null ? itemId : ROOT);
        }
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.getString(i);
            String property = object == null || !object.containsKey(id) || ROOT.equals(id) ? null
                    : findList(owner, id, "DELETE".equals(verb));
            if ("DELETE".equals(verb)) {
                if (property == null) {
                    return failure(requestId, 404, "no such item");
                }
                object.remove(id);
            } else if (object == null || !object.containsKey(id)) {
                return failure(requestId, 404, "no such item");
            } else {
                JSONObject settings = data.optJSONObject("group_settings");
                Object kept = object.get(id).get("group_settings");
                if (settings != null && kept instanceof JSONObject) {
                    // The org's settings an update carries join those it has.
                    for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                        String k = keys.next();
                        ((JSONObject) kept).put(k, settings.get(k));
                    }
                    data.remove("group_settings");
                }
                putAll(object.get(id), data);
                steps(owner, id, steps);
            }
            if (property != null) {
                notifyList(owner, property, id, verb);
            }
        }
        return success(requestId, null);
    }

    /**
     * Steps without an id (or "new-step") join the item's steps, the others are updated or, marked
     * is_deleted, removed; assignees become the binder's members.
     */
    private void steps(String boardId, String item, JSONArray steps) throws JSONException {
        for (int i = 0; steps != null && i < steps.length(); i++) {
            JSONObject step = steps.getJSONObject(i);
            String id = (String) step.remove("step_id");
            for (String member : list(boardId, "users")) {
                if (step.optString("assignee_user_id").equals(value(boardId, member, "user_id"))) {
                    step.put("assignee", member);
                }
            }
            if (id == null || "new-step".equals(id)) {
                addItem(boardId, item, "steps", step);
            } else if (step.optBoolean("is_deleted") && findList(boardId, id, true) != null) {
                store.get(boardId).remove(id);
                notifyList(boardId, "steps", id, "DELETE");
            } else {
                putAll(entity(boardId, id), step);
                notifyList(boardId, "steps", id, "UPDATE");
            }
        }
    }

    /**
     * A submitted step takes the status sent, else 20 (done); a reopened one is back at 10. One
     * submitted with its decline button is declined (30), and so is its transaction (50).
     */
    private JSONObject step(String type, String requestId, String boardId, JSONObject data) throws JSONException {
        String step = data.optString("step_id");
        if (boardId == null || !store.containsKey(boardId) || !store.get(boardId).containsKey(step)) {
            return failure(requestId, 404, "no such step");
        }
        boolean decline = !type.startsWith("REOPEN") && declines(boardId, step, data.optString("btn_id"));
        data.put("status", type.startsWith("REOPEN") ? 10 : decline ? 30 : data.optInt("status", 20));
        putAll(entity(boardId, step), data);
        notifyList(boardId, "steps", step, "UPDATE");
        if (decline) {
            String transaction = (String) value(boardId, step, "parent");
            entity(boardId, transaction).put("status", 50);
            notifyList(boardId, "transactions", transaction, "UPDATE");
        } else {
            settleTransaction(boardId, step);
        }
        return success(requestId, null);
    }

    /** Whether the step's button of that id is its decline: of type ACTION_TYPE_DECLINE among the step's actions. */
    private boolean declines(String boardId, String step, String button) throws JSONException {
        Object actions = value(boardId, step, "actions");
        JSONArray buttons = new JSONArray(actions instanceof String ? (String) actions : "[]");
        for (int i = 0; i < buttons.length(); i++) {
            if (button.equals(buttons.getJSONObject(i).optString("id"))) {
                return "ACTION_TYPE_DECLINE".equals(buttons.getJSONObject(i).optString("type"));
            }
        }
        return false;
    }

    // ---- live meetings, calls and calendar ----

    /** This device's guest user (GET_ANOYMOUS_USER), made on the first ask. */
    private String guestId;

    /**
     * GET_ANOYMOUS_USER: one with no account who joins a meeting by its link is a guest user of the
     * server, one a device, with no login and no org.
     */
    private JSONObject anonymousUser(String requestId) throws JSONException {
        if (guestId == null) {
            guestId = UUID.randomUUID().toString();
            Map<String, Object> guest = entity(guestId, ROOT);
            guest.put("is_anonymous", true);
            guest.put("created_time", System.currentTimeMillis());
        }
        return success(requestId, new JSONObject().put("user_id", guestId));
    }

    /** The guest user of that id, else null. */
    private String guest(String id) {
        return id != null && Boolean.TRUE.equals(value(id, ROOT, "is_anonymous")) ? id : null;
    }

    /**
     * The meeting's audio conference, on the media server in this process: audio engines join it by
     * its id. The phone conference lists no dial-in numbers unless the org holds some (orgDialIn).
     */
    private static void audioConference(Map<String, Object> meet, String meetKey) {
        meet.put("audio_conf_id", meetKey);
        meet.put("audio_conf_address", "in-process");
        meet.put("telephone_conf", "{\"numbers\":[]}");
    }

    /** The signed-in user's roster among those invited to the meeting, now joined; null if not invited. */
    private String invitedRoster(String boardId, boolean host) {
        for (String roster : list(boardId, "rosters")) {
            if (userId != null && userId.equals(value(boardId, roster, "user_id"))
                    && !Boolean.TRUE.equals(value(boardId, roster, "isonline"))) {
                Map<String, Object> entity = entity(boardId, roster);
                entity.put("isonline", true);
                entity.put("invite_response", 2);
                entity.put("is_host", host);
                notifyList(boardId, "rosters", roster, "UPDATE");
                return roster;
            }
        }
        return null;
    }

    /**
     * Invites people into a running meeting: each gets a roster that waits for an answer, and a
     * user of this server finds the meeting's binder in their list (as a ring does).
     */
    private JSONObject inviteInMeet(String requestId, String boardId, JSONObject data) throws JSONException {
        if (boardId == null || value(boardId, ROOT, "meet_key") == null) {
            return failure(requestId, 404, "no such meeting");
        }
        List<JSONObject> invitees = new ArrayList<>();
        JSONArray ids = data.optJSONArray("user_ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            invitees.add(new JSONObject().put("user_id", ids.getString(i)));
        }
        JSONArray emails = data.optJSONArray("emails");
        for (int i = 0; emails != null && i < emails.length(); i++) {
            String user = logins.get(emails.getString(i));
            invitees.add(user != null ? new JSONObject().put("user_id", user) : new JSONObject().put("email", emails.getString(i)));
        }
        JSONArray phones = data.optJSONArray("phone_nums");
        for (int i = 0; phones != null && i < phones.length(); i++) {
            invitees.add(new JSONObject().put("phone_number", phones.getString(i)));
        }
        for (JSONObject invitee : invitees) {
            String user = invitee.optString("user_id", null);
            boolean listed = false;
            for (String roster : list(boardId, "rosters")) {
                listed |= user != null && user.equals(value(boardId, roster, "user_id"));
            }
            if (listed) {
                continue;
            }
            if (user != null) {
                invitee.put("first_name", value(user, ROOT, "first_name")).put("last_name", value(user, ROOT, "last_name"));
                userBoard(user, boardId, true);
            }
            addItem(boardId, "rosters", invitee.put("is_host", false).put("isonline", false).put("invite_response", 0));
        }
        return success(requestId, null);
    }

    /** Board events (SUBSCRIBE_BOARD) to the meeting's subscribers on every client: {event: [{name, ...}]}. */
    private void boardEvent(String boardId, JSONObject event) throws JSONException {
        boardEvent(boardId, "SUBSCRIBE_BOARD", event);
    }

    /** The same to the meeting's subscribers of that type (SUBSCRIBE_MEET_JOIN_STATUS: by its meet_key). */
    private void boardEvent(String boardId, String type, JSONObject event) throws JSONException {
        for (MxBinderSdkCoreWrapper client : new ArrayList<>(server.clients)) {
            for (Subscription sub : new ArrayList<>(client.subscriptions.values())) {
                if (type.equals(sub.type) && boardId.equals(sub.objectId)) {
                    JSONObject body = new JSONObject().put("object_id", boardId).put("event", new JSONArray().put(event));
                    client.push(sub.requestId, success(sub.requestId, body));
                }
            }
        }
    }

    /** What a meeting's binder keeps of its session: server logs, page sharing, video, editing, recording. */
    private JSONObject meetRecord(String type, String requestId, String boardId, JSONObject data) throws JSONException {
        if (boardId == null || !store.containsKey(boardId)) {
            return failure(requestId, 404, "no such binder");
        }
        Map<String, Object> meet = entity(boardId, ROOT);
        switch (type) {
            case "POST_LOG": {
                JSONArray lines = data.optJSONArray("log");
                for (int i = 0; lines != null && i < lines.length(); i++) {
                    list(boardId, "meet_logs").add(lines.getJSONObject(i).optString("message"));
                }
                return success(requestId, null);
            }
            case "STOP_PAGE_SHARING":
                meet.remove("page_share_is_started");
                meet.remove("page_share_sharing_page");
                meet.remove("page_share_actor_id");
                boardEvent(boardId, new JSONObject().put("name", "MEET_PAGE_SHARING_STOPPED"));
                return success(requestId, null);
            case "VIDEO_UPDATE_STATUS":
                boardEvent(boardId, new JSONObject().put("name", "MEET_VIDEO_STATUS_UPDATE").put("page_id", data.optString("page_id"))
                        .put("status", data.optInt("state")).put("timestamp", data.optLong("timestamp")));
                return success(requestId, null);
            case "GET_MEET_RECORDING_PUBLIC_URL": {
                Object recording = meet.get("recording_url");
                return recording == null ? failure(requestId, 404, "no recording")
                        : success(requestId, new JSONObject().put("url", recording));
            }
            default: {
                // BOARD_LOCK_PAGE_EDITOR / BOARD_UNLOCK_PAGE_EDITOR: one editor of a page at a time.
                String page = "page_editor_" + data.optLong("page_sequence");
                Object editor = meet.get(page);
                if (editor != null && !editor.equals(userId)) {
                    return failure(requestId, 409, "page is being edited");
                }
                if (type.startsWith("BOARD_LOCK")) {
                    meet.put(page, userId);
                } else {
                    meet.remove(page);
                }
                return success(requestId, null);
            }
        }
    }

    /** A meeting's state by its key (0 ended or unknown, 1 scheduled, 2 started) and its dial-in numbers. */
    private JSONObject meetQuery(String type, String requestId, JSONObject data) throws JSONException {
        String boardId = findMeet(data.optString("meet_key"));
        if ("SESSION_QUERY_STATUS".equals(type)) {
            int status = boardId == null || value(boardId, ROOT, "end_time") != null ? 0
                    : value(boardId, ROOT, "host_roster") != null ? 2 : 1;
            return success(requestId, new JSONObject().put("session_status", status));
        }
        if (boardId == null) {
            return failure(requestId, 404, "no such meeting");
        }
        Object conf = value(boardId, ROOT, "telephone_conf");
        return success(requestId, conf == null ? new JSONObject().put("numbers", new JSONArray()) : new JSONObject(String.valueOf(conf)));
    }

    /** A scheduled meeting keeps its key when it starts; a new one gets a new key. */
    private static String scheduledKey(Map<String, Object> meet) {
        Object key = meet.get("meet_key");
        return key != null ? String.valueOf(key) : String.valueOf(100000000L + (long) (Math.random() * 899999999L));
    }

    /**
     * A scheduled meeting: a binder of its own with the meeting's times, topic, agenda, time zone,
     * repeat rule, reminder and switches, its tags as the binder's tags, the scheduler as its host
     * and owner, and the binder in the scheduler's list.
     */
    private JSONObject scheduleMeet(String requestId, JSONObject data) throws JSONException {
        if (userId == null) {
            return failure(requestId, 401, "not logged in");
        }
        String boardId = UUID.randomUUID().toString();
        Map<String, Object> meet = entity(boardId, ROOT);
        String key = scheduledKey(meet);
        JSONArray tags = (JSONArray) data.remove("tags");
        putAll(meet, data);
        meetPassword(meet);
        meet.put("name", data.optString("topic"));
        meet.put("meet_topic", data.optString("topic"));
        meet.put("meet_agenda", data.optString("agenda"));
        meet.put("meet_timezone", data.optString("timezone"));
        meet.put("meet_reminder_interval", data.optLong("reminder_interval"));
        meet.put("auto_recording", "1".equals(data.optString("auto_recording")));
        meet.put("meet_key", key);
        meet.put("meet_session_key", key);
        meet.put("is_meet", true);
        meet.put("board_id", boardId);
        meet.put("inner_board_id", boardId);
        meet.put("created_time", System.currentTimeMillis());
        meet.put("host", userId);
        String owner = addItem(boardId, "users", new JSONObject().put("user_id", userId).put("is_owner", true));
        meet.put("owner", owner);
        meet.put("members_count", 1L);
        for (int i = 0; tags != null && i < tags.length(); i++) {
            addItem(boardId, "tags", tags.getJSONObject(i));
        }
        String entry = listMeeting(userId, boardId);
        return success(requestId, new JSONObject().put("id", entry).put("board_id", boardId).put("meet_key", key));
    }

    /**
     * A password-protected meeting's password is the server's to make (the app sends none for a
     * new meeting, only the one it has when a meeting is scheduled again); unprotected, it has none.
     */
    private static void meetPassword(Map<String, Object> meet) {
        if (!Boolean.TRUE.equals(meet.get("is_password_protected"))) {
            meet.remove("password");
        } else if (meet.get("password") == null) {
            meet.put("password", String.valueOf(100000 + (long) (Math.random() * 900000)));
        }
    }

    /** The meeting's entry in the user's list of binders, also listed in their meetings ("meets"). */
    private String listMeeting(String user, String boardId) throws JSONException {
        String entry = userBoard(user, boardId, true);
        if (!list(user, "meets").contains(entry)) {
            list(user, "meets").add(entry);
            notifyList(user, "meets", entry, "ADD");
        }
        return entry;
    }

    /** Invites people to a scheduled meeting: they become its binder's members and find it among their meetings. */
    private JSONObject meetInvite(String requestId, String boardId, JSONObject data) throws JSONException {
        JSONObject answer = invite(requestId, boardId, data);
        if ("RESPONSE_SUCCESS".equals(answer.optString("code"))) {
            for (String member : list(boardId, "users")) {
                listMeeting(String.valueOf(value(boardId, member, "user_id")), boardId);
            }
        }
        return answer;
    }

    /** The user's meetings scheduled to start in the range, if one is given. */
    private JSONObject meetsBetween(String requestId, String user, JSONObject data) throws JSONException {
        if (user == null) {
            return failure(requestId, 401, "not logged in");
        }
        long from = data.optLong("from_timestamp"), to = data.optLong("to_timestamp");
        JSONArray meets = new JSONArray();
        for (String ub : list(user, "meets")) {
            String boardId = String.valueOf(value(user, ub, "board_id"));
            long start = getPropertyLongValue(boardId, ROOT, "scheduled_start_time");
            if (Boolean.TRUE.equals(value(boardId, ROOT, "is_meet")) && (from <= 0 || (start >= from && start < to))) {
                meets.put(new JSONObject().put("id", ub));
            }
        }
        return success(requestId, new JSONObject().put("meets", meets).put("MEET_STATE_UPTODATE", true));
    }

    /** A user's board entry shows its board's own properties (a meeting's topic and times) that it lacks. */
    private Object ofBoard(Map<String, Object> entry, String property) {
        Object board = entry.get("board_id");
        return board == null || board.equals(entry.get("id")) || !store.containsKey(board) ? null : value((String) board, ROOT, property);
    }

    /**
     * Whether the roster is this client's own in the meeting held in the binder; a member of the
     * binder (in its "users") is this client's own when it is the signed-in user.
     */
    private boolean isMyself(String boardId, String roster) {
        Map<String, Object> mine = own.get(boardId);
        if (store.containsKey(boardId) && list(boardId, "users").contains(roster)) {
            return userId != null && userId.equals(store.get(boardId).get(roster).get("user_id"));
        }
        return mine != null && (roster.equals(mine.get("myself_roster")) || roster.equals(mine.get("myself_waiting_user")));
    }

    // ---- page sharing ----

    /** The binder files lists asked for with their pages (is_load_pages), by request id. */
    private final java.util.Set<String> pageLoads = new java.util.HashSet<>();

    /**
     * A binder's files with their pages (RETRIEVE_LIST of files filtered is_load_pages, as a
     * meeting's file viewer asks); its subscriber is then told of pages made and removed.
     */
    private JSONObject filesWithPages(String requestId, JSONObject req, String boardId) throws JSONException {
        JSONObject options = req.optJSONObject("options");
        if (options != null && options.optBoolean("is_subscribe")) {
            pageLoads.add(requestId);
        }
        JSONArray files = new JSONArray();
        for (String fileId : list(boardId, "files")) {
            JSONArray pages = new JSONArray();
            for (String page : list(boardId, fileId, "pages")) {
                pages.put(new JSONObject().put("id", page));
            }
            files.put(new JSONObject().put("id", fileId).put("pages", pages));
        }
        return success(requestId, new JSONObject().put("object_id", boardId).put("files", files));
    }

    /** A page made (ADD) or removed (DELETE): PAGE_CREATE/PAGE_DELETE of its file to the files-with-pages subscribers. */
    private void notifyFilePages(String boardId, String pageId, String operation) {
        Object fileId = value(boardId, pageId, "file");
        String change = "ADD".equals(operation) ? "PAGE_CREATE" : "DELETE".equals(operation) ? "PAGE_DELETE" : "PAGE_UPDATE";
        for (MxBinderSdkCoreWrapper client : new ArrayList<>(server.clients)) {
            for (Subscription s : new ArrayList<>(client.subscriptions.values())) {
                if (fileId == null || !client.pageLoads.contains(s.requestId) || !boardId.equals(s.objectId)) {
                    continue;
                }
                try {
                    JSONObject item = new JSONObject().put("id", fileId).put("operation", change).put("page_id", pageId);
                    JSONObject data = new JSONObject().put("object_id", boardId).put("files", new JSONArray().put(item));
                    client.push(s.requestId, success(s.requestId, data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // ---- a live meeting's video ----

    /**
     * The video server's word on a roster of the meeting whose video conference is confId (the
     * video engine, mxvideo, joins it in this process): whether it is in the video session and
     * sends its camera, set on the meeting's roster and pushed to the roster list's subscribers.
     */
    public static void videoRoster(String confId, String rosterId, boolean inSession, boolean broadcasting) {
        for (Server s : servers.values()) {
            for (Map.Entry<String, Map<String, Map<String, Object>>> board : s.store.entrySet()) {
                Map<String, Object> meet = board.getValue().get(ROOT);
                if (meet != null && confId != null && confId.equals(meet.get("video_conf_id")) && !s.clients.isEmpty()) {
                    s.clients.get(0).setRoster(board.getKey(), rosterId, "is_in_video_session", inSession);
                    s.clients.get(0).setRoster(board.getKey(), rosterId, "is_broadcast", broadcasting);
                    return;
                }
            }
        }
    }

    /**
     * The co-browse server's word on the meeting held in boardId (the co-browse engine, mxcb,
     * shares its browser there): while a page is co-browsed, the meeting shares a desktop page
     * (page_type 80) of it, marked as co-browsing; when it closes, the page sharing stops.
     */
    public static void coBrowse(String boardId, String url) {
        for (Server s : servers.values()) {
            if (boardId != null && s.store.containsKey(boardId) && !s.clients.isEmpty()) {
                s.clients.get(0).coBrowsePage(boardId, url);
                return;
            }
        }
    }

    private void coBrowsePage(String boardId, String url) {
        Map<String, Object> meet = entity(boardId, ROOT);
        try {
            if (url != null) {
                String page = addItem(boardId, "pages", new JSONObject().put("page_type", 80).put("url", url).put("name", url));
                meet.put("page_share_is_started", true);
                meet.put("page_share_sharing_page", page);
                meet.put("desktop_share__is_cobrowsing", true);
            } else if (Boolean.TRUE.equals(meet.remove("desktop_share__is_cobrowsing"))) {
                meet.remove("page_share_is_started");
                meet.remove("page_share_sharing_page");
                boardEvent(boardId, new JSONObject().put("name", "MEET_PAGE_SHARING_STOPPED"));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- screen share ----

    /** The meeting's desktop-share conference (the screen-share engine, mxds, presents and attends there). */
    private static void desktopShareConf(Map<String, Object> meet, String meetKey) {
        meet.put("desktop_share_id", meetKey);
        meet.put("desktop_share_conf_id", meetKey);
    }

    /**
     * The desktop-share server's word on the meeting whose desktop-share conference is confId (the
     * screen-share engine, mxds, joins it in this process): while rosterId presents, the meeting
     * shares a desktop page (page_type 80) and its desktop share is in progress; when it stops, the
     * sharing ends. Each change is pushed to the meeting's subscribers as a desktop-share status.
     */
    public static void desktopShare(String confId, String rosterId, boolean presenting) {
        for (Server s : servers.values()) {
            for (Map.Entry<String, Map<String, Map<String, Object>>> board : s.store.entrySet()) {
                Map<String, Object> meet = board.getValue().get(ROOT);
                if (meet != null && confId != null && confId.equals(meet.get("desktop_share_conf_id")) && !s.clients.isEmpty()) {
                    s.clients.get(0).desktopSharePage(board.getKey(), rosterId, presenting);
                    return;
                }
            }
        }
    }

    private void desktopSharePage(String boardId, String rosterId, boolean presenting) {
        Map<String, Object> meet = entity(boardId, ROOT);
        try {
            if (presenting) {
                String page = addItem(boardId, "pages", new JSONObject().put("page_type", 80).put("name", "Screen share"));
                meet.put("desktop_share_is_in_progress", true);
                meet.put("page_share_is_started", true);
                meet.put("page_share_sharing_page", page);
                meet.put("page_share_actor_id", rosterId);
                boardEvent(boardId, new JSONObject().put("name", "MEET_DS_STATUS_UPDATED").put("status", 10).put("page_id", page));
            } else if (Boolean.TRUE.equals(meet.remove("desktop_share_is_in_progress"))) {
                Object page = meet.remove("page_share_sharing_page");
                meet.remove("page_share_is_started");
                boardEvent(boardId, new JSONObject().put("name", "MEET_DS_STATUS_UPDATED").put("status", 0).put("page_id", page));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- meeting requests and availability ----

    /** The user's meeting-request availability: kept whole, as the JSON text the user's busy_time holds. */
    private JSONObject updateBusyTime(String requestId, JSONObject data) throws JSONException {
        if (userId == null) {
            return failure(requestId, 401, "not logged in");
        }
        entity(userId, ROOT).put("busy_time", data.toString());
        return success(requestId, null);
    }

    /**
     * The meeting-request service on the server's own host: query-timeslots answers the slots of
     * the asked duration between start_time and end_time in which none of the users asked about has
     * a meeting (their meetings in the store, widened by their buffer time) and which lie within the
     * working hours of each one who saved an availability (busy_time); the slots follow the working
     * hours of the first such user (the host). Other paths are not its (null).
     */
    private JSONObject meetingRequestHttp(String requestId, JSONObject data) throws JSONException {
        if (!"/integration/meeting-request/query-timeslots".equals(Uri.parse(data.getString("url")).getPath())) {
            return null;
        }
        String payload = data.optString("payload", "");
        JSONObject query = new JSONObject(payload.isEmpty() ? "{}" : payload);
        long from = query.optLong("start_time"), to = query.optLong("end_time"), duration = query.optLong("duration");
        JSONArray users = query.optJSONArray("user_ids");
        List<long[]> busy = new ArrayList<>();
        List<List<long[]>> hours = new ArrayList<>();
        for (int i = 0; users != null && i < users.length(); i++) {
            String user = users.getString(i);
            if (!store.containsKey(user)) {
                continue;
            }
            Object saved = entity(user, ROOT).get("busy_time");
            JSONObject availability = saved == null ? null : new JSONObject(String.valueOf(saved));
            long buffer = availability == null ? 0 : availability.optLong("meeting_buffer_time") * 60000;
            for (String ub : list(user, "meets")) {
                String boardId = String.valueOf(value(user, ub, "board_id"));
                busy.add(new long[] {getPropertyLongValue(boardId, ROOT, "scheduled_start_time") - buffer,
                        getPropertyLongValue(boardId, ROOT, "scheduled_end_time") + buffer});
            }
            if (availability != null) {
                hours.add(workingHours(availability, query.optString("timezone"), from, to));
            }
        }
        JSONArray slots = new JSONArray();
        for (long[] range : hours.isEmpty() ? List.of(new long[] {from, to}) : hours.get(0)) {
            for (long start = range[0]; duration > 0 && start + duration <= range[1]; start += duration) {
                boolean free = start >= from && start + duration <= to;
                for (long[] meeting : busy) {
                    free &= meeting[1] <= start || meeting[0] >= start + duration;
                }
                for (List<long[]> ofUser : hours) {
                    boolean within = false;
                    for (long[] open : ofUser) {
                        within |= open[0] <= start && start + duration <= open[1];
                    }
                    free &= within;
                }
                if (free) {
                    slots.put(new JSONObject().put("start_time", start).put("end_time", start + duration));
                }
            }
        }
        String content = new JSONObject().put("code", "RESPONSE_OK")
                .put("data", new JSONObject().put("timeslots", slots)).toString();
        return success(requestId, new JSONObject().put("status_code", 200).put("content", content));
    }

    /**
     * The working hours (start and end) that a saved availability gives from the day of from to
     * before to, in its time zone (else zone): on each day the hours of its special day for that
     * date ("yyyyMMdd"), else those of its weekday (day_of_week, 0 Sunday); times are "HHmmss",
     * and a closed day has none.
     */
    private static List<long[]> workingHours(JSONObject availability, String zone, long from, long to) throws JSONException {
        java.time.ZoneId zoneId = java.time.ZoneId.of(availability.optString("timezone", zone));
        List<long[]> hours = new ArrayList<>();
        for (java.time.LocalDate day = java.time.Instant.ofEpochMilli(from).atZone(zoneId).toLocalDate();
                day.atStartOfDay(zoneId).toInstant().toEpochMilli() < to; day = day.plusDays(1)) {
            for (String key : new String[] {"special_days", "weekdays"}) {
                JSONArray entries = availability.optJSONArray(key);
                boolean listed = false;
                for (int i = 0; entries != null && i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    if (key.equals("weekdays") ? entry.optInt("day_of_week", -1) == day.getDayOfWeek().getValue() % 7
                            : day.format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE).equals(entry.optString("date"))) {
                        listed = true;
                        if (!entry.optBoolean("is_close") && entry.has("start_time") && entry.has("end_time")) {
                            hours.add(new long[] {timeOf(day, entry.getString("start_time"), zoneId),
                                    timeOf(day, entry.getString("end_time"), zoneId)});
                        }
                    }
                }
                if (listed) {
                    break;
                }
            }
        }
        return hours;
    }

    /** The time of a day that "HHmmss" names (240000: its end) in the zone. */
    private static long timeOf(java.time.LocalDate day, String time, java.time.ZoneId zone) {
        int t = Integer.parseInt(time);
        return day.atStartOfDay().plusSeconds(t / 10000 * 3600 + t / 100 % 100 * 60 + t % 100).atZone(zone).toInstant().toEpochMilli();
    }

    // ---- calls and ringing ----

    /**
     * A started meeting is a meeting binder named by its topic, holding its tags (a call's
     * API_MXCallFlag), with its join link (meet_url) as the details screen builds it from its key.
     */
    private void startedMeet(String boardId, Map<String, Object> meet, JSONArray tags) throws JSONException {
        meet.put("is_meet", true);
        meet.put("is_meet_started", true);
        meet.put("meet_session_key", meet.get("meet_key"));
        meet.put("meet_url", String.format(Boolean.TRUE.equals(value(server.orgId, ROOT, "is_universal"))
                ? "https://%s/universal/meet?action=join&sessioncode=%s&universal=true" : "https://%s/meet?action=join&sessioncode=%s",
                server.domain.replaceFirst("^https?://", ""), meet.get("meet_key")));
        if (!meet.containsKey("name")) {
            meet.put("name", meet.get("topic"));
        }
        for (int i = 0; tags != null && i < tags.length(); i++) {
            addItem(boardId, "tags", tags.getJSONObject(i));
        }
    }

    // ---- workspaces, files and pages ----

    /** The org's workflow templates (object_id the org, else the server's own), each with its properties. */
    private JSONObject workflowTemplates(String requestId, String orgId) throws JSONException {
        if (userId == null) {
            return failure(requestId, 401, "not logged in");
        }
        return success(requestId, listBody(orgId != null ? orgId : server.orgId, ROOT, "workflow_templates"));
    }

    /** The role of the org's members, as the org's record keeps it (user_role; none set: the app's defaults). */
    private JSONObject userRole(String requestId) throws JSONException {
        if (userId == null) {
            return failure(requestId, 401, "not logged in");
        }
        Object role = value(server.orgId, ROOT, "user_role");
        return success(requestId, role == null ? new JSONObject() : new JSONObject(String.valueOf(role)));
    }

    // ---- conversations: the timeline, chat, members, notifications, search ----

    /** The timeline is the user's boards, answered and pushed under "boards". */
    private JSONObject timeline(String requestId, String user) throws JSONException {
        subscriptions.put(requestId, new Subscription(requestId, "RETRIEVE_TIMELINE_V1", user, "user_boards", null));
        JSONObject body = listBody(user, ROOT, "user_boards");
        return success(requestId, new JSONObject().put("object_id", user).put("boards", body.get("user_boards")));
    }

    /**
     * A board's (or org's) member shows what its user holds (names, email) and it doesn't hold itself;
     * a user's display_email (the address it shows) is its email.
     */
    private Object through(Map<String, Object> entity, String property) {
        if ("display_email".equals(property)) {
            return entity.containsKey("email") ? entity.get("email") : through(entity, "email");
        }
        Object id = entity.get("user_id");
        Map<String, Map<String, Object>> target = id == null ? null : store.get(id);
        Map<String, Object> root = target == null ? null : target.get(ROOT);
        // A board member's group is its user's org.
        return root == null || root == entity ? null : root.get("board_user_group_id".equals(property) ? "org_id" : property);
    }

    /**
     * A feed posted to a binder is stamped with its time and its actor (the poster's member entity)
     * and is the binder's last; each member's board of it changes with it, which their timelines
     * are told.
     */
    private String postFeed(String boardId, JSONObject feed) throws JSONException {
        long now = System.currentTimeMillis();
        for (String member : list(boardId, "users")) {
            if (userId != null && userId.equals(value(boardId, member, "user_id"))) {
                feed.put("actor", member);
            }
        }
        String id = addItem(boardId, "feeds", feed.put("timestamp", now));
        heldFeed(boardId, id);
        entity(boardId, ROOT).put("last_feed_timestamp", now);
        entity(boardId, ROOT).put("last_feed", id);
        for (String member : new ArrayList<>(list(boardId, "users"))) {
            String user = (String) value(boardId, member, "user_id");
            String userBoard = user == null ? null : userBoard(user, boardId, false);
            if (userBoard != null) {
                unreadFeed(user, userBoard);
                notifyList(user, "user_boards", userBoard, "UPDATE");
            }
        }
        return id;
    }

    /** A feed the server holds is one (is_server_feed) with its place in the binder (feed_sequence). */
    private void heldFeed(String boardId, String feedId) {
        Map<String, Object> feed = entity(boardId, feedId);
        feed.put("is_server_feed", true);
        feed.put("feed_sequence", feed.get("sequence"));
    }

    /**
     * Changes the binder's own properties; its subscribers (SUBSCRIBE_BOARD) hear BOARD_NAME_UPDATED
     * (or BOARD_UPDATED), and its members' timelines that their boards of it changed.
     */
    private JSONObject updateBoard(String requestId, String boardId, JSONObject data) throws JSONException {
        if (boardId == null || !store.containsKey(boardId)) {
            return failure(requestId, 404, "no such binder");
        }
        putAll(entity(boardId, ROOT), data);
        String event = data.has("name") ? "BOARD_NAME_UPDATED" : "BOARD_UPDATED";
        for (MxBinderSdkCoreWrapper client : new ArrayList<>(server.clients)) {
            for (Subscription sub : new ArrayList<>(client.subscriptions.values())) {
                if ("SUBSCRIBE_BOARD".equals(sub.type) && boardId.equals(sub.objectId)) {
                    JSONArray events = new JSONArray().put(new JSONObject().put("name", event));
                    client.push(sub.requestId, success(sub.requestId, new JSONObject().put("object_id", boardId).put("event", events)));
                }
            }
        }
        for (String member : new ArrayList<>(list(boardId, "users"))) {
            String user = (String) value(boardId, member, "user_id");
            String userBoard = user == null ? null : userBoard(user, boardId, false);
            if (userBoard != null) {
                notifyList(user, "user_boards", userBoard, "UPDATE");
            }
        }
        return success(requestId, null);
    }

    /**
     * What another user did that concerns a user goes to that user's notifications
     * (user_notifications), as the push would tell it: "aps" with its alert's loc_key and loc_args
     * (the actor's name, the binder's name), "request" with the object (the binder, and the feed).
     * BTOM: added to a binder; MTOM: mentioned in one. The user's subscribers are told.
     */
    private void tellUser(String user, String locKey, String boardId, String feedId) throws JSONException {
        if (user == null || user.equals(userId)) {
            return;
        }
        String actor = userId == null ? "" : String.valueOf(value(userId, ROOT, "name"));
        JSONObject alert = new JSONObject().put("loc_key", locKey)
                .put("loc_args", new JSONArray().put(actor).put(String.valueOf(value(boardId, ROOT, "name"))));
        JSONObject board = new JSONObject().put("id", boardId);
        if (feedId != null) {
            board.put("feeds", new JSONArray().put(new JSONObject().put("sequence", value(boardId, feedId, "sequence"))));
        }
        addItem(user, "user_notifications", new JSONObject()
                .put("aps", new JSONObject().put("alert", alert).toString())
                .put("request", new JSONObject().put("object", new JSONObject().put("board", board)).toString()));
    }

    private void tellMentioned(String boardId, String feedId, JSONArray users) throws JSONException {
        for (int i = 0; users != null && i < users.length(); i++) {
            tellUser(users.optString(i), "MTOM", boardId, feedId);
        }
    }

    /** Takes the user's notifications named (notifications), or those made before before_time, away; the user's subscribers are told. */
    private JSONObject removeNotifications(String requestId, JSONObject data) throws JSONException {
        if (userId == null) {
            return failure(requestId, 401, "not logged in");
        }
        JSONArray named = data.optJSONArray("notifications");
        for (String id : new ArrayList<>(list(userId, "user_notifications"))) {
            boolean listed = false;
            for (int i = 0; named != null && i < named.length(); i++) {
                listed |= id.equals(named.optString(i));
            }
            Object created = value(userId, id, "created_time");
            boolean before = data.has("before_time") && created instanceof Number
                    && ((Number) created).longValue() <= data.optLong("before_time");
            if (listed || before) {
                removeItem(userId, "user_notifications", id);
            }
        }
        return success(requestId, null);
    }

    /** The member entity of the binder that is the one named (by its own id, or by its user's). */
    private String memberNamed(String boardId, String id) {
        for (String member : list(boardId, "users")) {
            if (member.equals(id) || id.equals(value(boardId, member, "user_id"))) {
                return member;
            }
        }
        return null;
    }

    /**
     * Takes members (user_id, or user_ids, by member or user id) out of the binder: out of its
     * users, their boards of it out of their timelines; the members' and timelines' subscribers are told.
     */
    private JSONObject expel(String requestId, String boardId, JSONObject data) throws JSONException {
        if (boardId == null || !store.containsKey(boardId)) {
            return failure(requestId, 404, "no such binder");
        }
        List<String> named = new ArrayList<>();
        if (data.has("user_id")) {
            named.add(data.optString("user_id"));
        }
        for (int i = 0; data.optJSONArray("user_ids") != null && i < data.optJSONArray("user_ids").length(); i++) {
            named.add(data.optJSONArray("user_ids").optString(i));
        }
        for (String id : named) {
            String member = memberNamed(boardId, id);
            if (member == null) {
                return failure(requestId, 404, "no such member: " + id);
            }
            String user = (String) value(boardId, member, "user_id");
            String userBoard = user == null ? null : userBoard(user, boardId, false);
            removeItem(boardId, "users", member);
            if (userBoard != null) {
                removeItem(user, "user_boards", userBoard);
            }
        }
        entity(boardId, ROOT).put("members_count", (long) list(boardId, "users").size());
        return success(requestId, null);
    }

    /** Makes the member (boarduser_id) the binder's owner in place of the one who was; the members' subscribers are told. */
    private JSONObject setOwner(String requestId, String boardId, String member) throws JSONException {
        if (boardId == null || !store.containsKey(boardId) || !list(boardId, "users").contains(member)) {
            return failure(requestId, 404, "no such member");
        }
        for (String other : list(boardId, "users")) {
            if (Boolean.TRUE.equals(entity(boardId, other).get("is_owner")) && !other.equals(member)) {
                entity(boardId, other).put("is_owner", false);
                entity(boardId, other).put("access_type", 200);
                notifyList(boardId, "users", other, "UPDATE");
            }
        }
        entity(boardId, member).put("is_owner", true);
        entity(boardId, ROOT).put("owner", member);
        notifyList(boardId, "users", member, "UPDATE");
        return success(requestId, null);
    }

    /** The results of the searches made here, by the search's sequence, kept until it is cleared. */
    private final Map<String, JSONArray> searches = new HashMap<>();

    /**
     * Searches the user's binders for the keyword (case aside): their names (user_board, or session
     * for a meeting), their messages (comment), files (file), to-dos (todo) and actions
     * (transaction). The "member" category (lists of conversations) gives each binder that holds
     * the keyword once, as its user_board; another category keeps the items of that type. Given
     * binders (board_id, "a,b,"), only those are searched. Answers the page asked for
     * (start_index, page_size) with its count.
     */
    private JSONObject search(String requestId, JSONObject data) throws JSONException {
        if (userId == null) {
            return failure(requestId, 401, "not logged in");
        }
        String keyword = data.optString("keyword").trim().toLowerCase();
        String category = data.optString("category", data.optString("aggregate_filter_category"));
        boolean boards = "member".equals(category) || data.optString("data_source").endsWith("_boards");
        JSONArray found = new JSONArray();
        List<String> only = Arrays.asList(data.optString("board_id").split(","));
        for (String ub : list(userId, "user_boards")) {
            String board = (String) value(userId, ub, "board_id");
            if (keyword.isEmpty() || board == null || !store.containsKey(board)
                    || !data.optString("board_id").isEmpty() && !only.contains(board)) {
                continue;
            }
            List<JSONObject> hits = new ArrayList<>();
            if (String.valueOf(value(board, ROOT, "name")).toLowerCase().contains(keyword)
                    || String.valueOf(value(board, ROOT, "topic")).toLowerCase().contains(keyword)) {
                hits.add(new JSONObject().put("item_type", value(board, ROOT, "meet_key") != null ? "session" : "user_board"));
            }
            String[][] kinds = {{"comments", "text", "comment"}, {"files", "name", "file"}, {"todos", "name", "todo"},
                    {"transactions", "title", "transaction"}};
            for (String[] kind : kinds) {
                for (String item : list(board, kind[0])) {
                    if (String.valueOf(value(board, item, kind[1])).toLowerCase().contains(keyword)) {
                        hits.add(new JSONObject().put("item_type", kind[2]).put("item_id", item));
                    }
                }
            }
            for (JSONObject hit : hits) {
                if (!boards && !category.isEmpty() && !inSearchCategory(category, hit.optString("item_type"))) {
                    continue;
                }
                found.put(hit.put("board_id", board).put("userboard_id", ub).put("item_object_id", board)
                        .put("item_type", boards ? "user_board" : hit.optString("item_type")));
                if (boards) {
                    break;
                }
            }
        }
        String sequence = data.optString("sequence", UUID.randomUUID().toString());
        searches.put(sequence, found);
        int start = Math.max(0, data.optInt("start_index")), size = data.optInt("page_size", found.length());
        JSONArray page = new JSONArray();
        for (int i = start; i < found.length() && page.length() < (size > 0 ? size : found.length()); i++) {
            page.put(found.get(i));
        }
        return success(requestId, new JSONObject().put("sequence", sequence).put("count", page.length()).put("result", page));
    }

    // ---- global search, leave ----

    /**
     * Whether a search category holds items of that type: the category may list several kinds
     * (the actions tab's "esign,todo,transaction,..."); "message" holds the comments and
     * "meeting" the meetings (sessions).
     */
    private static boolean inSearchCategory(String category, String itemType) {
        for (String kind : category.split(",")) {
            kind = kind.trim();
            if (kind.equals(itemType) || ("message".equals(kind) && "comment".equals(itemType))
                    || ("meeting".equals(kind) && "session".equals(itemType))) {
                return true;
            }
        }
        return false;
    }

    /** A comment tells who wrote it (the writer's member of the binder, as its feed) and when, as a search hit shows it. */
    private void writtenBy(String boardId, String commentId, String member) {
        Map<String, Object> comment = entity(boardId, commentId);
        comment.put("actor", member);
        comment.put("updated_time", comment.get("created_time"));
    }

    /** A comment deleted takes the feed that tells of it out of the binder's feeds. */
    private JSONObject deleteComment(String requestId, String boardId, String itemId, JSONObject data) throws JSONException {
        String comment = data.optString("comment_id");
        JSONObject answer = item("DELETE_COMMENT", requestId, boardId, itemId, data);
        if ("RESPONSE_SUCCESS".equals(answer.optString("code"))) {
            for (String feed : new ArrayList<>(list(boardId, "feeds"))) {
                if (comment.equals(value(boardId, feed, "board_comment"))) {
                    removeItem(boardId, "feeds", feed);
                }
            }
        }
        return answer;
    }

    /** A binder that is not a meeting's: subscribing to it gives it up to date at once. */
    private boolean isChat(String boardId) {
        return boardId != null && store.containsKey(boardId) && value(boardId, ROOT, "meet_key") == null;
    }

    private static String timelineKey(String subscriptionType, String property) {
        return "RETRIEVE_TIMELINE_V1".equals(subscriptionType) ? "boards" : property;
    }

    /**
     * What the server answers each user for themselves: a binder's access_type is the signed-in
     * user's own there (300 for its owner, else what the invitation gave the member: 200 editor,
     * 100 viewer) and its member there (self_board_user), a member is_myself when it is the signed-in user, and the user's
     * appproxy_server_time is the server's clock. Null when none of these is asked.
     */
    private Object asSeenHere(String objectId, String entityId, String property) {
        Map<String, Map<String, Object>> object = store.get(objectId);
        boolean root = entityId == null || ROOT.equals(entityId);
        if (object == null || userId == null) {
            return null;
        }
        if ("appproxy_server_time".equals(property) && root && objectId.equals(userId)) {
            return System.currentTimeMillis();
        }
        Object owner = userBoardOwner(objectId, entityId, property);
        if (owner != null) {
            return owner;
        }
        if ("is_myself".equals(property) && !root && object.get(entityId) != null
                && object.get(entityId).containsKey("user_id")) {
            return userId.equals(object.get(entityId).get("user_id"));
        }
        if ("access_type".equals(property) && !root && Boolean.TRUE.equals(object.get(entityId) == null ? null : object.get(entityId).get("is_owner"))) {
            return 300; // the binder's owner (GroupMembership.isExpired reads 300 as the owner)
        }
        if ("self_board_user".equals(property) && root) {
            return memberOf(objectId);
        }
        if ("access_type".equals(property) && root) {
            String member = memberOf(objectId);
            return member == null ? null
                    : Boolean.TRUE.equals(object.get(member).get("is_owner")) ? 300 : object.get(member).get("access_type");
        }
        return null;
    }

    /** The signed-in user's member entity in the binder, or null. */
    private String memberOf(String boardId) {
        Map<String, Map<String, Object>> board = store.get(boardId);
        Object users = board == null || board.get(ROOT) == null ? null : board.get(ROOT).get("users");
        for (Object member : users instanceof List ? (List<?>) users : Collections.emptyList()) {
            Map<String, Object> m = board.get(member);
            if (m != null && userId != null && userId.equals(m.get("user_id"))) {
                return (String) member;
            }
        }
        return null;
    }

    /**
     * A workspace kept on the server (a binder of the store that holds no meeting): its subscription
     * is up to date at once (BOARD_STATE_UPTODATE). Meetings' subscriptions keep their answer.
     */
    private boolean isWorkspace(String boardId) {
        Map<String, Map<String, Object>> board = boardId == null ? null : store.get(boardId);
        return board != null && board.get(ROOT) != null && board.get(ROOT).containsKey("users")
                && !board.get(ROOT).containsKey("meet_key");
    }

    /**
     * An upload's ids: the feed that will tell of it and the file it will make (GET_UPLOAD_FEED_ID);
     * both are only reserved here, UPLOAD_ORIGINAL_FILE makes them.
     */
    private JSONObject uploadIds(String requestId, String boardId) throws JSONException {
        if (boardId == null || !store.containsKey(boardId)) {
            return failure(requestId, 404, "no such binder");
        }
        return success(requestId, new JSONObject().put("upload_feed_id", UUID.randomUUID().toString())
                .put("upload_file_id", UUID.randomUUID().toString()));
    }

    /**
     * Keeps the uploaded bytes (a file path, or a content URI with the use_file_descriptor option)
     * as a resource of the binder, in a file of the server's own under the app's files, and makes
     * the file (in the folder item_id names, else at the top) with its pages: one a page of a PDF or
     * of a text document (written into one; counted and rendered by PDFBox), one for anything else.
     * Tells the files' subscribers.
     */
    private JSONObject uploadFile(String requestId, String boardId, String folderId, JSONObject data, JSONObject options)
            throws JSONException, IOException {
        if (boardId == null || !store.containsKey(boardId)) {
            return failure(requestId, 404, "no such binder");
        }
        String path = data.optString("path");
        Context context = app.kit.ApplicationDelegate.getContext();
        byte[] bytes;
        try (InputStream in = options != null && options.optBoolean("use_file_descriptor")
                ? context.getContentResolver().openInputStream(Uri.parse(path)) : new java.io.FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            bytes = out.toByteArray();
        } catch (IOException | SecurityException e) {
            return failure(requestId, 400, "can't read " + path);
        }
        String name = data.optString("name");
        if (name.isEmpty()) {
            name = Uri.parse(path).getLastPathSegment();
        }
        java.io.File dir = new java.io.File(context.getFilesDir(), "server-" + Math.abs(String.valueOf(server.domain).hashCode()));
        dir.mkdirs();
        String resourceId = UUID.randomUUID().toString();
        java.io.File kept = new java.io.File(dir, resourceId);
        try (OutputStream out = new java.io.FileOutputStream(kept)) {
            out.write(bytes);
        }
        String url = Uri.fromFile(kept).toString();
        Map<String, Object> resource = entity(boardId, resourceId);
        resource.put("name", name);
        resource.put("content_length", (long) bytes.length);
        resource.put("url", url);
        resource.put("kept_content_path", kept.getPath());

        String fileId = data.optString("upload_file_id", UUID.randomUUID().toString());
        Map<String, Object> file = entity(boardId, fileId);
        file.put("name", name);
        file.put("original_resource", resourceId);
        file.put("url", url);
        file.put("is_server_file", true);
        file.put("created_time", System.currentTimeMillis());
        file.put("updated_time", System.currentTimeMillis());
        file.put("creator", memberOf(boardId));
        file.put("sequence", ++server.sequence);
        file.put("parent", folderId);
        int pages = 1;
        java.util.List<String> pictures = new java.util.ArrayList<>();
        java.util.List<long[]> sizes = new java.util.ArrayList<>();
        boolean text = name.toLowerCase().endsWith(".txt");
        if (name.toLowerCase().endsWith(".pdf") || text) {
            // A PDF's pages (50) show their pictures, rendered by PDFBox, and so do those of a PDF that a text
            // document is written into; one it can't render (or write) stays as it was.
            try (org.apache.pdfbox.pdmodel.PDDocument pdf = text ? textPdf(bytes) : org.apache.pdfbox.Loader.loadPDF(bytes)) {
                pages = Math.max(pdf.getNumberOfPages(), 1);
                org.apache.pdfbox.rendering.PDFRenderer renderer = new org.apache.pdfbox.rendering.PDFRenderer(pdf);
                for (int i = 0; i < pdf.getNumberOfPages(); i++) {
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    javax.imageio.ImageIO.write(renderer.renderImage(i, 2), "png", png);
                    pictures.add(keep(png.toByteArray()));
                    // Each page's own size, as its picture is rendered: its crop box, turned by its rotation.
                    org.apache.pdfbox.pdmodel.PDPage p = pdf.getPage(i);
                    org.apache.pdfbox.pdmodel.common.PDRectangle box = p.getCropBox();
                    boolean turned = p.getRotation() % 180 != 0;
                    sizes.add(new long[] {Math.round(turned ? box.getHeight() : box.getWidth()),
                            Math.round(turned ? box.getWidth() : box.getHeight())});
                }
            } catch (IOException | IllegalArgumentException e) {
                pictures.clear();
                sizes.clear();
            }
        }
        if (sizes.isEmpty()) {
            sizes.addAll(java.util.Collections.nCopies(pages, pageSize(name, bytes)));
        }
        int pageType = pictures.isEmpty() ? mediaPageType(name) : 50;
        for (int i = 0; i < pages; i++) {
            JSONObject page = new JSONObject().put("name", name).put("file", fileId)
                    .put("page_type", pageType).put("order_number", i + 1).put("original_resource", resourceId).put("url", url).put("is_server_page", true)
                    .put("width", sizes.get(i)[0]).put("height", sizes.get(i)[1]);
            if (pageType == 10) {
                // An image page shows the kept image itself, as its picture and its thumbnail.
                page.put("kept_background_path", kept.getPath()).put("kept_thumbnail_path", kept.getPath());
            } else if (pageType == 50) {
                page.put("kept_background_path", pictures.get(i)).put("kept_thumbnail_path", pictures.get(i));
            } else if (pageType != 0) {
                // A media page plays the kept file itself.
                page.put("vector_url", url).put("vector_resource_name", name);
            }
            String made = addItem(boardId, fileId, "pages", page);
            file.putIfAbsent("first_page", made);
        }
        list(boardId, folderId != null ? folderId : ROOT, "files").add(fileId);
        if (options == null || !options.optBoolean("supress_feed")) {
            // The file's feed (pages created: 200, with its pages), as the binder's chat lists a file and opens its page.
            postFeed(boardId, new JSONObject().put("type", 200).put("file", fileId).put("first_page", file.get("first_page"))
                    .put("pages", new JSONArray(list(boardId, fileId, "pages"))).put("resource", resourceId));
        }
        // The uploader has its answer (the file's id) before the new file reaches the list's subscribers.
        mainHandler.post(() -> notifyList(boardId, "files", fileId, "ADD"));
        return success(requestId, new JSONObject().put("file_id", fileId));
    }

    /** The page a media upload makes: a video page (30), an audio page (70), an image page (10); else a document page (0). */
    private static int mediaPageType(String name) {
        String mime = java.net.URLConnection.guessContentTypeFromName(name.toLowerCase());
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        if ((mime != null && mime.startsWith("video/")) || java.util.Arrays.asList("mp4", "m4v", "mov", "3gp", "webm", "mkv").contains(ext)) {
            return 30;
        }
        if ((mime != null && mime.startsWith("audio/")) || java.util.Arrays.asList("mp3", "m4a", "aac", "wav", "ogg", "amr").contains(ext)) {
            return 70;
        }
        if (mime != null && mime.startsWith("image/")) {
            return 10;
        }
        return 0;
    }

    /**
     * A text document (UTF-8) written into a PDF of letter pages: Helvetica 11 on a leading of 13, within
     * margins of 72 points, its lines wrapped at a space (else at a letter), 50 lines a page.
     */
    private static org.apache.pdfbox.pdmodel.PDDocument textPdf(byte[] bytes) throws IOException {
        org.apache.pdfbox.pdmodel.font.PDType1Font font = new org.apache.pdfbox.pdmodel.font.PDType1Font(
                org.apache.pdfbox.pdmodel.font.Standard14Fonts.FontName.HELVETICA);
        List<String> lines = new ArrayList<>();
        for (String line : new String(bytes, StandardCharsets.UTF_8).replace("\t", "    ").split("\r?\n")) {
            do {
                int end = Math.min(line.length(), 1);
                while (end < line.length() && font.getStringWidth(line.substring(0, end + 1)) * 11 / 1000 <= 468) {
                    end++;
                }
                if (end < line.length() && line.lastIndexOf(' ', end) > 0) {
                    end = line.lastIndexOf(' ', end);
                }
                lines.add(line.substring(0, end));
                line = line.substring(end).trim();
            } while (!line.isEmpty());
        }
        org.apache.pdfbox.pdmodel.PDDocument pdf = new org.apache.pdfbox.pdmodel.PDDocument();
        for (int i = 0; i < lines.size(); i += 50) {
            org.apache.pdfbox.pdmodel.PDPage page = new org.apache.pdfbox.pdmodel.PDPage(org.apache.pdfbox.pdmodel.common.PDRectangle.LETTER);
            pdf.addPage(page);
            try (org.apache.pdfbox.pdmodel.PDPageContentStream s = new org.apache.pdfbox.pdmodel.PDPageContentStream(pdf, page)) {
                s.beginText();
                s.setFont(font, 11);
                s.setLeading(13);
                s.newLineAtOffset(72, 720);
                for (String line : lines.subList(i, Math.min(i + 50, lines.size()))) {
                    s.showText(line);
                    s.newLine();
                }
                s.endText();
            }
        }
        return pdf;
    }

    /**
     * The size a page of the upload is shown at where PDFBox can't read its pages: a PDF's first MediaBox (in points), an image's own
     * pixels, else a letter page (612 x 792 points), which other documents are rendered to.
     */
    private static long[] pageSize(String name, byte[] bytes) {
        if (name.toLowerCase().endsWith(".pdf")) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile(
                    "/MediaBox\\s*\\[\\s*(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)")
                    .matcher(new String(bytes, StandardCharsets.ISO_8859_1));
            if (m.find()) {
                return new long[] {Math.round(Double.parseDouble(m.group(3)) - Double.parseDouble(m.group(1))),
                        Math.round(Double.parseDouble(m.group(4)) - Double.parseDouble(m.group(2)))};
            }
        } else {
            android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                return new long[] {bounds.outWidth, bounds.outHeight};
            }
        }
        return new long[] {612, 792};
    }

    /**
     * A web bookmark (CREATE_FILE of type url) is a file named by its address, in the folder item_id
     * names (else at the top), with one web link page (page_type 60, its first page) whose url is the address; other
     * kinds of CREATE_FILE are kept as sent. Tells the files' subscribers.
     */
    private JSONObject createFile(String requestId, String boardId, String folderId, JSONObject data)
            throws JSONException, IOException {
        if ("web".equals(data.optString("type"))) {
            return webNote(requestId, boardId, folderId, data);
        }
        if ("whiteboard".equals(data.optString("type"))) {
            return whiteboard(requestId, boardId, folderId, data);
        }
        if ("note".equals(data.optString("type")) && !data.optString("path").isEmpty()) {
            return clip(requestId, boardId, folderId, data);
        }
        String url = data.optString("url");
        if (!"url".equals(data.optString("type")) || url.isEmpty()) {
            return item("CREATE_FILE", requestId, boardId, folderId, data);
        }
        if (boardId == null || !store.containsKey(boardId)) {
            return failure(requestId, 404, "no such binder");
        }
        String name = data.optString("name", url);
        String fileId = UUID.randomUUID().toString();
        Map<String, Object> file = entity(boardId, fileId);
        file.put("name", name);
        file.put("url", url);
        file.put("is_server_file", true);
        file.put("created_time", System.currentTimeMillis());
        file.put("updated_time", System.currentTimeMillis());
        file.put("creator", memberOf(boardId));
        file.put("sequence", ++server.sequence);
        file.put("parent", folderId);
        file.put("first_page", addItem(boardId, fileId, "pages", new JSONObject().put("name", name).put("file", fileId).put("page_type", 60)
                .put("order_number", 1).put("url", url).put("vector_resource_name", name)
                .put("is_server_page", true).put("width", 612).put("height", 792)));
        list(boardId, folderId != null ? folderId : ROOT, "files").add(fileId);
        notifyList(boardId, "files", fileId, "ADD");
        return success(requestId, new JSONObject().put("file_id", fileId));
    }

    /**
     * A page's element (CREATE_PAGE_ELEMENT: an annotation's svg_tag) or comment (CREATE_PAGE_COMMENT,
     * placed at index_x/index_y: a position comment) joins the page's list that the viewer
     * subscribes to ("elements", "page_position_comments", else "comments"); the answer names the
     * new item by item_id.
     */
    private JSONObject pageItem(String type, String requestId, String boardId, String pageId, JSONObject data)
            throws JSONException {
        if (boardId == null || pageId == null || !store.containsKey(boardId) || !store.get(boardId).containsKey(pageId)) {
            return failure(requestId, 404, "no such page");
        }
        String list = "CREATE_PAGE_ELEMENT".equals(type) ? "elements"
                : data.has("index_x") ? "page_position_comments" : "comments";
        if (data.has("index_x")) {
            // Pins are numbered in the page's order.
            pinPlace(data).put("position_comment_index", list(boardId, pageId, list).size() + 1);
        }
        String id = addItem(boardId, pageId, list, data);
        entity(boardId, id).put("page", pageId);
        return success(requestId, new JSONObject().put("id", id).put("item_id", id));
    }

    /** Renames a file of the binder (FILE_PAGE's new_name) and tells its list's subscribers. */
    private JSONObject renameFile(String requestId, String boardId, String fileId, String name) throws JSONException {
        String property = boardId == null || fileId == null || !store.containsKey(boardId)
                || !store.get(boardId).containsKey(fileId) ? null : findList(boardId, fileId, false);
        if (property == null) {
            return failure(requestId, 404, "no such file");
        }
        if (name.trim().isEmpty()) {
            return failure(requestId, 400, "new_name is required");
        }
        Map<String, Object> file = entity(boardId, fileId);
        file.put("name", name);
        file.put("updated_time", System.currentTimeMillis());
        notifyList(boardId, property, fileId, "UPDATE");
        return success(requestId, null);
    }

    // ---- org members and teams, contacts ----

    /** What a subscriber of the org (SUBSCRIBE_GROUP) is told: {event: [{name}]}. */
    private static JSONObject groupEvent(String requestId, String name) throws JSONException {
        JSONArray events = new JSONArray().put(new JSONObject().put("name", name));
        return success(requestId, new JSONObject().put("event", events));
    }

    /**
     * A user who signs up on the server is a member of its org: the org's "group_users" hold one
     * entity a member; an internal user (user_type 100) unless the sign-up gave a type.
     */
    private void joinOrg(String user) throws JSONException {
        if (store.containsKey(server.orgId)) {
            entity(user, ROOT).put("org_id", server.orgId);
            entity(user, ROOT).putIfAbsent("user_type", 100);
            addItem(server.orgId, "group_users", new JSONObject().put("user_id", user));
        }
    }

    /**
     * The members of the org, or of the team object_id names, whose name or email holds the
     * keyword, in the order they joined, from the first after the sequence "start", at most
     * "limit"; filter_client keeps the clients (user_type 120), filter_internal the others;
     * user_ids, email and phone_number keep the members that are those users.
     */
    private JSONObject searchOrgMembers(String requestId, String objectId, JSONObject data) throws JSONException {
        String group = objectId != null && store.containsKey(objectId) ? objectId : server.orgId;
        String keyword = data.optString("keyword").toLowerCase();
        int limit = data.optInt("limit", 100);
        JSONArray ids = data.optJSONArray("user_ids");
        JSONArray found = new JSONArray();
        for (String member : store.containsKey(group) ? list(group, "group_users") : new ArrayList<String>()) {
            if (found.length() >= limit || getPropertyLongValue(group, member, "sequence") <= data.optLong("start")) {
                continue;
            }
            boolean client = getPropertyIntValue(group, member, "user_type") == 120;
            boolean related = data.optBoolean("include_relation_user") && relationOf(String.valueOf(value(group, member, "user_id"))) != null;
            if (data.optBoolean("filter_client") && !client || data.optBoolean("filter_internal") && client && !related) {
                continue;
            }
            if (ids != null && !ids.toString().contains("\"" + value(group, member, "user_id") + "\"")
                    || data.has("email") && !data.optString("email").equalsIgnoreCase(String.valueOf(value(group, member, "email")))
                    || data.has("phone_number") && !data.optString("phone_number").equals(value(group, member, "phone_number"))) {
                continue;
            }
            String words = (value(group, member, "name") + " " + value(group, member, "first_name") + " "
                    + value(group, member, "last_name") + " " + value(group, member, "email")).toLowerCase();
            if (words.contains(keyword)) {
                found.put(new JSONObject().put("id", member));
            }
        }
        return success(requestId, new JSONObject().put("group_users", found));
    }

    // ---- contacts and teams ----

    /**
     * CREATE_TEAM is the org admin's request (from the web console: the app makes no teams): a team
     * object (group_name, group_description, group_type: 10 unless "type" is given) whose
     * "group_users" are its members, listed in the org's "org_public_teams" by an entity that
     * points at it (group_id) and shows its name, type and member count.
     */
    private JSONObject createTeam(String requestId, JSONObject data) throws JSONException {
        if (userId == null || !store.containsKey(server.orgId)) {
            return failure(requestId, 401, "not logged in");
        }
        String teamId = UUID.randomUUID().toString();
        JSONObject shown = new JSONObject().put("group_id", teamId).put("group_name", data.optString("name"))
                .put("group_type", data.optInt("type", 10)).put("group_members_count", 0L);
        putAll(entity(teamId, ROOT), shown);
        entity(teamId, ROOT).put("group_description", data.optString("description", null));
        entity(teamId, ROOT).put("org_id", server.orgId);
        entity(teamId, ROOT).put("org_entry", addItem(server.orgId, "org_public_teams", shown));
        return success(requestId, new JSONObject().put("id", teamId).put("group_id", teamId));
    }

    /**
     * CREATE_RELATION: the signed-in user takes on a client (by email or phone number): a client
     * user of the org (user_type 120) made for one not known yet, and a relation each way (in the
     * users' "relations", user_id the other one); answered with the signed-in user's relation.
     */
    private JSONObject createRelation(String requestId, JSONObject data) throws JSONException {
        if (userId == null) {
            return failure(requestId, 401, "not logged in");
        }
        String client = orgUser(data, 120);
        String relation = relationOf(client);
        if (relation == null) {
            relation = addItem(userId, "relations", relationItem(client));
            addItem(client, "relations", relationItem(userId));
        }
        return success(requestId, new JSONObject().put("relation_id", relation));
    }

    /** The user known by the data's email or phone number, else a new one of the org of the type given. */
    private String orgUser(JSONObject data, int type) throws JSONException {
        String login = data.optString("email", "").isEmpty() ? data.optString("phone_number") : data.optString("email");
        String user = logins.get(login);
        if (user == null) {
            user = UUID.randomUUID().toString();
            Map<String, Object> record = entity(user, ROOT);
            for (String key : new String[]{"name", "first_name", "last_name", "email", "phone_number", "display_id"}) {
                if (!data.optString(key, "").isEmpty()) {
                    record.put(key, data.optString(key));
                }
            }
            record.put("user_type", type);
            record.put("created_time", System.currentTimeMillis());
            logins.put(login, user);
            joinOrg(user);
        }
        return user;
    }

    /** The signed-in user's relation with the user, if there is one. */
    private String relationOf(String user) {
        if (userId == null || user == null) {
            return null;
        }
        for (String relation : list(userId, "relations")) {
            if (user.equals(value(userId, relation, "user_id"))) {
                return relation;
            }
        }
        return null;
    }

    /**
     * CONFIRM_RELATION: the relation's chat, a binder (is_relation) of the two users in both their
     * lists, made the first time; answered with its board_id.
     */
    private JSONObject confirmRelation(String requestId, JSONObject data) throws JSONException {
        String relation = data.optString("relation_id");
        if (userId == null || !store.get(userId).containsKey(relation)) {
            return failure(requestId, 404, "no such relation");
        }
        Object boardId = value(userId, relation, "board_id");
        if (boardId == null) {
            JSONObject made = createBoard(requestId, new JSONObject().put("is_relation", true));
            boardId = made.getJSONObject("data").getString("board_id");
            invite(requestId, (String) boardId, new JSONObject().put("user_ids", new JSONArray().put(value(userId, relation, "user_id"))));
            entity(userId, relation).put("board_id", boardId);
        }
        return success(requestId, new JSONObject().put("board_id", boardId));
    }

    // ---- business cards: a user's QR token names them ----

    /** CREATE_QR_TOKEN: the user's card token (one a user, kept on the user as qr_token). */
    private JSONObject createQrToken(String requestId, String user) throws JSONException {
        if (user == null || !store.containsKey(user)) {
            return failure(requestId, 401, "not logged in");
        }
        Map<String, Object> record = entity(user, ROOT);
        if (record.get("qr_token") == null) {
            record.put("qr_token", UUID.randomUUID().toString());
        }
        return success(requestId, new JSONObject().put("qr_token", record.get("qr_token")));
    }

    /** The user whose card token it is, if any. */
    private String qrTokenUser(String token) {
        for (Map.Entry<String, Map<String, Map<String, Object>>> e : store.entrySet()) {
            Map<String, Object> root = e.getValue().get(ROOT);
            if (root != null && token != null && !token.isEmpty() && token.equals(root.get("qr_token"))) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * QUERY_QR_TOKEN: the org member the card token names ({group_id, group_user_id}); a token
     * that names no one gives neither.
     */
    private JSONObject queryQrToken(String requestId, JSONObject data) throws JSONException {
        String user = qrTokenUser(data.optString("token"));
        JSONObject answer = new JSONObject();
        for (String member : user == null ? new ArrayList<String>() : list(server.orgId, "group_users")) {
            if (user.equals(value(server.orgId, member, "user_id"))) {
                answer.put("group_id", server.orgId).put("group_user_id", member);
            }
        }
        return success(requestId, answer);
    }

    /**
     * CREATE_RELATION_VIA_QR_TOKEN: the signed-in user and the card's owner become relations of
     * each other (as CREATE_RELATION makes them); answered with the signed-in user's relation and,
     * once it has one, its chat.
     */
    private JSONObject relationViaQrToken(String requestId, JSONObject data) throws JSONException {
        String owner = qrTokenUser(data.optString("qr_token"));
        if (userId == null || owner == null || owner.equals(userId)) {
            return failure(requestId, 404, "no such card");
        }
        String relation = relationOf(owner);
        if (relation == null) {
            relation = addItem(userId, "relations", relationItem(owner));
            addItem(owner, "relations", relationItem(userId));
        }
        JSONObject answer = new JSONObject().put("relation_id", relation);
        Object board = value(userId, relation, "board_id");
        return success(requestId, board == null ? answer : answer.put("board_id", board));
    }

    /** INVITE_INTERNAL_USER: an internal user of the org (user_type 100) made for the email or phone number. */
    private JSONObject inviteInternal(String requestId, JSONObject data) throws JSONException {
        if (userId == null) {
            return failure(requestId, 401, "not logged in");
        }
        orgUser(data, 100);
        return success(requestId, null);
    }

    /**
     * GROUP_ADD_MEMBER: the users (user_ids) join the team (object_id): each gets a member entity
     * in its "group_users" and the team in the user's "groups"; the member counts follow.
     */
    private JSONObject addTeamMembers(String requestId, String teamId, JSONObject data) throws JSONException {
        if (teamId == null || value(teamId, ROOT, "org_entry") == null) {
            return failure(requestId, 404, "no such team");
        }
        JSONArray ids = data.optJSONArray("user_ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            String user = ids.getString(i);
            boolean member = false;
            for (String m : list(teamId, "group_users")) {
                member |= user.equals(value(teamId, m, "user_id"));
            }
            if (!member && store.containsKey(user)) {
                addItem(teamId, "group_users", new JSONObject().put("user_id", user));
                addItem(user, "groups", new JSONObject().put("group_id", teamId)
                        .put("group_name", value(teamId, ROOT, "group_name")).put("group_type", value(teamId, ROOT, "group_type")));
            }
        }
        long count = list(teamId, "group_users").size();
        String entry = (String) value(teamId, ROOT, "org_entry");
        entity(teamId, ROOT).put("group_members_count", count);
        entity(server.orgId, entry).put("group_members_count", count);
        notifyList(server.orgId, "org_public_teams", entry, "UPDATE");
        return success(requestId, null);
    }

    // ---- HTTP ----

    private void sendHttpLater(final String requestId, final JSONObject data) {
        new Thread(() -> {
            String body;
            try {
                body = http(requestId, data == null ? new JSONObject() : data).toString();
            } catch (JSONException | IOException e) {
                try {
                    body = failure(requestId, 0, String.valueOf(e.getMessage())).toString();
                } catch (JSONException never) {
                    body = "";
                }
            }
            final String answer = body;
            mainHandler.post(() -> {
                ResponseListener l = listeners.get(requestId);
                if (l != null) {
                    l.onResponse(answer, requestId);
                }
            });
        }).start();
    }

    // ---- reply/to-do/filter ----

    /**
     * A page of the binder's feeds, oldest first: the prev_count feeds before start_feed (a feed
     * sequence; without it or 0, the newest) and the next_count feeds after it.
     */
    private JSONObject feedsPage(String requestId, String boardId, JSONObject data) throws JSONException {
        long start = data.optLong("start_feed", 0) == 0 ? Long.MAX_VALUE : data.optLong("start_feed");
        List<String> before = new ArrayList<>();
        List<String> after = new ArrayList<>();
        for (String id : list(boardId, "feeds")) {
            long sequence = ((Number) value(boardId, id, "sequence")).longValue();
            (sequence < start ? before : sequence > start ? after : new ArrayList<String>()).add(id);
        }
        JSONArray feeds = new JSONArray();
        for (String id : before.subList(Math.max(0, before.size() - data.optInt("prev_count", 0)), before.size())) {
            feeds.put(new JSONObject().put("id", id));
        }
        for (String id : after.subList(0, Math.min(after.size(), data.optInt("next_count", 0)))) {
            feeds.put(new JSONObject().put("id", id));
        }
        return success(requestId, new JSONObject().put("feeds", feeds));
    }

    /**
     * The to-do (todo_id) of the binder (object_id) is copied to to_board_id, with the due and
     * reminder times given and to the assignee given (assignee_user_id, as the member they are
     * there); the copy is told in that binder's feeds (600: a to-do was created).
     */
    private JSONObject copyTodo(String requestId, String from, JSONObject data) throws JSONException {
        String todo = data.optString("todo_id");
        String to = data.optString("to_board_id");
        if (from == null || !store.containsKey(from) || !store.get(from).containsKey(todo) || !store.containsKey(to)) {
            return failure(requestId, 404, "no such to-do or binder");
        }
        JSONObject copy = copyOf(from, todo);
        copy.remove("assignee");
        for (String key : new String[] {"due_time", "reminder_time"}) {
            if (data.has(key)) {
                copy.put(key, data.get(key));
            }
        }
        String assignee = memberOf(to, data.optString("assignee_user_id", null));
        if (assignee != null) {
            copy.put("assignee", assignee);
        }
        String id = addItem(to, "todos", copy);
        postFeed(to, new JSONObject().put("type", 600).put("todo", id));
        return success(requestId, new JSONObject().put("todo_id", id));
    }

    /** A user board changes, and its change is pushed, only where a value differs from the one held: the same value again changes nothing. */
    private JSONObject updateUserBoard(String type, String requestId, String objectId, String itemId, JSONObject data) throws JSONException {
        String owner = objectId != null ? objectId : userId;
        for (java.util.Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (owner == null || itemId == null || !String.valueOf(data.get(key)).equals(String.valueOf(value(owner, itemId, key)))) {
                return item(type, requestId, objectId, itemId, data);
            }
        }
        return success(requestId, null);
    }

    /** A feed posted by another member is one more unread feed on that member's board (USER_CLEAR_USERBOARD_UNREAD_BADGE clears it). */
    private void unreadFeed(String user, String userBoard) {
        if (!user.equals(userId)) {
            Object count = value(user, userBoard, "feed_unread_count");
            entity(user, userBoard).put("feed_unread_count", (count instanceof Number ? ((Number) count).intValue() : 0) + 1);
        }
    }

    // ---- pending invites ----

    /**
     * A relation item naming the other user: relation_status 200 (as the app reads it) and
     * group_user_status 40 (accepted in the org) once that user has an account of their own
     * (signed up), else 100, an invitation pending since invited_time.
     */
    private JSONObject relationItem(String other) throws JSONException {
        JSONObject item = new JSONObject().put("user_id", other);
        if (passwords.containsKey(other)) {
            return item.put("relation_status", 200).put("group_user_status", 40);
        }
        return item.put("relation_status", 100).put("invited_time", System.currentTimeMillis());
    }

    // ---- meeting details and edit ----

    /**
     * UPDATE_MEET: changes a scheduled meeting's fields (its topic is also its name, as
     * SCHEDULE_MEET keeps it) and tells its members' meeting lists and scheduled binders (the
     * Calendar's).
     */
    private JSONObject updateMeet(String requestId, String boardId, JSONObject data) throws JSONException {
        if (boardId == null || !store.containsKey(boardId) || !store.get(boardId).get(ROOT).containsKey("meet_key")) {
            return failure(requestId, 404, "no such meeting");
        }
        Map<String, Object> meet = entity(boardId, ROOT);
        data.remove("original_board_id");
        putAll(meet, data);
        meetPassword(meet);
        if (data.has("topic")) {
            meet.put("name", data.optString("topic"));
            meet.put("meet_topic", data.optString("topic"));
        }
        if (data.has("agenda")) {
            meet.put("meet_agenda", data.optString("agenda"));
        }
        for (String member : list(boardId, "users")) {
            Object user = store.get(boardId).get(member) == null ? null : store.get(boardId).get(member).get("user_id");
            String entry = user == null ? null : userBoard((String) user, boardId, false);
            if (entry != null && list((String) user, "meets").contains(entry)) {
                notifyList((String) user, "meets", entry, "UPDATE");
                notifyList((String) user, "scheduled_boards", entry, "UPDATE");
            }
        }
        return success(requestId, null);
    }

    /**
     * A scheduled meeting's binder not in progress (not yet started, or ended): its subscription
     * (the details and edit screens) is up to date at once.
     */
    private boolean isScheduledMeet(String boardId) {
        Map<String, Map<String, Object>> board = boardId == null ? null : store.get(boardId);
        return board != null && board.get(ROOT) != null && board.get(ROOT).containsKey("meet_key")
                && board.get(ROOT).get("scheduled_start_time") != null
                && (!board.get(ROOT).containsKey("start_time") || board.get(ROOT).get("end_time") != null);
    }

    /**
     * As the server answers each user: a binder's self_member is the signed-in user's member
     * there, its user_board the signed-in user's (or guest's) entry of it in their binder list, and an entry of
     * their binder list is_owner when they own that binder.
     */
    private Object selfSeenHere(String objectId, String entityId, String property) {
        boolean root = entityId == null || ROOT.equals(entityId);
        if ("self_member".equals(property) && root && store.containsKey(objectId)) {
            return memberOf(objectId);
        }
        String me = userId != null ? userId : guestId; // a guest's entries are its guest user's
        if ("user_board".equals(property) && root && me != null && store.containsKey(objectId)) {
            for (String ub : list(me, "user_boards")) {
                if (objectId.equals(value(me, ub, "board_id"))) {
                    return ub;
                }
            }
        }
        if ("is_owner".equals(property) && !root && objectId.equals(userId) && store.get(objectId).get(entityId) != null) {
            Object boardId = store.get(objectId).get(entityId).get("board_id");
            String member = boardId == null ? null : memberOf((String) boardId);
            return member == null ? null : Boolean.TRUE.equals(store.get(boardId).get(member).get("is_owner"));
        }
        return null;
    }

    // ---- join by link, waiting room ----

    /**
     * The waiting room of a meeting whose enable_waiting_room is set: CREATE_WAITING_USER puts the
     * client's user (or a guest by name and email) in its waiting_users, pending (10), found by the
     * binder or by meet_key; UPDATE_WAITING_USER lets the host set the listed waiting users'
     * waiting_user_status (20 approved, 30 blocked); DELETE_WAITING_USER takes the waiting user
     * (object_id) out. Each change is told to the list's subscribers.
     */
    private JSONObject waitingUser(String type, String requestId, String objectId, JSONObject data) throws JSONException {
        if ("DELETE_WAITING_USER".equals(type)) {
            for (String boardId : new ArrayList<>(store.keySet())) {
                if (list(boardId, "waiting_users").contains(objectId)) {
                    removeItem(boardId, "waiting_users", objectId);
                    return success(requestId, null);
                }
            }
            return failure(requestId, 404, "no such waiting user");
        }
        String boardId = objectId != null ? objectId : findMeet(data.optString("meet_key", null));
        if (boardId == null || !store.containsKey(boardId) || value(boardId, ROOT, "meet_key") == null) {
            return failure(requestId, 404, "no such meeting");
        }
        if ("CREATE_WAITING_USER".equals(type)) {
            String name = data.optString("name", null);
            JSONObject user = new JSONObject().put("waiting_user_status", 10).put("user_id", userId)
                    .put("first_name", name != null || userId == null ? name : value(userId, ROOT, "first_name"))
                    .put("last_name", name != null || userId == null ? null : value(userId, ROOT, "last_name"))
                    .put("display_email", data.optString("email", null));
            mine(boardId).put("myself_waiting_user", addItem(boardId, "waiting_users", user));
            return success(requestId, null);
        }
        if (userId == null || !userId.equals(value(boardId, ROOT, "host"))) {
            return failure(requestId, 403, "only the host lets people in");
        }
        JSONArray ids = data.optJSONArray("waiting_users");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            String id = ids.getString(i);
            if (list(boardId, "waiting_users").contains(id)) {
                entity(boardId, id).put("waiting_user_status", data.optInt("waiting_user_status"));
                notifyList(boardId, "waiting_users", id, "UPDATE");
            }
        }
        return success(requestId, null);
    }

    // ---- to-do details ----

    /** An item's binder_id is the binder it is kept in (a to-do's, read by its details screen). */
    private Object heldIn(String objectId, String entityId, String property) {
        Map<String, Map<String, Object>> object = store.get(objectId);
        return "binder_id".equals(property) && entityId != null && !ROOT.equals(entityId)
                && object != null && object.containsKey(entityId) ? objectId : null;
    }

    /**
     * A comment on a to-do is kept with the binder's comments and posted as a feed of type 605
     * (todo_comment) that is also an activity of the to-do (its todo_activities), pushed to that
     * list's subscribers, as the to-do's details list them.
     */
    private JSONObject todoComment(String requestId, String boardId, String todoId, JSONObject data)
            throws JSONException {
        if (boardId == null || todoId == null || store.get(boardId) == null || !store.get(boardId).containsKey(todoId)) {
            return failure(requestId, 404, "no such item");
        }
        String comment = addItem(boardId, "comments", data);
        JSONObject feed = new JSONObject().put("type", 605).put("todo_comment", comment).put("todo", todoId);
        String feedId = postFeed(boardId, feed);
        writtenBy(boardId, comment, feed.optString("actor", null));
        list(boardId, todoId, "todo_activities").add(feedId);
        notifyList(boardId, "todo_activities", feedId, "ADD");
        return success(requestId, new JSONObject().put("item_id", comment).put("feed_id", feedId));
    }

    /**
     * UPDATE_TODO changes the to-do as any item, then tells its watchers (SUBSCRIBE_BOARD_TODO on its
     * binder, on every client) TODO_UPDATED, which the to-do's details screen rebinds on.
     */
    private JSONObject todoUpdated(String requestId, String boardId, String itemId, JSONObject data)
            throws JSONException {
        JSONObject answer = item("UPDATE_TODO", requestId, boardId, itemId, data);
        if ("RESPONSE_SUCCESS".equals(answer.optString("code"))) {
            JSONObject event = new JSONObject().put("name", "TODO_UPDATED").put("todo_id", itemId);
            for (MxBinderSdkCoreWrapper client : new ArrayList<>(server.clients)) {
                for (Subscription sub : new ArrayList<>(client.subscriptions.values())) {
                    if ("SUBSCRIBE_BOARD_TODO".equals(sub.type) && boardId != null && boardId.equals(sub.objectId)) {
                        JSONObject body = new JSONObject().put("object_id", boardId).put("event", new JSONArray().put(event));
                        client.push(sub.requestId, success(sub.requestId, body));
                    }
                }
            }
        }
        return answer;
    }

    // ---- workflows and templates ----

    /**
     * A flow conversation from a flow template (template_board_id, a binder whose "workflow" is its
     * flow): a new binder named as asked, with the users the role variables name (variable_name
     * to variable_value) and the viewers as members, and a copy of the flow whose steps (each
     * naming it as its "workflow") have actions that are copies of the template's, each action
     * step going to the user of its role (assignee_var_name). The first step starts (10), the others wait (0): {board_id}.
     */
    private JSONObject useTemplate(String requestId, JSONObject data) throws JSONException {
        String template = data.optString("template_board_id");
        Object templateFlow = store.containsKey(template) ? value(template, ROOT, "workflow") : null;
        if (!(templateFlow instanceof String) || !store.get(template).containsKey(templateFlow)) {
            return failure(requestId, 404, "no such flow template");
        }
        JSONObject made = createBoard(requestId, new JSONObject().put("name", data.optString("name"))
                .put("description", data.optString("description")));
        if (!"RESPONSE_SUCCESS".equals(made.optString("code"))) {
            return made;
        }
        String board = made.getJSONObject("data").getString("board_id");
        Map<String, String> roles = new HashMap<>();
        JSONArray users = new JSONArray();
        JSONArray variables = data.optJSONArray("variables");
        for (int i = 0; variables != null && i < variables.length(); i++) {
            JSONObject v = variables.getJSONObject(i);
            if (!v.has("variable_type")) {
                roles.put(v.optString("variable_name"), v.optString("variable_value"));
                users.put(v.optString("variable_value"));
            }
        }
        JSONArray viewers = data.optJSONArray("viewers");
        for (int i = 0; viewers != null && i < viewers.length(); i++) {
            users.put(viewers.getString(i));
        }
        invite(requestId, board, new JSONObject().put("user_ids", users));
        String flow = addItem(board, "workflows", copyOf(template, (String) templateFlow).put("status", 10));
        entity(board, ROOT).put("workflow", flow);
        List<String> steps = new ArrayList<>(list(template, (String) templateFlow, "steps"));
        steps.sort((x, y) -> Long.compare(getPropertyLongValue(template, x, "order_number"),
                getPropertyLongValue(template, y, "order_number")));
        boolean first = true;
        for (String step : steps) {
            int status = first ? 10 : 0;
            JSONObject copy = copyOf(template, step).put("status", status).put("workflow", flow);
            Object action = value(template, step, "base_object");
            if (action instanceof String && store.get(template).containsKey(action)) {
                JSONArray asks = new JSONArray();
                for (String ask : list(template, (String) action, "steps")) {
                    JSONObject a = copyOf(template, ask);
                    String user = roles.get(a.optString("assignee_var_name"));
                    if (user != null) {
                        a.put("assignee_user_id", user);
                    }
                    asks.put(a);
                }
                String copied = addItem(board, "transactions", copyOf(template, (String) action).put("status", status));
                entity(board, copied).put("creator", memberOf(board, userId));
                steps(board, copied, asks);
                copy.put("base_object", copied);
            }
            addItem(board, flow, "steps", copy);
            first = false;
        }
        return success(requestId, new JSONObject().put("board_id", board));
    }

    /**
     * The flow step whose action was just completed is done (30) and the next waiting one, with
     * its action, starts (10); with none left the flow is completed (30).
     */
    private void nextFlowStep(String boardId, String action) throws JSONException {
        Object flow = value(boardId, ROOT, "workflow");
        if (!(flow instanceof String) || !store.get(boardId).containsKey(flow)) {
            return;
        }
        List<String> steps = new ArrayList<>(list(boardId, (String) flow, "steps"));
        steps.sort((x, y) -> Long.compare(getPropertyLongValue(boardId, x, "order_number"),
                getPropertyLongValue(boardId, y, "order_number")));
        boolean settled = false;
        for (String step : steps) {
            if (!settled) {
                if (action.equals(value(boardId, step, "base_object"))) {
                    entity(boardId, step).put("status", 30);
                    notifyList(boardId, "steps", step, "UPDATE");
                    settled = true;
                }
            } else if (getPropertyLongValue(boardId, step, "status") == 0) {
                entity(boardId, step).put("status", 10);
                notifyList(boardId, "steps", step, "UPDATE");
                Object next = value(boardId, step, "base_object");
                if (next instanceof String && store.get(boardId).containsKey(next)) {
                    entity(boardId, (String) next).put("status", 10);
                    notifyList(boardId, "transactions", (String) next, "UPDATE");
                }
                return;
            }
        }
        if (settled) {
            entity(boardId, (String) flow).put("status", 30);
            notifyList(boardId, "workflows", (String) flow, "UPDATE");
        }
    }

    // ---- milestones ----

    /**
     * A milestone of the binder's flow (item_id): its name (one without a name is refused), its
     * description (empty when none is given), its place among the flow's steps (order_number); the
     * flow's milestone subscribers are told: {id}.
     */
    private JSONObject addMilestone(String requestId, String boardId, String flow, JSONObject data) throws JSONException {
        if (boardId == null || flow == null || !store.containsKey(boardId) || !store.get(boardId).containsKey(flow)) {
            return failure(requestId, 404, "no such flow");
        }
        if (data.optString("name").trim().isEmpty()) {
            return failure(requestId, 400, "a milestone needs a name");
        }
        data.put("order_number", data.optDouble("order_number", 0)).put("workflow", flow)
                .put("description", data.optString("description"));
        return success(requestId, new JSONObject().put("id", addItem(boardId, flow, "milestones", data)));
    }

    /** The flow's steps and milestones named (steps: [{step_id, order_number}]) take their new places. */
    private JSONObject stepOrders(String requestId, String boardId, JSONObject data) throws JSONException {
        JSONArray steps = data.optJSONArray("steps");
        for (int i = 0; steps != null && i < steps.length(); i++) {
            String id = steps.getJSONObject(i).optString("step_id");
            if (boardId == null || !store.containsKey(boardId) || !store.get(boardId).containsKey(id)) {
                return failure(requestId, 404, "no such step");
            }
        }
        for (int i = 0; steps != null && i < steps.length(); i++) {
            String id = steps.getJSONObject(i).optString("step_id");
            entity(boardId, id).put("order_number", steps.getJSONObject(i).optDouble("order_number"));
            notifyList(boardId, findList(boardId, id, false), id, "UPDATE");
        }
        return success(requestId, null);
    }

    // ---- file requests ----

    /** An upload takes its time: the file is stored, and the uploader answered, after the request has been sent. */
    private void uploadLater(final String requestId, final JSONObject req) {
        mainHandler.post(() -> {
            String answer;
            try {
                answer = handle("UPLOAD_ORIGINAL_FILE", requestId, req, false).toString();
            } catch (JSONException | IOException e) {
                try {
                    answer = failure(requestId, 0, String.valueOf(e.getMessage())).toString();
                } catch (JSONException never) {
                    answer = "";
                }
            }
            ResponseListener l = listeners.get(requestId);
            if (l != null) {
                l.onResponse(answer, requestId);
            }
        });
    }

    /** As over the network, the attachment is answered after what the server pushed before it. */
    private void attachLater(final String requestId, final JSONObject req) {
        mainHandler.post(() -> {
            String answer;
            try {
                answer = handle("CREATE_TRANSACTION_ATTACHMENT_FROM_FILE", requestId, req, false).toString();
            } catch (JSONException | IOException e) {
                answer = "";
            }
            ResponseListener l = listeners.get(requestId);
            if (l != null) {
                l.onResponse(answer, requestId);
            }
        });
    }

    /**
     * Files of the binder (object_id: a new action's own binder) become attachments of the
     * transaction of to_board_id that transaction_sequence names: each file is copied there with its
     * pages, under a reference (type 0) that joins the transaction's transaction_references; the copy
     * is listed in the reference's reference_files as of type FILE.
     */
    private JSONObject attachFiles(String requestId, String from, JSONObject data) throws JSONException {
        String to = data.optString("to_board_id");
        String trans = null;
        for (String t : store.containsKey(to) ? list(to, "transactions") : new ArrayList<String>()) {
            if (String.valueOf(value(to, t, "sequence")).equals(data.optString("transaction_sequence"))) {
                trans = t;
            }
        }
        JSONArray files = data.optJSONArray("files");
        if (from == null || !store.containsKey(from) || trans == null || files == null) {
            return failure(requestId, 404, "no such transaction or binder");
        }
        JSONArray references = new JSONArray();
        for (int i = 0; i < files.length(); i++) {
            String file = files.getString(i);
            if (!store.get(from).containsKey(file)) {
                return failure(requestId, 404, "no such file: " + file);
            }
            String reference = addItem(to, trans, "transaction_references", new JSONObject().put("type", 0));
            String copy = addItem(to, reference, "reference_files", copyOf(from, file).put("type", "FILE").put("pages", new JSONArray()));
            for (String page : list(from, file, "pages")) {
                String made = addItem(to, copy, "pages", copyOf(from, page).put("file", copy));
                if (page.equals(value(from, file, "first_page"))) {
                    entity(to, copy).put("first_page", made);
                }
            }
            references.put(reference);
        }
        notifyList(to, "transactions", trans, "UPDATE");
        return success(requestId, new JSONObject().put("transaction_references", references));
    }

    /** Whether the request's URL is on the server's own host. */
    private boolean isOwn(JSONObject data) {
        String host = data == null ? null : Uri.parse(data.optString("url")).getHost();
        return host != null && host.equalsIgnoreCase(server.host);
    }

    /**
     * The server's own paths: /group answers its org ({"object": {"group": the org's record}}); it
     * keeps nothing else under its host (integrations, web pages), so other paths are not found.
     */
    private JSONObject ownHttp(String requestId, String path) throws JSONException {
        if (!"/group".equals(path)) {
            return failure(requestId, 404, "Not Found");
        }
        JSONObject group = new JSONObject(entity(server.orgId, ROOT));
        String content = new JSONObject().put("object", new JSONObject().put("group", group)).toString();
        return success(requestId, new JSONObject().put("status_code", 200).put("content", content));
    }

    private JSONObject http(String requestId, JSONObject data) throws JSONException, IOException {
        JSONObject meetingRequest = isOwn(data) ? meetingRequestHttp(requestId, data) : null;
        if (meetingRequest != null) {
            return meetingRequest;
        }
        JSONObject zoom = isOwn(data) ? zoomHttp(requestId, data) : null;
        if (zoom != null) {
            return zoom;
        }
        JSONObject ixrerex = isOwn(data) ? ixrerexHttp(requestId, data) : null;
        if (ixrerex != null) {
            return ixrerex;
        }
        JSONObject docuSign = isOwn(data) ? docuSignHttp(requestId, data) : null;
        if (docuSign != null) {
            return docuSign;
        }
        if (isOwn(data)) {
            return ownHttp(requestId, Uri.parse(data.getString("url")).getPath());
        }
        JSONObject portal = otherPortalHttp(requestId, data);
        if (portal != null) {
            return portal;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(data.getString("url")).openConnection();
        connection.setRequestMethod(data.optString("method", "GET"));
        JSONObject headers = data.optJSONObject("extra_headers");
        if (headers != null) {
            for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
                String key = keys.next();
                connection.setRequestProperty(key, headers.optString(key));
            }
        }
        String payload = data.optString("payload", null);
        if (payload != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                content.write(buffer, 0, n);
            }
            in.close();
        }
        connection.disconnect();
        String text = content.toString("UTF-8");
        if (status >= 400) {
            JSONObject body = failure(requestId, status, connection.getResponseMessage());
            body.getJSONObject("error").put("original_error", text);
            return body;
        }
        return success(requestId, new JSONObject().put("status_code", status).put("content", text));
    }

    // ---- login, profile and presence, password, billing ----

    /** The stand-in server of the domain, which a test's admin call names. */
    private static Server serverFor(String domain) {
        Server server = servers.get(domain);
        if (server == null) {
            throw new IllegalStateException("no server for " + domain);
        }
        return server;
    }

    /**
     * The billing system's word on the org of the domain's server: its subscription status, as /group
     * answers it (GROUP_NORMAL_SUBSCRIPTION, GROUP_CANCELED_SUBSCRIPTION, GROUP_EXPIRED_SUBSCRIPTION).
     * An org holds none until this is called, and nothing the app sends calls it: only a test's own
     * call, standing for billing.
     */
    public static void setSubscriptionStatus(String domain, String status) {
        Server server = serverFor(domain);
        Map<String, Object> org = server.store.get(server.orgId).get(ROOT);
        if (status == null) {
            org.remove("status");
        } else {
            org.put("status", status);
        }
    }

    /**
     * The org's plan as billing sets it: a cap (user_boards_max, board_users_max ...) and its value. An org
     * holds none (no limit) until this is called, and nothing the app sends calls it: only a test's own call.
     */
    public static void setPlanCap(String domain, String cap, long value) {
        Server server = serverFor(domain);
        Map<String, Object> org = server.store.get(server.orgId).get(ROOT);
        @SuppressWarnings("unchecked")
        Map<String, Object> plan = (Map<String, Object>) org.computeIfAbsent("plan_caps", k -> new HashMap<String, Object>());
        plan.put(cap, value);
    }

    /**
     * An update of the org comes from a signed-in member who is its admin, as the admin's own device
     * sends it; the subscription status and plan caps it carries are billing's (setSubscriptionStatus,
     * setPlanCap) and stay as they are. Null when it may go on.
     */
    private JSONObject notOrgAdmin(String requestId, JSONObject data) throws JSONException {
        if (userId == null || !server.orgId.equals(value(userId, ROOT, "org_id")) || !Boolean.TRUE.equals(value(userId, ROOT, "is_org_admin"))) {
            return failure(requestId, 403, "only the org's admin updates the org");
        }
        data.remove("status");
        data.remove("plan_caps");
        return null;
    }

    /**
     * Who administers the domain's org: the account of the login (email or phone number) becomes its
     * admin (is_org_admin), as the vendor or another admin makes one on the admin console, which the app
     * has no screen for: only a test's own call sets it.
     */
    public static void setOrgAdmin(String domain, String login) {
        Server server = serverFor(domain);
        String user = server.logins.get(login);
        if (user == null) {
            throw new IllegalStateException("no account " + login + " on " + domain);
        }
        server.store.get(user).get(ROOT).put("is_org_admin", true);
    }

    /** The signed-in user's caps: those of the plan of the user's org, as its record holds them. */
    private JSONObject userCap(String requestId) throws JSONException {
        if (userId == null) {
            return failure(requestId, 401, "not logged in");
        }
        Object plan = server.store.get(server.orgId).get(ROOT).get("plan_caps");
        if (!(plan instanceof Map)) {
            // No plan held: no caps to answer, so the app keeps its own defaults (voip, meetings ...).
            return success(requestId, null);
        }
        JSONObject caps = new JSONObject();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) plan).entrySet()) {
            caps.put(String.valueOf(e.getKey()), e.getValue());
        }
        return success(requestId, new JSONObject().put("user_cap", caps));
    }

    /**
     * An org admin's session timeout for its users (seconds of no use before the app ends the session), set on
     * the admin console, which the app has no screen for: only a test's own call sets it.
     */
    public static void setSessionTimeout(String domain, long seconds) {
        Server server = serverFor(domain);
        server.store.get(server.orgId).get(ROOT).put("default_sequence", seconds);
    }

    /**
     * An org admin's two-factor setting for the account of the login (email or phone number), made on
     * the admin console, which the app has no screen for: only a test's own call sets it.
     */
    public static void setTwoFactor(String domain, String login, boolean on) {
        Server server = servers.get(domain);
        String user = server == null ? null : server.logins.get(login);
        if (user == null) {
            throw new IllegalStateException("no account " + login + " on " + domain);
        }
        server.store.get(user).get(ROOT).put("two_factor", on);
    }

    /**
     * A code sent to the email or phone number: random digits, as many as the app's code field
     * takes (MXVerifyCodeView's four), kept as the last one sent there.
     */
    private JSONObject sendCode(String type, String requestId, JSONObject data) throws JSONException {
        String address = codeAddress(type, data);
        if (address == null) {
            return failure(requestId, 400, "email or phone number is required");
        }
        server.codes.put(address, String.format(java.util.Locale.ROOT, "%04d", new java.security.SecureRandom().nextInt(10000)));
        return success(requestId, null);
    }

    /** Where a code goes or was sent: the email or phone number named, else that of the account user_id names. */
    private String codeAddress(String type, JSONObject data) {
        String address = data.optString("email", data.optString("phone_number"));
        if (address.isEmpty() && data.has("user_id")) {
            address = String.valueOf(value(data.optString("user_id"), ROOT, type.contains("SMS") ? "phone_number" : "email"));
        }
        return address.isEmpty() ? null : address;
    }

    /**
     * The last code the domain's server sent to the email or phone number (null if none): what its
     * owner reads in the mailbox or on the phone, read by a test's own call.
     */
    public static String codeSentTo(String domain, String address) {
        return serverFor(domain).codes.get(address);
    }

    /**
     * A password login to an account with two-factor on also needs the verification code sent to
     * it, unless it comes from a device the user trusted (remember_device on an earlier login with
     * a code); without one it fails with 2087, its error naming where a code can go (user_id, email,
     * phone_number).
     */
    private JSONObject secondFactor(String requestId, String user, JSONObject data) throws JSONException {
        List<String> trusted = list(user, "trusted_devices");
        String device = data.optString("device_id");
        if (!Boolean.TRUE.equals(value(user, ROOT, "two_factor")) || (!device.isEmpty() && trusted.contains(device))) {
            return null;
        }
        if (data.optString("verification_code").isEmpty()) {
            JSONObject answer = failure(requestId, 2087, "verification code required");
            answer.getJSONObject("error").put("user_id", user).put("email", value(user, ROOT, "email"))
                    .put("phone_number", value(user, ROOT, "phone_number"));
            return answer;
        }
        if (data.optBoolean("remember_device") && !device.isEmpty()) {
            trusted.add(device);
        }
        return null;
    }

    /**
     * A code checked for an account (user_id, or its email or phone number) answers the account's
     * membership of the org (group_id, group_user_id); for an address with no account yet (a sign-up)
     * there is none.
     */
    private JSONObject verifiedMember(String requestId, JSONObject data) throws JSONException {
        String user = data.has("user_id") ? data.optString("user_id")
                : logins.get(data.optString("email", data.optString("phone_number", "")));
        for (String member : user == null ? new ArrayList<String>() : list(server.orgId, "group_users")) {
            if (user.equals(value(server.orgId, member, "user_id"))) {
                return success(requestId, new JSONObject().put("group_id", server.orgId).put("group_user_id", member));
            }
        }
        return success(requestId, null);
    }

    /** Logins to an org whose subscription was canceled fail with 80000, to an expired one with 80010. */
    private JSONObject unpaidOrg(String requestId) throws JSONException {
        return unpaidOrg(requestId, value(server.orgId, ROOT, "status"));
    }

    private JSONObject unpaidOrg(String requestId, Object status) throws JSONException {
        if ("GROUP_CANCELED_SUBSCRIPTION".equals(status)) {
            return failure(requestId, 80000, "the org's subscription was canceled");
        }
        return "GROUP_EXPIRED_SUBSCRIPTION".equals(status) ? failure(requestId, 80010, "the org's subscription expired") : null;
    }

    /** The org's password rule (its record's "password_rule"); the server's own is at least 8 characters. */
    private JSONObject passwordRule(String requestId) throws JSONException {
        Object rule = value(server.orgId, ROOT, "password_rule");
        return success(requestId, new JSONObject().put("rule", rule instanceof JSONObject ? rule : new JSONObject().put("character", 8)));
    }

    /**
     * A new password for the account of the email or phone number, with the verification code sent
     * there.
     */
    private JSONObject resetPassword(String requestId, JSONObject data) throws JSONException {
        String user = logins.get(data.optString("email", data.optString("phone_number", "")));
        if (data.optString("verification_code").isEmpty()) {
            return failure(requestId, 400, "verification code is required");
        }
        if (user == null) {
            return failure(requestId, 404, "no such account");
        }
        passwords.put(user, data.optString("password"));
        return success(requestId, null);
    }

    /** What the server works out on a user's record: is_myself (the client's user), has_password, its user_id, presence. */
    private Object userRecordValue(String objectId, String entityId, String property) {
        if (objectId == null || (entityId != null && !ROOT.equals(entityId))) {
            return null;
        }
        if ("is_myself".equals(property) && objectId.equals(userId)) {
            return true;
        }
        if ("has_password".equals(property) && passwords.containsKey(objectId)) {
            return passwords.get(objectId) != null;
        }
        if ("user_id".equals(property) && passwords.containsKey(objectId)) {
            return objectId;
        }
        if ("is_presence_supported".equals(property) && passwords.containsKey(objectId)) {
            return true; // this server keeps its users' presence (UPDATE/QUERY_USER_PRESENCE)
        }
        if (property.startsWith("out_of_office_") && passwords.containsKey(objectId)) {
            // the record's out-of-office period, message and backup user: what UPDATE_USER_PRESENCE set (ooo_*)
            return value(objectId, ROOT, "out_of_office_backup_user_id".equals(property) ? "ooo_backup_user" : "ooo_" + property.substring(14));
        }
        if ("presence_status".equals(property) && passwords.containsKey(objectId) && outOfOffice(objectId)) {
            return 400;
        }
        return null;
    }

    /** Whether now falls within the out-of-office period the user set (no end: from its start on). */
    private boolean outOfOffice(String user) {
        long now = System.currentTimeMillis();
        long start = getPropertyLongValue(user, ROOT, "ooo_start_time");
        long end = getPropertyLongValue(user, ROOT, "ooo_end_time");
        return start > 0 && start <= now && (end <= 0 || now < end);
    }

    /**
     * A user sets a presence status with its message (JSON of title, msg, type), or an out-of-office
     * period with its message and backup user; the users subscribed to presence hear of it.
     */
    private JSONObject updatePresence(String requestId, JSONObject data) throws JSONException {
        if (userId == null) {
            return failure(requestId, 401, "not logged in");
        }
        if (data.has("ooo_backup_user_id")) {
            data.put("ooo_backup_user", data.remove("ooo_backup_user_id"));
        }
        Map<String, Object> user = entity(userId, ROOT);
        putAll(user, data);
        user.put("presence_updated_time", System.currentTimeMillis());
        JSONObject change = new JSONObject().put("contacts", new JSONArray().put(presenceOf(userId)));
        for (MxBinderSdkCoreWrapper client : new ArrayList<>(server.clients)) {
            for (Subscription s : new ArrayList<>(client.subscriptions.values())) {
                if ("SUBSCRIBE_USER_PRESENCE".equals(s.type)) {
                    client.push(s.requestId, success(s.requestId, change));
                }
            }
        }
        return success(requestId, null);
    }

    /** The presence of the users asked for (user_ids), or of all the user's contacts (filter_online: those online). */
    private JSONObject queryPresence(String type, String requestId, JSONObject data) throws JSONException {
        if (userId == null) {
            return failure(requestId, 401, "not logged in");
        }
        List<String> users = new ArrayList<>();
        JSONArray ids = data.optJSONArray("user_ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            users.add(ids.getString(i));
        }
        if ("QUERY_ALL_CONTACTS_PRESENCE".equals(type)) {
            for (String contact : list(userId, "contacts")) {
                Object user = value(userId, contact, "user_id");
                if (user != null) {
                    users.add(String.valueOf(user));
                }
            }
        }
        JSONArray contacts = new JSONArray();
        for (String user : users) {
            JSONObject presence = presenceOf(user);
            if (!data.optBoolean("filter_online") || presence.getInt("presence_status") == 100) {
                contacts.put(presence);
            }
        }
        return success(requestId, new JSONObject().put("contacts", contacts));
    }

    /**
     * A user's presence: out of office (400) within the period set, else the status the user set,
     * else online (100) while signed in on a client, offline (300) when not. It counts as customized
     * when the user set the status; the one computed here (online or offline) is not.
     */
    private JSONObject presenceOf(String user) throws JSONException {
        long oooStart = getPropertyLongValue(user, ROOT, "ooo_start_time");
        long oooEnd = getPropertyLongValue(user, ROOT, "ooo_end_time");
        Object set = value(user, ROOT, "presence_status");
        int status = set != null ? (int) getPropertyLongValue(user, ROOT, "presence_status") : 300;
        if (set == null) {
            for (MxBinderSdkCoreWrapper client : server.clients) {
                if (user.equals(client.userId)) {
                    status = 100;
                }
            }
        }
        if (outOfOffice(user)) {
            status = 400;
        }
        String message = getPropertyStringValue(user, ROOT, "presence_message");
        return new JSONObject().put("user_id", user).put("presence_status", status)
                .put("presence_message", message).put("ooo_message", value(user, ROOT, "ooo_message"))
                .put("ooo_start_time", oooStart).put("ooo_end_time", oooEnd)
                .put("ooo_backup_user", value(user, ROOT, "ooo_backup_user"))
                .put("is_customized", set != null)
                .put("updated_time", getPropertyLongValue(user, ROOT, "presence_updated_time"));
    }

    /**
     * An org admin's single sign-on set-up (the org record's identity providers: idp_name, idp_id,
     * idp_roles), set on the admin console, which the app has no screen for: only a test's own call sets it.
     */
    public static void setSsoIdps(String domain, JSONArray idps) {
        Server server = serverFor(domain);
        server.store.get(server.orgId).get(ROOT).put("idps", idps);
    }

    /** The org's identity providers for single sign-on, as kept on its record ("idps"); none unless set. */
    private JSONObject ssoOptions(String requestId) throws JSONException {
        Object idps = value(server.orgId, ROOT, "idps");
        return success(requestId, new JSONObject().put("idps", idps instanceof JSONArray ? idps : new JSONArray()));
    }

    // ---- portal URL help (the portals an email or phone number has an account on) ----

    /** With the code sent there, the ids of the orgs whose servers hold an account of that email or phone number. */
    private JSONObject orgsOf(String requestId, JSONObject data) throws JSONException {
        if (data.optString("verification_code").isEmpty()) {
            return failure(requestId, 400, "verification code is required");
        }
        String login = data.optString("email", data.optString("phone_number"));
        JSONArray orgs = new JSONArray();
        for (Server each : servers.values()) {
            if (each.logins.containsKey(login)) {
                orgs.put(each.orgId);
            }
        }
        return new JSONObject().put("code", "RESPONSE_SUCCESS").put("request_id", requestId).put("data", orgs);
    }

    // ---- contact us, deleting one's own account, the org's support contact ----

    /**
     * An org admin's support contact for the org (its record's support user, whose email /group
     * answers, and its support_email), set on the admin console, which the app has no screen for: only a test's own call sets it.
     */
    public static void setSupportEmail(String domain, String email) throws JSONException {
        Server server = serverFor(domain);
        Map<String, Object> org = server.store.get(server.orgId).get(ROOT);
        org.put("support", new JSONObject().put("user", new JSONObject().put("email", email)));
        org.put("support_email", email); // the org object's property, as the signed-in client reads it
    }

    /** A message to the org from someone with no sign-in (name, email, message): kept in the org's "contact_messages". */
    private JSONObject contactUs(String requestId, JSONObject data, JSONObject options) throws JSONException {
        if (data.optString("email").isEmpty() || data.optString("message").isEmpty()) {
            return failure(requestId, 400, "email and message are required");
        }
        JSONObject message = new JSONObject().put("email", data.optString("email")).put("name", data.optString("name"))
                .put("message", data.optString("message"));
        if (options != null && options.has("domain")) {
            message.put("domain", options.optString("domain"));
        }
        return success(requestId, new JSONObject().put("id", addItem(server.orgId, "contact_messages", message)));
    }

    /**
     * The signed-in user deletes their own account, named by its email or phone number, with a code
     * sent to it: its logins, password and tokens go, it leaves the org, and its clients are signed out.
     */
    private JSONObject deleteMyAccount(String requestId, JSONObject data) throws JSONException {
        if (userId == null) {
            return failure(requestId, 401, "not logged in");
        }
        String user = userId;
        String login = data.optString("email", data.optString("phone_number", ""));
        if (!user.equals(logins.get(login))) {
            return failure(requestId, 404, "no such account");
        }
        if (data.optString("verification_code").isEmpty()) {
            return failure(requestId, 400, "verification code is required");
        }
        logins.values().removeIf(user::equals);
        tokens.values().removeIf(user::equals);
        passwords.remove(user);
        for (String member : new ArrayList<>(list(server.orgId, "group_users"))) {
            if (user.equals(value(server.orgId, member, "user_id"))) {
                removeItem(server.orgId, "group_users", member);
            }
        }
        for (MxBinderSdkCoreWrapper client : new ArrayList<>(server.clients)) {
            client.accounts.values().removeIf(user::equals);
            if (user.equals(client.userId)) {
                client.userId = null;
                client.notifyUserState(user);
            }
        }
        return success(requestId, null);
    }

    // ---- service requests ----

    /**
     * The org admin's request (web console: the app makes no channels): a request channel in the
     * org's sr_channels, named by its sequence as the server names channels (a request's
     * routing_channel is that number).
     */
    private JSONObject createSrChannel(String requestId, String orgId, JSONObject data) throws JSONException {
        long sequence = ++server.sequence;
        String id = String.format("00000000-0000-0000-0000-%012d", sequence);
        Map<String, Object> channel = entity(orgId, id);
        putAll(channel, data);
        channel.put("sequence", sequence);
        list(orgId, "sr_channels").add(id);
        notifyList(orgId, "sr_channels", id, "ADD");
        return success(requestId, new JSONObject().put("id", id).put("sequence", sequence));
    }

    /** A request made in a channel (routing_channel names the channel) keeps the channel's number. */
    private void routeToChannel(Map<String, Object> board) {
        Object channel = board.get("routing_channel");
        Object sequence = channel instanceof String ? value(server.orgId, (String) channel, "sequence") : null;
        if (sequence != null) {
            board.put("routing_channel", sequence);
        }
    }

    // ---- dial-in numbers ----

    /** A started meeting's phone conference lists the dial-in numbers its host's org holds (its telephone_conf), if any. */
    private void orgDialIn(Map<String, Object> meet) {
        Object org = value(userId, ROOT, "org_id");
        Object conf = org == null || store.get(org) == null ? null : value((String) org, ROOT, "telephone_conf");
        if (conf != null) {
            meet.put("telephone_conf", String.valueOf(conf));
        }
    }

    // ---- user tags (a linked calendar's account) ----

    /**
     * A user's tags (key, value): USER_CREATE_TAG adds those given, USER_UPDATE_TAG sets the value
     * of the one with the key; each change is pushed to the subscribers of the user's tags.
     */
    private JSONObject userTag(String type, String requestId, String owner, JSONObject data) throws JSONException {
        if (owner == null || !store.containsKey(owner)) {
            return failure(requestId, 401, "not logged in");
        }
        if ("USER_CREATE_TAG".equals(type)) {
            JSONArray tags = data.optJSONArray("tags");
            for (int i = 0; tags != null && i < tags.length(); i++) {
                addItem(owner, "tags", new JSONObject(tags.getJSONObject(i).toString()).put("updated_time", System.currentTimeMillis()));
            }
            return success(requestId, null);
        }
        for (String id : list(owner, "tags")) {
            if (data.optString("key").equals(value(owner, id, "key"))) {
                entity(owner, id).put("value", data.opt("value"));
                entity(owner, id).put("updated_time", System.currentTimeMillis());
                notifyList(owner, "tags", id, "UPDATE");
                return success(requestId, null);
            }
        }
        return failure(requestId, 404, "no such tag");
    }

    // ---- quick links ----

    /** A user's org_tags are the tags of the user's org (its group_tags: the quick links, ...). */
    private Object orgTags(String objectId, String entityId, String property) {
        if (!"org_tags".equals(property) || (entityId != null && !ROOT.equals(entityId)) || !store.containsKey(objectId)) {
            return null;
        }
        Object org = store.get(objectId).get(ROOT).get("org_id");
        return org == null || store.get(org) == null ? null : value((String) org, ROOT, "group_tags");
    }

    /** Each server's key for the JWTs it signs. */
    private static final Map<Server, byte[]> jwtKeys = new java.util.WeakHashMap<>();

    /**
     * CREATE_JWT: a JWT (HS256, signed with the server's key) of the payload given, for the user,
     * expiring after "expire" milliseconds.
     */
    private JSONObject createJwt(String requestId, JSONObject data) throws JSONException {
        if (userId == null) {
            return failure(requestId, 401, "not logged in");
        }
        JSONObject claims;
        try {
            claims = new JSONObject(data.optString("payload"));
        } catch (JSONException e) {
            return failure(requestId, 400, "invalid payload");
        }
        long now = System.currentTimeMillis() / 1000;
        claims.put("sub", userId).put("iat", now).put("exp", now + data.optLong("expire") / 1000);
        java.util.Base64.Encoder b64 = java.util.Base64.getUrlEncoder().withoutPadding();
        String unsigned = b64.encodeToString(new JSONObject().put("alg", "HS256").put("typ", "JWT").toString()
                .getBytes(StandardCharsets.UTF_8)) + "." + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        byte[] key = jwtKeys.computeIfAbsent(server, k -> UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(key, "HmacSHA256"));
            String token = unsigned + "." + b64.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
            return success(requestId, new JSONObject().put("token", token));
        } catch (java.security.GeneralSecurityException e) {
            return failure(requestId, 500, e.getMessage());
        }
    }

    /** GET_ACCESS_TOKEN: the signed-in user's access token (as login by token takes it). */
    private JSONObject accessToken(String requestId) throws JSONException {
        if (userId == null) {
            return failure(requestId, 401, "not logged in");
        }
        for (Map.Entry<String, String> e : tokens.entrySet()) {
            if (userId.equals(e.getValue())) {
                return success(requestId, new JSONObject().put("access_token", e.getKey()));
            }
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, userId);
        return success(requestId, new JSONObject().put("access_token", token));
    }

    // ---- branding ----

    /**
     * RETRIEVE_PROPERTY of several properties (BrandingProvider's "properties"): each one's value;
     * a file's local path (an org's "branding_..._logo_path") is where this client saved the file
     * that the object holds under the name without "_path" (the image's bytes, base64), as the
     * core downloads it.
     */
    private JSONObject properties(String requestId, String owner, String itemId, JSONArray names)
            throws JSONException, IOException {
        JSONObject answer = new JSONObject();
        for (int i = 0; names != null && i < names.length(); i++) {
            String property = names.optString(i);
            Object v = value(owner, itemId, property);
            Object file = property.endsWith("_path") && itemId == null
                    ? value(owner, ROOT, property.substring(0, property.length() - "_path".length())) : null;
            if (v == null && file != null) {
                java.io.File saved = new java.io.File(System.getProperty("java.io.tmpdir"), owner + "_" + property.replace("_path", ".png"));
                try (OutputStream out = new java.io.FileOutputStream(saved)) {
                    out.write(android.util.Base64.decode(String.valueOf(file), android.util.Base64.DEFAULT));
                }
                mine(owner).put(property, saved.getPath());
                v = saved.getPath();
            }
            answer.put(property, v instanceof List ? new JSONArray((List) v) : v);
        }
        return success(requestId, answer);
    }

    // ---- to-dos, actions, approvals ----

    /** The member of the binder that the user is, if any. */
    private String memberOf(String boardId, String user) {
        for (String member : list(boardId, "users")) {
            if (user != null && user.equals(value(boardId, member, "user_id"))) {
                return member;
            }
        }
        return null;
    }

    /** A pin's place, sent as index_x/index_y (each only when given), is kept as x/y, where PositionComment reads it. */
    private static JSONObject pinPlace(JSONObject data) throws JSONException {
        for (String axis : new String[] {"x", "y"}) {
            if (data.has("index_" + axis)) {
                data.put(axis, data.remove("index_" + axis));
            }
        }
        return data;
    }

    /** An item's own properties, less what the store keeps about it (its id, its steps, when and by whom). */
    private JSONObject copyOf(String objectId, String itemId) throws JSONException {
        JSONObject copy = new JSONObject();
        for (Map.Entry<String, Object> e : entity(objectId, itemId).entrySet()) {
            if (!e.getKey().matches("id|created_time|creator|sequence|parent|steps")) {
                copy.put(e.getKey(), e.getValue() instanceof List ? new JSONArray((List) e.getValue()) : e.getValue());
            }
        }
        return copy;
    }

    /**
     * The transaction of the binder (object_id) is copied with its steps to to_board_id; the steps
     * named in "steps" go to the users given (assignee_user_id), as the members they are there. The
     * copy is posted to the binder's feeds (1221: an action was created, with its title).
     */
    private JSONObject copyTransaction(String requestId, String from, JSONObject data) throws JSONException {
        String trans = data.optString("transaction_id");
        String to = data.optString("to_board_id");
        if (from == null || !store.containsKey(from) || !store.get(from).containsKey(trans) || !store.containsKey(to)) {
            return failure(requestId, 404, "no such transaction or binder");
        }
        Map<String, String> assignees = new HashMap<>();
        JSONArray given = data.optJSONArray("steps");
        for (int i = 0; given != null && i < given.length(); i++) {
            assignees.put(given.getJSONObject(i).optString("step_id"), given.getJSONObject(i).optString("assignee_user_id"));
        }
        JSONArray steps = new JSONArray();
        for (String step : list(from, trans, "steps")) {
            JSONObject copy = copyOf(from, step);
            copy.remove("assignee");
            String user = assignees.containsKey(step) ? assignees.get(step) : (String) value(from, step, "assignee_user_id");
            if (user != null) {
                copy.put("assignee_user_id", user);
            }
            steps.put(copy);
        }
        String id = addItem(to, "transactions", copyOf(from, trans));
        // Its creator is who copied it, as the member of the binder that they are.
        entity(to, id).put("creator", memberOf(to, userId));
        steps(to, id, steps);
        notifyList(to, "transactions", id, "UPDATE");
        JSONObject feed = new JSONObject().put("type", 1221).put("transaction", id)
                .put("transaction_type", value(to, id, "type")).put("title", value(to, id, "title"));
        postFeed(to, feed);
        return success(requestId, new JSONObject().put("transaction_id", id));
    }

    /**
     * The transaction a step was submitted in is completed (30) once each of its steps is done
     * (20, 30 or 40), else it stays in progress (10); its subscribers are told either way.
     */
    private void settleTransaction(String boardId, String step) throws JSONException {
        Object trans = value(boardId, step, "parent");
        if (!(trans instanceof String) || !store.get(boardId).containsKey(trans)) {
            return;
        }
        // A group of steps done in parallel is done when its completion type says (10: anyone,
        // 20: a majority, else all); the steps outside groups each are.
        Map<String, Integer> completion = new HashMap<>();
        Object groups = value(boardId, (String) trans, "step_groups");
        for (Object group : groups instanceof List ? (List) groups : new ArrayList<>()) {
            JSONObject g = new JSONObject(String.valueOf(group));
            completion.put(g.optString("step_group_id"), g.optInt("completion_type"));
        }
        Map<String, int[]> counts = new HashMap<>();
        boolean done = true;
        for (String s : list(boardId, (String) trans, "steps")) {
            long status = getPropertyLongValue(boardId, s, "status");
            boolean stepDone = status == 20 || status == 30 || status == 40;
            String group = getPropertyStringValue(boardId, s, "step_group_id");
            if (group != null && completion.containsKey(group)) {
                int[] count = counts.computeIfAbsent(group, k -> new int[2]);
                count[0] += stepDone ? 1 : 0;
                count[1]++;
            } else {
                done &= stepDone;
            }
        }
        for (Map.Entry<String, int[]> e : counts.entrySet()) {
            int type = completion.get(e.getKey());
            int[] count = e.getValue();
            done &= type == 10 ? count[0] >= 1 : type == 20 ? 2 * count[0] > count[1] : count[0] == count[1];
        }
        entity(boardId, (String) trans).put("status", done ? 30 : 10);
        notifyList(boardId, "transactions", (String) trans, "UPDATE");
        if (done) {
            nextFlowStep(boardId, (String) trans);
        }
    }

    /**
     * The flow (the thread of an item: its comments and activity) of the binder's to-do (40),
     * signature (50) or transaction (80), made with the item's first look-up: {flow_id}.
     */
    private JSONObject flowOf(String requestId, String boardId, String item) throws JSONException {
        String list = boardId == null || !store.containsKey(boardId) || !store.get(boardId).containsKey(item)
                ? null : findList(boardId, item, false);
        int type = "transactions".equals(list) ? 80 : "todos".equals(list) ? 40 : "signatures".equals(list) ? 50
                : "pages".equals(list) ? 20 : "files".equals(list) ? 70 : "page_position_comments".equals(list) ? 30 : 0;
        if (type == 0) {
            return failure(requestId, 404, "no such item");
        }
        for (String flow : list(boardId, "flows")) {
            if (item.equals(value(boardId, flow, "base_object"))) {
                return success(requestId, new JSONObject().put("flow_id", flow));
            }
        }
        if (type == 20 || type == 70 || type == 30) {
            // A page's (file's) flow is begun by the first comment on it (pageComment).
            return failure(requestId, 404, "no flow");
        }
        JSONObject flow = new JSONObject().put("type", type).put("base_object", item).put("base_object_type", type)
                .put("board_id", boardId);
        return success(requestId, new JSONObject().put("flow_id", addItem(boardId, "flows", flow)));
    }

    /** Sets what the request carries (a reminder time ...) on the transaction item_id of the binder. */
    private JSONObject updateTransaction(String requestId, String boardId, String trans, JSONObject data) throws JSONException {
        if (boardId == null || !store.containsKey(boardId) || trans == null || !store.get(boardId).containsKey(trans)) {
            return failure(requestId, 404, "no such transaction");
        }
        putAll(entity(boardId, trans), data);
        notifyList(boardId, "transactions", trans, "UPDATE");
        return success(requestId, null);
    }

    // ---- half-screen flow details (page comments) ----

    /**
     * CREATE_PAGE_COMMENT: the comment joins the page (pageItem); the binder gets a feed of it (type
     * 260, page_comment), which is also an activity of the page's flow (begun by its first comment),
     * pushed to that list's subscribers.
     */
    private JSONObject pageComment(String requestId, String boardId, String pageId, JSONObject data) throws JSONException {
        JSONObject answer = pageItem("CREATE_PAGE_COMMENT", requestId, boardId, pageId, data);
        if (!"RESPONSE_SUCCESS".equals(answer.optString("code"))) {
            return answer;
        }
        String comment = answer.getJSONObject("data").getString("id");
        String feed = postFeed(boardId, new JSONObject().put("type", 260).put("page_comment", comment).put("page", pageId));
        JSONObject found = flowOf(requestId, boardId, pageId);
        String flow = found.has("data") ? found.getJSONObject("data").getString("flow_id") : addItem(boardId, "flows",
                new JSONObject().put("type", 20).put("base_object", pageId).put("base_object_type", 20).put("board_id", boardId));
        list(boardId, flow, "activities").add(feed);
        notifyList(boardId, "activities", feed, "ADD");
        return answer;
    }

    // ---- flow comments ----

    /**
     * A comment made on an action (CREATE_COMMENT with original_transaction or original_signature,
     * as the action's details send it) is also an activity of that item's flow, pushed to that
     * list's subscribers.
     */
    private void flowComment(String requestId, String boardId, String feedId, JSONObject data) throws JSONException {
        String item = data.optString("original_transaction", data.optString("original_signature", ""));
        JSONObject found = item.isEmpty() ? null : flowOf(requestId, boardId, item);
        if (found == null || !found.has("data")) {
            return;
        }
        list(boardId, found.getJSONObject("data").getString("flow_id"), "activities").add(feedId);
        notifyList(boardId, "activities", feedId, "ADD");
    }

    // ---- e-sign ----

    /**
     * UPLOAD_PAGE_SIGNATURE_ELEMENT_RESOURCE: the image a signer's field shows (resource_name at
     * resource_path) joins the page's resources.
     */
    private JSONObject fieldResource(String requestId, String boardId, String pageId, JSONObject data) throws JSONException {
        if (boardId == null || pageId == null || !store.containsKey(boardId) || !store.get(boardId).containsKey(pageId)) {
            return failure(requestId, 404, "no such page");
        }
        return success(requestId, new JSONObject().put("id", addItem(boardId, pageId, "resources", data)));
    }

    /**
     * UPDATE_ME_UPDATE_SIGNATURE: the signed-in user's own signature (its image, signature_style)
     * kept on their profile, which then has_signature.
     */
    private JSONObject mySignature(String requestId, JSONObject data) throws JSONException {
        if (userId == null) {
            return failure(requestId, 401, "not logged in");
        }
        putAll(entity(userId, ROOT), data);
        entity(userId, ROOT).put("has_signature", true);
        return success(requestId, null);
    }

    /**
     * A signature's my_signee, as seen by the signed-in user: their signee of it (the one yet to
     * submit, if they have two).
     */
    private Object mySignee(String boardId, String signatureId, String property) {
        if (!"my_signee".equals(property) || userId == null || signatureId == null || !store.containsKey(boardId)
                || !store.get(boardId).containsKey(signatureId)) {
            return null;
        }
        String actor = memberOf(boardId, userId);
        String mine = null;
        for (String signee : list(boardId, signatureId, "signee")) {
            if (actor != null && actor.equals(value(boardId, signee, "actor"))
                    && (mine == null || !Boolean.TRUE.equals(value(boardId, signee, "is_submitted")))) {
                mine = mine == null || Boolean.TRUE.equals(value(boardId, mine, "is_submitted")) ? signee : mine;
            }
        }
        return mine;
    }

    /**
     * CREATE_BOARD_SIGNATURE: a signature file made from a file of the binder (original_file), under
     * the name given, with copies of its pages and one reference (what the viewer loads the pages
     * through); it joins the binder's signatures, answered by its signature_id.
     */
    private JSONObject createSignature(String requestId, String boardId, JSONObject data) throws JSONException {
        String original = data.optString("original_file");
        if (boardId == null || !store.containsKey(boardId) || !store.get(boardId).containsKey(original)) {
            return failure(requestId, 404, "no such file");
        }
        Map<String, Object> file = store.get(boardId).get(original);
        String name = data.optString("new_file_name", String.valueOf(file.get("name")));
        String id = addItem(boardId, "signatures", new JSONObject().put("name", name).put("original_file", original)
                .put("status", 0).put("is_template", false).put("original_file_name", file.get("name")));
        // Its one reference (a section of the file) refers to the signature file itself.
        entity(boardId, id).put("type", "FILE");
        String reference = addItem(boardId, id, "references", new JSONObject().put("type", 0));
        list(boardId, reference, "reference_files").add(id);
        for (String page : new ArrayList<>(list(boardId, original, "pages"))) {
            JSONObject copy = new JSONObject(new HashMap<>(store.get(boardId).get(page)));
            for (String own : new String[]{"id", "created_time", "creator", "sequence", "parent", "elements", "comments"}) {
                copy.remove(own);
            }
            addItem(boardId, id, "pages", copy.put("file", id));
        }
        return success(requestId, new JSONObject().put("signature_id", id));
    }

    /**
     * BATCH_UPDATE_SIGNATURE_SIGNEES: the signature's signees (its "signee" list) added (a board
     * member, the actor, with the page elements they are to fill), updated (their elements set or
     * cleared, their user or order changed) and deleted.
     */
    private JSONObject signees(String requestId, String boardId, String signatureId, JSONObject data) throws JSONException {
        if (boardId == null || !store.containsKey(boardId) || !store.get(boardId).containsKey(signatureId)) {
            return failure(requestId, 404, "no such signature");
        }
        JSONArray adds = data.optJSONArray("ADD");
        for (int i = 0; adds != null && i < adds.length(); i++) {
            JSONObject signee = adds.getJSONObject(i);
            String actor = memberOf(boardId, signee.optString("user_id"));
            if (actor == null) {
                return failure(requestId, 404, "not a member: " + signee.optString("user_id"));
            }
            signee.put("actor", actor).put("current_signature", signatureId);
            signeeDueDate(boardId, signatureId, signee);
            if (!signee.has("elements")) {
                signee.put("elements", new JSONArray());
            }
            addItem(boardId, signatureId, "signee", signee);
        }
        JSONArray updates = data.optJSONArray("UPDATE");
        for (int i = 0; updates != null && i < updates.length(); i++) {
            JSONObject signee = updates.getJSONObject(i);
            String id = (String) signee.remove("signee_id");
            if (!list(boardId, signatureId, "signee").contains(id)) {
                return failure(requestId, 404, "no such signee");
            }
            if (signee.optBoolean("clear_signee_elements")) {
                signee.remove("clear_signee_elements");
                signee.put("elements", new JSONArray());
            }
            if (signee.has("user_id")) {
                signee.put("actor", memberOf(boardId, signee.optString("user_id")));
            }
            putAll(entity(boardId, id), signee);
            notifyList(boardId, "signee", id, "UPDATE");
        }
        JSONArray deletes = data.optJSONArray("DELETE");
        for (int i = 0; deletes != null && i < deletes.length(); i++) {
            String id = deletes.getJSONObject(i).optString("signee_id");
            if (list(boardId, signatureId, "signee").remove(id)) {
                store.get(boardId).remove(id);
                notifyList(boardId, "signee", id, "DELETE");
            }
        }
        for (String signee : list(boardId, signatureId, "signee")) {
            entity(boardId, signee).put("elements_count", (long) list(boardId, signee, "elements").size());
        }
        notifyList(boardId, "signatures", signatureId, "UPDATE");
        return success(requestId, null);
    }

    /**
     * CREATE_SIGNATURE_SIGNEE: a member (user_id) added to the signature's signees as
     * BATCH_UPDATE_SIGNATURE_SIGNEES adds one, answered by its signee_id.
     */
    private JSONObject createSignee(String requestId, String boardId, String signatureId, JSONObject data) throws JSONException {
        JSONObject answer = signees(requestId, boardId, signatureId, new JSONObject().put("ADD", new JSONArray().put(data)));
        if (!"RESPONSE_SUCCESS".equals(answer.optString("code"))) {
            return answer;
        }
        List<String> all = list(boardId, signatureId, "signee");
        return success(requestId, new JSONObject().put("signee_id", all.get(all.size() - 1)));
    }

    /**
     * UPDATE_PROPERTY: the entity's properties set (as UPDATE_x does), answered by the values set,
     * which the entity's ResponseHandler reads back (a page's thumbnail_path).
     */
    private JSONObject updateProperty(String requestId, String objectId, String itemId, JSONObject data) throws JSONException {
        JSONObject set = new JSONObject(data.toString());
        JSONObject answer = item("UPDATE_PROPERTY", requestId, objectId, itemId, data);
        return answer.has("error") ? answer : success(requestId, set);
    }

    /**
     * START_SIGNATURE: the signature request goes out to its signees: in progress (status 20),
     * posted to the binder's chat as its feed (type 1200, feed_signature_file and, the file the
     * chat's row names and opens, feed_original_signature_file).
     */
    private JSONObject startSignature(String requestId, String boardId, String signatureId) throws JSONException {
        if (boardId == null || !store.containsKey(boardId) || !list(boardId, "signatures").contains(signatureId)) {
            return failure(requestId, 404, "no such signature");
        }
        entity(boardId, signatureId).put("status", 20);
        entity(boardId, signatureId).put("started_time", System.currentTimeMillis());
        notifyList(boardId, "signatures", signatureId, "UPDATE");
        postFeed(boardId, new JSONObject().put("type", 1200).put("feed_signature_file", signatureId)
                .put("feed_original_signature_file", signatureId));
        return success(requestId, null);
    }

    /**
     * LOCAL_UPDATE_SIGNATURE_ELEMENT: a signee's field filled (its svg_tag, is_signed), told to its
     * page's subscribers.
     */
    private JSONObject fillElement(String requestId, String boardId, String elementId, JSONObject data) throws JSONException {
        if (boardId == null || !store.containsKey(boardId) || !store.get(boardId).containsKey(elementId)) {
            return failure(requestId, 404, "no such element");
        }
        data.remove("suppress_updated_event");
        putAll(entity(boardId, elementId), data);
        notifyList(boardId, "elements", elementId, "UPDATE");
        return success(requestId, null);
    }

    /**
     * BOARD_REQUEST_UPLOAD_SIGNEE_SIGNATURE: the signee's own signature (the image at
     * resource_path, its name, initials_text, signature_style) kept on the signee, told to the
     * signee list's subscribers.
     */
    private JSONObject signeeSignature(String requestId, String boardId, String signeeId, JSONObject data) throws JSONException {
        if (boardId == null || !store.containsKey(boardId) || !store.get(boardId).containsKey(signeeId)) {
            return failure(requestId, 404, "no such signee");
        }
        putAll(entity(boardId, signeeId), data);
        notifyList(boardId, "signee", signeeId, "UPDATE");
        return success(requestId, null);
    }

    /**
     * SUBMIT_SIGNED_SIGNATURE_ELEMENTS: the signed-in user's signee of the signature submits
     * (is_submitted, with the count of the fields it signed); once all have, the file is signed
     * (status 30).
     */
    private JSONObject submitSigned(String requestId, String boardId, String signatureId) throws JSONException {
        if (boardId == null || !store.containsKey(boardId) || !list(boardId, "signatures").contains(signatureId)) {
            return failure(requestId, 404, "no such signature");
        }
        String actor = memberOf(boardId, userId);
        boolean all = true;
        String mine = null;
        for (String signee : list(boardId, signatureId, "signee")) {
            if (mine == null && !Boolean.TRUE.equals(value(boardId, signee, "is_submitted")) && actor != null
                    && actor.equals(value(boardId, signee, "actor"))) {
                mine = signee;
                long signed = 0;
                for (String element : list(boardId, signee, "elements")) {
                    signed += Boolean.TRUE.equals(value(boardId, element, "is_signed")) ? 1 : 0;
                }
                entity(boardId, signee).put("is_submitted", true);
                entity(boardId, signee).put("submitted_elements_count", signed);
                entity(boardId, signee).put("updated_time", System.currentTimeMillis());
                notifyList(boardId, "signee", signee, "UPDATE");
            }
            all &= Boolean.TRUE.equals(value(boardId, signee, "is_submitted"));
        }
        if (mine == null) {
            return failure(requestId, 403, "not a signee to sign");
        }
        if (all) {
            entity(boardId, signatureId).put("status", 30);
        }
        notifyList(boardId, "signatures", signatureId, "UPDATE");
        return success(requestId, null);
    }

    /**
     * CREATE_PAGE_SIGNATURE_ELEMENT: a sign field (svg_tag, its type, kept as its svg_tag_type)
     * joins the page's elements, answered by its element_id.
     */
    private JSONObject signatureElement(String requestId, String boardId, String pageId, JSONObject data) throws JSONException {
        if (boardId == null || pageId == null || !store.containsKey(boardId) || !store.get(boardId).containsKey(pageId)) {
            return failure(requestId, 404, "no such page");
        }
        // Its type (signature 60, initials 70, ...) is the element's svg_tag_type, kept before the
        // page's subscribers are told of it (they read it then).
        data.put("page", pageId).put("svg_tag_type", data.opt("type"));
        String id = addItem(boardId, pageId, "elements", data);
        return success(requestId, new JSONObject().put("element_id", id));
    }

    /**
     * ASSIGN_PAGE_SIGNATURE_ELEMENT: the field is the signee's to fill; it leaves any other signee
     * of its signature, and each keeps the count of their fields (elements_count).
     */
    private JSONObject assignElement(String requestId, String boardId, String elementId, String signeeId) throws JSONException {
        if (boardId == null || !store.containsKey(boardId) || !store.get(boardId).containsKey(elementId)
                || !store.get(boardId).containsKey(signeeId)) {
            return failure(requestId, 404, "no such element or signee");
        }
        for (String signature : list(boardId, "signatures")) {
            if (list(boardId, signature, "signee").contains(signeeId)) {
                for (String signee : list(boardId, signature, "signee")) {
                    List<String> elements = list(boardId, signee, "elements");
                    elements.remove(elementId);
                    if (signee.equals(signeeId)) {
                        elements.add(elementId);
                    }
                    entity(boardId, signee).put("elements_count", (long) elements.size());
                    notifyList(boardId, "signee", signee, "UPDATE");
                }
                entity(boardId, elementId).put("element_signature_signee", signeeId);
                notifyList(boardId, "signatures", signature, "UPDATE");
            }
        }
        return success(requestId, null);
    }

    /**
     * GET_ORG_GROUP_CAP: the org's capabilities as its admin set them (group_caps), with its tags
     * (group_tags); board privileges the admin set none of are those of a new org.
     */
    private JSONObject orgGroupCap(String requestId, String orgId) throws JSONException {
        if (!store.containsKey(orgId)) {
            return failure(requestId, 404, "no such org");
        }
        Object caps = value(orgId, ROOT, "group_caps");
        JSONObject cap = new JSONObject(caps == null ? "{}" : String.valueOf(caps));
        String[] privileges = {"board_owner_privileges", "board_editor_privileges", "board_viewer_privileges"};
        long[] ofNewOrg = {16380L, 16364L, 12288L};
        for (int i = 0; i < privileges.length; i++) {
            if (!cap.has(privileges[i])) {
                cap.put(privileges[i], ofNewOrg[i]);
            }
        }
        Object tags = value(orgId, ROOT, "group_tags");
        if (tags != null) {
            cap.put("tags", String.valueOf(tags));
        }
        return success(requestId, new JSONObject().put("group_cap", cap));
    }

    // ---- duplicating a conversation ----

    /** The user's board of a binder is an owner's (is_owner) when the user's member of that binder is its owner. */
    private Object userBoardOwner(String objectId, String entityId, String property) {
        if (!"is_owner".equals(property) || entityId == null || !objectId.equals(userId)
                || !list(userId, "user_boards").contains(entityId)) {
            return null;
        }
        Object board = value(userId, entityId, "board_id");
        String member = board == null || !store.containsKey(board) ? null : memberOf((String) board);
        return member == null ? null : Boolean.TRUE.equals(store.get(board).get(member).get("is_owner"));
    }

    // ---- web notes, whiteboards, library ----

    /**
     * A web note (CREATE_FILE of type web): its HTML file (path) is kept as an upload is, in a file
     * whose one page is a web note page (page_type 20) showing it; the file names it its first page.
     */
    private JSONObject webNote(String requestId, String boardId, String folderId, JSONObject data)
            throws JSONException, IOException {
        JSONObject answer = uploadFile(requestId, boardId, folderId, data, null);
        uploadedPage(answer, boardId, 20);
        return answer;
    }

    /** The one page of a file just uploaded (answer), made a page of that type showing the upload, the file's first page; null if none was made. */
    private Map<String, Object> uploadedPage(JSONObject answer, String boardId, int pageType) throws JSONException {
        JSONObject made = answer.optJSONObject("data");
        if (made == null) {
            return null;
        }
        String fileId = made.getString("file_id");
        String page = list(boardId, fileId, "pages").get(0);
        Map<String, Object> entity = entity(boardId, page);
        entity.put("page_type", pageType);
        entity.put("vector_url", entity.get("url"));
        entity.put("vector_resource_name", entity.get("name"));
        entity(boardId, fileId).put("first_page", page);
        return entity;
    }

    /**
     * A whiteboard (CREATE_FILE of type whiteboard): a file of that name, in the folder item_id names
     * (else at the top), with one blank page of the size sent, its first page.
     */
    private JSONObject whiteboard(String requestId, String boardId, String folderId, JSONObject data)
            throws JSONException {
        JSONObject answer = item("CREATE_FILE", requestId, boardId, folderId, data);
        JSONObject made = answer.optJSONObject("data");
        if (made != null) {
            String fileId = made.getString("file_id");
            entity(boardId, fileId).put("is_server_file", true);
            String page = addItem(boardId, fileId, "pages", new JSONObject().put("name", data.optString("name"))
                    .put("file", fileId).put("page_type", 0).put("order_number", 1).put("is_server_page", true)
                    .put("width", data.optInt("width")).put("height", data.optInt("height")));
            entity(boardId, fileId).put("first_page", page);
        }
        return answer;
    }

    // ---- screen-recording clips ----

    /**
     * A screen-recording clip (CREATE_FILE of type note): its recording (path) is kept as an upload
     * is, in a file whose one page is a note page (page_type 70) playing it, of the size and length
     * sent; the file names it its first page.
     */
    private JSONObject clip(String requestId, String boardId, String folderId, JSONObject data)
            throws JSONException, IOException {
        JSONObject answer = uploadFile(requestId, boardId, folderId, data, null);
        Map<String, Object> entity = uploadedPage(answer, boardId, 70);
        if (entity != null) {
            entity.put("media_length", data.optLong("media_length"));
            for (String picture : new String[] {"background_path", "thumbnail_path"}) {
                if (!data.optString(picture).isEmpty() && new java.io.File(data.optString(picture)).isFile()) {
                    entity.put("kept_" + picture, keep(java.nio.file.Files.readAllBytes(new java.io.File(data.optString(picture)).toPath())));
                }
            }
            if (data.optInt("width") > 0 && data.optInt("height") > 0) {
                entity.put("width", (long) data.optInt("width"));
                entity.put("height", (long) data.optInt("height"));
            }
        }
        return answer;
    }

    /**
     * A page's background or thumbnail, or a resource's content, asked for (UPDATE_PROPERTY of
     * background_path, thumbnail_path or content_path, a key of the client's): the answer names the
     * local file kept for it under that key, where there is one; other properties are set as
     * updateProperty sets them.
     */
    private JSONObject pageImage(String requestId, String boardId, String itemId, JSONObject data) throws JSONException {
        Map<String, Object> entity = boardId == null || itemId == null || !store.containsKey(boardId)
                ? null : store.get(boardId).get(itemId);
        for (String picture : new String[] {"background_path", "thumbnail_path", "content_path"}) {
            if (entity != null && data.has(picture) && entity.get("kept_" + picture) != null) {
                return success(requestId, new JSONObject().put(picture, entity.get("kept_" + picture)));
            }
        }
        return updateProperty(requestId, boardId, itemId, data);
    }

    /** Bytes kept in a file of the server's own under the app's files, as uploads are; its path. */
    private String keep(byte[] bytes) throws IOException {
        Context context = app.kit.ApplicationDelegate.getContext();
        java.io.File dir = new java.io.File(context.getFilesDir(), "server-" + Math.abs(String.valueOf(server.domain).hashCode()));
        dir.mkdirs();
        java.io.File kept = new java.io.File(dir, UUID.randomUUID().toString());
        try (OutputStream out = new java.io.FileOutputStream(kept)) {
            out.write(bytes);
        }
        return kept.getPath();
    }

    /** A page's tag (UPDATE_PAGE_TAG: key, value) joins its page_tags (a JSON object); tells the pages' subscribers. */
    private JSONObject pageTag(String requestId, String boardId, String pageId, JSONObject data) throws JSONException {
        if (boardId == null || pageId == null || !store.containsKey(boardId) || !store.get(boardId).containsKey(pageId)) {
            return failure(requestId, 404, "no such page");
        }
        Map<String, Object> page = entity(boardId, pageId);
        JSONObject tags = new JSONObject(String.valueOf(page.getOrDefault("page_tags", "{}")));
        if (data.has("key")) {
            tags.put(data.getString("key"), data.optString("value"));
        }
        page.put("page_tags", tags.toString());
        notifyList(boardId, "pages", pageId, "UPDATE");
        return success(requestId, null);
    }

    // ---- Zoom ----

    /**
     * The server's OAuth authorize page (/oauth2/authorize/SERVICE, loaded in the app's sign-in web view,
     * which the core does not carry) signed the user of the access token in to the service's account: the
     * server keeps that user's client token for the service. The page and the service's consent are outside
     * the app, so only a test's own call, playing the page, makes one.
     */
    public static String authorizeIntegration(String domain, String accessToken, String service, String account)
            throws JSONException {
        Server server = serverFor(domain);
        String user = server.tokens.get(accessToken);
        if (user == null) {
            throw new IllegalStateException("no user of that access token on " + domain);
        }
        MxBinderSdkCoreWrapper client = server.clients.get(0);
        String authId = UUID.randomUUID().toString();
        client.addItem(user, "client_tokens", new JSONObject().put("auth_id", authId)
                .put("service", service).put("name", service).put("creator_user_id", user).put("active", true)
                .put("updated_time", System.currentTimeMillis()).put("login_account", account));
        return authId;
    }

    /** A JSON answer of the server's own HTTP paths: its status and body. */
    private static JSONObject httpAnswer(String requestId, int status, JSONObject body) throws JSONException {
        if (status >= 400) {
            JSONObject answer = failure(requestId, status, body.optString("code"));
            answer.getJSONObject("error").put("original_error", body.toString());
            return answer;
        }
        return success(requestId, new JSONObject().put("status_code", status).put("content", body.toString()));
    }

    /**
     * The Zoom integration's paths on the server's own host: the user's client tokens
     * (integration/oauth/client_tokens, by the access_token query), the connected Zoom user
     * (integration/zoom/me) and the Zoom meetings made through it (integration/zoom/meetings: make,
     * change, delete), by the Authorization header's access token and auth id. Null for other paths.
     */
    private JSONObject zoomHttp(String requestId, JSONObject data) throws JSONException {
        Uri url = Uri.parse(data.getString("url"));
        List<String> path = url.getPathSegments();
        if (path.size() < 3 || !"integration".equals(path.get(0))) {
            return null;
        }
        String method = data.optString("method", "GET");
        JSONObject headers = data.optJSONObject("extra_headers");
        String authorization = headers == null ? "" : headers.optString("Authorization");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("access_token=([^,]*), auth_id=(.*)").matcher(authorization);
        boolean authorized = m.find();
        String token = authorized ? m.group(1) : url.getQueryParameter("access_token");
        String user = token == null ? null : tokens.get(token);
        if ("oauth".equals(path.get(1)) && "client_tokens".equals(path.get(2))) {
            if (user == null) {
                return httpAnswer(requestId, 401, new JSONObject().put("code", "RESPONSE_ERROR_INVALID_TOKEN"));
            }
            if ("DELETE".equals(method) && path.size() == 4) {
                String id = clientToken(user, path.get(3));
                if (id == null) {
                    return httpAnswer(requestId, 404, new JSONObject().put("code", "RESPONSE_ERROR_NOT_FOUND"));
                }
                removeItem(user, "client_tokens", id);
                return httpAnswer(requestId, 200, new JSONObject().put("code", "RESPONSE_SUCCESS"));
            }
            String service = url.getQueryParameter("service_type");
            JSONArray list = new JSONArray();
            for (String id : list(user, "client_tokens")) {
                JSONObject item = new JSONObject(entity(user, id));
                item.remove("zoom_meetings");
                if (service == null || service.equals(item.optString("service"))) {
                    list.put(item);
                }
            }
            return httpAnswer(requestId, 200, new JSONObject().put("code", "RESPONSE_SUCCESS").put("data", list));
        }
        if (!"zoom".equals(path.get(1))) {
            return null;
        }
        String authId = authorized ? m.group(2) : null;
        String tokenId = user == null ? null : clientToken(user, authId);
        if (tokenId == null) {
            return httpAnswer(requestId, 401, new JSONObject().put("code", "RESPONSE_ERROR_INVALID_TOKEN"));
        }
        String account = String.valueOf(value(user, tokenId, "login_account"));
        if ("me".equals(path.get(2))) {
            return httpAnswer(requestId, 200, new JSONObject().put("code", "RESPONSE_OK").put("data", new JSONObject()
                    .put("first_name", value(user, ROOT, "first_name")).put("last_name", value(user, ROOT, "last_name"))
                    .put("email", account)));
        }
        if (!"meetings".equals(path.get(2))) {
            return null;
        }
        JSONObject body = new JSONObject(data.optString("payload", "").isEmpty() ? "{}" : data.getString("payload"));
        if ("POST".equals(method)) {
            String id = addItem(user, tokenId, "zoom_meetings", body);
            Map<String, Object> meeting = entity(user, id);
            String number = String.valueOf(meeting.get("sequence"));
            meeting.put("meeting_id", number);
            meeting.put("join_url", "https://" + server.host + "/integration/zoom/j/" + number);
            meeting.put("start_url", "https://" + server.host + "/integration/zoom/s/" + number);
            return httpAnswer(requestId, 200, new JSONObject().put("code", "RESPONSE_OK")
                    .put("data", new JSONObject().put("email", account).put("url", meeting.get("start_url")))
                    .put("info", new JSONObject().put("location", meeting.get("join_url")).put("dial_info", number)
                            .put("sharing_info", body.optString("topic") + "\n" + meeting.get("join_url"))));
        }
        String id = null;
        for (String each : path.size() == 4 ? list(user, tokenId, "zoom_meetings") : Collections.<String>emptyList()) {
            if (path.get(3).equals(value(user, each, "meeting_id"))) {
                id = each;
            }
        }
        if (id == null) {
            return httpAnswer(requestId, 404, new JSONObject().put("code", "RESPONSE_ERROR_NOT_FOUND"));
        }
        if ("DELETE".equals(method)) {
            store.get(user).remove(id);
            list(user, tokenId, "zoom_meetings").remove(id);
        } else {
            putAll(entity(user, id), body);
        }
        return httpAnswer(requestId, 200, new JSONObject().put("code", "RESPONSE_OK"));
    }

    /** The entity of the user's client token of that auth id, else null. */
    private String clientToken(String user, String authId) {
        for (String id : list(user, "client_tokens")) {
            if (authId != null && authId.equals(value(user, id, "auth_id"))) {
                return id;
            }
        }
        return null;
    }

    // ---- DocuSign ----

    /**
     * A template in the DocuSign account that the user of the access token connected (authorizeIntegration
     * with service "docusign"): the account's content is made outside the app, so only a test's own call
     * puts one there. Its one document has the name given; it has two signer roles, Client and Inspector (so named).
     */
    public static void addDocuSignTemplate(String domain, String accessToken, String name, String document)
            throws JSONException {
        Server server = serverFor(domain);
        String user = server.tokens.get(accessToken);
        MxBinderSdkCoreWrapper client = server.clients.get(0);
        for (String id : client.list(user, "client_tokens")) {
            if ("docusign".equals(client.value(user, id, "service"))) {
                // The store keeps the template's documents and signer roles as their JSON text.
                String t = client.addItem(user, id, "ds_templates", new JSONObject().put("name", name).put("description", "")
                        .put("documents", new JSONArray().put(new JSONObject().put("document_id", "1").put("name", document)
                                .put("order", 1).put("pages", 1)).toString())
                        .put("signers", new JSONArray()
                                .put(new JSONObject().put("recipient_id", "1").put("role_name", "Client").put("name", "Client").put("routing_order", "1"))
                                .put(new JSONObject().put("recipient_id", "2").put("role_name", "Inspector").put("name", "Inspector").put("routing_order", "2"))
                                .toString()));
                client.entity(user, t).put("template_id", t);
                return;
            }
        }
        throw new IllegalStateException("no DocuSign account linked");
    }

    /**
     * The DocuSign integration's paths on the server's own host (integration/docusign/...), by the
     * Authorization header's access token and auth id: the connected account (accounts), its templates
     * (list, one, a document's pages) and the envelopes made from them. Null for other paths.
     */
    private JSONObject docuSignHttp(String requestId, JSONObject data) throws JSONException {
        Uri url = Uri.parse(data.getString("url"));
        List<String> path = url.getPathSegments();
        if (path.size() < 3 || !"integration".equals(path.get(0)) || !"docusign".equals(path.get(1))
                || !"accounts".equals(path.get(2))) {
            return null;
        }
        String method = data.optString("method", "GET");
        JSONObject headers = data.optJSONObject("extra_headers");
        String authorization = headers == null ? "" : headers.optString("Authorization");
        java.util.regex.Matcher token = java.util.regex.Pattern.compile("access_token=([^,]*)").matcher(authorization);
        java.util.regex.Matcher auth = java.util.regex.Pattern.compile("auth_id=([^,]*)").matcher(authorization);
        String user = token.find() ? tokens.get(token.group(1).trim()) : null;
        String tokenId = user == null || !auth.find() ? null : clientToken(user, auth.group(1).trim());
        if (tokenId == null) {
            return httpAnswer(requestId, 200, new JSONObject().put("code", "RESPONSE_ERROR_CENTRAL_OAUTH2")
                    .put("message", "not connected"));
        }
        if (path.size() == 3) {
            return httpAnswer(requestId, 200, new JSONObject().put("code", "RESPONSE_OK").put("data", new JSONObject()
                    .put("name", value(user, ROOT, "first_name") + " " + value(user, ROOT, "last_name"))
                    .put("email", value(user, tokenId, "login_account"))
                    .put("accounts", new JSONArray().put(new JSONObject().put("account_id", tokenId)
                            .put("account_name", value(user, tokenId, "login_account"))
                            .put("base_uri", "https://" + server.host + "/integration/docusign").put("is_default", true)))));
        }
        if (!tokenId.equals(path.get(3))) {
            return httpAnswer(requestId, 404, new JSONObject().put("code", "RESPONSE_ERROR_NOT_FOUND"));
        }
        String what = path.size() > 4 ? path.get(4) : "auth";
        if ("auth".equals(what)) {
            return httpAnswer(requestId, 200, new JSONObject().put("code", "RESPONSE_OK"));
        }
        if ("templates".equals(what) && path.size() == 5) {
            String search = url.getQueryParameter("search_text");
            int start = Integer.parseInt(url.getQueryParameter("start_position") == null ? "0" : url.getQueryParameter("start_position"));
            int count = Integer.parseInt(url.getQueryParameter("count") == null ? "100" : url.getQueryParameter("count"));
            JSONArray list = new JSONArray();
            List<String> ids = list(user, tokenId, "ds_templates");
            for (String id : ids) {
                String name = String.valueOf(value(user, id, "name"));
                if (search == null || search.isEmpty() || name.toLowerCase().contains(search.toLowerCase())) {
                    list.put(new JSONObject().put("template_id", id).put("name", name).put("description", value(user, id, "description")));
                }
            }
            JSONArray page = new JSONArray();
            for (int i = start; i < list.length() && i < start + count; i++) {
                page.put(list.get(i));
            }
            return httpAnswer(requestId, 200, new JSONObject().put("code", "RESPONSE_OK").put("data", page));
        }
        if ("templates".equals(what)) {
            String id = path.get(5);
            if (!list(user, tokenId, "ds_templates").contains(id)) {
                return httpAnswer(requestId, 404, new JSONObject().put("code", "RESPONSE_ERROR_NOT_FOUND"));
            }
            JSONObject template = new JSONObject(entity(user, id));
            template.put("documents", new JSONArray(template.getString("documents")));
            template.put("signers", new JSONArray(template.getString("signers")));
            return httpAnswer(requestId, 200, new JSONObject().put("code", "RESPONSE_OK").put("data", template));
        }
        if ("envelopes".equals(what)) {
            return docuSignEnvelope(requestId, user, tokenId, method, path, data);
        }
        return null;
    }

    /**
     * The account's envelopes (integration/docusign/accounts/{account}/envelopes...): POST makes one from the
     * body's template, with its documents and signer roles, the body's signers (by recipient id) naming who
     * signs, and the body's status ("created" for a draft); GET .../recipients answers its signers, GET
     * .../documents its documents; PUT changes it (a status, a reason).
     */
    private JSONObject docuSignEnvelope(String requestId, String user, String tokenId, String method, List<String> path,
                                        JSONObject data) throws JSONException {
        JSONObject body = new JSONObject(data.optString("payload", "").isEmpty() ? "{}" : data.getString("payload"));
        List<String> envelopes = list(user, tokenId, "ds_envelopes");
        if (path.size() == 5 && "POST".equals(method)) {
            String template = body.optString("template_id");
            if (!list(user, tokenId, "ds_templates").contains(template)) {
                return httpAnswer(requestId, 404, new JSONObject().put("code", "RESPONSE_ERROR_NOT_FOUND"));
            }
            JSONArray signers = new JSONArray(String.valueOf(value(user, template, "signers")));
            JSONArray named = body.optJSONArray("signers");
            JSONObject ids = new JSONObject();
            for (int i = 0; i < signers.length(); i++) {
                JSONObject signer = signers.getJSONObject(i);
                for (int j = 0; named != null && j < named.length(); j++) {
                    JSONObject who = named.getJSONObject(j);
                    if (signer.getString("recipient_id").equals(who.optString("recipient_id"))) {
                        signer.put("name", who.opt("name")).put("email", who.opt("email")).put("client_user_id", who.opt("client_user_id"));
                    }
                }
                ids.put(signer.getString("recipient_id"), signer.getString("recipient_id"));
            }
            body.remove("signers");
            String id = addItem(user, tokenId, "ds_envelopes", body.put("status", body.optString("status", "created"))
                    .put("signers", signers.toString()).put("documents", String.valueOf(value(user, template, "documents"))));
            return httpAnswer(requestId, 200, new JSONObject().put("code", "RESPONSE_OK")
                    .put("data", new JSONObject().put("envelope_id", id).put("recipient_ids", ids)));
        }
        String id = path.size() > 5 && envelopes.contains(path.get(5)) ? path.get(5) : null;
        if (id == null) {
            return httpAnswer(requestId, 404, new JSONObject().put("code", "RESPONSE_ERROR_NOT_FOUND"));
        }
        String part = path.size() > 6 ? path.get(6) : "";
        if ("recipients".equals(part) && "GET".equals(method)) {
            return httpAnswer(requestId, 200, new JSONObject().put("code", "RESPONSE_OK").put("data", new JSONObject()
                    .put("signers", new JSONArray(String.valueOf(value(user, id, "signers"))))));
        }
        if ("documents".equals(part) && path.size() == 7 && "GET".equals(method)) {
            JSONArray documents = new JSONArray(String.valueOf(value(user, id, "documents")));
            for (int i = 0; i < documents.length(); i++) {
                documents.getJSONObject(i).put("page_count", documents.getJSONObject(i).opt("pages"));
            }
            return httpAnswer(requestId, 200, new JSONObject().put("code", "RESPONSE_OK").put("data", documents));
        }
        if (path.size() == 6 && "PUT".equals(method)) {
            putAll(entity(user, id), body);
            return httpAnswer(requestId, 200, new JSONObject().put("code", "RESPONSE_OK"));
        }
        return null;
    }

    // ---- owner/archive/share ----

    /**
     * RENEW_WORKSPACE_ID gives the binder a new access id, RESET_INVITE_CODE a new access password (what its
     * share link is made of); the binder's subscribers and members are told, and the new value answered.
     */
    private JSONObject renewAccess(String requestId, String boardId, String property, String answerKey) throws JSONException {
        String value = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        JSONObject answer = updateBoard(requestId, boardId, new JSONObject().put(property, value));
        return !"RESPONSE_SUCCESS".equals(answer.optString("code")) ? answer : success(requestId, new JSONObject().put(answerKey, value));
    }

    /** DELETE_BOARD by a member who doesn't own the binder is leaving it: the binder stays for the others. */
    private boolean leaves(String boardId) {
        String member = boardId == null || !store.containsKey(boardId) ? null : memberOf(boardId);
        return member != null && !Boolean.TRUE.equals(store.get(boardId).get(member).get("is_owner"));
    }

    /**
     * BOARD_INVITE of an email no one has signed up with: the server makes the invitee a user of the org
     * (with no password yet) and a member who is invited and not joined yet (status 10).
     */
    private JSONObject inviteWithPending(String requestId, String boardId, JSONObject data) throws JSONException {
        JSONArray emails = data.optJSONArray("emails");
        List<String> invitees = new ArrayList<>();
        for (int i = 0; boardId != null && store.containsKey(boardId) && emails != null && i < emails.length(); i++) {
            if (!logins.containsKey(emails.optString(i))) {
                invitees.add(orgUser(new JSONObject().put("email", emails.optString(i)), 100));
            }
        }
        JSONObject answer = invite(requestId, boardId, data);
        for (String user : invitees) {
            String member = memberNamed(boardId, user);
            if (member != null) {
                entity(boardId, member).put("status", 10);
                entity(boardId, member).put("invited_time", System.currentTimeMillis());
                notifyList(boardId, "users", member, "UPDATE");
            }
        }
        return answer;
    }

    /** The invitation to a member who hasn't joined yet (status 10) goes out again: its time is now; the invitee is told. */
    private JSONObject resendInvitation(String requestId, String boardId, String user) throws JSONException {
        String member = boardId == null || !store.containsKey(boardId) ? null : memberNamed(boardId, user);
        if (member == null) {
            return failure(requestId, 404, "no such member");
        }
        if (!Integer.valueOf(10).equals(value(boardId, member, "status"))) {
            return failure(requestId, 400, "the member has joined");
        }
        entity(boardId, member).put("invited_time", System.currentTimeMillis());
        notifyList(boardId, "users", member, "UPDATE");
        tellUser(user, "BTOM", boardId, null);
        return success(requestId, null);
    }

    // ---- workspace settings and file moves ----

    /**
     * BOARD_MOVE_FILE: each file of "files" leaves its folder's list for the list of to_folder_id
     * (else the top) of to_board_id; into another binder it goes as a copy, the original removed.
     * Tells the files' subscribers of both binders.
     */
    private JSONObject moveFiles(String requestId, String boardId, JSONObject data) throws JSONException {
        String toBoard = data.optString("to_board_id", boardId);
        if (boardId == null || !store.containsKey(boardId) || !store.containsKey(toBoard)) {
            return failure(requestId, 404, "no such binder");
        }
        String toFolder = data.optString("to_folder_id", null);
        JSONArray ids = data.optJSONArray("files");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            String fileId = ids.optString(i);
            if (!store.get(boardId).containsKey(fileId)) {
                return failure(requestId, 404, "no such file");
            }
            if (!toBoard.equals(boardId)) {
                copyFile(boardId, fileId, toBoard, toFolder, fileName(data, i));
                findList(boardId, fileId, true);
                store.get(boardId).remove(fileId);
                notifyList(boardId, "files", fileId, "DELETE");
                continue;
            }
            findList(boardId, fileId, true);
            Map<String, Object> file = entity(boardId, fileId);
            file.put("parent", toFolder);
            file.put("updated_time", System.currentTimeMillis());
            file.put("sequence", ++server.sequence);
            if (fileName(data, i) != null) {
                file.put("name", fileName(data, i));
            }
            list(boardId, toFolder != null ? toFolder : ROOT, "files").add(fileId);
            // Out of the folder it was listed in, into the new one.
            notifyList(boardId, "files", fileId, "DELETE");
            notifyList(boardId, "files", fileId, "ADD");
        }
        return success(requestId, null);
    }

    /** BOARD_COPY_FILE: a copy of each file of "files" (its pages too) in to_folder_id of to_board_id; the answer lists the copies. */
    private JSONObject copyFiles(String requestId, String boardId, JSONObject data) throws JSONException {
        String toBoard = data.optString("to_board_id", boardId);
        if (boardId == null || !store.containsKey(boardId) || !store.containsKey(toBoard)) {
            return failure(requestId, 404, "no such binder");
        }
        String toFolder = data.optString("to_folder_id", null);
        JSONArray ids = data.optJSONArray("files");
        JSONArray copies = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (!store.get(boardId).containsKey(ids.optString(i))) {
                return failure(requestId, 404, "no such file");
            }
            copies.put(new JSONObject().put("id", copyFile(boardId, ids.optString(i), toBoard, toFolder, fileName(data, i))));
        }
        return success(requestId, new JSONObject().put("files", copies));
    }

    private static String fileName(JSONObject data, int i) {
        JSONArray names = data.optJSONArray("file_names");
        return names == null || names.isNull(i) || names.optString(i).isEmpty() ? null : names.optString(i);
    }

    /** A new file in the target binder's folder with the file's fields and copies of its pages; its id. */
    private String copyFile(String boardId, String fileId, String toBoard, String toFolder, String name) {
        String copyId = UUID.randomUUID().toString();
        Map<String, Object> copy = entity(toBoard, copyId);
        for (Map.Entry<String, Object> e : store.get(boardId).get(fileId).entrySet()) {
            if (!"pages".equals(e.getKey())) {
                copy.put(e.getKey(), e.getValue() instanceof List ? new ArrayList<>((List<?>) e.getValue()) : e.getValue());
            }
        }
        copy.put("id", copyId);
        copy.put("parent", toFolder);
        copy.put("creator", memberOf(toBoard));
        copy.put("created_time", System.currentTimeMillis());
        copy.put("updated_time", System.currentTimeMillis());
        copy.put("sequence", ++server.sequence);
        if (name != null) {
            copy.put("name", name);
        }
        for (String pageId : new ArrayList<>(list(boardId, fileId, "pages"))) {
            Map<String, Object> page = store.get(boardId).get(pageId);
            if (page == null) {
                continue;
            }
            String copyPage = UUID.randomUUID().toString();
            Map<String, Object> pageCopy = entity(toBoard, copyPage);
            for (Map.Entry<String, Object> e : page.entrySet()) {
                pageCopy.put(e.getKey(), e.getValue() instanceof List ? new ArrayList<>((List<?>) e.getValue()) : e.getValue());
            }
            pageCopy.put("id", copyPage);
            pageCopy.put("file", copyId);
            pageCopy.put("parent", copyId);
            pageCopy.put("sequence", ++server.sequence);
            list(toBoard, copyId, "pages").add(copyPage);
            notifyList(toBoard, "pages", copyPage, "ADD");
        }
        list(toBoard, toFolder != null ? toFolder : ROOT, "files").add(copyId);
        notifyList(toBoard, "files", copyId, "ADD");
        return copyId;
    }

    /**
     * GET_PAGES_FILES_FOLDERS_PUBLIC_URL: a view token kept on the binder (its "view_tokens") for the
     * files, pages or folders named; the answer is the server's address for that token (url), and for
     * one file or page its kept resource (picture_url, download_url).
     */
    private JSONObject publicUrl(String requestId, String boardId, JSONObject data) throws JSONException {
        if (boardId == null || !store.containsKey(boardId)) {
            return failure(requestId, 404, "no such binder");
        }
        JSONArray items = new JSONArray();
        for (String kind : new String[] {"files", "pages", "folders"}) {
            JSONArray ids = data.optJSONArray(kind);
            for (int i = 0; ids != null && i < ids.length(); i++) {
                if (!store.get(boardId).containsKey(ids.optString(i))) {
                    return failure(requestId, 404, "no such item");
                }
                items.put(ids.optString(i));
            }
        }
        if (items.length() == 0) {
            return failure(requestId, 400, "nothing to share");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        addItem(boardId, "view_tokens", new JSONObject().put("token", token).put("items", items));
        String host = String.valueOf(server.domain);
        String url = (host.startsWith("http") ? host : "https://" + host) + "/view/" + token;
        JSONObject answer = new JSONObject().put("url", url);
        Object resource = items.length() == 1 ? store.get(boardId).get(items.optString(0)).get("url") : null;
        if (resource != null) {
            answer.put("picture_url", resource).put("download_url", resource);
        }
        return success(requestId, answer);
    }

    // ---- cards, branding, QR ----

    /**
     * An org's integration (through the server's own API, which the app has no screen for) posts
     * an action to a binder as its user there (a member of the binder): the transaction (its title,
     * its card: the card's components as JSON) joins the binder's transactions, in progress, and
     * its feed (1220) the binder's feeds; their subscribers are told. Only a test's own call,
     * standing for the integration; the transaction's id.
     */
    public static String postAction(String domain, String boardId, String user, String title, String card)
            throws JSONException {
        MxBinderSdkCoreWrapper core = serverFor(domain).clients.get(0);
        String member = core.memberOf(boardId, user);
        if (member == null) {
            throw new IllegalStateException(user + " is no member of " + boardId);
        }
        JSONObject transaction = new JSONObject().put("type", 0).put("status", 10).put("title", title).put("card", card);
        String id = core.addItem(boardId, "transactions", transaction);
        core.entity(boardId, id).put("creator", member);
        // The feed opens the transaction's flow (its thread).
        String flow = core.flowOf(null, boardId, id).getJSONObject("data").getString("flow_id");
        JSONObject feed = new JSONObject().put("type", 1220).put("transaction", id).put("transaction_type", 0).put("flow", flow);
        String feedId = core.postFeed(boardId, feed);
        core.entity(boardId, feedId).put("creator", member);
        core.entity(boardId, feedId).put("actor", member);
        return id;
    }

    /**
     * The app configuration of the org's web app, as its record holds it (webapp_id,
     * webapp_client_id, webapp_name); an org holds no universal app (is_universal) unless its
     * record says so.
     */
    private JSONObject appConfig(String requestId) throws JSONException {
        Map<String, Object> org = store.get(server.orgId).get(ROOT);
        JSONObject config = new JSONObject().put("is_universal", Boolean.TRUE.equals(org.get("is_universal")));
        for (String key : new String[]{"webapp_id", "webapp_client_id", "webapp_name"}) {
            config.putOpt(key, org.get(key));
        }
        return success(requestId, config);
    }

    // ---- integration action ----

    /**
     * The identity-verification vendor (Ixrerex) keeps an account of the org: its API client id and secret
     * in a region. The vendor's side of that is outside the app, so only a test's own call, playing the
     * vendor's admin, makes one.
     */
    public static void addIxrerexAccount(String domain, String region, String clientId, String clientSecret) {
        Server server = serverFor(domain);
        Map<String, Object> org = server.store.get(server.orgId).get(ROOT);
        @SuppressWarnings("unchecked")
        Map<String, Object> accounts = (Map<String, Object>) org.computeIfAbsent("ixrerex_accounts", k -> new HashMap<String, Object>());
        accounts.put(clientId, new String[]{region, clientSecret});
    }

    /**
     * The Ixrerex integration's transaction path on the server's own host
     * (integration/apps/ixrerex/apis/transaction/invoke, by the Authorization header's access token): the
     * inputs' client id, secret and region are checked against the org's vendor accounts; a match gives the
     * inputs back as the server keeps them (secrets dropped, a vendor token for the account added), no
     * steps of its own. Null for other paths.
     */
    private JSONObject ixrerexHttp(String requestId, JSONObject data) throws JSONException {
        if ("/integration/apps/ixrerex/apis/action/invoke".equals(Uri.parse(data.getString("url")).getPath())) {
            return ixrerexAction(requestId, data);
        }
        if (!"/integration/apps/ixrerex/apis/transaction/invoke".equals(Uri.parse(data.getString("url")).getPath())) {
            return null;
        }
        JSONObject headers = data.optJSONObject("extra_headers");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("access_token=(.*)")
                .matcher(headers == null ? "" : headers.optString("Authorization"));
        if (!m.find() || tokens.get(m.group(1)) == null) {
            return httpAnswer(requestId, 401, new JSONObject().put("code", "RESPONSE_ERROR_INVALID_TOKEN"));
        }
        JSONObject inputs = new JSONObject(data.optString("payload", "").isEmpty() ? "{}" : data.getString("payload"))
                .optJSONObject("inputs");
        if (inputs == null) {
            inputs = new JSONObject();
        }
        String region = inputs.optJSONObject("region") == null ? "" : inputs.getJSONObject("region").optString("value");
        String clientId = inputs.optJSONObject("client_id") == null ? "" : inputs.getJSONObject("client_id").optString("value");
        String secret = inputs.optJSONObject("client_secret") == null ? "" : inputs.getJSONObject("client_secret").optString("value");
        Object accounts = server.store.get(server.orgId).get(ROOT).get("ixrerex_accounts");
        Object account = accounts instanceof Map ? ((Map<?, ?>) accounts).get(clientId) : null;
        if (!(account instanceof String[]) || !((String[]) account)[0].equals(region) || !((String[]) account)[1].equals(secret)) {
            return httpAnswer(requestId, 200, new JSONObject().put("code", "RESPONSE_ERROR_IXREREX_TOKEN_INVALID")
                    .put("message", "no vendor account of that client in " + region));
        }
        inputs.remove("client_id");
        inputs.remove("client_secret");
        inputs.put("token", new JSONObject().put("value", UUID.nameUUIDFromBytes((clientId + ":" + secret).getBytes(StandardCharsets.UTF_8)).toString())
                .put("is_secret", true));
        return httpAnswer(requestId, 200, new JSONObject().put("code", "RESPONSE_OK")
                .put("data", new JSONObject().put("inputs", inputs).put("steps", new JSONArray())));
    }

    /**
     * integration/apps/ixrerex/apis/action/invoke (by the Authorization header's access token): a step's
     * button of a verification action. The inputs' vendor token must be one of an org's vendor account in
     * the inputs' region; the vendor then starts a verification for the board's transaction step (kept in
     * the org's ixrerex_verifications), and the answer's action opens its page.
     */
    private JSONObject ixrerexAction(String requestId, JSONObject data) throws JSONException {
        JSONObject headers = data.optJSONObject("extra_headers");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("access_token=(.*)")
                .matcher(headers == null ? "" : headers.optString("Authorization"));
        if (!m.find() || tokens.get(m.group(1)) == null) {
            return httpAnswer(requestId, 401, new JSONObject().put("code", "RESPONSE_ERROR_INVALID_TOKEN"));
        }
        JSONObject body = new JSONObject(data.optString("payload", "").isEmpty() ? "{}" : data.getString("payload"));
        JSONObject inputs = body.optJSONObject("inputs") == null ? new JSONObject() : body.getJSONObject("inputs");
        String region = inputs.optJSONObject("region") == null ? "" : inputs.getJSONObject("region").optString("value");
        String token = inputs.optJSONObject("token") == null ? "" : inputs.getJSONObject("token").optString("value");
        Object accounts = server.store.get(server.orgId).get(ROOT).get("ixrerex_accounts");
        boolean known = false;
        for (Map.Entry<?, ?> account : accounts instanceof Map ? ((Map<?, ?>) accounts).entrySet() : Collections.<Map.Entry<?, ?>>emptySet()) {
            String[] value = (String[]) account.getValue();
            known |= value[0].equals(region) && UUID.nameUUIDFromBytes((account.getKey() + ":" + value[1])
                    .getBytes(StandardCharsets.UTF_8)).toString().equals(token);
        }
        if (!known) {
            return httpAnswer(requestId, 200, new JSONObject().put("code", "RESPONSE_ERROR_IXREREX_TOKEN_INVALID")
                    .put("message", "no vendor account of that token in " + region));
        }
        String id = addItem(server.orgId, "ixrerex_verifications", new JSONObject().put("board_id", body.opt("board_id"))
                .put("transaction_sequence", body.opt("transaction_sequence")).put("step_sequence", body.opt("step_sequence"))
                .put("button_id", body.opt("button_id")).put("region", region)
                .put("workflow_type", inputs.optJSONObject("workflow_type") == null ? null : inputs.getJSONObject("workflow_type").opt("value"))
                .put("status", "STARTED"));
        return httpAnswer(requestId, 200, new JSONObject().put("code", "RESPONSE_OK").put("data", new JSONObject()
                .put("actions", new JSONArray().put(new JSONObject().put("type", "open_url").put("style", "branding")
                        .put("url", "https://" + server.host + "/integration/apps/ixrerex/verifications/" + id)))));
    }

    // ---- ringing for another signed-in account ----

    /** The server of another portal on which the user is one of this client's signed-in accounts; else null. */
    private Server accountServer(String user) {
        if (user == null || !accounts.containsValue(user) || store.containsKey(user)) {
            return null;
        }
        for (Server other : servers.values()) {
            if (other != server && other.store.containsKey(user)) {
                return other;
            }
        }
        return null;
    }

    /** The request's work done on that server's store, as that account's own core would. */
    private <T> T onServerOf(Server other, java.util.concurrent.Callable<T> work) {
        Map<String, Map<String, Map<String, Object>>> mine = store;
        Server connected = server;
        store = other.store;
        server = other;
        try {
            return work.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            store = mine;
            server = connected;
        }
    }

    /**
     * An account's answer to a meeting's ring (declined, ...): the status on its user's board of the
     * meeting (named by the board or by that user board), on its portal's server; the user's board list
     * hears of it.
     */
    private JSONObject rsvpByAccount(String requestId, JSONObject data) throws JSONException {
        String user = data.has("account_id") ? accounts.get(data.optString("account_id")) : userId;
        if (user == null) {
            return failure(requestId, 404, "no such account");
        }
        Server other = accountServer(user);
        java.util.concurrent.Callable<JSONObject> work = () -> {
            String board = data.optString("board_id");
            String ub = list(user, "user_boards").contains(board) ? board
                    : store.containsKey(board) ? userBoard(user, board, false) : null;
            if (ub == null) {
                return failure(requestId, 404, "no such binder");
            }
            entity(user, ub).put("rsvp_status", data.optInt("rsvp_status"));
            entity(user, ub).put("rsvp_updated_time", System.currentTimeMillis());
            notifyList(user, "user_boards", ub, "UPDATE");
            return success(requestId, null);
        };
        try {
            return other != null ? onServerOf(other, work) : work.call();
        } catch (JSONException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Where an account (by its id, or by its portal's domain) stands in a meeting it was rung for: the
     * meeting ended, the account's user in it (online roster), or not (yet) joined, with the answer it
     * gave to the ring (its rsvp) and when.
     */
    private JSONObject meetStatusByAccount(String requestId, JSONObject data) throws JSONException {
        String named = data.optString("account_id", null);
        String user = named == null ? userId : accounts.get(named);
        for (Map.Entry<String, String> e : accounts.entrySet()) {
            Map<String, Map<String, Object>> record = store.get(e.getKey());
            Object domain = record == null ? null : record.get(ROOT).get("domain");
            if (user == null && domain != null && String.valueOf(domain).equalsIgnoreCase(named)) {
                user = e.getValue();
            }
        }
        if (user == null) {
            return failure(requestId, 404, "no such account");
        }
        String account = user;
        Server other = accountServer(user);
        java.util.concurrent.Callable<JSONObject> work = () -> {
            String boardId = findMeet(data.optString("meet_key"));
            JSONObject status = new JSONObject().put("board_id", boardId);
            if (boardId == null || value(boardId, ROOT, "end_time") != null) {
                return success(requestId, status.put("meet_status", "MEET_ENDED"));
            }
            String joined = "MEET_STATUS_USER_NOT_JOINED";
            for (String roster : list(boardId, "rosters")) {
                if (account.equals(value(boardId, roster, "user_id")) && Boolean.TRUE.equals(value(boardId, roster, "isonline"))) {
                    joined = "MEET_STATUS_USER_DID_JOINED";
                }
            }
            String ub = userBoard(account, boardId, false);
            Object rsvp = ub == null ? null : entity(account, ub).get("rsvp_status");
            Object time = ub == null ? null : entity(account, ub).get("rsvp_updated_time");
            return success(requestId, status.put("meet_status", joined).put("aosm_status", rsvp == null ? 0 : rsvp)
                    .put("aosm_status_updated_time", time == null ? 0 : time));
        };
        try {
            return other != null ? onServerOf(other, work) : work.call();
        } catch (JSONException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- accounts on other portals, switching between them ----

    /**
     * An org's subscription_status (as its object is read) is its status as billing keeps it and /group
     * answers it: 100 normal, 200 canceled, 300 expired; none when the org holds no status.
     */
    private Object orgSubscriptionStatus(String objectId, String entityId, String property) {
        if (!"subscription_status".equals(property) || (entityId != null && !ROOT.equals(entityId)) || !store.containsKey(objectId)
                || store.get(objectId).get(ROOT) == null) {
            return null;
        }
        int i = java.util.Arrays.asList("GROUP_NORMAL_SUBSCRIPTION", "GROUP_CANCELED_SUBSCRIPTION", "GROUP_EXPIRED_SUBSCRIPTION")
                .indexOf(String.valueOf(store.get(objectId).get(ROOT).get("status")));
        return i < 0 ? null : 100 * (i + 1);
    }

    /** The server in this process of the domain or URL (with or without its scheme), when it is not this core's; else null. */
    private Server otherServer(String domain) {
        String host = domain == null || domain.isEmpty() ? null
                : Uri.parse(domain.contains("://") ? domain : "https://" + domain).getHost();
        for (Server other : servers.values()) {
            if (other != server && other.host != null && other.host.equalsIgnoreCase(host)) {
                return other;
            }
        }
        return null;
    }

    /** A request to another portal's host reaches that server as over the network: /group is its org. */
    private JSONObject otherPortalHttp(String requestId, JSONObject data) throws JSONException {
        Server other = otherServer(data.optString("url"));
        if (other == null) {
            return null;
        }
        if (!"/group".equals(Uri.parse(data.optString("url")).getPath())) {
            return failure(requestId, 404, "Not Found");
        }
        JSONObject group = new JSONObject(other.store.get(other.orgId).get(ROOT));
        String content = new JSONObject().put("object", new JSONObject().put("group", group)).toString();
        return success(requestId, new JSONObject().put("status_code", 200).put("content", content));
    }

    /**
     * An account added on another portal (its domain, email or phone number and password, checked by that
     * portal's server, whose org refuses it unpaid as at login): kept with this client's accounts, its record on that server; the signed-in user
     * here stays until the app switches to it.
     */
    private JSONObject addAccountOn(Server other, String requestId, JSONObject data) throws JSONException {
        JSONObject unpaid = unpaidOrg(requestId, other.store.get(other.orgId).get(ROOT).get("status"));
        if (unpaid != null) {
            return unpaid;
        }
        String user = other.logins.get(data.optString("email", data.optString("phone_number", "")));
        String password = user == null ? null : other.passwords.get(user);
        if (user == null || (password != null && !password.equals(data.optString("password")))) {
            return failure(requestId, 401, "invalid credentials");
        }
        String id = null;
        for (Map.Entry<String, String> e : accounts.entrySet()) {
            Map<String, Map<String, Object>> record = other.store.get(e.getKey());
            if (user.equals(e.getValue()) && record != null) {
                id = e.getKey();
            }
        }
        if (id == null) {
            id = UUID.randomUUID().toString();
            accounts.put(id, user);
            Map<String, Object> account = new HashMap<>();
            account.put("id", id);
            account.put("domain", other.host);
            account.put("user_id", user);
            account.put("org_id", other.orgId);
            account.put("email", other.store.get(user).get(ROOT).get("email"));
            account.put("created_time", System.currentTimeMillis());
            other.store.put(id, new HashMap<>(Collections.singletonMap(ROOT, account)));
        }
        other.store.get(id).get(ROOT).put("status", "LOGGED_IN");
        // This client reads its accounts, and their orgs, whichever server it is connected to.
        store.put(id, other.store.get(id));
        store.putIfAbsent(other.orgId, other.store.get(other.orgId));
        return success(requestId, new JSONObject().put("account_id", id));
    }

    /**
     * The core connected to another server (set up for another account's domain): this client's accounts
     * and their orgs stay readable, and the signed-in user is that of its logged-in account on this
     * server (none if it has none); the user state's subscribers hear of the change.
     */
    private void accountsFollow(Server previous) {
        if (previous.domain == null) {
            return;
        }
        String before = userId;
        userId = null;
        for (Map.Entry<String, String> e : accounts.entrySet()) {
            Map<String, Map<String, Object>> record = store.containsKey(e.getKey()) ? store.get(e.getKey()) : previous.store.get(e.getKey());
            if (record == null) {
                continue;
            }
            store.put(e.getKey(), record);
            Map<String, Object> account = record.get(ROOT);
            if (String.valueOf(previous.host).equalsIgnoreCase(String.valueOf(account.get("domain")))) {
                servers.putIfAbsent(previous.domain, previous); // its accounts' server stays while they do
            }
            Object org = account.get("org_id");
            if (org != null && !store.containsKey(String.valueOf(org)) && previous.store.containsKey(String.valueOf(org))) {
                store.put(String.valueOf(org), previous.store.get(String.valueOf(org)));
            }
            if (String.valueOf(server.host).equalsIgnoreCase(String.valueOf(account.get("domain")))
                    && "LOGGED_IN".equals(account.get("status"))) {
                userId = e.getValue();
            }
        }
        if (before != null ? !before.equals(userId) : userId != null) {
            notifyUserState(before);
        }
    }

    // ---- phone-system call ----

    /**
     * The phone system (PBX) rings a user of the org: a call log of the call, ringing (status 10), from the caller,
     * joins the user's call_logs and its subscribers are told. The phone system is outside the app, so only a test's
     * own call, standing for it; the call's id (the call_id its push names).
     */
    public static String ringPhoneCall(String domain, String user, String firstName, String lastName) throws JSONException {
        MxBinderSdkCoreWrapper core = serverFor(domain).clients.get(0);
        String callId = UUID.randomUUID().toString();
        JSONObject log = new JSONObject().put("call_id", callId).put("status", 10).put("type", 1)
                .put("start_time", System.currentTimeMillis()).put("peer_first_name", firstName).put("peer_last_name", lastName);
        core.addItem(user, "call_logs", log);
        return callId;
    }

    /** A user's call log takes the call's new status (and the meeting it went on in, when given); subscribers told. */
    private JSONObject updateCallLog(String requestId, String owner, String itemId, JSONObject data) throws JSONException {
        Map<String, Map<String, Object>> object = store.get(owner);
        if (object == null || itemId == null || object.get(itemId) == null) {
            return failure(requestId, 404, "call log not found");
        }
        Map<String, Object> log = object.get(itemId);
        log.put("status", data.getInt("call_status"));
        if (data.has("session_key")) {
            log.put("session_key", data.getString("session_key"));
        }
        if (data.has("board_id")) {
            log.put("board_id", data.getString("board_id"));
        }
        notifyList(owner, "call_logs", itemId, "UPDATE");
        return success(requestId, null);
    }

    // ---- sign status ----

    /**
     * UPDATE_BOARD_SIGNATURE: the signature's values set (as UPDATE_x does); a due date set on it
     * is handed to each of its signees (SignatureRequest.getDueDate, which the signers' status
     * lists by), told to the signee list's subscribers.
     */
    private JSONObject updateSignature(String type, String requestId, String boardId, String signatureId, JSONObject data)
            throws JSONException {
        Object due = data.opt("due_date");
        JSONObject answer = item(type, requestId, boardId, signatureId, data);
        if (answer.has("error") || due == null) {
            return answer;
        }
        for (String signee : list(boardId, signatureId, "signee")) {
            entity(boardId, signee).put("due_date", due);
            notifyList(boardId, "signee", signee, "UPDATE");
        }
        return answer;
    }

    /** A signee added to a signature takes the signature's due date, if it has one. */
    private void signeeDueDate(String boardId, String signatureId, JSONObject signee) throws JSONException {
        Object due = value(boardId, signatureId, "due_date");
        if (due != null) {
            signee.put("due_date", due);
        }
    }

    /**
     * GET_RESOURCE_PATH: where the file of an element's resource (resource_name, as its svg_tag
     * names it) is: the resource of that name among its page's resources, answered by its
     * resource_path under properties.
     */
    private JSONObject resourcePath(String requestId, String boardId, String elementId, String name) throws JSONException {
        if (boardId == null || elementId == null || !store.containsKey(boardId) || !store.get(boardId).containsKey(elementId)) {
            return failure(requestId, 404, "no such element");
        }
        Object page = value(boardId, elementId, "page");
        for (Map.Entry<String, Map<String, Object>> e : store.get(boardId).entrySet()) {
            Object elements = e.getValue().get("elements");
            if (page == null && elements instanceof List && ((List<?>) elements).contains(elementId)) {
                page = e.getKey();
            }
        }
        for (String resource : page == null ? new ArrayList<String>() : list(boardId, (String) page, "resources")) {
            Object path = value(boardId, resource, "resource_path");
            if (name.equals(value(boardId, resource, "resource_name")) && path != null) {
                return success(requestId, new JSONObject().put("properties", new JSONObject().put("resource_path", path)));
            }
        }
        return failure(requestId, 404, "no such resource: " + name);
    }

    // ---- e-sign decline, reorder ----

    /**
     * DECLINE_SIGNATURE_ELEMENTS: the signed-in user's signee of the signature declines: it is
     * submitted with none of its fields signed, the reason given kept as its msg; the signature is
     * then declined (status 40). Told to the signee and signature lists' subscribers.
     */
    private JSONObject declineSigned(String requestId, String boardId, String signatureId, String message) throws JSONException {
        Object mine = mySignee(boardId, signatureId, "my_signee");
        if (mine == null || Boolean.TRUE.equals(value(boardId, (String) mine, "is_submitted"))) {
            return failure(requestId, 403, "not a signee to sign");
        }
        Map<String, Object> signee = entity(boardId, (String) mine);
        signee.put("is_submitted", true);
        signee.put("submitted_elements_count", 0L);
        signee.put("updated_time", System.currentTimeMillis());
        if (message != null) {
            signee.put("msg", message);
        }
        notifyList(boardId, "signee", (String) mine, "UPDATE");
        entity(boardId, signatureId).put("status", 40);
        notifyList(boardId, "signatures", signatureId, "UPDATE");
        return success(requestId, null);
    }

    /**
     * REORDER_SIGNATURE_SIGNEE: the signature's signees put in the order given (their ids), each
     * numbered by its place (order_number, from 1). Told to the signee list's subscribers.
     */
    private JSONObject reorderSignees(String requestId, String boardId, String signatureId, JSONArray ids) throws JSONException {
        if (boardId == null || !store.containsKey(boardId) || !list(boardId, "signatures").contains(signatureId)) {
            return failure(requestId, 404, "no such signature");
        }
        List<String> signees = list(boardId, signatureId, "signee");
        List<String> ordered = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (!signees.contains(ids.getString(i))) {
                return failure(requestId, 404, "no such signee: " + ids.getString(i));
            }
            ordered.add(ids.getString(i));
        }
        for (String rest : signees) {
            if (!ordered.contains(rest)) {
                ordered.add(rest);
            }
        }
        signees.clear();
        signees.addAll(ordered);
        for (int i = 0; i < ordered.size(); i++) {
            entity(boardId, ordered.get(i)).put("order_number", String.valueOf(i + 1));
            notifyList(boardId, "signee", ordered.get(i), "UPDATE");
        }
        notifyList(boardId, "signatures", signatureId, "UPDATE");
        return success(requestId, null);
    }

    // ---- issues 23/24: settled list, calendar disconnect ----

    /** A user's transaction boards: the user's binders (their user_boards items) that hold actions (transactions). */
    private JSONObject transactionBoards(String user) throws JSONException {
        JSONArray items = new JSONArray();
        for (String ub : list(user, "user_boards")) {
            Object board = value(user, ub, "board_id");
            if (board instanceof String && store.containsKey(board) && !list((String) board, "transactions").isEmpty()) {
                items.put(new JSONObject().put("id", ub).put("operation", "ADD"));
            }
        }
        return new JSONObject().put("object_id", user).put("transaction_boards", items);
    }

    /**
     * An action of the binder changed: the server stamps its updated_time, and the transaction board of it
     * changed for each user who watches theirs.
     */
    private void notifyTransactionBoards(String boardId, String action) {
        if (store.containsKey(boardId) && store.get(boardId).containsKey(action)) {
            store.get(boardId).get(action).put("updated_time", System.currentTimeMillis());
        }
        java.util.Set<String> users = new java.util.HashSet<>();
        for (MxBinderSdkCoreWrapper client : new ArrayList<>(server.clients)) {
            for (Subscription s : new ArrayList<>(client.subscriptions.values())) {
                if ("transaction_boards".equals(s.property) && users.add(s.objectId)) {
                    for (String ub : new ArrayList<>(list(s.objectId, "user_boards"))) {
                        if (boardId.equals(value(s.objectId, ub, "board_id"))) {
                            notifyList(s.objectId, "transaction_boards", ub, "UPDATE");
                        }
                    }
                }
            }
        }
    }

    // ---- calls ----

    /** The caller gives up a phone-system call still ringing (a test's own, as ringPhoneCall): its log is canceled. */
    public static void hangUpPhoneCall(String domain, String user, String callId) throws JSONException {
        MxBinderSdkCoreWrapper core = serverFor(domain).clients.get(0);
        for (String id : core.list(user, "call_logs")) {
            if (callId.equals(core.value(user, id, "call_id"))) {
                core.updateCallLog(null, user, id, new JSONObject().put("call_status", 50));
            }
        }
    }

    // ---- issues 23/24: requests the jobs send ----

    /** The roster of the meeting held in the binder that wrote the comment (the roster of its creator): {roster_id}. */
    private JSONObject commentRoster(String requestId, String boardId, String comment) throws JSONException {
        Object creator = boardId == null || !store.containsKey(boardId) || !store.get(boardId).containsKey(comment)
                ? null : value(boardId, comment, "creator");
        for (String roster : creator == null ? new ArrayList<String>() : list(boardId, "rosters")) {
            if (creator.equals(value(boardId, roster, "user_id"))) {
                return success(requestId, new JSONObject().put("roster_id", roster));
            }
        }
        return failure(requestId, 404, "no roster wrote this comment");
    }

    /** Each asked user's answer to the meeting held in the binder (0 none yet), for those who have it in their list: {rsvps}. */
    private JSONObject queryRsvp(String requestId, String boardId, JSONObject data) throws JSONException {
        if (boardId == null || !store.containsKey(boardId)) {
            return failure(requestId, 404, "no such binder");
        }
        JSONArray rsvps = new JSONArray();
        JSONArray users = data.optJSONArray("user_ids");
        for (int i = 0; users != null && i < users.length(); i++) {
            String user = users.optString(i);
            String ub = store.containsKey(user) ? userBoard(user, boardId, false) : null;
            if (ub != null) {
                Object status = entity(user, ub).get("rsvp_status");
                rsvps.put(new JSONObject().put("user_id", user).put("rsvp_status", status == null ? 0 : status));
            }
        }
        return success(requestId, new JSONObject().put("rsvps", rsvps));
    }

    /** The user's board of the meeting (board_id) takes the time it was dismissed; their lists hear of it. */
    private JSONObject dismissMeet(String requestId, String user, JSONObject data) throws JSONException {
        String board = data.optString("board_id");
        String ub = user == null || !store.containsKey(user) || !store.containsKey(board) ? null : userBoard(user, board, false);
        if (ub == null) {
            return failure(requestId, 404, "no such binder");
        }
        entity(user, ub).put("dismissed_time", data.optLong("dismissed_time"));
        notifyList(user, "user_boards", ub, "UPDATE");
        if (list(user, "meets").contains(ub)) {
            notifyList(user, "meets", ub, "UPDATE");
        }
        return success(requestId, null);
    }

    /** Whether the server takes this client's logs of the meeting (meet_key): kept on its roster there. */
    private JSONObject meetLogSending(String requestId, JSONObject data) throws JSONException {
        String boardId = findMeet(data.optString("meet_key"));
        if (boardId == null) {
            return failure(requestId, 404, "no such meeting");
        }
        Object roster = mine(boardId).get("myself_roster");
        if (roster != null && store.get(boardId).containsKey(roster)) {
            entity(boardId, (String) roster).put("is_log_send_stopped", data.optBoolean("is_stop"));
        }
        return success(requestId, null);
    }

    /**
     * The user's binders that are scheduled (a scheduled_start_time, not meetings, which
     * USER_LOAD_DURATION_MEETINGS answers) to start in the range if one is given, and made from the
     * binder original_board_id if that is given: {scheduled_boards}.
     */
    private JSONObject scheduledBoards(String requestId, String user, JSONObject data) throws JSONException {
        if (user == null) {
            return failure(requestId, 401, "not logged in");
        }
        long from = data.optLong("from_timestamp"), to = data.optLong("to_timestamp");
        String original = data.optString("original_board_id", null);
        JSONArray boards = new JSONArray();
        for (String ub : list(user, "user_boards")) {
            String boardId = String.valueOf(value(user, ub, "board_id"));
            long start = getPropertyLongValue(boardId, ROOT, "scheduled_start_time");
            if (start > 0 && !Boolean.TRUE.equals(value(boardId, ROOT, "is_meet")) && (from <= 0 || (start >= from && start < to))
                    && (original == null || original.equals(value(boardId, ROOT, "original_board_id")))) {
                boards.put(new JSONObject().put("id", ub));
            }
        }
        return success(requestId, new JSONObject().put("scheduled_boards", boards));
    }

    /**
     * The caps of the owner of the meeting (session_key; its password if it has one): the plan of the
     * org its host belongs to, as GET_USER_CAP answers one's own; none held, no caps.
     */
    private JSONObject meetOwnerCap(String requestId, JSONObject data) throws JSONException {
        String boardId = findMeet(data.optString("session_key"));
        if (boardId == null) {
            return failure(requestId, 404, "no such meeting");
        }
        Object password = value(boardId, ROOT, "password");
        if (password != null && !password.equals(data.optString("password"))) {
            return failure(requestId, 403, "wrong meeting password");
        }
        Object plan = server.store.get(server.orgId).get(ROOT).get("plan_caps");
        if (!(plan instanceof Map)) {
            return success(requestId, null);
        }
        JSONObject caps = new JSONObject();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) plan).entrySet()) {
            caps.put(String.valueOf(e.getKey()), e.getValue());
        }
        return success(requestId, new JSONObject().put("user_cap", caps));
    }

    /** The binder's members that are bots, by name and address: {bots}. */
    private JSONObject boardBots(String requestId, String boardId) throws JSONException {
        if (boardId == null || !store.containsKey(boardId)) {
            return failure(requestId, 404, "no such binder");
        }
        JSONArray bots = new JSONArray();
        for (String member : list(boardId, "users")) {
            Object user = value(boardId, member, "user_id");
            if (user != null && Boolean.TRUE.equals(value(String.valueOf(user), ROOT, "is_bot"))) {
                bots.put(new JSONObject().put("name", value(String.valueOf(user), ROOT, "name"))
                        .put("url", value(String.valueOf(user), ROOT, "url")));
            }
        }
        return success(requestId, new JSONObject().put("bots", bots));
    }

    /** The step of the binder's flows whose action (base_object) is the item: {workflow_id, step_id}. */
    private JSONObject stepOf(String requestId, String boardId, String item) throws JSONException {
        Object flows = boardId == null || !store.containsKey(boardId) ? null : entity(boardId, ROOT).get("workflows");
        for (String flow : flows instanceof List ? new ArrayList<>((List<String>) flows) : new ArrayList<String>()) {
            for (String step : list(boardId, flow, "steps")) {
                if (item.equals(value(boardId, step, "base_object"))) {
                    return success(requestId, new JSONObject().put("workflow_id", flow).put("step_id", step));
                }
            }
        }
        return failure(requestId, 404, "no workflow step is based on this item");
    }

    /** The binder's item of the type (feed, page, todo, flow, file, signature, transaction) that has the sequence: {item_id}. */
    private JSONObject bySequence(String requestId, String boardId, JSONObject data) throws JSONException {
        if (boardId == null || !store.containsKey(boardId)) {
            return failure(requestId, 404, "no such binder");
        }
        long sequence = data.optLong("sequence");
        Object items = entity(boardId, ROOT).get(listOf(data.optString("type")));
        for (String id : items instanceof List ? new ArrayList<>((List<String>) items) : new ArrayList<String>()) {
            if (getPropertyLongValue(boardId, id, "sequence") == sequence) {
                return success(requestId, new JSONObject().put("item_id", id));
            }
        }
        return failure(requestId, 404, "no item has this sequence");
    }

    /** An activity the user reports (what they did, where, from which platform) joins their activities. */
    private JSONObject userActivity(String requestId, String user, JSONObject data) throws JSONException {
        if (user == null || !store.containsKey(user)) {
            return failure(requestId, 401, "not logged in");
        }
        addItem(user, "user_activities", data);
        return success(requestId, null);
    }

    /** The app came to the foreground: the signed-in user's record keeps when. */
    private JSONObject enteredForeground(String requestId) throws JSONException {
        if (userId != null) {
            entity(userId, ROOT).put("foreground_time", System.currentTimeMillis());
        }
        return success(requestId, null);
    }

    /** The server's image of the initials (a white letter pair on grey), drawn once and kept: {default_avatar} its file. */
    private JSONObject defaultAvatar(String requestId, String initials) throws JSONException, IOException {
        if (initials.isEmpty() || !initials.matches("[\\p{L}\\p{N}]+")) {
            return failure(requestId, 400, "initials are required");
        }
        Context context = app.kit.ApplicationDelegate.getContext();
        java.io.File dir = new java.io.File(context.getFilesDir(), "server-" + Math.abs(String.valueOf(server.domain).hashCode()));
        dir.mkdirs();
        java.io.File image = new java.io.File(dir, "initials-" + initials + ".png");
        if (!image.isFile()) {
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(128, 128, android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
            canvas.drawColor(0xFF9E9E9E);
            android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xFFFFFFFF);
            paint.setTextSize(56);
            paint.setTextAlign(android.graphics.Paint.Align.CENTER);
            canvas.drawText(initials.toUpperCase(), 64, 64 - (paint.descent() + paint.ascent()) / 2, paint);
            try (OutputStream out = new java.io.FileOutputStream(image)) {
                bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return success(requestId, new JSONObject().put("default_avatar", image.getPath()));
    }

    /** The org whose portal the domain is: this server's own (no domain given, or its host), or another portal's server's: {org_id}. */
    private JSONObject orgByDomain(String requestId, String domain) throws JSONException {
        String host = domain == null || domain.isEmpty() ? server.host
                : Uri.parse(domain.contains("://") ? domain : "https://" + domain).getHost();
        if (server.host != null && server.host.equalsIgnoreCase(host)) {
            return success(requestId, new JSONObject().put("org_id", server.orgId));
        }
        Server other = otherServer(domain);
        return other == null ? failure(requestId, 404, "no org has this domain") : success(requestId, new JSONObject().put("org_id", other.orgId));
    }
}
