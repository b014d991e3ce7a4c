package todo2;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.actionobject.BinderFilePresenter;

import app.chat.live.MepClientDelegate;

import app.model.Base;
import app.model.BinderEntity;
import app.model.UserBoard;
import app.model.BinderItem;
import app.model.ReferenceEntry;
import app.model.BinderReference;
import app.model.Board;
import app.model.Feed;
import app.model.MessageEntity;
import app.model.Page;
import app.model.UserBinder;
import app.model.UserProfile;
import app.model.WorkflowTask;

import app.meet3.BinderTodoListInteractor;
import app.meet3.TodoProfileInteractor;
import app.meet3.ResultListener;
import app.meet3.TodoDetailInteractor;
import app.meet3.TodoInteractor;
import app.meet3.ViewTokenInteractor;

import app.richtext.BbcodeUtils;

import app.util4.PostActivityUtil;

import app.meetings.model.BusEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TodoPresenter extends BinderFilePresenter<TodoView, WorkflowTask> implements TodoDetailInteractor.SessionListener {
    static final String TAG = "l";

    /**
     * Package-private so the static nested callbacks can reach it. initTodoInteractor replaces it
     * and destroy sets it to null, so it may be null at any call.
     */
    TodoDetailInteractor todoInteractor;
    /**
     * Set by copyOrMoveTo and read only when a copy succeeds, so the value at completion time
     * decides between copy and move.
     */
    boolean isMove;
    /**
     * Stays null until openTodo reads the binder for its view token.
     */
    private Board parentFolder;
    /**
     * Written by openTodo's second lookup, even when that lookup returns null.
     */
    private WorkflowTask latestTodo;
    /**
     * Must be set before onOnlineChanged runs to take the reload-from-binder path.
     */
    private boolean fromMyTodoList = false;

    @Override
    public void loadBinder(TodoView view) {
        super.loadBinder(view);
    }

    /**
     * Releases any earlier interactor before making a new one, so repeated refreshes do not leave
     * an old interactor bound to this listener. With no baseObject it only logs a warning.
     */
    private void initTodoInteractor() {
        if (baseObject != null) {
            if (todoInteractor != null) {
                todoInteractor.release();
            }
            // Creates the interactor through the package-private factory below, so a subclass in
            // this package can supply another one.
            todoInteractor = showEmptyState();
            todoInteractor.bindSessionListener(baseObject, this);
            todoInteractor.registerSessionListener(MepClientDelegate.getCustomContentProvider());
            todoInteractor.fetchContacts(null);
        } else {
            Log.w(TAG, "initTodoInteractor: no base object!");
        }
    }

    private void refreshTodo() {
        if (view != null) {
            view.showTodo(baseObject);
        }
        initTodoInteractor();
        // Comments are fetched here only when the binder is missing or is not a workflow chat.
        if (!isFlowReady()) {
            loadComments();
        }
    }

    /** The todo's binder is loaded and runs a flow. */
    private boolean isFlowReady() {
        return binderObject != null && binderObject.isWorkflowChat();
    }

    private void loadComments() {
        if (todoInteractor != null) {
            // The fetched feeds go to updateFeeds. Errors are ignored.
            todoInteractor.fetchSessions(new ResultListener<List<Feed>>() {
                @Override
                public void onSuccess(List<Feed> feeds) {
                    if (view != null) {
                        view.updateFeeds(feeds);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {

                }
            });
        }
    }

    @Override
    public void onStatus(int status) {

    }

    @Override
    public void onLogout() {

    }

    @Override
    public void onContactsLoaded(List<ReferenceEntry> attachments) {
        Log.i(TAG, "onAttachmentsCreated: attachments={}", attachments);
        if (view != null) {
            view.refreshAttachments();
        }
    }

    @Override
    public void onMessagesLoaded(List<ReferenceEntry> attachments) {
        Log.i(TAG, "onAttachmentsUpdated: attachments={}", attachments);
        if (view != null) {
            view.refreshAttachments();
        }
    }

    @Override
    public void onSessionsLoaded(List<Feed> sessionList) {
        if (view != null) {
            view.showFeeds(sessionList);
        }
    }

    @Override
    public void onSearchResults(List<Feed> historyList) {
        if (view != null) {
            view.appendFeeds(historyList);
        }
    }

    @Override
    public void onSessionsUpdated(List<Feed> sessionList) {
        if (view != null) {
            view.updateFeeds(sessionList);
        }
    }

    @Override
    public void onReset2() {
        if (view != null) {
            view.onTodoDeleted();
        }
    }

    @Override
    public void onMembersLoaded(List<ReferenceEntry> attachments) {
        Log.i(TAG, "onAttachmentsDeleted: attachments={}", attachments);
        if (view != null) {
            view.refreshAttachments();
        }
    }

    @Override
    public void logTodoCompleted(final boolean isCompleted) {
        Log.i(TAG, "completeTodo: isCompleted={}", isCompleted);
        // Progress is shown only when the task is being marked not completed. Both outcomes hide
        // it again.
        if (!isCompleted) {
            showProgress();
        }
        if (todoInteractor != null) {
            todoInteractor.setNotificationsEnabled(isCompleted, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (view != null) {
                        view.hideProgress();
                        view.setCompleted(isCompleted);
                    }
                    BusEvent completeTodoEvent = new BusEvent(isCompleted ? 188 : 189);
                    completeTodoEvent.setData(baseObject);
                    EventBus.getDefault().post(completeTodoEvent);
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.e(TAG, "completeTodo: errorCode={}, message={}", errorCode, errorMessage);
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    protected void onFilesCreated(List<BinderItem> udocs, List<Page> pages) {
        Log.d(TAG, "createAttachments()");
        if (todoInteractor != null) {
            List<BinderEntity> refs = new ArrayList<>();
            // A null or empty list adds nothing. The uploaded items and pages are merged into one
            // list of binder entities.
            if (udocs != null && !udocs.isEmpty()) {
                refs.addAll(udocs);
            }
            if (pages != null && !pages.isEmpty()) {
                refs.addAll(pages);
            }
            // When both inputs are null or empty, it returns before calling the interactor.
            if (refs.isEmpty()) {
                Log.e(TAG, "Todo createAttachments refs can not be null");
                return;
            }
            todoInteractor.deleteSessions(refs, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.i(TAG, "Todo createAttachments onCompleted called with: response = {}", aVoid);
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.e(TAG, "Todo createAttachments onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
                }
            });
        }
    }

    @Override
    public void onConnected2() {
        if (view != null) {
            view.showRemindMe(baseObject.getDueDate());
        }
    }

    @Override
    public void onDisconnected2() {
        if (view != null) {
            view.clearList();
            view.refreshAttachments();
        }
    }

    @Override
    public void onOnlineChanged(boolean online) {
        super.onOnlineChanged(online);
        Log.d(TAG, "onBinderLoadSuccess(), mIsFromMytodoList={}", fromMyTodoList);
        if (fromMyTodoList) {
            final TodoInteractor todoInteractor = new BinderTodoListInteractor();
            Board binder = new Board();
            binder.setId(baseObject.getBinderId());
            todoInteractor.subscribeTodos(binder, null);
            todoInteractor.loadArchivedTodos(new ResultListener<List<Base>>() {
                @Override
                public void onSuccess(List<Base> todoObjectList) {
                    Log.i(TAG, "onCompleted called with: response = {}", todoObjectList);
                    boolean isRealTodo = false;
                    // Replace the base object with the matching todo loaded from the binder
                    for (Base bTodoObject : todoObjectList) {
                        if (bTodoObject instanceof WorkflowTask) {
                            if (bTodoObject.getId() == baseObject.getId()) {
                                baseObject = (WorkflowTask) bTodoObject;
                                isRealTodo = true;
                                break;
                            }
                        }
                    }
                    // Refreshes and clears the list only when a match was found. Otherwise the old
                    // baseObject is kept and only an error is logged.
                    if (isRealTodo) {
                        refreshTodo();
                        if (view != null) {
                            view.clearList();
                        }
                    } else {
                        Log.e(TAG, "Can't find the real BinderTodo");
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, errorMessage);

                }
            });
        } else {
            refreshTodo();
        }

    }

    public void assignTo(UserProfile newAssignee) {
        Log.i(TAG, "assignTo: newAssignee={}, mBaseObject={}", newAssignee, baseObject);
        if (todoInteractor != null && baseObject != null) {
            // Works out whether the assignee changes. For example, null replacing a set assignee
            // counts as changed, null replacing null does not, and a new user counts only when
            // equals reports it differs from the current assignee.
            boolean changed = (newAssignee == null && baseObject.getAssignee() != null);
            if (!changed) {
                if (newAssignee != null) {
                    changed = !newAssignee.equals(baseObject.getAssignee());
                }
            }
            Log.i(TAG, "assignTo: changed={}", changed);
            if (changed) {
                // Sends the new assignee, which is null when it is being cleared, along with three
                // fixed flags. The view hears of it only on success.
                todoInteractor.updateUserSettings(newAssignee, false, true, true, new ResultListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.i(TAG, "assignTo: success");
                        if (view != null) {
                            view.onAssigneeChanged();
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String errorMessage) {
                        Log.e(TAG, "assignTo: errorCode={}, message={}", errorCode, errorMessage);
                    }
                });
            }
        } else {
            Log.i(TAG, "assignTo: assignee is not changed!");
        }
    }

    public void copyOrMoveTo(final boolean isMove) {
        Log.i(TAG, "copyOrMoveTo: isMove={}", isMove);
        // Only records the mode and tells the view. The copy itself starts when the bus event
        // arrives in processEvent.
        this.isMove = isMove;
        if (view != null) {
            view.setMoveMode(isMove);
        }
    }

    public void deleteTodoAttachment(ReferenceEntry attachment) {
        Log.i(TAG, "deleteTodoAttachment: attachment={}", attachment);
        if (view != null) {
            view.showProgress();
        }
        if (todoInteractor != null) {
            // Wraps the entry with BinderReference.from. Success and failure are handled by the
            // base presenter's createCallback.
            todoInteractor.updateUserProfile(BinderReference.from(attachment), createCallback(Void.class, TAG));
        }
    }

    public void openTodo(String viewToken) {
        final ViewTokenInteractor viewTokenInteractor = new ViewTokenInteractor();
        viewTokenInteractor.setViewToken(viewToken);
        viewTokenInteractor.readBinder(null, new ResultListener<Board>() {
            @Override
            public void onSuccess(Board binder) {
                parentFolder = binder;
                viewTokenInteractor.findTodoObject(baseObject.getSequence(), new ResultListener<WorkflowTask>() {
                    @Override
                    public void onSuccess(WorkflowTask todo) {
                        latestTodo = todo;
                        if (todo != null) {
                            List<ReferenceEntry> todoRefs = todo.getTodoReferences();
                            if (view != null) {
                                view.showAttachments(todoRefs);
                            }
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

    public void deleteTodo() {
        Log.i(TAG, "delete");
        if (todoInteractor != null) {
            // Progress is shown only when there is an interactor to make the call.
            showProgress();
            todoInteractor.clearSessionCache(createCallback(Void.class, TAG));
        }
    }

    /**
     * Static nested listener holding the presenter and the target binder, so the follow-up step
     * and the activity log can use both.
     */
    private static class CopyTodoCallback implements ResultListener<WorkflowTask> {
        final TodoPresenter todoPresenter;
        final UserBinder targetBinder;

        @Override
        public void onSuccess(WorkflowTask unused) {
            Log.i(TAG, "copyTodo: success");
            // In move mode it chains a clearSessionCache call, and the source is reported deleted
            // only after that call succeeds. In copy mode it logs the copy and finishes here.
            if (todoPresenter.isMove) {
                todoPresenter.todoInteractor.clearSessionCache(new DeleteAfterCopyCallback(this));
            } else {
                PostActivityUtil.logToDoCopied(todoPresenter.binderObject.getUserBoard(), targetBinder, todoPresenter.baseObject);
                todoPresenter.hideProgress();
                if (todoPresenter.view != null) {
                    todoPresenter.view.onTodoCopied();
                }
            }
        }

        @Override
        public void onError2(int errorCode, String errorMessage) {
            Log.e(TAG, "copyTodo: errorCode = {}, message = {}", errorCode, errorMessage);
            // Hides progress and shows the error message.
            todoPresenter.hideProgress();
            todoPresenter.showError2(errorMessage);
        }

        CopyTodoCallback(TodoPresenter todoPresenter, UserBinder targetBinder) {
            this.todoPresenter = todoPresenter;
            this.targetBinder = targetBinder;
        }
    }

    public void updateTitle(String title, ResultListener<Void> callback) {
        todoInteractor.deleteSessionById(title, callback);
    }

    /**
     * Second step of a move. It runs after the copy succeeded and reads the presenter and target
     * through the copy callback.
     */
    private static class DeleteAfterCopyCallback implements ResultListener<Void> {
        final CopyTodoCallback copyTodoCallback;

        @Override
        public void onSuccess(Void aVoid) {
            Log.i(TAG, "onCompleted called with: response = {}", aVoid);
            PostActivityUtil.logToDoForwarded(copyTodoCallback.todoPresenter.binderObject.getUserBoard(), copyTodoCallback.targetBinder, copyTodoCallback.todoPresenter.baseObject);
            copyTodoCallback.todoPresenter.hideProgress();
            if (copyTodoCallback.todoPresenter.view != null) {
                copyTodoCallback.todoPresenter.view.onTodoDeleted();
                copyTodoCallback.todoPresenter.view.onMoveFinished();
            }
        }

        @Override
        public void onError2(int errorCode, String errorMessage) {
            Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
            copyTodoCallback.todoPresenter.hideProgress();
            copyTodoCallback.todoPresenter.showError2(errorMessage);
        }

        DeleteAfterCopyCallback(CopyTodoCallback copyTodoCallback) {
            this.copyTodoCallback = copyTodoCallback;
        }
    }

    /**
     * Selects how onOnlineChanged refreshes, so it must be set before the binder comes online.
     */
    public void setFromMyTodoList(boolean fromMyTodoList) {
        this.fromMyTodoList = fromMyTodoList;
    }

    // region event handlers
    @Subscribe
    public void processEvent(BusEvent busEvent) {
        // Codes with no case are ignored. The non-copy cases call view without a null check.
        switch (busEvent.getCode()) {
            case 180:
                showProgress();
                // The event data must be a UserBoard; a different type throws ClassCastException
                // here.
                final UserBoard eventBinder = (UserBoard) busEvent.getData();
                // The copy and its log calls take the target as a user binder with the same ids.
                final UserBinder targetBinder = eventBinder instanceof UserBinder ? (UserBinder) eventBinder
                        : new UserBinder(eventBinder.getObjectId(), eventBinder.getItemId());
                Log.i(TAG, "ACTION_TODO_COPY_MOVE: targetBinder={}", targetBinder);
                if (todoInteractor != null) {
                    // The copy runs only when an interactor exists, but progress has already been
                    // shown above.
                    todoInteractor.fetchSessionDetail(targetBinder, new CopyTodoCallback(this, targetBinder));
                }
                break;
            case 221:
                view.refreshAttachments();
                break;
            case 228:
                Log.d(TAG, "processEvent: ACTION_FLOW_STEP_ADDED");
                view.onFlowStepAdded();
                break;
            case 230:
                Log.d(TAG, "processEvent: ACTION_FLOW_STEP_EDITED");
                view.refreshFlowStep();
                break;
            case 229:
                Log.d(TAG, "processEvent: ACTION_REGULAR_OBJECT_EDITED");
                view.refreshRegularObject();
                break;
        }

    }
    // endregion

    public void updateComment(Feed feed, String message, List<String> binderItemIds) {
        if (feed == null) {
            return;
        }
        String originText = message;
        // Applies each tag-strip pattern as a regex to get plain text. If no pattern changed the
        // text, originText becomes empty and only the plain text carries the content. A null or
        // empty message passes through unchanged.
        if (!TextUtils.isEmpty(message)) {
            Map<String, String> patternList = BbcodeUtils.getTagStripPatterns();
            for (Map.Entry<String, String> mentionPattern : patternList.entrySet()) {
                message = message.replaceAll(mentionPattern.getKey().toString(), mentionPattern.getValue().toString());
            }
            if (message.equals(originText)) {
                originText = "";
            }
        }
        todoInteractor.addSessionMember(feed.getTodoComment(), message, originText, binderItemIds, null, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.i(TAG, "Todo updateTodoComment(), completed.");
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "Todo updateTodoComment(), errorCode={}, message={}", errorCode, errorMessage);
            }

        });
    }

    /**
     * Uses the same tag stripping as updateComment before sending through the interactor.
     */
    @Override
    public void sendTextMessage(String message, List<String> binderItemIds) {
        if (todoInteractor != null) {
            String originText = message;
            if (!TextUtils.isEmpty(message)) {
                Map<String, String> patternList = BbcodeUtils.getTagStripPatterns();
                for (Map.Entry<String, String> mentionPattern : patternList.entrySet()) {
                    message = message.replaceAll(mentionPattern.getKey().toString(), mentionPattern.getValue().toString());
                }
                if (message.equals(originText)) {
                    originText = "";
                }
            }
            todoInteractor.sendMessage(message, originText, binderItemIds, null, 0, null, new ResultListener<MessageEntity>() {
                @Override
                public void onSuccess(MessageEntity messageEntity) {
                    Log.i(TAG, "Todo createComment(), completed.");
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.e(TAG, "Todo createComment(), errorCode={}, message={}", errorCode, errorMessage);
                }

            });
            if (view != null) {
                // Runs right after the send request, without waiting for its result. It passes the
                // ids with the base presenter's items.
                view.showAddedFiles(binderItemIds, items);
            }
        }
    }

    @Override
    public void sendMediaMessage(String filePath, long duration, String tempMsg) {
        if (todoInteractor != null) {
            // Sends only a file path and duration. The text fields and attachment ids are null.
            // tempMsg is not used.
            todoInteractor.sendMessage(null, null, null, filePath, duration, null, new ResultListener<MessageEntity>() {
                @Override
                public void onSuccess(MessageEntity messageEntity) {
                    Log.i(TAG, "Todo createComment(), completed.");
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.e(TAG, "Todo createComment(), errorCode={}, message={}", errorCode, errorMessage);
                }

            });
            if (view != null) {
                view.showAddedFiles(null, items);
            }
        }
    }

    @Override
    public void onFileSizeSet(long localMsgId) {
        if (todoInteractor != null) {
            // Passes the local message id to deleteMessage and hides progress only on success.
            todoInteractor.deleteMessage(localMsgId, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    hideProgress();
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.e(TAG, "setDueDate errorCode = {}, message = {}", errorCode, errorMessage);
                }
            });
        }
    }

    @Override
    public void onLastSeenChanged(long lastSeenTimeInMins) {
        Log.i(TAG, "setRemindMe: timeInMillis={}", lastSeenTimeInMins);
        if (todoInteractor != null) {
            // Passes the value on with a fixed true flag. Without an interactor it only logs a
            // warning.
            todoInteractor.setMessageRead(lastSeenTimeInMins, true, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.i(TAG, "setRemindMe: success");
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.e(TAG, "setRemindMe: errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        } else {
            Log.w(TAG, "setRemindMe: remind date is not changed!");
        }
    }

    public void deleteComment5(Feed feed) {
        if (feed == null) {
            return;
        }
        todoInteractor.updateSession(feed.getTodoComment(), new ResultListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.i(TAG, "Todo deleteComment(), completed.");
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "Todo deleteComment(), errorCode={}, message={}", errorCode, errorMessage);

            }
        });
    }

    public Board getParentFolder() {
        return this.parentFolder;
    }

    public WorkflowTask getLatestTodo() {
        return latestTodo;
    }

    TodoDetailInteractor showEmptyState() {
        return new TodoProfileInteractor();
    }

    @Override
    public void destroy() {
        if (todoInteractor != null) {
            todoInteractor.release();
            todoInteractor = null;
        }
        super.destroy();
    }
}
