/*
 * Keeps one shared store for the signed-in user's profile on top of the SDK's JSON request API.
 * Most methods build an ApiRequest with a fresh UUID request id, address it to the user or org id,
 * send it, and turn the reply into ResultListener.onSuccess or onError2. getInstance creates the
 * single instance and then calls close() each time; once a user id exists, close() opens a
 * user-event subscription and a tag-list subscription and fetches the user role, and release()
 * undoes all of it and drops the instance. Events reaching handleUserUpdated2 update load and
 * upgrade state and go out to EntryEvents listeners under the instance lock, while tag changes are
 * merged into an insertion-ordered cache and pushed to EntryObservers. Meet room subscriptions are
 * tracked by meet key so release() can close them, and init() must run first for the org-tags
 * preference cache to be used.
 */
package app.meet3;

import static api.json.JsonResponse.ResponseStatus.SUCCESS;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.model.BinderEntity;
import app.model.BizGroupMember;
import app.model.Board;
import app.model.Member;
import app.model.OrgConfig;
import app.model.UserBinder;
import app.model.UserRole;
import app.sdk.BinderSdkApi;
import app.sync.SessionManager;
import session.ResponseHandler;
import session.ServiceLocator;
import util.StringUtils;

/**
 * Synchronized methods and every listener broadcast lock on the instance, which guards the
 * listeners list and the subscribed flag; the tags map, tagListeners, roleListeners and
 * meetRoomKeys are read and written from reply listeners and caller threads without taking that
 * lock in most places.
 */
public class MyProfileInteractorImpl implements EntryStore {
    private static final String TAG = "MyProfileInteractorImpl";
    private final BinderSdkApi sdk;
    /**
     * Cached Member for the signed-in user. getConfig rebuilds it whenever it is null or its user
     * id no longer matches sdk.getUserId(), and setFilter and setOrder return early while it is
     * still null.
     */
    private Member currentUser;
    /**
     * EntryEvents listeners for user-level events. setStateListener adds without duplicates and
     * setEventHandler removes; every broadcast iterates the list while holding the instance lock,
     * so those two synchronized methods cannot change it mid-broadcast from another thread.
     */
    private List<EntryEvents> listeners;
    /**
     * Role sinks are told each time a fetched role arrives. release() clears them.
     */
    private Set<EntryStore.EntrySink> roleListeners = new androidx.collection.ArraySet<>();
    /**
     * Observers that only onTagsUpdated notifies; the initial list merged by onTagsRetrieved
     * reaches none of them. ArraySet ignores a second add of the same observer.
     */
    private Set<EntryStore.EntryObserver> tagListeners = new androidx.collection.ArraySet<>();
    /**
     * Tag cache keyed by MxTag.getKey(). LinkedHashMap keeps the order in which keys were first
     * stored, and getAllEntries passes that order on; lookups by tag id go through the linear scan
     * in findTagById.
     */
    private final HashMap<String, MxTag> tags;

    /**
     * Request ids of user-event subscriptions opened by subscribeUser. unsubscribeUser sends an
     * unsubscribe for each non-empty one and then empties the list.
     */
    private List<String> subscriptionIds;
    /**
     * Org config cached by loadEntry, and set back to null after a failed load. getTitle falls
     * back to it only while the SDK has no user id.
     */
    private OrgConfig orgInfo = null;
    /**
     * Static and set by init(). While it is null, saveTagsCache writes nothing, and toJson has no
     * cache to fall back on when there is no user id.
     */
    private static SharedPreferences preferences;
    private static Application application;
    /**
     * Null until the first USER_LOADING or USER_LOAD_COMPLETE event. After that it is always
     * written before listeners are told.
     */
    private LoadState loadState;
    /**
     * Last role built by retrieveUserRole, or the default that getRemoteStore builds lazily.
     * release() resets it to null.
     */
    private UserRole userRole;
    private UpgradeState upgradeState = UpgradeState.NONE;
    /**
     * One-shot callbacks. The next SUBCRIBE_ORG_CHANGED event answers each with onSuccess(null)
     * and clears the list, whether or not that event reports is_successed.
     */
    private List<ResultListener<Void>> pendingCallbacks = new ArrayList<>();


    /**
     * close() sets this before it subscribes and unsubscribeUser clears it, so close() opens the
     * subscriptions only once per subscribe and release cycle.
     */
    private boolean subscribed;

    /**
     * Request id of the live tag-list subscription, or null. retrieveTags replaces it, and
     * cancelRetrieveTags leaves the subscription and clears the id.
     */
    private String retrieveTagsRequestId;

    /**
     * Declared volatile so that a thread taking the unlocked fast path in getInstance sees a fully
     * built instance. release() sets it back to null, so the next getInstance builds a fresh
     * store.
     */
    private static volatile EntryStore instance;

    /**
     * Private, so getInstance is the only way to build the store. The SDK is fetched from
     * ServiceLocator once here, and every instance method uses that same reference afterwards.
     */
    private MyProfileInteractorImpl() {
        sdk = ServiceLocator.getSdk();
        Log.d(TAG, "MyProfileInteractorImpl: current user id = {}", sdk.getUserId());
        listeners = new ArrayList<>();
        subscriptionIds = new ArrayList<>();
        tags = new LinkedHashMap<>();
        // meetRoomKeys is declared further down, next to the meet room methods. It must be created
        // here because setSessionToken, fetchSession and release use it without a null check.
        meetRoomKeys = new HashMap<>();
    }

    /**
     * Static, so it works without the singleton: it reads the SDK from ServiceLocator itself and
     * throws IllegalStateException when there is none. An empty payload is rejected through
     * onError2 with code 400 before any request is sent; otherwise CREATE_JWT carries expire and
     * payload for the current user id.
     */
    public static void createJwtToken(long expire, String payload, ResultListener<String> callback) {
        BinderSdkApi sdk = ServiceLocator.getSdk();
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        if (TextUtils.isEmpty(payload)) {
            if (callback != null) {
                callback.onError2(400, "invalid payload");
            }
            return;
        }
        ApiRequest request = new ApiRequest("CREATE_JWT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sdk.getUserId());
        request.putData("expire", expire);
        request.putData("payload", payload);
        // Each reply, successful or not, is read in this listener's onError. The status check
        // decides which callback runs, and every request in this class follows the same pattern.
        sdk.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                if (response.getStatus() == SUCCESS) {
                    // token stays null when a success reply has no data, so callers can receive
                    // onSuccess(null).
                    String token = null;
                    JsonData data = response.getData();
                    if (data != null) {
                        token = data.getString("token");
                    }
                    if (callback != null) {
                        callback.onSuccess(token);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Resolves an invitation token to the group and group user it belongs to.
     * ANONYMOUS_QUERY_GROUP_BY_TOKEN is sent with no object id set, unlike the user-bound
     * requests. The domain option is added only when it is non-empty, and the token is put without
     * any check.
     */
    public static void decodeInvitationToken(String domain, String token, ResultListener<BizGroupMember> callback) {
        BinderSdkApi sdk = ServiceLocator.getSdk();
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        ApiRequest request = new ApiRequest("ANONYMOUS_QUERY_GROUP_BY_TOKEN");
        request.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(domain)) {
            request.putOption("domain", domain);
        }
        request.putData("token", token);
        Log.d(TAG, "decodeInvitationToken: req sent");
        sdk.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                Log.d(TAG, "decodeInvitationToken: response={}", response);
                if (response.getStatus() == SUCCESS) {
                    // A success reply without data gives onSuccess(null) rather than a member with
                    // empty ids.
                    BizGroupMember member = null;
                    JsonData data = response.getData();
                    if (data != null) {
                        String groupId = data.getString("group_id");
                        String groupUserId = data.getString("group_user_id");
                        member = new BizGroupMember(groupId, groupUserId);
                    }
                    if (callback != null) {
                        callback.onSuccess(member);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Static, like createJwtToken. It sends GET_ACCESS_TOKEN for the current user id and answers
     * with the access_token string, or with null when the success reply has no data.
     */
    public static void getAccessToken(ResultListener<String> callback) {
        BinderSdkApi sdk = ServiceLocator.getSdk();
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        ApiRequest request = new ApiRequest("GET_ACCESS_TOKEN");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sdk.getUserId());
        sdk.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                if (response.getStatus() == SUCCESS) {
                    String accessToken = null;
                    JsonData data = response.getData();
                    if (data != null) {
                        accessToken = data.getString("access_token");
                    }
                    if (callback != null) {
                        callback.onSuccess(accessToken);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Must run before the store touches the org-tags cache. It keeps the Application and opens the
     * private "mock_org_cache" preferences, which saveTagsCache writes and toJson reads; calling
     * it again replaces both static fields.
     */
    public static void init(Application application) {
        MyProfileInteractorImpl.application = application;
        MyProfileInteractorImpl.preferences = application.getSharedPreferences("mock_org_cache", Context.MODE_PRIVATE);
    }

    /**
     * Uses double-checked locking. The volatile field is read once into a local for the fast path
     * and read again under the class lock, so two racing first calls still build only one
     * instance.
     */
    public static EntryStore getInstance() {
        EntryStore store = instance;
        if (store == null) {
            synchronized (MyProfileInteractorImpl.class) {
                store = instance;
                if (store == null) {
                    store = new MyProfileInteractorImpl();
                    instance = store;
                }
            }
        }
        // Run outside the class lock. close() holds the instance lock, so two threads calling at
        // once subscribe only once.
        store.close();
        return store;
    }

    /**
     * Asks for an invitation token through CREATE_UPDATE_INVITATION_TOKEN and answers with the
     * invitation_token string, or null when there is no data. The request is addressed to the org
     * id from getTitle(), not the user id, and success is judged by response.isSuccess() rather
     * than by the status comparison used elsewhere.
     */
    @Override
    public void getCookie(ResultListener<String> callback) {
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        Log.i(TAG, "createInviteToken: ");
        // create invite token
        ApiRequest request = new ApiRequest("CREATE_UPDATE_INVITATION_TOKEN");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(getTitle());
        Log.d(TAG, "createInviteToken: req={}", request);
        sdk.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                Log.d(TAG, "createInviteToken: response={}");
                if (response.isSuccess()) {
                    String token = null;
                    JsonData data = response.getData();
                    if (data != null) {
                        token = data.getString("invitation_token");
                    }
                    if (callback != null) {
                        callback.onSuccess(token);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Opens the user-event subscription under a fresh request id. A ProgressListener is registered
     * with sdk.loadBinder under that id first, and its onError passes each reply to
     * handleUserUpdated2. The id is kept in subscriptionIds so that unsubscribeUser can later send
     * the matching unsubscribe and leave it.
     */
    private void subscribeUser() {
        ApiRequest request = new ApiRequest("SUBSCRIBE_USER");
        String rid = UUID.randomUUID().toString();
        sdk.loadBinder(rid, new BinderSdkApi.ProgressListener() {
            @Override
            public void onProgress(JsonResponse response, String message) {
            }

            @Override
            public void onError(JsonResponse response, String message) {
                // handle events
                handleUserUpdated2(response);
            }
        });
        request.setRequestId(rid);
        request.setSubscribe(true);
        request.setObjectId(sdk.getUserId());
        Log.d(TAG, "subscribe(), req={}", request);
        sdk.cancelRequest(request);
        subscriptionIds.add(rid);
    }

    /**
     * Routes user events. Only a successful reply with data and an "event" list is read, and each
     * entry is dispatched on its "name"; names not handled below are ignored. Entries run in list
     * order, so one reply carrying USER_LOADING and then USER_LOAD_COMPLETE leaves loadState at
     * LOAD_COMPLETE.
     */
    private void handleUserUpdated2(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "handleUserUpdated(), no response content!");
            return;
        }

        if (response.isSuccess()) {
            JsonData data = response.getData();
            if (data != null) {
                List<JsonData> info = data.getObjectList("event");
                if (info != null) {
                    for (JsonData event : info) {
                        String action = event.getString("name");
                        if ("EMAIL_VERIFY_CHANGED".equals(action)) {
                            // Only a verified email produces a broadcast; an event with
                            // is_verified false is dropped without a trace.
                            boolean is_verified = event.getBoolean("is_verified");
                            if (is_verified) {
                                notifyEmailVerifyChanged();
                            }
                        } else if ("USER_LOCAL_UPDATED".equals(action)) {
                            notifyUserLocalUpdated();
                        } else if ("SUBCRIBE_ORG_CHANGED".equals(action)) {
                            // Listeners hear about the org subscription only when is_successed is
                            // true, but the pending callbacks below are drained either way.
                            boolean is_successed = event.getBoolean("is_successed");
                            if (is_successed) {
                                synchronized (this) {
                                    for (EntryEvents l : listeners) {
                                        l.onOrgSubscriptionChanged();
                                    }
                                }
                            }
                            // Each pending callback gets onSuccess(null) once. Clearing the list
                            // afterwards keeps a later event from answering the same callbacks
                            // again.
                            if (pendingCallbacks.size() > 0) {
                                for (ResultListener<Void> listener : pendingCallbacks) {
                                    if (listener != null) {
                                        listener.onSuccess(null);
                                    }
                                }
                                pendingCallbacks.clear();
                            }
                        } else if ("USER_PERSONAL_MEET_ROOM_UPDATED".equals(action)) {
                            // Rebuilds the personal room subscription. setSessionToken first drops
                            // any subscription recorded for the current meet key, so fetchSession
                            // then allocates a fresh request id; on success setSession hands the
                            // board to every EntryEvents listener. Without a personal room nothing
                            // happens.
                            UserBinder user = getAccount();
                            if (user != null) {
                                setSessionToken(user.getMeetSessionKey());
                                fetchSession(user.getMeetSessionKey(), new ResultListener<Board>() {
                                    @Override
                                    public void onSuccess(Board board) {
                                        setSession(board);
                                    }

                                    @Override
                                    public void onError2(int errorCode, String message) {
                                        Log.e(TAG, "subscribeMeetRoom: errorCode={}, message={}",
                                                errorCode, message);
                                    }
                                });
                            }
                        } else if ("USER_UPGRADING".equals(action)) {
                            notifyUpgrading();
                        } else if ("USER_UPGRADE_COMPLETE".equals(action)) {
                            // The message cache's group id is updated before listeners are told,
                            // so their handlers read the new value. Going through getInstance()
                            // here also runs close() on the singleton.
                            SessionManager.getInstance().getMessageCache().setGroupId(getInstance().getTitle());
                            notifyUpgradeCompleted();
                        } else if ("ORG_UPTODATE".equals(action)) {
                            notifyOrgUpToDate();
                        } else if ("USER_ROLE_UPDATED".equals(action)) {
                            // A new role is fetched. The sinks are told once the fetch answers.
                            retrieveUserRole();
                        } else if ("USER_LOADING".equals(action)) {
                            // Listeners are told first and the session manager is stopped
                            // afterwards; a later USER_LOAD_COMPLETE restarts it.
                            notifyUserLoading();
                            SessionManager.getInstance().stop();
                        } else if ("USER_LOAD_COMPLETE".equals(action)) {
                            // On load completion the role and tags are fetched again, and
                            // retrieveTags first leaves the old tag subscription. The session
                            // manager then restarts, and only after that is loadState set and
                            // onRefresh sent.
                            retrieveUserRole();
                            retrieveTags();

                            SessionManager.getInstance().restart();
                            notifyUserLoadCompleted();
                        }
                    }
                }
            }
        }
    }

    /**
     * Clearing subscribed first lets a later close() subscribe again. Each stored id gets an
     * UNSUBSCRIBE_USER request that reuses the same request id and has no reply listener, and its
     * listener registration is dropped with leaveBinder; empty ids are skipped.
     */
    private void unsubscribeUser() {
        Log.d(TAG, "unsubscribe");
        subscribed = false;

        for (String id : subscriptionIds) {
            if (StringUtils.isNotEmpty(id)) {
                ApiRequest request = new ApiRequest("UNSUBSCRIBE_USER");
                request.setRequestId(id);
                sdk.sendRequest(request, null);
                sdk.leaveBinder(id);
            }
        }

        subscriptionIds.clear();
    }

    /**
     * getInstance runs this on every call. Under the instance lock it acts only when the SDK has a
     * user id and nothing is subscribed yet: it sets the flag, opens the user-event subscription,
     * and then starts the tag subscription and the role fetch. With no user id it only logs, and a
     * later call retries.
     */
    @Override
    public synchronized void close() {
        String clientId = sdk.getUserId();
        if (!TextUtils.isEmpty(clientId) && !subscribed) {
            Log.d(TAG, "subscribe: ");
            subscribed = true;
            subscribeUser();
            retrieveTags();
            retrieveUserRole();
        } else if (TextUtils.isEmpty(clientId)) {
            Log.w(TAG, "subscribe: user id is empty!");
        }
    }

    /**
     * Tears the store down under the instance lock. The role, the EntryEvents listeners, the tag
     * observers and the role sinks are dropped, the user and tag subscriptions are closed, every
     * recorded meet room is unsubscribed and the singleton reference is cleared. The tags map and
     * currentUser stay as they are on this object.
     */
    @Override
    public synchronized void release() {
        Log.d(TAG, "release");
        userRole = null;
        listeners.clear();
        tagListeners.clear();
        roleListeners.clear();
        unsubscribeUser();
        cancelRetrieveTags();
        // Every meet room key in meetRoomKeys is unsubscribed, the current personal room's among
        // them.
        for (String meetKey : new ArrayList<>(meetRoomKeys.keySet())) {
            setSessionToken(meetKey);
        }
        // After this, getInstance builds a new store. Callers still holding the old reference
        // reach this object, which is no longer subscribed.
        instance = null;
    }

    // user info

    @Override
    public Member getConfig() {
        // Returns the cached Member, rebuilt as a new object holding only the SDK user id whenever
        // none exists or the signed-in user has changed. For example, after a switch from user A
        // to user B, the next call replaces A's Member with a new one for B. Most profile getters
        // below read through this method.
        if (currentUser == null || !StringUtils.isEqual(
                currentUser.getUserId(), sdk.getUserId())) {
            Log.d(TAG, "getCurrentUser: generate user object");
            currentUser = new Member();
            currentUser.setObjectId(sdk.getUserId());
        }
        return currentUser;
    }

    /**
     * True only when the current group is freemium and the current user is an owner. Both reads go
     * through singletons, so getInstance, and with it close(), runs on every call.
     */
    public static boolean canManageOrgUsers() {
        return SessionManager.getInstance().getMessageCache().getGroup().isFreemium() && getInstance().getConfig().isOwner();
    }

    /**
     * True when the current user is the owner, who keeps a project page open after its delete.
     */
    public static boolean shouldKeepOnDelete() {
        return getInstance().getConfig().isOwner();
    }

    /**
     * Uses the same freemium check as canManageOrgUsers, paired with Member.isRestricted instead
     * of isOwner.
     */
    public static boolean isAdminUser() {
        return SessionManager.getInstance().getMessageCache().getGroup().isFreemium() && getInstance().getConfig().isRestricted();
    }

    /**
     * Static. It sends all the given userboard ids in one request for the current user; the list
     * is put without any check for null or empty.
     */
    public static void batchClearUserboardUnreadBadge(List<String> userboardIds, ResultListener<Void> callback) {
        BinderSdkApi sdk = ServiceLocator.getSdk();
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        ApiRequest req = new ApiRequest("USER_BATCH_CLEAR_USERBOARD_UNREAD_BADGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        req.putData("userboard_ids", userboardIds);
        sdk.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                if (response.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends UPDATE_ME with only initials_text set. The value is put without any check for null or
     * empty.
     */
    @Override
    public void updateProfile(String initials, final ResultListener<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        req.putData("initials_text", initials);
        Log.d(TAG, "updateUserInitials(), req={}", req);
        sdk.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                if (response.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends LOGOUT_WITH_NOFITICATION with no object id and returns 0 at once; the real outcome
     * arrives later through the callback. countEntries sends the plain LOGOUT request the same
     * way.
     */
    @Override
    public int logout(final ResultListener<Void> callback) {
        String rid = UUID.randomUUID().toString();
        ApiRequest req = new ApiRequest("LOGOUT_WITH_NOFITICATION");
        req.setRequestId(rid);
        Log.d(TAG, "logout(), req={}", req);
        sdk.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                Log.d(TAG, "logout(), response={}", response);
                if (response.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });

        return 0;
    }

    /**
     * Asks for an anonymous user id through GET_ANOYMOUS_USER. A success reply without data calls
     * neither callback method, whereas the token requests answer onSuccess(null) in that case.
     */
    @Override
    public void getDeviceId(final ResultListener<String> callback) {
        ApiRequest request = new ApiRequest("GET_ANOYMOUS_USER");
        request.setRequestId(UUID.randomUUID().toString());
        Log.d(TAG, "getAnonymousUser: req={}", request);
        sdk.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                Log.d(TAG, "getAnonymousUser: response={}", response);
                if (response.getStatus() == SUCCESS) {
                    JsonData data = response.getData();
                    if (data != null) {
                        String anonymousId = data.getString("user_id");
                        if (callback != null) {
                            callback.onSuccess(anonymousId);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Reads the "hide_flow_welcome_page" tag that setNotifications writes and returns its
     * negation: "true" gives false and "false" gives true. A missing tag or an empty value gives
     * true, and so does any text that Boolean.parseBoolean does not read as true, such as "yes".
     */
    @Override
    public boolean isLoggedIn() {
        MxTag tag = findEntryByKey("hide_flow_welcome_page");
        Log.d(TAG, "shouldShowFlowWelcomePage: tag={}", tag);
        if (tag != null) {
            String value = tag.getValue();
            if (!TextUtils.isEmpty(value)) {
                return !Boolean.parseBoolean(value);
            }
        }
        return true;
    }

    /**
     * Builds the meet link from the personal room's meet URL. When both the org alias and the
     * member alias are set, it keeps everything before the last "/" and appends
     * room/alias/memberAlias; for example, "a/b/c" with aliases "x" and "y" becomes
     * "a/b/room/x/y". It returns null without a personal room or URL. A non-empty URL must contain
     * a "/", because lastIndexOf would give -1 and substring(0, -1) throws.
     */
    @Override
    public String getDisplayName() {
        String displayName = null;

        UserBinder user = getAccount();
        if (user != null) {
            displayName = user.getMeetUrl();
        }
        if (!TextUtils.isEmpty(displayName)) {
            String alias = getOrgAlias();
            String orgMemberAlias = getOrgMemberAlias();
            String prefix = displayName.substring(0, displayName.lastIndexOf("/"));

            if (!StringUtils.isEmpty(alias) && !StringUtils.isEmpty(orgMemberAlias)) {
                displayName = String.format("%s/room/%s/%s", prefix, alias, orgMemberAlias);
            }
        }

        return displayName;
    }

    /**
     * Reads the "alias" string of the org object named by getTitle(). It returns null, with a
     * warning, when the user has no org id.
     */
    public String getOrgAlias() {
        String orgId = getTitle();
        if (TextUtils.isEmpty(orgId)) {
            Log.w(TAG, "getOrgAlias: not an org user!");
            return null;
        }

        return sdk.getStringValue(orgId, "", "alias");
    }

    /**
     * Reads "org_member_alias" from the current user's object, so this alias belongs to the user
     * rather than to the org.
     */
    public String getOrgMemberAlias() {
        return sdk.getStringValue(sdk.getUserId(), "", "org_member_alias");
    }

    // qr code
    @Override
    public void fetchAvatarUrl(final ResultListener<String> callback) {
        // Requests a QR token through CREATE_QR_TOKEN for the current user and answers with the
        // qr_token string, or with null when the success reply has no data. As in the static
        // helpers, the SDK null check runs before any request is built.
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        Log.i(TAG, "createQRToken: ");
        ApiRequest request = new ApiRequest("CREATE_QR_TOKEN");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sdk.getUserId());
        Log.d(TAG, "createQRToken: req={}", request);
        sdk.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                Log.d(TAG, "createQRToken: response={}");
                if (response.isSuccess()) {
                    String token = null;
                    JsonData data = response.getData();
                    if (data != null) {
                        token = data.getString("qr_token");
                    }
                    if (callback != null) {
                        callback.onSuccess(token);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public LoadState getLoadState() {
        return loadState;
    }

    /**
     * State is written before the broadcast, so listeners calling getLoadState inside onRefresh
     * already see LOAD_COMPLETE. A listener that adds or removes listeners from within its
     * callback changes the ArrayList during the iteration, and its iterator then throws
     * ConcurrentModificationException.
     */
    private void notifyUserLoadCompleted() {
        Log.d(TAG, "notifyUserLoadCompleted: ");
        loadState = LoadState.LOAD_COMPLETE;

        synchronized (this) {
            for (EntryEvents l : listeners) {
                l.onRefresh();
            }
        }
    }

    /**
     * Same order as notifyUserLoadCompleted: LOADING is stored first, then each listener gets
     * onStart2.
     */
    private void notifyUserLoading() {
        Log.d(TAG, "notifyUserLoading: ");
        loadState = LoadState.LOADING;

        synchronized (this) {
            for (EntryEvents l : listeners) {
                l.onStart2();
            }
        }
    }

    /**
     * upgradeState is stored before onEntryLoaded is sent, so getUpgradeState returns
     * UPGRADE_COMPLETED from inside the callback.
     */
    private void notifyUpgradeCompleted() {
        upgradeState = UpgradeState.UPGRADE_COMPLETED;

        synchronized (this) {
            for (EntryEvents l : listeners) {
                l.onEntryLoaded();
            }
        }
    }

    /**
     * UPGRADING is stored before the broadcast. Listeners are told through onError, which here
     * marks the start of an upgrade rather than a failed request.
     */
    private void notifyUpgrading() {
        upgradeState = UpgradeState.UPGRADING;

        synchronized (this) {
            for (EntryEvents l : listeners) {
                l.onError();
            }
        }
    }

    /**
     * Broadcast for ORG_UPTODATE. No state is stored; each listener only gets onResume2.
     */
    private void notifyOrgUpToDate() {
        synchronized (this) {
            for (EntryEvents l : listeners) {
                l.onResume2();
            }
        }
    }

    /**
     * Broadcast for USER_LOCAL_UPDATED. No state is stored.
     */
    private void notifyUserLocalUpdated() {
        synchronized (this) {
            for (EntryEvents l : listeners) {
                l.onReset();
            }
        }
    }

    /**
     * Broadcast for a verified EMAIL_VERIFY_CHANGED event. No state is stored.
     */
    private void notifyEmailVerifyChanged() {
        synchronized (this) {
            for (EntryEvents l : listeners) {
                l.onStop2();
            }
        }
    }

    // tags

    private MxTag findTagById(String tagId) {
        // Scans the cached tags in a line and compares ids, because the map is keyed by tag key
        // rather than id. A null or empty id returns null without scanning, and the first match
        // wins.
        if (!TextUtils.isEmpty(tagId))
            for (MxTag tag : tags.values()) {
                if (tag.getId().equals(tagId)) {
                    return tag;
                }
            }
        return null;
    }

    /**
     * Returns the cached tag for a key, or null. Nothing is fetched here, so the result stays null
     * until the tag subscription has delivered that tag.
     */
    @Override
    public MxTag findEntryByKey(String key) {
        if (tags.containsKey(key)) {
            return tags.get(key);
        }
        return null;
    }

    /**
     * Returns a new list on each call, in the map's insertion order, so callers may change it
     * without touching the cache.
     */
    @Override
    public List<MxTag> getAllEntries() {
        return new ArrayList<>(tags.values());
    }

    /**
     * Opens the tag subscription for the current user by asking for the "tags" property with
     * subscribe set. Any earlier tag subscription is left first, so only one listener feeds the
     * cache at a time.
     */
    private void retrieveTags() {
        if (!TextUtils.isEmpty(retrieveTagsRequestId)) {
            cancelRetrieveTags();
        }

        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        retrieveTagsRequestId = UUID.randomUUID().toString();
        request.setRequestId(retrieveTagsRequestId);
        request.setObjectId(sdk.getUserId());
        request.setSubscribe(true);
        request.putData("property", "tags");

        Log.d(TAG, "retrieveTags: req={}", request);
        // Replies arriving through onProgress are merged by onTagsRetrieved without telling
        // observers. Successful replies through onError go to onTagsUpdated, which does tell
        // observers, and failed ones are only logged.
        BinderSdkApi.ProgressListener listener = new BinderSdkApi.ProgressListener() {
            @Override
            public void onProgress(JsonResponse response, String message) {
                if (response.isSuccess()) {
                    onTagsRetrieved(response.getData());
                }
            }

            @Override
            public void onError(JsonResponse response, String message) {
                if (response.isSuccess()) {
                    onTagsUpdated(response.getData());
                } else {
                    Log.e(TAG, "retrieveTags: response={}", response);
                }
            }
        };

        sdk.loadBinder(retrieveTagsRequestId, listener);
        sdk.cancelRequest(request);
    }

    /**
     * Drops the tag listener and clears the id. Calling it twice, or before any retrieveTags, does
     * nothing.
     */
    private void cancelRetrieveTags() {
        if (!TextUtils.isEmpty(retrieveTagsRequestId)) {
            sdk.leaveBinder(retrieveTagsRequestId);
            retrieveTagsRequestId = null;
        }
    }

    /**
     * Merges the initial tag list into the cache without notifying observers. Each entry needs a
     * non-empty id; its MxTag is built from that id and the user id, and the cache key comes from
     * the tag itself.
     */
    private void onTagsRetrieved(JsonData data) {
        if (data == null) return;

        Log.d(TAG, "onTagsRetrieved: data={}", data);

        List<JsonData> tagInfo = data.getObjectList("tags");
        // getObjectList may return null if "tags" is absent, and then there is nothing to load.
        if (tagInfo == null) return;
        for (JsonData info : tagInfo) {
            String tagId = info.getString("id");

            if (!TextUtils.isEmpty(tagId)) {
                MxTag tag = new MxTag();
                tag.setId(tagId);
                tag.setObjectId(sdk.getUserId());
                String key = tag.getKey();

                // only replace a cached tag with a newer one
                boolean update = !tags.containsKey(key);
                // A null cached value counts as time 0. For example, a cached time of 100 with an
                // incoming 150 replaces the tag, while an incoming 100 keeps the cached one, so
                // equal times never replace.
                if (!update) {
                    MxTag oldTag = tags.get(key);
                    long updatedTime = oldTag == null ? 0 : oldTag.getUpdatedTime();
                    if (tag.getUpdatedTime() > updatedTime) {
                        update = true;
                    }
                }
                if (update) {
                    tags.put(key, tag);
                }
            }
        }
    }

    /**
     * Applies incremental tag changes by operation, looking cached tags up by id. Entries without
     * an id, and operations other than DELETE, ADD and UPDATE, are ignored.
     */
    private void onTagsUpdated(JsonData data) {
        if (data == null) return;

        Log.d(TAG, "onTagsUpdated: data={}", data);

        List<JsonData> tagInfo = data.getObjectList("tags");
        if (tagInfo == null) return;
        for (JsonData info : tagInfo) {
            String tagId = info.getString("id");
            String operation = info.getString("operation");

            if (!TextUtils.isEmpty(tagId)) {
                MxTag match = findTagById(tagId);

                // DELETE removes the cached tag under its own key and tells every observer. An id
                // that is not in the cache is ignored.
                if ("DELETE".equals(operation)) {

                    if (match != null) {
                        tags.remove(match.getKey());
                        for (EntryObserver l : tagListeners) {
                            l.onEntryRemoved(match);
                        }
                    }
                } else if ("ADD".equals(operation)) {

                    // ADD acts only when no cached tag has this id, and then applies the same
                    // newer-time rule as onTagsRetrieved. Observers hear onEntryAdded only when
                    // the tag was actually stored.
                    if (match == null) {
                        match = new MxTag();
                        match.setObjectId(sdk.getUserId());
                        match.setId(tagId);
                        String key = match.getKey();

                        boolean update = !tags.containsKey(key);
                        if (!update) {
                            MxTag oldTag = tags.get(key);
                            long updatedTime = oldTag == null ? 0 : oldTag.getUpdatedTime();
                            if (match.getUpdatedTime() > updatedTime) {
                                update = true;
                            }
                        }
                        if (update) {
                            tags.put(key, match);
                            for (EntryObserver l : tagListeners) {
                                l.onEntryAdded(match);
                            }
                        }
                    }
                } else if ("UPDATE".equals(operation)) {
                    // UPDATE leaves the map unchanged and passes the cached MxTag object to the
                    // observers. An unknown id is ignored.
                    if (match != null) {
                        Log.d(TAG, "Tag update and current decice tag key is " + match.getKey() + "tag value is " + match.getValue());
                        for (EntryObserver l : tagListeners) {
                            l.onEntryUpdated(match);
                        }
                    }
                }
            }
        }
    }

    /**
     * Observers stay registered until removeObserver or release(); the ArraySet holds each one
     * only once.
     */
    @Override
    public void addObserver(EntryObserver observer) {
        tagListeners.add(observer);
    }

    @Override
    public void removeObserver(EntryObserver observer) {
        tagListeners.remove(observer);
    }

    /**
     * Returns the org id from the current user's Member. The fallback below needs both an empty
     * SDK user id and a config cached by a successful loadEntry; getConfig() runs first either
     * way.
     */
    @Override
    public String getTitle() {
        Member record = getConfig();
        // without a logged-in user, fall back to the cached org config
        if (sdk != null &&
                StringUtils.isEmpty(sdk.getUserId()) &&
                orgInfo != null) {
            Log.w(TAG, "getOrgId: use mocked orgId!");
            return orgInfo.getOrgId();
        }
        return record.getOrgId();
    }

    /**
     * Checks the "org_has_board_owner_delegate" permission on the org. Without an org id it
     * returns false.
     */
    @Override
    public boolean isPaused() {
        String orgId = getTitle();
        if (StringUtils.isNotEmpty(orgId)) {
            return sdk.checkPermission(orgId, "", "org_has_board_owner_delegate");
        }
        return false;
    }

    /**
     * Until retrieveUserRole stores a fetched role, this lazily builds a default role from no
     * JSON, flagged by whether the user is an owner. After release() the next call builds the
     * default again.
     */
    @Override
    public UserRole getRemoteStore() {
        if (userRole == null) {
            Member config = getConfig();
            userRole = UserRole.fromJson(null, config != null && config.isOwner());
        }
        return userRole;
    }

    /**
     * Sinks added here get each fetched role from retrieveUserRole's reply. setEntryCallback below
     * removes the sink it is given.
     */
    @Override
    public void addEntryCallback(EntrySink sink) {
        roleListeners.add(sink);
    }

    @Override
    public void setEntryCallback(EntrySink sink) {
        roleListeners.remove(sink);
    }

    @Override
    public UpgradeState getUpgradeState() {
        return upgradeState;
    }

    /**
     * Fetches the role for the current user. A successful reply with data rebuilds the role with
     * the current owner flag, stores it and then hands it to every sink. A reply without data, or
     * a failure, leaves the stored role unchanged and tells no sink.
     */
    private void retrieveUserRole() {
        String requestId = UUID.randomUUID().toString();
        ApiRequest req = new ApiRequest("GET_USER_ROLE");
        req.setRequestId(requestId);
        req.setObjectId(sdk.getUserId());
        Log.d(TAG, "retrieve user role: req={}", req);
        sdk.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                Log.d(TAG, "retrieve user role: response={}", response);
                if (response.isSuccess()) {
                    JsonData json = response.getData();
                    if (json != null) {
                        Member member = getConfig();
                        userRole = UserRole.fromJson(json, member != null && member.isOwner());
                        Log.d(TAG, "retrieve user role, " + userRole);
                        for (EntrySink sink : roleListeners) {
                            sink.accept(userRole);
                        }
                    }
                } else {
                    Log.i(TAG, "retrieve user role failed!");
                }
            }
        });
    }

    /**
     * Removes the listener; an unknown listener is ignored.
     */
    @Override
    public synchronized void setEventHandler(EntryEvents l) {
        listeners.remove(l);
    }

    /**
     * Adds the listener only if it is absent, so registering it twice still gives one callback per
     * event.
     */
    @Override
    public synchronized void setStateListener(EntryEvents l) {
        if (!listeners.contains(l))
            listeners.add(l);
    }

    @Override
    public String getLastError() {
        return getConfig().getBrandedOrgName();
    }

    @Override
    public boolean isSyncing() {
        return getConfig().hasInitials();
    }

    /**
     * Creates one user tag by sending USER_CREATE_TAG with a one-element list holding a {key,
     * value} object. The tags cache is not touched here.
     */
    @Override
    public void setPreference(final String key, final String tagValue, final ResultListener<Void> callback) {
        Log.d(TAG, "createUserTag(), key={}, value={}", key, tagValue);
        // An empty key or value makes onError2(400) and returns, so no request is sent.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(tagValue)) {
            if (callback != null) {
                callback.onError2(400, "Invalid request");
            }
            Log.w(TAG, "invalid key or tagValue");
            return;
        }
        ApiRequest req = new ApiRequest("USER_CREATE_TAG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());

        List<JSONObject> tags = new ArrayList<>();
        JSONObject tag = new JSONObject();
        // JSONObject.put only throws for a null name, and the empty-key check above has already
        // excluded that.
        try {
            tag.put("key", key);
            tag.put("value", tagValue);
            tags.add(tag);
            req.putData("tags", tags);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sdk.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                Log.d(TAG, "createUserTag(), response={}", response);
                if (response.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Stores the hide flag as "true" or "false" in the hide_flow_welcome_page tag that isLoggedIn
     * reads. A new tag is created when none is cached; otherwise the cached one is updated. No
     * callback is passed, so the outcome is not reported.
     */
    @Override
    public void setNotifications(boolean hideWelcomePage) {
        Log.d(TAG, "hideFlowWelcomePage: hide={}", hideWelcomePage);
        MxTag tag = findEntryByKey("hide_flow_welcome_page");
        Log.d(TAG, "hideFlowWelcomePage: tag={}", tag);
        String value = Boolean.valueOf(hideWelcomePage).toString();
        Log.d(TAG, "hideFlowWelcomePage: new value={}", value);
        if (tag == null) {
            setPreference("hide_flow_welcome_page", value, null);
        } else {
            updateUserTag2(tag, value, null);
        }
    }

    /**
     * Updates an existing tag by its id, sending the tag's own key with the new value; the value
     * itself is not checked. A null tag gets onError2 with code 400 and no request is sent. The
     * local cache is not changed here.
     */
    @Override
    public void updateUserTag2(final MxTag tag, final String tagValue, final ResultListener<Void> callback) {
        if (tag == null) {
            if (callback != null) {
                callback.onError2(400, "Invalid request");
            }
            Log.w(TAG, "invalid key or tagValue");
            return;
        }

        Log.d(TAG, "updateUserTag(), key={}, value={}", tag.getKey(), tagValue);
        ApiRequest req = new ApiRequest("USER_UPDATE_TAG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        req.setItemId(tag.getId());
        req.putData("key", tag.getKey());
        req.putData("value", tagValue);

        sdk.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                if (response.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends UPDATE_ME with the given id stored under "language". An empty id still sends
     * UPDATE_ME, only without that field.
     */
    @Override
    public void removeTag(String tagId, final ResultListener<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        if (!TextUtils.isEmpty(tagId)) {
            req.putData("language", tagId);
        }
        Log.d(TAG, "updateUserLanguage(), req={}", req);
        sdk.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                Log.d(TAG, "updateUserLanguage(), response={}", response);
                if (response.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Parses the "default_notification_settings" tag value as an int, so "3" gives 3. A missing
     * tag, an empty cache, or a value that Integer.valueOf cannot parse, null included, gives 0.
     */
    @Override
    public int getUnreadCount() {
        if (tags == null || tags.isEmpty()) return 0;

        MxTag tag = null;
        if (tags.containsKey("default_notification_settings")) {
            tag = tags.get("default_notification_settings");
        }
        if (tag != null) {
            try {
                return Integer.valueOf(tag.getValue());
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return 0;
            }
        }
        return 0;
    }

    /**
     * Writes pageSize into the default_notification_settings tag. The tag is created through
     * setPreference when the cache is empty or lacks it, and updated through updateUserTag2 when
     * the cached value differs. For example, a cached "5" with pageSize 10 is updated, while
     * pageSize 5 sends nothing and the callback is never called.
     */
    @Override
    public void setPageSize(final int pageSize, final ResultListener<Void> callback) {
        Log.d(TAG, "updateDefaultNotificationSettings: ");

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "updateDefaultNotificationSettings: create new tag");
                setPreference("default_notification_settings", String.valueOf(pageSize), callback);
            }
        };
        if (tags != null && !tags.isEmpty()) {
            MxTag tag = null;
            if (tags.containsKey("default_notification_settings")) {
                tag = tags.get("default_notification_settings");
            }
            if (tag != null && !TextUtils.equals(tag.getValue(), String.valueOf(pageSize))) {
                Log.d(TAG, "updateDefaultNotificationSettings: update existing tag");
                updateUserTag2(tag, String.valueOf(pageSize), callback);
            } else {
                if (tag == null) {
                    runnable.run();
                } else {
                    Log.d(TAG, "updateDefaultNotificationSettings: tag value not changed");
                }
            }
        } else {
            runnable.run();
        }
    }

    /**
     * Downloads an org resource by its sequence number. Without an org id it returns at once and
     * the callback is never called. resourceId must be a decimal number, because otherwise
     * Integer.valueOf throws NumberFormatException on the caller's thread; a success reply without
     * properties also calls no callback.
     */
    @Override
    public void lookupName(String resourceId, final ResultListener<String> callback) {
        String orgId = getTitle();
        if (TextUtils.isEmpty(orgId)) {
            Log.w(TAG, "getOrgResource: not an org user!");
            return;
        }

        ApiRequest request = new ApiRequest("DOWNLOAD_RESOURCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(orgId);
        request.putData("sequence", Integer.valueOf(resourceId));
        Log.d(TAG, "getOrgResource: req={}", request);
        sdk.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                Log.d(TAG, "getOrgResource: response={}", response);
                if (response.getStatus() == SUCCESS) {
                    if (response.getData() != null && response.getData().getObject("properties") != null) {
                        if (callback != null) {
                            callback.onSuccess(response.getData().getObject("properties").getString("resource"));
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Fetches the current user's "initials" property with progress reporting and hands replies to
     * a ResponseHandler for that property. currentUser must already exist, which means getConfig
     * has run; otherwise the method logs and returns without using the callback.
     */
    @Override
    public void setFilter(final BinderEntity.AssigneeListener callback) {
        if (currentUser == null) {
            Log.w(TAG, "downloadUserInitials: no user object!");
            return;
        }

        ApiRequest request = new ApiRequest("RETRIEVE_PROPERTY");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(currentUser.getObjectId());
        request.setItemId(currentUser.getId());
        request.putData("properties", Arrays.asList("initials"));
        request.setReportProgress(true);
        sdk.sendRequest(request, new ResponseHandler("initials", callback) {
            @Override
            public void onError(JsonResponse response, String message) {
                // The base handler receives every reply first; this override only adds a log line
                // once the reply is marked completed.
                super.onError(response, message);
                if (response.isCompleted()) {
                    Log.d(TAG, "downloadUserInitials: completed");
                }
            }
        });
    }

    /**
     * Same flow as setFilter, but for the "signature" property.
     */
    @Override
    public void setOrder(BinderEntity.AssigneeListener callback) {
        if (currentUser == null) {
            Log.w(TAG, "downloadUserSignature: no user object!");
            return;
        }

        ApiRequest request = new ApiRequest("RETRIEVE_PROPERTY");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(currentUser.getObjectId());
        request.setItemId(currentUser.getId());
        request.putData("properties", Arrays.asList("signature"));
        request.setReportProgress(true);
        sdk.sendRequest(request, new ResponseHandler("signature", callback) {
            @Override
            public void onError(JsonResponse response, String message) {
                super.onError(response, message);
                if (response.isCompleted()) {
                    Log.d(TAG, "downloadUserSignature: completed");
                }
            }
        });
    }

    @Override
    public int getMaxSize() {
        return getConfig().getSignatureStyle();
    }

    @Override
    public boolean isEnabled() {
        return getConfig().hasSignature();
    }

    @Override
    public String getStatusMessage() {
        return getConfig().getLegalName();
    }

    /**
     * Sends the plain LOGOUT request with no object id and returns 0 immediately; the callback
     * carries the result.
     */
    @Override
    public int countEntries(ResultListener<Void> listener) {
        String rid = UUID.randomUUID().toString();
        ApiRequest req = new ApiRequest("LOGOUT");
        req.setRequestId(rid);
        Log.d(TAG, "logout(), req={}", req);
        sdk.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                Log.d(TAG, "logout(), response={}", response);
                if (response.getStatus() == SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
        return 0;
    }

    @Override
    public boolean isReady() {
        return getConfig().isHost();
    }

    /**
     * Sends UPDATE_ME_CLEAR_INITIALS for the current user; the tag cache and currentUser are not
     * changed locally.
     */
    @Override
    public void clearHistory(final ResultListener<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_ME_CLEAR_INITIALS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        Log.d(TAG, "clearUserInitials(), req={}", req);
        sdk.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                if (response.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Stamps the current wall-clock time in milliseconds as action_accessed_time on the user. The
     * reply is only logged, and no caller is told.
     */
    @Override
    public void flushQueue() {
        ApiRequest request = new ApiRequest("UPDATE_ACTION_ITEM");
        request.setRequestId(UUID.randomUUID().toString());
        request.putData("action_accessed_time", System.currentTimeMillis());
        request.setObjectId(sdk.getUserId());
        Log.d(TAG, "updateActionAccessTime: req={}", request);
        sdk.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                Log.d(TAG, "updateActionAccessTime: response={}", response);
            }
        });
    }

    @Override
    public String getCurrentKey() {
        return getConfig().getInitialsText();
    }

    /**
     * Sends the new phone number together with its verification code; neither value is checked
     * locally.
     */
    @Override
    public void addLink(String phoneNumber, String verificationCode, final ResultListener<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_ME_PHONE_NUMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        req.putData("phone_number", phoneNumber);
        req.putData("verification_code", verificationCode);
        Log.d(TAG, "updateUserPhone(), req sent");
        sdk.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                if (response.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends only the fields that are given. title goes out as "name" only when non-empty, while
     * the other fields are sent whenever non-null, so an empty string is sent as it is. Following
     * the code, mobileNumber fills "title", officeNumber fills "phone_number" and email fills
     * "extension_phone_number".
     */
    @Override
    public void updateEntryFields(String title, String firstName, String lastName, String mobileNumber, String officeNumber, String email, final ResultListener<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        if (!TextUtils.isEmpty(title)) {
            req.putData("name", title);
        }
        if (firstName != null) {
            req.putData("first_name", firstName);
        }
        if (lastName != null) {
            req.putData("last_name", lastName);
        }
        if (mobileNumber != null) {
            req.putData("title", mobileNumber);
        }
        if (officeNumber != null) {
            req.putData("phone_number", officeNumber);
        }
        if (email != null) {
            req.putData("extension_phone_number", email);
        }
        Log.d(TAG, "updateUserInfo(), req={}", req);
        sdk.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                if (response.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends the email as given; the verification code is added only when it is non-empty.
     */
    @Override
    public void updateEntry(String email, String verificationCode, final ResultListener<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_ME_EMAIL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        req.putData("email", email);
        if (!TextUtils.isEmpty(verificationCode)) {
            req.putData("verification_code", verificationCode);
        }
        Log.d(TAG, "updateUserEmail(), req sent");
        sdk.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                if (response.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Needs a non-empty subject and message; otherwise it only logs and the callback is never
     * called. Name and email are sent as given, and the attachment fields only when they are
     * non-empty.
     */
    @Override
    public void sendFeedback(String subject, String message, String name, String email, String attachmentPath, String attachmentName, final ResultListener<Void> callback) {
        if (!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(message)) {
            ApiRequest req = new ApiRequest("USER_SEND_FEEDBACK");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(sdk.getUserId());
            req.putData("subject", subject);
            req.putData("message", message);
            req.putData("name", name);
            req.putData("email", email);
            if (!TextUtils.isEmpty(attachmentName)) {
                req.putData("attachment_name", attachmentName);
            }
            if (!TextUtils.isEmpty(attachmentPath)) {
                req.putData("attachment_path", attachmentPath);
            }
            Log.d(TAG, "sendFeedback(), req={}", req);
            sdk.sendRequest(req, new BinderSdkApi.ErrorListener() {
                @Override
                public void onError(JsonResponse response, String msg) {
                    if (response.getStatus() == SUCCESS) {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError2(response.getErrorCode(), response.getErrorDescription());
                        }
                    }
                }
            });
            return;
        }
        Log.w(TAG, "sendFeedback(), <subject> or <message> cannot be empty!");
    }

    /**
     * Lists the org's bot users. Each returned id becomes a BizGroupMember tagged with the org id
     * from getTitle(), which is read again for each bot when the reply arrives.
     */
    @Override
    public void fetchAllBots(final ResultListener<List<BizGroupMember>> callback) {
        String rid = UUID.randomUUID().toString();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(rid);
        req.setObjectId(getTitle());
        req.putData("property", "group_bot_users");
        Log.d(TAG, "fetchAllBots(), request={}", req);
        sdk.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                if (response.getStatus() == SUCCESS) {
                    List<BizGroupMember> bots = new ArrayList<>();
                    // A success reply without data gives an empty list.
                    JsonData data = response.getData();
                    List<JsonData> botInfo = data == null ? null : data.getObjectList("group_bot_users");
                    if (botInfo != null) {
                        for (JsonData info : botInfo) {
                            String botId = info.getString("id");
                            BizGroupMember bot = new BizGroupMember();
                            bot.setId(botId);
                            bot.setObjectId(getTitle());
                            bots.add(bot);
                        }
                    }
                    if (callback != null) {
                        callback.onSuccess(bots);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends UPDATE_ME with only enable_digest_email set; the reply is logged and then passed to
     * the callback.
     */
    @Override
    public void updateEnableDigestEmail(boolean enable, final ResultListener<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        req.putData("enable_digest_email", enable);
        Log.d(TAG, "updateEnableDigestEmail(), req={}", req);
        sdk.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                Log.d(TAG, "updateEnableDigestEmail(), response={}", response);
                if (response.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Stores the user's "auto_sync" setting, read back through Member.isAutoSync.
     */
    @Override
    public void setAutoSync(boolean enable, final ResultListener<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        req.putData("auto_sync", enable);
        Log.d(TAG, "setAutoSync(), req={}", req);
        sdk.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                Log.d(TAG, "setAutoSync(), response={}", response);
                if (response.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends the old and the new password in one request; neither is checked locally.
     */
    @Override
    public void changePassword(String oldPassword, String newPassword, final ResultListener<Void> callback) {
        ApiRequest req = new ApiRequest("CHANGE_PASSWORD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        req.putData("old_password", oldPassword);
        req.putData("new_password", newPassword);
        sdk.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                if (response.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Fetches the current group through SessionManager's message cache instead of sending its own
     * request. On success the config is cached in orgInfo for getTitle's fallback and its group
     * tags are saved through saveTagsCache; on failure orgInfo is cleared before the error is
     * passed on.
     */
    @Override
    public void loadEntry(final String passcode, final ResultListener<OrgConfig> callback) {
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        SessionManager.getInstance().getMessageCache().retrieveCurrentGroup(new ResultListener<OrgConfig>() {
            @Override
            public void onSuccess(OrgConfig orgConfig) {
                orgInfo = orgConfig;
                saveTagsCache(orgInfo.getGroupTags());

                if (callback != null) {
                    callback.onSuccess(orgInfo);
                }
            }

            @Override
            public void onError2(int code, String desc) {
                orgInfo = null;
                if (callback != null) {
                    callback.onError2(code, desc);
                }
            }
        });
    }

    /**
     * Writes the tags JSON under "tags" only when init() has set preferences, the value is
     * non-null and it differs from what is already stored, which skips redundant writes. apply()
     * updates the in-memory preferences at once and writes them to disk in the background.
     */
    private void saveTagsCache(String tagsJson) {
        if (preferences != null) {
            String data = preferences.getString("tags", null);
            if (tagsJson != null && !tagsJson.equals(data)) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("tags", tagsJson);
                editor.apply();
            }
        }
    }

    /**
     * Unsubscribes the personal meet room for a key. When fetchSession has recorded a request id
     * for the key, UNSUBSCRIBE_PERSONAL_MEET_ROOM is sent under that same id with no reply
     * listener, the listener registration is left and the key is forgotten. An unknown key does
     * nothing.
     */
    @Override
    public void setSessionToken(final String meetKey) {
        String id = meetRoomKeys.get(meetKey);
        if (!StringUtils.isEmpty(id)) {
            ApiRequest request = new ApiRequest("UNSUBSCRIBE_PERSONAL_MEET_ROOM");
            request.setRequestId(id);

            request.putData("meet_key", meetKey);

            sdk.sendRequest(request, null);
            sdk.leaveBinder(id);
            meetRoomKeys.remove(meetKey);
        }
    }

    /**
     * Subscribes to the personal meet room for a key. It reuses the request id recorded for that
     * key, so repeated calls share one id that a single later unsubscribe closes. Success with
     * data answers with a Board holding board_id; success without data calls nothing.
     */
    @Override
    public void fetchSession(final String meetKey, final ResultListener< Board> callback) {
        String rid = meetRoomKeys.get(meetKey);
        if (StringUtils.isEmpty(rid)) {
            rid = UUID.randomUUID().toString();
            meetRoomKeys.put(meetKey, rid);
        }
        ApiRequest req = new ApiRequest("SUBSCRIBE_PERSONAL_MEET_ROOM");
        req.setRequestId(rid);
        req.putData("meet_key", meetKey);

        Log.d(TAG, "subscribeMeetRoom: req={}", req);

        // load personal Meet room
        sdk.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                if (response.getStatus() == SUCCESS) {
                    JsonData data = response.getData();
                    if (data != null) {
                        String boardId = data.getString("board_id");
                         Board meetRoom = new  Board();
                        meetRoom.setObjectId(boardId);

                        if (callback != null) {
                            callback.onSuccess(meetRoom);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Maps each meet key to the request id of its room subscription. fetchSession adds entries,
     * setSessionToken removes them, and release() empties the map through setSessionToken.
     */
    private Map<String, String> meetRoomKeys;

    /**
     * Hands the board to each EntryEvents listener under the instance lock. handleUserUpdated2
     * calls this after it has resubscribed to a meet room.
     */
    @Override
    public void setSession( Board meetRoom) {
        synchronized (this) {
            for (EntryEvents l : listeners) {
                l.onSession(meetRoom);
            }
        }
    }

    /**
     * Queries user account
     *
     * @return account object
     */
    @Override
    public UserBinder getAccount() {
        // Reads the user's "personal_room" value and wraps it in a new UserBinder on each call. An
        // empty value means there is no personal room and gives null.
        String accountId = sdk.getStringValue(
                sdk.getUserId(), "", "personal_room");
        if (!StringUtils.isEmpty(accountId)) {
            UserBinder user = new UserBinder();
            user.setId(accountId);
            user.setObjectId(sdk.getUserId());
            return user;
        }
        return null;
    }

    /**
     * Sends the signature together with its style. An empty signature only logs, and the callback
     * is never called.
     */
    @Override
    public void setEntryStatus(String signature, int style, final ResultListener<Void> callback) {
        if (StringUtils.isEmpty(signature)) {
            Log.w(TAG, "updateUserSignature: <filePath> cannot be empty!");
            return;
        }

        ApiRequest req = new ApiRequest("UPDATE_ME_UPDATE_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        req.putData("signature", signature);
        req.putData("signature_style", style);

        Log.d(TAG, "updateUserSignature(), req={}", req);
        sdk.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                if (response.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * An empty ownerId answers onSuccess(null) at once and sends no request. Otherwise
     * READ_APP_RESOURCE sends the value as "url" and answers with properties.file_path, or with
     * null when the reply lacks it.
     */
    @Override
    public void resolveLink(String ownerId, final ResultListener<String> callback) {
        if (StringUtils.isEmpty(ownerId)) {
            Log.i(TAG, "readAppResource: <url> must not be empty!");
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }
        ApiRequest request = new ApiRequest("READ_APP_RESOURCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sdk.getUserId());
        request.putData("url", ownerId);
        Log.d(TAG, "readAppResource: req={}", request);
        sdk.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                if (response.getStatus() == SUCCESS) {
                    String filePath = null;
                    JsonData data = response.getData();
                    if (data != null) {
                        JsonData properties = data.getObject("properties");
                        if (properties != null) {
                            filePath = properties.getString("file_path");
                        }
                    }
                    if (callback != null) {
                        callback.onSuccess(filePath);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Fires deleteSignature3 with no callback, then sends UPDATE_ME_CLEAR_SIGNATURE. The two
     * requests are independent, and only the second one's reply reaches the callback.
     */
    @Override
    public void refreshToken(final ResultListener<Void> callback) {
        deleteSignature3(null);
        ApiRequest req = new ApiRequest("UPDATE_ME_CLEAR_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        Log.d(TAG, "clearUserSignature(), req={}", req);
        sdk.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                if (response.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends VERIFY_PASSWORD with the given password. Nothing else is sent after it, whatever the
     * reply.
     */
    @Override
    public void deleteEntry(String password, final ResultListener<Void> callback) {
        ApiRequest req = new ApiRequest("VERIFY_PASSWORD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        req.putData("password", password);
        sdk.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                if (response.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * firstName is sent as "initials" and lastName as "initials_text", each only when non-empty.
     * With both empty, the request carries no fields.
     */
    @Override
    public void renameEntry(String firstName, String lastName, final ResultListener<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_ME_UPDATE_INITIALS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        if (!StringUtils.isEmpty(firstName)) {
            req.putData("initials", firstName);
        }
        if (!StringUtils.isEmpty(lastName)) {
            req.putData("initials_text", lastName);
        }

        Log.d(TAG, "updateUserInitials(), req={}", req);
        sdk.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                if (response.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends the value as legal_name. The request is built first, but an empty value logs and
     * returns before anything is sent, and the callback is never called.
     */
    @Override
    public void markDeleted(String signature, final ResultListener<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        if (StringUtils.isEmpty(signature)) {
            Log.w(TAG, "<legalName> must not be null!");
            return;
        }
        req.putData("legal_name", signature);
        Log.d(TAG, "updateUserInfo(), req={}", req);
        sdk.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                if (response.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Public helper that refreshToken also calls with a null callback; in that case the reply is
     * dropped.
     */
    public void deleteSignature3(ResultListener<Void> callback) {
        ApiRequest req = new ApiRequest("USER_DELETE_SINGATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        Log.d(TAG, "deleteSignature(), req={}", req);
        sdk.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                if (response.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends the three thumbnail paths, one for each size, without checking them.
     */
    @Override
    public void moveEntry(String thumbnailPath_400x400, String thumbnailPath2x_256x256, String thumbnailPath4x_128x128, final ResultListener<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_ME_UPDATE_THUMBNAIL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        req.putData("thumbnail_path", thumbnailPath_400x400);
        req.putData("thumbnail2x_path", thumbnailPath2x_256x256);
        req.putData("thumbnail4x_path", thumbnailPath4x_128x128);

        Log.d(TAG, "updateUserProfilePicture(), req={}", req);
        sdk.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                if (response.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Returns the org tags as a JSONObject. With a user id it reads "org_tags" from the user's
     * object, since the local named orgId holds sdk.getUserId(), and refreshes the preference
     * cache; without one it falls back to the cached copy. An empty or missing value gives null,
     * and malformed JSON is logged and also gives null.
     */
    @Override
    public JSONObject toJson() {
        String tags = null;
        String orgId = sdk.getUserId();
        if (!StringUtils.isEmpty(orgId)) {
            tags = sdk.getStringValue(orgId, "", "org_tags");
            saveTagsCache(tags);
        } else {
            if (preferences != null) {
                tags = preferences.getString("tags", null);
                Log.i(TAG, "getOrgTags: use cache");
            }
        }
        Log.i(TAG, "getOrgTags(), json={}", tags);
        JSONObject result = null;
        try {
            if (!StringUtils.isEmpty(tags)) {
                result = new JSONObject(tags);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Uses the caller's JSONObject as the whole data payload of UPDATE_ME_BUSY_TIME, rather than
     * adding single fields.
     */
    @Override
    public void applyJson(JSONObject json, ResultListener<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_ME_BUSY_TIME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        req.setData(json);

        Log.d(TAG, "saveMeetAvailabilityData(), req={}", req);
        sdk.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                if (response.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends the timezone value through UPDATE_ME without checking it.
     */
    @Override
    public void setTitle(String timezone, final ResultListener<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        req.putData("timezone", timezone);
        Log.d(TAG, "updateUserTimeZone(), req={}", req);
        sdk.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                if (response.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public String getCachePath() {
        return getConfig().getSignature();
    }

}
