/*
 * Converts board feeds whose comment carries a general card into flat lists of ListItem and
 * delivers them through a ResultListener. Both loaders ask the session's feed loader for feeds,
 * pass each one through toFeedData and concatenate the results, forwarding errors unchanged.
 * toFeedData parses the comment's rich text as JSON and reads the card's data string as a JSON
 * array. It stamps every item with the feed's board, id, time, actor and board name. The shared
 * comparator orders items newest first.
 */
package app.util5;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import app.actions.ListItem;
import app.meet3.ResultListener;
import app.sync.BoardFeedLoader;
import app.sync.SessionManager;
import app.util4.ActorNameUtils;

import app.model.Feed;
import app.model.MessageEntity;
import app.model.UserBinder;
import app.model.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneralFeedsUtil {

    /**
     * Items are compared only when both have a non-empty path. If either path is empty they count
     * as equal, so a stable sort keeps their original order.
     */
    private static final Comparator<ListItem> comparator = new Comparator<ListItem>() {
        @Override
        public int compare(ListItem o1, ListItem o2) {
            if (!TextUtils.isEmpty(o1.getPath()) && !TextUtils.isEmpty(o2.getPath())) {
                if (o1.getTimestamp() > o2.getTimestamp()) {
                    return -1;
                } else if (o1.getTimestamp() < o2.getTimestamp()) {
                    return 1;
                }
            }
            return 0;
        }
    };

    public static void loadFeeds(UserBinder binder, ResultListener<List<ListItem>> listener) {
        BoardFeedLoader loader = SessionManager.getInstance().getInviteManager();
        // With no feed loader the listener is never called, with neither success nor error.
        if (loader != null) {
            loader.fetchFeedsForBoard(binder, new ResultListener<List<Feed>>() {
                @Override
                public void onSuccess(List<Feed> feeds) {
                    List<ListItem> result = new ArrayList<>(3);
                    // A null feed list yields an empty result, and feeds that toFeedData rejects
                    // are skipped; the capacity of 3 is only an initial size.
                    if (feeds != null) {
                        for (Feed feed : feeds) {
                            List<ListItem> feedData = toFeedData(feed);
                            if (feedData != null && !feedData.isEmpty()) {
                                result.addAll(feedData);
                            }
                        }
                    }
                    if (listener != null) {
                        listener.onSuccess(result);
                    }
                }

                @Override
                public void onError2(int errCode, String errMessage) {
                    if (listener != null) {
                        listener.onError2(errCode, errMessage);
                    }
                }
            });
        }
    }

    public static void loadAllFeeds(ResultListener<List<ListItem>> listener) {
        BoardFeedLoader loader = SessionManager.getInstance().getInviteManager();
        // Same flattening as loadFeeds, but over all feeds instead of one board's.
        if (loader != null) {
            loader.fetchAllFeeds(new ResultListener<List<Feed>>() {
                @Override
                public void onSuccess(List<Feed> feeds) {
                    List<ListItem> result = new ArrayList<>(3);
                    if (feeds != null) {
                        for (Feed feed : feeds) {
                            List<ListItem> feedData = toFeedData(feed);
                            if (feedData != null && !feedData.isEmpty()) {
                                result.addAll(feedData);
                            }
                        }
                    }
                    if (listener != null) {
                        listener.onSuccess(result);
                    }
                }

                @Override
                public void onError2(int errCode, String errMessage) {
                    if (listener != null) {
                        listener.onError2(errCode, errMessage);
                    }
                }
            });
        }
    }


    public static List<ListItem> toFeedData(final Feed feed) {
        // Returns null, not an empty list, in these cases: a missing feed, comment or rich text; a
        // card that is absent or not of type general; any parse failure. Callers must check for
        // null.
        if (feed == null) {
            Log.w("GeneralFeedsUtil", "toFeedData: invalid feed!");
            return null;
        }
        MessageEntity msg = feed.getBoardComment();
        if (msg == null) {
            Log.w("GeneralFeedsUtil", "toFeedData: invalid comment!");
            return null;
        }
        String richText = msg.getRichText();
        Log.d("GeneralFeedsUtil", "toFeedData: richText={}", richText);
        if (TextUtils.isEmpty(richText)) {
            Log.w("GeneralFeedsUtil", "toFeedData: invalid rich text");
            return null;
        }
        final UserProfile actor = feed.getActor();
        try {
            JSONObject json = new JSONObject(richText);
            JSONObject card = json.optJSONObject("card");
            Log.d("GeneralFeedsUtil", "toFeedData: card={}", card);
            // The card's data is itself a JSON string and is parsed a second time, so a data
            // string holding a two-element array yields two items.
            if (card != null && "general".equals(card.optString("type"))) {
                JsonParser parser = new JsonParser();
                try {
                    // A missing data field gives an empty string, which parses to JSON null, and
                    // getAsJsonArray() then throws IllegalStateException. Any data that is not an
                    // array throws the same way.
                    JsonArray array = parser.parse(card.optString("data")).getAsJsonArray();
                    Gson gsonSst = new Gson();
                    List<ListItem> result = new ArrayList<>();
                    for (JsonElement element : array) {
                        final ListItem listItem = gsonSst.fromJson(element, ListItem.class);
                        listItem.setBoardId(feed.getBoardId());
                        listItem.setPath(feed.getId());
                        listItem.setTimestamp(feed.getCreatedTime());
                        // Member actors get no source id; for other or unknown actors the source
                        // is the actor name from ActorNameUtils.
                        if (actor != null && actor.isMember()) {
                            listItem.setSourceId(null);
                        } else {
                            listItem.setSourceId(ActorNameUtils.getFeedActorName(feed));
                        }
                        listItem.setTargetId(feed.getBoardName());

                        result.add(listItem);
                    }
                    return result;
                } catch (JsonSyntaxException jsonSyntaxException) {
                    jsonSyntaxException.printStackTrace();
                    return null;
                } catch (JsonParseException jsonParseException) {
                    jsonParseException.printStackTrace();
                    return null;
                } catch (IllegalStateException illegalStateException) {
                    illegalStateException.printStackTrace();
                    return null;
                }
            } else {
                return null;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Comparator<ListItem> getComparator() {
        return comparator;
    }
}
