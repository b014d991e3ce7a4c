/*
 * Keeps one to-do item in sync with the server and sends every change to it as a JSON request.
 * bindSessionListener stores the task and a SessionListener and subscribes to pushed to-do events;
 * it must run before any other request method, because they all read the task's id and binder key.
 * Each request gets a random UUID as its id, goes through requestClient, and has its response
 * wrapped by onExecutor before it reaches a ResultListener. Activities and references are loaded
 * through subscribing list requests and kept in id-keyed caches, so full loads and pushed changes
 * share the same objects. Comment creation and edits can first go through a ChatDispatcher to
 * collect custom info, and release tears down every live subscription.
 */
package app.meet3;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.json.ApiRequest;
import api.json.JsonResponse;
import api.json.JsonData;

import app.chatconfig.ChatDispatcher;

import app.model.Base;
import app.model.BinderFile;
import app.model.ReferenceEntry;
import app.model.BinderReference;
import app.model.BinderEntity;
import app.model.Board;
import app.model.Feed;
import app.model.MessageEntity;
import app.model.OrgTeamGroup;
import app.model.Page;
import app.model.UserBinder;
import app.model.UserProfile;
import app.model.WorkflowStep;
import app.model.WorkflowTask;

import app.sdk.BinderSdkApi;

import app.util6.FileHelper;

import app.meetings.model.BusEvent;

import util.StringUtils;

import message.ContentItemImpl;
import message.OutgoingMessage;

import session.ServiceLocator;

import flow.FlowTemplate;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds state for one to-do at a time: the task, its session listener, the live subscription ids
 * and the activity and reference caches. Most public methods build one request from the bound task
 * and report through the ResultListener they are given.
 */
public class TodoProfileInteractor implements TodoDetailInteractor {
    /**
     * Taken from ServiceLocator once, in the constructor, and used for every request except the
     * transfer in deleteSessionById, which asks ServiceLocator for its client again.
     */
    private BinderSdkApi requestClient;
    /** The executor the callbacks are run through; null runs them where the responses arrive. */
    private Executor executor;

    /**
     * onExecutor reads this field when it wraps a listener, so a new executor applies only to
     * requests sent after this call, not to ones already in flight.
     */
    @Override
    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    /** The response listener, run through the executor set for the callbacks; as given without one. */
    private BinderSdkApi.ErrorListener onExecutor(final BinderSdkApi.ErrorListener listener) {
        return CallbackExecutors.wrap(executor, listener);
    }

    /** The progress listener, run through the executor set for the callbacks; as given without one. */
    private BinderSdkApi.ProgressListener onExecutor(final BinderSdkApi.ProgressListener listener) {
        return CallbackExecutors.wrap(executor, listener);
    }
    /**
     * Gets the pushed activity, reference and to-do event callbacks. When it is null, pushed
     * changes are still applied to the caches but nobody is told.
     */
    private SessionListener listener;
    /**
     * Set only by bindSessionListener. Nearly every request method dereferences it, so calling
     * them before binding throws a NullPointerException.
     */
    private WorkflowTask todo;
    private Map<String, MessageEntity> commentsById;
    /**
     * Maps activity id to Feed, so a full load and later ADD or UPDATE pushes hand back the same
     * instance for the same id. A DELETE push removes the entry.
     */
    private Map<String, Feed> activitiesById;
    /**
     * Maps reference id to BinderReference and is kept the same way as activitiesById. Entries
     * stay here even when a full load leaves them out of its results because they have no files.
     */
    private Map<String, BinderReference> referencesById;
    private String pendingRequestId;
    /**
     * Id under which the activities listener is registered with loadBinder. fetchSessions sets it
     * and cancelActivities clears it; while it is non-empty a listener is live.
     */
    private String activitiesRequestId;
    /**
     * Same as activitiesRequestId, but for the references subscription that fetchContacts opens.
     */
    private String referencesRequestId;
    /**
     * Created once by subscribe and reused on later calls, so only one to-do event listener is
     * ever registered. cancelSubscription clears it so the next subscribe starts afresh.
     */
    private String subscriptionRequestId;

    /**
     * Set by registerSessionListener. When it is non-null and no prepared message is passed, new
     * and edited comments are first dispatched through it so custom info can be attached.
     */
    private ChatDispatcher messageSender;

    /**
     * Only the client and empty caches are set up here; no task is bound and no request is sent
     * until bindSessionListener.
     */
    public TodoProfileInteractor() {
        requestClient = ServiceLocator.getApiClient();
        commentsById = new HashMap<>();
        activitiesById = new HashMap<>();
        referencesById = new HashMap<>();
    }

    /**
     * Builds BOARD_COPY_TODO from the bound task's board into binderId. extraData adds the due and
     * reminder times, each only when non-zero, plus the supress_user_activity option; an assignee
     * is sent only when assigneeId is non-empty. For example, due 0 and reminder 5000 with
     * extraData true sends reminder_time alone. copyTodoToBoard and fetchSessionDetail pass "" and
     * false; fetchMessages passes its user id and supressFeed.
     */
    private void copyTodoTo(final String binderId, final String assigneeId, final boolean extraData,
                            final ResultListener<WorkflowTask> listener) {
        Log.d(
                "TodoProfileInteractor",
                "copyTodoTo: binderId={}, withExtraData={}",
                binderId,
                extraData);
        ApiRequest req = new ApiRequest("BOARD_COPY_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(todo.getBinderKey());
        req.putData("todo_id", todo.getId());
        req.putData("to_board_id", binderId);
        if (extraData) {
            if (todo.getDueDate() != 0) {
                req.putData("due_time", todo.getDueDate());
            }
            if (todo.getReminderTime() != 0) {
                req.putData("reminder_time", todo.getReminderTime());
            }
            req.putOption("supress_user_activity", Boolean.TRUE);
        }
        if (!TextUtils.isEmpty(assigneeId)) {
            req.putData("assignee_user_id", assigneeId);
        }
        Log.d("TodoProfileInteractor", "copyTodoTo(), req={}", req);
        // binderId is captured in the lambda so that handleCopyResponse can place the returned
        // task in the target board, not the source board.
        requestClient.sendRequest(req, onExecutor((resp, requestId) -> handleCopyResponse(listener, binderId, resp, requestId)));
    }

    /**
     * Handles a full activities load. A null response is only logged and the listener is not
     * called. On success each listed id is looked up in the cache and created there if missing,
     * and results keep the server's order. A success with no data or no list still calls onSuccess
     * with an empty list; any other status goes to onError.
     */
    private void handleActivitiesResponse(final JsonResponse response, final ResultListener<List<Feed>> listener) {
        if (response == null) {
            Log.w("TodoProfileInteractor", "handleActivitiesResponse(), no response content!");
            return;
        }
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<Feed> results = new ArrayList<>();
            JsonData data = response.getData();
            if (data != null) {
                // The key matches the "property" value that fetchSessions puts in its request.
                List<JsonData> list = data.getObjectList("todo_activities");
                if (list != null) {
                    for (JsonData activityData : list) {
                        String activityId = activityData.getString("id");
                        Feed activity = activitiesById.get(activityId);
                        if (activity == null) {
                            activity = new Feed();
                            activity.setId(activityId);
                            activity.setBinderId(todo.getBinderKey());
                            activitiesById.put(activityId, activity);
                        }
                        results.add(activity);
                    }
                }
            }
            if (listener != null) {
                listener.onSuccess(results);
            }
        } else if (listener != null) {
            listener.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }

    /**
     * Applies pushed activity changes by their "operation" field. ADD creates or reuses the cached
     * Feed, UPDATE reports only ids already cached, DELETE removes from the cache and reports only
     * ids it found, and any other operation is skipped. Example: ADD a1, UPDATE unknown x, DELETE
     * cached a2 gives added [a1], updated [] and removed [a2]. Non-success responses are dropped
     * without a callback.
     */
    private void handleActivitiesUpdate(final JsonResponse response) {
        if (response == null) {
            Log.w("TodoProfileInteractor", "handleActivitiesUpdate(), no response content!");
            return;
        }
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<Feed> addedResults = new ArrayList<>();
            List<Feed> updatedResults = new ArrayList<>();
            List<Feed> removedResults = new ArrayList<>();
            JsonData data = response.getData();
            if (data != null) {
                List<JsonData> list = data.getObjectList("todo_activities");
                if (list != null) {
                    for (JsonData activityData : list) {
                        String activityId = activityData.getString("id");
                        String operation = activityData.getString("operation");
                        Feed activity;
                        if ("ADD".equals(operation)) {
                            activity = activitiesById.get(activityId);
                            if (activity == null) {
                                activity = new Feed();
                                activity.setId(activityId);
                                activity.setBinderId(todo.getBinderKey());
                                activitiesById.put(activityId, activity);
                            }
                            addedResults.add(activity);
                        } else if ("UPDATE".equals(operation)) {
                            activity = activitiesById.get(activityId);
                            if (activity != null) {
                                updatedResults.add(activity);
                            }
                        } else if ("DELETE".equals(operation)) {
                            activity = activitiesById.remove(activityId);
                            if (activity != null) {
                                removedResults.add(activity);
                            }
                        }
                    }
                }
            }
            // Uses the session listener field, not the listener given to fetchSessions. It makes
            // at most one call per non-empty group, in the order added, updated, removed, and only
            // after the cache has been changed.
            if (listener != null) {
                if (!addedResults.isEmpty()) {
                    listener.onSessionsUpdated(addedResults);
                }
                if (!updatedResults.isEmpty()) {
                    listener.onSessionsLoaded(updatedResults);
                }
                if (!removedResults.isEmpty()) {
                    listener.onSearchResults(removedResults);
                }
            }
        }
    }

    /**
     * Works like handleActivitiesResponse, but a reference is returned only when
     * fetchReferenceFiles gives a non-empty list. Example: three listed references, one with no
     * files, yield two results while all three are cached.
     */
    private void handleReferencesResponse(final JsonResponse response, final ResultListener<List<ReferenceEntry>> listener) {
        if (response == null) {
            Log.w("TodoProfileInteractor", "handleReferencesResponse(), no response content!");
            return;
        }
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<ReferenceEntry> results = new ArrayList<>();
            JsonData data = response.getData();
            if (data != null) {
                List<JsonData> list = data.getObjectList("todo_references");
                if (list != null) {
                    for (JsonData referenceData : list) {
                        String referenceId = referenceData.getString("id");
                        BinderReference ref = referencesById.get(referenceId);
                        if (ref == null) {
                            ref = new BinderReference();
                            ref.setId(referenceId);
                            ref.setBinderId(todo.getBinderKey());
                            referencesById.put(referenceId, ref);
                        }
                        // The file check runs on every listed reference, including ones just
                        // created with only an id and a binder id.
                        List<BinderEntity> files = ref.fetchReferenceFiles();
                        if (files != null && !files.isEmpty()) {
                            results.add(ref);
                        }
                    }
                }
            }
            if (listener != null) {
                listener.onSuccess(results);
            }
        } else if (listener != null) {
            listener.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }

    /**
     * Applies pushed reference changes with the same ADD, UPDATE and DELETE rules as
     * handleActivitiesUpdate, without the file filter that full loads use.
     */
    private void handleReferencesUpdate(final JsonResponse response) {
        if (response == null) {
            Log.w("TodoProfileInteractor", "handleReferencesUpdate(), no response content!");
            return;
        }
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<ReferenceEntry> addedResults = new ArrayList<>();
            List<ReferenceEntry> updatedResults = new ArrayList<>();
            List<ReferenceEntry> removedResults = new ArrayList<>();
            JsonData data = response.getData();
            if (data != null) {
                List<JsonData> list = data.getObjectList("todo_references");
                if (list != null) {
                    for (JsonData referenceData : list) {
                        String referenceId = referenceData.getString("id");
                        String operation = referenceData.getString("operation");
                        BinderReference ref;
                        if ("ADD".equals(operation)) {
                            ref = referencesById.get(referenceId);
                            if (ref == null) {
                                ref = new BinderReference();
                                ref.setId(referenceId);
                                ref.setBinderId(todo.getBinderKey());
                                referencesById.put(referenceId, ref);
                            }
                            addedResults.add(ref);
                        } else if ("UPDATE".equals(operation)) {
                            ref = referencesById.get(referenceId);
                            if (ref != null) {
                                updatedResults.add(ref);
                            }
                        } else if ("DELETE".equals(operation)) {
                            ref = referencesById.remove(referenceId);
                            if (ref != null) {
                                removedResults.add(ref);
                            }
                        }
                    }

                    if (listener != null) {
                        if (!addedResults.isEmpty()) {
                            listener.onContactsLoaded(addedResults);
                        }
                        if (!updatedResults.isEmpty()) {
                            listener.onMessagesLoaded(updatedResults);
                        }
                        if (!removedResults.isEmpty()) {
                            listener.onMembersLoaded(removedResults);
                        }
                    }
                }
            }
        }
    }

    private void handleTodoUpdate(final JsonResponse response) {
        if (response == null) {
            Log.w("TodoProfileInteractor", "handleTodoUpdate(), no response content!");
            return;
        }
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonData data = response.getData();
            if (data != null) {
                List<JsonData> list = data.getObjectList("event");
                if (list != null) {
                    for (JsonData eventData : list) {
                        String eventName = eventData.getString("name");
                        if ("TODO_UPDATED".equals(eventName)) {
                            if (listener != null) {
                                listener.onDisconnected2();
                            }
                        } else if ("TODO_DELETED".equals(eventName)) {
                            if (listener != null) {
                                listener.onReset2();
                            }
                        } else if ("TODO_REMINDER_UPDATED".equals(eventName) && listener != null) {
                            listener.onConnected2();
                        }
                    }
                }
            }
        }
    }

    private static void handleCopyResponse(final ResultListener<WorkflowTask> listener,
                                           final String binderId,
                                           final JsonResponse response,
                                           final String requestId) {
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonData data = response.getData();
            if (listener != null) {
                String todoId = data.getString("todo_id");
                if (!TextUtils.isEmpty(todoId)) {
                    WorkflowTask todo = new WorkflowTask();
                    todo.setBinderId(binderId);
                    todo.setId(todoId);
                    listener.onSuccess(todo);
                } else {
                    listener.onSuccess(null);
                }
            }
        } else if (listener != null) {
            listener.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }

    /**
     * Second step of sendMessage after the dispatcher hands back custom info. The message is
     * stamped as customized with that info and passed back into sendMessage. Since the message is
     * now non-null, that call takes the direct request branch and sends custom_info when it is
     * non-empty. The message must be a ContentItemImpl, or the cast throws.
     */
    private void createCommentWithInfo(OutgoingMessage message, String text, String richText,
                                       List mentions, String filePath,
                                       long durationMs,
                                       final ResultListener<MessageEntity> listener,String customInfo) {
        Log.i("Geotagging", "createComment(), customInfo={}", customInfo);

        ContentItemImpl fileMsg = (ContentItemImpl) message;
        fileMsg.setCustomInfo(customInfo);
        fileMsg.setCustomized(true);
        sendMessage(text, richText, mentions, filePath, durationMs, message, listener);
    }

    /**
     * Shared by setSessionsPinned: success gives onSuccess(null), anything else gives onError, and
     * a null listener gets nothing.
     */
    private static void handleResultVoid(ResultListener<Void> listener, JsonResponse response, String requestId) {
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            if (listener != null) {
                listener.onSuccess(null);
            }
        } else if (listener != null) {
            listener.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }

    /**
     * Checks isSuccess() rather than comparing the status, and logs the response before the
     * listener check, so a null listener still produces the log line.
     */
    private static void handleAssigneeResult(ResultListener<Void> listener, JsonResponse response, String requestId) {
        Log.d("TodoProfileInteractor", "setAssignee(), req={}", response);
        if (listener == null) {
            return;
        }
        if (response.isSuccess()) {
            listener.onSuccess(null);
        } else {
            listener.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }

    /**
     * Reports failures only. updateNameAndNote reports success itself when sendRequest returns a
     * pending result, so the response's success needs no second call.
     */
    private static void handleUpdateResult(ResultListener<Void> listener, JsonResponse response, String requestId) {
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {

        } else {
            if (listener != null) {
                listener.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Second step of addSessionMember after dispatch. The custom info is stamped on the message
     * and addSessionMember is called again with a non-null message, which sends
     * UPDATE_TODO_COMMENT with custom_info.
     */
    private void updateCommentWithInfo(OutgoingMessage message, MessageEntity comment, String text,
                                       String richText, List mentions,
                                       final ResultListener<Void> listener, String customInfo) {
        Log.i("Geotagging", "updateComment(), customInfo={}", customInfo);

        ContentItemImpl fileMsg = (ContentItemImpl) message;
        fileMsg.setCustomInfo(customInfo);
        fileMsg.setCustomized(true);
        addSessionMember(comment, text, richText, mentions, message, listener);
    }

    /**
     * Same shape as handleAssigneeResult, used by updateFlowStep.
     */
    private static void handleFlowStepResult(ResultListener<Void> listener, JsonResponse response, String requestId) {
        Log.d("TodoProfileInteractor", "updateFlowStep: resp={}", response);
        if (listener == null) {
            return;
        }
        if (response.isSuccess()) {
            listener.onSuccess(null);
        } else {
            listener.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }

    /**
     * The loadBinder listener is registered before the request is handed to the client, so pushes
     * that arrive at once are routed. Pushes come in through the listener's onError callback into
     * handleTodoUpdate, and onProgress is ignored. A repeat call keeps the existing id and
     * listener but sends the request again with the currently bound task's ids.
     */
    private void subscribe() {
        ApiRequest req = new ApiRequest("SUBSCRIBE_BOARD_TODO");
        if (StringUtils.isEmpty(subscriptionRequestId)) {
            subscriptionRequestId = UUID.randomUUID().toString();
            requestClient.loadBinder(subscriptionRequestId, onExecutor(new BinderSdkApi.ProgressListener() {
                @Override
                public void onProgress(JsonResponse response, String requestId) {

                }

                @Override
                public void onError(JsonResponse error, String requestId) {
                    handleTodoUpdate(error);
                }
            }));
        }
        req.setRequestId(subscriptionRequestId);
        req.setItemId(todo.getId());
        req.setObjectId(todo.getBinderKey());
        req.setSubscribe(true);
        Log.d("TodoProfileInteractor", "subscribe(), req={}", req);
        // Passes the subscribing request to cancelRequest, the same call that fetchSessions and
        // fetchContacts use for their subscribing RETRIEVE_LIST requests.
        requestClient.cancelRequest(req);
    }

    /**
     * Does nothing unless a subscription id exists. It sends UNSUBSCRIBE_BOARD_TODO under a fresh
     * id with no response listener, then removes the loadBinder listener with leaveBinder and
     * clears the id.
     */
    private void cancelSubscription() {
        if (!StringUtils.isEmpty(subscriptionRequestId)) {
            ApiRequest req = new ApiRequest("UNSUBSCRIBE_BOARD_TODO");
            req.setRequestId(UUID.randomUUID().toString());
            req.setItemId(todo.getId());
            req.setObjectId(todo.getBinderKey());
            Log.d("TodoProfileInteractor", "unsubscribe(), req={}", req);
            requestClient.sendRequest(req, null);
            requestClient.leaveBinder(subscriptionRequestId);
            subscriptionRequestId = null;
        }
    }

    /**
     * leaveBinder drops the listener registered for the activities id. Clearing the field means
     * the next fetchSessions registers under a new id.
     */
    private void cancelActivities() {
        if (!StringUtils.isEmpty(activitiesRequestId)) {
            requestClient.leaveBinder(activitiesRequestId);
            activitiesRequestId = null;
        }
    }

    /**
     * Same teardown as cancelActivities, for the references subscription.
     */
    private void cancelReferences() {
        if (!StringUtils.isEmpty(referencesRequestId)) {
            requestClient.leaveBinder(referencesRequestId);
            referencesRequestId = null;
        }
    }

    /**
     * Same teardown as the other cancel methods. pendingRequestId is cleared here and by nothing
     * else in this class.
     */
    private void cancelPending() {
        if (!StringUtils.isEmpty(pendingRequestId)) {
            requestClient.leaveBinder(pendingRequestId);
            pendingRequestId = null;
        }
    }

    /**
     * Sends DELETE_TODO_COMMENT, with the to-do as item id and the comment id in the data. A null
     * comment is only logged and the listener is never called.
     */
    @Override
    public void updateSession(final MessageEntity comment, final ResultListener<Void> listener) {
        if (comment == null) {
            Log.w("TodoProfileInteractor", "<comment> cannot be null!");
            return;
        }
        ApiRequest req = new ApiRequest("DELETE_TODO_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        // todo id.
        req.setItemId(todo.getId());
        req.setObjectId(todo.getBinderKey());
        // comment id.
        req.putData("comment_id", comment.getId());
        Log.d("TodoProfileInteractor", "deleteComment: req={}", req);
        // The response listener has one callback that receives every response, successes included,
        // so the status check decides between onSuccess and onError.
        requestClient.sendRequest(req, onExecutor(new BinderSdkApi.ResponseListener() {
            @Override
            public void onError(JsonResponse error, String requestId) {
                if (error.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(error.getErrorCode(), error.getErrorDescription());
                    }
                }
            }
        }));
    }

    /**
     * Any previous activities subscription is dropped first, so at most one stays live. Full list
     * responses arrive through onProgress and go to the listener given here, possibly more than
     * once. Pushed changes arrive through onError and go to the session listener.
     */
    @Override
    public void fetchSessions(final ResultListener<List<Feed>> listener) {
        cancelActivities();

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");

        activitiesRequestId = UUID.randomUUID().toString();
        requestClient.loadBinder(activitiesRequestId, onExecutor(new BinderSdkApi.ProgressListener() {
            @Override
            public void onProgress(JsonResponse data, String requestId) {
                handleActivitiesResponse(data, listener);
            }

            @Override
            public void onError(JsonResponse error, String requestId) {
                handleActivitiesUpdate(error);
            }
        }));
        req.setRequestId(activitiesRequestId);
        req.setObjectId(todo.getBinderKey());
        req.setItemId(todo.getId());
        req.setSubscribe(true);

        // Selects which list of the to-do the RETRIEVE_LIST request returns;
        // handleActivitiesResponse reads the same key.
        req.putData("property", "todo_activities");

        Log.d("TodoProfileInteractor", "subscribeActivities(), req={}", req);
        requestClient.cancelRequest(req);
    }

    /**
     * Mirrors fetchSessions for references, with handleReferencesResponse filtering out references
     * that have no files.
     */
    @Override
    public void fetchContacts(final ResultListener<List<ReferenceEntry>> listener) {
        cancelReferences();

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");

        referencesRequestId = UUID.randomUUID().toString();
        requestClient.loadBinder(referencesRequestId, onExecutor(new BinderSdkApi.ProgressListener() {
            @Override
            public void onProgress(JsonResponse data, String requestId) {
                handleReferencesResponse(data, listener);
            }

            @Override
            public void onError(JsonResponse error, String requestId) {
                handleReferencesUpdate(error);
            }
        }));
        req.setRequestId(referencesRequestId);
        req.setObjectId(todo.getBinderKey());
        req.setItemId(todo.getId());
        req.setSubscribe(true);

        req.putData("property", "todo_references");

        Log.d("TodoProfileInteractor", "subscribeReferences(), req={}", req);
        requestClient.cancelRequest(req);
    }

    /**
     * Edits an existing comment. A null comment or empty text is logged and returns with no
     * callback. With a dispatcher and no prepared message, a text message seeded with the
     * comment's current custom info is dispatched, and the callback re-enters through
     * updateCommentWithInfo. Any exception from build or dispatch is printed and swallowed, and
     * the listener hears nothing.
     */
    @Override
    public void addSessionMember(final MessageEntity comment, final String text, final String richText,
                                 final List<String> mentions, final OutgoingMessage message,
                                 final ResultListener<Void> listener) {
        if (comment == null) {
            Log.w("TodoProfileInteractor", "<comment> cannot be null!");
            return;
        }
        if (TextUtils.isEmpty(text)) {
            Log.w("TodoProfileInteractor", "<text> cannot be empty!");
            return;
        }
        if (messageSender != null && message == null) {
            ContentItemImpl fileMsg = new ContentItemImpl();
            fileMsg.setType(OutgoingMessage.MessageType.TextMessage);
            fileMsg.setCustomInfo(comment.getCustomInfo());
            fileMsg.setCustomized(true);

            try {
                OutgoingMessage geoMsg = fileMsg.build();
                messageSender.dispatch(boardRef(), fileMsg, customInfo -> updateCommentWithInfo(geoMsg, comment, text, richText, mentions, listener,customInfo));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Unlike the delete request, the item id here is the comment's own id, not the
            // to-do's.
            ApiRequest req = new ApiRequest("UPDATE_TODO_COMMENT");
            req.setRequestId(UUID.randomUUID().toString());
            req.setItemId(comment.getId());
            req.setObjectId(todo.getBinderKey());

            req.putData("text", text);
            // Rich text is trimmed before sending and left out when empty. Mentions are sent only
            // when the list is non-empty.
            if (StringUtils.isNotEmpty(richText)) {
                req.putData("rich_text", richText.trim());
            }
            if (mentions != null && !mentions.isEmpty()) {
                req.putData("mentioned_user_ids", mentions);
            }

            // is_modified is sent as true on every edit that takes this branch.
            req.putData("is_modified", Boolean.TRUE);
            // custom_info is added only when a message is given, is marked customized and has
            // non-empty info.
            if(message!=null&&message.isCustomized()&&!TextUtils.isEmpty(message.getCustomInfo())){
                req.putData("custom_info", message.getCustomInfo());
            }
            Log.d("TodoProfileInteractor", "updateComment(), req={}", req);
            // Sent with postRequest, as comment creation in sendMessage is; the single callback
            // checks the status.
            requestClient.postRequest(req, onExecutor(new BinderSdkApi.ResponseListener() {
                @Override
                public void onError(JsonResponse error, String requestId) {
                    if (error.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                        if (listener != null) {
                            listener.onSuccess(null);
                        }
                    } else {
                        if (listener != null) {
                            listener.onError(error.getErrorCode(), error.getErrorDescription());
                        }
                    }
                }
            }));
        }
    }

    /**
     * Sends ASSIGN_TODO. A null assignee leaves out every assignee field, and an OrgTeamGroup also
     * adds its group id as team_id. With notifySuccess true, success is reported at once when
     * sendRequest returns a pending result, and the response's success is not reported again.
     * Errors are reported either way, so a pending send that later fails produces onSuccess and
     * then onError.
     */
    @Override
    public void updateUserSettings(UserProfile newAssignee, final boolean supressFeed, final boolean isReassignTodo,
                                   final boolean notifySuccess, final ResultListener<Void> listener) {
        ApiRequest req = new ApiRequest("ASSIGN_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getBinderKey());
        if (newAssignee != null) {
            req.putData("assignee_user_id", newAssignee.getUserId());
            req.putData("assignee_item_id", newAssignee.getId());
            if (newAssignee instanceof OrgTeamGroup) {
                String teamId = ((OrgTeamGroup) newAssignee).getGroupId();
                req.putData("team_id", teamId);
            }
        }
        req.putData("is_reassign", isReassignTodo);
        req.putOption("supress_feed", supressFeed);
        Log.d("TodoProfileInteractor", "assignTo: req={}", req);
        if (requestClient.sendRequest(req, onExecutor(new BinderSdkApi.ResponseListener() {
            @Override
            public void onError(JsonResponse error, String requestId) {
                if (error.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (!notifySuccess && listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(error.getErrorCode(), error.getErrorDescription());
                    }
                }
            }
        })).isPending() && notifySuccess && listener != null) {
            listener.onSuccess(null);
        }
    }

    /**
     * Sends UPDATE_TODO with due_time set to dueDate as given, 0 included, and uses the same
     * notifySuccess rule as updateUserSettings. deleteMessage calls it with supressFeed false and
     * notifySuccess true.
     */
    @Override
    public void updateMessageStatus(long dueDate, final boolean supressFeed, final boolean notifySuccess,
                                    final ResultListener<Void> listener) {
        ApiRequest req = new ApiRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getBinderKey());

        req.putData("due_time", dueDate);
        req.putOption("supress_feed", supressFeed);

        Log.d("TodoProfileInteractor", "setDueDate(), req={}", req);
        if (requestClient.sendRequest(req, onExecutor(new BinderSdkApi.ResponseListener() {
            @Override
            public void onError(JsonResponse error, String requestId) {
                if (error.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (!notifySuccess && listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(error.getErrorCode(), error.getErrorDescription());
                    }
                }
            }
        })).isPending() && notifySuccess && listener != null) {
            listener.onSuccess(null);
        }
    }

    /**
     * Puts both name and note, with no option. Success is reported only through the pending check
     * below, and handleUpdateResult reports only failures.
     */
    public void updateNameAndNote(String name, String note, final ResultListener<Void> listener) {
        ApiRequest req = new ApiRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getBinderKey());

        req.putData("name", name);
        req.putData("note", note);

        Log.d("TodoProfileInteractor", "update: req={}", req);
        if (requestClient.sendRequest(req, onExecutor((error, requestId) -> handleUpdateResult(listener, error, requestId))).isPending() && listener != null) {
            listener.onSuccess(null);
        }
    }

    /**
     * Sets only the to-do's note, with the supress_feed option and the notifySuccess rule of
     * updateUserSettings.
     */
    @Override
    public void updateSessionById(String message, final boolean supressFeed,
                                  final boolean notifySuccess, final ResultListener<Void> listener) {
        ApiRequest req = new ApiRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getBinderKey());

        req.putData("note", message);
        req.putOption("supress_feed", supressFeed);
        if (requestClient.sendRequest(req, onExecutor(new BinderSdkApi.ResponseListener() {
            @Override
            public void onError(JsonResponse error, String requestId) {
                if (error.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (!notifySuccess && listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(error.getErrorCode(), error.getErrorDescription());
                    }
                }
            }
        })).isPending() && notifySuccess && listener != null) {
            listener.onSuccess(null);
        }
    }

    /**
     * An empty or null name throws IllegalArgumentException before anything is built. Success is
     * reported only when the send is pending; the success branch of the response does nothing.
     */
    public void updateName(String name, boolean supressFeed, final ResultListener<Void> listener) {
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("<name> must not be empty!");
        }
        ApiRequest req = new ApiRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getBinderKey());

        req.putData("name", name);
        req.putOption("supress_feed", supressFeed);

        if (requestClient.sendRequest(req, onExecutor(new BinderSdkApi.ResponseListener() {
            @Override
            public void onError(JsonResponse error, String requestId) {
                if (error.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                } else {
                    if (listener != null) {
                        listener.onError(error.getErrorCode(), error.getErrorDescription());
                    }
                }
            }
        })).isPending() && listener != null) {
            listener.onSuccess(null);
        }
    }

    /**
     * Passes straight to deleteReference with false, so supress_feed is sent as false.
     */
    @Override
    public void updateUserProfile(BinderReference newSubject, final ResultListener<Void> listener) {
        deleteReference(newSubject, false, listener);
    }

    /**
     * A null sender turns off the dispatch step in sendMessage and addSessionMember.
     */
    @Override
    public void registerSessionListener(ChatDispatcher sender) {
        messageSender = sender;
    }

    /**
     * Creates a comment. With a dispatcher and no prepared message, a plain text message is
     * dispatched first and the callback re-enters through createCommentWithInfo; exceptions on
     * that path are printed and swallowed. Otherwise the request type depends on filePath: empty
     * gives CREATE_TODO_COMMENT, non-empty gives UPLOAD_TODO_COMMENT.
     */
    @Override
    public void sendMessage(final String text, final String richText, final List<String> mentions,
                            final String filePath, final long durationMs, OutgoingMessage message,
                            final ResultListener<MessageEntity> listener) {
        if (messageSender != null && message == null) {
            ContentItemImpl fileMsg = new ContentItemImpl();
            fileMsg.setType(OutgoingMessage.MessageType.TextMessage);

            try {
                OutgoingMessage geoMsg = fileMsg.build();
                messageSender.dispatch(boardRef(), fileMsg, customInfo -> createCommentWithInfo(geoMsg, text, richText, mentions, filePath, durationMs, listener,customInfo));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            ApiRequest req = new ApiRequest(StringUtils.isEmpty(filePath) ?
                    "CREATE_TODO_COMMENT" : "UPLOAD_TODO_COMMENT");
            req.setRequestId(UUID.randomUUID().toString());
            // todo id.
            req.setItemId(todo.getId());
            req.setObjectId(todo.getBinderKey());
            if (StringUtils.isNotEmpty(filePath)) {
                // The file is copied with the current session token, and the copy's absolute path,
                // not the caller's path, is sent along with the duration.
                File cachedFile = FileHelper.copyFileToDirectory(filePath, ServiceLocator.getApiClient().getSessionToken());
                req.putData("path", cachedFile.getAbsolutePath());
                req.putData("duration", durationMs);
            } else if (StringUtils.isEmpty(text)) {
                throw new IllegalArgumentException("createComment(), <text> must not be empty!");
            }
            if (StringUtils.isNotEmpty(text)) {
                req.putData("text", text);
            }
            if (StringUtils.isNotEmpty(richText)) {
                req.putData("rich_text", richText.trim());
            }
            if (mentions != null && !mentions.isEmpty()) {
                req.putData("mentioned_user_ids", mentions);
            }
            if(message!=null&&message.isCustomized()&&!TextUtils.isEmpty(message.getCustomInfo())){
                req.putData("custom_info", message.getCustomInfo());
            }
            Log.d("TodoProfileInteractor", "createComment: req={}", req);
            // On success a MessageEntity is built from the returned "item_id" and the to-do's
            // binder key. When the response has no data, onSuccess gets null.
            requestClient.postRequest(req, onExecutor(new BinderSdkApi.ResponseListener() {
                @Override
                public void onError(JsonResponse error, String requestId) {
                    if (error.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                        MessageEntity comment = null;
                        JsonData data = error.getData();
                        if (data != null) {
                            String commentId = data.getString("item_id");
                            comment = new MessageEntity();
                            comment.setId(commentId);
                            comment.setBinderId(todo.getBinderKey());
                        }
                        if (listener != null) {
                            listener.onSuccess(comment);
                        }
                    } else {
                        if (listener != null) {
                            listener.onError(error.getErrorCode(), error.getErrorDescription());
                        }
                    }
                }
            }));
        }
    }

    /**
     * Sends UPDATE_TODO with is_complete set to checked. On success the listener is called first,
     * and then an event with the binder key, a code chosen by checked and the task's sequence is
     * posted on the default EventBus, even when the listener is null. No event is posted on
     * failure.
     */
    @Override
    public void setNotificationsEnabled(final boolean checked, final ResultListener<Void> listener) {
        ApiRequest req = new ApiRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getBinderKey());

        req.putData("is_complete", checked);

        Log.d("TodoProfileInteractor", "markCompleted: req={}", req);
        requestClient.sendRequest(req, onExecutor(new BinderSdkApi.ResponseListener() {
            @Override
            public void onError(JsonResponse error, String requestId) {
                if (error.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                    EventBus.getDefault().post(
                            BusEvent.create(todo.getBinderKey(),
                                    checked ? 514 : 513,
                                    todo.getSequence()));
                } else {
                    if (listener != null) {
                        listener.onError(error.getErrorCode(), error.getErrorDescription());
                    }
                }
            }
        }));
    }

    /**
     * Sets is_favorite, using the notifySuccess rule of updateUserSettings.
     */
    @Override
    public void setSearchOptions(final boolean favorite, final boolean notifySuccess, final ResultListener<Void> listener) {
        ApiRequest req = new ApiRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getBinderKey());

        req.putData("is_favorite", favorite);

        if (requestClient.sendRequest(req, onExecutor(new BinderSdkApi.ResponseListener() {
            @Override
            public void onError(JsonResponse error, String requestId) {
                if (error.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (!notifySuccess && listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(error.getErrorCode(), error.getErrorDescription());
                    }
                }
            }
        })).isPending() && notifySuccess && listener != null) {
            listener.onSuccess(null);
        }
    }

    /**
     * Updates the workflow step behind this to-do, not the to-do itself. The object id is the
     * step's binder key, the item id is its workflow id and the step id goes in the data. The task
     * must have a workflow step, or the first getter call throws. A null isParallel is sent as
     * false.
     */
    public void updateFlowStep(String name, String note, long due, Boolean isParallel, String userId,
                               int viewPermType, int todoPermType, FlowTemplate flowTemplate, final ResultListener<Void> listener) {
        ApiRequest req = new ApiRequest("UPDATE_WORKFLOW_STEP");
        req.setRequestId(UUID.randomUUID().toString());
        // set workflow step to update.
        WorkflowStep workflowStep = todo.getWorkflowStep();
        req.setObjectId(workflowStep.getBinderKey());
        req.setItemId(workflowStep.getWorkflowId());

        req.putData("step_id", workflowStep.getId());
        if (!TextUtils.isEmpty(name)) {
            req.putData("name", name);
        }
        req.putData("is_parallel_with_prev_step", isParallel != null && isParallel);

        // Collects the step's to-do fields: name only when non-empty, note whenever non-null,
        // due_date only when non-zero, and the editor types every time. org.json drops the
        // assignee_user_id key when userId is null.
        JSONObject flowTodo = new JSONObject();
        try {
            if (!TextUtils.isEmpty(name)) {
                flowTodo.put("name", name);
            }
            if (note != null) {
                flowTodo.put("note", note);
            }
            if (due != 0) {
                flowTodo.put("due_date", due);
            }
            flowTodo.put("editable_editor_type", viewPermType);
            flowTodo.put("completable_editor_type", todoPermType);
            flowTodo.put("assignee_user_id", userId);
            // With no template, or a template without a board id, the step's own temporary board,
            // its view token and the task's sequence are used. Otherwise the template's board and
            // token are used, and its base object's sequence; when there is no base object the
            // sequence is left out with a warning.
            if (flowTemplate == null || TextUtils.isEmpty(flowTemplate.getBoardId())) {
                req.putData("tmp_board_id", workflowStep.getTmpBoardId());
                req.putData("tmp_board_view_token", workflowStep.getTmpBoardViewToken());
                // the default sequence.
                flowTodo.put("sequence", todo.getSequence());
            } else {
                req.putData("tmp_board_id", flowTemplate.getBoardId());
                req.putData("tmp_board_view_token", flowTemplate.getBoardViewToken());
                Base base = flowTemplate.getBaseObject();
                if (base != null) {
                    flowTodo.put("sequence", base.getSequence());
                } else {
                    Log.w("TodoProfileInteractor", "updateFlowStep: invalid to-do obj!");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (flowTodo.length() > 0) {
            req.putData("todo", flowTodo.toString());
        }
        Log.d("TodoProfileInteractor", "updateFlowStep: req={}", req);
        requestClient.sendRequest(req, onExecutor((resp, requestId) -> handleFlowStepResult(listener, resp, requestId)));
    }

    public void deleteReference(BinderReference newContact, boolean isUpdateBinder, final ResultListener<Void> listener) {
        ApiRequest req = new ApiRequest("TODO_DELETE_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        // todo id.
        req.setItemId(todo.getId());
        req.setObjectId(todo.getBinderKey());
        req.putData("todo_references", new String[]{newContact.getId()});

        req.putOption("supress_feed", isUpdateBinder);
        Log.d("TodoProfileInteractor", "deleteReference(), req={}", req);
        requestClient.sendRequest(req, onExecutor(new BinderSdkApi.ResponseListener() {
            @Override
            public void onError(JsonResponse error, String requestId) {
                if (error.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(error.getErrorCode(), error.getErrorDescription());
                    }
                }
            }
        }));
    }

    /**
     * Sets the same two editor-type fields that updateFlowStep puts in its to-do JSON, but
     * directly on the to-do; success or failure is reported from the response.
     */
    public void updateEditorType(int viewPermType, int todoPermType, final ResultListener<Void> listener) {
        ApiRequest req = new ApiRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getBinderKey());

        req.putData("editable_editor_type", viewPermType);
        req.putData("completable_editor_type", todoPermType);

        Log.d("TodoProfileInteractor", "updateEditorType: req={}", req);
        requestClient.sendRequest(req, onExecutor(new BinderSdkApi.ResponseListener() {
            @Override
            public void onError(JsonResponse error, String requestId) {
                if (error.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(error.getErrorCode(), error.getErrorDescription());
                    }
                }
            }
        }));
    }

    @Override
    public void deleteSessionById(String targetUserId, final ResultListener<Void> listener) {
        ApiRequest req = new ApiRequest("TRANSFER_ACTIONS");
        req.setRequestId(UUID.randomUUID().toString());
        // Set object Id.
        req.setObjectId(todo.getBinderKey());
        // Set todo Infos.
        JSONArray todoJsons = new JSONArray();
        JSONObject todoJson = new JSONObject();
        try {
            todoJson.put("item_id", todo.getId());
            todoJsons.put(todoJson);
        } catch (org.json.JSONException e) {
            Log.w("TodoProfileInteractor", "compose JSON error", e);
            if (listener != null) {
                listener.onError(2022, "compose request body error");
            }
            return;
        }
        // Set from/to users.
        UserProfile fromUser = todo.getAssignee();
        if (fromUser != null) {
            req.putData("from_user", fromUser.getUserId());
        }
        req.putData("to_user", targetUserId);
        req.putData("todos", todoJsons);

        Log.d("TodoProfileInteractor", "setAssignee(), req={}", req);
        ServiceLocator.getApiClient().sendRequest(req, onExecutor((resp, requestId) -> handleAssigneeResult(listener, resp, requestId)));
    }

    /**
     * Sends DELETE_TODO with the to-do id in the data and no item id; the result comes from the
     * response status.
     */
    @Override
    public void clearSessionCache(ResultListener<Void> listener) {
        ApiRequest req = new ApiRequest("DELETE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(todo.getBinderKey());
        req.putData("todo_id", todo.getId());

        Log.d("TodoProfileInteractor", "deleteTodo(), req={}", req);
        requestClient.sendRequest(req, onExecutor(new BinderSdkApi.ResponseListener() {
            @Override
            public void onError(JsonResponse error, String requestId) {
                if (error.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(error.getErrorCode(), error.getErrorDescription());
                    }
                }
            }
        }));
    }

    @Override
    public void setMessageRead(long datetime, final boolean notifySuccess, final ResultListener<Void> listener) {
        ApiRequest req = new ApiRequest("TODO_SET_REMINDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getBinderKey());

        req.putData("reminder_time", datetime);
        Log.d("TodoProfileInteractor", "setReminderMe(), req={}", req);
        if (requestClient.sendRequest(req, onExecutor(new BinderSdkApi.ResponseListener() {
            @Override
            public void onError(JsonResponse error, String requestId) {
                if (error.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (!notifySuccess && listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(error.getErrorCode(), error.getErrorDescription());
                    }
                }
            }
        })).isPending() && notifySuccess && listener != null) {
            listener.onSuccess(null);
        }
    }

    /**
     * Adds the given files and pages as references of the to-do. A null or empty list is logged
     * and returns with no callback. Objects are split by runtime type: for example [file f1, page
     * p1, file f2] sends files [f1, f2] and pages [p1]. Objects of any other type are dropped, and
     * if nothing remains the request goes out with neither field.
     */
    @Override
    public void setSessionsPinned(List<BinderEntity> objects, final boolean supressFeed, final ResultListener<Void> listener) {
        if (objects == null || objects.isEmpty()) {
            Log.w("TodoProfileInteractor", "createReferences(), no pages or files!");
            return;
        }
        List<String> pageIds = new ArrayList<>();
        List<String> fileIds = new ArrayList<>();
        for (BinderEntity obj : objects) {
            if (BinderFile.class.isInstance(obj)) {
                // Add file id.
                fileIds.add(obj.getId());
            } else if (Page.class.isInstance(obj)) {
                // Add Page id.
                pageIds.add(obj.getId());
            }
        }
        ApiRequest req = new ApiRequest("TODO_CREATE_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getBinderKey());
        if (!fileIds.isEmpty()) {
            req.putData("files", fileIds);
        }
        if (!pageIds.isEmpty()) {
            req.putData("pages", pageIds);
        }
        req.putOption("supress_feed", supressFeed);
        Log.d("TodoProfileInteractor", "createReferences: req={}", req);
        requestClient.sendRequest(req, onExecutor((resp, requestId) -> handleResultVoid(listener, resp, requestId)));
    }

    /**
     * Builds a new Board from the binder key on every call; it is used only as the dispatch target
     * for comments.
     */
    private Board boardRef() {
        Board board = new Board(todo.getBinderKey());
        return board;
    }

    /**
     * Copies the to-do with no assignee and no due, reminder or suppress options.
     */
    public void copyTodoToBoard(final Board board, final ResultListener<WorkflowTask> listener) {
        copyTodoTo(board.getBinderKey(), "", false, listener);
    }

    /**
     * Replaces the task and the listener without cancelling anything first. When both are
     * non-null, subscribe runs; if a subscription id already exists, its listener is kept and the
     * request is sent again for the new task.
     */
    @Override
    public void bindSessionListener(WorkflowTask session, SessionListener observer) {
        this.todo = session;
        this.listener = observer;

        if (this.todo != null && this.listener != null) {
            subscribe();
        }
    }

    /**
     * The subscription is cancelled last because its unsubscribe request reads the bound task. The
     * caches and the bound task are kept, so fetching or binding again afterwards opens new
     * subscriptions.
     */
    @Override
    public void release() {
        cancelPending();
        cancelActivities();
        cancelReferences();
        cancelSubscription();
    }

    /**
     * Copies the to-do into the binder's board with no assignee or extra data. A null binder does
     * nothing, and the listener is never called.
     */
    @Override
    public void fetchSessionDetail(UserBinder binder, ResultListener<WorkflowTask> listener) {
        if (binder != null) {
            copyTodoTo(binder.getBoardId(), "", false, listener);
        }
    }

    /**
     * Passes to setSessionsPinned with supressFeed false, so it adds references, with the same
     * empty-list and type rules.
     */
    @Override
    public void deleteSessions(List<BinderEntity> objects, ResultListener<Void> listener) {
        setSessionsPinned(objects, false, listener);
    }

    /**
     * Renames with supressFeed false; an empty name still throws from updateName.
     */
    public void updateNameWithFeed(String name, ResultListener<Void> listener) {
        updateName(name, false, listener);
    }

    /**
     * supressFeed is passed as copyTodoTo's extraData, so true also copies the non-zero due and
     * reminder times and sets supress_user_activity.
     */
    @Override
    public void fetchMessages(Board board, String userId, boolean supressFeed, ResultListener<WorkflowTask> listener) {
        copyTodoTo(board.getBinderKey(), userId, supressFeed, listener);
    }

    /**
     * Passes to updateMessageStatus, so datetime becomes the due time, and with notifySuccess true
     * success is reported as soon as the send is pending.
     */
    @Override
    public void deleteMessage(long datetime, ResultListener<Void> listener) {
        updateMessageStatus(datetime, false, true, listener);
    }
}
