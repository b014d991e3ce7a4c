/*
 * Contract for loading UserBinder items, either all of them or those within a min to max range,
 * with a listener told of added, updated and removed items.
 */
package app.meet3;

import java.util.Collection;
import java.util.List;

import app.model.UserBinder;

public interface ItemProvider {

    void setListener(ItemListener listener);

    void retrieveAll(ResultCallback<Collection<UserBinder>> listener);

    void retrieveRange(long min, long max, ResultCallback<Collection<UserBinder>> listener);

    interface ItemListener {
        void onAdded(List<UserBinder> items);

        void onUpdated(List<UserBinder> items);

        void onRemoved(List<UserBinder> items);
    }
}
