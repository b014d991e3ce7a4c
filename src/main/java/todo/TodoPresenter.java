/*
 * Creates a to-do through a list interactor, then applies the optional extra fields (description,
 * flag, due date, reminder, assignee) to the new task through a detail interactor, and closes the
 * view once every follow-up call has reported back. init must run before addTodo because it builds
 * createApi and taskApi, and destroy releases them. The shared pendingCount counter goes up for
 * each follow-up issued and down for each result, success or error. The result that brings it to
 * zero hides progress, dismisses the view and passes the created task to the caller's listener.
 */
package todo;

import com.belrazo.util.Log;

import app.util2.StringUtil;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.ui.base.BasePresenter;

import app.model.UserProfile;
import app.model.GroupMembership;
import app.model.Board;
import app.model.UserBinder;
import app.model.WorkflowTask;

import app.meet3.ApiClient;
import app.meet3.ResultListener;
import app.meet3.TodoDetailInteractor;
import app.meet3.TodoInteractor;
import app.meet3.TodoProfileInteractor;
import app.meet3.BinderActionsFactory;
import app.meet3.BinderTodoListInteractor;

public class TodoPresenter extends BasePresenter<TodoView, UserBinder> {
    private static final String TAG = "a";

    private TodoInteractor createApi;
    private ApiClient taskApi;
    private TodoDetailInteractor updater;
    private Board context;

    /**
     * Follow-up calls still awaited for the current addTodo; addTodo resets it to 0 before
     * creating the task.
     */
    private AtomicInteger pendingCount = new AtomicInteger(0);

    // decrements the pending api count; completes the view once none remain
    private boolean onApiCallDone() {
        // With two follow-ups issued, the count goes 2 to 1 (returns false) and then 1 to 0
        // (closes the view and returns true).
        int count = pendingCount.decrementAndGet();
        Log.d(TAG, "checkApiCount: count={}", count);
        // Both success and error callbacks count down through here, so a failed follow-up still
        // lets the view close.
        if (count <= 0) {
            completeView();
            return true;
        }
        return false;
    }

    /**
     * Only a true flag issues a call; false adds nothing to the pending count.
     */
    private void setFlagged(boolean flagged, boolean robo, ResultListener<Void> callback) {
        if (flagged) {
            Log.d(TAG, "markFlagged: ");
            // Incrementing before issuing the call keeps a callback that fires immediately from
            // dropping the count to zero early.
            pendingCount.incrementAndGet();
            updater.setSearchOptions(true, robo, callback);
        }
    }

    private void completeView() {
        // With no attached view, completion does nothing visible.
        if (view != null) {
            view.hideProgress();
            view.dismiss();
        }
    }

    private void setAssignTo(UserProfile assignTo, boolean robo, ResultListener<Void> callback) {
        if (assignTo != null) {
            pendingCount.incrementAndGet();
            // For team-sourced memberships an extra syncTags call goes out with a null callback;
            // it is not counted, so its result never delays completion.
            if (assignTo instanceof GroupMembership && ((GroupMembership) assignTo).isFromTeam()) {
                taskApi.syncTags(Collections.singletonList(assignTo.getUserId()), true, true, true, null);
            }
            Log.d(TAG, "setAssignTo: ");
            updater.updateUserSettings(assignTo, false, false, robo, callback);
        }
    }

    private void setDueDate(long dueTime, boolean robo, ResultListener<Void> callback) {
        // Zero or negative due times count as unset, and no call is made.
        if (dueTime > 0) {
            Log.d(TAG, "setDueDate: ");
            pendingCount.incrementAndGet();
            updater.updateMessageStatus(dueTime, true, robo, callback);
        }
    }

    private void setReminderMe(long remindMe, boolean robo, ResultListener<Void> callback) {
        // Same rule as the due date: only a positive reminder time issues a call.
        if (remindMe > 0) {
            Log.d(TAG, "setReminderMe: ");
            pendingCount.incrementAndGet();
            updater.setMessageRead(remindMe, robo, callback);
        }
    }

    private void updateDescription(String des, boolean robo, ResultListener<Void> callback) {
        // When StringUtil.isEmpty reports the description empty, no call is made.
        if (!StringUtil.isEmpty(des)) {
            Log.d(TAG, "updateDes: ");
            pendingCount.incrementAndGet();
            updater.updateSessionById(des, true, robo, callback);
        }
    }

    /**
     * add a new To-do
     *
     * @param name        To-do's name
     * @param description To-do's description
     * @param markFlagged To-do's mark flagged
     * @param dueTime     To-do's due time
     * @param assignTo    To-do's assign to
     * @param remindMe    To-do's remind me
     * @param tags        tags of this todo
     * @param priority    Todo priority
     * @param status      Todo starts status
     * @param robo        whether the todo is created offline
     * @param listener    callback when create To-do complete
     */
    public void addTodo(String name, String description, boolean markFlagged, long dueTime,
                        UserProfile assignTo, long remindMe,
                        List<String> tags, int priority, int status,
                        boolean robo, final ResultListener<WorkflowTask> listener) {
        Log.i(TAG, "addTodo called with: name = {}, offline={}", name, robo);

        showProgress();

        // create todo
        pendingCount.set(0);
        // Only the name, tags, priority and status go into creation; the description is applied
        // afterwards as a follow-up.
        createApi.createTodoFull(name, null, tags, priority, status, robo, new ResultListener<WorkflowTask>() {
            @Override
            public void onError2(int errorCode, String errorMsg) {
                Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, errorMsg);
                hideProgress();
                showError2(errorMsg);
                if (listener != null) {
                    listener.onError2(errorCode, errorMsg);
                }
            }

            @Override
            public void onSuccess(WorkflowTask response) {
                Log.i(TAG, "onCompleted called with: response = {}", response);
                // A fresh detail interactor is bound to each created task and replaces any earlier
                // one; every follow-up below goes through it.
                updater = new TodoProfileInteractor();
                updater.bindSessionListener(response, null);

                // success callback
                ResultListener<Void> callback = new ResultListener<Void>() {
                    @Override
                    public void onSuccess(Void response2) {
                        boolean ret = onApiCallDone();
                        Log.d(TAG, "onCompleted: ret={}", ret);
                        if (ret && listener != null) {
                            listener.onSuccess(response);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String errorMsg) {
                        // A failed follow-up still reports success with the created task, since
                        // the task itself already exists.
                        boolean ret = onApiCallDone();
                        Log.d(TAG, "onError: ret={}", ret);
                        if (ret && listener != null) {
                            listener.onSuccess(response);
                        }
                    }
                };

                // Each setter increments pendingCount only when its field is set, so the count
                // equals the number of follow-ups issued.
                updateDescription(description, robo, callback);

                setFlagged(markFlagged, robo, callback);

                setDueDate(dueTime, robo, callback);

                setReminderMe(remindMe, robo, callback);

                setAssignTo(assignTo, robo, callback);

                // If no setter issued a call, no callback will ever run, so completion must happen
                // here instead.
                int count = pendingCount.get();
                Log.d(TAG, "createTodo: apiCount={}", count);
                // no pending api to call, complete directly
                if (count == 0 && listener != null) {
                    completeView();
                    listener.onSuccess(response);
                }
            }
        });
    }

    public void init(Board board) {
        this.context = board;

        createApi = newCreateApi();
        createApi.subscribeTodos(board, null);
        taskApi = newTaskApi();
    }

    @Override
    public void destroy() {
        super.destroy();
        // Each interactor is released and nulled; init must run again before the presenter is
        // reused.
        if (createApi != null) {
            createApi.cleanup();
            createApi = null;
        }
        if (taskApi != null) {
            taskApi.disconnect();
            taskApi = null;
        }
    }

    /**
     * Package-private factories let code in the same package supply other interactor
     * implementations.
     */
    TodoInteractor newCreateApi() {
        return new BinderTodoListInteractor();
    }

    ApiClient newTaskApi() {
        return new BinderActionsFactory();
    }
}
