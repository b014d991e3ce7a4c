/*
 * Loads one entity of a conversation once that conversation's binder has been loaded. load first
 * asks the sync manager for the binder and reports success with null if it is absent. Otherwise it
 * registers this object as the event listener of its own client and requests the conversation
 * details. The listener events then decide the outcome: two of them initialize the user board
 * binder and may go on to fetchEntity, and the other three report an error to callback.
 * fetchEntity requests the entity by ID and version and forwards the result to callback.
 */
package app.overview.adapter;

import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;
import app.meet3.ResultListener;
import app.model.BinderEntity;
import app.model.Board;
import app.sync.SessionManager;
import app.util4.BoardMeetUtil;

import com.belrazo.util.Log;

public class ConversationBinderLoader extends ApiClient.FullListenerAdapter {
    private static final String TAG = "a";

    private final long version;
    private final String entityId;
    private final String conversationId;

    /**
     * Each loader owns its own client, which cleanup disconnects.
     */
    private final ApiClient loader = new BinderActionsFactory();
    private final ResultListener<BinderEntity> callback;

    public ConversationBinderLoader(String conversationId, String entityId, long version, ResultListener<BinderEntity> callback) {
        this.conversationId = conversationId;
        this.entityId = entityId;
        this.version = version;
        this.callback = callback;
    }

    private void fetchEntity() {
        Log.d(TAG, "fetch...");
        // The stored version is sent together with the ID, and both the entity and any error reach
        // callback unchanged.
        loader.fetchQuota(entityId, version, new ResultListener<>() {
            @Override
            public void onSuccess(BinderEntity data) {
                Log.d(TAG, "fetch entity={}", data);
                callback.onSuccess(data);
            }

            @Override
            public void onError2(int code, String errorMsg) {
                Log.d(TAG, "fetch error, code={}, msg={}", code, errorMsg);
                callback.onError2(code, errorMsg);
            }
        });
    }

    /**
     * Once the binder is initialized, the entity is fetched in every case; an initialization error
     * is passed to callback.
     */
    @Override
    public void onDisconnected() {
        Log.d(TAG, "onBinderUpToDate");
        BoardMeetUtil.initializeBinder(new Board(conversationId).getUserBoard(), new ResultListener<>() {
            @Override
            public void onSuccess(Void data) {
                fetchEntity();
            }

            @Override
            public void onError2(int code, String errorMsg) {
                callback.onError2(code, errorMsg);
            }
        });
    }

    @Override
    public void onErrorCode(int errorCode, String errorMsg) {
        Log.d(TAG, "onBinderUpToDateFailed, code={}, msg={}", errorCode, errorMsg);
        callback.onError2(errorCode, errorMsg);
    }

    @Override
    public void onOnlineChanged(boolean upToDate) {
        Log.d(TAG, "onBinderLoadSuccess, upToData={}", upToDate);
        BoardMeetUtil.initializeBinder(new Board(conversationId).getUserBoard(), new ResultListener<>() {
            @Override
            public void onSuccess(Void data) {
                // Unlike onDisconnected, this path stops after initialization when the flag is
                // false, so callback receives nothing from it.
                if (upToDate) {
                    fetchEntity();
                }
            }

            @Override
            public void onError2(int code, String errorMsg) {
                callback.onError2(code, errorMsg);
            }
        });
    }

    @Override
    public void onFailure(int errorCode, String errorMsg) {
        Log.d(TAG, "onBinderLoadError, code={}, msg={}", errorCode, errorMsg);
        callback.onError2(errorCode, errorMsg);
    }

    @Override
    public void onWarning(int errorCode, String errorMsg) {
        Log.d(TAG, "onBinderLoadFailed, code={}, msg={}", errorCode, errorMsg);
        callback.onError2(errorCode, errorMsg);
    }

    public void cleanup() {
        Log.d(TAG, "cleanup");
        loader.disconnect();
    }

    public void load() {
        // A missing binder is not an error: callback receives success with a null entity and no
        // request is sent.
        if (SessionManager.getInstance().getSyncManager().getBinder(conversationId) == null) {
            Log.d(TAG, "Conversation(id={}) not exists", conversationId);
            callback.onSuccess(null);
            return;
        }
        Log.d(TAG, "load binder({})...", conversationId);
        // The listener is set before fetchDetails so that the events that follow reach this
        // object.
        loader.setEventListener(this);
        loader.fetchDetails(conversationId, null);
    }
}
