/*
 * Keeps the current user's action-item boards as UserBinder entries in the inherited list cache,
 * built from each JSON item's "id" alone. parseItems turns a full listing into new entries.
 * applyUpdates folds ADD, UPDATE and DELETE records into the shared items collection and reports
 * each touched entry as added, updated or deleted, matching existing entries through UserBinder
 * equality.
 */
package app.sync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import api.json.JsonData;
import app.model.UserBinder;
import app.sdk.BinderSdkApi;

public class ActionItemSync extends ListCache<UserBinder> {

    @Override
    protected Collection<UserBinder> parseItems(Collection<JsonData> itemList) {
        Collection<UserBinder> list = new ArrayList<>();
        for (JsonData data : itemList) {
            String boardId = data.getString("id");

            UserBinder oldItem = new UserBinder(userId, boardId);
            list.add(oldItem);
        }
        return list;
    }

    @Override
    protected void applyUpdates(Collection<JsonData> itemList,
                                Collection<UserBinder> added,
                                Collection<UserBinder> updated,
                                Collection<UserBinder> deleted) {
        for (JsonData data : itemList) {
            String boardId = data.getString("id");

            UserBinder oldItem = new UserBinder(userId, boardId);

            String op = data.getString("operation");
            if ("ADD".equals(op) || "UPDATE".equals(op)) {
                // An ADD or UPDATE for an id already held is only reported: the newly built object
                // goes to updated, and the cached one stays in items.
                if (items.contains(oldItem)) {
                    updated.add(oldItem);
                } else {
                    items.add(oldItem);
                    added.add(oldItem);
                }
            } else if ("DELETE".equals(op)) {
                // The scan does not stop at the first match, so every cached entry equal to the
                // deleted id is removed and reported.
                Iterator<UserBinder> it = items.iterator();
                while (it.hasNext()) {
                    UserBinder item = it.next();
                    if (oldItem.equals(item)) {
                        deleted.add(item);
                        it.remove();
                    }
                }
            }
        }
    }

    ActionItemSync(BinderSdkApi client) {
        super(client, client.getUserId(), "action_items");
    }
}
