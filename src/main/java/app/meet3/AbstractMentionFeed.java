/*
 * Base class for mention feeds bound to one entity. attach stores the entity and listener.
 * loadMentionFeed opens a subscribed RETRIEVE_LIST on the entity's mentionmes property and routes
 * replies to the two abstract hooks. removeMention sends a one-off USER_REMOVE_MENTIONME request.
 * At most one subscription id is held in requestId, and a new load or a release leaves the
 * previous one first. The two maps are filled by subclasses and emptied by release.
 */
package app.meet3;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import api.json.ApiRequest;
import api.json.JsonResponse;
import app.model.BinderEntity;
import app.model.Feed;
import app.sdk.BinderSdkApi;
import session.ServiceLocator;
import util.StringUtils;

public abstract class AbstractMentionFeed implements MentionFeedApi{

    private static final String logTag = "c";

    protected BinderSdkApi client = ServiceLocator.getClient();
    protected BinderEntity entity;
    protected MentionListener listener;
    protected Map<String, Feed> mentionFeeds = new HashMap<>();
    protected Map<String, String> mentionCache = new HashMap<>();

    /**
     * Id of the live mention subscription, or null when there is none; loadMentionFeed,
     * cancelPendingRequest and release all share it.
     */
    private String requestId;

    /**
     * Leaves the binder under the held id and then clears it, so a second call does nothing.
     */
    private void cancelPendingRequest() {
        if (!StringUtils.isEmpty(requestId)) {
            client.leaveBinder(requestId);
            requestId = null;
        }
    }

    @Override
    public void removeMention(String mentionBoardId, ResultCallback<Void> callback) {
        // TextUtils.isEmpty rejects both null and the empty string, before any request is built.
        if (TextUtils.isEmpty(mentionBoardId)) {
            throw new IllegalArgumentException("<mentionBoardId> must not be null!");
        }
        ApiRequest req = new ApiRequest("USER_REMOVE_MENTIONME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(entity.getObjectId());
        req.putData("mention_board_id", mentionBoardId);

        Log.i(logTag, "removeMention(), req={}", req);
        // The ErrorListener's onError gets the reply whatever its outcome; the status picks
        // onSuccess or onError2, and a null callback drops the result.
        client.sendRequest(req, new BinderSdkApi.ErrorListener() {

            @Override
            public void onError(JsonResponse response, String requestId) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public <T extends BinderEntity> void attach(T entity, MentionListener listener) {
        this.entity = entity;
        this.listener = listener;
    }

    @Override
    public void loadMentionFeed(ResultCallback<List<Feed>> callback, boolean fetchAll) {
        // attach must run first; without an entity the method returns and the callback is never
        // called.
        if (entity == null) {
            Log.w(logTag, "subscribe(), no entity!");
            return;
        }
        cancelPendingRequest();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        requestId = UUID.randomUUID().toString();
        // The listener is registered under requestId before the request carrying that id is handed
        // over. Progress replies go to handleSubscribeResponse with the caller's callback, and
        // replies arriving through onError go to handleSubscribeUpdate.
        client.loadBinder(requestId, new BinderSdkApi.ProgressListener() {
            @Override
            public void onProgress(JsonResponse response, String requestId) {
                handleSubscribeResponse(response, callback);
            }

            @Override
            public void onError(JsonResponse response, String requestId) {
                handleSubscribeUpdate(response);
            }
        });

        req.setRequestId(requestId);
        req.setObjectId(entity.getObjectId());
        req.setSubscribe(true);
        req.putData("property", "mentionmes");
        // fetchAll travels as the is_initall_mentiones option of the subscribed request.
        req.putOption("is_initall_mentiones", fetchAll);

        Log.i(logTag, "retrieveMentionFeeds(), req={}", req);
        client.cancelRequest(req);
    }

    @Override
    public void release() {
        if (mentionFeeds != null) {
            mentionFeeds.clear();
        }
        if (mentionCache != null) {
            mentionCache.clear();
        }
        cancelPendingRequest();
    }

    /**
     * Handle subscribe response.
     */
    protected abstract void handleSubscribeResponse(JsonResponse response, ResultCallback<List<Feed>> callback);

    /**
     * Handle subscribe update response.
     */
    protected abstract void handleSubscribeUpdate(JsonResponse response);
}
