/*
 * Builds the reminder list of pending action items from the session's group manager and keeps it
 * current for observers. The constructor loads the raw binders into itemsLiveData and filters them
 * through refresh into upcomingItems. It then starts a main-looper handler that refreshes every 60
 * seconds with cleanup enabled. Group-manager and message-manager callbacks edit the raw list,
 * refresh without cleanup and restart the 60-second timer. loadTransaction fetches a Task for a
 * tapped transaction and posts it to detail, and onCleared removes the listeners and stops the
 * timer.
 */
package app.actions;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.databinding.ObservableInt;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import feature.FeatureToggles;
import app.core.UserLookup;
import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import app.model.BinderTransaction;
import app.model.SignDocument;
import app.model.GroupMembership;
import app.model.Task;
import app.model.UserBinder;
import app.model.WorkflowTask;
import app.res.FeatureFlags;
import app.sync.ItemChangeListener;
import app.sync.MeetFeatures;
import app.sync.SessionManager;
import app.util4.DateFormatter;

public class ReminderViewModel extends AndroidViewModel implements ItemChangeListener<UserBinder>, MeetFeatures.Listener {

    /**
     * Unfiltered binders; refresh reads this list on every call, and the listener callbacks edit
     * it in place.
     */
    private MutableLiveData<List<UserBinder>> itemsLiveData;

    private MutableLiveData<List<UserBinder>> upcomingItems;

    /**
     * Count of visible items whose enabled time is later than the server time from the profile
     * config, set at the end of each refresh.
     */
    private ObservableInt pendingCount;

    public MutableLiveData<Task> detail;

    /**
     * Each message refreshes with cleanup and queues the next message, so the cycle repeats every
     * minute until its messages are removed.
     */
    private Handler refreshHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            refresh(true);
            refreshHandler.sendEmptyMessageDelayed(0, 60 * 1000);
        }
    };

    /**
     * Sorts by newest enabled time first, and equal times fall back to task names compared
     * case-insensitively. Example: enabled times 500, 300 and 500 put the two 500 items first,
     * ordered by name, then the 300 item.
     */
    private Comparator<UserBinder> sortComparator = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder u1, UserBinder u2) {
            if(u2.getEnabledTime() == u1.getEnabledTime()){
                WorkflowTask t1 = new WorkflowTask();
                t1.setObjectId(u1.getInnerBoardId());
                t1.setItemId(u1.getItemId());
                WorkflowTask t2 = new WorkflowTask();
                t2.setObjectId(u2.getInnerBoardId());
                t2.setItemId(u2.getItemId());
                return t1.getName().toLowerCase().compareTo(t2.getName().toLowerCase());

            }
            return Long.compare(u2.getEnabledTime(), u1.getEnabledTime());
        }
    };

    /**
     * Requires chat permission and the workflow_reminder toggle. Example: with both, a start of
     * zero shows, a start one hour ahead with no due date is hidden, and a start one hour ahead
     * with a due date before the end of today shows.
     */
    private boolean shouldShow(WorkflowTask task){
        long startTime = task.getStartTime();
        long dueDate = task.getDueDate();
        if(SessionManager.getInstance().getMessageManager().canChat() &&
                FeatureToggles.getInstance().isEnabled(FeatureFlags.workflow_reminder)){
            //task has started, is due by the end of today, or has no start time
            if((startTime != 0 && (startTime <= System.currentTimeMillis())) ||
                    (dueDate != 0 && DateFormatter.isBeforeEndOfToday(dueDate))){
                return true;
            }else if(startTime == 0){
                return true;
            }
        }
        return false;
    }

    private void loadItems() {
        // The returned list is stored as is, and the change callbacks below edit that same list
        // object in place.
        List<UserBinder> items = SessionManager.getInstance().getGroupManager().retrieve();
        itemsLiveData.setValue(items);
        refresh(false);
    }

    /**
     * doCleanup is true only from the periodic handler; it changes how a workflow task's enabled
     * time is first chosen.
     */
    private void refresh(boolean doCleanup) {
        List<UserBinder> itemList = itemsLiveData.getValue();

        List<UserBinder> list = new ArrayList<>();

        for (UserBinder itemBinder : itemList) {
            if (itemBinder.isSr() && itemBinder.isBoardType100()) {
                continue;
            }
            if(itemBinder.getItemType().equals("signature")) {
                SignDocument doc = new SignDocument();
                doc.setBoardId(itemBinder.getInnerBoardId());
                doc.setItemId(itemBinder.getItemId());
                // A signature is kept while its pending signee's actor is the host; an unset
                // enabled time is taken from the document's update time.
                if (isSignaturePending(doc)) {
                    list.add(itemBinder);
                    if (itemBinder.getEnabledTime() == 0) {
                        UserLookup.updateTimestamp(itemBinder, doc.getUpdatedTime(), null);
                    }
                }
            }  else if (itemBinder.getItemType().equals("transaction")) {
                BinderTransaction blockedTransaction = new BinderTransaction();
                blockedTransaction.setBoardId(itemBinder.getInnerBoardId());
                blockedTransaction.setItemId(itemBinder.getItemId());
                // A blocked transaction is kept and stamped the same way as a signature; once
                // unblocked it is dropped, and a nonzero enabled time is reset to 0.
                if(blockedTransaction.isSequenceBlocked()){
                    list.add(itemBinder);
                    if(itemBinder.getEnabledTime() == 0){
                        UserLookup.updateTimestamp(itemBinder, blockedTransaction.getUpdatedTime(), null);
                    }
                }else if(itemBinder.getEnabledTime() != 0){ //reset
                    UserLookup.updateTimestamp(itemBinder, 0L, null);
                }
            } else {
                //workflow task
                WorkflowTask task = new WorkflowTask();
                task.setObjectId(itemBinder.getInnerBoardId());
                task.setItemId(itemBinder.getItemId());
                if (shouldShow(task)) {
                    long timestamp = task.getStartTime();
                    long dueDate = DateFormatter.startOfDay(task.getDueDate());
                    long enabledTime = itemBinder.getEnabledTime();
                    // With cleanup, a started task gets its start time. Otherwise, once its due
                    // day has begun, it gets the due-day start if that is before the start time,
                    // else its update time. Example: a start of tomorrow 09:00 and a due date of
                    // today gives today 00:00, and a start of 0 gives the update time. A task
                    // whose due day has not begun gets no stamp.
                    if(doCleanup){
                        if(timestamp != 0 && (timestamp <= System.currentTimeMillis())){
                            if(enabledTime == 0) {
                                UserLookup.updateTimestamp(itemBinder, task.getStartTime(), null);
                            }
                        } else if(dueDate != 0 && (dueDate <= System.currentTimeMillis())){
                            if((enabledTime == 0) && (dueDate < timestamp)) {
                                UserLookup.updateTimestamp(itemBinder, dueDate, null);
                            }else if(enabledTime == 0){
                                UserLookup.updateTimestamp(itemBinder, task.getUpdatedTime(), null);
                            }
                        }
                    }else{
                        // Without cleanup, only an unset enabled time is filled, using the task's
                        // update time.
                        if(enabledTime == 0){
                            UserLookup.updateTimestamp(itemBinder, task.getUpdatedTime(), null);
                        }
                    }
                    list.add(itemBinder);
                }
            }
        }

        Collections.sort(list, sortComparator);

        int count = 0;
        for (UserBinder item : list) {
            if(item.getEnabledTime() > MyProfileInteractorImpl.getInstance().getConfig().getAppproxyServerTime()){
                count++;
            }
        }

        pendingCount.set(count);

        // setValue must run on the main thread, which the main-looper handler provides for the
        // periodic refresh.
        upcomingItems.setValue(list);
    }

    public ReminderViewModel(@NonNull Application application) {
        super(application);
        itemsLiveData = new MutableLiveData<>();
        detail = new MutableLiveData<>();
        upcomingItems = new MutableLiveData<>();
        pendingCount = new ObservableInt();

        // Registered as both a group listener and a board listener; onCleared removes both.
        SessionManager.getInstance().getGroupManager().addListener(this);
        SessionManager.getInstance().getMessageManager().addBoardListener(this);
        loadItems();
        refreshHandler.sendEmptyMessageDelayed(0, 60000);
    }

    @Override
    public void onItemsAdded(Collection<UserBinder> items) {
        // Each change cancels the pending tick, refreshes at once and schedules the next tick a
        // full minute later, so frequent changes keep putting off the cleanup refresh.
        refreshHandler.removeCallbacksAndMessages(null);
        itemsLiveData.getValue().addAll(items);
        refresh(false);
        refreshHandler.sendEmptyMessageDelayed(0, 60000);
    }

    @Override
    public void onItemsUpdated(Collection<UserBinder> items) {
        refreshHandler.removeCallbacksAndMessages(null);
        // Replaces earlier copies of the updated items with the new ones.
        itemsLiveData.getValue().removeAll(items);
        itemsLiveData.getValue().addAll(items);
        refresh(false);
        refreshHandler.sendEmptyMessageDelayed(0, 60000);
    }

    @Override
    public void onItemsRemoved(Collection<UserBinder> items) {
        refreshHandler.removeCallbacksAndMessages(null);
        itemsLiveData.getValue().removeAll(items);
        refresh(false);
        refreshHandler.sendEmptyMessageDelayed(0, 60000);
    }

    @Override
    public void onChanged() {
        refreshHandler.removeCallbacksAndMessages(null);
        refresh(false);
        refreshHandler.sendEmptyMessageDelayed(0, 60000);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        SessionManager.getInstance().getGroupManager().removeListener(this);
        SessionManager.getInstance().getMessageManager().removeBoardListener(this);
        refreshHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Of the listener's callbacks, only onOnlineChanged acts: it fetches the page for this
     * transaction and posts the resulting Task to detail, which the fragment turns into a details
     * screen. Errors and all other events are ignored, and fetchDetails starts the request with
     * the transaction's display id.
     */
    public void loadTransaction(BinderTransaction transaction) {
        ApiClient interactor = new BinderActionsFactory();
        ApiClient.EventListener2 listener = new ApiClient.EventListener2() {
            @Override
            public void onStatus(int statuscode) {

            }

            @Override
            public void onWarning(int code, String errorMessage) {

            }

            @Override
            public void onErrorCode(int code, String errorMessage) {

            }

            @Override
            public void onFailure(int statusCode, String errorMessage) {

            }

            @Override
            public void onOnlineChanged(boolean online) {
                interactor.fetchPage(transaction, new ResultListener<Task>() {
                    @Override
                    public void onSuccess(Task task) {
                        detail.setValue(task);
                    }

                    @Override
                    public void onError2(int i, String error) {

                    }
                });
            }

            @Override
            public void onConnected() {

            }

            @Override
            public void onDisconnected() {

            }

            @Override
            public void onLogin() {

            }

            @Override
            public void onLogout() {

            }

            @Override
            public void onReset() {

            }

            @Override
            public void onItemsLoaded(List<GroupMembership> list) {

            }

            @Override
            public void onItemsUpdated(List<GroupMembership> list) {

            }

            @Override
            public void onItemsRemoved(List<GroupMembership> list) {

            }

            @Override
            public void onItemChanged(ApiClient.ItemRecord itemRecord) {

            }

            @Override
            public void onProgress(GroupMembership task, long progress) {

            }

            @Override
            public void onSyncStarted() {

            }

            @Override
            public void onSyncFinished() {

            }
        };
        interactor.setEventListener(listener);
        interactor.fetchDetails(transaction.getDisplayId(), null);

    }

    private boolean isSignaturePending(SignDocument doc) {
        return doc.getPendingSignee().getActor().isHost();
    }

    public MutableLiveData<Task> getDetail() {
        return detail;
    }

    public MutableLiveData<List<UserBinder>> getUpcomingItems(){
        return upcomingItems;
    }

    public ObservableInt getPendingCount() {
        return pendingCount;
    }
}
