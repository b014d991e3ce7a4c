/*
 * Acts as the ApiClient for one Board. Each call becomes an ApiRequest with a fresh random request
 * id and, in most cases, the board's object id. The request goes through the BinderSdkApi client,
 * and the answer reaches a ResultListener as onSuccess or onError2(code, message). Long-lived
 * feeds (the board itself, members, teams, tags, transactions, waiting users, workflows and
 * requesting users) register a SubscriptionListener under a stored request id, then call
 * client.subscribe with that same id; the first answer fills a local map, and later answers are
 * ADD, UPDATE or DELETE diffs applied to the map and passed to listeners installed through the
 * setters. Listeners must be set before updates arrive, because every dispatch skips a null
 * listener and that diff is then lost. Most feeds remove their previous subscription before
 * starting again, and disconnect removes all of them and clears the board state.
 */
package app.meet3;

import android.text.TextUtils;

import app.sdk.BinderSdkApi;
import app.sdk.BinderSdkApi.ResponseListener;
import app.sdk.BinderSdkApi.SubscriptionListener;
import api.json.ApiRequest;
import api.json.JsonResponse;
import api.json.JsonResponse.ResponseStatus;
import api.json.JsonData;
import app.model.BinderItem;
import app.model.BinderEntity;
import app.model.BinderTransaction;
import app.model.GroupMembership;
import app.model.Board;
import app.model.Bot;
import app.model.SignDocument;
import app.model.Feed;
import app.model.Folder;
import app.model.BizGroupMember;
import app.model.Page;
import app.model.Resource;
import app.model.SessionRoster;
import app.model.KeyValueEntry;
import app.model.SignatureRequest;
import app.model.SimpleEntity;
import app.model.Task;
import app.model.UserBinder;
import app.model.Workflow;
import app.sync.PagedChangeListener;
import app.util6.CollectionUtils;
import todo.TodoFactory;
import com.belrazo.util.Log;
import app.meetings.model.MessageBusEvent;
import query.BinderQuery;
import options.ViewerSettings;
import session.BinderDetails;
import session.RosterStatus;
import session.ServiceLocator;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import model.GroupToken;

/**
 * Interface method names do not describe the request each body sends, so read the request type
 * inside the method. For example, syncAll sends DELETE_BOARD, clearCache sends ACD_SR_ADD_BOT and
 * markRead sends BOARD_SET_OWNER.
 */
public class BinderActionsFactory implements ApiClient {

	/**
	 * Obtained once per instance from ServiceLocator when the object is built. Every request,
	 * subscription and local store lookup below goes through this one client.
	 */
	private BinderSdkApi client = ServiceLocator.getApiClient();
	/**
	 * Board this instance acts on. Its object id is read each time a request is built, so
	 * subscribeBinderById changing it redirects every later request. It is not null after
	 * construction, because the constructor replaces null with a fresh Board.
	 */
	private Board mBinder;
	/**
	 * Last board state seen on the board subscription. Null or NONE means no earlier state, and
	 * onSubscribeResponse2 relies on that to tell the first BOARD_STATE_UPTODATE from a later one.
	 * disconnect resets it to null.
	 */
	private BinderDetails mState;
	/**
	 * Receives board events and online or offline changes; set through addListener or
	 * setEventListener and cleared by disconnect. Every use checks for null, so events that arrive
	 * while it is unset are read and dropped.
	 */
	private ApiClient.EventListener2 mListener;
	/**
	 * Called once per workflow ADD, UPDATE or DELETE entry from the workflows subscription that
	 * reconnect starts; set through setStatusListener and not cleared by disconnect.
	 */
	private ApiClient.StatusListener mOnBinderWorkflowListener;
	/**
	 * Request id of the board subscription. While it is non-empty, subscribeBinder reuses it
	 * instead of registering a second subscription listener; unsubscribeBinder clears it.
	 */
	private String mBinderSubscribeRequestId;
	/**
	 * Static, so one counter is shared by every instance. It goes up on each subscribeBinder call
	 * that reaches client.subscribe, including repeat calls that reuse the same id, and down on
	 * each unsubscribeBinder that had an id. Its value is only logged.
	 */
	private static int mSubscribeCount;
	//
	// store members status;
	//
	private Map<String, GroupMembership> mMembersMap;
	/**
	 * Request id of the members subscription started by listArchived; unsubscribeMembers removes
	 * that subscription and clears the id.
	 */
	private String mBinderMembersRequestId;
	/**
	 * Receives transaction diffs from handleTransactionsUpdate. ADD goes to onListsChanged, UPDATE
	 * to onListsAdded and DELETE to onListsRemoved.
	 */
	private ApiClient.ListsCallback mTransactionsListener;
	/**
	 * Receives waiting-user diffs. ADD goes to onQueryStart, UPDATE to onQueryResult and DELETE to
	 * onQueryError. disconnect clears it.
	 */
	private ApiClient.QueryListener mWaitingRoomListener;
	/**
	 * Receives team diffs from handleTeamsUpdate2. ADD goes to onBatchStart, UPDATE to
	 * onBatchFailed and DELETE to onBatchWarning.
	 */
	private ApiClient.BatchObserver mTeamsListener;
	/**
	 * Request id of the teams subscription opened by listDrafts.
	 */
	private String mSubscribeTeamsRequestId;
	/**
	 * Teams keyed by id. handleTeamsResponse2 clears and refills it, whether the response comes
	 * from the subscription or from the one-off listAll read, and later diffs patch it.
	 */
	private Map<String, GroupMembership> mTeamsMap;
	/**
	 * Tag diff listener, set as the second argument of addListener. setEventListener passes null
	 * here, which also removes any tag listener installed earlier.
	 */
	private ApiClient.LoadListener mTagsListener;
	/**
	 * Request id of the tags subscription opened by listSubscriptions.
	 */
	private String mTagsRequestId;
	/**
	 * Tags keyed by id. handleTagsResponse fills it without clearing and handleTagsUpdate patches
	 * it, so entries from an earlier tags subscription stay in it.
	 */
	private Map<String, KeyValueEntry> tags = new HashMap<>();
	/**
	 * Transactions keyed by id. handleTransactionsResponse adds to it without clearing, so a new
	 * subscription or a retrieveTransactions2 read keeps entries from earlier responses.
	 */
	private Map<String, BinderTransaction> mTransactionsMap;
	/**
	 * Request id of the transactions subscription opened by fetchLists.
	 */
	private String mTransactionsRequestId;
	/**
	 * Waiting users keyed by id. The first response only adds ids it does not hold yet and never
	 * clears, so users of a board watched earlier stay in it.
	 */
	private Map<String, SessionRoster> mWaitingUsersMap;
	/**
	 * Request id of the waiting-room subscription. listLists and queryLists share it, so starting
	 * either one ends the other.
	 */
	private String mWaitingUsersRequestId;
	/**
	 * Request id of the workflows subscription opened by reconnect.
	 */
	private String mWorkflowRequestId;
	/**
	 * Callbacks that want requesting-user diffs. ArraySet.add returns false for a callback already
	 * present, and observeItems uses that to skip a second initial load for the same callback. The
	 * set is cleared when the subscription is removed.
	 */
	private final androidx.collection.ArraySet<PagedChangeListener<GroupMembership>> requestingUsersCallbacks = new androidx.collection.ArraySet<>();
	/**
	 * Request id of the requesting-users subscription. When it is non-empty, observeItems treats
	 * the subscription as active and only adds callbacks.
	 */
	private String requestingUsersRequestId;

	/**
	 * Starts with an empty Board. Requests carry whatever object id that Board holds until
	 * subscribeBinderById sets one.
	 */
	public BinderActionsFactory() {
		this(new Board());
	}

	/**
	 * A null board is replaced by a new Board, so later mBinder.getObjectId() calls need no null
	 * handling. All four member, team, waiting-user and transaction maps start empty.
	 */
	public BinderActionsFactory(Board binder) {
		mBinder = binder;
		if (binder == null) {
			mBinder = new Board();
		}
		mMembersMap = new HashMap<>();
		mTeamsMap = new HashMap<>();
		mWaitingUsersMap = new HashMap<>();
		mTransactionsMap = new HashMap<>();
	}

	@Override
	public void removeFile(BinderItem file, String description, ResultListener<Void> listener) {
		// A null file only logs and returns; the listener is never called in that case.
		if (file == null) {
			Log.w("BinderInteractor", "declineSignatureFile: < file> cannot be null!");
			return;
		}
		// DECLINE_SIGNATURE_ELEMENTS names the file as item id inside this board, and a non-empty
		// description is sent as the message data item.
		ApiRequest req = new ApiRequest("DECLINE_SIGNATURE_ELEMENTS");
		req.setRequestId(UUID.randomUUID().toString());
		req.setItemId(file.getId());
		req.setObjectId(mBinder.getObjectId());
		if (!StringUtils.isEmpty(description)) {
			req.addDataItem("message", description);
		}
		Log.i("BinderInteractor", "declineSignatureFile: req={}", req);
		this.client.sendRequest(req, new ResponseListener() {
			@Override
			public void onResponse(JsonResponse resp, String reqId) {
				if (resp.getStatus() == ResponseStatus.SUCCESS) {
					if (listener != null) {
						listener.onSuccess(null);
					}
                    // After the listener hears success, a MessageBusEvent is posted on the default
                    // EventBus. It carries the board id, the code 510 and the file's creation
                    // time. Subscribers of that bus get it even when no listener was passed.
                    org.greenrobot.eventbus.EventBus.getDefault().post(MessageBusEvent.obtainWithObject(mBinder.getObjectId(), 510, file.getCreatedTime()));
				} else {
					if (listener != null) {
						listener.onError2(resp.getErrorCode(), resp.getMessage());
					}
				}
			}
		});
	}

	@Override
	public void mergeLists(List<SessionRoster> lists, RosterStatus s, ResultListener<Void> listener) {
		List<String> userRequests = new ArrayList<>(lists.size());
		for(SessionRoster r: lists) {
			userRequests.add(r.getId());
		}
		ApiRequest req = new ApiRequest("UPDATE_WAITING_USER");
		req.setRequestId(UUID.randomUUID().toString());
		req.setObjectId(mBinder.getObjectId());
		req.addDataItem("waiting_user_status", s.getValue());
		req.addDataItem("waiting_users", userRequests);

		Log.d("BinderInteractor", "setWaitingRoomUserStatus: req={}", req);
		// notifyResult turns the answer into onSuccess(null) or onError2 with the server's code
		// and message.
		client.sendRequest(req, (resp, reqId) -> notifyResult(listener, resp, reqId));
	}

	/**
	 * Shared response adapter. Status SUCCESS gives onSuccess(null), and any other status forwards
	 * the response's error code and message. A null listener makes it a no-op.
	 */
	private static void notifyResult(ResultListener listener, JsonResponse resp, String reqId) {
		if (resp.getStatus() == ResponseStatus.SUCCESS) {
			if (listener != null) {
				listener.onSuccess(null);
			}
		} else {
			if (listener != null) {
				listener.onError2(resp.getErrorCode(), resp.getMessage());
			}
		}
	}

	/**
	 * Returns a list that appendViewTokens fills from the RETRIEVE_LIST view_tokens answer. The
	 * list is filled in the callback, not here, so whether it holds entries on return depends on
	 * when sendRequest delivers the response; a failed response leaves it empty.
	 */
	public List<GroupToken> retrieveViewTokens() {
		List<GroupToken> viewTokens = new ArrayList<>();
		ApiRequest req = new ApiRequest("RETRIEVE_LIST");
		req.setRequestId(UUID.randomUUID().toString());
		req.setObjectId(mBinder.getObjectId());
		req.addDataItem("property", "view_tokens");
		Log.d("BinderInteractor", "retrieveViewTokens(), req={}", req);
		client.sendRequest(req, (resp, reqId) -> appendViewTokens(viewTokens, resp, reqId));
		return viewTokens;
	}

	/**
	 * Adds one GroupToken per view_tokens element, each tied to the board id. A failed response
	 * adds nothing and reports no error to anyone.
	 */
	private void appendViewTokens(final List<GroupToken> list, JsonResponse resp, String reqId) {
		Log.d("BinderInteractor", "retrieveViewTokens(), resp={}", resp);
		if (resp.isSuccess()) {
			list.addAll(parseViewTokens(resp, mBinder.getObjectId()));
		}
	}

	@Override
	public void lookupValue(String kav, ResultListener<String> listener) {
		ApiRequest req = new ApiRequest("RENEW_WORKSPACE_ID");
		req.setRequestId(UUID.randomUUID().toString());
		req.setObjectId(mBinder.getObjectId());

		if (!TextUtils.isEmpty(kav)) {
			req.addDataItem("url", kav);
		}
		Log.d("BinderInteractor", "renewWorkspaceId, req={}", req);
		client.sendRequest(req, (resp, reqId) -> onWorkspaceIdRenewed(listener, resp, reqId));
	}

	/**
	 * On success the listener gets the workspace_id field, or null when the response carries no
	 * content, so it can receive null even when the call succeeded.
	 */
	private static void onWorkspaceIdRenewed(ResultListener listener, JsonResponse resp, String reqId) {
		Log.d("BinderInteractor", "renewWorkspaceId, resp={}", resp);
		if (listener == null) {
			return;
		}
		if (resp.isSuccess()) {
			JsonData data = resp.getContent();
			String url = (data != null) ? data.getString("workspace_id") : null;
			listener.onSuccess(url);
		} else {
			listener.onError2(resp.getErrorCode(), resp.getMessage());
		}
	}

	@Override
	public void syncTags(List<String> ids, boolean emailOff, boolean smsOff, boolean inviteDirectly, ResultListener<Void> listener) {
		ApiRequest req = new ApiRequest("BOARD_INVITE");
		req.setRequestId(UUID.randomUUID().toString());
		req.setObjectId(mBinder.getObjectId());
		// When the client already reports the board as joined, the invite is marked silent; the
		// same check appears in every BOARD_INVITE builder in this class.
		if (client.isJoined(mBinder.getObjectId())) {
			req.setSilent(true);
		}
		req.addDataItem("access_type", 200);
		req.addDataItem("user_ids", ids);
		req.addArg("email_off", emailOff);
		req.addArg("sms_off", smsOff);
		req.addArg("invite_directly", inviteDirectly);
		Log.d("BinderInteractor", "inviteMembers(), req={}", req);
		this.client.sendRequest(req, (resp, reqId) -> onMembersInvited(listener, resp, reqId));
	}

	/**
	 * A null listener is checked once at the top, so neither outcome is reported to anyone.
	 */
	private static void onMembersInvited(ResultListener listener, JsonResponse resp, String reqId) {
		Log.d("BinderInteractor", "inviteMembers(), resp={}", resp);
		if (listener == null) {
			return;
		}
		if (resp.isSuccess()) {
			listener.onSuccess(null);
		} else {
			listener.onError2(resp.getErrorCode(), resp.getMessage());
		}
	}

	@Override
	public void createItem(List<String> emails, List<String> ids, List<String> uuids, List<String> teams, List<Map<String, Object>> xuuids, int accessType, String personalMessage, boolean emailOff, boolean inviteDirectly, boolean isMeet, ResultListener<Void> listener) {
		Log.i("BinderInteractor", "sendInvite()");
		ApiRequest req = new ApiRequest("BOARD_INVITE");
		req.setRequestId(UUID.randomUUID().toString());
		req.setObjectId(mBinder.getObjectId());
		if (client.isJoined(mBinder.getObjectId())) {
			req.setSilent(true);
		}

		req.addDataItem("access_type", accessType);
		if (emails != null && !emails.isEmpty()) {
			req.addDataItem("emails", emails);
		}
		if (ids != null && !ids.isEmpty()) {
			req.addDataItem("user_ids", ids);
		}
		if (uuids != null && !uuids.isEmpty()) {
			req.addDataItem("unique_ids", uuids);
		}
		if (teams != null && !teams.isEmpty()) {
			req.addDataItem("team_ids", teams);
		}
		if (!StringUtils.isEmpty(personalMessage)) {
			req.addDataItem("message", personalMessage);
		}
		if (xuuids != null && !xuuids.isEmpty()) {
			req.addDataItem("cross_org_unique_ids", xuuids);
		}

		req.addArg("email_off", emailOff);
		req.addArg("invite_directly", inviteDirectly);
		req.addArg("is_meet", isMeet);
		Log.i("BinderInteractor", "sendInvite(), request={}", req);
		// Reports SUCCESS as onSuccess(null) and any other status through onError2, as
		// notifyResult does.
		client.sendRequest(req, new ResponseListener() {
			@Override
			public void onResponse(JsonResponse resp, String reqId) {
				if (resp.getStatus() == ResponseStatus.SUCCESS) {
					if (listener != null) {
						listener.onSuccess(null);
					}
				} else {
					if (listener != null) {
						listener.onError2(resp.getErrorCode(), resp.getMessage());
					}
				}
			}
		});
	}

    @Override
    public void login(String name, String description, final ResultListener<Workflow> listener) {
        Log.d("BinderInteractor", "createWorkflow: name={}, description={}", name, description);
        ApiRequest req = new ApiRequest("CREATE_WORKFLOW");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mBinder.getObjectId());
        if (!TextUtils.isEmpty(name)) {
            req.addDataItem("name", name);
        }
        if (!TextUtils.isEmpty(description)) {
            req.addDataItem("description", description);
        }
        req.addDataItem("process_in_parallel", Boolean.TRUE);
        req.addArg("supress_feed", Boolean.TRUE);
        Log.d("BinderInteractor", "createWorkflow, req={}", req);
        client.sendRequest(req, (resp, reqId) -> onWorkflowCreated(listener, resp, reqId));
    }

	@Override
	public void updateTag(String oldLevel, String newLevel, ResultListener<Void> listener) {
		ApiRequest req = new ApiRequest("TRANSFER_ACTIONS");
		req.setRequestId(UUID.randomUUID().toString());
		req.setObjectId(mBinder.getObjectId());
		req.addDataItem("from_user", oldLevel);
		req.addDataItem("to_user", newLevel);
		Log.d("BinderInteractor", "reassignActions(), req={}", req);
		client.sendRequest(req, (resp, reqId) -> onActionsReassigned(listener, resp, reqId));
	}

    @Override
    public void rename(String newName, ResultListener<Void> listener) {
        ApiRequest req = new ApiRequest("UPDATE_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mBinder.getObjectId());
        if (newName == null) {
            newName = "";
        }
        req.addDataItem("name", newName);
        Log.i("BinderInteractor", "renameBinder(), req={}", req);
        client.sendRequest(req, new ResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError2(resp.getErrorCode(), resp.getMessage());
                    }
                }
            }
        });
    }

	/**
	 * The log line says req but prints the response. A null listener returns before the status is
	 * looked at.
	 */
	private static void onActionsReassigned(ResultListener listener, JsonResponse resp, String reqId) {
		Log.d("BinderInteractor", "reassignActions(), req={}", resp);
		if (listener == null) {
			return;
		}
		if (resp.isSuccess()) {
			listener.onSuccess(null);
		} else {
			listener.onError2(resp.getErrorCode(), resp.getMessage());
		}
	}

    /**
     * Starts the board subscription or sends it again. A local board never contacts the server and
     * reports onOnlineChanged(true) at once. The subscription listener is registered only when no
     * request id exists yet. A repeat call therefore sends SUBSCRIBE_BOARD again under the same
     * id, and the result listener captured by the first call keeps receiving the answers; the one
     * passed later is not used.
     */
    private void subscribeBinder(String domain, String accessToken, final ResultListener<BinderDetails> listener) {
        if (mBinder == null) {
            Log.w("BinderInteractor", "subscribe: <mBinder> cannot be null!");
            return;
        }
        // Local boards end here, so mState stays unchanged and no request id or counter update
        // happens.
        if (mBinder.isLocal()) {
            if (mListener != null) {
                mListener.onOnlineChanged(true);
            }
            return;
        }
        if (TextUtils.isEmpty(mBinderSubscribeRequestId)) {
            mBinderSubscribeRequestId = UUID.randomUUID().toString();
            // Both the first answer and later updates go to onSubscribeResponse2, so state changes
            // and event dispatch follow the same rules for both.
            client.addSubscription(mBinderSubscribeRequestId, new BinderSdkApi.SubscriptionListener() {
                @Override
                public void onSubscribed(JsonResponse resp, String reqId) {
                    onSubscribeResponse2(resp, listener);
                }

                @Override
                public void onUpdated(JsonResponse resp, String reqId) {
                    onSubscribeResponse2(resp, listener);
                }
            });
        }
        ApiRequest req = new ApiRequest("SUBSCRIBE_BOARD");
        req.setObjectId(mBinder.getObjectId());
        req.setRequestId(mBinderSubscribeRequestId);
        req.setSubscribe(true);
        // The access token, when given, is a data item, while the domain is an arg; both are
        // optional.
        if (!TextUtils.isEmpty(accessToken)) {
            req.addDataItem("access_token", accessToken);
        }
        if (!TextUtils.isEmpty(domain)) {
            req.addArg("domain", domain);
        }
        Log.i("BinderInteractor", "subscribe(), req={}", req);
        // client.subscribe is used instead of sendRequest. The answers arrive through the listener
        // registered above, matched by the shared request id.
        client.subscribe(req);
        mSubscribeCount++;
        Log.i("BinderInteractor", "subscribe(), mSubscribeCount={}", mSubscribeCount);
    }

	/**
	 * Sends UNSUBSCRIBE_BOARD under the same request id, with no response listener. It then drops
	 * the local listener and the id, so a later subscribeBinder registers a fresh listener. It
	 * does nothing when no board subscription exists.
	 */
	private void unsubscribeBinder() {
		if (!StringUtils.isEmpty(mBinderSubscribeRequestId)) {
			ApiRequest req = new ApiRequest("UNSUBSCRIBE_BOARD");
			req.setObjectId(mBinder.getObjectId());
			req.setRequestId(mBinderSubscribeRequestId);
			client.sendRequest(req, null);

			Log.i("BinderInteractor", "cleanup(), mBinderSubscribeRequestId={}", mBinderSubscribeRequestId);
			client.removeSubscription(mBinderSubscribeRequestId);
			mBinderSubscribeRequestId = null;
			mSubscribeCount--;
			Log.i("BinderInteractor", "unsubscribe(), mSubscribeCount={}", mSubscribeCount);
		}
	}

	/**
	 * Removes only the local listener; unlike the board, no request is sent to the server.
	 * Clearing the callback set and the id means the next observeItems opens a new subscription.
	 */
	private void unsubscribeRequestingUsers() {
		if (!TextUtils.isEmpty(requestingUsersRequestId)) {
			client.removeSubscription(requestingUsersRequestId);
			requestingUsersRequestId = null;
			requestingUsersCallbacks.clear();
			Log.d("BinderInteractor", "unsubscribeRequestingUsers, unsubscribed");
		}
	}

	/**
	 * reset interactor
	 */
	@Override
	public void disconnect() {
		// The board subscription goes first, then each list subscription. Each helper does nothing
		// when its id is empty, so calling disconnect twice is harmless.
		unsubscribeBinder();
		unsubscribeRequestingUsers();
		unsubscribeMembers();
		unsubscribeTeams();
		unsubscribeTags();
		unsubscribeWaitingUsers();
		unsubscribeTransactions();
		unsubscribeWorkflows();
		// Clearing mState makes the next BOARD_STATE_UPTODATE count as the first one. The tags,
		// teams, transactions and workflow listeners are kept and serve a later subscription.
		mState = null;
		mListener = null;
		mWaitingRoomListener = null;
	}

	/**
	 * Removes the members listener locally only. mMembersMap keeps its entries until the next
	 * members response clears it.
	 */
	private void unsubscribeMembers() {
		if (!StringUtils.isEmpty(mBinderMembersRequestId)) {
			client.removeSubscription(mBinderMembersRequestId);
			mBinderMembersRequestId = null;
		}
	}

	/**
	 * Removes the transactions listener locally; mTransactionsMap is left as it is.
	 */
	private void unsubscribeTransactions() {
		if (!StringUtils.isEmpty(mTransactionsRequestId)) {
			client.removeSubscription(mTransactionsRequestId);
			mTransactionsRequestId = null;
		}
	}

	/**
	 * Removes the tags listener locally; the tags map is left as it is.
	 */
	private void unsubscribeTags() {
		if (!StringUtils.isEmpty(mTagsRequestId)) {
			client.removeSubscription(mTagsRequestId);
			mTagsRequestId = null;
		}
	}

	/**
	 * Removes the teams listener locally; mTeamsMap is left as it is.
	 */
	private void unsubscribeTeams() {
		if (!StringUtils.isEmpty(mSubscribeTeamsRequestId)) {
			client.removeSubscription(mSubscribeTeamsRequestId);
			mSubscribeTeamsRequestId = null;
		}
	}

	/**
	 * Removes the workflows listener locally; mOnBinderWorkflowListener itself is kept.
	 */
	private void unsubscribeWorkflows() {
        Log.d("BinderInteractor", "unsubscribeWorkflowListener: ");
		if (!TextUtils.isEmpty(mWorkflowRequestId)) {
			client.removeSubscription(mWorkflowRequestId);
			mWorkflowRequestId = null;
		}
	}

    /**
     * Builds the same BOARD_INVITE as createItem, but sends is_out_of_office_backup_user as a data
     * item and no is_meet arg. sendInvitesDirectly2 calls it once per recipient, with one
     * singleton list and the other kinds null.
     */
    private void sendInvite2(List<String> emails, List<String> ids, List<String> uuids, List<String> teams, List<Map<String, Object>> xuuids, int accessType, String message, boolean emailOff, boolean inviteDirectly, boolean outOfOfficeBackup, final ResultListener<Void> listener) {
        Log.i("BinderInteractor", "sendInvite()");
        ApiRequest req = new ApiRequest("BOARD_INVITE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mBinder.getObjectId());
        if (client.isJoined(mBinder.getObjectId())) {
            req.setSilent(true);
        }
        req.addDataItem("access_type", accessType);
        if (emails != null && !emails.isEmpty()) {
            req.addDataItem("emails", emails);
        }
        if (ids != null && !ids.isEmpty()) {
            req.addDataItem("user_ids", ids);
        }
        if (uuids != null && !uuids.isEmpty()) {
            req.addDataItem("unique_ids", uuids);
        }
        if (teams != null && !teams.isEmpty()) {
            req.addDataItem("team_ids", teams);
        }
        if (!StringUtils.isEmpty(message)) {
            req.addDataItem("message", message);
        }
        if (xuuids != null && !xuuids.isEmpty()) {
            req.addDataItem("cross_org_unique_ids", xuuids);
        }
        req.addDataItem("is_out_of_office_backup_user", outOfOfficeBackup);
        req.addArg("email_off", emailOff);
        req.addArg("invite_directly", inviteDirectly);
        Log.i("BinderInteractor", "sendInvite(), request={}", req);
        client.sendRequest(req, new ResponseListener() {
            @Override
            public void onResponse(JsonResponse res, String reqId) {
                if (res.getStatus() == ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError2(res.getErrorCode(), res.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Handles both the first answer and every later answer of the board subscription. Any status
     * other than ERROR reads the state field, updates mState and then dispatches events. ERROR
     * updates the state only from content and routes the error code.
     */
    private void onSubscribeResponse2(JsonResponse response, final ResultListener<BinderDetails> listener) {
        ResponseStatus code = response.getStatus();
        Log.i("BinderInteractor", "onSubscribeResponse(), code={}", code);

        JsonData data = response.getContent();
        // This branch covers every status except ERROR, not only SUCCESS.
        if (code != ResponseStatus.ERROR) {
            if (data != null) {
                String content = data.getString("state");
                // READY sets the state and reports onOnlineChanged(false) to the event listener;
                // the result listener is not called for it.
                if ("BOARD_STATE_READY".equals(content)) {
                    mState = BinderDetails.READY;
                    if (mListener != null) {
                        mListener.onOnlineChanged(false);
                    }
                } else if ("BOARD_STATE_UPTODATE".equals(content)) {
                    Log.i("BinderInteractor", "onSubscribeResponse: mState={}", this.mState);
                    if (mListener != null) {
                        if (mState != null && mState != BinderDetails.NONE) {
                            mListener.onDisconnected();
                        } else {
                            mListener.onOnlineChanged(true);
                        }
                    }
                    // The result listener hears success on each UPTODATE or MEET_UPTODATE answer.
                    // It can therefore be called more than once for one subscription.
                    mState = BinderDetails.UPTODATE;
                    if (listener != null) {
                        listener.onSuccess(mState);
                    }
                } else if ("MEET_STATE_UPTODATE".equals(content)) {
                    mState = BinderDetails.MEET_UPTODATE;
                    if (listener != null) {
                        listener.onSuccess(mState);
                    }
                }

                // Events are dispatched for any non-ERROR answer that has content, whatever its
                // state field says, including no state at all.
                handleEvents3(response);
            }
        } else {

            // With content, only READY changes the state here; without content the state becomes
            // NONE, so the next UPTODATE reports onOnlineChanged(true).
            if (data != null) {
                String content = data.getString("state");
                if ("BOARD_STATE_READY".equals(content)) {
                    mState = BinderDetails.READY;
                    if (mListener != null) {
                        mListener.onOnlineChanged(false);
                    }
                }
            } else {
                mState = BinderDetails.NONE;
            }
            // error
            int errCode = response.getErrorCode();
            // Error routing to the event listener: 1001 goes to onWarning, 1002 and 3000 to
            // onErrorCode, and 403, 404 and 406 to onFailure. Other codes reach only the result
            // listener.
            if (errCode == 1001) {
                if (mListener != null) {
                    mListener.onWarning(response.getErrorCode(), response.getMessage());
                }
            } else if (errCode == 1002 || errCode == 3000) {
                if (mListener != null) {
                    mListener.onErrorCode(response.getErrorCode(), response.getMessage());
                }
            } else {
                if ((errCode == 406 || errCode == 404 || errCode == 403) && mListener != null) {
                    mListener.onFailure(errCode, response.getMessage());
                }
            }
            // notify error
            if (listener != null) {
                // The result listener hears every ERROR answer, after the event listener has been
                // called.
                listener.onError2(response.getErrorCode(), response.getMessage());
            }
        }
    }

    /**
     * Walks the event list of a board answer and maps each event name to exactly one
     * event-listener callback. Unknown names are ignored. Every branch checks mListener, so
     * without a listener the events are read and dropped and nothing is cached.
     */
    private void handleEvents3(JsonResponse response) {
        if (response == null) {
            Log.w("BinderInteractor", "handleEvents(), no response content!");
            return;
        }
        JsonData data = response.getContent();
        if (data != null && data.has("event")) {
            List<JsonData> events = data.getList("event");
            if (events != null) {
                for (JsonData l : events) {
                    String name = l.getString("name");
                    // Thumbnail updates go to onLogin, while name and board updates share
                    // onConnected, so a listener cannot tell those two apart.
                    if ("BOARD_THUMBNAIL_UPDATED".equals(name)) {
                        if (mListener != null) {
                            mListener.onLogin();
                        }
                    } else if ("BOARD_NAME_UPDATED".equals(name) || "BOARD_UPDATED".equals(name)) {
                        if (mListener != null) {
                            mListener.onConnected();
                        }
                    } else if ("BOARD_USER_IS_TYPING".equals(name)) {
                        if (mListener != null) {
                            // The user id and timestamp are read inside the listener check, so no
                            // member is cached for typing events that arrive while no listener is
                            // set.
                            String userId = l.getString("boarduser_id");
                            long timestamp = l.getLong("timestamp");
                            // members not known yet are created and cached on the fly
                            GroupMembership user = mMembersMap.get(userId);
                            if (user == null) {
                                user = new GroupMembership();
                                user.setId(userId);
                                user.setObjectId(mBinder.getObjectId());
                                mMembersMap.put(userId, user);
                            }
                            // The typing timestamp is passed as read with getLong, so a missing
                            // field gives whatever JsonData returns for it.
                            mListener.onProgress(user, timestamp);
                        }
                    } else if ("BOARD_DELETED".equals(name)) {
                        // Board deletion is reported through onReset; no local map or subscription
                        // is cleared here.
                        if (mListener != null) {
                            mListener.onReset();
                        }
                    } else if ("BOARD_USER_ENTER_BOARD".equals(name)) {
                        if (mListener != null) {
                            String userId = l.getString("boarduser_id");
                            GroupMembership user = mMembersMap.get(userId);
                            if (user == null) {
                                user = new GroupMembership();
                                user.setId(userId);
                                user.setObjectId(mBinder.getObjectId());
                                mMembersMap.put(userId, user);
                            }
                            // An entering member is wrapped in an ItemRecord together with the
                            // event's timestamp, then passed on through onItemChanged.
                            ApiClient.ItemRecord record = new ApiClient.ItemRecord();
                            record.item = user;
                            record.timestamp = l.getLong("timestamp");
                            mListener.onItemChanged(record);
                        }
                    } else if ("BOARD_ROUTING_STATUS_UPDATED".equals(name)) {
                        if (mListener != null) {
                            mListener.onSyncFinished();
                        }
                    } else if ("MEET_RSVP_STATUS_UPDATED".equals(name)) {
                        if (mListener != null) {
                            mListener.onSyncStarted();
                        }
                    } else if ("BOARD_SIGNATURE_CONTENT_UPDATED".equals(name)) {
                        if (mListener != null) {
                            // onStatus receives 1 for signature content, 2 for transaction
                            // content, 3 for workflow step content and 4 for to-do content
                            // updates. Listeners must use the same numbering.
                            mListener.onStatus(1);
                        }
                    } else if ("BOARD_TRANSACTION_CONTENT_UPDATED".equals(name)) {
                        if (mListener != null) {
                            mListener.onStatus(2);
                        }
                    } else if ("BOARD_WORKFLOW_STEP_CONTENT_UPDATED".equals(name)) {
                        if (mListener != null) {
                            mListener.onStatus(3);
                        }
                    } else if ("BOARD_TODO_CONTENT_UPDATED".equals(name)) {
                        if (mListener != null) {
                            mListener.onStatus(4);
                        }
                    } else if ("BOARD_SESSION_UPDATED".equals(name)) {
                        if (mListener != null) {
                            mListener.onLogout();
                        }
                    }
                }
            }
        }
    }

	/**
	 * Builds bare GroupMembership objects, holding only the board id and user id, from the users
	 * array. Missing content or a missing array gives Collections.emptyList(), which is immutable,
	 * so callers must copy before adding.
	 */
	private static Collection<GroupMembership> parseUsers(final JsonResponse resp, String binderId) {
		JsonData data = resp.getContent();
		if (data == null) {
			return Collections.emptyList();
		}
		List<JsonData> list = data.getList("users");
		if (list == null) {
			return Collections.emptyList();
		}
		final Collection<GroupMembership> members = new ArrayList<>(list.size());
		for (JsonData l : list) {
			String id = l.getString("id");
			GroupMembership user = new GroupMembership(binderId, id);
			members.add(user);
		}
		return members;
	}

	/**
	 * Same shape as parseUsers for the tags array. Each tag gets only its id and the board id;
	 * nothing is stored in the tags map.
	 */
	private static Collection<KeyValueEntry> parseTags(final JsonResponse resp, String binderId) {
		JsonData data = resp.getContent();
		if (data == null) {
			return Collections.emptyList();
		}
		List<JsonData> list = data.getList("tags");
		if (list == null) {
			return Collections.emptyList();
		}
		final Collection<KeyValueEntry> tags = new ArrayList<>(list.size());
		for (JsonData l : list) {
			KeyValueEntry tag = new KeyValueEntry();
			tag.setId(l.getString("id"));
			tag.setObjectId(binderId);
			tags.add(tag);
		}
		return tags;
	}

    /**
     * Same shape as parseUsers, reading the requesting_users array; used both by one-off reads and
     * by the requesting-users subscription.
     */
    private static Collection<GroupMembership> parseRequestingUsers(final JsonResponse resp, String binderId) {
        JsonData data = resp.getContent();
        if (data == null) {
            return Collections.emptyList();
        }
        List<JsonData> list = data.getList("requesting_users");
        if (list == null) {
            return Collections.emptyList();
        }
        final Collection<GroupMembership> requestingUsers = new ArrayList<>(list.size());
        for (JsonData l : list) {
            String id = l.getString("id");
            GroupMembership user = new GroupMembership(binderId, id);
            requestingUsers.add(user);
        }
        return requestingUsers;
    }

	/**
	 * Same shape as parseUsers for the view_tokens array, producing GroupToken objects tied to the
	 * board id.
	 */
	private static Collection<GroupToken> parseViewTokens(final JsonResponse resp, String binderId) {
		JsonData data = resp.getContent();
		if (data == null) {
			return Collections.emptyList();
		}
		List<JsonData> list = data.getList("view_tokens");
		if (list == null) {
			return Collections.emptyList();
		}
		final Collection<GroupToken> viewTokens = new ArrayList<>(list.size());
		for (JsonData l : list) {
			String id = l.getString("id");
			GroupToken viewToken = new GroupToken(binderId, id);
			viewTokens.add(viewToken);
		}
		return viewTokens;
	}

    /**
     * Applies one members diff. ADD reuses a cached member or creates one, UPDATE reports only
     * members already cached, and DELETE removes and reports cached ones. Unknown ids in UPDATE or
     * DELETE are skipped silently. Each kind is reported as one batch after the loop.
     */
    private void handleMembersUpdate2(JsonResponse response, boolean excludeOwnerLevel) {
        if (response == null) {
            Log.w("BinderInteractor", "handleMembersUpdate(), no response");
            return;
        }

        Log.d("BinderInteractor", "handleMembersUpdate(), response = {}", response);
        // Non-success answers are ignored. On success the content must be non-null, since getList
        // is called on it without a check.
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            List<GroupMembership> modified = new ArrayList<>();
            List<GroupMembership> added = new ArrayList<>();
            List<GroupMembership> removed = new ArrayList<>();

            JsonData data = response.getContent();
            List<JsonData> items = data.getList("users");
            if (items != null) {
                for (JsonData l : items) {
                    String id = l.getString("id");
                    String op = l.getString("operation");
                    if ("ADD".equals(op)) {
                        // An ADD for an id already cached reports the cached object again as added
                        // instead of creating a second one.
                        GroupMembership user  = mMembersMap.get(id);
                        if (user == null) {
                            user = new GroupMembership();
                            user.setId(id);
                            user.setObjectId(mBinder.getObjectId());
                            // filter board owners
                            if (!excludeOwnerLevel || user.getAccessType() != 100) {
                                mMembersMap.put(id, user);
                            }
                        }
                        // filter board owners
                        if (!excludeOwnerLevel || user.getAccessType() != 100) {
                            added.add(user);
                        }
                    } else if ("UPDATE".equals(op)) {
                        GroupMembership user = mMembersMap.get(id);
                        if (user != null) {
                            // filter board owners
                            if (!excludeOwnerLevel || user.getAccessType() != 100) {
                                modified.add(user);
                            }
                        }
                    } else if ("DELETE".equals(op)) {
                        // remove returns null for ids never cached, so deleting an unknown member
                        // reports nothing.
                        GroupMembership user = mMembersMap.remove(id);
                        if (user != null) {
                            removed.add(user);
                        }
                    }
                }
            }

            // Added members go through onItemsUpdated and modified ones through onItemsLoaded, and
            // listeners depend on this exact mapping. The batches go out in the order added,
            // modified, removed.
            if (mListener != null) {
                if (!added.isEmpty()) {
                    mListener.onItemsUpdated(added);
                }
                if (!modified.isEmpty()) {
                    mListener.onItemsLoaded(modified);
                }
                if (!removed.isEmpty()) {
                    mListener.onItemsRemoved(removed);
                }
            }
        }
    }

	/**
	 * Applies one tags diff to the shared tags map, following the same ADD, UPDATE and DELETE
	 * rules as handleMembersUpdate2, with no access-type filter.
	 */
	private void handleTagsUpdate(JsonResponse resp) {

		if (resp == null) {
			Log.w("BinderInteractor", "handleTagsUpdate: no response content!");
			return;
		}
		// Failed answers, missing content or a missing tags array all end without any callback.
		if (resp.isSuccess()) {
			JsonData data = resp.getContent();
			if (data != null) {
				List<JsonData> list = data.getList("tags");
				if (list != null) {
					List<KeyValueEntry> updated = new ArrayList<>();
					List<KeyValueEntry> added = new ArrayList<>();
					List<KeyValueEntry> removed = new ArrayList<>();

					for (JsonData l: list) {
						String id = l.getString("id");
						String operation = l.getString("operation");

						if ("ADD".equals(operation)) {
							KeyValueEntry item = tags.get(id);
							if (item == null) {
								item = new KeyValueEntry();
								item.setId(id);
								item.setObjectId(mBinder.getObjectId());
								tags.put(id, item);
							}
							added.add(item);
						} else if ("UPDATE".equals(operation)) {
							KeyValueEntry item = tags.get(id);
							if (item != null) {
								updated.add(item);
							}
						} else if ("DELETE".equals(operation)) {
							KeyValueEntry item = tags.remove(id);
							if (item != null) {
								removed.add(item);
							}
						}
					}
					// Added tags go to onLoaded, updated ones to onSaved and removed ones to
					// onDeleted. Nothing is dispatched when addListener was given a null load
					// listener.
					if (mTagsListener != null) {
						if (!added.isEmpty()) {
							mTagsListener.onLoaded(added);
						}
						if (!updated.isEmpty()) {
							mTagsListener.onSaved(updated);
						}
						if (!removed.isEmpty()) {
							mTagsListener.onDeleted(removed);
						}
					}
				}
			}
		}
	}

    /**
     * Handles the first members answer, either from the subscription or from a one-off listItems
     * read. The cache is cleared and rebuilt from the users array, then the listener gets a copy
     * of the values, so later map changes do not alter the list it holds. With excludeOwnerLevel,
     * members whose getAccessType() is 100 stay out of the cache.
     */
    private void handleMembersResponse2(JsonResponse resp, final ResultListener<List<GroupMembership>> listener, boolean excludeOwnerLevel) {
        if (resp == null) {
            Log.w("BinderInteractor", "handleMembersResponse(), no response");
            return;
        }
        if (resp.getStatus() == ResponseStatus.SUCCESS) {
            JsonData data = resp.getContent();
            List<JsonData> items = data.getList("users");
            // Clearing before parsing drops members missing from this answer. A null users array
            // leaves the cache empty and reports an empty list.
            mMembersMap.clear();
            if (items != null) {
                for (JsonData l: items) {
                    String userId = l.getString("id");
                    // After the clear, this lookup only finds ids repeated within the same answer,
                    // and a repeated id keeps its first entry.
                    GroupMembership user = mMembersMap.get(userId);
                    if (user == null) {
                        user = new GroupMembership();
                        user.setId(userId);
                        user.setObjectId(mBinder.getObjectId());

                        if (excludeOwnerLevel && user.getAccessType() == 100) {
                            continue;
                        }
                        mMembersMap.put(userId, user);
                    }
                }
            }
            if (listener != null) {
                // The order follows HashMap iteration, not the order of the response.
                List<GroupMembership> members = new ArrayList<GroupMembership>(mMembersMap.values());
                listener.onSuccess(members);
            }
        } else {
            if (listener != null) {
                listener.onError2(resp.getErrorCode(), resp.getMessage());
            }
        }
    }

	/**
	 * Adds every tag in the answer to the shared tags map without clearing it, then reports all
	 * map entries, including ones from earlier answers. On success with missing content or a
	 * missing tags array, the listener is never called.
	 */
	private void handleTagsResponse(JsonResponse resp, final ResultListener<List<KeyValueEntry>> listener) {
		if (resp == null) {
			Log.w("BinderInteractor", "handleTagsResponse: no response content!");
			return;
		}
		if (resp.isSuccess()) {
			JsonData data = resp.getContent();
			if (data != null) {
				List<JsonData> list = data.getList("tags");
				if (list != null) {
					for (JsonData l: list) {
						KeyValueEntry tag = new KeyValueEntry();
						String id =l.getString("id");
						tag.setId(id);
						tag.setObjectId(mBinder.getObjectId());
						tags.put(id, tag);
					}
					if (listener != null) {
						List<KeyValueEntry> items = new ArrayList<>(tags.values());
						listener.onSuccess(items);
					}
				}
			}
		} else {
			if (listener != null) {
				listener.onError2(resp.getErrorCode(), resp.getMessage());
			}
		}
	}

    /**
     * Applies one teams diff, following the same ADD, UPDATE and DELETE rules as the members diff
     * but without any access-type filter; the content must be non-null on success.
     */
    private void handleTeamsUpdate2(JsonResponse response) {
        if (response == null) {
            Log.w("BinderInteractor", "handleTeamsUpdate(), no response");
            return;
        }
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            List<GroupMembership> updated = new ArrayList<>();
            List<GroupMembership> added = new ArrayList<>();
            List<GroupMembership> removed = new ArrayList<>();

            JsonData data = response.getContent();
            List<JsonData> items = data.getList("teams");
            if (items != null) {
                for (JsonData l: items) {
                    String userId = l.getString("id");
                    String op = l.getString("operation");
                    if ("ADD".equals(op)) {
                        GroupMembership user = mTeamsMap.get(userId);
                        if (user == null) {
                            user = new GroupMembership(mBinder.getObjectId(), userId);
                            mTeamsMap.put(userId, user);
                        }
                        added.add(user);
                    } else if ("UPDATE".equals(op)) {
                        GroupMembership user = mTeamsMap.get(userId);
                        if (user != null) {
                            updated.add(user);
                        }
                    } else if ("DELETE".equals(op)) {
                        GroupMembership user = mTeamsMap.remove(userId);
                        if (user != null) {
                            removed.add(user);
                        }
                    }
                }
            }

            if (mTeamsListener != null) {
                if (!added.isEmpty()) {
                    mTeamsListener.onBatchStart(added);
                }
                if (!updated.isEmpty()) {
                    mTeamsListener.onBatchFailed(updated);
                }
                if (!removed.isEmpty()) {
                    mTeamsListener.onBatchWarning(removed);
                }
            }
        }
    }

    /**
     * Clears mTeamsMap and rebuilds it from the teams array, then hands the listener a copy of the
     * values. A null array yields an empty list, and a failed answer goes to onError2.
     */
    private void handleTeamsResponse2(JsonResponse resp, final ResultListener<List<GroupMembership>> listener) {
        if (resp == null) {
            Log.w("BinderInteractor", "handleTeamsResponse(), no response");
            return;
        }
        if (resp.getStatus() == ResponseStatus.SUCCESS) {
            JsonData data = resp.getContent();
            List<JsonData> items = data.getList("teams");
            mTeamsMap.clear();
            if (items != null) {
                for (JsonData l : items) {
                    String userId = l.getString("id");
                    GroupMembership user = mTeamsMap.get(userId);
                    if (user == null) {
                        user = new GroupMembership(mBinder.getObjectId(), userId);
                        mTeamsMap.put(userId, user);
                    }
                }
            }
            if (listener != null) {
                List<GroupMembership> list = new ArrayList<GroupMembership>(mTeamsMap.values());
                listener.onSuccess(list);
            }
        } else {
            if (listener != null) {
                listener.onError2(resp.getErrorCode(), resp.getMessage());
            }
        }
    }

    /**
     * Applies one transactions diff. ADD builds new entries with BinderTransaction.create and
     * caches them, while UPDATE and DELETE only act on cached ids.
     */
    private void handleTransactionsUpdate(JsonResponse resp) {
        if (resp == null) {
            Log.w("BinderInteractor", "handleTransUpdates(), no response");
            return;
        }
        if (resp.getStatus() == ResponseStatus.SUCCESS) {
            List<BinderTransaction> updated = new ArrayList<>();
            List<BinderTransaction> added = new ArrayList<>();
            List<BinderTransaction> removed = new ArrayList<>();

            JsonData data = resp.getContent();
            List<JsonData> items = data.getList("transactions");
            if (items != null) {
                for (JsonData l: items) {
                    String id = l.getString("id");
                    String op = l.getString("operation");
                    if ("ADD".equals(op)) {
                        BinderTransaction tran = mTransactionsMap.get(id);
                        if (tran == null) {
                            tran = BinderTransaction.create(mBinder.getObjectId(), id);
                            mTransactionsMap.put(id, tran);
                        }
                        added.add(tran);
                    } else if ("UPDATE".equals(op)) {
                        BinderTransaction tran = mTransactionsMap.get(id);
                        if (tran != null) {
                            updated.add(tran);
                        }
                    } else if ("DELETE".equals(op)) {
                        BinderTransaction tran = mTransactionsMap.remove(id);
                        if (tran != null) {
                            removed.add(tran);
                        }
                    }
                }
            }
            if (mTransactionsListener != null) {
                if (!added.isEmpty()) {
                    mTransactionsListener.onListsChanged(added);
                }
                if (!updated.isEmpty()) {
                    mTransactionsListener.onListsAdded(updated);
                }
                if (!removed.isEmpty()) {
                    mTransactionsListener.onListsRemoved(removed);
                }
            }
        }
    }

    /**
     * Adds every transaction in the answer to mTransactionsMap without clearing, then reports all
     * cached entries, including ones from earlier answers.
     */
    private void handleTransactionsResponse(JsonResponse resp, final ResultListener<List<BinderTransaction>> listener) {
        if (resp == null) {
            Log.w("BinderInteractor", "handleTransResponse(), no response");
            return;
        }
        if (resp.getStatus() == ResponseStatus.SUCCESS) {
            JsonData data = resp.getContent();
            List<JsonData> items = data.getList("transactions");
            if (items != null) {
                for (JsonData l: items) {
                    String tranId = l.getString("id");
                    BinderTransaction tran = BinderTransaction.create(mBinder.getObjectId(), tranId);
                    // put replaces a cached transaction with the same id by a new object, so
                    // callers holding the earlier object do not see it updated.
                    mTransactionsMap.put(tranId, tran);
                }
            }
            if (listener != null) {
                List<BinderTransaction> list = new ArrayList<>(mTransactionsMap.values());
                listener.onSuccess(list);
            }
        } else {
            // response error
            if (listener != null) {
                listener.onError2(resp.getErrorCode(), resp.getMessage());
            }
        }
    }

    /**
     * Applies one waiting-users diff under the given board id, following the same ADD, UPDATE and
     * DELETE rules as the other diffs.
     */
    private void handleWaitingUsersUpdate2(String boardId, JsonResponse response) {
        if (response == null) {
            Log.w("BinderInteractor", "handleWaitingUsersUpdate(), no response");
            return;
        }
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            List<SessionRoster> updated = new ArrayList<>();
            List<SessionRoster> added = new ArrayList<>();
            List<SessionRoster> removed = new ArrayList<>();

            JsonData data = response.getContent();
            List<JsonData> items = data.getList("waiting_users");
            if (items != null) {
                for (JsonData l: items) {
                    String id = l.getString("id");
                    String op = l.getString("operation");
                    if ("ADD".equals(op)) {
                        SessionRoster user = mWaitingUsersMap.get(id);
                        if (user == null) {
                            // New entries are built with the client and the caller's board id, so
                            // queryLists can track a waiting room of a board other than mBinder.
                            user = new SessionRoster(client, boardId, id);
                            mWaitingUsersMap.put(id, user);
                        }
                        added.add(user);
                    } else if ("UPDATE".equals(op)) {
                        SessionRoster user = mWaitingUsersMap.get(id);
                        if (user != null) {
                            updated.add(user);
                        }
                    } else if ("DELETE".equals(op)) {
                        SessionRoster user = mWaitingUsersMap.remove(id);
                        if (user != null) {
                            removed.add(user);
                        }
                    }
                }
            }
            if (mWaitingRoomListener != null) {
                if (!added.isEmpty()) {
                    mWaitingRoomListener.onQueryStart(added);
                }
                if (!updated.isEmpty()) {
                    mWaitingRoomListener.onQueryResult(updated);
                }
                if (!removed.isEmpty()) {
                    mWaitingRoomListener.onQueryError(removed);
                }
            }
        }
    }

	/**
	 * Only signals that some workflow was added, updated or deleted. The ids are read but neither
	 * passed on nor cached, and nothing happens when no status listener is set.
	 */
	private void handleWorkflowsUpdate(JsonResponse response) {
		if (response.getStatus() == ResponseStatus.SUCCESS) {
			JsonData data = response.getContent();
			if (data != null) {
				List<JsonData> items = data.getList("workflows");
				if (items != null) {
					for (JsonData l: items) {
						String id = l.getString("id");
						String op = l.getString("operation");
						// A Java switch on a null String throws NullPointerException, so an entry
						// without an operation field ends the loop with that exception; unknown
						// operations are ignored.
						switch(op) {
							case "ADD":
								if (mOnBinderWorkflowListener != null) {
									mOnBinderWorkflowListener.onWorkflowCreated();
								}
								break;
							case "UPDATE":
								if (mOnBinderWorkflowListener != null) {
									mOnBinderWorkflowListener.onWorkflowUpdated();
								}
								break;
							case "DELETE":
								if (mOnBinderWorkflowListener != null) {
									mOnBinderWorkflowListener.onWorkflowDeleted();
								}
								break;
						}
					}
				}
			}
		}
	}

    /**
     * Turns a success that lacks a view_token_item_id into onError2(404, "object not found"), so
     * callers never receive a token without an id.
     */
    private void onViewTokenCreated(ResultListener listener, JsonResponse resp, String reqId) {
        Log.d("BinderInteractor", "createViewToken(), resp={}", resp);
        if (listener == null) {
            return;
        }
        if (resp.isSuccess()) {
            JsonData data = resp.getContent();
            String tokenId = (data != null) ? data.getString("view_token_item_id") : null;
            if (!TextUtils.isEmpty(tokenId)) {
                listener.onSuccess(new GroupToken(mBinder.getObjectId(), tokenId));
                return;
            }
            listener.onError2(404, "object not found");
        } else {
            listener.onError2(resp.getErrorCode(), resp.getMessage());
        }
    }

    /**
     * The created workflow is not parsed from the answer. The listener gets the board's current
     * getWorkflow() result.
     */
    private void onWorkflowCreated(ResultListener listener, JsonResponse resp, String reqId) {
        Log.d("BinderInteractor", "createWorkflow, resp={}", resp);
        if (listener == null) {
            return;
        }
        if (resp.isSuccess()) {
            listener.onSuccess(mBinder.getWorkflow());
        } else {
            listener.onError2(resp.getErrorCode(), resp.getMessage());
        }
    }

	@Override
	public List<GroupMembership> retrieveMembers() {
		List<GroupMembership> users = new ArrayList<>();
		ApiRequest req = new ApiRequest("RETRIEVE_LIST");
		req.setRequestId(UUID.randomUUID().toString());
		req.setObjectId(mBinder.getObjectId());
		req.addDataItem("property", "users");
		Log.i("BinderInteractor", "retrieveMembers(), req={}", req);
		client.sendRequest(req, (resp, reqId) -> addUsers(users, resp, reqId));
		return users;
	}

	@Override
	public void loadItems(Feed feed, final ResultListener<List<ApiClient.ItemRecord>> listener) {
		if (feed == null) {
			Log.w("BinderInteractor", "fetchFeedStatus: no feed object");
			if (listener != null) {
				listener.onError2(404, "no feed object");
			}
			return;
		}
		ApiRequest req = new ApiRequest("FEED_GET_READ_STATUS");
		req.setRequestId(UUID.randomUUID().toString());
		req.setObjectId(mBinder.getObjectId());
		req.setItemId(feed.getId());
		Log.i("BinderInteractor", "fetchFeedStatus: req={}", req);
		client.sendRequest(req, new ResponseListener() {
			@Override
			public void onResponse(JsonResponse resp, String reqId) {
				if (resp.getStatus() == ResponseStatus.SUCCESS) {
					List<ApiClient.ItemRecord> items = new ArrayList<>();
					JsonData data = resp.getContent();
					if (data != null) {
						List<JsonData> members = data.getList("members");
						if (members != null && members.size() > 0) {
							for (int i = 0; i < members.size(); i++) {
								GroupMembership user = new GroupMembership();
								user.setId(members.get(i).getString("boarduser_id"));
								user.setObjectId(mBinder.getObjectId());
								// isBoardUserDeleted is checked on the newly built member, which
								// only has its id and board id set; deleted members are left out.
								if (user.isBoardUserDeleted()) {
									continue;
								}
								ApiClient.ItemRecord record  = new ApiClient.ItemRecord();
								record.item = user;
								// The timestamp arrives as a string. Long.parseLong throws
								// NumberFormatException when it is missing or not a number, and
								// that exception is thrown out of this callback.
								record.timestamp = Long.parseLong(members.get(i).getString("timestamp"));
								boolean isExactTime = members.get(i).getBoolean("is_exact_time");
								// ItemRecord.archived is filled from is_exact_time.
								record.archived = isExactTime;
								items.add(record);
							}
						}
					}
					if (listener != null) {
						listener.onSuccess(items);
					}
				} else {
					if (listener != null) {
						listener.onError2(resp.getErrorCode(), resp.getMessage());
					}
				}
			}
		});
	}

    /**
     * 
     * @param userId boarduser_id
     * @param listener
     */
    @Override
    public void removeItem(String userId, final ResultListener<Void> listener) {

        // The given id becomes the request's object id; no board id from mBinder is sent with
        // DELETE_WAITING_USER.
        ApiRequest req = new ApiRequest("DELETE_WAITING_USER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(userId);

        Log.d("BinderInteractor", "leaveWaitingRoom: req={}", req);
        client.sendRequest(req, new ResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError2(resp.getErrorCode(), resp.getMessage());
                    }
                }
            }
        });
    }

    /**
     * ACD_SR_UPDATE_REQUEST carries no object id. The board goes as the board_id data item, status
     * is sent every time, and name and description only when non-empty.
     */
    @Override
    public void updateItemField(int status, String name, String description, final ResultListener<Void> listener) {
        ApiRequest req = new ApiRequest("ACD_SR_UPDATE_REQUEST");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(name)) {
            req.addDataItem("name", name);
        }
        if (!TextUtils.isEmpty(description)) {
            req.addDataItem("description", description);
        }
        req.addDataItem("status", status);
        req.addDataItem("board_id", mBinder.getObjectId());
        Log.i("BinderInteractor", "updateACDRequest(), req={}", req);
        client.sendRequest(req, new ResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError2(resp.getErrorCode(), resp.getMessage());
                    }
                }
            }
        });
    }

    /**
     * On success, builds a BizGroupMember from MyProfileInteractorImpl's current title and the
     * returned group_user_item_id. A missing id is reported as onError2(404, "object not found").
     */
    private static void onRequestingUserInvited(ResultListener listener, JsonResponse resp, String reqId) {
        Log.d("BinderInteractor", "inviteRequestingUser(), resp={}", resp);
        if (listener == null) {
            return;
        }
        if (resp.isSuccess()) {
            final String sessionKey = MyProfileInteractorImpl.getInstance().getTitle();
            String userId = null;
            JsonData data = resp.getContent();
            if (data != null) {
                userId = data.getString("group_user_item_id");
            }
            if (userId != null) {
                listener.onSuccess(new BizGroupMember(sessionKey, userId));
            } else {
                listener.onError2(404, "object not found");
            }
        } else {
            listener.onError2(resp.getErrorCode(), resp.getMessage());
        }
    }

    /**
     * Checks failure first and returns early; success carries no value.
     */
    private static void onViewTokenUpdated(final ResultListener listener, JsonResponse resp, String reqId) {
        Log.d("BinderInteractor", "updateViewToken(), resp={}", resp);
        if (listener == null) {
            return;
        }
        if (!resp.isSuccess()) {
            listener.onError2(resp.getErrorCode(), resp.getMessage());
            return;
        }
        listener.onSuccess(null);
    }

    /**
     * Plain success-or-error mapping. A null listener is checked before the status, so nothing is
     * reported in that case.
     */
    private static void onRequestingUserUpdated(final ResultListener listener, JsonResponse resp, String reqId) {
        Log.d("BinderInteractor", "updateRequestingUserStatus(), resp={}", resp);
        if (listener == null) {
            return;
        }
        if (resp.isSuccess()) {
            listener.onSuccess(null);
        } else {
            listener.onError2(resp.getErrorCode(), resp.getMessage());
        }
    }

    /**
     * On success the listener gets the invite_code string, or null when the answer has no content.
     */
    private static void onInviteCodeReset(ResultListener listener, JsonResponse resp, String reqId) {
        Log.d("BinderInteractor", "resetInviteCode, resp={}", resp);
        if (listener == null) {
            return;
        }
        if (resp.isSuccess()) {
            JsonData data = resp.getContent();
            String code = (data != null) ? data.getString("invite_code") : null;
            listener.onSuccess(code);
        } else {
            listener.onError2(resp.getErrorCode(), resp.getMessage());
        }
    }

    @Override
    public UserBinder getAccount() {
        // mBinder is not null after construction, so this reduces to the board's own
        // getUserBinder() result.
        return mBinder == null ? null : mBinder.getUserBinder();
    }

    /**
     * An empty id fails at once with 404. Otherwise the board's object id is overwritten before
     * subscribing, so every later request of this instance targets the new id. Because an existing
     * board request id is reused, switching boards without disconnect sends SUBSCRIBE_BOARD for
     * the new board under the old request id.
     */
    public void subscribeBinderById(String binderId, String domain, String accessToken, ResultListener<BinderDetails> eventListener) {
        if (TextUtils.isEmpty(binderId)) {
            if (eventListener != null) {
                eventListener.onError2(404, "No binder id");
            }
            return;
        }
        mBinder.setObjectId(binderId);
        subscribeBinder(domain, accessToken, eventListener);
    }

    @Override
    public void fetchDetails(String binderId, ResultListener<BinderDetails> listener) {
        // Subscribes with no domain and no access token.
        subscribeBinderById(binderId, null, null, listener);
    }

    @Override
    public void submitEntry(Resource file, final EventNotifier listener) {
        if (file == null) {
            Log.w("BinderInteractor", "fetchPublicViewUrl(), <resource> is null");
            return;
        }
        ApiRequest req = new ApiRequest("GET_RESOURCE_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mBinder.getObjectId());
        req.addDataItem("resource_id", file.getId());
        req.addArg("supress_feed", Boolean.TRUE);
        Log.i("BinderInteractor", "fetchPublicViewUrl(), req={}", req);
        client.sendRequest(req, new ResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    String url = null;
                    String pictureUrl = null;
                    String downloadUrl = null;
                    JsonData data = resp.getContent();
                    if (data != null) {
                        url = data.getString("url");
                        pictureUrl = data.getString("picture_url");
                        downloadUrl = data.getString("download_url");
                    }
                    // notify results
                    if (listener != null) {
                        listener.notifyEvent(url, pictureUrl, downloadUrl);
                    }
                } else {
                    if (listener != null) {
                        listener.notifyError(resp.getErrorCode(), resp.getMessage());
                    }
                }
            }
        });
    }

    @Override
    public void syncAll(final ResultListener<Void> listener) {
        String reqId = UUID.randomUUID().toString();
        ApiRequest req = new ApiRequest("DELETE_BOARD");
        req.setRequestId(reqId);
        req.addDataItem("object_id", mBinder.getObjectId());
        Log.i("BinderInteractor", "deleteBinder(), request={}", req);
        client.sendRequest(req, new ResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        Log.e("BinderInteractor", "Error when delete binder: {}", resp.getMessage());
                        listener.onError2(resp.getErrorCode(), resp.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends SUBSCRIBE_BOARD for mBinder as a single request; the listener hears when the binder
     * has answered.
     */
    @Override
    public void syncBinder(final ResultListener<Void> listener) {
        // Unlike subscribeBinder, setSubscribe is never called and no subscription listener is
        // registered. Only the direct answer reaches the listener, and any status other than ERROR
        // counts as success.
        ApiRequest req = new ApiRequest("SUBSCRIBE_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mBinder.getObjectId());
        Log.i("BinderInteractor", "syncBinder(), req={}", req);
        client.sendRequest(req, new ResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (listener == null) {
                    return;
                }
                if (resp.getStatus() != ResponseStatus.ERROR) {
                    listener.onSuccess(null);
                } else {
                    listener.onError2(resp.getErrorCode(), resp.getMessage());
                }
            }
        });
    }

	@Override
	public void clearCache(final ResultListener<Void> listener) {
		// ACD_SR_ADD_BOT identifies the board through board_id data. The listener must be
		// non-null, because both branches call it without a check.
		ApiRequest req = new ApiRequest("ACD_SR_ADD_BOT");
		req.setRequestId(UUID.randomUUID().toString());
		req.addDataItem("board_id", mBinder.getObjectId());
		Log.i("BinderInteractor", "addBotToACD req={}", req);
		client.sendRequest(req, new ResponseListener() {
			@Override
			public void onResponse(JsonResponse resp, String reqId) {
				if (resp.isSuccess()) {
					listener.onSuccess(null);
				} else {
					listener.onError2(resp.getErrorCode(), resp.getMessage());
				}
			}
		});
	}

	@Override
	public List<GroupMembership> retrieveRequestingUsers() {
		List<GroupMembership> list = new ArrayList<GroupMembership>();
		ApiRequest req = requestingUsersRequest();
		Log.d("BinderInteractor", "retrieveRequestingUsers(), req={}", req);
		client.sendRequest(req, (resp, reqId) -> addRequestingUsers(list, resp, reqId));
		return list;
	}

	/** One read of the binder's requesting users, without subscribing. */
	private ApiRequest requestingUsersRequest() {
		// Built fresh on each call with its own request id, so a one-off read never shares the id
		// of the requesting-users subscription.
		ApiRequest req = new ApiRequest("RETRIEVE_LIST");
		req.setRequestId(UUID.randomUUID().toString());
		req.setObjectId(mBinder.getObjectId());
		req.addDataItem("property", "requesting_users");
		return req;
	}

	/**
	 * Appends the parsed users to the caller's list; failed answers add nothing and report
	 * nothing.
	 */
	private void addUsers(final List<GroupMembership> list, final JsonResponse resp, final String reqId) {
		if (resp.isSuccess()) {
			Collection<GroupMembership> users = parseUsers(resp, mBinder.getObjectId());
			list.addAll(users);
		}
	}

	/**
	 * Appends parsed requesting users to the caller's list; failed answers add nothing.
	 */
	private void addRequestingUsers(final List<GroupMembership> list, final JsonResponse resp, final String reqId) {
		Log.d("BinderInteractor", "retrieveRequestingUsers(), resp={}", resp);
		if (resp.isSuccess()) {
			list.addAll(parseRequestingUsers(resp, mBinder.getObjectId()));
		}
	}

	@Override
	public void observeItems(final PagedChangeListener<GroupMembership> callback) {
		if (!TextUtils.isEmpty(requestingUsersRequestId)) {
			// already subscribed: a newly added callback only gets the current list
			if (requestingUsersCallbacks.add(callback)) {
				client.sendRequest(requestingUsersRequest(), (resp, reqId) -> {
					if (resp.isSuccess()) {
						callback.onItemsLoaded(parseRequestingUsers(resp, mBinder.getObjectId()));
					}
				});
			}
			return;
		}
		requestingUsersCallbacks.add(callback);
		final ApiRequest req = new ApiRequest("RETRIEVE_LIST");
		requestingUsersRequestId = UUID.randomUUID().toString();
		// The initial list goes only to the callback of the call that opened the subscription;
		// later diffs go to every callback in the set.
		client.addSubscription(requestingUsersRequestId, new SubscriptionListener() {
			@Override
			public void onSubscribed(JsonResponse resp, String reqId) {
				Log.d("BinderInteractor", "subscribeRequestingUsers(), exe resp={}", resp);
				if (resp == null) {
					return;
				}
				if (resp.isSuccess()) {
					callback.onItemsLoaded(parseRequestingUsers(resp, mBinder.getObjectId()));
				}
			}

			@Override
			public void onUpdated(JsonResponse resp, String reqId) {
				Log.d("BinderInteractor", "subscribeRequestingUsers(), resp={}", resp);
				if (resp != null && resp.isSuccess()) {
					JsonData data = resp.getContent();
					if (data == null) {
						return;
					}
					List<JsonData> list = data.getList("requesting_users");
					// An answer with no entries returns before any callback is called, so
					// listeners never see empty batches.
					if (CollectionUtils.isEmpty(list)) {
						return;
					}
					List<GroupMembership> added = new ArrayList<>();
					List<GroupMembership> updated = new ArrayList<>();
					List<GroupMembership> removed = new ArrayList<>();
					for (JsonData l : list) {
						String id = l.getString("id");
						// Each diff entry becomes a new GroupMembership, since no requesting-user
						// cache is kept; UPDATE and DELETE are reported even for ids never seen
						// before.
						GroupMembership user = new GroupMembership(mBinder.getObjectId(), id);
						String op = l.getString("operation");
						if ("ADD".equals(op)) {
							added.add(user);
						} else if ("UPDATE".equals(op)) {
							updated.add(user);
						} else if ("DELETE".equals(op)) {
							removed.add(user);
						}
					}
					// Each callback gets its own copy of each batch, so one callback changing its
					// list does not affect the next.
					Iterator<PagedChangeListener<GroupMembership>> iterator = requestingUsersCallbacks.iterator();
					while (iterator.hasNext()) {
						PagedChangeListener<GroupMembership> item = iterator.next();
						if (!added.isEmpty()) {
							item.onItemsAdded(new ArrayList<>(added));
						}
						if (!updated.isEmpty()) {
							item.onItemsUpdated(new ArrayList<>(updated));
						}
						if (!removed.isEmpty()) {
							item.onItemsRemoved(new ArrayList<>(removed));
						}
					}
				}
			}
		});

		// The request id must match the one passed to addSubscription, which is why it is read
		// from the same field after registration.
		req.setRequestId(requestingUsersRequestId);
		req.setObjectId(mBinder.getObjectId());
		req.setSubscribe(true);
		req.addDataItem("property", "requesting_users");
		Log.d("BinderInteractor", "subscribeRequestingUsers(), req={}", req);
		client.subscribe(req);
	}

	@Override
	public void fetchLists(final ResultListener<List<BinderTransaction>> listener) {
		unsubscribeTransactions();
		final ApiRequest req = new ApiRequest("RETRIEVE_LIST");
		mTransactionsRequestId = UUID.randomUUID().toString();
		client.addSubscription(mTransactionsRequestId, new SubscriptionListener() {
			@Override
			public void onSubscribed(JsonResponse resp, String reqId) {
				handleTransactionsResponse(resp, listener);
			}

			@Override
			public void onUpdated(JsonResponse resp, String reqId) {
				handleTransactionsUpdate(resp);
			}
		});

		req.setRequestId(mTransactionsRequestId);
		req.setObjectId(mBinder.getObjectId());
		req.setSubscribe(true);
		req.addDataItem("property", "transactions");
		Log.i("BinderInteractor", "subscribeTransactions(), req={}", req);
		client.subscribe(req);
	}

	@Override
	public boolean isConnected() {
		// For a UserBinder whose type is 1, the answer comes from the board's recording mode,
		// where anything other than "none" gives true. Every other board asks the client for the
		// auto_recording permission.
		UserBinder account = mBinder.getUserBinder();
		if (account != null && account.getBinderType() == 1) {
			return !TextUtils.equals(mBinder.getRecordingMode(), "none");
		}
		return client.checkPermission(mBinder.getObjectId(), "", "auto_recording");
	}

	@Override
	public void queryPage(final BinderEntity anchor, int type, final ResultListener<Task> listener) {

		Log.i("BinderInteractor", "fetchFlow: entity={}", anchor);
		if (anchor == null) {
			Log.w("BinderInteractor", "fetchFlow: no entity!");
			if (listener != null) {
				listener.onError2(404, "no item object");
			}
			return;
		}

		ApiRequest req = new ApiRequest("GET_FLOW_FROM_ITEMOBJECT");
		req.setRequestId(UUID.randomUUID().toString());
		req.setObjectId(mBinder.getObjectId());
		req.addDataItem("item_id", anchor.getId());
		if (type != 0) {
			req.addDataItem("base_object_type", type);
		}

		client.sendRequest(req, new ResponseListener() {
			@Override
			public void onResponse(JsonResponse resp, String reqId) {
				Log.i("BinderInteractor", "fetchFlow: response={}", resp);
				if (resp.getStatus() == ResponseStatus.SUCCESS) {
					Task flow = null;
					JsonData data = resp.getContent();
					if (data != null) {
						String flowId = data.getString("flow_id");
						// A success without a flow_id reaches the listener as onSuccess(null)
						// rather than as an error.
						if (!StringUtils.isEmpty(flowId)) {
							flow = new Task();
							flow.setId(flowId);
							flow.setObjectId(mBinder.getObjectId());
						}
					}
					if (listener != null) {
						listener.onSuccess(flow);
					}
				} else {
					if (listener != null) {
						listener.onError2(resp.getErrorCode(), resp.getMessage());
					}
				}
			}
		});
	}

	@Override
	public void fetchPage(BinderEntity anchor, ResultListener<Task> listener) {
		// A type of 0 means no base_object_type is sent.
		queryPage(anchor, 0, listener);
	}

    /**
     * One-off transactions read. It shares handleTransactionsResponse, so it also adds to
     * mTransactionsMap and reports every cached transaction, not only this answer's.
     */
    public void retrieveTransactions2(final ResultListener<List<BinderTransaction>> listener) {
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mBinder.getObjectId());
        req.addDataItem("property", "transactions");
        Log.i("BinderInteractor", "retrieveTransactions(), req={}", req);
        client.sendRequest(req, new ResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                handleTransactionsResponse(resp, listener);
            }
        });
    }

	public void reorderSignees(List<SignatureRequest> signees, BinderItem file, ResultListener<Void> listener) {
        // Null or empty signees, or a null file, only log and return; the listener is not called.
        if (signees == null || signees.isEmpty()) {
            Log.w("BinderInteractor", "reorderSignees: <signees> cannot be empty!");
            return;
        }
        if (file == null) {
            Log.w("BinderInteractor", "reorderSignees: < file> cannot be null!");
            return;
        }
        ApiRequest req = new ApiRequest("REORDER_SIGNATURE_SIGNEE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(file.getId());
        req.setObjectId(mBinder.getObjectId());

        // Signee ids are sent in the order of the given list, which is the order the request asks
        // for.
        List<String> signeeIds = new ArrayList<String>();
        for (SignatureRequest signee : signees) {
            signeeIds.add(signee.getId());
        }
        req.addDataItem("signees", signeeIds);
        Log.i("BinderInteractor", "reorderSignees: req={}", req);
        client.sendRequest(req, new ResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError2(resp.getErrorCode(), resp.getMessage());
                    }
                }
            }
        });
	}

    @Override
    public void saveSettings(BinderQuery invitees, int accessType, String personalMessage, boolean emailOff, boolean inviteDirectly, boolean outOfOfficeBackup, final ResultListener<Void> listener) {
        if (canSendInvitesDirectly()) {
            // the owner's org capability decides whether invitees are sent one by one
            getSettingsMap(new ResultListener<Map<String, Object>>() {
                @Override
                public void onSuccess(Map<String, Object> map) {
                    Log.i("BinderInteractor", "fetchOwnerCap: completed");
                    if (map != null && map.containsKey("has_board_owner_delegate")) {
                        boolean hasDelegate = (Boolean) map.get("has_board_owner_delegate");
                        Log.i("BinderInteractor", "fetchOwnerCap: value={}", Boolean.valueOf(hasDelegate));
                        if (hasDelegate) {
                            sendInvitesDirectly2(invitees, accessType, personalMessage, emailOff, inviteDirectly, outOfOfficeBackup, listener);
                        } else {
                            sendInvitesDirectly(invitees, accessType, personalMessage, emailOff, inviteDirectly, outOfOfficeBackup, listener);
                        }
                    } else {
                        sendInvitesDirectly(invitees, accessType, personalMessage, emailOff, inviteDirectly, outOfOfficeBackup, listener);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e("BinderInteractor", "fetchOwnerCap: errorCode={}, message={}", Integer.valueOf(errorCode), message);
                    sendInvitesDirectly(invitees, accessType, personalMessage, emailOff, inviteDirectly, outOfOfficeBackup, listener);
                }
            });
        } else {
            sendInvitesDirectly(invitees, accessType, personalMessage, emailOff, inviteDirectly, outOfOfficeBackup, listener);
        }
    }

    @Override
    public void uploadBatch(BinderQuery invitees, int accessType, String personalMessage, boolean emailOff, boolean inviteDirectly, ResultListener<Void> listener) {
        // Defaults outOfOfficeBackup to false.
        saveSettings(invitees, accessType, personalMessage, emailOff, inviteDirectly, false, listener);
    }

    @Override
    public void uploadSettings(BinderQuery invitees, int accessType, String personalMessage, boolean emailOff, ResultListener<Void> listener) {
        // Defaults inviteDirectly to false, which in turn defaults outOfOfficeBackup to false.
        uploadBatch(invitees, accessType, personalMessage, emailOff, false, listener);
    }

    /**
     * Sends one BOARD_INVITE carrying every recipient kind in the query; invitees must be
     * non-null. Empty lists are left out, while is_out_of_office_backup_user is sent every time.
     */
    private void sendInvitesDirectly(BinderQuery invitees, int accessType, String personalMessage, boolean emailOff, boolean inviteDirectly, boolean outOfOfficeBackup, final ResultListener<Void> listener) {
        Log.i("BinderInteractor", "sendInvites()");
        ApiRequest req = new ApiRequest("BOARD_INVITE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mBinder.getObjectId());
        if (client.isJoined(mBinder.getObjectId())) {
            req.setSilent(true);
        }
        req.addDataItem("access_type", accessType);
        List<String> emails = invitees.getEmails();
        if (emails != null && !emails.isEmpty()) {
            req.addDataItem("emails", emails);
        }
        List<String> userIds = invitees.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            req.addDataItem("user_ids", userIds);
        }
        List<String> uuids = invitees.getUniqueIds();
        if (uuids != null && !uuids.isEmpty()) {
            req.addDataItem("unique_ids", uuids);
        }
        List<String> teams = invitees.getTeamIds();
        if (teams != null && !teams.isEmpty()) {
            req.addDataItem("team_ids", teams);
        }
        if (!StringUtils.isEmpty(personalMessage)) {
            req.addDataItem("message", personalMessage);
        }
        req.addDataItem("is_out_of_office_backup_user", outOfOfficeBackup);
        Map<String, List<String>> orgUniqueIds = invitees.getCrossOrgUniqueIds();
        if (orgUniqueIds != null && !orgUniqueIds.isEmpty()) {
            // Cross-org ids become one map per org. Example: {"o1": ["a", "b"], "o2": ["c"]} is
            // sent as [{org_id: o1, unique_ids: [a, b]}, {org_id: o2, unique_ids: [c]}], in
            // key-set order.
            List<Map<String, Object>> xuuids = new ArrayList<>();
            for (String orgId: orgUniqueIds.keySet()) {
                Map<String, Object> m = new HashMap<>();
                m.put("org_id", orgId);
                m.put("unique_ids", orgUniqueIds.get(orgId));
                xuuids.add(m);
            }
            req.addDataItem("cross_org_unique_ids", xuuids);
        }
        req.addArg("email_off", emailOff);
        req.addArg("invite_directly", inviteDirectly);
        Log.i("BinderInteractor", "sendInvites(), request={}", req);
        this.client.sendRequest(req, new ResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError2(resp.getErrorCode(), resp.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends one invitation request per invitee.
     */
    private void sendInvitesDirectly2(BinderQuery invitees, int accessType, String personalMessage, boolean emailOff, boolean inviteDirectly, boolean outOfOfficeBackup, final ResultListener<Void> listener) {
        // The same listener is passed to every request, so it is called once per recipient, not
        // once overall. Example: two emails and one team send three BOARD_INVITE requests and can
        // produce three callbacks, with no combined result.
        Log.i("BinderInteractor", "sendSeparatedInvites()");
        List<String> emails = invitees.getEmails();
        if (emails != null && !emails.isEmpty()) {
            Iterator<String> iterator = emails.iterator();
            while (iterator.hasNext()) {
                sendInvite2(Arrays.asList(iterator.next()), null, null, null, null, accessType, personalMessage, emailOff, inviteDirectly, outOfOfficeBackup, listener);
            }
        }
        List<String> userIds = invitees.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            Iterator<String> iterator = userIds.iterator();
            while (iterator.hasNext()) {
                sendInvite2(null, Arrays.asList(iterator.next()), null, null, null, accessType, personalMessage, emailOff, inviteDirectly, outOfOfficeBackup, listener);
            }
        }
        List<String> uuids = invitees.getUniqueIds();
        if (uuids != null && !uuids.isEmpty()) {
            Iterator<String> iterator = uuids.iterator();
            while (iterator.hasNext()) {
                sendInvite2(null, null, Arrays.asList(iterator.next()), null, null, accessType, personalMessage, emailOff, inviteDirectly, outOfOfficeBackup, listener);
            }
        }
        List<String> teams = invitees.getTeamIds();
        if (teams != null && !teams.isEmpty()) {
            Iterator<String> iterator = teams.iterator();
            while (iterator.hasNext()) {
                sendInvite2(null, null, null, Arrays.asList(iterator.next()), null, accessType, personalMessage, emailOff, inviteDirectly, outOfOfficeBackup, listener);
            }
        }
        Map<String, List<String>> orgUniqueIds = invitees.getCrossOrgUniqueIds();
        if (orgUniqueIds != null && !orgUniqueIds.isEmpty()) {
            for (String orgId : orgUniqueIds.keySet()) {
                List<String> ids = orgUniqueIds.get(orgId);
                if (ids != null && !ids.isEmpty()) {
                    // Each cross-org unique id gets its own request with a one-element list under
                    // its org. Example: o1 with ids a and b sends two invites.
                    for (String uniqueId : ids) {
                        List<Map<String, Object>> xuuids = new ArrayList<>();
                        Map<String, Object> m = new HashMap<>();
                        m.put("org_id", orgId);
                        m.put("unique_ids", Arrays.asList(uniqueId));
                        xuuids.add(m);
                        sendInvite2(null, null, null, null, xuuids, accessType, personalMessage, emailOff, inviteDirectly, outOfOfficeBackup, listener);
                    }
                }
            }
        }
    }

    /**
     * Returns true when the current user is neither owner nor owner delegate. A board without a
     * getMyself() member counts as neither, so it returns true.
     */
    private boolean canSendInvitesDirectly() {
        boolean isOwner = false;
        boolean hasDelegate = false;
        if (mBinder != null) {
            GroupMembership owner = mBinder.getMyself();
            isOwner = owner != null && owner.isOwner();
            hasDelegate = owner != null && owner.isOwnerDelegate();
        }
        return !(isOwner || hasDelegate);
    }

    @Override
    public void addListener(ApiClient.EventListener2 eventListener, final ApiClient.LoadListener loadListener) {
        mListener = eventListener;
        mTagsListener = loadListener;
    }

    /**
     * Sends CREATE_BOARD_VIEW_TOKEN with both flags and supress_feed as an arg; onViewTokenCreated
     * turns the answer into a GroupToken or an error.
     */
    public void createViewToken2(boolean isShareToken, boolean isMemberOnly, final ResultListener<GroupToken> listener) {
        ApiRequest req = new ApiRequest("CREATE_BOARD_VIEW_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mBinder.getObjectId());
        req.addDataItem("is_share_token", isShareToken);
        req.addDataItem("member_only", isMemberOnly);
        req.addArg("supress_feed", Boolean.TRUE);
        Log.d("BinderInteractor", "createViewToken(), req={}", req);
        client.sendRequest(req, (resp, reqId) -> onViewTokenCreated(listener, resp, reqId));
    }

    /**
     * Sends UPDATE_BOARD_VIEW_TOKEN, applying member_only to all the given token ids in one
     * request.
     */
    public void updateViewTokens(List<String> tokenIds, boolean isMemberOnly, final ResultListener<Void> listener) {
        ApiRequest req = new ApiRequest("UPDATE_BOARD_VIEW_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mBinder.getObjectId());
        req.addDataItem("view_token_item_ids", tokenIds);
        req.addDataItem("member_only", isMemberOnly);
        req.addArg("supress_feed", Boolean.TRUE);
        Log.d("BinderInteractor", "updateViewToken(), req={}", req);
        client.sendRequest(req, (resp, reqId) -> onViewTokenUpdated(listener, resp, reqId));
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setEventListener(ApiClient.EventListener2 listener) {
		// Passing null for the load listener also clears any tags listener set earlier through
		// addListener.
		addListener(listener, null);
	}

    /**
     * DISMISS_MEET targets the current user's id as object id, and the board goes as board_id
     * using getBoardId() rather than getObjectId().
     */
    public void updateDismissedTime2(long dismissedTime, final ResultListener<Void> listener) {
        ApiRequest req = new ApiRequest("DISMISS_MEET");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(client.getUserId());
        req.addDataItem("board_id", mBinder.getBoardId());
        req.addDataItem("dismissed_time", dismissedTime);
        Log.d("BinderInteractor", "updateDismissedTime(), request={}", req);
        client.sendRequest(req, new ResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                Log.d("BinderInteractor", "updateDismissedTime(), response={}", resp);
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError2(resp.getErrorCode(), resp.getMessage());
                    }
                }
            }
        });
    }

	@Override
	public void reconnect() {
		// Opens the workflows subscription after removing any earlier one. Despite the method's
		// name, it changes nothing else about the connection.
		Log.d("BinderInteractor", "subscribeWorkflows: ");
		unsubscribeWorkflows();
		final ApiRequest req = new ApiRequest("RETRIEVE_LIST");
		mWorkflowRequestId = UUID.randomUUID().toString();
		client.addSubscription(mWorkflowRequestId, new SubscriptionListener() {
			@Override
			public void onSubscribed(JsonResponse resp, String reqId) {
			}

			@Override
			public void onUpdated(JsonResponse resp, String reqId) {
				handleWorkflowsUpdate(resp);
			}
		});

		req.setRequestId(mWorkflowRequestId);
		req.setObjectId(mBinder.getObjectId());
		req.setSubscribe(true);
		req.addDataItem("property", "workflows");
		Log.i("BinderInteractor", "subscribeWorkflows(), req={}", req);
		client.subscribe(req);
	}

	@Override
	public String getToken() {
		// Returns the token held by the board object; no request is made.
		return mBinder.getToken();
	}

	@Override
	public void setStatusListener(ApiClient.StatusListener listener) {
		Log.d("BinderInteractor", "setOnBinderWorkflowCallback: ");
		// Kept across disconnect, so a later reconnect reports to the same listener.
		mOnBinderWorkflowListener = listener;
	}

    /**
     * Sends UPDATE_REQUESTING_USER for one requesting user; supress_feed travels as an arg and
     * follows the caller's flag.
     */
    public void updateRequestingUserStatus2(GroupMembership user, int status, boolean suppressFeed, final ResultListener<Void> listener) {
        ApiRequest req = new ApiRequest("UPDATE_REQUESTING_USER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mBinder.getObjectId());
        req.addDataItem("requesting_user_item_id", user.getId());
        req.addDataItem("requesting_user_status", status);
        req.addArg("supress_feed", suppressFeed);
        Log.d("BinderInteractor", "updateRequestingUserStatus(), req={}", req);
        client.sendRequest(req, (resp, reqId) -> onRequestingUserUpdated(listener, resp, reqId));
    }

    /**
     * Sends INVITE_REQUESTING_USER. Here supress_feed is a data item set to true, not an arg as in
     * the other requests of this class.
     */
    public void inviteRequestingUser2(GroupMembership user, boolean inviteAsClient, final ResultListener<BizGroupMember> listener) {
        ApiRequest req = new ApiRequest("INVITE_REQUESTING_USER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mBinder.getObjectId());
        req.addDataItem("requesting_user_item_id", user.getId());
        req.addDataItem("invite_as_client", inviteAsClient);
        req.addDataItem("supress_feed", Boolean.TRUE);
        Log.d("BinderInteractor", "inviteRequestingUser(), req={}", req);
        client.sendRequest(req, (resp, reqId) -> onRequestingUserInvited(listener, resp, reqId));
    }

	@Override
	public void listTags(final ResultListener<List<Bot>> listener) {
		if (mBinder == null) {
			Log.w("BinderInteractor", "fetchBots: no binder object");
			if (listener != null) {
				listener.onError2(404, "No binder object");
			}
			return;
		}

		ApiRequest req = new ApiRequest("BOARD_GET_BOTS");
		req.setRequestId(UUID.randomUUID().toString());
		req.setObjectId(mBinder.getObjectId());

		Log.i("BinderInteractor", "fetchBots: req={}", req);
		client.sendRequest(req, new ResponseListener() {
			@Override
			public void onResponse(JsonResponse resp, String reqId) {
				Log.i("BinderInteractor", "onResponse: response={}", resp);
				if (resp.getStatus() == ResponseStatus.SUCCESS) {
					List<Bot> list = new ArrayList<>();
					JsonData data = resp.getContent();
					if (data != null) {
						List<JsonData> items = data.getList("bots");
						if (items != null) {
							for (JsonData l: items) {
								Bot bot = new Bot();
								bot.setName(l.getString("name"));
								bot.setUrl(l.getString("url"));
								list.add(bot);
							}
						}
					}
					if (listener != null) {
						listener.onSuccess(list);
					}
				} else {
					if (listener != null) {
						listener.onError2(resp.getErrorCode(), resp.getMessage());
					}
				}
			}
		});
	}

    @Override
    public void fetchProfile(UserBinder record, final ResultListener<BinderDetails> listener) {
        if (record == null) {
            if (listener != null) {
                listener.onError2(404, "No binder object");
            }
            return;
        }
        subscribeBinderById(record.getBinderId(), null, null, listener);
    }

	@Override
	public void getSettingsMap(final ResultListener<Map<String, Object>> listener) {
		if (mBinder == null) {
			Log.w("BinderInteractor", "fetchOwnerCap: no binder object");
			if (listener != null) {
				listener.onError2(404, "No binder object");
			}
			return;
		}
		GroupMembership owner = mBinder.getOwner();
		String orgId = null;
		if (owner != null && !TextUtils.isEmpty(owner.getId())) {
			orgId = owner.getOrgId();
		} else {
			// without an owner, use the org shared by all members
			List<String> members = new ArrayList<>();
			List<GroupMembership> list = mBinder.getMembers(true);
			if (list != null) {
				for (GroupMembership item: list) {
					String raw = item.getOrgId();
					if (raw == null) {
						raw = "";
					}
					if (!members.contains(raw)) {
						members.add(raw);
					}
				}
			}
			// Example: member orgs a, null, a give the distinct list [a, ""], so there is no org
			// and the call fails with 404. All members in a give a. All null give [""], which the
			// empty check below also turns into the 404 failure.
			if (members.size() == 1) {
				orgId = members.get(0);
			}
		}
		Log.i("BinderInteractor", "fetchOwnerCap: orgId={}", orgId);
		if (!StringUtils.isEmpty(orgId)) {
			final Map<String, Object> map = new HashMap<>();
			String reqId = UUID.randomUUID().toString();
			ApiRequest req = new ApiRequest("GET_ORG_GROUP_CAP");
			req.setRequestId(reqId);
			// The capability request targets the current user's id, and the org goes as group_id
			// data.
			req.setObjectId(client.getUserId());
			req.addDataItem("group_id", orgId);
			Log.i("BinderInteractor", "fetchOrgCap: req={}", req);
			client.sendRequest(req, new ResponseListener() {
				@Override
				public void onResponse(JsonResponse resp, String reqId) {
					Log.i("BinderInteractor", "onResponse: response={}", resp);
					if (resp.getStatus() == ResponseStatus.SUCCESS) {
						JsonData data = resp.getContent();
						if (data != null) {
							// Without a group_cap object, the listener still gets success with an
							// empty map.
							JsonData obj = data.getObject("group_cap");
							if (obj != null) {
								map.put("has_branding", obj.getBoolean("has_branding"));
								map.put("has_board_owner_delegate", obj.getBoolean("has_board_owner_delegate"));
								map.put("is_board_delegate_option_enabled", obj.getBoolean("is_board_delegate_option_enabled"));
								map.put("hide_belrazo_logo", obj.getBoolean("hide_belrazo_logo"));
								map.put("has_sip", obj.getBoolean("has_sip"));

								// The three privilege longs are wrapped in ViewerSettings objects
								// under their own keys.
								map.put("board_owner_privileges", new ViewerSettings(obj.getLong("board_owner_privileges")));
								map.put("board_editor_privileges", new ViewerSettings(obj.getLong("board_editor_privileges")));
								map.put("board_viewer_privileges", new ViewerSettings(obj.getLong("board_viewer_privileges")));

								// The tags string is parsed as a JSON object into a string map,
								// using optString for each value. Example: {"k": 1} becomes {k:
								// "1"}. A parse error only prints the stack trace, and the rest of
								// the map is still delivered. An empty object adds no tags key.
								String tags = obj.getString("tags");
								if (!StringUtils.isEmpty(tags)) {
									try {
										Map<String, String> m = new HashMap<>();
										JSONObject jo = new JSONObject(tags);
										Iterator<String> keys = jo.keys();
										while (keys.hasNext()) {
											String k = keys.next();
											m.put(k, jo.optString(k));
										}
										if (!m.isEmpty()) {
											map.put("tags", m);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
						if (listener != null) {
							listener.onSuccess(map);
						}
					} else {
						if (listener != null) {
							listener.onError2(resp.getErrorCode(), resp.getMessage());
						}
					}
				}
			});
		} else {
			Log.w("BinderInteractor", "fetchOwnerCap: no binder owner");
			if (listener != null) {
				listener.onError2(404, "No binder owner");
			}
		}
	}

	@Override
	public Board getSession() {
		// Returns the live board object, not a copy.
		return mBinder;
	}

	@Override
	public void fetchQuota(String type, long seq, final ResultListener<BinderEntity> listener) {
		ApiRequest req = new ApiRequest("QUERY_OBJECT_BY_SEQUENCE");
		req.setRequestId(UUID.randomUUID().toString());
		req.setObjectId(mBinder.getObjectId());
		req.addDataItem("type", type); // object type: feed, page, todo, flow, file, signature, transaction
		req.addDataItem("sequence", seq);
		// client_uuid is also filled with the board's object id.
		req.addDataItem("client_uuid", mBinder.getObjectId());

		Log.i("BinderInteractor", "fetchEntityBySequence: req={}", req);
		client.sendRequest(req, new ResponseListener() {
			@Override
			public void onResponse(JsonResponse resp, String reqId) {
				if (resp.getStatus() == ResponseStatus.SUCCESS) {
					BinderEntity entity = null;
					JsonData data = resp.getContent();
					if (data != null) {
						String id = data.getString("item_id");
						if (!TextUtils.isEmpty(id)) {
							if ("feed".equals(type)) {
								entity = new Feed();
							} else if ("page".equals(type)) {
								entity = new Page();
							} else if ("todo".equals(type)) {
								entity = TodoFactory.create(client.getStringValue(mBinder.getObjectId(), id, "todo_type"));
							} else if ("flow".equals(type)) {
								entity = new Task();
							} else if ("file".equals(type)) {
								entity = new BinderItem();
							} else if ("signature".equals(type)) {
								entity = new SignDocument();
							} else if ("transaction".equals(type)) {
								entity = new BinderTransaction();
							}

							if (entity != null) {
							    entity.setId(id);
								entity.setObjectId(mBinder.getObjectId());
							}
						}
					}
					if (listener != null) {
						listener.onSuccess(entity);
					}
				} else {
					if (listener != null) {
						listener.onError2(resp.getErrorCode(), resp.getMessage());
					}
				}
			}
		});
	}

	@Override
	public void removeMembers(List<String> users, List<String> teams, final ResultListener<Void> listener) {
		ApiRequest req = new ApiRequest("BOARD_EXPEL_USER");
		req.setRequestId(UUID.randomUUID().toString());
		req.setObjectId(mBinder.getObjectId());
		if (users != null && !users.isEmpty()) {
			req.addDataItem("user_ids", users);
		}
		if (teams != null && !teams.isEmpty()) {
			req.addDataItem("team_ids", teams);
		}
		Log.i("BinderInteractor", "removeMember(), req={}", req);
		client.sendRequest(req, new ResponseListener() {
			@Override
			public void onResponse(JsonResponse resp, String reqId) {
				if (resp.getStatus() == ResponseStatus.SUCCESS) {
					if (listener != null) {
						listener.onSuccess(null);
					}
				} else {
					if (listener != null) {
						listener.onError2(resp.getErrorCode(), resp.getMessage());
					}
				}
			}
		});
	}

	@Override
	public void listLists(ResultListener<List<SessionRoster>> listener) {
		unsubscribeWaitingUsers();
		final ApiRequest req = new ApiRequest("RETRIEVE_LIST");
		mWaitingUsersRequestId = UUID.randomUUID().toString();
		client.addSubscription(mWaitingUsersRequestId, new BinderSdkApi.SubscriptionListener() {
			@Override
			public void onSubscribed(JsonResponse res, String reqId) {
				handleWaitingUsersResponse2(mBinder.getObjectId(), res, listener);
			}

			@Override
			public void onUpdated(JsonResponse res, String reqId) {
				handleWaitingUsersUpdate2(mBinder.getObjectId(), res);
			}
		});

		req.setRequestId(mWaitingUsersRequestId);
		req.setObjectId(mBinder.getObjectId());
		req.setSubscribe(true);
		req.addDataItem("property", "waiting_users");
		Log.i("BinderInteractor", "subscribeRoomUsers(), req={}", req);
		client.subscribe(req);
	}

	@Override
	public void setBatchObserver(ApiClient.BatchObserver listener) {
		// Replaces the team diff listener; passing null stops team diffs from being reported.
		mTeamsListener = listener;
	}

	@Override
	public void setListsCallback(ApiClient.ListsCallback listener) {
		// Replaces the transaction diff listener; passing null stops transaction diffs from being
		// reported.
		mTransactionsListener = listener;
	}

	@Override
	public void fetchRecord(Feed feed, ResultListener<Void> listener) {
		ApiRequest req = new ApiRequest("SET_FEED_UNREAD");
		req.setRequestId(UUID.randomUUID().toString());
		req.setType("SET_FEED_UNREAD");
		req.addDataItem("feed_sequence", feed.getFeedSequence());
		req.setObjectId(mBinder.getObjectId());
		Log.i("BinderInteractor", "setFeedUnread(), req={}", req);
		client.sendRequest(req, new ResponseListener() {
			@Override
			public void onResponse(JsonResponse res, String reqId) {
				if (res.getStatus() == ResponseStatus.SUCCESS) {
					if (listener != null) {
						listener.onSuccess(null);
					}
				} else {
					if (listener != null) {
						listener.onError2(res.getErrorCode(), res.getMessage());
					}
				}
			}
		});
	}

	@Override
	public void listFavorites(ResultListener<List<GroupMembership>> listener) {
		// Opens the members subscription with every member included.
		listArchived(false, listener);
	}

	@Override
	public void listRecent(ResultListener<List<GroupMembership>> listener) {
		// One-off members read that leaves out members whose getAccessType() is 100; it still
		// replaces mMembersMap.
		listItems(true, listener);
	}

	@Override
	public void attachToItem(BinderItem file, String jwt, ResultListener<Void> listener) {
		if (file == null) {
			Log.w("BinderInteractor", "submitSignatureFile: < file> cannot be null!");
			return;
		}
		ApiRequest req = new ApiRequest("SUBMIT_SIGNED_SIGNATURE_ELEMENTS");
		req.setRequestId(UUID.randomUUID().toString());
		req.setItemId(file.getId());
		req.setObjectId(mBinder.getObjectId());
		if (!TextUtils.isEmpty(jwt)) {
			req.addDataItem("jwt", jwt);
		}
		Log.i("BinderInteractor", "submitSignatureFile: req={}", req);
		client.sendRequest(req, new ResponseListener() {
			@Override
			public void onResponse(JsonResponse resp, String reqId) {
				if (resp.getStatus() == ResponseStatus.SUCCESS) {
					if (listener != null) {
						listener.onSuccess(null);
					}
                    // The file must be a SignDocument on the success path, because it is cast
                    // here. Event code 511 is posted only when that document reports
                    // isCompleted().
                    if (((SignDocument) file).isCompleted()) {
                        org.greenrobot.eventbus.EventBus.getDefault().post(MessageBusEvent.obtainWithObject(mBinder.getObjectId(), 511, file.getCreatedTime()));
                    }
				} else {
					if (listener != null) {
						listener.onError2(resp.getErrorCode(), resp.getMessage());
					}
				}
			}
		});
	}

	@Override
	public void deleteItem(BinderItem file, ResultListener<Void> listener) {
		if (file == null) {
			Log.w("BinderInteractor", "deleteSignatureFile: < file> cannot be null!");
			return;
		}
		ApiRequest req = new ApiRequest("DELETE_BOARD_SIGNATURE");
		req.setRequestId(UUID.randomUUID().toString());
		req.setObjectId(mBinder.getObjectId());
		req.addDataItem("signature_id", file.getId());
        // The creation time is captured before sending, so the event posted on success carries the
        // value from when the request was made.
        long dateCreated = file.getCreatedTime();
		Log.i("BinderInteractor", "deleteSignatureFile: req={}", req);
		client.sendRequest(req, new ResponseListener() {
			@Override
			public void onResponse(JsonResponse resp, String reqId) {
				if (resp.getStatus() == ResponseStatus.SUCCESS) {
					if (listener != null) {
						listener.onSuccess(null);
					}
                    org.greenrobot.eventbus.EventBus.getDefault().post(MessageBusEvent.obtainWithObject(mBinder.getObjectId(), 509, dateCreated));
				} else {
					if (listener != null) {
						listener.onError2(resp.getErrorCode(), resp.getMessage());
					}
				}
			}
		});
	}

	@Override
	public void deleteTodo(Task todo, ResultListener<Void> listener) {
		if (todo == null) {
			Log.w("BinderInteractor", "deleteTodo: cannot delete null to-do!");
			if (listener != null) {
				listener.onError2(404, "no to-do object");
			}
			return;
		}
		ApiRequest req = new ApiRequest("PURE_FLOW_REQUEST_DELETE");
		req.setRequestId(UUID.randomUUID().toString());
		req.addDataItem("item_id", todo.getId());
		req.setObjectId(mBinder.getObjectId());
		long updatedTime = todo.getUpdatedTime();
		Log.i("BinderInteractor", "deleteTodo(), req={}", req);
		client.sendRequest(req, new ResponseListener() {
			@Override
			public void onResponse(JsonResponse resp, String reqId) {
				if (resp.getStatus() == ResponseStatus.SUCCESS) {
					if (listener != null) {
						listener.onSuccess(null);
					}
					org.greenrobot.eventbus.EventBus.getDefault().post(MessageBusEvent.obtainWithObject(mBinder.getObjectId(), 512, updatedTime));
				} else {
					if (listener != null) {
						listener.onError2(resp.getErrorCode(), resp.getMessage());
					}
				}
			}
		});
	}

	@Override
	public void putPreferences(Map<String, String> tagMap, ResultListener<Void> listener) {
		ApiRequest req = new ApiRequest("BOARD_CREATE_TAG");
		req.setRequestId(UUID.randomUUID().toString());
		if (tagMap != null) {
			List<JSONObject> list = new ArrayList<>();
			Set<Map.Entry<String, String>> entries = tagMap.entrySet();
			// The try wraps the whole loop, so a JSONException stops it, and only the entries
			// built before the failure are sent.
			try {
				for (Map.Entry<String, String> entry : entries) {
					if (entry == null) {
						continue;
					}
					String key = entry.getKey();
					String value = entry.getValue();
					if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
						JSONObject object = new JSONObject();
						object.put("key", key);
						object.put("value", value);
						list.add(object);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (!list.isEmpty()) {
				req.addDataItem("tags", list);
			}
		}
		req.setObjectId(mBinder.getObjectId());
		Log.i("BinderInteractor", "createTags(), req={}", req);
		client.sendRequest(req, new ResponseListener() {
			@Override
			public void onResponse(JsonResponse resp, String reqId) {
				if (resp.isSuccess()) {
					if (listener != null) {
						listener.onSuccess(null);
					}
				} else {
					if (listener != null) {
						listener.onError2(resp.getErrorCode(), resp.getMessage());
					}
				}
			}
		});
	}

	@Override
	public void saveMap(Map<String, String> tagMap, ResultListener<Void> listener) {
		ApiRequest req = new ApiRequest("BOARD_CREATE_OR_UPDATE_TAG");
		req.setRequestId(UUID.randomUUID().toString());
		if (tagMap != null) {
			List<JSONObject> list = new ArrayList<>();
			Set<Map.Entry<String, String>> entries = tagMap.entrySet();
			try {
				for (Map.Entry<String, String> entry : entries) {
					if (entry == null) {
						continue;
					}
					String key = entry.getKey();
					String value = entry.getValue();
					if (StringUtils.isNotEmpty(key)) {
						JSONObject object = new JSONObject();
						object.put("key", key);
						object.put("value", value);
						list.add(object);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (!list.isEmpty()) {
				req.addDataItem("tags", list);
			}
		}
		req.setObjectId(mBinder.getObjectId());
		Log.i("BinderInteractor", "createUniqueTags(), req={}", req);
		client.sendRequest(req, new ResponseListener() {
			@Override
			public void onResponse(JsonResponse resp, String reqId) {
				if (resp.isSuccess()) {
					if (listener != null) {
						listener.onSuccess(null);
					}
				} else {
					if (listener != null) {
						listener.onError2(resp.getErrorCode(), resp.getMessage());
					}
				}
			}
		});
	}

	@Override
	public void saveBoard(String title, String description, ResultListener<Void> listener) {
		Log.d("BinderInteractor", "update: title={}, description={}", title, description);
		ApiRequest req = new ApiRequest("UPDATE_BOARD");
		req.setRequestId(UUID.randomUUID().toString());
		req.setObjectId(mBinder.getObjectId());
		req.addDataItem("name", title);
		req.addDataItem("description", description == null ? "" : description );
		Log.i("BinderInteractor", "update(), req={}", req);
		client.sendRequest(req, new ResponseListener() {
			@Override
			public void onResponse(JsonResponse resp, String reqId) {
				if (resp.getStatus() == ResponseStatus.SUCCESS) {
					if (listener != null) {
						listener.onSuccess(null);
					}
				} else {
					if (listener != null) {
						listener.onError2(resp.getErrorCode(), resp.getMessage());
					}
				}
			}
		});
	}

	@Override
	public void removeTag(String description, ResultListener<Void> listener) {
		String value = description == null ? "" : description;
		String reqId = UUID.randomUUID().toString();
		ApiRequest req = new ApiRequest("UPDATE_BOARD");
		req.setObjectId(mBinder.getObjectId());
		req.setRequestId(reqId);
		req.addDataItem("description", value);
		Log.i("BinderInteractor", "updateDescription(), request={}", req);
		client.sendRequest(req, new ResponseListener() {
			@Override
			public void onResponse(JsonResponse resp, String reqId) {
				if (resp.getStatus() == ResponseStatus.SUCCESS) {
					if (listener != null) {
						listener.onSuccess(null);
					}
				} else {
					if (listener != null) {
						Log.e("BinderInteractor", "Error when delete binder: {}", resp.getMessage());
						listener.onError2(resp.getErrorCode(), resp.getMessage());
					}
				}
			}
		});
	}

    public void finalizeSignatureFile(BinderItem file, ResultListener<Void> listener) {
        // Sends START_SIGNATURE for the file; a null file only logs and returns.
        if (file == null) {
            Log.w("BinderInteractor", "finalizeSignatureFile: < file> cannot be null!");
            return;
        }
        ApiRequest req = new ApiRequest("START_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(file.getId());
        req.setObjectId(mBinder.getObjectId());
        Log.i("BinderInteractor", "finalizeSignatureFile: req={}", req);
        client.sendRequest(req, new ResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError2(resp.getErrorCode(), resp.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends UPDATE_BOARD_SIGNATURE. file must be non-null, since its id is read without a check.
     * Name and order_number, sent as a string, go only when non-empty; sign_by_order is sent every
     * time.
     */
    public void updateFile(BinderItem file, String name, String orderNumber, boolean signByOrder, ResultListener<Void> listener) {
        ApiRequest req = new ApiRequest("UPDATE_BOARD_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mBinder.getObjectId());
        req.setItemId(file.getId());
        if (!StringUtils.isEmpty(name)) {
            req.addDataItem("name", name);
        }
        if (!StringUtils.isEmpty(orderNumber)) {
            req.addDataItem("order_number", orderNumber);
        }
        req.addDataItem("sign_by_order", signByOrder);
        Log.i("BinderInteractor", "updateSignatureFile: req={}", req);
        client.sendRequest(req, new ResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError2(resp.getErrorCode(), resp.getMessage());
                    }
                }
            }
        });
    }

	@Override
	public void listAll(final ResultListener<List<GroupMembership>> listener) {
		if (mBinder == null) {
			Log.w("BinderInteractor", "retrieveTeams(), <mBinder> cannot be null!");
			return;
		}
		ApiRequest req = new ApiRequest("RETRIEVE_LIST");
		req.setRequestId(UUID.randomUUID().toString());
		req.setObjectId(mBinder.getObjectId());
		req.addDataItem("property", "teams");
		Log.i("BinderInteractor", "retrieveTeams(), req={}", req);
		client.sendRequest(req, new ResponseListener() {
			@Override
			public void onResponse(JsonResponse resp, String reqId) {
				handleTeamsResponse2(resp, listener);
			}
		});
	}

	@Override
	public void listArchived(boolean excludeOwnerLevel, final ResultListener<List<GroupMembership>> listener) {
		unsubscribeMembers();
		final ApiRequest req = new ApiRequest("RETRIEVE_LIST");
		mBinderMembersRequestId = UUID.randomUUID().toString();
		client.addSubscription(mBinderMembersRequestId, new SubscriptionListener() {
			@Override
			public void onSubscribed(JsonResponse resp, String reqId) {
				handleMembersResponse2(resp, listener, excludeOwnerLevel);
			}

			@Override
			public void onUpdated(JsonResponse resp, String reqId) {
				handleMembersUpdate2(resp, excludeOwnerLevel);
			}
		});

		req.setRequestId(mBinderMembersRequestId);
		req.setObjectId(mBinder.getObjectId());
		req.setSubscribe(true);
		req.addDataItem("property", "users");
		Log.i("BinderInteractor", "subscribeMembers(), req={}", req);
		client.subscribe(req);
	}

	@Override
	public void changePassword(String meetKey, String name, String email, final ResultListener<Void> listener) {
		ApiRequest req = new ApiRequest("CREATE_WAITING_USER");
		req.setRequestId(UUID.randomUUID().toString());
		req.addDataItem("meet_key", meetKey);
		if (!TextUtils.isEmpty(name)) {
			req.addDataItem("name", name);
		}
		if (!TextUtils.isEmpty(email)) {
			req.addDataItem("email", email);
		}

		Log.d("BinderInteractor", "createWaitingRoomUserWithSessionCode() req={}", req);
		client.sendRequest(req, new ResponseListener() {
			@Override
			public void onResponse(JsonResponse resp, String reqId) {
				if (resp.getStatus() == ResponseStatus.SUCCESS) {
					if (listener != null) {
						listener.onSuccess(null);
					}
				} else {
					if (listener != null) {
						listener.onError2(resp.getErrorCode(), resp.getMessage());
					}
				}
			}
		});
	}

	@Override
	public void addEntry(String boardId, String name, String email, final ResultListener<Void> listener) {
		ApiRequest req = new ApiRequest("CREATE_WAITING_USER");
		req.setRequestId(UUID.randomUUID().toString());
		req.setObjectId(boardId);
		if (!TextUtils.isEmpty(name)) {
			req.addDataItem("name", name);
		}
		if (!TextUtils.isEmpty(email)) {
			req.addDataItem("email", email);
		}

		Log.d("BinderInteractor", "createWaitingRoomUser() req={}", req);
		client.sendRequest(req, new ResponseListener() {
			@Override
			public void onResponse(JsonResponse resp, String reqId) {
				if (resp.getStatus() == ResponseStatus.SUCCESS) {
					if (listener != null) {
						listener.onSuccess(null);
					}
				} else {
					if (listener != null) {
						listener.onError2(resp.getErrorCode(), resp.getMessage());
					}
				}
			}
		});
	}

    @Override
    public void sendBatch(Resource resource, List<String> toEmails, String message, final ResultListener<Void> listener) {
        if (resource == null) {
            Log.w("BinderInteractor", "emailPublicViewUrl(), no resource!");
            return;
        }
        if (toEmails == null || toEmails.isEmpty()) {
            Log.w("BinderInteractor", "emailPublicViewUrl(), <emails> cannot be empty!");
            return;
        }
        ApiRequest req = new ApiRequest("EMAIL_RESOURCE_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mBinder.getObjectId());
        req.addDataItem("resource_id", resource.getId());
        req.addDataItem("emails", toEmails);
        if (StringUtils.isNotEmpty(message)) {
            req.addDataItem("message", message);
        }

        Log.i("BinderInteractor", "emailPublicViewUrl(), req={}", req);
        client.sendRequest(req, new ResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError2(resp.getErrorCode(), resp.getMessage());
                    }
                }
            }
        });
    }

	@Override
	public void moveEntry(Resource source, UserBinder destination, Folder destinationFolder, String destinationFileName, final ResultListener<Void> listener) {
		if (source == null || destination == null) {
			Log.w("BinderInteractor", "copyResource(), <resource> or <binder> cannot be null");
			return;
		}
		ApiRequest req = new ApiRequest("BOARD_COPY_RESOURCE");
		req.setRequestId(UUID.randomUUID().toString());
		req.setObjectId(mBinder.getObjectId());
		req.addDataItem("resource_id", source.getId());
		req.addDataItem("to_board_id", destination.getBinderId());
		if (destinationFolder != null) {
			req.addDataItem("to_folder_id", destinationFolder.getId());
		}
		if (!TextUtils.isEmpty(destinationFileName)) {
			req.addDataItem("new_file_name", destinationFileName);
		}
		Log.i("BinderInteractor", "copyResource(), req={}", req);
		client.sendRequest(req, new ResponseListener() {
			@Override
			public void onResponse(JsonResponse resp, String reqId) {
				if (resp.getStatus() == ResponseStatus.SUCCESS) {
					if (listener != null) {
						listener.onSuccess(null);
					}
				} else {
					if (listener != null) {
						listener.onError2(resp.getErrorCode(), resp.getMessage());
					}
				}
			}
		});
	}

	@Override
    public void requestAccessPassword(final ResultListener<String> listener) {
        ApiRequest req = new ApiRequest("RESET_INVITE_CODE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mBinder.getObjectId());
        Log.d("BinderInteractor", "resetInviteCode, req={}", req);
        client.sendRequest(req, (resp, reqId) -> onInviteCodeReset(listener, resp, reqId));
    }

    @Override
    public void flush(final ResultListener<Void> listener) {
		ApiRequest req = new ApiRequest("BOARD_SEND_TYPING_INDICATION");
		req.setRequestId(UUID.randomUUID().toString());
		req.setObjectId(mBinder.getObjectId());
		Log.i("BinderInteractor", "sendTypingIndication(), req={}", req);
		client.sendRequest(req, new ResponseListener() {
			@Override
			public void onResponse(JsonResponse resp, String reqId) {
				if (resp.getStatus() == ResponseStatus.SUCCESS) {
					if (listener != null) {
						listener.onSuccess(null);
					}
				} else {
					if (listener != null) {
						listener.onError2(resp.getErrorCode(), resp.getMessage());
					}
				}
			}
		});
    }

    /**
     * Same async fill pattern as retrieveMembers, with tags parsed by addTags.
     */
    public List<KeyValueEntry> retrieveTags() {
        ArrayList<KeyValueEntry> list = new ArrayList<KeyValueEntry>();

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mBinder.getObjectId());
        req.addDataItem("property", "tags");
        Log.d("BinderInteractor", "retrieveTags, req={}", req);
        client.sendRequest(req, (resp, reqId) -> addTags(list, resp, reqId));
        return list;
    }

	/**
	 * Parses into new objects and leaves the shared tags map alone; failed answers add nothing.
	 */
	private void addTags(final ArrayList<KeyValueEntry> list,final  JsonResponse resp, final String reqId) {
        Log.d("BinderInteractor", "retrieveTags, resp={}", resp);
        if (resp.isSuccess()) {
            Collection<KeyValueEntry> users = parseTags(resp, mBinder.getObjectId());
            list.addAll(users);
        }
    }

    @Override
    public void markRead(GroupMembership user, final ResultListener<Void> listener) {
        if (user == null) {
            throw new IllegalArgumentException("<member> must not be null!");
        }
        ApiRequest req = new ApiRequest("BOARD_SET_OWNER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mBinder.getObjectId());
        req.addDataItem("boarduser_id", user.getId());
        Log.i("BinderInteractor", "setMemberAsOwner(), req={}", req);
        client.sendRequest(req, new ResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError2(resp.getErrorCode(), resp.getMessage());
                    }
                }
            }
        });
    }

    @Override
    public void listDrafts(final ResultListener<List<GroupMembership>> listener) {
        unsubscribeTeams();
        final ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        mSubscribeTeamsRequestId = UUID.randomUUID().toString();
        client.addSubscription(mSubscribeTeamsRequestId, new SubscriptionListener() {
            @Override
            public void onSubscribed(JsonResponse res, String reqId) {
                handleTeamsResponse2(res, listener);
            }

            @Override
            public void onUpdated(JsonResponse res, String reqId) {
                handleTeamsUpdate2(res);
            }
        });

        req.setRequestId(mSubscribeTeamsRequestId);
        req.setObjectId(mBinder.getObjectId());
        req.setSubscribe(true);
        req.addDataItem("property", "teams");
        Log.i("BinderInteractor", "subscribeTeams(), req={}", req);
        client.subscribe(req);
    }

	@Override
	public void trashItem(GroupMembership user, ResultListener<Void> listener) {
		ApiRequest req = new ApiRequest("BOARD_EXPEL_USER");
		req.setRequestId(UUID.randomUUID().toString());
		req.setObjectId(mBinder.getObjectId());
		req.addDataItem("user_id", user.getId());
		Log.i("BinderInteractor", "removeMember(), req={}", req);
		client.sendRequest(req, new ResponseListener() {
			@Override
			public void onResponse(JsonResponse resp, String reqId) {
				if (resp.getStatus() == ResponseStatus.SUCCESS) {
					if (listener != null) {
						listener.onSuccess(null);
					}
				} else {
					if (listener != null) {
						listener.onError2(resp.getErrorCode(), resp.getMessage());
					}
				}
			}
		});
	}

    @Override
    public void downloadFile(BinderItem file, boolean copyAnnotations, String destinationFileName, final ResultListener<SignDocument> listener) {
        if (file == null) {
            Log.w("BinderInteractor", "createSignatureFile: no original file!");
            return;
        }
        ApiRequest req = new ApiRequest("CREATE_BOARD_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mBinder.getObjectId());
        req.addDataItem("original_file", file.getId());
        req.addDataItem("copy_annotations", copyAnnotations);
        if (!TextUtils.isEmpty(destinationFileName)) {
            req.addDataItem("new_file_name", destinationFileName);
        }
        Log.i("BinderInteractor", "createSignatureFile: req={}", req);
        client.sendRequest(req, new ResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    // This local file shadows the parameter. On success without content the
                    // listener gets null, otherwise a SignDocument holding the returned
                    // signature_id.
                    SignDocument file = null;
                    JsonData data = resp.getContent();
                    if (data != null) {
                    	file = new SignDocument();
						file.setId(data.getString("signature_id"));
                        file.setObjectId(mBinder.getObjectId());
                    }
                    if (listener != null) {
                        listener.onSuccess(file);
                    }
                } else {
                    if (listener != null) {
                        listener.onError2(resp.getErrorCode(), resp.getMessage());
                    }
                }
            }
        });
    }

	@Override
	public void queryLists(String boardId, final ResultListener<List<SessionRoster>> listener) {
		unsubscribeWaitingUsers();
		final ApiRequest req = new ApiRequest("RETRIEVE_LIST");
		mWaitingUsersRequestId = UUID.randomUUID().toString();
		client.addSubscription(mWaitingUsersRequestId, new SubscriptionListener() {
			@Override
			public void onSubscribed(JsonResponse res, String reqId) {
				handleWaitingUsersResponse2(boardId, res, listener);
			}

			@Override
			public void onUpdated(JsonResponse res, String reqId) {
				handleWaitingUsersUpdate2(boardId, res);
			}
		});

		req.setRequestId(mWaitingUsersRequestId);
		req.setObjectId(boardId);
		req.setSubscribe(true);
		req.addDataItem("property", "waiting_users");
		Log.d("BinderInteractor", "subscribeWaitingRoomUsers(), req={}", req);
		client.subscribe(req);
	}

    /**
     * Adds waiting users to mWaitingUsersMap without clearing it, then reports all entries, so
     * users from a board watched earlier are included. Content must be non-null on success.
     */
    private void handleWaitingUsersResponse2(String boardId, JsonResponse resp, final ResultListener<List<SessionRoster>> listener) {
        if (resp == null) {
            Log.w("BinderInteractor", "handleWaitingUsersResponse(), no response");
            return;
        }
        if (resp.getStatus() == ResponseStatus.SUCCESS) {
            List<JsonData> list = resp.getContent().getList("waiting_users");
            if (list != null) {
                for (JsonData l: list) {
                    String id = l.getString("id");
                    SessionRoster user = mWaitingUsersMap.get(id);
                    if (user == null) {
                        user = new SessionRoster(client, boardId, id);
                        mWaitingUsersMap.put(id, user);
                    }
                }
            }
            if (listener != null) {
                List<SessionRoster> items = new ArrayList<SessionRoster>(mWaitingUsersMap.values());
                listener.onSuccess(items);
            }
        } else {
            if (listener != null) {
                listener.onError2(resp.getErrorCode(), resp.getMessage());
            }
        }
    }

    /**
     * Removes the waiting-room listener locally; mWaitingUsersMap keeps its entries.
     */
    private void unsubscribeWaitingUsers() {
        if (!StringUtils.isEmpty(mWaitingUsersRequestId)) {
            client.removeSubscription(mWaitingUsersRequestId);
            mWaitingUsersRequestId = null;
        }
    }

	@Override
	public void listByFilter(final UserBinder userBinder, final List<String> userIds, final boolean ignoreDismiss, final ResultListener<Map<String, Integer>> listener) {
		ApiRequest req = new ApiRequest("QUERY_RSVP_STATUS");
		req.setRequestId(UUID.randomUUID().toString());
		req.setObjectId(mBinder.getObjectId());
		req.addDataItem("ignore_dismiss", ignoreDismiss);
		req.addDataItem("user_ids", userIds);
		if (userBinder != null) {
			req.addDataItem("userboard_id", userBinder.getId());
		}
		Log.d("BinderInteractor", "retrieveMembersRSVPStatus(), req={}", req);
		client.sendRequest(req, new ResponseListener() {
			@Override
			public void onResponse(JsonResponse resp, String reqId) {
				Log.d("BinderInteractor", "retrieveMembersRSVPStatus(), resp={}", resp);
				if (!resp.isSuccess()) {
					listener.onError2(resp.getErrorCode(), resp.getMessage());
					return;
				}
				JsonData data = resp.getContent();
				if (data == null) {
					listener.onSuccess(Collections.<String, Integer> emptyMap());
					return;
				}
				List<JsonData> list = data.getList("rsvps");
				if (list == null) {
					listener.onSuccess(Collections.<String, Integer> emptyMap());
					return;
				}
				final Map<String, Integer> rsvps = new androidx.collection.ArrayMap<>(list.size());
				for (JsonData l: list) {
					String userId = l.getString("user_id");
					int status = l.getInt("rsvp_status");
					rsvps.put(userId, status);
				}
				listener.onSuccess(rsvps);
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
    @Override
    public void setEnabled(boolean enabled) {
        // Passes the flag to the client for this board's object id; nothing is stored here.
        client.setNotifyEnabled(mBinder.getObjectId(), enabled);
    }

	@Override
	public void setQueryListener(ApiClient.QueryListener listener) {
		// Replaces the waiting-room diff listener; disconnect also clears it.
		mWaitingRoomListener = listener;
	}

	@Override
	public void listItems(boolean excludeOwnerLevel, ResultListener<List<GroupMembership>> listener) {
		if (mBinder == null) {
			Log.w("BinderInteractor", "retrieveMembers(), <mBinder> cannot be null!");
			return;
		}

		final ApiRequest req = new ApiRequest("RETRIEVE_LIST");
		final String reqId = UUID.randomUUID().toString();
		req.setRequestId(reqId);
		req.setObjectId(mBinder.getObjectId());
		req.addDataItem("property", "users");
		Log.i("BinderInteractor", "retrieveMembers(), req={}", req);
		client.sendRequest(req, new ResponseListener() {
			@Override
			public void onResponse(JsonResponse res, String reqId) {
				handleMembersResponse2(res, listener, excludeOwnerLevel);
			}
		});
	}

	@Override
	public List<Resource> getEntries() {
		List<Resource> result = new ArrayList<>();
		List val = client.queryItems(mBinder.getObjectId(), "", "meet_record_all_resources");
		if (val != null) {
			// The raw list is cast to List<String>, so a non-string element throws
			// ClassCastException here.
			for (String key : (List<String>) val) {
				if (StringUtils.isEmpty(key)) {
					continue;
				}
				Resource entity = new Resource();
				entity.setId(key);
				entity.setObjectId(mBinder.getObjectId());
				result.add(entity);
			}
		}
		return result;
	}

	@Override
	public Resource findEntry(long sequence) {
		List val = client.queryItems(mBinder.getObjectId(), "", "meet_record_all_resources");
		if (val != null) {
			for (String key : (List<String>) val) {
				if (StringUtils.isEmpty(key)) {
					continue;
				}
				Resource entity = new Resource();
				entity.setId(key);
				entity.setObjectId(mBinder.getObjectId());
				if (entity.getSequence() == sequence) {
					return entity;
				}
			}
		}
		return null;
	}

	@Override
	public void listSubscriptions(ResultListener<List<KeyValueEntry>> listener) {
		if (mBinder == null) {
			Log.w("BinderInteractor", "subscribeTags: <mBinder> cannot be null!");
			return;
		}
		unsubscribeTags();
		mTagsRequestId = UUID.randomUUID().toString();
		client.addSubscription(mTagsRequestId, new BinderSdkApi.SubscriptionListener() {
			@Override
			public void onSubscribed(JsonResponse resp, String reqId) {
				handleTagsResponse(resp, listener);
			}

			@Override
			public void onUpdated(JsonResponse resp, String reqId) {
				handleTagsUpdate(resp);
			}
		});

		final ApiRequest req = new ApiRequest("RETRIEVE_LIST");
		req.setSubscribe(true);
		req.setRequestId(mTagsRequestId);
		req.setObjectId(mBinder.getObjectId());
		req.addDataItem("property", "tags");
		Log.d("BinderInteractor", "subscribeTags: req={}", req);
		client.subscribe(req);
	}

	@Override
	public void addItem(String userId, String type, ResultListener<Void> listener) {
		Log.i("BinderInteractor", "resendInvitation()");
		String reqId = UUID.randomUUID().toString();
		ApiRequest req = new ApiRequest("RESEND_INVITATION_EMAIL_SMS");
		req.setRequestId(reqId);
		req.setObjectId(mBinder.getObjectId());
		req.addDataItem("user_id", userId);
		req.addDataItem("type", type);
		Log.i("BinderInteractor", "resendInvitation(), request={}", req);
		client.sendRequest(req, new ResponseListener() {
			@Override
			public void onResponse(JsonResponse resp, String reqId) {
				Log.i("BinderInteractor", "resendInvitation(), response={}", resp);
				if (resp.getStatus() == ResponseStatus.SUCCESS) {
					if (listener != null) {
						listener.onSuccess(null);
					}
				} else {
					if (listener != null) {
						listener.onError2(resp.getErrorCode(), resp.getMessage());
					}
				}
			}
		});
	}
}
