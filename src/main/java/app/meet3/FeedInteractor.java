package app.meet3;

import java.util.List;

import org.json.JSONArray;

import app.model.Binder3;
import app.model.Binder4;
import app.model.BinderTransaction;

/**
 * Feed and transaction-step operations on one BinderTransaction. It is bound by init and released
 * by cleanup.
 */
public interface FeedInteractor {
    /**
     * Like postMessage but with a message type. The matcher and force decide whether an existing
     * matching feed is reused.
     */
    void postTypedMessage(String title, String name, long time, int type, String content, FeedMatcher matcher, boolean force, ResultCallback<Boolean> callback);


    void updateStepAction(BinderTransaction.Step step, BinderTransaction.StepAction act, String oldName, ResultCallback<Void> callback);

    void commentOnStep(BinderTransaction.Step step, String mentionText, ResultCallback<Void> callback);

    void submitStep(BinderTransaction.Step step, ResultCallback<Void> callback);

    void renameStepAction(BinderTransaction.Step step, BinderTransaction.StepAction act, int pos, String newName, String oldName, ResultCallback<Void> callback);

    void cancelTransaction(ResultCallback<Void> callback);

    void removeFeedsBefore(long time, ResultCallback<Void> callback);

    void unsubscribe();

    void init(BinderTransaction binderTransaction, FeedListener listener);

    void cleanup();

    void retrieveFeeds(ResultCallback<List<Binder4>> callback);

    void setCheckpoint(Binder3 feedCheckpoint, boolean showHighlight, ResultCallback<Void> callback);

    void subscribeFeeds(boolean subscribe, ResultCallback<List<Binder4>> callback);

    void deleteFeeds(List<Binder4> list, ResultCallback<Void> callback);

    void markAllFeedsRead(ResultCallback<Void> callback);

    void deleteFeed(String feedId, ResultCallback<Void> callback);

    void hasNewFeeds(long time, ResultCallback<Boolean> callback);

    void postMessage(String title, String name, long time, String content, FeedMatcher matcher, boolean force, ResultCallback<Boolean> callback);

    /**
     * Compares a transaction with two JSON arrays to decide whether a feed already matches.
     */
    interface FeedMatcher {
        boolean matches(BinderTransaction binderTransaction, JSONArray firstArray, JSONArray secondArray);
    }

    /**
     * Change events for steps and feeds, grouped into added, updated and deleted lists.
     */
    interface FeedListener {
        void onStepsAdded(List<BinderTransaction.Step> list);

        void onStepsUpdated(List<BinderTransaction.Step> list);

        void onStepsDeleted(List<BinderTransaction.Step> list);

        void onFeedsAdded(List<Binder4> list);

        void onFeedsUpdated(List<Binder4> list);

        void onFeedsDeleted(List<Binder4> list);
    }
}
