/*
 * Sends signature-document commands to the binder client and turns their JSON replies into
 * listener callbacks. Most public methods build an ApiRequest with a fresh random request id,
 * usually the board as object id and the signature as item id, send it once, and route the reply
 * through a handler that calls onSuccess or onError2. The reference list works differently: attach
 * must first store the document and a SignatureFileListener. Then loadSignatureFiles opens one
 * subscription. Its progress replies deliver the full list, and its other callback delivers add,
 * update and delete notices that are applied to referenceCache. A new load or release ends that
 * subscription through leaveBinder.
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

import api.json.ApiRequest;
import api.json.JsonResponse;
import api.json.JsonResponse.ResponseStatus;
import api.json.JsonData;

import app.model.BinderItem;
import app.model.ReferenceEntry;
import app.model.BinderEntity;
import app.model.Board;
import app.model.SignDocument;
import app.model.Element;
import app.model.PageElement;
import app.model.SigneeElements;
import app.model.SignatureRequest;

import app.sdk.BinderSdkApi;

import session.ServiceLocator;

import flow.FlowTemplate;

import app.util2.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignatureFileService implements SignatureFileController {

    private static final String TAG = "m5";

    /**
     * Looked up once when the service is constructed and used for sending, subscribing and
     * leaving.
     */
    private final BinderSdkApi client = ServiceLocator.getClient();

    /**
     * Document whose references are loaded. It is set only by attach and required by
     * loadSignatureFiles and by the reference handlers, which copy its object id into new cache
     * entries.
     */
    private SignDocument signatureFile;

    /**
     * Id of the open reference subscription, or null when none is open. It is assigned only in
     * loadSignatureFiles, right after cancelPendingRequest has left the previous one, so this
     * service never holds two subscriptions.
     */
    private String requestId;

    /**
     * Receives pushed reference changes from handleReferencesUpdate3. It may be null, in which
     * case the changes are still applied to referenceCache but not reported.
     */
    private SignatureFileListener listener;

    /**
     * Maps a reference id to its ReferenceEntry instance. Entries are only added by ADD events or the
     * initial list, and only removed by DELETE events.
     */
    private Map<String, ReferenceEntry> referenceCache = new HashMap<>();

    /**
     * Maps the reset reply to the caller. Success carries no payload, so onSuccess gets null, and
     * failure forwards the server error code and description. The listener is called without a
     * null check, so resetSignatureStatus needs a non-null listener.
     */
    private static void handleResetStatusResponse(final ResultListener<Void> listener, JsonResponse resp, String requestId) {
        Log.d(TAG, "resetSignatureStatus: resp={}", resp);
        if (resp.isSuccess()) {
            listener.onSuccess(null);
        } else {
            listener.onError2(resp.getErrorCode(), resp.getErrorDescription());
        }
    }

    /**
     * Reply handler shared by transferSignature. A null listener means the outcome is only logged.
     */
    private static void handleSetSignerResponse(final ResultListener<Void> listener, JsonResponse resp, String requestId) {
        Log.d(TAG, "setSigner(), req={}", resp);
        if (listener == null) {
            return;
        }
        if (resp.isSuccess()) {
            listener.onSuccess(null);
        } else {
            listener.onError2(resp.getErrorCode(), resp.getErrorDescription());
        }
    }

    /**
     * Turns a successful batch reply into PageElements that carry only the server item id and the
     * echoed client uuid, in the order of the reply's elements list. This lets the caller match
     * each new server id to the element it created locally.
     */
    private static void handleUpdatePageElementsResponse(final ResultListener<List<PageElement>> listener, JsonResponse resp,
                                                         String requestId) {
        Log.d(TAG, "updatePageElements, response={}", resp);
        if (listener == null) {
            return;
        }

        if (resp.isSuccess()) {
            List<JsonData> elementList = resp.getData().getObjectList("elements");
            List<PageElement> eles = new ArrayList<>();
            for (JsonData element : elementList) {
                PageElement pageElement = new PageElement();
                pageElement.setElementId(element.getString("item_id"));
                pageElement.setClientUuid(element.getString("client_uuid"));

                eles.add(pageElement);
            }
            listener.onSuccess(eles);
        } else {
            listener.onError2(resp.getErrorCode(), resp.getErrorDescription());
        }
    }

    /**
     * Reply handler for updateSignatureDueDate. It checks the status enum directly and null-checks
     * the listener in each branch, so a null listener simply drops the result.
     */
    private static void handleUpdateSignatureFileResponse(final ResultListener<Void> listener, JsonResponse resp,
                                                          String requestId) {
        Log.i(TAG, "updateSignatureFile: response={}", resp);
        if (resp.getStatus() == ResponseStatus.SUCCESS) {
            if (listener != null) {
                listener.onSuccess(null);
            }
        } else {
            if (listener != null) {
                listener.onError2(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Reply handler for title and description edits, with the same success and error mapping as
     * the due-date update.
     */
    private static void handleUpdateSignatureFileTitleResponse(final ResultListener<Void> listener, JsonResponse resp,
                                                               String requestId) {
        Log.i(TAG, "updateSignatureFileTitle: response={}", resp);
        if (resp.getStatus() == ResponseStatus.SUCCESS) {
            if (listener != null) {
                listener.onSuccess(null);
            }
        } else {
            if (listener != null) {
                listener.onError2(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Reply handler for batchUpdateSignatureSignees. The batch reply's data is not read, so
     * success is reported with null.
     */
    private static void handleUpdateSigneeElementsResponse(final ResultListener<Void> listener, JsonResponse resp,
                                                           String requestId) {

        Log.d(TAG, "updateSigneeElements, response={}", resp);
        if (listener == null) {
            return;
        }

        if (resp.isSuccess()) {
            listener.onSuccess(null);
        } else {
            listener.onError2(resp.getErrorCode(), resp.getErrorDescription());
        }
    }

    /**
     * Reply handler for updateFlowStep; the reply is ignored when no listener was given.
     */
    private static void handleUpdateFlowStepResponse(final ResultListener<Void> listener, JsonResponse resp, String requestId) {
        Log.d(TAG, "updateFlowStep: resp={}", resp);
        if (listener == null) {
            return;
        }
        if (resp.isSuccess()) {
            listener.onSuccess(null);
        } else {
            listener.onError2(resp.getErrorCode(), resp.getErrorDescription());
        }
    }

    /**
     * Leaves the current subscription before a new one is opened. The empty check makes a call
     * with nothing open do nothing, and clearing requestId records that no subscription is open.
     */
    private void cancelPendingRequest() {
        if (!StringUtil.isEmpty(requestId)) {
            client.leaveBinder(requestId);
            requestId = null;
        }
    }

    /**
     * Handles the full reference list from the subscription. Each id is looked up in
     * referenceCache, so an already known reference keeps its instance, and an unknown id gets a
     * new entry tied to the attached document's board. Every id is cached, but only entries whose
     * fetchReferenceFiles returns a non-empty list are returned. A null response is only logged
     * and fires no callback. A missing data block or references list gives an empty list to
     * onSuccess.
     */
    private void handleReferencesResponse3(JsonResponse resp, final ResultListener<List<ReferenceEntry>> listener) {
        if (resp == null) {
            Log.w(TAG, "handleReferencesResponse(), no response content!");
            return;
        }

        if (resp.getStatus() == ResponseStatus.SUCCESS) {
            List<ReferenceEntry> referenceList = new ArrayList<>();

            JsonData responseData = resp.getData();
            if (responseData != null) {
                List<JsonData> references = responseData.getObjectList("references");
                if (references != null) {
                    for (JsonData reference : references) {
                        String id = reference.getString("id");

                        ReferenceEntry file = referenceCache.get(id);
                        if (file == null) {
                            file = new ReferenceEntry();
                            file.setId(id);
                            file.setBoardId(signatureFile.getObjectId());
                            referenceCache.put(id, file);
                        }

                        List<BinderEntity> files = file.fetchReferenceFiles();
                        if (files != null && !files.isEmpty()) {
                            referenceList.add(file);
                        }
                    }
                }
            }

            // Sorts by ascending sequence. For example, entries with sequences 7, 3 and 12 reach
            // the listener as 3, 7, 12.
            Collections.sort(referenceList, new Comparator<ReferenceEntry>() {
                @Override
                public int compare(ReferenceEntry lhs, ReferenceEntry rhs) {
                    return Long.compare(lhs.getSequence(), rhs.getSequence());
                }
            });

            if (listener != null) {
                listener.onSuccess(referenceList);
            }
        } else {
            if (listener != null) {
                listener.onError2(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Applies change notices from the subscription to referenceCache and reports them in groups.
     * ADD reuses a cached entry or creates one, so a repeated ADD reports the same instance.
     * UPDATE reports only ids already cached. DELETE removes the entry and reports it only if it
     * was cached. Other operations are ignored. For notices ADD a, UPDATE b (uncached) and DELETE
     * c (cached), the listener gets onSignatureFilesAdded with a and onSignatureFilesDeleted with
     * c, and no update call.
     */
    private void handleReferencesUpdate3(JsonResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handleReferencesUpdate(), no response content!");
            return;
        }

        // A non-success status is dropped without any callback, and the cache stays as it was.
        if (resp.getStatus() == ResponseStatus.SUCCESS) {
            List<ReferenceEntry> referencesAdded = new ArrayList<>();
            List<ReferenceEntry> referencesUpdated = new ArrayList<>();
            List<ReferenceEntry> referencesDeleted = new ArrayList<>();

            JsonData responseData = resp.getData();
            if (responseData != null) {
                List<JsonData> references = responseData.getObjectList("references");
                if (references != null) {

                    for (JsonData item : references) {
                        String id = item.getString("id");
                        String op = item.getString("operation");
                        if ("ADD".equals(op)) {
                            ReferenceEntry reference = referenceCache.get(id);
                            if (reference == null) {
                                reference = new ReferenceEntry();
                                reference.setId(id);
                                reference.setBoardId(signatureFile.getObjectId());
                                referenceCache.put(id, reference);
                            }
                            referencesAdded.add(reference);
                        } else if ("UPDATE".equals(op)) {
                            ReferenceEntry reference = referenceCache.get(id);
                            if (reference != null) {
                                referencesUpdated.add(reference);
                            }
                        } else if ("DELETE".equals(op)) {
                            ReferenceEntry reference = referenceCache.remove(id);
                            if (reference != null) {
                                referencesDeleted.add(reference);
                            }
                        }
                    }
                }
            }

            // The three callbacks fire in the fixed order added, updated, deleted, and an empty
            // group produces no call.
            if (this.listener != null) {
                if (!referencesAdded.isEmpty()) {
                    this.listener.onSignatureFilesAdded(referencesAdded);
                }

                if (!referencesUpdated.isEmpty()) {
                    this.listener.onSignatureFilesUpdated(referencesUpdated);
                }

                if (!referencesDeleted.isEmpty()) {
                    this.listener.onSignatureFilesDeleted(referencesDeleted);
                }
            }
        }
    }

    /**
     * Reply handler for createReplyReferences. The reply's data is not read, so success is
     * reported with null.
     */
    private static void handleCreateReplyReferencesResponse(final ResultListener<Void> listener, JsonResponse resp, String requestId) {
        Log.d(TAG, "createReplyReferences, resp={}", resp);
        if (listener == null) {
            return;
        }
        if (resp.isSuccess()) {
            listener.onSuccess(null);
        } else {
            listener.onError2(resp.getErrorCode(), resp.getErrorDescription());
        }
    }

    /**
     * Reply handler for deleteReferences. The cache is not touched here; entries leave
     * referenceCache only through DELETE notices.
     */
    private static void handleDeleteReferencesResponse(final ResultListener<Void> listener, JsonResponse resp, String requestId) {
        Log.d(TAG, "deleteReferences, resp={}", resp);
        if (listener == null) {
            return;
        }
        if (resp.isSuccess()) {
            listener.onSuccess(null);
        } else {
            listener.onError2(resp.getErrorCode(), resp.getErrorDescription());
        }
    }

    /**
     * Reply handler for reopening. Like the reset handler, it calls the listener without a null
     * check, so reopenSignatureFile needs a non-null listener.
     */
    private static void handleReopenSignatureFileResponse(final ResultListener<Void> listener, final JsonResponse resp, String requestId) {
        Log.d(TAG, "reopenSignatureFile: resp={}", resp);
        if (resp.isSuccess()) {
            listener.onSuccess(null);
        } else {
            listener.onError2(resp.getErrorCode(), resp.getErrorDescription());
        }
    }

    /**
     * Asks the server to reopen the signature document, addressed by its board object id and its
     * own item id.
     */
    public void reopenSignatureFile(SignDocument file, final ResultListener<Void> listener) {
        ApiRequest apiReq = new ApiRequest("REOPEN_BOARD_SIGNATURE");
        apiReq.setRequestId(UUID.randomUUID().toString());
        apiReq.setObjectId(file.getObjectId());
        apiReq.setItemId(file.getId());
        Log.d(TAG, "reopenSignatureFile: req={}", apiReq);

        client.sendRequest(apiReq, (resp, requestId) -> handleReopenSignatureFileResponse(listener, resp,
                requestId));
    }

    /**
     * Sends a status reset for the signature identified by its board and item ids; the reply goes
     * to handleResetStatusResponse.
     */
    public void resetSignatureStatus(SignDocument file, final ResultListener<Void> listener) {
        ApiRequest apiReq = new ApiRequest("RESET_SIGNATURE_STATUS");
        apiReq.setRequestId(UUID.randomUUID().toString());
        apiReq.setObjectId(file.getObjectId());
        apiReq.setItemId(file.getId());
        Log.d(TAG, "resetSignatureStatus: req={}", apiReq);

        client.sendRequest(apiReq, (resp, requestId) -> handleResetStatusResponse(listener, resp, requestId));
    }

    /**
     * Moves the signing actions of one signee from from_user_id to to_user_id on the given board.
     * The esigns payload always holds a single entry, with item_id set to signatureId and signees
     * set to a one-element array holding signee.getId(). The reply reuses handleSetSignerResponse.
     */
    public void transferSignature(String objectId, String signatureId, SignatureRequest signee, String from_user_id,
                                  String to_user_id, final ResultListener<Void> listener) {
        final ApiRequest apiReq = new ApiRequest("TRANSFER_ACTIONS");
        apiReq.setRequestId(UUID.randomUUID().toString());
        apiReq.setObjectId(objectId);

        JSONArray esigns = new JSONArray();
        JSONObject esign_obj = new JSONObject();
        try {
            esign_obj.put("item_id", signatureId);
            JSONArray signees = new JSONArray();
            signees.put(signee.getId());
            esign_obj.put("signees", signees);
            esigns.put(esign_obj);
        } catch (JSONException e) {
            Log.w(TAG, "compose JSON error", e);
            if (listener != null) {
                listener.onError2(2022, "compose request body error");
            }
            return;
        }

        apiReq.putData("from_user", from_user_id);
        apiReq.putData("to_user", to_user_id);
        apiReq.putData("esigns", esigns);
        Log.d(TAG, "setSigner(), req={}", apiReq);

        client.sendRequest(apiReq, (response, requestId) ->
                handleSetSignerResponse(listener, response, requestId));
    }

    /**
     * Stores an SVG and its signed flag for one element, addressed by the element's own ids. A
     * null element or svgTag returns without sending and without calling the listener, so callers
     * get no result in that case.
     */
    public void updateSignatureElement2(Element element, String svgTag, boolean isSigned,
                                        final ResultListener<Void> listener) {
        Log.i(TAG, "updateSignatureElement() called with: element = {}, svgTag = {}, isLocalSigned = {}, " +
                "callback = {}", element, svgTag, isSigned, listener);
        if (element == null || svgTag == null) {
            Log.w(TAG, "updateSignatureElement(), <element> or <svgTag> cannot be null!");
            return;
        }

        ApiRequest apiReq = new ApiRequest("LOCAL_UPDATE_SIGNATURE_ELEMENT");
        apiReq.setRequestId(UUID.randomUUID().toString());
        apiReq.setItemId(element.getId());
        apiReq.setObjectId(element.getObjectId());
        apiReq.putData("svg_tag", svgTag);
        apiReq.putData("is_signed", isSigned);
        apiReq.putData("suppress_updated_event", true);
        Log.i(TAG, "updateSignatureElement(), req={}", apiReq);

        // The response callback handles both outcomes by checking the reply status, not by which
        // callback method ran.
        client.sendRequest(apiReq, new BinderSdkApi.ResponseListener() {
            @Override
            public void onError(JsonResponse resp2, String requestId2) {
                if (resp2.getStatus() == ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError2(resp2.getErrorCode(), resp2.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends element additions, updates and deletions for one signature in a single request, with
     * feed suppression set in the options. Each non-empty list becomes an ADD, UPDATE or DELETE
     * array, and null or empty lists are left out. putOpt skips null values, so a field the
     * element lacks is simply absent from its JSON object.
     */
    public void batchUpdatePageElements(SignDocument signatureFile, List<PageElement> addings,
                                        List<PageElement> updatings,
                                        List<PageElement> deletings, ResultListener<List<PageElement>> listener) {
        ApiRequest apiReq = new ApiRequest("BATCH_UPDATE_PAGE_ELEMENTS");
        apiReq.setRequestId(UUID.randomUUID().toString());
        apiReq.setObjectId(signatureFile.getObjectId());
        apiReq.putData("signature_id", signatureFile.getId());
        apiReq.putOption("supress_feed", true);

        // Additions send client_uuid and no element_id; the reply pairs each client_uuid with the
        // server item_id.
        if (addings != null && addings.size() > 0) {
            try {
                JSONArray jsonArray = new JSONArray();
                for (PageElement pageElement : addings) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.putOpt("page_id", pageElement.getPageId());
                    jsonObject.putOpt("svg_tag", pageElement.getSvgTag());
                    jsonObject.putOpt("type", pageElement.getType());
                    jsonObject.putOpt("client_uuid", pageElement.getClientUuid());
                    // readonly takes the element's signed state, so a signed element is sent as
                    // read-only.
                    jsonObject.putOpt("readonly", pageElement.isSigned());

                    jsonArray.put(jsonObject);
                }

                apiReq.putData("ADD", jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (updatings != null && updatings.size() > 0) {
            try {
                JSONArray jsonArray = new JSONArray();
                for (PageElement pageElement : updatings) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.putOpt("page_id", pageElement.getPageId());
                    jsonObject.putOpt("element_id", pageElement.getElementId());
                    jsonObject.putOpt("svg_tag", pageElement.getSvgTag());
                    jsonObject.putOpt("type", pageElement.getType());
                    jsonObject.putOpt("readonly", pageElement.isSigned());

                    jsonArray.put(jsonObject);
                }

                apiReq.putData("UPDATE", jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Deletions carry only the page and element ids.
        if (deletings != null && deletings.size() > 0) {
            try {
                JSONArray jsonArray = new JSONArray();
                for (PageElement pageElement : deletings) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.putOpt("page_id", pageElement.getPageId());
                    jsonObject.putOpt("element_id", pageElement.getElementId());

                    jsonArray.put(jsonObject);
                }

                apiReq.putData("DELETE", jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "updatePageElements, req={}", apiReq);

        ServiceLocator.getClient().sendRequest(apiReq, (response, requestId) -> {
            handleUpdatePageElementsResponse(listener, response, requestId);
        });
    }

    /**
     * Changes only the due date. It uses the same UPDATE_BOARD_SIGNATURE command as the full and
     * title updates but sends due_date alone.
     */
    public void updateSignatureDueDate(BinderItem file, long dueDate, final ResultListener<Void> listener) {
        ApiRequest apiReq = new ApiRequest("UPDATE_BOARD_SIGNATURE");
        apiReq.setRequestId(UUID.randomUUID().toString());
        apiReq.setObjectId(file.getObjectId());
        apiReq.setItemId(file.getId());
        apiReq.putData("due_date", dueDate);
        Log.i(TAG, "updateSignatureFile: req={}", apiReq);
        client.sendRequest(apiReq, (response, requestId) -> {
            handleUpdateSignatureFileResponse(listener, response, requestId);
        });
    }

    /**
     * Rewrites the signature's settings in one request. The name is sent only when title is
     * non-empty, so an empty title leaves name out of the request. Description, due date, template
     * flag and sign_by_order are always sent, and force_generate_feed is added only when
     * forceGenerateEvent is true.
     */
    public void updateSignatureFile(BinderItem file, String title, String desc, long dueDate, boolean isTemplate,
                                    boolean orderBySequence, boolean forceGenerateEvent, final ResultListener<Void> listener) {
        ApiRequest apiReq = new ApiRequest("UPDATE_BOARD_SIGNATURE");
        apiReq.setRequestId(UUID.randomUUID().toString());
        apiReq.setObjectId(file.getObjectId());
        apiReq.setItemId(file.getId());
        if (!StringUtil.isEmpty(title)) {
            apiReq.putData("name", title);
        }
        apiReq.putData("description", desc);
        apiReq.putData("due_date", dueDate);
        apiReq.putData("is_template", isTemplate);
        apiReq.putData("sign_by_order", orderBySequence);
        if (forceGenerateEvent) {
            apiReq.putData("force_generate_feed", true);
        }
        Log.i(TAG, "updateSignatureFile: req={}", apiReq);

        client.sendRequest(apiReq, new BinderSdkApi.ResponseListener() {
            @Override
            public void onError(JsonResponse resp2, String requestId2) {
                Log.i(TAG, "updateSignatureFile: response={}", resp2);
                if (resp2.getStatus() == ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError2(resp2.getErrorCode(), resp2.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends users under signees and elementIds under user_ids in one UPDATE_SIGNATURE_SIGNEE
     * request, addressed by binder and signature ids.
     */
    public void updateSignatureSigners(String binderId, String signatureId, List<String> users, List<String> elementIds,
                                       final ResultListener<Void> listener) {
        final ApiRequest apiReq = new ApiRequest("UPDATE_SIGNATURE_SIGNEE");
        apiReq.setRequestId(UUID.randomUUID().toString());
        apiReq.setObjectId(binderId);
        apiReq.setItemId(signatureId);
        apiReq.putData("signees", users);
        apiReq.putData("user_ids", elementIds);

        Log.i(TAG, "updateSignatureSigner, req={}", apiReq);

        client.sendRequest(apiReq, new BinderSdkApi.ResponseListener() {
            @Override
            public void onError(JsonResponse resp, String requestId) {
                Log.i(TAG, "updateSignatureSigner, response={}", resp);
                if (resp.isSuccess()) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError2(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Edits only the name and description. Each is sent only when non-empty, so two empty values
     * produce a request with neither field.
     */
    public void updateSignatureFileTitle(BinderItem file, String title, String desc, final ResultListener<Void> listener) {
        ApiRequest apiReq = new ApiRequest("UPDATE_BOARD_SIGNATURE");
        apiReq.setRequestId(UUID.randomUUID().toString());
        apiReq.setObjectId(file.getObjectId());
        apiReq.setItemId(file.getId());
        if (!StringUtil.isEmpty(title)) {
            apiReq.putData("name", title);
        }
        if (!StringUtil.isEmpty(desc)) {
            apiReq.putData("description", desc);
        }
        Log.i(TAG, "updateSignatureFileTitle: req={}", apiReq);

        client.sendRequest(apiReq, (response, requestId) ->
                handleUpdateSignatureFileTitleResponse(listener, response, requestId));
    }

    /**
     * Sends signee additions, updates and removals for one signature in one request, each as an
     * optional ADD, UPDATE or DELETE array, with feed suppression in the options. A JSON error in
     * one section drops only that section.
     */
    public void batchUpdateSignatureSignees(SignDocument signatureFile, List<SigneeElements> addings, List<SigneeElements> updatings,
                                            List<SigneeElements> deletings, ResultListener<Void> listener) {
        ApiRequest apiReq = new ApiRequest("BATCH_UPDATE_SIGNATURE_SIGNEES");
        apiReq.setRequestId(UUID.randomUUID().toString());
        apiReq.setObjectId(signatureFile.getObjectId());
        apiReq.setItemId(signatureFile.getId());
        apiReq.putOption("supress_feed", true);

        if (addings != null && addings.size() > 0) {
            try {
                JSONArray jsonArray = new JSONArray();
                // Additions always try to send user_id, order_number and the element list; putOpt
                // leaves out a null user or order.
                for (SigneeElements element : addings) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.putOpt("user_id", element.getUserId());
                    jsonObject.putOpt("order_number", element.getOrderNumber());
                    jsonObject.putOpt("elements", new JSONArray(element.getElements()));

                    jsonArray.put(jsonObject);
                }

                apiReq.putData("ADD", jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (updatings != null && updatings.size() > 0) {
            try {
                JSONArray jsonArray = new JSONArray();
                for (SigneeElements element : updatings) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.putOpt("signee_id", element.getSigneeId());

                    // A null or empty element list takes the else branch, so an update never
                    // carries an empty elements array.
                    if (element.getElements() != null && element.getElements().size() > 0) {
                        jsonObject.putOpt("elements", new JSONArray(element.getElements()));
                    } else { // clear all signee elements with empty elements
                        jsonObject.putOpt("clear_signee_elements", true);
                    }

                    // user_id and order_number are sent only when non-empty, so a signee can be
                    // updated by its elements alone.
                    if (!TextUtils.isEmpty(element.getUserId())) {
                        jsonObject.putOpt("user_id", element.getUserId());
                    }

                    if (!TextUtils.isEmpty(element.getOrderNumber())) {
                        jsonObject.putOpt("order_number", element.getOrderNumber());
                    }

                    jsonArray.put(jsonObject);
                }

                apiReq.putData("UPDATE", jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (deletings != null && deletings.size() > 0) {
            try {
                JSONArray jsonArray = new JSONArray();
                // Removals identify the signee by signee_id only.
                for (SigneeElements element : deletings) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.putOpt("signee_id", element.getSigneeId());

                    jsonArray.put(jsonObject);
                }

                apiReq.putData("DELETE", jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "updateSigneeElements, req={}", apiReq);

        ServiceLocator.getClient().sendRequest(apiReq, (response, requestId) -> {
            handleUpdateSigneeElementsResponse(listener, response, requestId);
        });
    }

    /**
     * Updates a step on the binder's last workflow, whose id becomes the item id. A null
     * parallelWithPrevStep counts as false. With a template, the request also carries the template
     * board id, view token and name, plus an esign JSON string built from the template document
     * and its signees.
     */
    public void updateFlowStep(String binderId, String stepId, Boolean parallelWithPrevStep, FlowTemplate template,
                               final ResultListener<Void> listener) {
        ApiRequest apiReq = new ApiRequest("UPDATE_WORKFLOW_STEP");
        apiReq.setRequestId(UUID.randomUUID().toString());

        Board binder = new Board(binderId);
        apiReq.setObjectId(binderId);
        apiReq.setItemId(binder.getLastWorkflow().getId());
        apiReq.putData("step_id", stepId);
        apiReq.putData("is_parallel_with_prev_step", parallelWithPrevStep != null && parallelWithPrevStep);
        if (template != null) {
            apiReq.putData("tmp_board_id", template.getBoardId());
            apiReq.putData("tmp_board_view_token", template.getViewToken());

            JSONObject esign_obj = new JSONObject();
            SignDocument templateE = template.getDocument();
            apiReq.putData("name", templateE.getName());
            try {
                esign_obj.put("name", templateE.getName());
                esign_obj.put("description", templateE.getDescription());
                esign_obj.put("due_date", templateE.getDueDate());
                esign_obj.put("sequence", templateE.getSequence());

                // Each signee entry holds its sequence and the actor's user id, for example
                // sequence 1 with that actor's assignee_user_id.
                JSONArray signees = new JSONArray();
                for (SignatureRequest signatureRequest : templateE.getSignees()) {
                    JSONObject signatureELe = new JSONObject();
                    signatureELe.put("sequence", signatureRequest.getSequence());
                    signatureELe.put("assignee_user_id", signatureRequest.getActor().getUserId());
                    signees.put(signatureELe);
                }

                esign_obj.putOpt("signees", signees);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // esign is sent as JSON text, not as a nested object.
            apiReq.putData("esign", esign_obj.toString());
        }

        Log.d(TAG, "updateFlowStep: req={}", apiReq);

        client.sendRequest(apiReq, (resp, requestId) -> handleUpdateFlowStepResponse(listener, resp, requestId));
    }

    /**
     * Must run before loadSignatureFiles. Replacing the document does not clear referenceCache or
     * end an open subscription.
     */
    @Override
    public void attach(SignDocument file, SignatureFileListener listener) {
        this.signatureFile = file;
        this.listener = listener;
    }

    /**
     * Opens a live subscription to the attached document's references. Any earlier subscription is
     * left first. Then a new request id is stored and used both for the listener registered with
     * loadBinder and for the subscribed request, which ties replies to these handlers. Progress
     * replies feed the full list to the caller's listener, and the other callback feeds change
     * notices to the attached SignatureFileListener. Without attach, the call only logs and
     * returns, with no callback.
     */
    @Override
    public void loadSignatureFiles(final ResultListener<List<ReferenceEntry>> listener) {
        if (signatureFile == null) {
            Log.e(TAG, "mSignatureFile is null, need init()");
            return;
        }
        cancelPendingRequest();

        ApiRequest apiReq = new ApiRequest("RETRIEVE_LIST");
        requestId = UUID.randomUUID().toString();
        client.loadBinder(requestId, new BinderSdkApi.ProgressListener() {
            @Override
            public void onProgress(JsonResponse resp, String requestId) {
                handleReferencesResponse3(resp, listener);
            }

            @Override
            public void onError(JsonResponse resp, String requestId) {
                handleReferencesUpdate3(resp);
            }
        });

        apiReq.setRequestId(requestId);
        apiReq.setObjectId(signatureFile.getObjectId());
        apiReq.setItemId(signatureFile.getId());
        apiReq.setSubscribe(true);
        apiReq.putData("property", "references");

        Log.d(TAG, "subscribeReferences(), req={}", apiReq);

        client.subscribe(apiReq);
    }

    /**
     * On success, returns a SignDocument with only the target board id and the new signature id set.
     */
    public void copySignatureFile(String fromBinderId, String toBinderId, String signatureId, boolean isTemplate,
                                  ResultListener<SignDocument> listener) {
        // The request is addressed to the source board, and the target board travels in the data
        // as to_board_id.
        ApiRequest apiReq = new ApiRequest("COPY_BOARD_SIGNATURE");
        apiReq.setRequestId(UUID.randomUUID().toString());
        apiReq.setObjectId(fromBinderId);
        apiReq.putData("signature_id", signatureId);
        apiReq.putData("to_board_id", toBinderId);
        apiReq.putData("is_template", isTemplate);

        Log.i(TAG, "copySignatureFile, req={}", apiReq);

        client.sendRequest(apiReq, new BinderSdkApi.ResponseListener() {
            @Override
            public void onError(JsonResponse resp, String requestId) {
                Log.i(TAG, "copySignatureFile, response={}", resp);
                if (resp.isSuccess()) {
                    String id = resp.getData().getString("signature_id");
                    // A success reply without a signature id still calls onSuccess, but with null,
                    // so callers must check the result.
                    if (!StringUtil.isEmpty(id)) {
                        SignDocument file = new SignDocument();
                        file.setBoardId(toBinderId);
                        file.setId(id);
                        if (listener != null) {
                            listener.onSuccess(file);
                        }
                    } else {
                        if (listener != null) {
                            listener.onSuccess(null);
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onError2(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Ends the subscription opened by loadSignatureFiles. The cache, document and listener stay
     * set, so a later load reuses the cached entries.
     */
    @Override
    public void release() {
        if (!StringUtil.isEmpty(requestId)) {
            client.leaveBinder(requestId);
            requestId = null;
        }
    }

    /**
     * Links an existing binder file to the signature as a reference, sending only the file's id.
     */
    public void createReplyReferences(SignDocument signatureFile, BinderItem binderFile,
                                      final ResultListener<Void> listener) {
        ApiRequest apiReq = new ApiRequest("CREATE_SIGNATURE_REFERENCE");
        apiReq.setRequestId(UUID.randomUUID().toString());
        apiReq.setObjectId(signatureFile.getObjectId());
        apiReq.setItemId(signatureFile.getId());
        apiReq.putData("file_id", binderFile.getId());
        Log.d(TAG, "createReplyReferences, req={}", apiReq);

        client.sendRequest(apiReq, (response, requestId) -> handleCreateReplyReferencesResponse(listener,
                response, requestId));
    }

    /**
     * Removes references by id. An empty list still sends a request, with an empty references
     * list.
     */
    public void deleteReferences(SignDocument signatureFile, List<ReferenceEntry> referenceList,
                                 final ResultListener<Void> listener) {
        List<String> ids = new ArrayList<>(referenceList.size());
        for (ReferenceEntry reference : referenceList) {
            ids.add(reference.getId());
        }

        ApiRequest apiReq = new ApiRequest("DELETE_SIGNATURE_REFERENCE");
        apiReq.setRequestId(UUID.randomUUID().toString());
        apiReq.setObjectId(signatureFile.getObjectId());
        apiReq.setItemId(signatureFile.getId());
        apiReq.putData("references", ids);
        Log.d(TAG, "deleteReferences, req={}", apiReq);

        client.sendRequest(apiReq, (response, requestId) -> handleDeleteReferencesResponse(listener, response,
                requestId));
    }

    /**
     * Deletes signature elements by id. A null or empty list returns before sending and without
     * calling the listener.
     */
    public void deleteSignatureElements2(String objectId, String signatureId, List<Element> elements,
                                         final ResultListener<Void> listener) {
        if (elements == null || elements.isEmpty()) {
            Log.w(TAG, "deleteSignatureElements(), <elements> cannot be empty!");
            return;
        }

        final ApiRequest apiReq = new ApiRequest("DELETE_PAGE_SIGNATURE_ELEMENT");
        apiReq.setRequestId(UUID.randomUUID().toString());
        apiReq.setItemId(signatureId);
        apiReq.setObjectId(objectId);
        List<String> ids = new ArrayList<>();
        for (Element ele : elements) {
            ids.add(ele.getId());
        }
        apiReq.putData("elements", ids);
        Log.i(TAG, "deleteSignatureElements(), req={}", apiReq);

        client.sendRequest(apiReq, new BinderSdkApi.ResponseListener() {
            @Override
            public void onError(JsonResponse resp, String requestId) {
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError2(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Removes signees from the signature. An empty signee list or a null document returns without
     * a request and without a callback, and the signee list is checked first.
     */
    public void deleteSigners(List<String> signees, SignDocument signatureFile,
                              final ResultListener<Void> listener) {
        if (signees == null || signees.isEmpty()) {
            Log.w(TAG, "deleteSigner: <signees> cannot be empty!");
            return;
        }
        if (signatureFile == null) {
            Log.w(TAG, "deleteSigner: < file> cannot be null!");
            return;
        }

        final ApiRequest apiReq = new ApiRequest("DELETE_SIGNATURE_SIGNEE");
        apiReq.setRequestId(UUID.randomUUID().toString());
        apiReq.setItemId(signatureFile.getId());
        apiReq.setObjectId(signatureFile.getObjectId());
        apiReq.putData("signees", signees);
        Log.i(TAG, "deleteSigner: req={}", apiReq);

        client.sendRequest(apiReq, new BinderSdkApi.ResponseListener() {
            @Override
            public void onError(JsonResponse resp, String requestId) {
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError2(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }
}
