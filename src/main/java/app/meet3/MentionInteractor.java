/*
 * Turns mention replies from the server into Feed objects, one per binder, keyed by that binder's
 * last feed id as read from the client's local store. A subscription's full reply goes to a
 * callback as a list, and its deltas go to the listener as added, updated and removed batches. The
 * paged query returns one page together with the next start position. All paths share
 * mentionFeeds, keyed by binder id joined to feed id, and mentionCache, which maps a binder id to
 * a feed id, so the same pair yields the same Feed object across replies.
 */
package app.meet3;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.sdk.BinderSdkApi;
import app.model.BinderEntity;
import app.model.Feed;
import util.StringUtils;

public class MentionInteractor extends AbstractMentionFeed {
    private static final String TAG = "v6";

    @Override
    protected void handleSubscribeResponse(JsonResponse rsp, ResultCallback<List<Feed>> callback) {
        if (rsp == null) {
            Log.w(TAG, "no response");
            return;
        }

        JsonResponse.ResponseStatus status = rsp.getStatus();
        Log.d(TAG, "handleMentionsResponse()");
        if (status == JsonResponse.ResponseStatus.SUCCESS) {
            List<Feed> itemList = new ArrayList<>();

            JsonData data = rsp.getData();
            if (data != null) {
                List<JsonData> mentionList = data.getObjectList("mentionmes");
                if (mentionList != null && !mentionList.isEmpty()) {
                    for (JsonData jsonData : mentionList) {
                        String binderId = jsonData.getString("id");
                        // The feed id comes from the local store, not from the reply, so it
                        // reflects the last_feed value the client holds for that binder when the
                        // reply is handled.
                        String lastFeedId = client.getStringValue(binderId, "", "last_feed");
                        // The key is the plain concatenation of binder id and feed id, with no
                        // separator.
                        Feed entity = mentionFeeds.get(binderId + lastFeedId);
                        if (entity == null) {
                            entity = new Feed();
                            entity.setBinderId(binderId);
                            entity.setId(lastFeedId);
                            mentionFeeds.put(binderId + lastFeedId, entity);

                            // mentionCache is written only when a new Feed is created, recording
                            // the feed id used for that binder's newest cached entry.
                            mentionCache.put(binderId, lastFeedId);
                        }
                        itemList.add(entity);
                    }
                }
            }

            if (callback != null) {
                callback.onSuccess(itemList);
            }
        } else {
            if (callback != null) {
                callback.onError2(rsp.getErrorCode(), rsp.getErrorDescription());
            }
        }
    }

    @Override
    protected void handleSubscribeUpdate(JsonResponse rsp) {
        if (rsp == null) {
            Log.w(TAG, "no response");
            return;
        }

        if (rsp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonData data = rsp.getData();

            List<Feed> added = null;
            List<Feed> updated = null;
            List<Feed> deleted = null;

            if (data != null) {
                List<JsonData> mentionList = data.getObjectList("mentionmes");
                if (mentionList != null && !mentionList.isEmpty()) {
                    for (JsonData mention : mentionList) {
                        String binderId = mention.getString("id");
                        String lastFeedId = client.getStringValue(binderId, "", "last_feed");
                        String op = mention.getString("operation");

                        if ("ADD".equals(op)) {
                            Feed entity = mentionFeeds.get(binderId + lastFeedId);
                            if (entity == null) {
                                entity = new Feed();
                                entity.setBinderId(binderId);
                                entity.setId(lastFeedId);
                                mentionFeeds.put(binderId + lastFeedId, entity);
                                mentionCache.put(binderId, lastFeedId);
                            }

                            if (added == null) {
                                added = new ArrayList<>();
                            }
                            added.add(entity);
                        } else if ("UPDATE".equals(op)) {
                            Feed entity = mentionFeeds.get(binderId + lastFeedId);
                            if (entity == null) {
                                entity = new Feed();
                                entity.setBinderId(binderId);
                                entity.setId(lastFeedId);
                                mentionFeeds.put(binderId + lastFeedId, entity);
                                mentionCache.put(binderId, lastFeedId);
                            }

                            if (updated == null) {
                                updated = new ArrayList<>();
                            }
                            updated.add(entity);
                        } else if ("DELETE".equals(op)) {
                            // A DELETE is reported only when mentionCache held a non-empty feed id
                            // for the binder, so a binder that was never cached produces no event.
                            String feedId = mentionCache.remove(binderId);
                            if (!StringUtils.isEmpty(feedId)) {
                                Feed entity = mentionFeeds.remove(binderId + feedId);
                                if (entity == null) {
                                    entity = new Feed();
                                    entity.setBinderId(binderId);
                                    entity.setId(lastFeedId);
                                    mentionFeeds.put(binderId + lastFeedId, entity);
                                    mentionCache.put(binderId, lastFeedId);
                                }

                                if (deleted == null) {
                                    deleted = new ArrayList<>();
                                }

                                deleted.add(entity);
                            }
                        }
                    }
                }
            }

            if (listener != null) {
                if (added != null && !added.isEmpty()) {
                    listener.onMentionsAdded(added);
                }

                if (updated != null && !updated.isEmpty()) {
                    listener.onMentionsUpdated(updated);
                }

                if (deleted != null && !deleted.isEmpty()) {
                    listener.onMentionsRemoved(deleted);
                }
            }
        }
    }

    @Override
    public void loadMentions(final ResultCallback<HashMap<Long, List<Feed>>> callback, long start, long count) {
        if (entity == null) {
            Log.w(TAG, "retrievePagedMentionFeeds(), no entity!");
            return;
        }

        ApiRequest req = new ApiRequest("GET_MENTIONMES_BY_PAGINATION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(entity.getId());
        // A start of -1 leaves the start field out of the request; count is always sent.
        if (start != -1) {
            req.putData("start", start);
        }
        req.putData("count", count);

        Log.i(TAG, "retrievePagedMentionFeeds(), req={}", req);
        client.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse rsp, String eid) {
                Log.i(TAG, "retrievePagedMentionFeeds(), response={}", rsp);
                handlePagedMentionsResponse(rsp, callback);
            }
        });
    }

    /**
     * Builds the same Feed list as a subscription reply, then wraps it in a single-entry map keyed
     * by next_page_start. For example, a reply with next_page_start 40 and two mentions gives
     * {40=[feedA, feedB]}. With no data, the key stays -1 and the list is empty. The key can be
     * passed back to loadMentions as the start of the next page.
     */
    private void handlePagedMentionsResponse(JsonResponse rsp, ResultCallback<HashMap<Long, List<Feed>>> callback) {
        if (rsp == null) {
            Log.w(TAG, "no response");
            return;
        }
        JsonResponse.ResponseStatus status = rsp.getStatus();
        long next_page_start = -1;
        Log.d(TAG, "handleMentionsResponse()");

        if (status == JsonResponse.ResponseStatus.SUCCESS) {
            List<Feed> itemList = new ArrayList<>();
            JsonData data = rsp.getData();
            if (data != null) {
                List<JsonData> mentionList = data.getObjectList("mentionmes");
                if (mentionList != null && !mentionList.isEmpty()) {
                    for (JsonData jsonData : mentionList) {
                        String binderId = jsonData.getString("id");
                        String lastFeedId = client.getStringValue(binderId, "", "last_feed");
                        Feed entity =mentionFeeds.get(binderId + lastFeedId);
                        if (entity == null) {
                            entity = new Feed();
                            entity.setBinderId(binderId);
                            entity.setId(lastFeedId);
                            mentionFeeds.put(binderId + lastFeedId, entity);

                            mentionCache.put(binderId, lastFeedId);
                        }
                        itemList.add(entity);
                    }
                }
                next_page_start = data.getLong("next_page_start");
            }
            HashMap<Long, List<Feed>> map = new HashMap<Long, List<Feed>>();
            map.put(next_page_start, itemList);
            if (callback != null) {
                callback.onSuccess(map);
            }
        } else {
            if (callback != null) {
                callback.onError2(rsp.getErrorCode(), rsp.getErrorDescription());
            }
        }
    }

    @Override
    public void clearMention(long time, final ResultCallback<Void> callback) {
        ApiRequest req = new ApiRequest("USER_REMOVE_MENTIONMES");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(entity.getId());
        req.putData("before_time", time);

        Log.i(TAG, "removeAllMentions(), req={}", req);
        client.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse rsp, String eid) {
                if (rsp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(rsp.getErrorCode(), rsp.getErrorDescription());
                    }
                }
            }
        });
    }
}
