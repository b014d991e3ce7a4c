/*
 * Declares an API over mention feeds. A listener attached to an entity receives added, updated and
 * removed batches. Mentions are loaded for a from–to range into a map keyed by Long, or as a flat
 * feed that can be refreshed, and are removed by id or cleared by sequence.
 */
package app.meet3;

import java.util.HashMap;
import java.util.List;

import app.model.BinderEntity;
import app.model.Feed;

public interface MentionFeedApi {

    <T extends BinderEntity> void attach(T entity, MentionListener l);

    void loadMentions(ResultCallback<HashMap<Long, List<Feed>>> callback, long from, long to);

    void loadMentionFeed(ResultCallback<List<Feed>> callback, boolean refresh);

    void removeMention(String id, ResultCallback<Void> callback);

    void clearMention(long sequence, ResultCallback<Void> callback);

    void release();

    public interface MentionListener {
        void onMentionsAdded(List<Feed> entities);

        void onMentionsUpdated(List<Feed> entities);

        void onMentionsRemoved(List<Feed> entities);
    }
}
