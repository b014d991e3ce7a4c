/*
 * Declares the operations on one transaction: editing its base fields and due date; submitting,
 * reopening, transferring or resetting its steps; and reading, creating or deleting its
 * references. attach binds the transaction to a FeedListener, which receives step changes and
 * reference entry changes as batches.
 */
package app.meet3;

import java.util.List;

import org.json.JSONArray;

import app.model.BinderItem;
import app.model.ReferenceEntry;
import app.model.BinderTransaction;

public interface FeedInteractor {
    void updateBaseObj(String title, String description, long dueData, int state, String customData, FeedMatcher matcher, boolean forceGeneratingFeed, ResultListener<Boolean> callback);


    void submitStepCustomData(BinderTransaction.Step step, BinderTransaction.StepAction action, String customData, ResultListener<Void> callback);

    void transferActions(BinderTransaction.Step fromStep, String toUserId, ResultListener<Void> callback);

    void reopenStep(BinderTransaction.Step step, ResultListener<Void> callback);

    void submitStep(BinderTransaction.Step step, BinderTransaction.StepAction action, int stepStatus, String manualCompleteAction, String customData, ResultListener<Void> callback);

    void submitStep(BinderTransaction.Step step, ResultListener<Void> callback);

    void submitTransaction(ResultListener<Void> callback);

    void reopenTransaction(ResultListener<Void> callback);

    void setReminderTime(long dateTime, ResultListener<Void> callback);

    void subscribeSteps();

    void attach(BinderTransaction transaction, FeedListener listener);

    void unsubscribeAll();

    /**
     * By default release only calls unsubscribeAll; an implementation that needs more cleanup must
     * override it.
     */
    default void release() {
        unsubscribeAll();
    }

    void fetchReferences(ResultListener<List<ReferenceEntry>> callback);

    void createReferences(BinderItem fileObj, boolean replyFile, ResultListener<Void> callback);

    void subscribeReferences2(boolean includeAll, ResultListener<List<ReferenceEntry>> callback);

    void deleteReferences(List<ReferenceEntry> refs, ResultListener<Void> callback);

    void resetTransaction(ResultListener<Void> callback);

    void updateTransactionViewTime(String stepId, ResultListener<Void> callback);

    void updateDueDate(long newDueDate, ResultListener<Boolean> callback);

    void updateTransactionBase(String title, String description, long dueData, String customData, FeedMatcher matcher, boolean forceGeneratingFeed, ResultListener<Boolean> callback);

    /**
     * Callers of updateBaseObj and updateTransactionBase supply this. It decides from the
     * transaction and two JSON arrays whether a change matches.
     */
    interface FeedMatcher {
        boolean matches(BinderTransaction binderTransaction, JSONArray firstArray, JSONArray secondArray);
    }

    /**
     * Receives step changes and reference entry changes in separate added, updated and deleted
     * calls, each carrying a list.
     */
    interface FeedListener {
        void onStepsAdded(List<BinderTransaction.Step> list);

        void onStepsUpdated(List<BinderTransaction.Step> list);

        void onStepsDeleted(List<BinderTransaction.Step> list);

        void onFeedsAdded(List<ReferenceEntry> list);

        void onFeedsUpdated(List<ReferenceEntry> list);

        void onFeedsDeleted(List<ReferenceEntry> list);
    }
}
