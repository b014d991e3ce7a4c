/*
 * Gathers ActionLink lists from two sources and filters them by platform and display flags. The
 * feed loaders fetch feeds asynchronously and turn each feed whose board comment holds a quicklink
 * card into links stamped with the feed's owner, id and time. They drop links not meant for
 * Android before handing the list to the callback. loadQuickLinks instead reads a JSON array from
 * the current profile and also filters it by a display-flag mask. The shared comparator orders
 * links for display.
 */
package app.util5;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.actions.ActionLink;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultCallback;
import app.meet3.ResultListener;
import app.model.UserBinder;
import app.model.Feed;
import app.model.MessageEntity;
import app.sync.SessionManager;
import app.sync.SubscriptionBoardSync;

public class QuickLinksUtil {
    private static final String TAG = "QuickLinksUtil";

    /**
     * Sorts by ascending order number. On a tie, when both links have an owner name, the newer
     * timestamp comes first; otherwise they compare equal. E.g. orders 2 and 1 put the order-1
     * link first, and two order-1 links with owner names and timestamps 500 and 900 put 900 first.
     */
    private static final Comparator<ActionLink> comparator = new Comparator<ActionLink>() {
        @Override
        public int compare(ActionLink o1, ActionLink o2) {
            if (o1.getOrderNumber() > o2.getOrderNumber()) {
                return 1;
            }
            if (o1.getOrderNumber() < o2.getOrderNumber()) {
                return -1;
            }

            if (!TextUtils.isEmpty(o1.getOwnerName()) &&
                    !TextUtils.isEmpty(o2.getOwnerName())) {
                if (o1.getTimestamp() > o2.getTimestamp()) {
                    return -1;
                }
                if (o1.getTimestamp() < o2.getTimestamp()) {
                    return 1;
                }
            }
            return 0;
        }
    };

    /**
     * With no calendar manager in the session, the method returns without ever calling the
     * callback. A null feed list yields an empty result rather than an error.
     */
    public static void loadBinderQuickLinks(UserBinder binder, @Nullable ResultCallback<List<ActionLink>> callback) {
        SubscriptionBoardSync manager = SessionManager.getInstance().getCalendarManager();
        if (manager != null) {
            manager.fetchFeeds2(binder, new ResultListener<List<Feed>>() {
                @Override
                public void onSuccess(List<Feed> feeds) {
                    List<ActionLink> result = new ArrayList<>(3);
                    if (feeds != null) {
                        for (Feed feed : feeds) {
                            List<ActionLink> links = toQuickLinks(feed);
                            if (links != null && !links.isEmpty()) {
                                result.addAll(links);
                            }
                        }
                    }
                    removeUnsupported(result);
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    if (callback != null) {
                        callback.onError2(errorCode, errorMessage);
                    }
                }
            });
        }
    }

    /**
     * Same conversion and platform filter as loadBinderQuickLinks, applied to every subscription
     * feed, and likewise silent when no manager exists.
     */
    public static void loadSubscriptionQuickLinks(@Nullable ResultCallback<List<ActionLink>> callback) {
        SubscriptionBoardSync sync = SessionManager.getInstance().getCalendarManager();
        if (sync != null) {
            sync.fetchAllFeeds(new ResultListener<List<Feed>>() {
                @Override
                public void onSuccess(List<Feed> feeds) {
                    Log.d(TAG, "fetchSubscriptionFeeds() omCompleted, response size={}", feeds.size());
                    List<ActionLink> result = new ArrayList<>(3);
                    for (Feed feed : feeds) {
                        List<ActionLink> links = toQuickLinks(feed);
                        if (links != null && !links.isEmpty()) {
                            result.addAll(links);
                        }
                    }
                    removeUnsupported(result);
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    if (callback != null) {
                        callback.onError2(errorCode, errorMessage);
                    }
                }
            });
        }
    }

    /**
     * Keeps a link only when its display options share at least one bit with flags; null entries
     * are kept. E.g. flags 2 removes a link with options 1 (1 & 2 = 0) and keeps one with options
     * 3, while flags 0 removes every non-null link. Removal goes through the iterator, so the list
     * must be modifiable.
     */
    private static void removeByFlags(List<ActionLink> quickLinks, int flags) {
        if (quickLinks == null) {
            return;
        }

        for (Iterator<ActionLink> iterator = quickLinks.iterator(); iterator.hasNext();) {
            ActionLink link = iterator.next();
            if (link != null) {
                if (((link.getDisplayOptions() & flags) == 0)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * A null link counts as supported, so it stays in the list.
     */
    public static void removeUnsupported(List<ActionLink> quickLinks) {
        if (quickLinks == null) {
            return;
        }

        for (Iterator<ActionLink> iterator = quickLinks.iterator(); iterator.hasNext(); ) {
            ActionLink link = iterator.next();
            if (!isSupportedOnAndroid(link)) {
                iterator.remove();
            }
        }
    }

    /**
     * Which profile key is read depends on whether the config enables voice messages. The value
     * must be a JSON array string of ActionLink objects, filtered by platform first and then by
     * flags. A missing profile, empty value or syntax error yields the immutable
     * Collections.emptyList(), while a successful parse returns a new modifiable list.
     */
    public static List<ActionLink> loadQuickLinks(int flags) {
        JSONObject profile = MyProfileInteractorImpl.getInstance().toJson();

        String localKey = "Quick_Links_Internal";
        if (MyProfileInteractorImpl.getInstance().getConfig().isVoiceMessageEnabled()) {
            localKey = "Quick_Links_Client";
        }

        if (profile != null) {
            String links = profile.optString(localKey, "");
            if (!TextUtils.isEmpty(links)) {
                JsonParser parser = new JsonParser();

                try {
                    JsonArray array = parser.parse(links).getAsJsonArray();
                    Gson gson = new Gson();
                    List<ActionLink> quickLinks = new ArrayList<>();
                    for (JsonElement element : array) {
                        ActionLink link = gson.fromJson(element, ActionLink.class);
                        quickLinks.add(link);
                    }
                    removeUnsupported(quickLinks);
                    removeByFlags(quickLinks, flags);
                    return quickLinks;
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                } catch (JsonIOException e) {
                    e.printStackTrace();
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * Links with no platform list, or an empty one, count as available everywhere. Otherwise the
     * list must contain the exact, case-sensitive string android.
     */
    public static boolean isSupportedOnAndroid(ActionLink link) {
        if (link != null) {
            List<String> platforms = link.getPlatform();
            if (platforms != null && !platforms.isEmpty()) {
                return platforms.contains("android");
            }
        }
        return true;
    }

    /**
     * Expects rich text like {"card":{"type":"quicklink","data":"[...]"}}, where data is a string
     * holding a JSON array. Returns null for a null feed, missing comment, empty rich text,
     * invalid JSON, another card type or unparseable data, so callers check for both null and
     * empty.
     */
    public static List<ActionLink> toQuickLinks(Feed feed) {
        if (feed == null) {
            Log.w(TAG, "toQuickLink: invalid feed!");
            return null;
        }

        MessageEntity comment = feed.getBoardComment();
        if (comment == null) {
            Log.w(TAG, "toQuickLink: invalid comment!");
            return null;
        }

        String richText = comment.getRichText();
        Log.d(TAG, "toQuickLink: richText={}", richText);
        if (TextUtils.isEmpty(richText)) {
            Log.w(TAG, "toQuickLink: invalid rich text");
            return null;
        }

        try {
            JSONObject json = new JSONObject(richText);
            JSONObject card = json.optJSONObject("card");
            Log.d(TAG, "toQuickLink: card={}", card);
            if (card != null) {
                String type = card.optString("type");
                if ("quicklink".equals(type)) {
                    JsonParser parser = new JsonParser();
                    try {
                        JsonArray array = parser.parse(card.optString("data")).getAsJsonArray();

                        Gson gson = new Gson();
                        List<ActionLink> quickLinks = new ArrayList<>();
                        for (JsonElement element : array) {
                            ActionLink link = gson.fromJson(element, ActionLink.class);
                            // The owner name is set to the feed id, so a non-empty id makes the
                            // comparator's timestamp tie-break apply. Display options 1 let the
                            // link pass any flag mask that includes bit 1.
                            link.setOwnerId(feed.getOwnerId());
                            link.setOwnerName(feed.getId());
                            link.setTimestamp(feed.getCreatedTime());
                            link.setDisplayOptions(1);
                            quickLinks.add(link);
                        }
                        return quickLinks;
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    } catch (JsonIOException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the single shared comparator instance, which holds no state.
     */
    public static Comparator<ActionLink> getComparator() {
        return comparator;
    }
}
