/*
 * Turns a list of contact items into a BinderQuery of user ids, unique ids and group ids,
 * returning null for a null list. Each id list is created only when the first id of its kind is
 * found, so a kind with no ids stays null.
 */
package app.util5;

import android.text.TextUtils;

import app.chat.item.ContactInfo;
import query.BinderQuery;

import app.model.Group;
import app.model.UserProfile;

import java.util.ArrayList;
import java.util.List;

public class FeedUtils {
    public static BinderQuery buildFeeds(List<ContactInfo> users) {
        BinderQuery feeds = null;
        if (users != null) {
            feeds = new BinderQuery();
            // Values that are neither profiles nor groups, and entries with empty ids, are
            // ignored; duplicate ids are kept.
            for (ContactInfo ci : users) {
                Object obj = ci.getValue();
                if (obj instanceof UserProfile) {
                    UserProfile p = (UserProfile) obj;
                    // Host profiles are skipped. Other profiles contribute their user id if set,
                    // else their unique id, never both.
                    if (!p.isHost()) {
                        if (!TextUtils.isEmpty(p.getUserId())) {
                            if (feeds.getUserIds() == null) {
                                feeds.setUserIds(new ArrayList<>());
                            }
                            feeds.getUserIds().add(p.getUserId());
                        } else if (!TextUtils.isEmpty(p.getUniqueId())) {
                            if (feeds.getUniqueIds() == null) {
                                feeds.setUniqueIds(new ArrayList<>());
                            }
                            feeds.getUniqueIds().add(p.getUniqueId());
                        }
                    }
                } else if (obj instanceof Group) {
                    Group group = (Group) obj;
                    if (!TextUtils.isEmpty(group.getGroupId())) {
                        if (feeds.getGroupIds() == null) {
                            feeds.setGroupIds(new ArrayList<>());
                        }
                        feeds.getGroupIds().add(group.getGroupId());
                    }
                }
            }
        }
        return feeds;
    }
}
