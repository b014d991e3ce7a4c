/*
 * Drives one transaction of a binder through the SDK client. attach binds the transaction and a
 * FeedListener; after that, each operation builds an ApiRequest addressed by the transaction's
 * binder id and item id, sends it, and reports the reply through a static handler that turns
 * success into onSuccess and failure into onError2. Two subscriptions, one for steps and one for
 * references, are each keyed by a random id registered with loadBinder, and they push changes to
 * the FeedListener; unsubscribeAll ends both. References seen on either path are cached by id, so
 * list replies and later ADD, UPDATE or DELETE pushes hand out the same ReferenceEntry objects.
 * attach must come first, because every request reads the transaction.
 */
package app.meet3;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import session.ServiceLocator;

import app.model.BinderItem;
import app.model.ReferenceEntry;
import app.model.BinderEntity;
import app.model.BinderTransaction;
import app.model.TxnResource;
import app.model.UserProfile;
import app.model.WorkflowStep;

import flow.FlowTemplate;

import app.sdk.BinderSdkApi;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;

/**
 * Serves one attached transaction at a time. Calling attach again redirects later requests but
 * leaves open any subscriptions made for the earlier transaction.
 */
public class TransactionFeedInteractor implements FeedInteractor {

    /**
     * Looked up from ServiceLocator once, at construction. Every request and subscription goes
     * through it, except createReferences, which looks the client up again.
     */
    private final BinderSdkApi client;

    /**
     * Set only by attach and read by every request for its object id and item id, so it must be
     * non-null before any operation runs.
     */
    private BinderTransaction transaction;

    /**
     * Receives pushed step and reference changes. It may be null: the reference handlers then
     * still update the cache but notify no one.
     */
    private FeedListener listener;

    /**
     * Request id of the live steps subscription, or null. The same string is the key handed to
     * loadBinder and later to leaveBinder.
     */
    private String stepsSubscriptionId;

    /**
     * Request id of the live references subscription, or null. unsubscribeReferences and
     * unsubscribeAll clear it after leaving.
     */
    private String referencesSubscriptionId;

    /**
     * Written by subscribeReferences2 and read by both reference handlers. When it is false, only
     * references whose getType() is 0 are cached and reported.
     */
    private boolean includeAll = false;

    // cached references by id
    private Map<String, ReferenceEntry> references = new HashMap<>();

    public TransactionFeedInteractor() {
        client = ServiceLocator.getSdkApi();
    }

    /**
     * Only stores both values. It sends nothing and does not touch existing subscriptions or the
     * reference cache.
     */
    @Override
    public void attach(BinderTransaction transaction, FeedListener listener) {
        this.transaction = transaction;
        this.listener = listener;
    }

    /**
     * Opens the references subscription with includeAll false, so the callback gets only type-0
     * references that have at least one file.
     */
    @Override
    public void fetchReferences(ResultListener<List<ReferenceEntry>> callback) {
        subscribeReferences2(false, callback);
    }

    /**
     * Passes no manual-complete action, so submitStep always puts btn_id from action into the
     * request; action must therefore be non-null here.
     */
    public void submitStepStatus(BinderTransaction.Step step, BinderTransaction.StepAction action, int stepStatus, String customData, ResultListener<Void> callback) {
        submitStep(step, action, stepStatus, null , customData, callback);
    }

    @Override
    public void submitStep(BinderTransaction.Step step, BinderTransaction.StepAction action, int stepStatus,
                           String manualCompleteAction, String customData, ResultListener<Void> callback) {
        final ApiRequest request = new ApiRequest("SUBMIT_TRANSCATION_STEP");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(transaction.getBinderId());
        request.setItemId(transaction.getId());
        request.putData("step_id", step.getId());
        // btn_id is skipped only when manualCompleteAction contains the MANUAL_COMPLETE_ACTION
        // marker. That lets the manual overload pass a null action without it being dereferenced.
        if(TextUtils.isEmpty(manualCompleteAction) || !manualCompleteAction.contains("MANUAL_COMPLETE_ACTION")) {
            request.putData("btn_id", action.id);
        }
        // A negative stepStatus sends no status; 0 and above are sent as given.
        if (stepStatus >= 0) {
            request.putData("status", stepStatus);
        }
        // Any non-empty manual action goes out as custom_action, whether or not it contains the
        // marker.
        if (!TextUtils.isEmpty(manualCompleteAction)) {
            request.putData("custom_action", manualCompleteAction);
        }
        if (!TextUtils.isEmpty(customData)) {
            request.putData("custom_data", customData);
        }

        Log.d("BinderTransactionInteractor", "submit step, req={}", request);

        // The reply reaches onSubmitStep, which maps it to onSuccess(null) or onError2.
        client.sendRequest(request, (resp, error)-> onSubmitStep(callback, resp, error));
    }

    /**
     * Submits the step as a manual completion, as the caller holds no step action.
     */
    @Override
    public void submitStep(BinderTransaction.Step step, ResultListener<Void> callback) {
        // Example: this sends step_id, status 20 and custom_action set to the marker JSON. Because
        // the marker is present, no btn_id is added, and custom_data is left out since it is null.
        submitStep(step, null, 20, "{\"type\":\"MANUAL_COMPLETE_ACTION\"}", null, callback);
    }

    /**
     * Submits the first pending step assigned to the current user.
     */
    @Override
    public void submitTransaction(ResultListener<Void> callback) {
        // Steps are checked in fetchSteps order. The first step that is incomplete and whose
        // assignee reports isHost is taken; steps with no assignee are passed over.
        for (BinderTransaction.Step step : transaction.fetchSteps()) {
            if (!step.isComplete() && step.getAssignee() != null && step.getAssignee().isHost()) {
                submitStep(step, callback);
                // Returning here ends the scan, so at most one step is submitted per call.
                return;
            }
        }
        // Reached when no step qualifies, which includes an empty step list. No request is sent,
        // and the callback gets code -1.
        if (callback != null) {
            callback.onError2(-1, "No pending step");
        }
    }

    @Override
    public void submitStepCustomData(BinderTransaction.Step step,
                                     BinderTransaction.StepAction action, String customData, ResultListener<Void> callback) {
        // Unlike submitStep, this sends only step_id and custom_data, with no btn_id or status,
        // and sets the supress_feed option.
        final ApiRequest request = new ApiRequest("SUBMIT_TRANSCATION_STEP");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(transaction.getBinderId());
        request.setItemId(transaction.getId());
        request.putData("step_id", step.getId());
        request.putData("custom_data", customData);
        request.putOption("supress_feed", Boolean.TRUE);

        Log.d("BinderTransactionInteractor", "submitStepCustomData, req={}", request);

        client.sendRequest(request, (resp, error)-> onSubmitStepCustomData(callback, resp, error));
    }

    @Override
    public void createReferences(BinderItem fileObj, boolean replyFile, ResultListener<Void> callback) {
        // Links one existing file to the transaction, with replyFile sent as is_reply.
        final ApiRequest request = new ApiRequest("CREATE_TRANSACTION_REFERENCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(transaction.getBinderId());
        request.setItemId(transaction.getId());
        request.putData("file_id", fileObj.getId());
        request.putData("is_reply", replyFile);

        Log.d("BinderTransactionInteractor", "createReferences, req={}", request);

        // This local client shadows the field for this one request.
        final BinderSdkApi client = ServiceLocator.getSdkApi();
        client.sendRequest(request, (resp, error)-> onCreateReferences(callback, resp, error));
    }

    @Override
    public void deleteReferences(final List<ReferenceEntry> refs, ResultListener<Void> callback) {
        // Only the ids are sent, collected in the order of refs. An empty list still produces a
        // request.
        final ArrayList<String> refIds = new ArrayList<>(refs.size());
        for (ReferenceEntry ref : refs) {
            refIds.add(ref.getId());
        }

        final ApiRequest request = new ApiRequest("DELETE_TRANSACTION_REFERENCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(transaction.getBinderId());
        request.setItemId(transaction.getId());
        // The cache is not changed here. Entries leave the reference cache only in
        // handleReferencesUpdate2.
        request.putData("references", refIds);

        Log.d("BinderTransactionInteractor", "delete references, req={}", request);

        client.sendRequest(request, (resp, error)-> onDeleteReferences(callback, resp, error));
    }

    @Override
    public void reopenStep(BinderTransaction.Step step, ResultListener<Void> callback) {
        // Carries just the step id beside the binder and item ids.
        final ApiRequest request = new ApiRequest("REOPEN_TRANSCATION_STEP");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(transaction.getBinderId());
        request.setItemId(transaction.getId());
        request.putData("step_id", step.getId());

        Log.d("BinderTransactionInteractor", "reopen step, req={}", request);

        client.sendRequest(request, (resp, error)-> onReopenStep(callback, resp, error));
    }

    @Override
    public void reopenTransaction(ResultListener<Void> callback) {
        // No data beyond the binder and item ids.
        final ApiRequest request = new ApiRequest("REOPEN_TRANSACTION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(transaction.getBinderId());
        request.setItemId(transaction.getId());

        Log.d("BinderTransactionInteractor", "reopen: req={}", request);

        client.sendRequest(request, (resp, error)-> onReopenTransaction(callback, resp, error));
    }

    @Override
    public void resetTransaction(ResultListener<Void> callback) {
        // Like reopenTransaction, this carries only the two ids; the reply goes to its own
        // handler.
        final ApiRequest request = new ApiRequest("RESET_TRANSACTION_STATUS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(transaction.getBinderId());
        request.setItemId(transaction.getId());

        Log.d("BinderTransactionInteractor", "reset: req={}", request);

        client.sendRequest(request, (resp, error)-> onResetTransaction(callback, resp, error));
    }

    @Override
    public void subscribeReferences2(boolean includeAll, ResultListener<List<ReferenceEntry>> callback) {
        // Stored before any response can arrive, so both handlers filter with the value given to
        // the latest subscription.
        this.includeAll = includeAll;
        // Leaving the previous references subscription first keeps at most one alive, so
        // referencesSubscriptionId always names the current one.
        unsubscribeReferences();

        // List replies come through onProgress and go to handleReferencesResponse2 with the
        // caller's callback. onError hands its response to handleReferencesUpdate2, which reports
        // pushed changes to the FeedListener.
        BinderSdkApi.ProgressListener listener = new BinderSdkApi.ProgressListener() {
            @Override
            public void onProgress(JsonResponse jsonResponse, String objectId) {
                handleReferencesResponse2(jsonResponse, callback);
            }

            @Override
            public void onError(JsonResponse jsonResponse, String objectId) {
                handleReferencesUpdate2(jsonResponse);
            }
        };
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        // The same fresh id is used for loadBinder, as the request id, and later for leaveBinder.
        referencesSubscriptionId = UUID.randomUUID().toString();
        client.loadBinder(referencesSubscriptionId, listener);

        request.setRequestId(referencesSubscriptionId);
        request.setObjectId(transaction.getBinderId());
        request.setItemId(transaction.getId());
        request.setSubscribe(true);
        // transaction_references is also the key both reference handlers read from the response
        // data.
        request.putData("property", "transaction_references");

        Log.d("BinderTransactionInteractor", "subscribeReferences(), req={}", request);

        client.cancelRequest(request);
    }

    @Override
    public void unsubscribeAll() {
        // Each subscription that has an id is left and then cleared, so a second call does
        // nothing. The reference cache and the listener are kept.
        if (!StringUtils.isEmpty(stepsSubscriptionId)) {
            client.leaveBinder(stepsSubscriptionId);
            stepsSubscriptionId = null;
        }

        if (!StringUtils.isEmpty(referencesSubscriptionId)) {
            client.leaveBinder(referencesSubscriptionId);
            referencesSubscriptionId = null;
        }
    }

    @Override
    public void setReminderTime(long dateTime, ResultListener<Void> callback) {
        // The time is passed through unchanged as reminder_time.
        final ApiRequest request = new ApiRequest("TRANSACTION_SET_REMINDER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(transaction.getBinderId());
        request.setItemId(transaction.getId());
        request.putData("reminder_time", dateTime);

        Log.d("BinderTransactionInteractor", "setReminderTime, req={}", request);

        client.sendRequest(request, (resp, error)-> onSetReminderTime(callback, resp, error));
    }

    @Override
    public void updateTransactionViewTime(String stepId, ResultListener<Void> callback) {
        // stepId is sent as given, whether or not it belongs to a step of this transaction.
        final ApiRequest request = new ApiRequest("UPDATE_TRANSACTION_VIEW_TIME");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(transaction.getBinderId());
        request.setItemId(transaction.getId());
        request.putData("step_id", stepId);

        Log.d("BinderTransactionInteractor", "updateTransactionViewTime, req={}", request);

        client.sendRequest(request, (resp, error)-> onUpdateTransactionViewTime(callback, resp, error));
    }

    @Override
    public void transferActions(BinderTransaction.Step fromStep, String toUserId, ResultListener<Void> callback) {
        final ApiRequest request = new ApiRequest("TRANSFER_ACTIONS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(transaction.getBinderId());

        // transactions is an array holding one object: this transaction's item_id and a steps
        // array containing only fromStep's id.
        JSONArray transactions = new JSONArray();
        // This local shadows the transaction field, which is why the field is reached as
        // this.transaction below.
        JSONObject transaction = new JSONObject();
        try {
            transaction.put("item_id", this.transaction.getId());
            JSONArray steps = new JSONArray();
            steps.put(fromStep.getId());

            transaction.put("steps", steps);
            transactions.put(transaction);
        } catch (JSONException e) {
            Log.w("BinderTransactionInteractor", "compose JSON error", e);
            // If composing the JSON fails, the callback gets code 2022 and nothing is sent.
            if (callback != null) {
                callback.onError2(2022, "compose request body error");
            }
            return;
        }

        // from_user is left out when the step has no assignee; to_user is always sent.
        UserProfile fromUser = fromStep.getAssignee();
        if (fromUser != null) {
            request.putData("from_user", fromUser.getUserId());
        }
        request.putData("to_user", toUserId);
        request.putData("transactions", transactions);

        Log.d("BinderTransactionInteractor", "setAssignee(), req={}", request);

        // The reply is mapped by onSetAssignee.
        client.sendRequest(request, (resp, error)-> onSetAssignee(callback, resp, error));
    }

    @Override
    public void updateDueDate(long newDueDate, ResultListener<Boolean> callback) {
        // Every other field is unset (null texts, status 0, no matcher, no forced feed), so the
        // request carries only expiration_date. Passing -1 sends nothing and reports FALSE.
        updateTransactionBase(null, null, newDueDate, null, null, false, callback);
    }

    @Override
    public void subscribeSteps() {
        BinderSdkApi.ProgressListener listener = new BinderSdkApi.ProgressListener() {
            @Override
            public void onProgress(JsonResponse jsonResponse, String objectId) {
                // NOT IMPLEMENTED
            }

            // Step changes come through onError and go to handleFoldersUpdate3.
            @Override
            public void onError(JsonResponse jsonResponse, String objectId) {
                handleFoldersUpdate3(jsonResponse);
            }
        };

        // The previous steps subscription is left before its id is replaced, so only one steps
        // subscription stays alive.
        if (!StringUtils.isEmpty(stepsSubscriptionId)) {
            client.leaveBinder(stepsSubscriptionId);
        }
        stepsSubscriptionId = UUID.randomUUID().toString();
        client.loadBinder(stepsSubscriptionId, listener);

        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(stepsSubscriptionId);
        request.setItemId(transaction.getId());
        request.setObjectId(transaction.getBinderId());
        // steps is the key handleFoldersUpdate3 reads from the response data.
        request.putData("property", "steps");

        client.cancelRequest(request);
    }

    @Override
    public void updateBaseObj(String title, String description, long dueData,
                              int state, String customData,
                              FeedMatcher matcher, boolean forceGeneratingFeed,
                              ResultListener<Boolean> callback) {
        final ApiRequest request = new ApiRequest("UPDATE_TRANSACTION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(transaction.getBinderId());
        request.setItemId(transaction.getId());

        // Records whether any field went into the request. With nothing changed and no forced
        // feed, no request is sent.
        boolean changed = false;
        // null means leave the field as it is. An empty string is still sent, and description goes
        // out as sub_title.
        if (title != null) {
            Log.d("BinderTransactionInteractor", "updateBaseObj: title changed");
            request.putData("title", title);
            changed = true;
        }

        if (description != null) {
            Log.d("BinderTransactionInteractor", "updateBaseObj: description changed");
            request.putData("sub_title", description);
            changed = true;
        }

        // -1 marks the due date as unchanged. Any other value, 0 included, is sent as
        // expiration_date.
        if ( dueData != -1L) {
            Log.d("BinderTransactionInteractor", "updateBaseObj: due date changed");
            request.putData("expiration_date", dueData);
            changed = true;
        }

        // 0 means no status change.
        if (state != 0) {
            Log.d("BinderTransactionInteractor", "updateBaseObj: set status");
            request.putData("status", state);
            changed = true;
        }

        // Empty or null custom data counts as unchanged.
        if (!TextUtils.isEmpty(customData)) {
            Log.d("BinderTransactionInteractor", "updateBaseObj: set custom data");
            request.putData("custom_data", customData);
            changed = true;
        }

        // The matcher fills updatedSteps and updatedGroups from the transaction. Only when matches
        // returns true are the non-empty arrays added and the update counted as a change.
        if (matcher != null) {
            JSONArray updatedSteps = new JSONArray();
            JSONArray updatedGroups = new JSONArray();
            if (matcher.matches(transaction, updatedSteps, updatedGroups)) {
                if (updatedSteps.length() > 0) {
                    request.putData("steps", updatedSteps);
                }
                if (updatedGroups.length() > 0) {
                    request.putData("step_groups", updatedGroups);
                }

                // add an empty JSON object for update
                if (!request.hasData()) {
                    request.setData(new JSONObject());
                }
                changed = true;
            }
        }
        Log.d("BinderTransactionInteractor", "updateBaseObj: forceGeneratingFeed={}", forceGeneratingFeed);
        // A forced feed sends the request even with nothing else changed. For example, all fields
        // unset with force true sends only force_generate_feed.
        if (forceGeneratingFeed) {
            request.putData("force_generate_feed", Boolean.TRUE);
        }

        if (changed || forceGeneratingFeed) {
            Log.d("BinderTransactionInteractor", "updateBaseObj: req={}", request);

            client.sendRequest(request, (resp, error)-> onUpdateBaseObj(callback, resp, error));
        } else if (callback != null) {
            Log.d("BinderTransactionInteractor", "updateBaseObj: no data changed");

            callback.onSuccess(Boolean.FALSE);
        }
    }

    @Override
    public void updateTransactionBase(String title, String description, long dueData, String customData, FeedMatcher matcher, boolean forceGeneratingFeed, ResultListener<Boolean> callback) {
        // Fixes state at 0, so this path never changes the status.
        updateBaseObj(title, description, dueData, 0, customData, matcher, forceGeneratingFeed, callback);
    }

    public void updateFlowStep(String title, String subTitle, long dueData,
                                  Boolean parallelWithPrevStep, FlowTemplate template,
                                  ResultListener<Void> callback) {
        ApiRequest request = new ApiRequest("UPDATE_WORKFLOW_STEP");
        request.setRequestId(UUID.randomUUID().toString());
        // The request is addressed to the workflow step behind the transaction: object id, item id
        // and step id all come from getWorkflowStep().
        WorkflowStep flowStep = transaction.getWorkflowStep();
        request.setObjectId(flowStep.getBinderId());
        request.setItemId(flowStep.getWorkflowId());
        request.putData("step_id", flowStep.getId());
        if (!TextUtils.isEmpty(title)) {
            request.putData("name", title);
        }
        // A null parallelWithPrevStep is sent as false, so the flag is always present.
        request.putData("is_parallel_with_prev_step",
                parallelWithPrevStep != null && parallelWithPrevStep );

        // root collects the transaction fields, which are sent as one JSON string under
        // transaction.
        JSONObject root = new JSONObject();
        try {
            if (!TextUtils.isEmpty(title)) {
                root.put("title", title);
            }
            if (subTitle != null) {
                root.put("sub_title", subTitle);
            }
            // Here 0 means no due date, unlike updateBaseObj, which uses -1.
            if (dueData != 0 ) {
                root.put("expiration_date", dueData);
            }

            JSONArray steps = new JSONArray();
            // Board ids and the template's steps are sent only when the template names a board.
            // template itself must be non-null, since it is read either way.
            if (!TextUtils.isEmpty(template.getBoardId()))
            {
                request.putData("tmp_board_id", template.getBoardId());
                request.putData("tmp_board_view_token", template.getBoardViewToken());
                BinderTransaction tmpl = template.getTransaction();
                if (tmpl != null) {
                    root.put("sequence", tmpl.getSequence());
                    // The template transaction's steps are appended in fetchSteps order.
                    fillFlowStepRequest(tmpl, steps);
                    root.put("steps", steps);
                } else {
                    // Without a template transaction, sequence and steps are left out, but the
                    // board id and view token are still sent.
                    Log.w("BinderTransactionInteractor", "updateFlowStep: invalid transaction obj!");
                }
            }


            if (!TextUtils.isEmpty(template.getCustomData())) {
                root.put("custom_data", template.getCustomData());
            }

            if (!TextUtils.isEmpty(template.getSubType())) {
                root.put("sub_type", template.getSubType());
            }

        } catch (JSONException e) {
            // A JSON error is only printed. Whatever root holds so far is still sent.
            e.printStackTrace();
        }
        // transaction is left out entirely when no field went into root.
        if (root.length() > 0) {
            request.putData("transaction", root.toString());
        }

        Log.d("BinderTransactionInteractor", "updateFlowStep: req={}", request);

        client.sendRequest(request, (resp, error)-> onUpdateFlowStep(callback, resp, error));
    }

    public void uploadResource(TxnResource resource, ResultListener<Void> callback) {
        // name, url and client_uuid are copied from the resource as they stand.
        final ApiRequest request = new ApiRequest("UPLOAD_TRANSACTION_RESOURCE_URL");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(transaction.getBinderId());
        request.setItemId(transaction.getId());
        request.putData("name", resource.getName());
        request.putData("url", resource.getUrl());
        request.putData("client_uuid", resource.getClientUuid());

        Log.d("BinderTransactionInteractor", "uploadResource: req={}", request);

        client.sendRequest(request, (resp, error)-> onUploadResource(callback, resp, error));
    }

    /**
     * Appends one JSON object per step to array, which the caller supplies, in fetchSteps order.
     * order_number is turned into a string. Every step needs an assignee, since its user id is
     * read.
     */
    public static void fillFlowStepRequest(BinderTransaction flow, JSONArray array) {
        Log.d("BinderTransactionInteractor", "fillFlowStepRequest: ");
        try {
            List<BinderTransaction.Step> steps = flow.fetchSteps();
            for (BinderTransaction.Step step : steps) {
                JSONObject obj = new JSONObject();
                obj.put("sequence", step.getSequenceValue());
                obj.put("order_number", String.valueOf(step.getOrderNumber()));
                obj.put("assignee_user_id", step.getAssignee().getUserId());
                obj.put("actions", step.getActionsJson());
                array.put(obj);
            }
        } catch (JSONException e) {
            // A JSON error ends the loop; objects already appended stay in array.
            e.printStackTrace();
        }
    }


    /**
     * handle updates of the steps subscription.
     * @param resp  response from API
     */
    private void handleFoldersUpdate3(JsonResponse resp) {
        if (resp == null) {
            // A null response is logged and dropped.
            Log.w("BinderTransactionInteractor", "handleFoldersUpdate(), no response content!");
            return;
        }

        // A response that is not a success notifies no one.
        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {

            List<BinderTransaction.Step> updatedSteps = new ArrayList<>();
            List<BinderTransaction.Step> addedSteps = new ArrayList<>();
            List<BinderTransaction.Step> deletedSteps = new ArrayList<>();

            JsonData data = resp.getData();
            if (data != null) {
                List<JsonData> steps = data.getObjectList("steps");
                if (steps != null) {
                    for (JsonData step : steps) {
                        String stepId = step.getString("id");
                        // Each step is built fresh from the binder id and step id; steps are not
                        // cached between pushes.
                        BinderTransaction.Step sp = new BinderTransaction.Step(transaction.getBinderId(), stepId);

                        String op = step.getString("operation");
                        // Any operation other than ADD, UPDATE or DELETE is ignored.
                        if ("ADD".equals(op)) {
                            addedSteps.add(sp);
                        } else if ("UPDATE".equals(op)) {
                            updatedSteps.add(sp);
                        } else if ("DELETE".equals(op)) {
                            deletedSteps.add(sp);
                        }
                    }
                }
            }

            // notify listener
            if (listener != null) {
                // Calls go out in the order added, updated, deleted, and only for non-empty lists.
                // For example, a push with one ADD and one DELETE gives onStepsAdded, then
                // onStepsDeleted.
                if (!addedSteps.isEmpty()) {
                    listener.onStepsAdded(addedSteps);
                }

                if (!updatedSteps.isEmpty()) {
                    listener.onStepsUpdated(updatedSteps);
                }

                if (!deletedSteps.isEmpty()) {
                    listener.onStepsDeleted(deletedSteps);
                }
            }
        }
    }

    /**
     * handle the list response of the references subscription
     * @param resp  response from API
     */
    private void handleReferencesResponse2(JsonResponse resp, ResultListener<List<ReferenceEntry>> callback) {
        if (resp == null) {
            // A null response ends here without calling the callback at all.
            Log.w("BinderTransactionInteractor", "handleReferencesResponse(), no response content!");
            return;
        }

        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<ReferenceEntry> result = new ArrayList<>();
            JsonData data = resp.getData();
            if (data != null) {
                List<JsonData> refs = data.getObjectList("transaction_references");
                if (refs != null) {
                    for (JsonData ref : refs) {
                        String refId = ref.getString("id");
                        // Cached entries are reused, so the same ReferenceEntry instance is handed
                        // out across list replies and pushes.
                        ReferenceEntry refobj = references.get(refId);
                        if (refobj == null) {
                            refobj = new ReferenceEntry();
                            refobj.setId(refId);
                            refobj.setBinderId(transaction.getBinderId());

                            // A new entry is cached only when it passes the includeAll/type
                            // filter. One that fails is built but not kept, so it is rebuilt on
                            // every reply.
                            if (includeAll || refobj.getType() == 0) {
                                references.put(refId, refobj);
                            }
                        }

                        // Only entries that pass the filter and hold at least one file are
                        // returned, so the cache can hold entries the callback never sees.
                        if (includeAll || refobj.getType() == 0) {
                            List<BinderEntity> files = refobj.fetchReferenceFiles();
                            if (files != null && !files.isEmpty()){
                                result.add(refobj);
                            }
                        }
                    }
                }
            }

            // sort references by sequence
            Collections.sort(result, new Comparator<ReferenceEntry>() {
                @Override
                public int compare(ReferenceEntry o1, ReferenceEntry o2) {
                    // Ascending by sequence; for example, sequences 5, 2 and 9 come back as 2, 5,
                    // 9.
                    return Long.compare(o1.getSequence(), o2.getSequence());
                }
            });


            if (callback != null) {
                // An empty list is still reported as a success.
                callback.onSuccess(result);
            }

        } else {
            if (callback != null) {
                // Failures carry the server's error code and description.
                callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * handle the ADD/DELETE/UPDATE updates of the references subscription.
     * @param resp  response from API
     */
    private void handleReferencesUpdate2(JsonResponse resp) {
        if (resp == null) {
            // A null response is logged and dropped.
            Log.w("BinderTransactionInteractor", "handleReferencesUpdate(), no response content!");
            return;
        }

        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<ReferenceEntry> addedRefs = new ArrayList<>();
            List<ReferenceEntry> updatedRefs = new ArrayList<>();
            List<ReferenceEntry> deletedRefs = new ArrayList<>();

            JsonData data = resp.getData();
            if (data != null) {
                List<JsonData> refs = data.getObjectList("transaction_references");
                if (refs != null) {
                    for (JsonData ref : refs) {

                        String refId = ref.getString("id");
                        String opr = ref.getString("operation");

                        // ADD reuses a cached entry or creates one. It caches and reports the
                        // entry only when it passes the includeAll/type filter.
                        if ("ADD".equals(opr)) {
                            ReferenceEntry refObj = references.get(refId);
                            if (refObj == null) {
                                refObj = new ReferenceEntry();
                                refObj.setId(refId);
                                refObj.setBinderId(transaction.getBinderId());

                                if (includeAll || refObj.getType() == 0) {
                                    references.put(refId, refObj);
                                }
                            }

                            if (includeAll || refObj.getType() == 0) {
                                addedRefs.add(refObj);
                            }

                        } else if ("UPDATE".equals(opr)) {
                            // UPDATE is reported only for references already cached; unknown ids
                            // are skipped.
                            ReferenceEntry refObj = references.get(refId);

                            if (refObj != null) {
                                updatedRefs.add(refObj);
                            }

                        } else if ("DELETE".equals(opr)) {
                            // DELETE takes the entry out of the cache and reports it only if it
                            // was cached.
                            ReferenceEntry refObj = references.remove(refId);
                            if (refObj != null) {
                                deletedRefs.add(refObj);
                            }
                        }
                    }
                }
            }

            // Notification order is added, updated, deleted, and empty lists are skipped.
            if (listener != null) {
                if (!addedRefs.isEmpty()) {
                    listener.onFeedsAdded(addedRefs);
                }

                if (!updatedRefs.isEmpty()) {
                    listener.onFeedsUpdated(updatedRefs);
                }

                if (!deletedRefs.isEmpty()) {
                    listener.onFeedsDeleted(deletedRefs);
                }
            }
        }
    }

    /**
     * Ends only the references subscription; the steps subscription stays open.
     */
    private void unsubscribeReferences() {
        if (!StringUtils.isEmpty(referencesSubscriptionId)) {
            client.leaveBinder(referencesSubscriptionId);
            referencesSubscriptionId = null;
        }
    }

    /////////////////////////////// Callback when request completed //////////////////////////////
    private static void onCreateReferences(ResultListener<Void> callback, JsonResponse resp, String requestId) {
        // Each handler below is static, so it reads no instance state and only maps the response
        // onto the callback.
        Log.d("BinderTransactionInteractor", "createReferences, resp={}", resp);
        // With no callback, the reply is only logged.
        if (callback == null) {
            return;
        }

        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            // onError2 forwards to onError unless the listener overrides onError2 itself.
            callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
        }
    }

    /**
     * Handler for deleteReferences. Success carries null, and the reference cache is left as it
     * is.
     */
    private static void onDeleteReferences(ResultListener<Void> callback, JsonResponse resp, String requestId) {
        Log.d("BinderTransactionInteractor", "delete references, resp={}", resp);
        if (callback == null) {
            return;
        }

        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
        }
    }

    /**
     * Handler for reopenTransaction; success carries null.
     */
    private static void onReopenTransaction(ResultListener<Void> callback, JsonResponse resp, String requestId) {
        Log.d("BinderTransactionInteractor", "reopen: response={}", resp);
        if (callback == null) {
            return;
        }

        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
        }
    }

    /**
     * Handler for reopenStep, which follows the same success and error mapping.
     */
    private static void onReopenStep(ResultListener<Void> callback, JsonResponse resp, String requestId) {
        Log.d("BinderTransactionInteractor", "reopen step, resp={}", resp);
        if (callback == null) {
            return;
        }

        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
        }
    }

    /**
     * Handler for resetTransaction.
     */
    private static void onResetTransaction(ResultListener<Void> callback, JsonResponse resp, String requestId) {
        Log.d("BinderTransactionInteractor", "reset: response={}", resp);
        if (callback == null) {
            return;
        }

        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
        }
    }

    /**
     * Handler for transferActions, despite the setAssignee wording in its log line.
     */
    private static void onSetAssignee(ResultListener<Void> callback, JsonResponse resp, String requestId) {
        Log.d("BinderTransactionInteractor", "setAssignee(), req={}", resp);
        if (callback == null) {
            return;
        }

        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
        }
    }

    private static void onSetReminderTime(ResultListener<Void> callback, JsonResponse resp, String requestId) {
        Log.d("BinderTransactionInteractor", "setReminderTime, resp={}", resp);
        if (callback == null) {
            return;
        }

        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
        }
    }

    /**
     * Shared by every submitStep path, including submitStepStatus and the manual overload.
     */
    private static void onSubmitStep(ResultListener<Void> callback, JsonResponse resp, String requestId) {
        Log.d("BinderTransactionInteractor", "submit step, resp={}", resp);
        if (callback == null) {
            return;
        }

        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
        }
    }

    /**
     * Handler for submitStepCustomData; success carries null.
     */
    private static void onSubmitStepCustomData(ResultListener<Void> callback, JsonResponse resp, String requestId) {
        Log.d("BinderTransactionInteractor", "submitStepCustomData, resp={}", resp);
        if (callback == null) {
            return;
        }

        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
        }
    }

    /**
     * Reports TRUE on success, so a caller can tell a sent update from the FALSE that
     * updateBaseObj gives when it had nothing to send.
     */
    private static void onUpdateBaseObj(ResultListener<Boolean> callback, JsonResponse resp, String requestId) {
        Log.d("BinderTransactionInteractor", "updateBaseObj: resp={}", resp);
        if (callback == null) {
            return;
        }

        if (resp.isSuccess()) {
            callback.onSuccess(Boolean.TRUE);
        } else {
            callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
        }
    }

    /**
     * Handler for updateFlowStep, whose request is addressed to the workflow step rather than the
     * transaction.
     */
    private static void onUpdateFlowStep(ResultListener<Void> callback, JsonResponse resp, String requestId) {
        Log.d("BinderTransactionInteractor", "updateFlowStep: resp={}", resp);
        if (callback == null) {
            return;
        }

        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
        }
    }

    /**
     * Handler for updateTransactionViewTime.
     */
    private static void onUpdateTransactionViewTime(ResultListener<Void> callback, JsonResponse resp, String requestId) {
        Log.d("BinderTransactionInteractor", "updateTransactionViewTime, resp={}", resp);
        if (callback == null) {
            return;
        }

        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
        }
    }

    /**
     * Handler for uploadResource; the callback gets no value on success.
     */
    private static void onUploadResource(ResultListener<Void> callback, JsonResponse resp, String requestId) {
        Log.d("BinderTransactionInteractor", "uploadResource: response={}", resp);
        if (callback == null) {
            return;
        }

        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
        }
    }
}
