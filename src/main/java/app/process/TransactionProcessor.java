/*
 * Sends step actions of transactions to each transaction's callback URL and tracks their progress
 * across a run. processBatch, processStep and processReadyActions turn steps into ProcessingAction
 * entries in the shared pendingActions set, post each one through handleAppCallback with OkHttp,
 * and arm a per-action timeout on TimeoutHandler. Board updates arriving through
 * transactionListener, HTTP failures and timeouts all lead to notifyProcessResult, which recounts
 * total, done and failed actions, reports the counts to ProgressListeners, and clears the run once
 * all its actions are done. Static helpers build JSON bodies and relay generic HTTP POSTs through
 * the service client. onChanged tears the singleton down, so the next getInstance builds a fresh
 * one.
 */
package app.process;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.event.TransactionEvent;
import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;
import app.meet3.BinderInteractorImpl;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import app.model.BinderTransaction;
import app.model.GroupMembership;
import app.model.Transaction;
import app.model.UserBinder;
import app.res.MepClientInternal;
import app.sdk.SdkContext;
import app.sync.ItemChangeListener;
import app.sync.SessionManager;
import session.ServiceLocator;
import app.sync.TransactionBoardSync;
import app.util4.ActorNameUtils;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;

import com.belrazo.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TransactionProcessor implements TransactionBoardSync.Listener {
    private static final String TAG = "m";

    /**
     * Singleton, created lazily by getInstance and reset to null by onChanged.
     */
    private static volatile TransactionProcessor instance;
    /**
     * Actions of the current run. processBatch and processStep empty it only when no run is in
     * progress, so a call made while processing adds to the same counts.
     */
    private final Set<ProcessingAction> pendingActions = new ArraySet<>();
    private final ArraySet<ProgressListener> listeners = new ArraySet();
    /**
     * Delivers two kinds of message: per-action timeouts whose what is the action id, and the
     * shared processMessage that re-runs notifyProcessResult on the handler's thread.
     */
    private final TimeoutHandler handler = new TimeoutHandler();
    /**
     * True while some pending action is neither done nor failed. It is set directly when a run
     * starts and recomputed by each notifyProcessResult.
     */
    private boolean processing = false;
    /**
     * Source of user Transaction objects; processStep looks its matches up here, and both
     * listeners are registered with it.
     */
    private final TransactionBoardSync transactionManager;
    /**
     * Attached only while a run is active, to follow board changes to the transactions behind
     * pending actions.
     */
    private final ItemChangeListener<Transaction> transactionListener = new ItemChangeListener<Transaction>() {
        @Override
        public void onItemsAdded(Collection<Transaction> items) {
            if (pendingActions.isEmpty()) {
                return;
            }

            if (!processing) {
                return;
            }

            // For each pending action whose transaction appears among the added items, its timeout
            // is cancelled once the step has moved on (past draft, or status other than 0). The
            // break stops scanning items for that action after its first match.
            boolean foundAction = false;
            for (ProcessingAction action : pendingActions) {
                for (Transaction transaction : items) {
                    if (transaction.equals(action.transaction)) {
                        if (shouldSkip(action.transaction, action.step)) {
                            handler.removeMessages(action.id);
                        }
                        foundAction = true;
                        break;
                    }
                }
            }

            // Recounts only when a pending transaction was involved, so unrelated additions do not
            // notify listeners.
            if (foundAction) {
                Log.d(TAG, "Processing, update event received.");
                notifyProcessResult();
            }
        }

        @Override
        public void onItemsUpdated(Collection<Transaction> items) {

        }

        // Deleted transactions take their actions out of the set, which also shrinks the reported
        // total.
        @Override
        public void onItemsRemoved(Collection<Transaction> items) {
            if (pendingActions.isEmpty()) {
                return;
            }

            boolean foundAction = false;
            // Removal goes through the iterator so the set is not changed behind the running loop.
            Iterator<ProcessingAction> it = pendingActions.iterator();
            while (it.hasNext()) {
                ProcessingAction action = it.next();
                for (Transaction transaction : items) {
                    if (transaction.equals(action.transaction)) {
                        it.remove();
                        foundAction = true;
                        break;
                    }
                }
            }

            if (!foundAction) {
                return;
            }

            // Actions are dropped even when no run is active, but listeners hear about it only
            // while processing.
            if (!processing) {
                return;
            }

            Log.d(TAG, "Processing, delete event received.");
            notifyProcessResult();
        }
    };

    /**
     * Registering this object as a board listener lets onChanged reset the singleton.
     */
    private TransactionProcessor() {
        transactionManager = SessionManager.getInstance().getUserManager();
        transactionManager.addListener(this);
    }

    /**
     * Flags the action as failed and queues a single processMessage. Removing any queued one first
     * collapses several failures in a row into one recount, and the recount runs on the handler's
     * thread even when called from an OkHttp callback thread.
     */
    private void markTimedOut(ProcessingAction action) {
        action.timedOut = true;
        handler.removeMessages(ProcessingAction.processMessage);
        handler.sendEmptyMessage(ProcessingAction.processMessage);
    }

    /**
     * 调用REST APIs进行Http Post
     *
     * @param url      The url which will be posted to
     * @param payload  The body content of post for the url
     * @param headers  The header content of post for the url
     * @param listener The request result listener
     */
    public static void sendHttpRequest(String url, String payload, Map<String, String> headers,
                                       ResultListener<String> listener) {
        Log.d(TAG, "sendHttpRequest: url={}", url);
        String action = "SEND_HTTP_REQUEST";
        // The POST is wrapped as a SEND_HTTP_REQUEST request with a fresh random request id and
        // the profile title as object id; it travels through the service client rather than
        // OkHttp, and the reply goes to handleHttpResponse.
        ApiRequest req = new ApiRequest(action);
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(MyProfileInteractorImpl.getInstance().getTitle());
        req.putData("method", "POST");
        req.putData("url", url);
        req.putData("payload", payload);
        // extra_headers is added only when there is at least one header; the fallback in
        // forwardHttpRequest passes null here.
        if (headers != null && !headers.isEmpty()) {
            req.putData("extra_headers", headers);
        }
        ServiceLocator.getClient().sendRequest(req, (resp, requestId) -> {
            handleHttpResponse(listener, resp, requestId);
        });
    }

    /**
     * 请求失败时，需要识别哪个Action
     */
    private static String describeAction(BinderTransaction transaction, BinderTransaction.Step step,
                                         BinderTransaction.StepAction action) {
        // For example binder B, sequence 3, step 2 and action a give ProcessingAction{binder=B,
        // id=3, step=2, action=a}.
        return "ProcessingAction{binder=" + transaction.getDisplayId() + ", id=" + transaction.getSequence()
                + ", step=" + step.getSequence() + ", action=" + action.id + "}";
    }

    /**
     * 通过集成接口转发Http POST，转发失败时，再直接发送HTTP Post
     */
    public static void forwardHttpRequest(String url, String payload, String refreshToken,
                                          ResultListener<String> listener) {
        Log.d(TAG, "forwardHttpRequest: url={}", url);

        // Builds an integration envelope: method, url, one Content-Type header entry of
        // application/json, and the payload parsed as a JSON object under body.json.
        JSONObject req = new JSONObject();
        try {
            req.put("method", "POST");
            req.put("url", url);
            JSONArray headers = new JSONArray();
            JSONObject header = new JSONObject();
            header.put("name", "Content-Type");
            header.put("value", "application/json");
            headers.put(header);
            req.put("headers", headers);

            JSONObject body = new JSONObject();
            body.put("json", new JSONObject(payload));
            req.put("body", body);
        } catch (JSONException e) {
            Log.e(TAG, "forwardHttpRequest: error={}", e);
            e.printStackTrace();
        }

        Map<String, String> headerMap = new HashMap<>();
        // The refresh token goes in Authorization as an Integration access_token value.
        headerMap.put("Authorization", String.format("Integration access_token=%s", refreshToken));

        // Posts the envelope to the integration requests endpoint on the base domain. On error,
        // onError2 posts the original payload straight to url with no extra headers, and the
        // caller's listener gets the result of that second attempt.
        sendHttpRequest(String.format("https://%s/integration/requests",
                        MepClientInternal.getBaseDomain()), req.toString(), headerMap,
                new ResultListener<String>() {
                    @Override
                    public void onSuccess(String o) {
                        Log.d(TAG, "forwardHttpRequest: success");
                        // A null listener leaves the success only logged.
                        if (listener != null) {
                            listener.onSuccess(o);
                        }
                    }

                    @Override
                    public void onError2(int errCode, String errMsg) {
                        Log.e(TAG, "forwardHttpRequest: errorCode={}, message={}", errCode,
                                errMsg);
                        sendHttpRequest(url, payload, null, listener);
                    }
                });
    }

    /**
     * Builds an alternate body: transobject_id instead of transaction_id, button_type from the
     * action name instead of button_id, payload only when non-empty, and an assignee that includes
     * name and phone. JSON failure returns an empty string rather than null.
     */
    public static String generateNewRequestBody(BinderTransaction transaction, BinderTransaction.Step step, BinderTransaction.StepAction action) {
        try {
            JSONObject object = new JSONObject();
            // The numeric sequences are sent as strings through String.valueOf.
            object.put("binder_id", transaction.getDisplayId());
            object.put("transobject_id", String.valueOf(transaction.getSequence()));
            object.put("step_id", String.valueOf(step.getSequence()));

            String buttonType = action.getActionName();
            if (!TextUtils.isEmpty(buttonType)) {
                object.put("button_type", buttonType);
            }

            if (!TextUtils.isEmpty(action.payload)) {
                object.put("payload", action.payload);
            }

            JSONObject assignee = generateUserInfo(step, true);
            Log.d(TAG, "generateNewRequestBody: assignee={}", assignee);
            if (assignee != null) {
                object.put("assignee", assignee);
            }

            return object.toString();
        } catch (JSONException e) {
            Log.i(TAG, "Failed to generate request body for " + describeAction(transaction, step, action), e);
            return "";
        }
    }

    /**
     * Body posted by handleAppCallback and processV2: binder, transaction and step ids as strings,
     * the button id and payload, plus an assignee without name or phone. It returns null on JSON
     * failure, which both callers treat as a failed action.
     */
    private static String generateRequestBody(BinderTransaction transaction,
                                              BinderTransaction.Step step,
                                              BinderTransaction.StepAction action) {

        try {
            JSONObject json = new JSONObject();

            json.put("binder_id", transaction.getDisplayId());
            json.put("transaction_id", String.valueOf(transaction.getSequence()));
            json.put("step_id", String.valueOf(step.getSequence()));
            json.put("button_id", action.id);
            // A null payload leaves the key out, since JSONObject.put with a null value removes
            // the name.
            json.put("payload", action.payload);

            JSONObject assignee = generateUserInfo(step, false);
            Log.d(TAG, "generateRequestBody: assignee={}", assignee);
            if (assignee != null) {
                json.put("assignee", assignee);
            }

            return json.toString();
        } catch (JSONException e) {
            Log.i(TAG, "Failed to composite Json body for " + describeAction(transaction,
                    step, action), e);
            return null;
        }
    }

    /**
     * Returns null when the step has no assignee. Otherwise it returns an object holding only the
     * non-empty values among user_id, email and unique_id, with name and phone_number added only
     * when isNewAction is true; the object is empty if every value is empty.
     */
    private static JSONObject generateUserInfo(BinderTransaction.Step step, boolean isNewAction) {
        Log.d(TAG, "generateUserInfo: isNewAction={}", isNewAction);
        GroupMembership assignee = step.getAssignee();
        if (assignee != null) {
            try {
                JSONObject json = new JSONObject();
                String userId = assignee.getUserId();
                if (!TextUtils.isEmpty(userId)) {
                    json.put("user_id", userId);
                }

                String email = assignee.getEmail();
                if (!TextUtils.isEmpty(email)) {
                    json.put("email", email);
                }

                String uniqueId = assignee.getUniqueId();
                if (!TextUtils.isEmpty(uniqueId)) {
                    json.put("unique_id", uniqueId);
                }

                if (isNewAction) {
                    String name = ActorNameUtils.getUserFallbackName(assignee);

                    if (!TextUtils.isEmpty(name)) {
                        json.put("name", name);
                    }

                    String phoneNumber = assignee.getPhoneNumber();
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        json.put("phone_number", phoneNumber);
                    }
                }

                return json;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        return null;
    }

    /**
     * After onChanged has set instance to null, the next call creates a new processor that
     * registers with the current session's user manager.
     */
    public static TransactionProcessor getInstance() {
        if (instance == null) {
            instance = new TransactionProcessor();
        }
        return instance;
    }

    /**
     * Sends one pending action to its transaction's callback URL and arms its timeout. An action
     * whose transaction has no URL returns at once and keeps its earlier timedOut state.
     */
    private void handleAppCallback(ProcessingAction item) {
        String url = item.transaction.getCallbackUrl();
        Log.d(TAG, "handleTransactionCallbackForApp: url={}", url);
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // Clearing the flag first makes a retried action count as in flight again instead of
        // failed.
        item.timedOut = false;

        String json = generateRequestBody(item.transaction, item.step, item.action);

        // Without a body no request is sent, and the action is marked failed at once.
        if (json == null) {
            markTimedOut(item);
            return;
        }

        // The step timeout, in milliseconds, serves both as the OkHttp connect timeout and as the
        // delay of this action's timeout message.
        final long timeout = item.transaction.getStepTimeout();

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS
                ).build();

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
        Request req = new Request.Builder().url(url).post(body).build();

        // enqueue returns at once; the callbacks run later on OkHttp threads and report failures
        // through markTimedOut.
        client.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "send request for " + item.toString() + " caught exception, {}", e);
                // A failure that arrives after the step has already moved on is ignored.
                if (shouldSkip(item.transaction, item.step)) {
                    return;
                }

                markTimedOut(item);
            }

            @Override
            public void onResponse(Call call, Response response) {

                Log.d(TAG, "send request for {}, receive response({})", item.toString(), response);

                if (shouldSkip(item.transaction, item.step)) {
                    response.close();
                    return;
                }

                // HTTP 200 counts as success unless the reply has an error object and no non-empty
                // top-level message. An unparseable body fails the action, and any other status
                // closes the response and fails it too.
                if (response.code() == 200) {
                    try {
                        JSONObject json = new JSONObject(response.body().string());

                        JSONObject error = json.optJSONObject("error");
                        if (error != null) {
                            String msg = json.optString("message", "");
                            if (TextUtils.isEmpty(msg)) {
                                markTimedOut(item);
                            }
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "send request for " + item.toString() + ", parse response caught exception.", e);
                        markTimedOut(item);
                    }
                } else {
                    response.close();
                    markTimedOut(item);
                }
            }
        });

        // The step is submitted right after the request is queued, without waiting for the reply,
        // and with a null listener.
        item.transaction.submitStep(item.step, null);

        // The timeout is armed only while the step is still open and the action is not already
        // flagged; if an early failure callback has already set timedOut, no timeout is queued.
        if (!shouldSkip(item.transaction, item.step)) {
            if (!item.needsRetry()) {
                handler.sendEmptyMessageDelayed(item.id, timeout);
            }
        }
    }

    /**
     * Hands the step to the SDK provider as a TransactionEvent that carries the ids, payload,
     * callback URL and timeout. It returns false only when no provider is set. Events sent this
     * way are not put into pendingActions, so they add nothing to the progress counts.
     */
    private boolean handleSdkCallback(String binder, BinderTransaction transaction,
                                      BinderTransaction.Step step, BinderTransaction.StepAction action) {
        app.ui.listener.Callback<TransactionEvent> callback = SdkContext.getInstance().getProvider();
        if (callback == null) {
            Log.w(TAG, "handleTransactionCallbackForSdk(): no transaction callback!");
            return false;
        }
        TransactionEvent evt = new TransactionEvent(binder, transaction.getSequence(),
                String.valueOf(step.getSequence()), action.id, action.payload,
                transaction.getCallbackUrl(), transaction.getStepTimeout());

        callback.onEvent(null, evt);
        return true;
    }

    /**
     * Reports whether the board behind refreshToken holds a transaction with the given sequence.
     * The item is first loaded by token: a null item gives false, a transaction board is searched
     * directly, and any other item has its transactions fetched over a separate client.
     */
    public static void isTransactionPresent(String refreshToken,
                                            String transactionId,
                                            ResultListener<Boolean> callback) {

        class BoardItemListener implements ResultListener<UserBinder> {
            boolean containsTransaction(List<? extends BinderTransaction> transactions) {
                for (BinderTransaction transaction : transactions) {
                    // Sequences are compared as strings, so 42 matches "42" but not "042".
                    if (String.valueOf(transaction.getSequence()).equals(transactionId)) {
                        return true;
                    }
                }

                return false;
            }

            @Override
            public void onSuccess(UserBinder binder) {
                if (binder == null) {
                    callback.onSuccess(false);
                    return;
                }

                if (binder.isTransaction()) {
                    callback.onSuccess(containsTransaction(binder.retrieveTransactions()));
                    return;
                }

                // fetch transactions if necessary
                fetchTransactions();
            }

            /**
             * Opens a BinderActionsFactory client whose list fetch starts from onOnlineChanged.
             * Each result or error path disconnects the client before reporting to the caller.
             */
            private void fetchTransactions() {
                ApiClient client = new BinderActionsFactory();
                ResultListener<List<BinderTransaction>> listener = new ResultListener<List<BinderTransaction>>() {
                    @Override
                    public void onSuccess(List<BinderTransaction> transactions) {
                        boolean isPresent = containsTransaction(transactions);
                        client.disconnect();
                        callback.onSuccess(isPresent);
                    }

                    @Override
                    public void onError2(int errCode, String errMsg) {
                        client.disconnect();
                        BoardItemListener.this.onError2(errCode, errMsg);
                    }
                };

                ApiClient.EventListener2 eventListener = new ApiClient.FullListenerAdapter() {
                    @Override
                    public void onFailure(int errCode, String errMsg) {
                        client.disconnect();
                        // Failures and warnings both end as errors through BoardItemListener's
                        // onError2, with the warning code used as the error code.
                        onError2(errCode, errMsg);
                    }

                    @Override
                    public void onWarning(int warnCode, String warnMsg) {
                        client.disconnect();
                        onError2(warnCode, warnMsg);
                    }

                    @Override
                    public void onOnlineChanged(boolean online) {
                        client.fetchLists(listener);
                    }
                };

                client.setEventListener(eventListener);
                client.fetchDetails(refreshToken, null);
            }

            @Override
            public void onError2(int errCode, String errMsg) {
                // Errors are passed on unchanged when a callback was given.
                if (callback != null) {
                    callback.onError2(errCode, errMsg);
                }
            }
        }

        ResultListener<UserBinder> listener = new BoardItemListener();
        BinderInteractorImpl impl = new BinderInteractorImpl();
        impl.getItemByToken(refreshToken, listener);
    }

    /**
     * A step needs no more processing once its transaction is past draft or the step's status is
     * anything other than 0. This check drops stale work before sending, and stale replies or
     * failures after sending.
     */
    private boolean shouldSkip(BinderTransaction transaction, BinderTransaction.Step step) {
        if (transaction.isPastDraft()) {
            return true;
        }

        return (step.getStatus() != 0);
    }

    /**
     * On success the listener gets the content string from the response data, or null when there
     * is no data; otherwise it gets the error code and description. A null listener leaves the
     * response only logged.
     */
    private static void handleHttpResponse(ResultListener<String> listener, JsonResponse resp, String requestId) {
        Log.d(TAG, "sendHttpRequest: resp received");
        if (resp.isSuccess()) {
            String jsonData = null;
            JsonData data = resp.getData();
            if (data != null) {
                jsonData = data.getString("content");
            }

            Log.d(TAG, "sendHttpRequest: response={}", jsonData);
            if (listener != null) {
                listener.onSuccess(jsonData);
            }
        } else {
            if (listener != null) {
                Log.e(TAG, "sendHttpRequest: error!");
                listener.onError2(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Derives processing from the counts. For example, total 5, done 2 and failed 1 leave 2 in
     * flight, so processing stays true. Total 5, done 3 and failed 2 set it false but keep the
     * set, so processReadyActions can retry the failed actions.
     */
    private void notifyProcessResult() {
        if (pendingActions.isEmpty()) {
            return;
        }

        int[] counts = getStatusCounts();
        int totalCount = counts[0];
        int doneCount = counts[1];
        int failureCount = counts[2];

        processing = (totalCount > (doneCount + failureCount));

        // 任务结束时，清掉相关数据。
        if (totalCount == doneCount) {
            // Only a run in which every action is done clears the set and detaches
            // transactionListener; a run with any failure keeps its actions.
            pendingActions.clear();
            transactionManager.removeListener(transactionListener);
        }

        Log.d(TAG, "notifyProcessResult, total={}, done={}, failure={}", totalCount, doneCount, failureCount);
        // Listeners receive the counts taken before any clearing.
        for (ProgressListener listener : listeners) {
            listener.onProgress(totalCount, doneCount, failureCount);
        }
    }

    /**
     * Processes the primary action of each given step. Finished steps are skipped, steps with no
     * primary action are logged and skipped, steps without a callback URL go to the SDK provider,
     * and the rest become ProcessingActions posted to their callback URLs.
     */
    public void processBatch(ArrayMap<Transaction, BinderTransaction.Step> steps) {
        Log.d(TAG, "Process, size={}", steps.size());

        // When no run is active, the previous set, failed actions included, is dropped so the
        // counts start fresh.
        if (!processing) {
            pendingActions.clear();
        }

        List<ProcessingAction> readyActions = new ArrayList<>();
        Set<Map.Entry<Transaction, BinderTransaction.Step>> entries = steps.entrySet();
        for (Map.Entry<Transaction, BinderTransaction.Step> entry : entries) {
            Transaction transaction = entry.getKey();
            BinderTransaction.Step step = entry.getValue();

            if (shouldSkip(transaction, step)) {
                continue;
            }

            BinderTransaction.StepAction primary = null;
            for (BinderTransaction.StepAction action : step.getActions()) {
                if (action.isPrimary) {
                    primary = action;
                    break;
                }
            }

            if (primary == null) {
                Log.w(TAG, "Bulk process: malformed step({}) - No primary action found " +
                                "from transaction(binder={}, id={}).", step.getSequence(),
                        transaction.getDisplayId(), transaction.getSequence());
                continue;
            }

            if (TextUtils.isEmpty(transaction.getCallbackUrl())) {
                handleSdkCallback(transaction.getDisplayId(), transaction, step, primary);
                continue;
            }

            ProcessingAction item = new ProcessingAction(transaction, step, primary);
            ProcessingAction most_like_item = null;

            // An equal action already pending (same transaction, step sequence and action id) is
            // reused, so its id and state carry over and the total does not grow.
            for (ProcessingAction action : pendingActions) {
                if (action.equals(item)) {
                    most_like_item = action;
                    break;
                }
            }

            if (most_like_item == null) {
                readyActions.add(item);
                pendingActions.add(item);
            } else {
                readyActions.add(most_like_item);
            }
        }

        // When nothing is ready, neither the board listener nor the processing flag changes.
        if (readyActions.isEmpty()) {
            return;
        }

        // The listener is attached before any request goes out, so board updates during the run
        // are seen.
        transactionManager.addListener(transactionListener);
        processing = true;

        for (ProcessingAction action : readyActions) {
            handleAppCallback(action);
        }

        notifyProcessResult();
    }

    /**
     * Returns {total, done, failed}. A done action is never also counted as failed, and in-flight
     * actions fall in neither count. For example, one past-draft action, one timed-out action with
     * status 0 and an incomplete step, and one awaiting its reply give {3, 1, 1}.
     */
    public int[] getStatusCounts() {
        int doneCount = 0;
        int failureCount = 0;

        for (ProcessingAction action : pendingActions) {
            if (action.isDone()) {
                doneCount++;
                continue;
            }

            if (action.needsRetry()) {
                failureCount++;
            }
        }

        return new int[]{pendingActions.size(), doneCount, failureCount};
    }

    /**
     * True only for an in-flight action, neither done nor failed, that matches on display id,
     * transaction sequence and step sequence; the action id is not compared.
     */
    public boolean hasPendingAction(BinderTransaction transaction, BinderTransaction.Step step) {
        for (ProcessingAction action : pendingActions) {
            if (action.isDone() || action.needsRetry()) {
                continue;
            }

            if (!action.transaction.getDisplayId().equals(transaction.getDisplayId())) {
                continue;
            }

            if (action.transaction.getSequence() != transaction.getSequence()) {
                continue;
            }

            if (action.step.getSequence() == step.getSequence()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Processes one chosen action on a board transaction. Permission level 200 goes straight to
     * processV2 and is not tracked. Otherwise the matching user Transaction, step and action are
     * looked up in transactionManager's list, because pending actions and board events work on
     * those objects; a failed lookup is logged and ends the call.
     */
    public void processStep(BinderTransaction transaction, BinderTransaction.Step step,
                            BinderTransaction.StepAction action) {
        Log.d(TAG, "Process, step(binder={}, transaction={}, step={}, action={})", transaction.getDisplayId(),
                transaction.getSequence(), step.getSequence(), action.id);

        int permission = transaction.getPermissionLevel();
        if (permission == 200) {
            processV2(transaction, step, action,null);
            return;
        }

        // This happens before the skip checks, so even a call that ends up skipped empties an idle
        // run's set.
        if (!processing) {
            pendingActions.clear();
        }

        // Callers must pass the board transaction, never a user Transaction.
        if (transaction instanceof Transaction) {
            throw new IllegalArgumentException("Parameter should NOT be UserBinderTransaction!");
        }

        if (shouldSkip(transaction, step)) {
            return;
        }

        if (TextUtils.isEmpty(transaction.getCallbackUrl())) {
            handleSdkCallback(transaction.getDisplayId(), transaction, step, action);
            return;
        }

        Transaction userTransaction = null;
        List<Transaction> userTransactions = transactionManager.retrieve();
        for (Transaction transactionItem : userTransactions) {
            // The user transaction is matched by display id and transaction sequence.
            if (transactionItem.getDisplayId().equals(transaction.getDisplayId())
                    && transactionItem.getSequence() == transaction.getSequence()) {
                userTransaction = transactionItem;
                break;
            }
        }

        if (userTransaction == null) {
            Log.w(TAG, "Process: No corresponding user transaction(binder={}, id={}) found.",
                    transaction.getDisplayId(), transaction.getSequence());
            return;
        }

        BinderTransaction.Step userStep = null;
        List<BinderTransaction.Step> userSteps = userTransaction.fetchSteps();
        for (BinderTransaction.Step stepItem : userSteps) {
            if (stepItem.getSequence() == step.getSequence()) {
                userStep = stepItem;
                break;
            }
        }

        if (userStep == null) {
            Log.w(TAG, "Process: No corresponding step({}) found from transaction(binder={}, id={})",
                    step.getSequence(), transaction.getDisplayId(), transaction.getSequence());
            return;
        }

        BinderTransaction.StepAction userAction = null;
        List<BinderTransaction.StepAction> userActions = userStep.getActions();
        for (BinderTransaction.StepAction actionItem : userActions) {
            if (actionItem.id.equals(action.id)) {
                userAction = actionItem;
                break;
            }
        }

        if (userAction == null) {
            Log.w(TAG, "Process: No corresponding action({}) found from step(binder={}, transaction={}, id={}).",
                    action.id, transaction.getDisplayId(), transaction.getSequence(), step.getSequence());
            return;
        }

        ProcessingAction item = new ProcessingAction(userTransaction, userStep, userAction);
        List<ProcessingAction> readyActions = new ArrayList<>(1);

        // An equal action already pending is reused, so its timeout id and state carry over.
        for (ProcessingAction actionItem : pendingActions) {
            if (actionItem.equals(item)) {
                readyActions.add(actionItem);
                break;
            }
        }

        if (readyActions.isEmpty()) {
            pendingActions.add(item);
            readyActions.add(item);
        }

        transactionManager.addListener(transactionListener);
        processing = true;
        // readyActions holds exactly one entry at this point.
        handleAppCallback(readyActions.get(0));
        notifyProcessResult();
    }

    public void addListener(ProgressListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ProgressListener listener) {
        listeners.remove(listener);
    }

    /**
     * Runs through TransactionBoardSync.Listener. It cancels every pending timeout, drops all
     * actions and progress listeners, detaches both listeners and clears instance, so this object
     * stops tracking and getInstance builds a new one.
     */
    @Override
    public void onChanged() {
        for (ProcessingAction action : pendingActions) {
            handler.removeMessages(action.id);
        }

        pendingActions.clear();
        listeners.clear();

        transactionManager.removeListener(transactionListener);
        transactionManager.removeListener(this);

        processing = false;
        instance = null;
    }

    /**
     * Receives total, done and failed counts; notifyFailure in processV2 reports a single failure
     * as (1, 0, 1).
     */
    public interface ProgressListener {
        void onProgress(int totalCount, int doneCount, int failureCount);
    }

    /**
     * One step action being sent, with a unique message id for its timeout and a timedOut flag
     * that marks it failed while its step is still open.
     */
    public static class ProcessingAction {
        /**
         * Ids start at 1000 and rise by one per action, which keeps them apart from processMessage
         * (1) among the handler's message codes.
         */
        private static int idCounter = 1000;

        private static int processMessage = 1;
        private final int id;
        private final Transaction transaction;
        private final BinderTransaction.Step step;
        private final BinderTransaction.StepAction action;
        private boolean timedOut = false;

        ProcessingAction(Transaction transaction,
                         BinderTransaction.Step step,
                         BinderTransaction.StepAction action) {
            this.transaction = transaction;
            this.step = step;
            this.action = action;

            this.id = idCounter++;
        }

        /**
         * Equality covers transaction, step sequence and action id; processBatch and processStep
         * rely on it to reuse an action that is already pending.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ProcessingAction that = (ProcessingAction) o;
            return Objects.equals(transaction, that.transaction) &&
                    step.getSequence() == that.step.getSequence() &&
                    Objects.equals(action.id, that.action.id);
        }

        /**
         * Failed means timed out while still actionable. Past-draft transactions and steps with a
         * status other than 0 never count as failed, even with timedOut set.
         */
        public boolean needsRetry() {
            if (transaction.isPastDraft()) {
                return false;
            }

            if (step.getStatus() != 0) {
                return false;
            }

            return timedOut;
        }

        /**
         * A step whose status is not 0 but that is not complete, in a transaction that is not past
         * draft, counts as neither done nor failed.
         */
        public boolean isDone() {
            return transaction.isPastDraft() || step.isComplete();
        }

        @Override
        public int hashCode() {
            return Objects.hash(transaction, step, action);
        }

        @Override
        public String toString() {
            return describeAction(transaction, step, action);
        }
    }

    /**
     * Bound to the looper of the thread that created the processor.
     */
    private class TimeoutHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // processMessage only asks for a recount; markTimedOut posts it.
            if (msg.what == ProcessingAction.processMessage) {
                notifyProcessResult();
                return;
            }

            // Any other what is an action id. The matching action, if still in flight, is flagged
            // as timed out and a recount follows. Ids whose action is gone, done or already failed
            // fall through to the default handling.
            for (ProcessingAction action : pendingActions) {
                if (action.id != msg.what || action.isDone() || action.needsRetry()) {
                    continue;
                }

                Log.d(TAG, "Processing timeout: {}", action);
                action.timedOut = true;
                notifyProcessResult();
                return;
            }

            super.handleMessage(msg);
        }
    }

    /**
     * Untracked path. It tries the SDK provider first and returns when one exists; otherwise it
     * posts the step's body to the callback URL. Only failures are reported, each as (1, 0, 1), to
     * the given listener, which may be null. Success produces no callback, and no timeout is
     * armed.
     */
    public void processV2(BinderTransaction binderTransaction, BinderTransaction.Step binderStep, BinderTransaction.StepAction action, ProgressListener listener) {
        if (handleSdkCallback(binderTransaction.getDisplayId(), binderTransaction, binderStep, action)) {
            Log.d(TAG, "processV2: callback to parent app");
            return;
        }

        String url = binderTransaction.getCallbackUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }

        String json = generateRequestBody(binderTransaction, binderStep, action);

        if (json == null) {
            notifyFailure(listener);
            return;
        }

        final long timeout = binderTransaction.getStepTimeout();

        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(timeout, TimeUnit.MILLISECONDS).build();
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
        Request req = new Request.Builder().url(url).post(body).build();

        // Reply handling matches handleAppCallback, except that failures go to notifyFailure
        // instead of marking an action.
        client.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "send request for " + describeAction(binderTransaction,
                        binderStep, action) + " caught exception, {}", e);

                if (shouldSkip(binderTransaction, binderStep)) {
                    return;
                }

                notifyFailure(listener);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Log.d(TAG, "send request for {}, receive response({})", describeAction(binderTransaction, binderStep, action), response);
                if (shouldSkip(binderTransaction, binderStep)) {
                    response.close();
                    return;
                }

                if (response.code() == 200) {
                    try {
                        JSONObject json = new JSONObject(response.body().string());

                        JSONObject error = json.optJSONObject("error");
                        if (error != null) {
                            String msg = json.optString("message", "");
                            if (TextUtils.isEmpty(msg)) {
                                notifyFailure(listener);
                            }
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "send request for " + describeAction(binderTransaction, binderStep, action) + ", parse response caught exception.", e);
                        notifyFailure(listener);
                    }
                } else {
                    response.close();
                    notifyFailure(listener);
                }
            }
        });
    }

    /**
     * Reports a single failed action out of one; a null listener means failures go unreported.
     */
    private void notifyFailure(ProgressListener listener) {
        if (listener != null) {
            listener.onProgress(1, 0, 1);
        }
    }

    /**
     * Retries failed actions. Done actions are pruned from the set, failed ones are resent through
     * handleAppCallback, which clears timedOut, and in-flight ones are left alone. With nothing to
     * retry it returns without touching processing or the listeners.
     */
    public void processReadyActions() {
        List<ProcessingAction> pending = new ArrayList<>(pendingActions.size());
        // Pruning goes through the iterator, which lets entries be removed while scanning.
        for (Iterator<ProcessingAction> iter = pendingActions.iterator(); iter.hasNext(); ) {
            ProcessingAction action = iter.next();
            if (action.isDone()) {
                iter.remove();
            } else if (action.needsRetry()) {
                pending.add(action);
            }
        }

        if (pending.isEmpty()) {
            return;
        }

        transactionManager.addListener(transactionListener);
        processing = true;

        for (ProcessingAction action : pending) {
            handleAppCallback(action);
        }

        notifyProcessResult();
    }

}
