/*
 * Holds the session's chat entries as Participant objects, both in a map by id and in a list
 * sorted by sequence. Two server subscriptions feed them: comment changes arrive through
 * handleChatsOperated, and file listings and changes through handleFilesResponse and
 * handleFilesUpdate. Each handler updates both collections and then reports added and removed
 * entries to the ParticipantListener. joinChat must run first, since it stores the listener and
 * sets componentValid before subscribing; cleanup reverses this by leaving both subscriptions and
 * dropping all state. Outgoing work uses the same BinderSdkApi: removeParticipant posts a
 * CREATE_COMMENT request, and inviteContact uploads a file through a lazily built
 * FileUploadManager.
 */
package app.chat.impl;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.chatconfig.ChatLoader;
import util.StringUtils;
import app.files.FileInfo;
import app.meet.SessionComponent;
import app.meet.error.MeetError;
import app.meet3.FileUploadManager;
import app.meet3.MeetingService;
import app.meet3.ResultListener;
import app.meet3.LiveSessionInteractor;
import app.model.BinderItem;
import app.model.Board;
import app.model.Comment;
import app.sdk.BinderSdkApi;
import app.sync.SessionManager;
import app.util2.StringUtil;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.ParticipantManager;
import com.belrazo.meetsdk.Callback;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps the chats of a live session in sync with the server subscriptions for comments and files.
 */
public class ChatProviderImpl implements ParticipantManager, SessionComponent {
    private static final String TAG = "a";

    /**
     * Every stored entry is kept in chatsById under its id and in chatList at the same time; each
     * handler adds to and removes from both, so lookup by id and the ordered listing agree.
     */
    private Map<String, Participant> chatsById = new HashMap<>(); //all chats now
    /**
     * Re-sorted with chatComparator after any add; a removal needs no re-sort because List.remove
     * keeps the remaining order.
     */
    private List<Participant> chatList = new ArrayList<>();
    /**
     * Fixed for the object's life by the constructor, so the comment subscription and the
     * leaveBinder call in cleanup use the same id.
     */
    private String chatRequestId;
    /**
     * Regenerated on each file subscription and set to null once that subscription is left, so an
     * empty value means none is active.
     */
    private String fileRequestId;
    private BinderSdkApi binderSdk;
    private ParticipantListener eventListener;
    /**
     * True only between joinChat and cleanup; handleChatsOperated, getParticipants,
     * removeParticipant and quitChat each bail out while it is false.
     */
    private boolean componentValid = false;
    private LiveSessionInteractor liveSessionInteractor;
    private ChatLoader sessionHolder;
    private MeetingService fileService;
    private QuitCallback quitCallback;
    /**
     * Orders by getSequence ascending; equal sequences compare as 0, so ties keep their order.
     */
    private final Comparator<Participant> chatComparator = new Comparator<Participant>() {
        @Override
        public int compare(Participant o1, Participant o2) {
            if (o1.getSequence() < o2.getSequence())
                return -1;
            if (o1.getSequence() > o2.getSequence())
                return 1;
            return 0;
        }
    };

    public ChatProviderImpl(BinderSdkApi binderSdkApi, LiveSessionInteractor liveSessionInteractor) {
        Log.w(TAG, "ChatProviderImpl ");
        this.binderSdk = binderSdkApi;
        this.liveSessionInteractor = liveSessionInteractor;
        // One random id is drawn here rather than per subscription, so repeated
        // subscribeChatMessages calls reuse it.
        this.chatRequestId = UUID.randomUUID().toString();
    }

    /**
     * Creates the upload manager once, bound to a Board whose object id is the session's binder
     * id; later calls reuse it until cleanup releases it. It dereferences liveSessionInteractor,
     * so it must not run after cleanup.
     */
    private void initFileService() {
        if (fileService == null) {
            fileService = new FileUploadManager();
            Board binder = new Board();
            binder.setObjectId(liveSessionInteractor.getBinderId());
            fileService.setBinder(binder);
            fileService.setCallback(sessionHolder);
        }
    }

    private void handleFilesResponse(JsonResponse response) {
        // After cleanup liveSessionInteractor is null, so a late file response is dropped here
        // instead of refilling the cleared collections.
        if (response == null || liveSessionInteractor == null) {
            Log.w(TAG, "handleFilesResponse(), no response content!");
            return;
        }
        String sessionId = liveSessionInteractor.getBinderId();
        List<Participant> added = new ArrayList<Participant>();
        boolean updated = false;

        if (JsonResponse.ResponseStatus.SUCCESS == response.getStatus()) {
            // On success the "data" array holds the file ids of the initial listing; a non-success
            // status leaves everything unchanged and reports nothing.
            String[] keys = response.getStringArray("data");
            if (keys != null) {
                for (String id : keys) {
                    // File entries are built as Comment objects with the value 2, where the
                    // comment subscription uses 1; an entry whose first page has type 80 is left
                    // out of both collections and out of the report.
                    Comment chat = new Comment(binderSdk, sessionId, id, 2);
                    if (chat.getFirstPage() != null && chat.getFirstPage().getPageType() == 80) {
                        continue;
                    }
                    added.add(chat);
                    chatsById.put(id, chat);
                    chatList.add(chat);
                    updated = true;
                }
            }
        }

        // The stored list is sorted once after the loop rather than per insert; the added list is
        // sorted separately below so the listener also receives entries in sequence order.
        if (updated) {
            Collections.sort(chatList, chatComparator);
        }
        // Without a listener the collections are still updated; only the notification is skipped.
        if (eventListener == null) {
            Log.e(TAG, "onChatsOperated NO Event Listener!");
            return;
        }
        if (added.size() > 0) {
            Collections.sort(added, chatComparator);
            eventListener.onParticipantsAdded(this, added);
        }
    }

    /**
     * Applies incremental file changes from the "files" list, each carrying an id and an operation
     * of ADD, UPDATE or DELETE; any other operation is ignored.
     */
    private void handleFilesUpdate(JsonResponse response) {
        if (response == null || liveSessionInteractor == null) {
            Log.w(TAG, "handleFilesUpdate(), no response content!");
            return;
        }

        if (JsonResponse.ResponseStatus.SUCCESS == response.getStatus()) {
            List<Participant> added = new ArrayList<Participant>();
            List<Participant> updated = new ArrayList<Participant>();
            List<Participant> deleted = new ArrayList<Participant>();
            boolean sortChats = false;
            JsonData jsonData = response.getData();
            String sessionId = liveSessionInteractor.getBinderId();

            if (jsonData != null) {
                List<JsonData> files = jsonData.getObjectList("files");
                if (files != null) {
                    for (JsonData data : files) {
                        String id = data.getString("id");
                        String operation = data.getString("operation");

                        if ("ADD".equals(operation)) {
                            Comment chat = new Comment(binderSdk, sessionId, id, 2);
                            if (chat.getFirstPage() != null && chat.getFirstPage().getPageType() == 80) {
                                continue;
                            }
                            added.add(chat);
                            chatsById.put(id, chat);
                            chatList.add(chat);
                            sortChats = true;
                        } else if ("UPDATE".equals(operation)) {
                            Participant chat = chatsById.get(id);
                            if (chat != null) {
                                updated.add(chat);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // A DELETE for an unknown id gets null from remove and changes
                            // nothing, so repeated deletes of the same id have no effect.
                            Participant chat = chatsById.remove(id);
                            if (chat != null) {
                                chatList.remove(chat);
                                deleted.add(chat);
                            }
                        }
                    }
                }
            }
            if (sortChats) {
                Collections.sort(chatList, chatComparator);
            }

            if (eventListener == null) {
                Log.e(TAG, "onChatsOperated NO Event Listener!");
                return;
            }
            // Adds are reported before removals, so a listener sees each batch in that order.
            if (added.size() > 0) {
                Collections.sort(added, chatComparator);
                eventListener.onParticipantsAdded(this, added);
            }
            if (deleted.size() > 0) {
                eventListener.onParticipantsRemoved(this, deleted);
            }
        }
    }

    /**
     * Unlike the file handlers, this checks componentValid, so comment pushes arriving while the
     * component is invalid are discarded.
     */
    private void handleChatsOperated(JsonData respData) {
        if (!componentValid) {
            Log.e(TAG, "do not handle onChatsOperated because of invalid component");
            return;
        }
        logComponent("onChatsOperated respData=" + respData);
        List<JsonData> list = respData.getObjectList("comments");
        List<Participant> added = new ArrayList<Participant>();
        List<Participant> updated = new ArrayList<Participant>();
        List<Participant> deleted = new ArrayList<Participant>();
        boolean sortChats = false;
        String sessionId = liveSessionInteractor.getBinderId();

        // Example: with "c1" stored, the batch [ADD c1, DELETE c2] replaces c1 with a fresh
        // Comment and reports it as added, while DELETE c2 finds nothing and changes nothing.
        for (JsonData data : list) {
            String id = data.getString("id");
            String operation = data.getString("operation");
            Participant chat = chatsById.get(id);

            // An id not seen before is treated as an add unless it is a DELETE, and an explicit
            // ADD for a known id replaces the stored entry in both chatsById and chatList.
            if ("ADD".equals(operation) || (chat == null && !"DELETE".equals(operation))) {
                // The old object is removed from chatList before the new one is appended;
                // chatsById.put alone would leave the stale object in the list.
                if (chat != null) {
                    chatList.remove(chat);
                }
                chat = new Comment(binderSdk, sessionId, id, 1);
                added.add(chat);
                chatsById.put(id, chat);
                chatList.add(chat);
                sortChats = true;
                continue;
            }
            if ("DELETE".equals(operation)) {
                chat = chatsById.remove(id);
                if (chat != null) {
                    chatList.remove(chat);
                    deleted.add(chat);
                }
            } else if ("UPDATE".equals(operation)) {
                chat = chatsById.get(id);
                if (chat != null) {
                    updated.add(chat);
                }
            } else {
                // Reached only for a known id whose operation is none of ADD, DELETE or UPDATE,
                // since unknown ids were already handled above.
                Log.e(TAG, "onChatsOperated Invalid Chat!!!");
            }
        }
        if (sortChats) {
            Collections.sort(chatList, chatComparator);
        }

        if (eventListener == null) {
            Log.e(TAG, "onChatsOperated NO Event Listener!");
            return;
        }
        if (added.size() > 0) {
            Collections.sort(added, chatComparator);
            eventListener.onParticipantsAdded(this, added);
        }
        if (deleted.size() > 0) {
            eventListener.onParticipantsRemoved(this, deleted);
        }
    }

    /**
     * Leaves any earlier file subscription first, so a repeat call replaces it instead of adding a
     * second one.
     */
    private void subscribeChatFile() {
        logComponent("subscribeChatFile");
        unsubscribeChatFile();
        ApiRequest apiRequest = new ApiRequest("RETRIEVE_LIST");
        fileRequestId = UUID.randomUUID().toString();
        // Payloads are split by path here: onProgress goes to handleFilesResponse, which reads the
        // full id listing, and onError goes to handleFilesUpdate, which reads incremental changes.
        BinderSdkApi.ProgressListener onProgressListener = new BinderSdkApi.ProgressListener() {
            @Override
            public void onProgress(JsonResponse jsonResponse, String requestId) {
                handleFilesResponse(jsonResponse);
            }

            @Override
            public void onError(JsonResponse jsonResponse, String requestId) {
                handleFilesUpdate(jsonResponse);
            }
        };
        // The listener is registered under the new id before the request is handed over, so any
        // response carrying that id already has a handler.
        binderSdk.loadBinder(fileRequestId, onProgressListener);

        apiRequest.setRequestId(fileRequestId);
        apiRequest.setObjectId(liveSessionInteractor.getBinderId());
        apiRequest.setSubscribe(true);
        apiRequest.putData("property", "files");
        Log.i(TAG, "subscribeChatFile(), req={}", apiRequest);
        binderSdk.cancelRequest(apiRequest);
    }

    private void subscribeChatMessages() {
        logComponent("subscribeChatMessages");

        ApiRequest apiRequest = new ApiRequest("RETRIEVE_LIST");
        apiRequest.setRequestId(chatRequestId);
        apiRequest.setObjectId(liveSessionInteractor.getBinderId());
        apiRequest.setSubscribe(true);
        apiRequest.putData("property", "comments");

        // Both callbacks treat a successful payload the same way, so comment changes are applied
        // whichever path delivers them; failures are only logged.
        BinderSdkApi.ProgressListener onProgressListener = new BinderSdkApi.ProgressListener() {
            @Override
            public void onProgress(JsonResponse jsonResponse, String requestId) {
                if (jsonResponse.isSuccess()) {
                    handleChatsOperated(jsonResponse.getData());
                } else {
                    Log.w(TAG, "onExecute error!");
                }
            }

            @Override
            public void onError(JsonResponse jsonResponse, String uniqueId) {
                if (jsonResponse.isSuccess()) {
                    handleChatsOperated(jsonResponse.getData());
                } else {
                    Log.w(TAG, "onResponse invalid response!");
                }
            }
        };

        binderSdk.loadBinder(chatRequestId, onProgressListener);
        binderSdk.cancelRequest(apiRequest);
    }

    /**
     * Clearing the id makes a second call, such as the one in cleanup after an earlier
     * unsubscribe, do nothing.
     */
    private void unsubscribeChatFile() {
        if (!StringUtils.isEmpty(fileRequestId)) {
            binderSdk.leaveBinder(fileRequestId);
            fileRequestId = null;
        }
    }

    @Override
    public List<Participant> getParticipants() {
        if (!componentValid) {
            Log.e(TAG, "Component invalid and return empty message list!");
            return new ArrayList<Participant>();
        }
        // Returns a sorted copy, so callers can change the result without touching chatList; an
        // invalid component yields a new empty list.
        List<Participant> result = new ArrayList<>(chatList);
        Collections.sort(result, chatComparator);
        return result;
    }

    @Override
    public void removeParticipant(String msg, final Callback<Void> callback) {
        logComponent("sendMessage msg=" + msg + " mComponentValid=" + componentValid);
        if (!componentValid) {
            if (callback != null) {
                callback.onError(MeetError.fromCode(260));
            }
            Log.e(TAG, "sendMessage failed because of invalid component");
            return;
        }

        ApiRequest request = new ApiRequest("CREATE_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(liveSessionInteractor.getBinderId());
        request.putData("text", msg);

        // This listener receives both outcomes: a success response calls onSuccess(null);
        // otherwise the server's error code and description become a MeetError, or are logged when
        // no callback was given.
        binderSdk.postRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse jsonResponse, String requestId) {
                if (jsonResponse.isSuccess()) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(MeetError.fromCodeAndMessage(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription()));
                    } else {
                        Log.e(TAG, "sendChat failed to send response=" + jsonResponse);
                    }
                }
            }
        });
    }

    /**
     * componentValid goes false first, so comment pushes handled afterwards are ignored; binderSdk
     * is nulled only after both subscriptions are left, which also keeps a second cleanup from
     * using it again.
     */
    public void cleanup() {
        Log.w(TAG, "cleanup, mEventLisener=" + eventListener + " mLiveSessionInteractor="
                + liveSessionInteractor + " mBinderSdk=" + binderSdk);
        logComponent("cleanup");
        componentValid = false;
        eventListener = null;
        chatsById.clear();
        chatList.clear();
        if (binderSdk != null) {
            unsubscribeChatFile();
            binderSdk.leaveBinder(chatRequestId);
            binderSdk = null;
        }
        liveSessionInteractor = null;
        if (fileService != null) {
            fileService.release();
            fileService = null;
        }
        sessionHolder = null;
    }

    public void setQuitCallback(QuitCallback quitCallback) {
        this.quitCallback = quitCallback;
    }

    /**
     * The listener and componentValid are set before subscribing, so the first responses are
     * neither dropped nor left unreported. The file subscription is added only when the cached
     * settings enable it, and the callback succeeds at once without waiting for any server reply.
     */
    public void joinChat(ParticipantListener chatListener, Callback<Void> callback) {
        Log.w(TAG, "setOnChatEventListener listener=" + chatListener);
        logComponent("joinChat");
        this.eventListener = chatListener;
        this.componentValid = true;
        subscribeChatMessages();
        if (SessionManager.getInstance().getMessageCache().getSettings().isFileSubscriptionEnabled()) {
            subscribeChatFile();
        }
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /**
     * Routes to the server log while a session interactor is attached and falls back to the local
     * log after cleanup has cleared it.
     */
    public void logComponent(String message) {
        if (liveSessionInteractor != null) {
            liveSessionInteractor.postServerLog("ChatProviderImpl", message);
        } else {
            Log.w("ChatProviderImpl", message);
        }
    }

    /**
     * quitCallback fires at most once because it is cleared after use; later calls still succeed
     * while the component is valid.
     */
    public void quitChat(Callback<Void> callback) {
        logComponent("quitChat");
        if (!componentValid) {
            if (callback != null) {
                callback.onError(MeetError.fromCode(260));
            }
            Log.e(TAG, "quitChat failed because of invalid component");
            return;
        }
        if (quitCallback != null) {
            quitCallback.onQuit();
            quitCallback = null;
        }
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /**
     * These SessionComponent hooks take no action; setup and teardown happen in joinChat and
     * cleanup.
     */
    @Override
    public void onStopped() {

    }

    @Override
    public void onReady() {

    }

    @Override
    public void onPaused() {

    }

    /**
     * Adapts the SDK Callback to a ResultListener, turning an upload error code and description
     * into a MeetError, then starts the upload through downloadFile.
     */
    @Override
    public void inviteContact(FileInfo file, Callback<Void> callback) {
        ResultListener listener = new ResultListener<BinderItem>() {
            @Override
            public void onSuccess(final BinderItem binder) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(final int errorCode, final String errorDesc) {
                if (callback != null) {
                    callback.onError(MeetError.fromCodeAndMessage(errorCode, errorDesc));
                }
            }

        };
        downloadFile(file, listener);
    }

    /**
     * A null or invalid file fails synchronously with code 771. A URI is preferred over a path; a
     * file with neither leaves the upload unstarted and the listener uncalled.
     */
    private void downloadFile(FileInfo file, ResultListener<BinderItem> listener) {
        if (file == null || !file.isValid()) {
            listener.onError(771, "File not exist");
            return;
        }
        initFileService();
        if (file.getUri() != null) {
            fileService.uploadResourceFile(null, null, file.getUri(), file.getName(), false, null, listener);
        } else if (!StringUtil.isEmpty(file.getPath())) {
            fileService.uploadFilePath(null, null, file.getPath(), file.getName(), false, null, listener);
        }
    }

    /**
     * Invoked by quitChat, at most once per registration.
     */
    public interface QuitCallback {
        void onQuit();
    }
}
