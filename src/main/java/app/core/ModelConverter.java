/*
 * Wraps parts of a UserBinder in app-level types, with null returned whenever the source part is
 * absent. Its Category becomes an app.chat3.Category, and the actor of its board's feed becomes a
 * UserItem.
 */
package app.core;

import app.chat.model.CategoryInfo;
import app.model.Category;
import app.model.Feed;
import app.model.GroupMembership;
import app.model.UserBinder;
import app.user.CallObject;

public class ModelConverter {

    public static CategoryInfo toItemModel(UserBinder user) {
        Category category = user.getCategory();
        if (category != null) {
            return new app.chat3.Category(category);
        }
        return null;
    }

    public static CallObject toUserModel(UserBinder user) {
        // getBoard() is used without a null check; only a missing feed or actor yields null.
        Feed feed = user.getBoard().getFeed();
        if (feed != null) {
            GroupMembership actor = feed.getActor();
            if (actor != null) {
                CallObject result = new UserItem(actor);
                return result;
            }
            return null;
        }
        return null;
    }

}
