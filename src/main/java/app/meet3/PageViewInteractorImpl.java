/*
 * Drives one board's page view through a single current folder model: subscribing to a signature
 * file's pages or loading a folder's contents clears the previous model and installs a new one
 * bound to the attached board. Local-mode changes and task creation go out as SDK requests on that
 * board's id, and each reply is mapped to the optional callback as success or the server's error.
 * attach() has to run before these calls because each reads the stored board; cleanup() clears the
 * current model and leaves any held session.
 */
package app.meet3;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import util.StringUtils;

import session.ServiceLocator;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.model.BinderEntity;
import app.model.Board;
import app.model.SignDocument;
import app.model.Folder;
import app.model.Page;
import app.model.SignFolder;
import app.model.TxnFolder;
import app.model.WorkflowTask;
import app.sdk.BinderSdkApi;
import app.sync.FolderModel;
import app.sync.SignFolderModel;
import app.sync.TxnFolderModel;

/**
 * <code>PageViewInteractorImpl</code> is default implementation of {@link
 * PageViewInteractor}.
 */
public class PageViewInteractorImpl implements PageViewInteractor {

    private BinderSdkApi client;
    private String sessionId;
    private Board pageView;
    /**
     * The one live folder model; whichever of subscribePages or loadPageContents ran last owns it,
     * and the model it replaced has already been cleared.
     */
    private FolderModel currentService;
    private Map<String, Page> pagesById;
    private BinderService.BinderEventListener listener;

    public PageViewInteractorImpl() {
        pagesById = new HashMap<>();
        client = ServiceLocator.getBinderSdkApi();
    }

    /**
     * Leaves the binder only while an id is held and then forgets it, so repeated cleanup() calls
     * issue at most one leave.
     */
    private void releaseSession() {
        if (!StringUtils.isEmpty(sessionId)) {
            client.leaveBinder(sessionId);
            sessionId = null;
        }
    }

    @Override
    public void attach(Board pageView, BinderService.BinderEventListener listener) {
        this.pageView = pageView;
        this.listener = listener;
    }

    @Override
    public void subscribePages(SignDocument signatureFile, final ResultCallback<List<Page>> callback) {
        // A null file only logs a warning: the callback is not called and the current model stays
        // in place.
        if (signatureFile != null) {
            // subscribe if has produced signature file
            if (this.currentService != null) {
                this.currentService.clear();
            }
            // The signature model is built from the board alone, while the folder models in
            // loadPageContents also get the event listener.
            this.currentService = new SignFolderModel(pageView);
            SignFolder file = new SignFolder(signatureFile);
            this.currentService.subscribePages2(file, callback);
        } else {
            Log.w("PageViewInteractor", "subscribePages: no signature file");
        }
    }

    @Override
    public void setLocalMode2(boolean isLocalMode, final ResultCallback<Void> callback) {
        final ApiRequest req = new ApiRequest("SET_LOCAL_MODE");
        req.setRequestId(UUID.randomUUID().toString());
        // Targets the attached board, so pageView must have been set by attach() before this call.
        req.setObjectId(this.pageView.getBinderId());
        req.putData("is_local_mode", isLocalMode);
        Log.i("PageViewInteractor", "setLocalMode(), req={}", req);
        client.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(final JsonResponse response, String errorDesc) {
                // Any status other than SUCCESS is reported as an error with the server's code and
                // description; a null callback drops the result either way.
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) { // success
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else { // reply error
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void loadPageContents(Folder folder, ResultCallback<List<BinderEntity>> callback) {
        // Transaction folders get a transaction model, every other folder the regular folder
        // model; the previous model is cleared before being replaced.
        if (this.currentService != null) {
            this.currentService.clear();
        }
        // A null folder fails the instanceof test and so gets the regular FolderModel.
        if (folder instanceof TxnFolder) {
            // open transaction
            this.currentService = new TxnFolderModel(pageView, listener);
            currentService.subscribeFiles2(folder, callback);
        } else {
            // default as revised file
            this.currentService = new FolderModel(pageView, listener);
            currentService.subscribeFiles2(folder, callback);
        }
    }

    /**
     * <code>createTodoInternal</code> creates a task in specific binder.
     *
     * @param title                the title of tast
     * @param mentionedUserIds     a list of user ids that mentioned in tast details
     * @param editableEditorType   who can edit this tast
     * @param completableEditorType who can make this tast be completed
     * @param callback             {@link ResultCallback}
     */
    public void createTodoInternal(String title,
                                   List<String> mentionedUserIds,
                                   int editableEditorType,
                                   int completableEditorType,
                                   final ResultCallback<WorkflowTask> callback) {
        // Checked before any request is built, so an empty or null title throws on the caller's
        // thread instead of reaching the callback.
        if (TextUtils.isEmpty(title)) {
            throw new IllegalArgumentException("<title> must not be empty");
        }
        ApiRequest req = new ApiRequest("CREATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.pageView.getBinderId()); // current binder ID
        req.putData("name", title);
        // A null or empty list leaves the field out of the request.
        if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
            req.putData("mentioned_user_ids", mentionedUserIds);
        }
        // -1 means not specified: the editor-type field is omitted, which is how createTodo2 sends
        // neither field.
        if (editableEditorType != -1) {
            req.putData("editable_editor_type", editableEditorType);
        }
        if (completableEditorType != -1) {
            req.putData("completable_editor_type", completableEditorType);
        }
        Log.i("PageViewInteractor", "createTodo(), req={}", req);
        client.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String errorDesc) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) { // success
                    WorkflowTask todo = null;
                    JsonData data = response.getData();
                    if (data != null) {
                        // build the created task
                        String todoId = data.getString("todo_id");
                        WorkflowTask todo1 = new WorkflowTask();
                        todo1.setObjectId(todoId);
                        todo1.setBinderId(pageView.getBinderId());
                        todo = todo1;
                    }
                    if (callback != null) {
                        callback.onSuccess(todo);
                    }
                } else { // reply error
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void cleanup() {
        // The model is cleared but the reference kept, so a later subscribe or load clears it once
        // more before replacing it.
        if (this.currentService != null) {
            this.currentService.clear();
        }
        this.releaseSession();
    }

    @Override
    public void createTodo2(String title, List<String> mentionedUserIds, ResultCallback<WorkflowTask> callback) {
        createTodoInternal(title, mentionedUserIds, -1, -1, callback);
    }
}
