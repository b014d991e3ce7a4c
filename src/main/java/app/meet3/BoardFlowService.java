/*
 * Declares a flow service that is enabled or disabled, initialized and released, and loads
 * activity feeds, all through result callbacks. It also subscribes to one task with two listeners:
 * one hears flows added, updated or deleted, the other receives batches of feeds.
 */
package app.meet3;

import java.util.List;

import app.model.Feed;
import app.model.Task;

public interface BoardFlowService {

    void setEnabled(boolean enabled, ResultListener<Void> callback);

    void release();

    void subscribe(Task task, FlowEventListener listener, ActivityListener activityListener);

    void initialize(ResultListener<Void> callback);

    void loadActivities(ResultListener<List<Feed>> callback);

    public interface FlowEventListener {
        void onFlowAdded();

        void onFlowUpdated();

        void onFlowDeleted();
    }

    public interface ActivityListener {
        void onActivitiesAdded(List<Feed> entities);

        void onActivitiesUpdated(List<Feed> entities);

        void onActivitiesDeleted(List<Feed> entities);
    }
}
