/*
 * Sends transaction requests through the SDK client for the board set with setBinder. It copies a
 * transaction to another board with optional step assignees, attaches files to a transaction,
 * creates a transaction from an ActionConfig, and deletes references or whole transactions. The
 * creation, copy and attach paths check their inputs first. Every request gets a fresh UUID
 * request id and the stored board's id as object id, and is handed to sendRequest with a lambda.
 * The lambda routes the response to a handler that yields a BinderTransaction, a ReferenceEntry
 * list or a null success, or passes the error code and description to onError2.
 */
package app.meet3;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import action.ActionConfig;
import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.model.BinderItem;
import app.model.ReferenceEntry;
import app.model.BinderTransaction;
import app.model.Board;
import app.model.UserProfile;
import app.sdk.BinderSdkApi;
import session.ServiceLocator;

public class TransactionInteractor implements FeedSyncInteractor {
    private final BinderSdkApi client = ServiceLocator.getSdk();
    /**
     * Set through setBinder, and its id becomes the object id of every request. addAttachmentTo
     * and the ActionConfig createTransaction reject a null value with 406.
     */
    private Board binder;

    /**
     * The new transaction is tied to the destination board's id, not the source board. A success
     * without data still calls onSuccess, with null.
     */
    private static void handleCopyResponse(ResultCallback callback, Board dest, JsonResponse response, String reqId) {
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                JsonData data = response.getData();
                BinderTransaction transfer = null;
                if (data != null) {
                    String transId = data.getString("transaction_id");
                    transfer = BinderTransaction.create(dest.getBinderId(), transId);
                }

                callback.onSuccess(transfer);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorDescription());
        }
    }

    /**
     * Each returned reference becomes a ReferenceEntry on the transaction's board. A missing list gives
     * an empty success.
     */
    private static void handleAttachmentList(BinderTransaction trans, ResultCallback callback, JsonResponse response, String reqId) {
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<ReferenceEntry> references = new ArrayList<>();

            JsonData data = response.getData();
            if (data != null) {
                List<String> refs = data.getStringList("transaction_references");
                if (refs != null) {
                    for (String ref : refs) {
                        ReferenceEntry binder = new ReferenceEntry();
                        binder.setId(ref);
                        // Entries take the transaction's board id, not the board given as the
                        // attachment target.
                        binder.setBinderId(trans.getBinderId());
                        references.add(binder);
                    }
                }
            }

            if (callback != null) {
                callback.onSuccess(references);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorDescription());
        }
    }

    /**
     * The response is logged before the null-callback check, so it is logged even when nobody is
     * told. Success is reported as onSuccess(null).
     */
    private static void handleDeleteAttachmentResponse(ResultCallback callback, JsonResponse response, String requestId) {
        Log.d("TransactionListInteractor", "delete attachment, resp={}", response);
        if (callback == null) {
            return;
        }

        if (response.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError2(response.getErrorCode(), response.getErrorDescription());
        }
    }

    /**
     * Same shape as the attachment deletion handler: log first, return if there is no callback,
     * then report success as null or forward the error.
     */
    private static void handleDeleteTransactionResponse(ResultCallback callback, JsonResponse response, String requestId) {
        Log.d("TransactionListInteractor", "delete transaction, resp={}", response);
        if (callback == null) {
            return;
        }

        if (response.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError2(response.getErrorCode(), response.getErrorDescription());
        }
    }

    /**
     * Passes no users, so the copy request carries no step assignments.
     */
    public void copyTransaction(BinderTransaction trans, Board dest, boolean suppress, ResultCallback<BinderTransaction> callback) {
        createTransaction(trans, dest, null, suppress, callback);
    }

    @Override
    public void createTransaction(BinderTransaction trans, Board dest, List<UserProfile> users, boolean suppress, ResultCallback<BinderTransaction> callback) {
        // Copy the transaction
        Log.d("TransactionListInteractor", "copyTransactionTo: ");
        if (trans == null) {
            Log.w("TransactionListInteractor", "copyTransactionTo: invalid transaction object");
            if (callback != null) {
                callback.onError2(400, "invalid transaction object");
            }
            return;
        }

        if (dest == null) {
            if (callback != null) {
                callback.onError2(400, "invalid destination binder object");
            }
            return;
        }

        ApiRequest request = new ApiRequest("COPY_TRANSACTION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getBinderId());
        request.putData("transaction_id", trans.getId());
        // Assignees are paired with steps by position. Example: steps s1, s2, s3 and users u1, u2
        // give s1→u1 and s2→u2, and s3 gets no entry.
        if (users != null && !users.isEmpty()) {
            List<BinderTransaction.Step> steps = trans.fetchSteps();
            if (!steps.isEmpty()) {
                JSONArray array = new JSONArray();
                try {
                    int i = 0;
                    for (final BinderTransaction.Step s : steps) {
                        // i advances only when a step is assigned, so once the users run out the
                        // remaining steps are skipped.
                        if (i < users.size()) {
                            JSONObject object = new JSONObject();
                            object.put("step_id", s.getId());
                            object.put("assignee_user_id", users.get(i).getUserId());
                            array.put(object);

                            i++;
                        }
                    }
                    request.putData("steps", array);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        request.putData("to_board_id", dest.getBinderId());

        // The option is added only when suppress is true; otherwise the request has no such
        // option.
        if (suppress) {
            request.putOption("supress_user_activity", true);
        }
        Log.d("TransactionListInteractor", "copyTransactionTo: req={}", request);
        client.sendRequest(request, (response, reqId) -> handleCopyResponse(callback, dest, response, reqId));
    }

    @Override
    public void retrieveFeeds(Board binder, BinderTransaction trans, BinderItem binder3, ResultCallback<List<ReferenceEntry>> callback) {
        // Add attachment
        Log.d("TransactionListInteractor", "addAttachmentTo: ");
        addAttachmentTo(binder, trans, Arrays.asList(binder3), callback);
    }

    /**
     * Checks the stored board (406), then the transaction and then the files (400 each), stopping
     * at the first failure.
     */
    public void addAttachmentTo(Board to, BinderTransaction trans, List<BinderItem> files, ResultCallback<List<ReferenceEntry>> callback) {
        Log.d("TransactionListInteractor", "addAttachmentTo: ");
        if (binder == null) {
            Log.w("TransactionListInteractor", "addAttachmentTo: invalid binder object");
            if (callback != null) {
                callback.onError2(406, "invalid binder object");
            }
            return;
        }

        if (trans == null) {
            Log.d("TransactionListInteractor", "addAttachmentTo: invalid transaction object");
            if (callback != null) {
                callback.onError2(400, "invalid transaction object");
            }
            return;
        }

        if (files == null || files.isEmpty()) {
            Log.d("TransactionListInteractor", "addAttachmentTo: invalid file objects");
            if (callback != null) {
                callback.onError2(400, "invalid file objects");
            }
            return;
        }

        ApiRequest request = new ApiRequest("CREATE_TRANSACTION_ATTACHMENT_FROM_FILE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getBinderId());
        // A null target board falls back to the stored board, so attachments land on the
        // transaction's own board.
        request.putData("to_board_id", to == null ? binder.getBinderId() : to.getBinderId());
        // The transaction is named by its sequence here, whereas copy and delete use its id.
        request.putData("transaction_sequence", trans.getSequence());

        // File ids are sent in list order.
        List<String> fileIds = new ArrayList<>();
        for (final BinderItem f : files) {
            fileIds.add(f.getId());
        }
        request.putData("files", fileIds);
        client.sendRequest(request, (response, reqId) -> handleAttachmentList(trans, callback, response, reqId));
    }

    /**
     * Creates a normal transaction; the overload below adds is_template only when asked.
     */
    public void createTransaction(ActionConfig data, ResultCallback<BinderTransaction> callback) {
        createTransaction(data, false, callback);
    }

    /**
     * Reads the binder field when the response arrives, so the new transaction takes the board id
     * set at that moment.
     */
    private void handleTransactionResponse(ResultCallback callback, JsonResponse response, String reqId) {
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            BinderTransaction trans = null;
            JsonData data = response.getData();
            if (data != null) {
                String transId = data.getString("transaction_id");
                trans = BinderTransaction.create(binder.getBinderId(), transId);
            }
            if (callback != null) {
                callback.onSuccess(trans);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorDescription());
        }
    }

    /**
     * Only the stored board is checked. The optional fields sub_type, custom_data, custom_type,
     * card and step_groups are added only when non-empty, non-zero or non-null.
     */
    public void createTransaction(ActionConfig data, boolean isTemplate, ResultCallback<BinderTransaction> callback) {
        // Create the transaction
        Log.d("TransactionListInteractor", "createTransaction: actionData={}", data);
        if (binder == null) {
            Log.w("TransactionListInteractor", "createTransaction: invalid binder object");
            if (callback != null) {
                callback.onError2(406, "invalid binder object");
            }
            return;
        }

        ApiRequest request = new ApiRequest("CREATE_TRANSACTION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getBinderId());
        if (isTemplate) {
            request.putData("is_template", true);
        }
        request.putData("type", data.type);
        if (!TextUtils.isEmpty(data.subType)) {
            request.putData("sub_type", data.subType);
        }
        request.putData("title", data.title.trim());
        request.putData("sub_title", data.subTitle.trim());
        request.putData("expiration_date", data.expirationDate);
        request.putData("status", 10);
        request.putData("steps", data.stepsToJson());

        if (!TextUtils.isEmpty(data.customData)) {
            request.putData("custom_data", data.customData);
        }
        if (data.customType != 0) {
            request.putData("custom_type", data.customType);
        }
        if (!TextUtils.isEmpty(data.card)) {
            request.putData("card", data.card);
        }

        // A null step-group array leaves the field out and is only logged.
        JSONArray stepGroups = data.stepGroupsToJson();
        if (stepGroups != null) {
            request.putData("step_groups", stepGroups);
        } else {
            Log.d("TransactionListInteractor", "createTransaction: no step groups");
        }
        Log.d("TransactionListInteractor", "createTransaction: req={}", request);
        client.sendRequest(request, (response, reqId) -> handleTransactionResponse(callback, response, reqId));
    }

    /**
     * Sends the reference ids in the order given, with the board as object and the transaction id
     * as item id.
     */
    public void deleteAttachments(BinderTransaction trans, List<ReferenceEntry> attachments, ResultCallback<Void> callback) {
        List<String> references = new ArrayList<>(attachments.size());
        for (final ReferenceEntry e : attachments) {
            references.add(e.getId());
        }

        ApiRequest request = new ApiRequest("DELETE_TRANSACTION_REFERENCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getBinderId());
        request.setItemId(trans.getId());
        request.putData("references", references);
        Log.d("TransactionListInteractor", "delete attachment, req={}", request);
        client.sendRequest(request, (response12, requestId) -> handleDeleteAttachmentResponse(callback, response12, requestId));
    }

    /**
     * Names the transaction by id under the stored board, and the result comes back as a null
     * success or an error.
     */
    public void deleteTransaction(BinderTransaction trans, ResultCallback<Void> callback) {
        ApiRequest request = new ApiRequest("DELETE_TRANSACTION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getBinderId());
        request.putData("transaction_id", trans.getId());
        Log.d("TransactionListInteractor", "delete transaction, req={}", request);
        client.sendRequest(request, (response1, requestId) -> handleDeleteTransactionResponse(callback, response1, requestId));
    }

    /**
     * Must be called before any request method, since every request reads this board's id.
     */
    public void setBinder(Board b) {
        binder = b;
    }
}
