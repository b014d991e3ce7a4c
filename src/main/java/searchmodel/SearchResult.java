package searchmodel;

import android.os.Parcel;
import android.os.Parcelable;

import app.chat.model.ChatItem;

/**
 * A global search hit inside a chat: the chat it is in and the feed sequence the chat opens at
 * (empty or "0" opens the chat without jumping to a feed).
 */
public class SearchResult implements ChatItem {

    public static final Parcelable.Creator<SearchResult> CREATOR =
            new Parcelable.Creator<SearchResult>() {
                @Override
                public SearchResult createFromParcel(Parcel source) {
                    ChatItem entry = source.readParcelable(ChatItem.class.getClassLoader());
                    String feedId = source.readString();
                    return new SearchResult(entry, feedId);
                }

                @Override
                public SearchResult[] newArray(int size) {
                    return new SearchResult[size];
                }
            };

    private final ChatItem entry;
    private final String feedId;

    public SearchResult(ChatItem entry, String feedId) {
        this.entry = entry;
        this.feedId = feedId;
    }

    public ChatItem getEntry() {
        return entry;
    }

    public String getFeedId() {
        return feedId;
    }

    @Override
    public String getId() {
        return entry.getId();
    }

    @Override
    public String getTopic() {
        return entry.getTopic();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(entry, flags);
        dest.writeString(feedId);
    }
}
