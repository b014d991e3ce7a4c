/*
 * Presenter behind the transaction screen. It attaches a TransactionFeedInteractor, created in
 * initBinderObjects, to the shown transaction and turns its step, feed and list callbacks into
 * TransactionView calls. Step submissions, reminders and due dates go back out through the same
 * interactor. Attachments are read, filtered and shown, and the folder of the first one is then
 * watched through a FileManager so that file updates read them again. initBinderObjects must run
 * before refreshTransaction, onOnlineChanged, updateStepComment or removeReminder, which use
 * feedInteractor without a null check; destroy releases the interactor, the file service and the
 * board watcher.
 */
package app.meet2;

import android.text.TextUtils;

import app.actionobject.BinderFilePresenter;
import app.binder.file.Lifecycle;
import app.meet3.ApiClient;
import app.meet3.BinderService;
import app.meet3.FileManager;
import app.meet3.FeedInteractor;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import app.meet3.TransactionInteractor;
import app.meet3.TransactionFeedInteractor;
import app.meet3.UserMeetsInteractor;
import app.meet3.BoardInteractor;
import app.meet3.PageManager;
import app.meet3.VendorMeetService;
import app.meet3.ViewTokenInteractor;
import app.process.TransactionProcessor;
import com.belrazo.binder.ui.action.ActionDetailsFragment;
import com.belrazo.util.Log;
import app.meetings.model.BusEvent;
import app.model.UserBoard;
import app.model.BinderItem;
import app.model.ReferenceEntry;
import app.model.BinderEntity;
import app.model.BinderTransaction;
import app.model.Board;
import app.model.Element;
import app.model.Folder;
import app.model.Page;
import app.model.Task;
import app.model.UserBinder;
import notify.NotificationCleaner;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class TransactionPresenter extends BinderFilePresenter<TransactionView, BinderTransaction> implements FeedInteractor.FeedListener, ApiClient.ListsCallback, Lifecycle {
    private static final String TAG = "TransactionContract";

    /**
     * Set only by loadTransaction from the view-token read; it is kept apart from baseObject.
     */
    private BinderTransaction transaction;
    /**
     * Board read through the view token in loadTransaction and returned by getTemplate; null until
     * that read succeeds.
     */
    private Board board;

    private FeedInteractor feedInteractor;
    /**
     * Holds the last element list delivered to subscribeElements' listener, and subscribeElements
     * returns its current content.
     */
    private AtomicReference<List<Element>> elements = new AtomicReference<>();

    /**
     * Created by subscribeBinderUpdates and released and nulled in destroy.
     */
    protected BinderService binderService;

    /**
     * Board being watched through updateNotifier; handleItemsUpdate ignores every update while it
     * is null.
     */
    private UserBinder currentItem = null;
    /**
     * attachmentListener is added to this in initBinderObjects, and it is disconnected in
     * releaseCurrentItem.
     */
    private final VendorMeetService updateNotifier = new UserMeetsInteractor();
    /**
     * Loaded, changed and removed boards all go through the same handleItemsUpdate.
     */
    private final VendorMeetService.VendorMeetListener attachmentListener = new VendorMeetService.VendorMeetListener() {
        @Override
        public void onPagesLoaded(List<UserBoard> userBinders) {
            handleItemsUpdate(userBinders);
        }

        @Override
        public void onPagesChanged(List<UserBoard> userBinders) {
            handleItemsUpdate(userBinders);
        }

        @Override
        public void onPagesRemoved(List<UserBoard> userBinders) {
            handleItemsUpdate(userBinders);
        }
    };

    /**
     * Creates a new FileManager for the current binder. Its only callback with an effect is
     * onFilesUpdated, which reads attachments again; the others only log or do nothing. With no
     * binder object, nothing happens and binderService keeps its value.
     */
    private void subscribeBinderUpdates() {
        if (binderObject != null) {
            binderService = new FileManager();
            binderService.initWithListeners(binderObject, new BinderService.BinderListener() {
                @Override
                public void onFilesAdded(List<BinderItem> binderFiles) {

                }

                @Override
                public void onFilesUpdated(List<BinderItem> binderFiles) {
                    Log.d(TAG, "onBinderFilesUpdated = {}", binderFiles);
                    fetchAttachments();
                }

                @Override
                public void onFilesDeleted(List<BinderItem> binderFiles) {

                }

                @Override
                public void onReset() {

                }

                @Override
                public void onFoldersUpdated(List<Folder> binderFolders) {
                }

                @Override
                public void onFoldersAdded(List<Folder> binderFolders) {

                }

                @Override
                public void onFolderUpdated(Folder binderFolder) {

                }

                @Override
                public void onFoldersRemoved(List<Folder> binderFolders) {
                }

                @Override
                public void onPagesAdded(List<Page> binderPages) {

                }

                @Override
                public void onPagesUpdated(List<Page> binderPages) {
                    Log.d(TAG, "onBinderPagesUpdated = {}", binderPages);
                }

                @Override
                public void onPagesRemoved(List<Page> binderPages) {

                }
            }, null);
        }
    }

    /**
     * Static, so the fragment calls it directly. A body built from the transaction, step and
     * action is posted to the transaction's callback URL, and nothing is sent when either the URL
     * or the body is empty. An access token is fetched first: on success the request is forwarded
     * with the token, and on failure it is still sent, without one.
     */
    public static void sendRequestToCallbackUrl(BinderTransaction transaction, final BinderTransaction.Step step, BinderTransaction.StepAction action) {
        String url = transaction.getCallbackUrl();
        Log.d(TAG, "sendRequestToCallbackUrl: url={}", url);
        if (!TextUtils.isEmpty(url)) {
            final String body = TransactionProcessor.generateNewRequestBody(transaction, step, action);
            Log.d(TAG, "sendRequestToCallbackUrl: body={}", body);
            if (!TextUtils.isEmpty(body)) {
                MyProfileInteractorImpl.getAccessToken(new ResultListener<String>() {
                    @Override
                    public void onSuccess(String token) {
                        TransactionProcessor.forwardHttpRequest(url, body, token, null);
                    }

                    @Override
                    public void onError2(int i, String s) {
                        TransactionProcessor.sendHttpRequest(url, body, null, null);
                    }
                });
            }
        }
    }

    /**
     * Only the first attachment and its first referenced entity are used to find a folder to
     * watch. A file gives its parent folder, and a page gives the parent of its file. For example,
     * with attachments [A, B] where A refers to a page in folder F, F's sub-files are subscribed
     * and B is never looked at.
     */
    private void refreshBinderFromAttachments(List<ReferenceEntry> attachments) {
        if (attachments != null && !attachments.isEmpty()) {
            ReferenceEntry file = attachments.get(0);
            List<BinderEntity> entities = file.fetchReferenceFiles();
            if (!entities.isEmpty()) {
                BinderEntity entity = entities.get(0);
                Folder parent = null;
                if (entity instanceof BinderItem) {
                    parent = ((BinderItem) entity).getParent();
                } else if (entity instanceof Page) {
                    parent = ((Page) entity).getFile().getParent();
                }

                if (parent != null) {
                    // The file service is created on demand when no earlier call set it up.
                    if (binderService == null) {
                        subscribeBinderUpdates();
                    }
                    binderService.subscribeSubFiles4(parent, null);
                }
            }
        }
    }

    private void handleItemsUpdate(List<UserBoard> userBinders) {
        // The view is refreshed once for each incoming board whose id matches currentItem's, and
        // only when the view is an ActionDetailsFragment.
        if (currentItem == null) {
            return;
        }
        for (UserBoard item : userBinders) {
            if (item.getBoardId().equals(currentItem.getBoardId())) {
                if (this.view instanceof ActionDetailsFragment) {
                    ((ActionDetailsFragment) view).onRefresh();
                }
            }
        }
    }

    @Override
    public List<Element> subscribeElements(Page userPage) {
        BoardInteractor binderHandler = new PageManager();
        binderHandler.bindListener(userPage, null);
        final ResultListener<List<Element>> busPageListener = new ResultListener<List<Element>>() {

            @Override
            public void onSuccess(List<Element> pageElements) {
                elements.set(pageElements);
            }

            @Override
            public void onError2(int errCode, String errMsg) {
                Log.e(TAG, "subscribeElements(), errorCode={}, message={}", errCode, errMsg);
            }
        };

        binderHandler.fetchAllUsers(busPageListener);
        return elements.get();
    }

    public void deleteAttachment(ReferenceEntry file) {
        // Shows progress first, then deletes the single reference with the callback built by
        // createCallback.
        Log.i(TAG, "deleteActionAttachment: attachment={}", file);
        if (view != null) {
            view.showProgress();
        }

        if (feedInteractor != null) {
            feedInteractor.deleteReferences(Arrays.asList(file), createCallback(Void.class, TAG));
        }
    }

    public void startTransaction() {
        TransactionInteractor transactionInteractor = new TransactionInteractor();
        transactionInteractor.setBinder(binderObject);
        transactionInteractor.deleteTransaction(baseObject, null);
    }

    @Override
    public void onListsAdded(List<BinderTransaction> lists) {
        if (lists != null) {
            for (BinderTransaction list : lists) {
                if (baseObject != null && baseObject.equals(list)) {
                    if (view != null) {
                        view.refreshHeader();
                    }
                }
            }
        }
    }

    @Override
    protected void onFilesCreated(List<BinderItem> files, List<Page> pages) {
        Log.d(TAG, "createAttachments()");
        if (feedInteractor != null) {
            final List<BinderItem> entities = new ArrayList<>();
            if (files != null && !files.isEmpty()) {
                entities.addAll(files);
            }

            if (pages != null && !pages.isEmpty()) {
                for (Page page : pages) {
                    BinderItem binderFile = page.getFile();
                    if (binderFile != null) {
                        entities.add(binderFile);
                    }
                }
            }
            if (entities.isEmpty()) {
                Log.e(TAG, "Transaction createAttachments refs can not be null");
                return;
            }

            for (BinderItem entity : entities) {
                feedInteractor.createReferences(entity, true, new ResultListener<Void>() {
                    @Override
                    public void onSuccess(Void response) {
                        Log.i(TAG, "Transaction createReference onCompleted called with: response = {}", response);
                    }

                    @Override
                    public void onError2(int errCode, String errMsg) {
                        Log.e(TAG, "createReference onError errorCode = {}, message = {}", errCode, errMsg);
                    }
                });
            }
        }
    }

    public void fetchAttachments() {
        // Keeps only references of type 0 whose original file still exists. The view gets the
        // filtered list, which is empty rather than null, and the same list decides which folder
        // is watched. Errors are only logged, so the view keeps what it showed before.
        if (feedInteractor != null) {
            feedInteractor.fetchReferences(new ResultListener<List<ReferenceEntry>>() {
                @Override
                public void onSuccess(List<ReferenceEntry> actionAttachments) {
                    Log.i(TAG, "fetchFlowAttachments: success");
                    List<ReferenceEntry> attachments = new ArrayList<>();
                    if (actionAttachments != null && !actionAttachments.isEmpty()) {
                        for (ReferenceEntry attachment : actionAttachments) {
                            if (attachment.getType() == 0 && !attachment.isOriginalFileDeleted()) {
                                attachments.add(attachment);
                            }
                        }
                    }
                    if (view != null) {
                        view.showAttachments(attachments);
                    }
                    refreshBinderFromAttachments(attachments);
                }

                @Override
                public void onError2(int errCode, String errMsg) {
                    Log.e(TAG, "fetchFlowAttachments: errorCode={}, message={}", errCode, errMsg);
                }
            });
        }
    }

    /**
     * Two chained reads use the view token: the board first, stored in board, then the transaction
     * matching baseObject's sequence, stored in transaction and shown. A failure at either read
     * shows the error and ends the chain, and baseObject must be set before the second read.
     */
    public void loadTransaction(String token) {
        final ViewTokenInteractor viewTokenInteractor = new ViewTokenInteractor();
        viewTokenInteractor.setViewToken(token);
        viewTokenInteractor.readBinder(null, new ResultListener<Board>() {
            @Override
            public void onSuccess(Board mBinder) {
                board = mBinder;
                viewTokenInteractor.findTransactionObject(baseObject.getSequence(), new ResultListener<BinderTransaction>() {
                    @Override
                    public void onSuccess(BinderTransaction transaction) {
                        TransactionPresenter.this.transaction = transaction;
                        if (view != null) {
                            view.showTransaction(transaction);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String errorMessage) {
                        if (view != null) {
                            view.showErrorMessage(errorCode, errorMessage);
                        }
                    }
                });
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                if (view != null) {
                    view.showErrorMessage(errorCode, errorMessage);
                }
            }
        });
    }

    @Override
    public void onOnlineChanged(boolean isOnline) {
        super.onOnlineChanged(isOnline);
        if (baseObject != null) {
            feedInteractor.attach(baseObject, this); //rebinding listener for transaction object
        }
        subscribeFlowFeeds();
    }

    /**
     * A meeting request (action type 40): the request its custom data holds and the free times of
     * its host and assignee within its window, shown for the assignee to pick one.
     */
    public void loadFenvaRia(kotlinx.coroutines.CoroutineScope scope, BinderTransaction transaction) {
        // The custom data is parsed as JSON into the request, and the host is added first when it
        // has an id.
        app.fenvaria.CreateFenvaRia request = new com.google.gson.Gson().fromJson(transaction.getCustomData(), app.fenvaria.CreateFenvaRia.class);
        List<String> userIds = new ArrayList<>();
        if (request.getHost() != null && !TextUtils.isEmpty(request.getHost().getId())) {
            userIds.add(request.getHost().getId());
        }
        // The first step's assignee is added only if not already present, so a host who is also
        // the assignee appears once, as in ["u1"].
        String assignee = transaction.fetchSteps().get(0).getAssignee().getUserId();
        if (!userIds.contains(assignee)) {
            userIds.add(assignee);
        }
        // The window starts now and ends scheduleWindow later, in the milliseconds of
        // currentTimeMillis; the duration is passed on as given.
        long start = System.currentTimeMillis();
        app.fenvaria.FenvaRiaUtilKt.queryBusyTime(scope, userIds, start, start + request.getScheduleWindow(), request.getDuration(),
                availabilities -> {
                    if (view != null) {
                        view.openTransactionEditor(request, availabilities, null, false, false, null, false);
                    }
                    return kotlin.Unit.INSTANCE;
                }, (code, message) -> {
                    if (view != null) {
                        view.showErrorMessage(code, message);
                    }
                    return kotlin.Unit.INSTANCE;
                });
    }

    public void markBinderViewed() {
        // Skipped for a read-only presenter; otherwise the board is marked read and its
        // notifications are cancelled.
        if (binderObject != null && !readOnly) {
            binderObject.getUserBoard().markAsRead3(null);
            NotificationCleaner.getInstance().cancelBinderNotifications(binderObject.getBinderId());
        }
    }

    public void submitTransaction() {
        // Only a 409 (conflict) error reaches the view, as showConflictError; success and other
        // errors are only logged.
        if (feedInteractor != null) {
            feedInteractor.submitTransaction(new ResultListener<Void>() {
                @Override
                public void onSuccess(Void mVoid) {
                    Log.i(TAG, "submitStep onCompleted");
                }

                @Override
                public void onError2(int errCode, String errMsg) {
                    Log.i(TAG, "submitStep onError message = " + errMsg);
                    if (errCode == 409) {
                        if (view != null) {
                            view.showConflictError();
                        }
                    }
                }
            });
        }
    }

    public void submitStep(BinderTransaction.Step step) {
        // Errors are handled as in submitTransaction: only a 409 is shown.
        if (feedInteractor != null) {
            feedInteractor.submitStep(step, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void mVoid) {
                    Log.i(TAG, "submitStep onCompleted");
                }

                @Override
                public void onError2(int errCode, String errMsg) {
                    Log.i(TAG, "submitStep onError message = " + errMsg);
                    if (errCode == 409) {
                        if (view != null) {
                            view.showConflictError();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onStepsUpdated(List<BinderTransaction.Step> steps) {
        if (view != null) {
            view.showStepUpdates(steps);
        }
    }

    public void submitStepWithStatus(BinderTransaction.Step step, BinderTransaction.StepAction action, final int status, String comment, String dueDate) {
        // As submitStep, but a 409 is shown only when status is not -1, so a conflict for status
        // -1 stays silent.
        if (feedInteractor != null) {
            feedInteractor.submitStep(step, action, status, comment, dueDate, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void response) {
                    Log.d(TAG, "submitStep onCompleted");
                }

                @Override
                public void onError2(int errCode, String errMsg) {
                    Log.e(TAG, "submitStep onError message = " + errMsg);
                    if (status != -1 && errCode == 409) {
                        if (view != null) {
                            view.showConflictError();
                        }
                    }
                }
            });
        }
    }

    public void submitStepResult(BinderTransaction.Step step, BinderTransaction.StepAction action, String result) {
        // Sends the result as the step's custom data; every error, a conflict included, is only
        // logged.
        if (feedInteractor != null) {
            feedInteractor.submitStepCustomData(step, action, result, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void response) {
                    Log.d(TAG, "submitStep onCompleted");
                }

                @Override
                public void onError2(int errCode, String errMsg) {
                    Log.e(TAG, "submitStep onError message = " + errMsg);
                }
            });
        }
    }

    protected void setCurrentItem(UserBinder dataItem) {
        // The first item starts the board watcher by fetching all pages. A later item replaces it
        // only when its board id differs, and no fetch follows.
        if (currentItem == null) {
            currentItem = dataItem;
            updateNotifier.fetchAllPages(null);
        } else {
            if (!currentItem.getBoardId().equals(dataItem.getBoardId())) {
                currentItem = dataItem;
            }
        }
    }

    public void refreshTransaction() {
        // Re-attaches to baseObject when it is set, then subscribes to the steps; feedInteractor
        // must not be null.
        if (baseObject != null) {
            feedInteractor.attach(baseObject, this);
        }
        feedInteractor.subscribeSteps();
    }

    public void detachListeners() {
        // Registers this presenter for the list callbacks such as onListsAdded and fetches the
        // lists; skipped without a binder interactor.
        if (binderInteractor != null) {
            binderInteractor.setListsCallback(this);
            binderInteractor.fetchLists(null);
        }
    }

    @Override
    public void onStepsDeleted(List<BinderTransaction.Step> steps) {
        if (view != null) {
            view.refreshSteps(steps);
        }
        fetchAttachments();
    }

    @Override
    public void initBinderObjects(Task binderObject) {
        super.initBinderObjects(binderObject);
        feedInteractor = new TransactionFeedInteractor();
        subscribeBinderUpdates();
        updateNotifier.addListener(attachmentListener);
    }

    protected void releaseCurrentItem() {
        // The watcher is disconnected only while something is watched, and clearing currentItem
        // lets the next setCurrentItem fetch again.
        if (currentItem != null) {
            updateNotifier.disconnect();
            currentItem = null;
        }
    }

    public void updateViewTime(ResultListener<Void> callback) {
        // Returns early for a user-type binder whose board item's feed sequence is not 10.
        // Otherwise, for an incomplete transaction of type 10 with a non-zero state, the view time
        // is set from the first step that is not complete and has a verified assignee. For steps
        // [done, open+unverified, open+verified], the third is used. The callback is never called
        // when no such step exists.
        Log.d(TAG, "updateTransactionViewTime: ");
        if (binderObject != null && binderObject.isUserType() && binderObject.getBoardItem().getFeedSequence() != 10) {
            return;
        } else if (baseObject != null && !baseObject.isCompleted() && baseObject.getState() != 0 && baseObject.getType() == 10) {
            List<BinderTransaction.Step> steps = baseObject.fetchSteps();
            for (BinderTransaction.Step step : steps) {
                if (!step.isComplete() && step.getAssignee().isVerified()) {
                    //we set transaction view time with the first active step in transaction
                    if (feedInteractor != null) {
                        Log.d(TAG, "updateTransactionViewTime: step.getId() = {}", step.getId());
                        feedInteractor.updateTransactionViewTime(step.getId(), callback);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onStatus(int status) {

    }

    @Subscribe
    @Override
    public void onSubscribeEvent(BusEvent busEvent) {
        // Event 210 carries member ids and event 238 deleted ids, each as a List<Long> payload
        // cast without a check, or null. The base class still handles every event afterwards,
        // these two included.
        switch (busEvent.getCode()) {
            case 210:
                List<Long> memberIds = null;
                if (busEvent.getPayload() != null) {
                    memberIds = (List<Long>) busEvent.getPayload();
                }
                if (view != null) {
                    view.showMemberIds(memberIds);
                }
                break;

            case 238:
                List<Long> deletedIds = null;
                if (busEvent.getPayload() != null) {
                    deletedIds = (List<Long>) busEvent.getPayload();
                }
                if (view != null) {
                    view.showDeletedIds(deletedIds);
                }
                break;
        }
        super.onSubscribeEvent(busEvent);
    }

    @Override
    public void onLogout() {

    }

    @Override
    public void destroy() {
        super.destroy();
        releaseCurrentItem();
        if (feedInteractor != null) {
            feedInteractor.release();
            feedInteractor = null;
        }
        if (binderService != null) {
            binderService.release();
            binderService = null;
        }
    }

    @Override
    public void onStepsAdded(List<BinderTransaction.Step> steps) {
        if (view != null) {
            view.showStepChanges(steps);
        }
    }

    @Override
    public void onLastSeenChanged(long time) {
        if (feedInteractor != null) {
            feedInteractor.setReminderTime(time, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void response) {
                    Log.i(TAG, "setMyReminderMe onCompleted");
                }

                @Override
                public void onError2(int errCode, String errMsg) {
                    Log.i(TAG, "setMyReminderMe onError message = " + errMsg);
                    if (errCode == 409) {
                        if (view != null) {
                            view.showConflictError();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onFeedsAdded(List<ReferenceEntry> attachments) {
        fetchAttachments();
    }

    @Override
    public void onFeedsUpdated(List<ReferenceEntry> attachments) {
        fetchAttachments();
    }

    @Override
    public void onFeedsDeleted(List<ReferenceEntry> attachments) {
        fetchAttachments();
    }

    @Override
    public void onFileSizeSet(long reminderTime) {
        removeReminder(reminderTime);
    }

    public Board getTemplate() {
        return board;
    }

    public BinderTransaction getTransaction() {
        return transaction;
    }

    @Override
    public void attachView(TransactionView view) {
        super.attachView(view);
    }

    public void updateStepComment(BinderTransaction.Step step, String comment, ResultListener<Void> resultListener) {
        // Sends the comment through transferActions; feedInteractor must already exist.
        feedInteractor.transferActions(step, comment, resultListener);
    }

    public void removeReminder(long reminderTime) {
        // Sets the due date to reminderTime without a callback.
        feedInteractor.updateDueDate(reminderTime, null);
    }

    @Override
    public void onListsRemoved(List<BinderTransaction> binderTransactions) {
    }

    @Override
    public void onListsChanged(List<BinderTransaction> binderTransactions) {
    }
    /**
     * Reminds the assignees of every step still in progress (status 10) of the shown transaction.
     */
    public void sendReminder() {
        if (baseObject == null) {
            return;
        }
        for (BinderTransaction.Step step : baseObject.fetchSteps()) {
            if (step.getStatus() == 10) {
                // Each in-progress step gets a request of its own.
                remindStep(step);
            }
        }
    }

    /**
     * Reminds the assignee of one step, through a transaction update that marks the step by its
     * sequence with remind set.
     */
    public void remindStep(BinderTransaction.Step step) {
        if (baseObject == null || step == null) {
            return;
        }
        api.json.ApiRequest request = new api.json.ApiRequest("UPDATE_TRANSACTION");
        // A random UUID gives each request its own id.
        request.setRequestId(java.util.UUID.randomUUID().toString());
        request.setObjectId(baseObject.getBinderId());
        request.setItemId(baseObject.getId());
        org.json.JSONArray steps = new org.json.JSONArray();
        org.json.JSONObject stepData = new org.json.JSONObject();
        // A JSONException is only logged, and the step entry is still sent.
        try {
            stepData.put("sequence", step.getSequence());
            stepData.put("remind", true);
        } catch (org.json.JSONException e) {
            Log.e(TAG, "remindStep: ", e);
        }
        steps.put(stepData);
        request.putData("steps", steps);
        Log.d(TAG, "remindStep, req={}", request);
        session.ServiceLocator.getSdkApi().sendRequest(request, (resp, requestId) -> {
            Log.d(TAG, "remindStep, resp={}", resp);
            // Only a failed response reaches the view; success is only logged.
            if (!resp.isSuccess() && view != null) {
                view.showErrorMessage(resp.getErrorCode(), resp.getErrorDescription());
            }
        });
    }

    /** Tells the view that the step permissions have been read again. */
    public void notifyPermissionsUpdated() {
        if (view != null) {
            view.onPermissionsUpdated();
        }
    }
}
