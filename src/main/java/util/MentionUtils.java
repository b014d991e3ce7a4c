package util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.mention2.MentionAdapter;
import app.model.Bot;
import app.model.UserBinder;
import app.model.UserProfile;
import app.util4.ActorNameUtils;

/** Fills an @-mention list (members and bots) and reads the mentioned users back out of a text. */
public class MentionUtils {

    public static void setMembers(MentionAdapter adapter, List<? extends UserProfile> members) {
        replace(adapter, UserProfile.class, members);
    }

    public static void setBots(MentionAdapter adapter, List<Bot> bots) {
        replace(adapter, Bot.class, bots);
    }

    // Items of the other kind stay; those of this kind give way to the new ones.
    private static void replace(MentionAdapter adapter, Class<?> kind, List<?> newItems) {
        List<Object> items = new ArrayList<>(adapter.getItems());
        items.removeIf(kind::isInstance);
        items.addAll(newItems);
        adapter.setItems(items);
    }

    public static void addMembers(MentionAdapter adapter, List<? extends UserProfile> members) {
        adapter.addItems(members);
    }

    public static void removeMembers(MentionAdapter adapter, List<?> members) {
        List<Object> items = new ArrayList<>(adapter.getItems());
        items.removeAll(members);
        adapter.setItems(items);
    }

    /** Drops the typed filter so the whole list shows again. */
    public static void clearAdapter(MentionAdapter adapter) {
        adapter.getFilter().filter(null);
    }

    /** The user ids of the listed users whose "@name" is in the text. */
    public static List<String> extractMentions(String text, List<?> items, UserBinder board) {
        List<String> ids = new ArrayList<>();
        for (Object item : items) {
            if (text != null && item instanceof UserProfile) {
                UserProfile user = (UserProfile) item;
                String name = ActorNameUtils.getFallbackNameForOwner(user, board);
                if (!TextUtils.isEmpty(name) && text.contains("@" + name) && !ids.contains(user.getUserId())) {
                    ids.add(user.getUserId());
                }
            }
        }
        return ids;
    }
}
