/*
 * Keeps the current user's set of UserBinder entries in step with JSON records. A full load turns
 * each record's "id" into a binder for userId. Incremental updates change the inherited items
 * collection in place and sort each change into the caller's added, updated or deleted
 * collections.
 */
package app.sync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import api.json.JsonData;
import app.model.UserBinder;
import app.sdk.BinderSdkApi;

public class BoardSync extends ListCache<UserBinder> {
    public BoardSync(BinderSdkApi sdk) {
        super(sdk, sdk.getUserId(), "sr_boards");
    }

    @Override
    protected Collection<UserBinder> parseItems(Collection<JsonData> json) {
        Collection<UserBinder> result = new ArrayList<>();
        for (JsonData data : json) {
            String id = data.getString("id");
            result.add(new UserBinder(userId, id));
        }
        return result;
    }

    @Override
    protected void applyUpdates(Collection<JsonData> updates,
                                final Collection<UserBinder> added,
                                final Collection<UserBinder> updated,
                                final Collection<UserBinder> deleted) {
        for (JsonData data : updates) {
            String id = data.getString("id");
            UserBinder binder = new UserBinder(userId, id);
            String op = data.getString("operation");
            if ("ADD".equals(op) || "UPDATE".equals(op)) {
                // Membership uses UserBinder equality. An ADD or UPDATE for a binder already held
                // is reported as updated and not stored twice, so items gains no duplicates.
                if (items.contains(binder)) {
                    updated.add(binder);
                } else {
                    items.add(binder);
                    added.add(binder);
                }
            } else if ("DELETE".equals(op)) {
                // Removing through the iterator avoids a ConcurrentModificationException. Every
                // equal entry is removed, and the held object is reported rather than the new one.
                // A DELETE for an unknown id reports nothing, and any other operation value is
                // ignored.
                Iterator<UserBinder> iterator = items.iterator();
                while (iterator.hasNext()) {
                    UserBinder obj = iterator.next();
                    if (binder.equals(obj)) {
                        iterator.remove();
                        deleted.add(obj);
                    }
                }
            }
        }
    }
}
