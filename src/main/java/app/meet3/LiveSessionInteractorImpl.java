/*
 * Runs one live meeting session over a BinderSdkApi client. startMeet, or joinMeet by way of
 * queryMeet, sends the start or join request; a successful reply records the binder and session
 * ids, then subscribes to session events and chat comments. When the event subscriber reports the
 * session ready, roster and page lists are subscribed: their first reply rebuilds the local maps,
 * and later replies apply ADD/UPDATE/DELETE operations that are relayed to RosterListener,
 * FileListener and ShareListener. Many other public methods send one request and route the reply
 * to a ResultListener, or read meeting state from the client by binder id. init must run before
 * anything else, and cleanup cancels the subscriptions, drops listeners and unregisters from
 * EventBus.
 */
package app.meet3;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belrazo.meetsdk.MeetSdk.MeetFeature;
import com.belrazo.meetsdk.ParticipantState;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.meetings.model.MessageBusEvent;
import app.util6.CollectionUtils;
import app.meet.SessionTypes;
import app.model.BinderEntity;
import app.model.BinderItem;
import app.model.BinderFile;
import app.model.Board;
import app.model.KeyValueEntry;
import app.model.Page;
import app.model.SessionRoster;
import app.model.UserBinder;
import app.sdk.BinderSdkApi;
import util.StringUtils;

public class LiveSessionInteractorImpl implements LiveSessionInteractor {
    /**
     * Shared as the log tag by QueryMeetCallback and AutoRecordingLoadCallback, so their lines
     * group with this class's.
     */
    static final String TAG = "d3";
    /**
     * Set only in init; many methods dereference it without a null check, so init must come before
     * any request.
     */
    private BinderSdkApi meetClient;
    private SessionListener sessionListener;
    private RosterListener rosterListener;
    private ShareListener shareListener;

    /**
     * Both ids are set only by parseAndSubscribeSession from a start or join reply and stay null
     * until then.
     */
    private String binderId;
    private String sessionId;
    /**
     * Created lazily by subscribeEvents and released in cleanup.
     */
    private MeetSessionSubscriber eventHandler;
    /**
     * Each id tags one subscription so it can later be left with leaveBinder. The comments id is
     * made once per init; the roster and pages ids are replaced on every resubscribe.
     */
    private String commentsRequestId;
    private String rosterRequestId;
    private String pagesRequestId;

    /**
     * Page item id of the co-browse last reported as started; it lets onVideoPaused tell a
     * co-browse stop from a screen-share stop.
     */
    private String coBrowsePageItemId;
    /**
     * Last values computed by updateMediaStatus, kept only to detect the false-to-true change so
     * each start is reported once per rise.
     */
    private boolean videoStarted;
    private boolean audioStarted;
    /**
     * Becomes true on the first non-empty comments reply; nothing in this class sets it back to
     * false.
     */
    private boolean chatStarted;
    /**
     * Set by the audio, video and document-share conference callbacks; screenShareConfStarted is
     * what isWaitingForDS returns.
     */
    private boolean videoConfStarted;
    private boolean audioConfStarted;
    private boolean screenShareConfStarted;

    /**
     * Keyed by participant id; every insertion stores a SessionRoster, which is why other methods
     * can cast the values.
     */
    private HashMap<String, ParticipantState> rosterMap = new HashMap<>();
    private Board boardInfo;
    private SessionRoster myRoster;
    /**
     * Reused by getPresenterRoster while its participant id still matches the client's
     * presenter_roster value.
     */
    private ParticipantState presenterRosterCache;

    /**
     * Ordered page list rebuilt by handlePagesResponse and grown by onBinderPagesCreated; getPages
     * returns it directly, not a copy.
     */
    private final List<BinderEntity> pageList = new ArrayList<>();
    /**
     * Set only as a side effect of isPageSharingStarted returning true; getSharedPageInList reads
     * it.
     */
    private Page sharingPage = null;

    /**
     * A LinkedHashMap, so getFiles returns files in the order they were first seen.
     */
    private Map<String, BinderFile> fileMap;
    /**
     * Can also hold pages that getSharingPage creates on demand, which are not added to pageList.
     */
    private Map<String, Page> pageMap;

    /**
     * FileListener registrations; the list allows duplicates, so a listener added twice is
     * notified twice.
     */
    private List<FileListener> listeners = new ArrayList<>();

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object;
     * postServerLog posts off-main-thread logging to it.
     */
    private Handler handler = new Handler();
    private final ServerLogPolicy serverLogPolicy = new ServerLogPolicy();
    /**
     * The handler exists only while a session end waits on saving files; the listener is supplied
     * by setSaveMeetFilesListener.
     */
    private SaveMeetFilesHandler saveMeetFilesHandler;
    private SaveMeetFilesListener saveMeetFilesListener;

    /**
     * Only the page and file maps are built here; the client and listeners arrive later through
     * init.
     */
    public LiveSessionInteractorImpl() {
        Log.w(TAG, "LiveSessionInteractorImpl constructor");
        fileMap = new LinkedHashMap<>();
        pageMap = new HashMap<>();
    }

    /**
     * Recomputes whether any non-host participant has the camera on or any audio status, and tells
     * shareListener about a feature only when it goes from off to on. For example, a first
     * participant with InCameraOn fires Video once; further calls with that participant fire
     * nothing, and Video fires again only after a call in which no non-host camera was on.
     */
    private void updateMediaStatus() {
        //trigger the share media status
        postServerLog(TAG, "checkVideoAudioStatus");
        boolean isVideoStarted = false;
        boolean isAudioStarted = false;
        // Hosts are skipped, so the host's own camera or audio never triggers a start here.
        for (ParticipantState participantState : rosterMap.values()) {
            if (!participantState.isHost()) {
                if (participantState.getJoinStatus() == ParticipantState.JoinStatus.InCameraOn) {
                    isVideoStarted = true;
                }
                if (participantState.getAudioStatus() != ParticipantState.AudioStatus.None) {
                    isAudioStarted = true;
                }
            }
        }
        // The stored flag is checked before being overwritten below, which makes the start notice
        // edge-triggered.
        if (!videoStarted) {
            if (isVideoStarted) {
                postServerLog(TAG, "checkVideoAudioStatus video component started");
                //start video status
                if (shareListener != null) {
                    shareListener.onShareStarted(MeetFeature.Video);
                }
            }
        }
        // Stored on every call, including a drop to false, so a later rise can be reported again.
        videoStarted = isVideoStarted;

        if (!audioStarted) {
            if (isAudioStarted) {
                postServerLog(TAG, "checkVideoAudioStatus audio component started");
                //start audio status
                if (shareListener != null) {
                    shareListener.onShareStarted(MeetFeature.Audio);
                }
            }
        }
        audioStarted = isAudioStarted;
    }

    /**
     * Keeps only the newest fixed-type page among all cached pages and drops the older ones from
     * pageMap, pageList and the caller's list. Example: fixed pages A created at 100 and B at 200;
     * A is held first, then B is newer, so A is removed and B stays.
     */
    private void removeOverduePages(List<? extends BinderEntity> pages) {
        // Iterates over a copy because entries are removed from pageMap inside the loop.
        List<Page> pageList = new ArrayList<>(pageMap.values());
        Page validPage = null;
        for (Page page : pageList) {
            // Pages that are not fixed-type are never treated as overdue.
            if (!page.isFixedType()) {
                continue;
            }

            if (validPage == null) {
                validPage = page;
                continue;
            }

            Page overduePage;
            // Only a strictly older page loses to the held one; on equal created times the page
            // met later in the loop replaces the held one. pageMap is a HashMap, so that loop
            // order is not defined.
            if (validPage.getCreatedTime() > page.getCreatedTime()) {
                overduePage = page;
            } else {
                overduePage = validPage;
                validPage = page;
            }
            Log.i(TAG, "Newer DS page(id={}) exist, page(id={}) is overdue", validPage.getId(), overduePage.getId());
            pageMap.remove(overduePage.getId());
            this.pageList.remove(overduePage);
            // Also trims the caller's list, so callers only pass on pages that survived.
            pages.remove(overduePage);
        }
    }

    /**
     * Handles the first reply of the pages subscription by rebuilding fileMap, pageMap and
     * pageList from the files array, then reports the resulting entries to the callback. A file
     * with no pages contributes the BinderFile itself; otherwise each of its pages is added.
     */
    private void handlePagesResponse(JsonResponse response, final ResultListener<List<BinderEntity>> callback) {
        Log.w(TAG, "handlePagesResponse response=" + response);
        postDebugLog("handlePagesResponse response=" + response);
        // A null response returns without calling the callback.
        if (response == null) {
            Log.w(TAG, "handlePagesResponse(), no response content!");
            return;
        }
        // The caches are emptied before the status check, so an error reply also leaves them
        // empty.
        pageList.clear();
        pageMap.clear();
        fileMap.clear();
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            final List<BinderEntity> newInsertedPages = new ArrayList<>();
            JsonData data = response.getData();
            if (data != null) {
                List<JsonData> files = data.getObjectList("files");
                if (files != null) {
                    for (JsonData jsonData1 : files) {
                        String fileId = jsonData1.getString("id");
                        // A file id repeated within one reply reuses the same BinderFile.
                        BinderFile binderFile = fileMap.get(fileId);
                        if (binderFile == null) {
                            binderFile = new BinderFile();
                            binderFile.setId(fileId);
                            binderFile.setBinderId(binderId);
                            fileMap.put(fileId, binderFile);
                        }
                        List<JsonData> pages = jsonData1.getObjectList("pages");
                        // A file without pages stands for itself in the result list but is never
                        // put in pageList.
                        if (pages == null || pages.isEmpty()) {
                            newInsertedPages.add(binderFile);
                        } else {
                            for (JsonData page : pages) {
                                String pageId = page.getString("id");
                                Page binderPage = pageMap.get(pageId);
                                // A repeated page id is stored once in pageMap and pageList but is
                                // added to the result list once per occurrence.
                                if (binderPage == null) {
                                    binderPage = new Page();
                                    binderPage.setId(pageId);
                                    binderPage.setBinderId(binderId);
                                    pageMap.put(pageId, binderPage);
                                    pageList.add(binderPage);
                                }
                                newInsertedPages.add(binderPage);
                            }
                        }
                    }
                    // Runs only when the reply had a files array; pruning here also removes
                    // overdue pages from the result.
                    removeOverduePages(newInsertedPages);
                }
            }
            // A success reply without data still reports an empty list.
            if (callback != null) {
                callback.onSuccess(newInsertedPages);
            }
        }else  if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }

    /**
     * Applies later replies of the pages subscription as per-entry operations, collecting changes
     * first and dispatching them after the loop. Entries whose file or page is unknown are
     * skipped, and a non-success reply is ignored.
     */
    private void handlePagesUpdate(JsonResponse response) {
        Log.d(TAG, "handlePagesUpdate response=" + response);
        if (response == null) {
            Log.w(TAG, "handlePagesResponse(), no response content!");
            return;
        }

        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<BinderFile> updatedFiles = new ArrayList<>();
            List<BinderFile> addedFiles = new ArrayList<>();
            List<BinderFile> deletedFiles = new ArrayList<>();
            List<Page> addedPages = new ArrayList<>();
            List<Page> updatedPages = new ArrayList<>();
            List<Page> deletedPages = new ArrayList<>();
            JsonData data = response.getData();
            String fileId;
            String operation;
            BinderFile binderFile;
            if (data != null) {
                List<JsonData> files = data.getObjectList("files");
                if (files != null) {
                    for (JsonData jsonData1 : files) {
                        fileId = jsonData1.getString("id");
                        operation = jsonData1.getString("operation");
                        JsonData event = jsonData1.getObject("event");
                        // ADD reuses an existing entry if the id is already known; onFilesAdded
                        // puts it in fileMap either way.
                        if ("ADD".equals(operation)) {
                            binderFile = fileMap.get(fileId);
                            if (binderFile == null) {
                                binderFile = new BinderFile();
                                binderFile.setId(fileId);
                                binderFile.setBinderId(binderId);
                            }

                            addedFiles.add(binderFile);
                        } else if ("UPDATE".equals(operation)) {
                            // UPDATE acts only on files already in fileMap; the upload status
                            // numbers set here are the values this class uses elsewhere for the
                            // same file.
                            binderFile = fileMap.get(fileId);
                            if (binderFile != null) {
                                if (event != null) {
                                    String eventName = event.getString("name");
                                    if ("FILE_UPLOAD".equals(eventName)) {
                                        String uploadStatus = event.getString("upload_status");
                                        if ("UPLOADING".equals(uploadStatus)) {
                                            // Progress is taken as sent; a DONE status sets it to
                                            // 100 instead.
                                            float progress = (float) event.getDouble("progress");
                                            binderFile.setStatus(10);
                                            binderFile.setProgress(progress);
                                        } else if ("DONE".equals(uploadStatus)) {
                                            binderFile.setStatus(30);
                                            binderFile.setProgress(100F);
                                        } else if ("ERROR".equals(uploadStatus)) {
                                            binderFile.setStatus(40);
                                        } else if ("CONVERT_FAILED".equals(uploadStatus)) {
                                        } else if ("CONVERT_INVALID_PASSWORD".equals(uploadStatus)) {
                                        }
                                    } else if ("FILE_CONVERT_STATUS_CHANGED".equals(eventName)) {
                                        int convertStatus = event.getInt("file_convert_status");
                                        // Any convert status of 40 or more is handled as failure,
                                        // and listeners hear about it right away, before the
                                        // onFilesUpdated dispatch below.
                                        if (convertStatus >= 40) {
                                            notifyFileConvertFailed(binderFile);
                                        }
                                    }
                                }
                                updatedFiles.add(binderFile);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // The file leaves fileMap here; the later removal in onFilesDeleted
                            // finds nothing and only notifies.
                            binderFile = fileMap.remove(fileId);
                            if (binderFile != null) {
                                deletedFiles.add(binderFile);
                            }
                        } else if ("PAGE_CREATE".equals(operation)) {
                            // PAGE_CREATE only collects pages not yet in pageMap;
                            // onBinderPagesCreated then stores them.
                            String pageId = jsonData1.getString("page_id");
                            Page page = pageMap.get(pageId);
                            if (page == null) {
                                page = new Page();
                                page.setId(pageId);
                                page.setBinderId(binderId);
                                addedPages.add(page);
                            }
                        } else if ("PAGE_UPDATE".equals(operation)) {
                            String pageId = jsonData1.getString("page_id");
                            Page page = pageMap.get(pageId);
                            if (page != null) {
                                updatedPages.add(page);
                            }
                        } else if ("PAGE_DELETE".equals(operation)) {
                            String pageId = jsonData1.getString("page_id");
                            // PAGE_DELETE only collects known pages; the maps are updated in
                            // onBinderPagesDeleted.
                            Page page = pageMap.get(pageId);
                            if (page != null) {
                                deletedPages.add(page);
                            }
                        }
                    }
                }
            }

            // Dispatch order is added, updated and deleted files, then created and deleted pages;
            // each list is skipped when empty.
            if (!addedFiles.isEmpty()) {
                onFilesAdded(addedFiles);
            }

            if (!updatedFiles.isEmpty()) {
                onFilesUpdated(updatedFiles);
            }

            if (!deletedFiles.isEmpty()) {
                onFilesDeleted(deletedFiles);
            }

            if (!addedPages.isEmpty()) {
                onBinderPagesCreated(addedPages);
            }
            if (!deletedPages.isEmpty()) {
                onBinderPagesDeleted(deletedPages);
            }
        }
    }

    /**
     * Handles the first roster reply by adding a SessionRoster for each roster id not yet known,
     * without telling rosterListener. Media status is recomputed after each addition, and the log
     * policy is refreshed once at the end.
     */
    private void handleRostersResponse(JsonData data) {
        List<JsonData> rosters = data.getObjectList("rosters");
        String rosterId;
        for (JsonData jsonData1 : rosters) {
            rosterId = jsonData1.getString("id");
            // Entries without an id are logged and skipped.
            if (TextUtils.isEmpty(rosterId)) {
                Log.e(TAG, "handleRostersResponse, invalid RosterId");
                continue;
            }

            // The roster is looked up under the id findIdByIdentity gives and stored under its
            // getParticipantId().
            String identity = SessionRoster.findIdByIdentity(meetClient, binderId, rosterId);
            ParticipantState r = rosterMap.get(identity);
            if (r == null) {
                r = new SessionRoster(meetClient, binderId, rosterId);
                rosterMap.put(r.getParticipantId(), r);
                updateMediaStatus();
            }
        }
        refreshServerLogPolicy();

    }

    /**
     * Handles later roster replies: each entry's operation picks enter, leave or update, and any
     * other operation value is ignored.
     */
    private void handleRostersUpdated(JsonData data) {
        List<JsonData> rosters = data.getObjectList("rosters");
        String rosterId;
        String operation;
        for (JsonData jsonData1 : rosters) {
            rosterId = jsonData1.getString("id");
            if (TextUtils.isEmpty(rosterId)) {
                Log.e(TAG, "handleRostersUpdated, invalid RosterId");
                continue;
            }
            operation = jsonData1.getString("operation");
            Log.d(TAG, "handleRostersUpdated rosterId=" + rosterId + " operation=" + operation);
            switch (operation) {
                case "ADD":
                    onRosterEnter(rosterId);
                    break;
                case "DELETE":
                    onRosterLeft(rosterId);
                    break;
                case "UPDATE":
                    onRosterUpdated(rosterId);
                    break;

            }
        }
    }

    /**
     * Counts rosters whose invite response is JOINED and passes count minus one as the roster
     * index, then pushes the current host and presenter state. Example: three joined rosters give
     * index 2. Since setRosterIndex keeps only its first value, the count at the first call with a
     * joined roster fixes the index.
     */
    private void refreshServerLogPolicy() {
        int index = 0;
        for (ParticipantState participantState : rosterMap.values()) {
            // The cast holds because every value put into rosterMap is a SessionRoster.
            SessionRoster sessionRoster = (SessionRoster) participantState;
            if (sessionRoster.getInviteResponse() == SessionRoster.InviteResponse.JOINED) {
                index++;
            }
        }
        // With no joined roster the index is left unset, so the policy cannot yet decide from it.
        if (index > 0) {
            serverLogPolicy.setRosterIndex(index - 1);
        }
        serverLogPolicy.setHost(isHost());
        serverLogPolicy.setPresenter(isPresenter());
    }

    /**
     * Marks the file with status 40 and tells every FileListener; a null file skips the status
     * change but is still passed on.
     */
    private void notifyFileConvertFailed(BinderFile file) {
        Log.d(TAG, "notifyFileConvertFailed, file={}", file);
        if(file != null){
            file.setStatus(40);
        }
        for(FileListener listener: listeners){
            listener.onFileConvertFailed(file);
        }
    }

    /**
     * Each file is stored and then announced to all listeners before the next file is handled.
     */
    private void onFilesAdded(List<BinderFile> files) {
        for (BinderFile f : files) {
            fileMap.put(f.getId(), f);
            for (FileListener listener : listeners) {
                listener.onFileAdded(f);
            }
        }
    }

    private void onFilesDeleted(List<BinderFile> files) {
        for (BinderFile f : files) {
            fileMap.remove(f.getId());
            for (FileListener listener : listeners) {
                listener.onFileDeleted(f);
            }
        }
    }

    private void onFilesUpdated(List<BinderFile> files) {
        for (BinderFile f : files) {
            fileMap.put(f.getId(), f);
            for (FileListener listener : listeners) {
                listener.onFileUpdated(f);
            }
        }
    }

    /**
     * Stores each new page, prunes overdue fixed-type pages, and notifies listeners with whatever
     * is left. If pruning removes every new page, no notice is sent.
     */
    private void onBinderPagesCreated(List<Page> pages) {
        int size = pages.size();
        Log.i(TAG, "onBinderPagesCreated pages=" + size);
        postServerLog(TAG, "onBinderPagesCreated pages=" + size);
        for (Page page : pages) {
            Log.d(TAG, "onBinderPagesCreated page=" + page);
            pageMap.put(page.getId(), page);
            pageList.add(page);
        }
        removeOverduePages(pages);
        if (!pages.isEmpty()) {
            for (FileListener listener : listeners) {
                listener.onPagesCreated(pages);
            }
        }
    }

    /**
     * Removes the pages from both caches and then notifies listeners once with the whole list.
     */
    private void onBinderPagesDeleted(List<Page> pages) {
        int size = pages.size();
        Log.i(TAG, "onBinderPagesDeleted pages=" + size);
        postServerLog(TAG, "onBinderPagesDeleted pages=" + size);
        // The listener list is copied first, so a listener that adds or removes listeners during
        // its callback does not disturb this loop.
        List<FileListener> listenerList = new ArrayList<>(size);
        listenerList.addAll(listeners);
        for (Page page : pages) {
            Log.d(TAG, "onBinderPagesDeleted page=" + page);
            pageMap.remove(page.getId());
            pageList.remove(page);

        }
        for (FileListener listener : listenerList) {
            listener.onPagesDeleted(pages);
        }
    }

    private void handleChatComments(JsonData data) {
        List<JsonData> comments = data.getObjectList("comments");
        // Chat is reported as started only once, on the first reply that carries at least one
        // comment; empty or missing lists change nothing.
        if (!chatStarted && (comments != null && comments.size() != 0)) {
            if (shareListener != null) {
                //start comment status
                shareListener.onShareStarted(MeetFeature.Chat);
            }
            chatStarted = true;
        }
    }

    /**
     * Adds a newly entered roster, recomputes media status, and tells rosterListener. A roster
     * already in the map returns at once, so duplicate enters are neither logged to the server nor
     * reported.
     */
    private void onRosterEnter(String rosterId) {
        Log.d(TAG, "onRosterEnter rosterId= " + rosterId);
        String identity = SessionRoster.findIdByIdentity(meetClient, binderId, rosterId);
        ParticipantState r = rosterMap.get(identity);
        if (r == null) {
            r = new SessionRoster(meetClient, binderId, rosterId);
            rosterMap.put(r.getParticipantId(), r);
        } else {
            return;
        }

        updateMediaStatus();

        if (rosterListener != null) {
            rosterListener.onParticipantEnter(r);
        }

        postServerLog(TAG, "onRosterEnter participant=" + r + " rosterId=" + rosterId + " participant count=" + rosterMap.size());
    }

    /**
     * Removes a leaving roster and reports it; an unknown id is only logged.
     */
    private void onRosterLeft(String rosterItemId) {
        String identity = SessionRoster.findIdByIdentity(meetClient, binderId, rosterItemId);
        ParticipantState r = rosterMap.get(identity);
        // Logged before removal, so the count still includes the leaving participant.
        postServerLog(TAG, "onRosterLeft participant=" + r + " rosterItemId=" + rosterItemId + " participant count=" + rosterMap.size() + " participantId=" + identity);
        if (r != null) {
            rosterMap.remove(r.getParticipantId());
            if (rosterListener != null) {
                rosterListener.onParticipantLeft(r);
            }
        }
    }

    /**
     * Reports an updated roster to rosterListener and recomputes media status.
     */
    private void onRosterUpdated(String rosterItemId) {
        Log.d(TAG, "onRosterUpdated rosterId= " + rosterItemId);
        String identity = SessionRoster.findIdByIdentity(meetClient, binderId, rosterItemId);
        ParticipantState r = rosterMap.get(identity);
        if (r != null) {
            Log.d(TAG, "onRosterUpdate, find the roster!!!");
        } else {
            Log.e(TAG, "onRosterUpdated can't find participant with Id=" + rosterItemId);
            // An unknown id gets a temporary SessionRoster that is passed to the listener but not
            // stored in rosterMap.
            r = new SessionRoster(meetClient, binderId, rosterItemId);
        }
        Log.d(TAG, "onRosterUpdated myRosterId=" + getMyRoster().getParticipantId());
        updateMediaStatus();
        if (rosterListener != null) {
            rosterListener.onParticipantUpdated(r);
        }

        postServerLog(TAG, "onRosterUpdated participant=" + r + " participant count=" + rosterMap.size());
    }

    /**
     * Only records the binder id, a fresh Board and the session id from a start or join reply; the
     * subscriptions start separately in subscribeSession.
     */
    private void parseAndSubscribeSession(final JsonData inData) {
        binderId = inData.getString("board_id");
        boardInfo = new Board();
        boardInfo.setBinderId(binderId);
        sessionId = inData.getString("meet_key");
        Log.w(TAG, "parseAndSubscribeSession mBinderId=" + binderId + " mSessionId=" + sessionId);
    }

    /**
     * Sends a prepared start or join request. On success it records the session, reports sessionId
     * to the callback and then subscribes to the session. A completed failure goes to
     * callback.onError, and a reply that is neither successful nor completed is only logged.
     */
    public void sendFenvaRia(ApiRequest request, final ResultListener<String> callback) {
        // The request may carry the meet password, so its content is not logged.
        Log.d(TAG, "sendFenvaRia");
        meetClient.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                if (response.isSuccess()) {
                    JsonData inData = response.getData();
                    parseAndSubscribeSession(inData);
                    if (callback != null) {
                        // The callback hears the session id before subscribeSession runs, so it
                        // already sees binderId and sessionId set.
                        callback.onSuccess(sessionId);
                    }

                    subscribeSession();
                } else if (response.isCompleted()) {
                    int error1 = response.getErrorCode();
                    String desc = response.getErrorDescription();
                    Log.e(TAG, "joinMeet OnResponse = " + error1 + " desc=" + desc);
                    callback.onError(error1, desc);
                } else {
                    Log.e(TAG, "joinMeet OnResponse, the request is pending, waiting for success");
                }
            }
        });
    }

    /**
     * Builds a POST_LOG request for the current binder with a one-element array holding the
     * platform name and the formatted message, and sends it. Failures are only logged locally.
     */
    private void sendServerLog(final String tag, final String message) {
        ApiRequest header = new ApiRequest("POST_LOG");
        // Every log message gets its own random request id.
        header.setRequestId(UUID.randomUUID().toString());
        header.setObjectId(binderId);
        JSONArray array = new JSONArray();
        try {
            JSONObject jsonObject;
            ServerLogMessage serverLogMessage;
            jsonObject = new JSONObject();
            jsonObject.put("platform", "Android");
            serverLogMessage = new ServerLogMessage(tag, message);
            jsonObject.put("message", serverLogMessage.toString());
            array.put(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        header.putData("log", array);
        meetClient.sendRequest(header, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                if (!response.isSuccess()) {
                    Log.e(TAG, "postServerLog->onResponse error=" + response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Looks up the user's board for a meeting key and reports it as a UserBinder whose binder id
     * is the user id. An empty key returns without calling the callback. A success reply without
     * data reports null, which QueryMeetCallback treats as not being the owner.
     */
    private void queryMeet(String key, final ResultListener<UserBinder> callback) {
        if (StringUtils.isEmpty(key)) {
            Log.w(TAG, "queryMeet(), <meetId> cannot be empty!");
            return;
        }

        ApiRequest request = new ApiRequest("USER_QUERY_USERBOARD_BY_MEET_KEY");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(meetClient.getUserId());
        request.putData("meet_key", key);
        request.putData("query_local", true);
        Log.d(TAG, "queryMeet(), req={}", request);
        meetClient.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    UserBinder binder1 = null;
                    JsonData data = response.getData();
                    if (data != null) {
                        String id = data.getString("id");
                        binder1 = new UserBinder();
                        binder1.setId(id);
                        binder1.setBinderId(meetClient.getUserId());
                    }

                    if (callback != null) {
                        callback.onSuccess(binder1);
                    }

                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Subscribes to the binder's comments list under commentsRequestId. Both reply paths feed
     * handleChatComments, and only the chat-started notice depends on them.
     */
    private void subscribeChatMessages() {
        ApiRequest header = new ApiRequest("RETRIEVE_LIST");
        header.setRequestId(commentsRequestId);
        header.setObjectId(getBinderId());
        header.setSubscribe(true);
        header.putData("property", "comments");
        // The listener is bound to the same id the request carries, so replies for that id reach
        // it.
        meetClient.loadBinder(commentsRequestId, new BinderSdkApi.ProgressListener() {
            @Override
            public void onProgress(JsonResponse response, String requestId) {
                if (response.isSuccess()) {
                    handleChatComments(response.getData());
                } else {
                    Log.w(TAG, "subscribeChatMessages onExecute error!");
                }
            }

            @Override
            public void onError(JsonResponse response, String requestId) {
                if (response.isSuccess()) {
                    handleChatComments(response.getData());
                } else {
                    Log.w(TAG, "subscribeChatMessages onResponse invalid response!");
                }

            }
        });
        meetClient.cancelRequest(header);
    }

    /**
     * Builds the session event subscriber once and wires its listeners to this class's listeners
     * and log calls. The subscribe call at the end runs on every invocation, even when the
     * subscriber already exists.
     */
    private void subscribeEvents() {
        Log.w(TAG, "subscribeEvents");
        if (eventHandler == null) {
            eventHandler = new MeetSessionSubscriber(meetClient, binderId);
            eventHandler.setMeetingStateListener(new MeetSessionSubscriber.MeetingStateListener() {
                @Override
                public void onSessionReady() {
                    Log.w(TAG, "subscribeEvents->onSessionReady");
                    postServerLog(TAG, "onSessionReady retrieve pages");
                    subscribeRosterList();
                    retrievePages(null);
                    if (sessionListener != null) {
                        sessionListener.onSessionReady(sessionId);
                    }
                }

                @Override
                public void onSessionEnded() {
                    Log.w(TAG, "onSessionEnded ");
                    postServerLog(TAG, "onSessionEnded");
                    // With a save-files listener set, the end notice waits: the handler created
                    // here forwards onSessionEnded only when saving succeeds, and a failed save
                    // never reports the end.
                    if (saveMeetFilesListener != null) {
                        saveMeetFilesHandler = new SaveMeetFilesHandler() {
                            @Override
                            public void onSaveResult(boolean succeeded) {
                                Log.i(TAG, "SaveMeetFilesHandler: result={}", succeeded);
                                if (sessionListener != null && succeeded) {
                                    sessionListener.onSessionEnded();
                                }
                            }
                        };
                        saveMeetFilesListener.saveMeetFiles(getSessionId(), saveMeetFilesHandler);
                        // Returning here keeps the direct onSessionEnded call below from firing as
                        // well.
                        return;
                    }
                    if (sessionListener != null) {
                        sessionListener.onSessionEnded();
                    }
                }

                @Override
                public void onLockStatusChanged() {
                    postServerLog(TAG, "onSessionLockStateChange");
                    if (sessionListener != null) {
                        sessionListener.onSessionLockStateChanged();
                    }
                }

                @Override
                public void onSessionExpired() {
                    Log.w(TAG, "onSessionExpired ");
                    postServerLog(TAG, "onSessionExpired");
                    if (sessionListener != null) {
                        sessionListener.onSessionExpired();
                    }
                }

                @Override
                public void onConferenceStarted() {
                    Log.w(TAG, "onSessionUpdated ");

                    if (sessionListener != null) {
                        sessionListener.onSessionUpdated();
                    }
                }

                @Override
                public void onElapsedTime(long timeInSeconds) {
                    Log.w(TAG, "onSessionTimeElapsed timeInSeconds=" + timeInSeconds);
                    postServerLog(TAG, "onSessionTimeEasped timeInSeconds=" + timeInSeconds);
                    if (sessionListener != null) {
                        sessionListener.onSessionTimeElapsed(timeInSeconds);
                    }
                }

                @Override
                public void onHostChanged() {
                    // The log policy is refreshed with the current host state before the change is
                    // logged, so a new host can turn server logging on first.
                    serverLogPolicy.setHost(isHost());
                    postServerLog(TAG, "onPresenterChange");
                    if (rosterListener != null) {
                        rosterListener.onHostChanged();
                    }
                }

                @Override
                public void onPresenterChanged() {
                    serverLogPolicy.setPresenter(isPresenter());
                    postServerLog(TAG, "onPresenterChange");
                    if (rosterListener != null) {
                        rosterListener.onPresenterChanged();
                    }
                }
            });
            eventHandler.setConnectionListener(new MeetSessionSubscriber.ConnectionListener() {
                // Set by the first disconnect and never cleared, so reconnects are reported only
                // after at least one disconnect has been seen.
                boolean isDisconnected = false;

                @Override
                public void onDisconnected() {
                    Log.d(TAG, "onDisconnected ");
                    postServerLog(TAG, "onDisconnected");
                    if (sessionListener != null) {
                        sessionListener.onDisconnected();
                    }
                    isDisconnected = true;
                }

                @Override
                public void onTimeout() {
                    Log.d(TAG, "onReconnectingTimeout");
                    postServerLog(TAG, "onReconnectingTimeout");
                    if (sessionListener != null) {
                        sessionListener.onReconnectingTimeout();
                    }
                }

                @Override
                public void onReconnected() {
                    Log.d(TAG, "onReconnected ");
                    postServerLog(TAG, "onReconnected isDisconnected=" + isDisconnected);
                    if (sessionListener != null && isDisconnected) {
                        sessionListener.onReconnected();
                    }
                }
            });
            eventHandler.setAudioStateListener(new MeetSessionSubscriber.AudioStateListener() {
                @Override
                public void onMutedByHost() {
                    postServerLog(TAG, "onAudioMutedByHost");
                }

                @Override
                public void onUnmutedByHost() {
                    postServerLog(TAG, "onAudioUnmutedByHost");
                }


                // The audio conference flag is true after start or update and false after end.
                @Override
                public void onAudioConferenceStarted() {
                    postServerLog(TAG, "onAudioConfStarted");
                    audioConfStarted = true;

                }

                @Override
                public void onAudioConferenceEnded() {
                    postServerLog(TAG, "onAudioConfEnded");
                    audioConfStarted = false;
                }

                @Override
                public void onAudioConferenceUpdated() {
                    postServerLog(TAG, "onAudioConfUpdated");
                    audioConfStarted = true;
                }
            });
            eventHandler.setVideoConferenceListener(new MeetSessionSubscriber.VideoConferenceListener() {
                @Override
                public void onVideoConferenceStarted() {
                    postServerLog(TAG, "onVideoConfStarted");
                    videoConfStarted = true;
                }
            });
            eventHandler.setDocumentShareListener(new MeetSessionSubscriber.DocumentShareListener() {
                @Override
                public void onVideoFinished(String pageItemId) {

                    if (isCoBrowsing()) {
                        Log.d(TAG, "onCoBrowseStarted");
                        postServerLog(TAG, "onCoBrowseStarted pageItemId=" + pageItemId);
                        // Remembered so that the matching pause below can be recognised as the
                        // co-browse stopping.
                        coBrowsePageItemId = pageItemId;
                        if (shareListener != null) {
                            shareListener.onShareStarted(MeetFeature.CoBrowse);
                        }
                    } else {
                        Log.d(TAG, "onScreenShareStarted");
                        postServerLog(TAG, "onScreenShareStarted pageItemId=" + pageItemId);
                        if (shareListener != null) {
                            shareListener.onShareStarted(MeetFeature.ScreenShare);
                        }
                    }
                }

                @Override
                public void onVideoPaused(String pageItemId) {
                    // Only a pause for the remembered co-browse item reports CoBrowse stopped and
                    // clears it; any other item id reports ScreenShare stopped.
                    if (coBrowsePageItemId != null && coBrowsePageItemId.equals(pageItemId)) {
                        Log.d(TAG, "onCoBrowseStopped");
                        postServerLog(TAG, "onCoBrowseStopped pageItemId=" + pageItemId);
                        coBrowsePageItemId = null;
                        if (shareListener != null) {
                            shareListener.onShareStopped(MeetFeature.CoBrowse);
                        }
                    } else {
                        Log.d(TAG, "onScreenShareStopped");
                        postServerLog(TAG, "onScreenShareStopped pageItemId=" + pageItemId);
                        if (shareListener != null) {
                            shareListener.onShareStopped(MeetFeature.ScreenShare);
                        }
                    }
                }


                @Override
                public void onDocumentShareEnded() {
                    postServerLog(TAG, "onScreenShareConfEnded");
                    screenShareConfStarted = false;
                }

                @Override
                public void onDocumentShareUpdated() {
                    postServerLog(TAG, "onScreenShareConfUpdated");
                    screenShareConfStarted = true;
                }

                @Override
                public void onDocumentShareStarted() {
                    postServerLog(TAG, "onScreenShareConfStarted");
                    screenShareConfStarted = true;
                }

                // These two callbacks only write server logs.
                @Override
                public void onVideoResumed() {
                    postServerLog(TAG, "onScreenSharePaused");
                }

                @Override
                public void onShareInterrupted() {
                    postServerLog(TAG, "onScreenShareResumed");
                }
            });
            eventHandler.setPageSharingListener(new MeetSessionSubscriber.PageSharingListener() {
                // Laser pointer and video status callbacks are accepted and ignored.
                @Override
                public void onLaserPointCleared(String pageId) {
                }

                @Override
                public void onLaserPointMoved(String pagedId, long position, long duration) {
                }

                @Override
                public void onVideoStatusUpdated(String fileId, int status, long timestamp) {
                }

                @Override
                public void onPageSharingSwitched() {
                    // TalvaVia is reported only when isPageSharingStarted holds, which also
                    // records the shared page.
                    if (isPageSharingStarted()) {
                        Log.d(TAG, "onPageSharingSwitched fileShareStarted");
                        postServerLog(TAG, "onPageSharingSwitched fileShareStarted");

                        if (shareListener != null) {
                            shareListener.onShareStarted(MeetFeature.TalvaVia);
                        }
                    } else {
                        postServerLog(TAG, "onPageSharingSwitched there isn't sharing Page");
                        Log.i(TAG, "onPageSharingSwitched there isn't sharing page!!!");
                    }
                }

                @Override
                public void onPageSharingStopped() {
                    postServerLog(TAG, "onPageSharingStopped");
                    if (shareListener != null) {
                        // TalvaVia is reported stopped only if the SDK no longer shows a
                        // non-fixed page being shared.
                        if (!isPageSharingStarted()) {
                            shareListener.onShareStopped(MeetFeature.TalvaVia);
                        }
                    }
                }
            });

            eventHandler.setRecordingListener(new MeetSessionSubscriber.RecordingListener() {

                @Override
                public void onRecordingStatusChanged(int state) {
                    Log.d(TAG, "onRecordStateChanged state=" + state);
                    postServerLog(TAG, "onRecordStateChanged state=" + state);
                    if (sessionListener != null) {
                        sessionListener.onRecordStateChanged(state);
                    }
                }
            });
        }

        // Runs on every call, including calls where the listeners were already wired.
        eventHandler.subscribeEvents();
    }

    /**
     * Replaces any previous roster subscription with a new one under a fresh id.
     */
    private void subscribeRosterList() {
        postDebugLog("subscribeRosterList");
        cancelRosterRequest();

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        rosterRequestId = UUID.randomUUID().toString();
        req.setRequestId(rosterRequestId);
        req.setObjectId(binderId);
        req.putData("property", "rosters");
        req.setSubscribe(true);

        // The progress path carries the full roster list for handleRostersResponse; the other path
        // carries per-roster operations for handleRostersUpdated. Non-success replies are ignored
        // on both.
        meetClient.loadBinder(rosterRequestId, new BinderSdkApi.ProgressListener() {
            @Override
            public void onProgress(JsonResponse response, String requestId) {
                if (response.isSuccess()) {
                    JsonData data = response.getData();
                    handleRostersResponse(data);
                }

            }

            @Override
            public void onError(JsonResponse response, String requestId) {
                if (response.isSuccess()) {
                    JsonData data = response.getData();
                    handleRostersUpdated(data);
                }

            }
        });
        meetClient.cancelRequest(req);
    }

    /**
     * Events are subscribed before chat comments; both need binderId already set by
     * parseAndSubscribeSession.
     */
    private void subscribeSession() {
        subscribeEvents();
        subscribeChatMessages();
    }

    /**
     * The comments id is kept after leaving, so a later subscribeChatMessages reuses the same id.
     */
    private void cancelCommentsRequest() {
        if (commentsRequestId != null) {
            meetClient.leaveBinder(commentsRequestId);
        }
    }

    /**
     * The pages id is cleared after leaving, so a second call does nothing.
     */
    private void cancelPagesRequest() {
        if (StringUtils.isEmpty(pagesRequestId)) {
            return;
        }

        meetClient.leaveBinder(pagesRequestId);
        pagesRequestId = null;
    }

    private void cancelRosterRequest() {
        if(rosterRequestId != null){
            meetClient.leaveBinder(rosterRequestId);
            rosterRequestId = null;
        }
    }

    @Override
    public void init(BinderSdkApi meetClient, SessionListener sessionListener, RosterListener rosterListener) {
        Log.w(TAG, "init");
        this.meetClient = meetClient;
        this.sessionListener = sessionListener;
        this.rosterListener = rosterListener;

        commentsRequestId = UUID.randomUUID().toString();
        EventBus.getDefault().register(this);
    }

    @Override
    public void startMeet(SessionTypes.SessionConfig config, final ResultListener<String> callback) {
        Log.d(TAG, "startMeet topic=" + config.topic + " meetBinderId=" + config.meetBinderId + " originalBinderId=" + config.originalBinderId);
        ApiRequest req = new ApiRequest("START_MEET");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(config.topic)) {
            req.putData("topic", config.topic);
        }

        if (!TextUtils.isEmpty(config.originalBinderId)) {
            req.putData("original_board_id", config.originalBinderId);
        }

        if (!TextUtils.isEmpty(config.meetBinderId)) {
            req.putData("board_id", config.meetBinderId);
        }
        req.putData("auto_recording", config.autoRecordEnabled);
        // Every started meeting is requested as flexible.
        req.putData("is_flexible", true);
        JSONObject jsonObject;
        List<JSONObject> tags = new ArrayList<>();
        try {
            // Audio calls and UC calls share the same call-flag tag, with the value "true".
            if (config.isAudioCall || config.isUCCall) {
                Log.d(TAG, "startMeet: call enabled");
                jsonObject = new JSONObject();
                jsonObject.put("key", "API_MXCallFlag");
                jsonObject.put("value", Boolean.TRUE.toString());
                tags.add(jsonObject);
            }

            if (config.allVideoOn) {
                jsonObject = new JSONObject();
                jsonObject.put("key", "API_all_video_on");
                jsonObject.put("value", "1");
                tags.add(jsonObject);
            }
            if (config.hostVideoOn) {
                jsonObject = new JSONObject();
                jsonObject.put("key", "API_host_video_on");
                jsonObject.put("value", "1");
                tags.add(jsonObject);
            }
            if (config.participantVideoOn) {
                jsonObject = new JSONObject();
                jsonObject.put("key", "API_participant_video_on");
                jsonObject.put("value", "1");
                tags.add(jsonObject);
            }
            if (config.hostMuteParticipantOn) {
                jsonObject = new JSONObject();
                jsonObject.put("key", "API_mute_participants_upon_entry");
                jsonObject.put("value", "1");
                tags.add(jsonObject);
            }
            if (config.isVideoDisabled) {
                // The disable-video tag is sent only when starting without an existing meeting
                // binder id.
                if (TextUtils.isEmpty(config.meetBinderId)) {
                    Log.d(TAG, "startMeet: video disabled");
                    jsonObject = new JSONObject();
                    jsonObject.put("key", "API_disable_video");
                    jsonObject.put("value", "1");
                    tags.add(jsonObject);
                }
            }
            Log.d(TAG, "startMeet: set recording control");
            // The recording-control tag is added on every run that reaches it, so tags is empty
            // only if a JSONException stopped the block earlier.
            jsonObject = new JSONObject();
            jsonObject.put("key", "API_sdk_hide_recording_ctrl");
            jsonObject.put("value", config.hideRecordingCtrl ? "1" : "0");
            tags.add(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "startMeet: tags={}", tags);
        if (!tags.isEmpty()) {
            req.putData("tags", tags);
        }

        // A personal room reuses its own meeting key.
        if (config.personalRoom != null) {
            req.putData("meet_key", config.personalRoom.getMeetSessionKey());
        }

        req.putData("iscall", config.isUCCall);

        req.putData("is_restart", config.isRestart);

        Log.d(TAG, "startMeet(), request=" + req);
        meetClient.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                if (response.isSuccess()) {
                    JsonData data = response.getData();
                    parseAndSubscribeSession(data);
                    if (callback != null) {
                        callback.onSuccess(sessionId);
                    }

                    subscribeSession();
                } else if (response.isCompleted()) {
                    int errorCode = response.getErrorCode();
                    String desc = response.getErrorDescription();
                    Log.e(TAG, "startMeet, OnResponse = " + errorCode + " desc=" + desc);
                    callback.onError(errorCode, desc);
                } else {
                    Log.e(TAG, "startMeet, OnResponse, the request is pending, waiting for success");
                }
            }
        });
    }

    @Override
    public void joinMeet(final String sessionId, final String rosterName, final String rosterEmail, final String password, final ResultListener<String> callback) {
        Log.d(TAG, "joinMeet sessionId=" + sessionId);
        final ApiRequest request = new ApiRequest("JOIN_MEET");
        request.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(sessionId)) {
            request.putData("meet_key", sessionId);
        }

        if (!TextUtils.isEmpty(rosterName)) {
            request.putData("my_roster_name", rosterName);
        }

        if (!TextUtils.isEmpty(rosterEmail)) {
            request.putData("my_roster_email", rosterEmail);
        }

        if (!TextUtils.isEmpty(password)) {
            request.putData("password", password);
        }

        queryMeet(sessionId, new QueryMeetCallback(this, request, callback));
    }

    @Override
    public void stopPageSharing(final ResultListener<Void> callback) {
        postDebugLog("stopPageSharing mSdk=" + meetClient);
        if (meetClient == null) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }

        ApiRequest request = new ApiRequest("STOP_PAGE_SHARING");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);
        meetClient.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                if(response.isSuccess()){
                    if(callback != null){
                        callback.onSuccess(null);
                    }
                }else{
                    String error = response.getErrorDescription();
                    int code = response.getErrorCode();
                    postDebugLog("stopPageSharing failed with error=" + error + " errorCode=" + code);
                    if(callback != null){
                        callback.onError(code, error);
                    }
                }
            }
        });
    }

    @Override
    public void deleteFiles(List<? extends BinderItem> files, final ResultListener<Void> callback) {
        if (files == null || files.isEmpty()) {
            Log.w(TAG, "deleteFiles(), <files> cannot be empty");
            return;
        }
        postServerLog(TAG, "deleteFiles files=" + files);
        ApiRequest request = new ApiRequest("DELETE_FILE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);
        // The request is marked silent when the client reports this binder as joined.
        if (meetClient.isJoined(binderId)) {
            request.setSilent(true);
        }

        List<String> fileIds = new ArrayList<>();
        for (BinderItem file : files) {
            fileIds.add(file.getId());
        }
        request.putData("files", fileIds);

        Log.d(TAG, "deleteFiles(), req={}", request);
        meetClient.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                if(response.getStatus() == JsonResponse.ResponseStatus.SUCCESS){
                    if(callback != null){
                        callback.onSuccess(null);
                    }
                }else{
                    postServerLog(TAG, "deleteFiles with error=" + response);
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void switchToMeet(final ResultListener<Void> callback) {
        if (StringUtils.isEmpty(binderId)) {
            Log.w(TAG, "switchToMeet: no binder id!");
            return;
        }

        postDebugLog("switchToMeet()");
        ApiRequest request = new ApiRequest("UPDATE_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);
        request.putData("iscall", false);

        Log.d(TAG, "switchToMeet(), request={}", request);
        meetClient.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    postDebugLog("switchToMeet() success!");
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    postDebugLog("switchToMeet() failed!");
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void inviteToMeet(List<String> phoneNumbers, List<String> emails, List<String> userIds, List<String> uniqueIds, List<String> teamIds, Map<String, List<String>> crossOrgUniqueIds, String inviteText, final ResultListener<Void> callback) {
        ApiRequest request = new ApiRequest("MEET_INVITE_IN_MEET");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);
        if (!CollectionUtils.isEmpty(phoneNumbers)) {
            request.putData("phone_nums", phoneNumbers);
        }
        if (null != emails && !emails.isEmpty()) {
            request.putData("emails", emails);
        }
        if (null != userIds && !userIds.isEmpty()) {
            request.putData("user_ids", userIds);
        }
        if (null != uniqueIds && !uniqueIds.isEmpty()) {
            request.putData("unique_ids", uniqueIds);
        }

        if (null != teamIds && !teamIds.isEmpty()) {
            request.putData("team_ids", teamIds);
        }
        // Each org becomes one entry, e.g. a map of "o1" to ["u1"] is sent as
        // [{"org_id":"o1","unique_ids":["u1"]}].
        if (null != crossOrgUniqueIds && !crossOrgUniqueIds.isEmpty()) {

            List<Map<String, Object>> crossOrgs = new ArrayList<>();
            for (String orgId : crossOrgUniqueIds.keySet()) {
                Map<String, Object> crossOrg = new HashMap<>();
                crossOrg.put("org_id", orgId);
                crossOrg.put("unique_ids", crossOrgUniqueIds.get(orgId));
                crossOrgs.add(crossOrg);
            }

            request.putData("cross_org_unique_ids", crossOrgs);
        }

        postDebugLog("inviteToMeet(), req = " + request);
        meetClient.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                if(response.isSuccess()){
                    postDebugLog("inviteToMeet(), success");
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }else{
                    String error = response.getErrorDescription();
                    int code = response.getErrorCode();
                    postDebugLog("inviteToMeet(), failed with error=" + error + " errorCode=" + code);
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public ParticipantState getRosterByRid(long rid) {
        ParticipantState l = null;
        for (ParticipantState e : rosterMap.values()) {
            SessionRoster roster = (SessionRoster) e;
            if (roster.getSsrc() == rid) {
                l = roster;
                break;
            }
        }
        return l;
    }

    @Override
    public boolean isPageSharingNotCoBrowsing() {
        if (!isPageSwitched()) {
            return false;
        }

        Page sharingPage = getSharingPage();
        if (sharingPage == null) {
            return false;
        }

        return sharingPage.isFixedType() && !isCoBrowsing();
    }

    @Override
    public void lockMeet(final ResultListener<Void> callback) {
        ApiRequest request = new ApiRequest("MEET_LOCK");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);

        Log.d(TAG, "lockMeet: req={}", request);
        meetClient.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                if(response.getStatus() == JsonResponse.ResponseStatus.SUCCESS){
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }


    @Override
    public UserBinder getUserBoard() {
        String userBoardId = meetClient.getStringValue(binderId, "", "user_board");
        UserBinder userBinder = null;
        if (!StringUtils.isEmpty(userBoardId)) {
            userBinder = new UserBinder();
            userBinder.setId(userBoardId);
            userBinder.setBinderId(meetClient.getUserId());
        }
        return userBinder;
    }

    @Override
    public boolean isFlexible() {
        if (meetClient == null) {
            return false;
        }
        return meetClient.checkPermission(binderId, null, "is_flexible");
    }

    @Override
    public ParticipantState getRosterById(String id) {
        return rosterMap.get(id);
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public void addListener(FileListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(FileListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void fetchRecordingUrl(final ResultListener<String> callback) {
        postDebugLog("fetchRecordingUrl");
        ApiRequest request = new ApiRequest("GET_MEET_RECORDING_PUBLIC_URL");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);
        request.putOption("supress_feed", Boolean.TRUE);
        meetClient.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                if(response.isSuccess()) {
                    String url = null;
                    JsonData data = response.getData();
                    if(data != null){
                        url = data.getString("url");
                    }
                    if(callback != null){
                        callback.onSuccess(url);
                    }
                }
                else{
                    postDebugLog("fetchRecordingUrl failed with error=" + response.getErrorDescription());
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public List<BinderFile> getFiles() {
        return new ArrayList<>(fileMap.values());
    }

    @Override
    public List<BinderEntity> getPages() {
        return pageList;
    }

    @Override
    public Page getPageById(String fileId) {
        if (fileId == null) {
            return null;
        }

        return pageMap.get(fileId);
    }

    @Override
    public boolean hasActiveComponent() {
        boolean isAudioVideoActive = false;
        for (ParticipantState participantState : rosterMap.values()) {
            if (participantState.getVideoStatus() != ParticipantState.VideoStatus.None ||
                    participantState.getAudioStatus() != ParticipantState.AudioStatus.None) {
                isAudioVideoActive = true;
                break;
            }
        }
        return isAudioVideoActive;
    }


    @Override
    public boolean isHost() {
        if (meetClient == null) {
            return false;
        }
        return meetClient.checkPermission(binderId, null, "is_host");
    }

    @Override
    public void setHostTo(final ParticipantState participantState, final ResultListener<Boolean> callback) {
        postDebugLog("setHostTo participant=" + participantState);
        ApiRequest request = new ApiRequest("SET_HOST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);
        request.putData("roster_id", ((SessionRoster) participantState).getId());
        meetClient.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                if (response.isSuccess()) {
                    callback.onSuccess(Boolean.TRUE);
                } else {
                    Log.e(TAG, "setHostTo failed to set host to " + ((SessionRoster) participantState).getEmail());
                    postDebugLog("setHostTo failed error=" + response.getErrorDescription());
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void setSaveMeetFilesListener(SaveMeetFilesListener listener) {
        Log.i(TAG, "setSaveMeetFilesListener: listener={}", listener);
        saveMeetFilesListener = listener;
    }

    @Override
    public ParticipantState getPresenterRoster() {
        if (meetClient == null) {
            return null;
        }

        String presenterRosterId = meetClient.getStringValue(binderId, null, "presenter_roster");
        if (presenterRosterCache == null || !StringUtils.isEqual(presenterRosterCache.getParticipantId(), presenterRosterId)) {
            presenterRosterCache = new SessionRoster(meetClient, binderId, presenterRosterId);
        }

        return presenterRosterCache;
    }

    @Override
    public boolean isChatStarted() {
        return chatStarted;
    }

    @Override
    public int getRecordingStatus() {
        if (meetClient == null) {
            return 0;
        } else {
            return meetClient.getIntValue(binderId, null, "recording_status");
        }
    }

    public boolean isPageSwitched() {
        // False when there is no client or no binder id yet; otherwise read from
        // page_share_is_started.
        if (!(this.meetClient == null || TextUtils.isEmpty(this.binderId))) {
            boolean isStarted = this.meetClient.checkPermission(this.binderId, null, "page_share_is_started");
            Log.d(TAG, "isPageSwitched switched=" + isStarted);
            return isStarted;
        }
        return false;
    }

    @Override
    public synchronized void postServerLog(final String tag, final String message) {

        if (meetClient == null || TextUtils.isEmpty(binderId)) {
            Log.e(TAG, "postServerLog isdk is invalid!");
            return;
        }

        if (!serverLogPolicy.isServerLogEnabled()) {
            return;
        }

        // Calls on the main thread send immediately; other threads post the send to handler, which
        // runs it on the thread whose looper it is bound to.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            sendServerLog(tag, message);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sendServerLog(tag, message);
                }
            });
        }
    }

    @Override
    public void setShareListener(ShareListener shareListener) {
        this.shareListener = shareListener;
    }

    @Override
    public void retrievePages(final ResultListener<List<BinderEntity>> callback) {
        final String tag = "retrievePages";

        postServerLog(TAG, tag);
        cancelPagesRequest();

        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        pagesRequestId = UUID.randomUUID().toString();
        // The listener is registered under the new id before the request is given that same id.
        meetClient.loadBinder(pagesRequestId, new BinderSdkApi.ProgressListener() {
            @Override
            public void onProgress(JsonResponse response, String requestId) {
                handlePagesResponse(response, callback);
            }

            @Override
            public void onError(JsonResponse response, String requestId) {
                handlePagesUpdate(response);
            }
        });
        request.setRequestId(pagesRequestId);
        request.setObjectId(binderId);
        request.setSubscribe(true);
        // The is_load_pages filter is added to the files-property request.
        request.addFilter("is_load_pages");
        request.putData("property", "files");
        Log.d(TAG, tag + "(), req=" + request);
        meetClient.cancelRequest(request);
    }

    @Override
    public void getRecordingUrl(final EventNotifier notifier) {
        ApiRequest request = new ApiRequest("GET_MEET_RECORDING_PUBLIC_URL");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);
        request.putOption("supress_feed", Boolean.TRUE);
        meetClient.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                if (response.isSuccess()) {
                    String url = null;
                    JsonData inData = response.getData();
                    if (inData != null) {
                        url = inData.getString("url");
                    }
                    if (notifier != null) {
                        notifier.notifyEvent(url, null, null);
                    }
                } else {
                    if (notifier != null) {
                        notifier.notifyError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public Page getSharingPage() {
        Page fileBinder = null;
        if (meetClient != null && binderId != null) {
            String pageId = meetClient.getStringValue(binderId, null, "page_share_sharing_page");
            if (StringUtils.isNotEmpty(pageId)) {
                fileBinder = pageMap.get(pageId);
                if (fileBinder == null) {
                    fileBinder = new Page();
                    fileBinder.setBinderId(binderId);
                    fileBinder.setId(pageId);
                    pageMap.put(pageId, fileBinder);
                }
            }
        }
        return fileBinder;
    }

    @Override
    public boolean isPageSharingStarted() {
        if (!isPageSwitched()) {
            return false;
        }

        Page sharingPage = getSharingPage();
        if (sharingPage == null || sharingPage.isFixedType()) {
            return false;
        }

        if (isCoBrowsing()) {
            return false;
        }

        this.sharingPage = sharingPage;
        return true;
    }

    @Override
    public Page getSharedPageInList() {
        if (sharingPage != null) {
            for (BinderEntity f : pageList) {
                if (sharingPage.equals(f)) {
                    return sharingPage;
                }
            }
        }

        return null;
    }

    @Override
    public boolean hasCallFlagTag() {
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);
        request.putData("property", "tags");

        // Sent synchronously, so the reply has set the flag before it is read.
        final AtomicBoolean hasCallFlagTag = new AtomicBoolean(false);
        meetClient.postRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                if(response.isSuccess()){
                    JsonData inData = response.getData();
                    if(inData != null){

                        List<JsonData> tags = inData.getObjectList("tags");
                        if(tags != null){
                            for(JsonData tagData: tags){
                                KeyValueEntry entry = new KeyValueEntry();
                                entry.setId(tagData.getString("id"));
                                entry.setBinderId(binderId);
                                // The entry is built with only its id and binder id; its key and
                                // value come from KeyValueEntry's own getters.
                                if ("API_MXCallFlag".equals(entry.getKey()) &&
                                        Boolean.TRUE.toString().equals(entry.getValue())) {
                                    hasCallFlagTag.set(true);
                                }
                            }
                        }
                    }
                }
            }
        });

        return hasCallFlagTag.get();
    }

    @Override
    public boolean isOtherVideoStarted() {
        // True only when the session_video_status value equals 10.
        long videoStatus = meetClient.getLongValue(binderId, null, "session_video_status");
        Log.d(TAG, "isOtherVideoStarted, binderId={}, status={}", binderId, videoStatus);
        return videoStatus == 10;
    }

    @Override
    public String getMeetShareActionRoster() {
        if (binderId == null) {
            Log.e(TAG, "getMeetShareActionRoster, Meet isn't initialized!");
            return null;
        }
        return meetClient.getStringValue(binderId, "", "page_share_actor_id");
    }

    @Override
    public void leaveMeet(final ResultListener<Boolean> callback) {
        postServerLog(TAG, "leaveMeet mSessionId=" + sessionId);
        if (!TextUtils.isEmpty(sessionId)) {
            ApiRequest request = new ApiRequest("LEAVE_MEET");
            request.setRequestId(UUID.randomUUID().toString());
            request.putData("meet_key", sessionId);
            meetClient.sendRequest(request, new BinderSdkApi.ErrorListener() {
                @Override
                public void onError(JsonResponse response, String requestId) {
                    if (callback == null) {
                        return;
                    }
                    if (!response.isSuccess() && !response.isIgnorableError()) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    } else {
                        callback.onSuccess(Boolean.TRUE);
                    }
                }
            });
        } else if (callback != null) {
            callback.onSuccess(Boolean.TRUE);
        } else {
            Log.w(TAG, "leaveMeet mSessionId is null!");
        }
    }

    @Override
    public void endMeet(final ResultListener<Boolean> callback) {
        if (!TextUtils.isEmpty(sessionId)) {
            ApiRequest request = new ApiRequest("END_MEET");
            request.setRequestId(UUID.randomUUID().toString());
            request.putData("meet_key", sessionId);
            meetClient.sendRequest(request, new BinderSdkApi.ErrorListener() {
                @Override
                public void onError(JsonResponse response, String requestId) {
                    // Replies that are not yet completed are ignored, so the callback fires only
                    // once, on the completed reply.
                    if (!response.isCompleted()) {
                        return;
                    }
                    if (response.isSuccess()) {
                        callback.onSuccess(Boolean.TRUE);
                    } else {
                        Log.w(TAG, "endMeet response=" + response.toString());
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            });
        }
    }

    @Override
    public void setMyselfAsPresenter(boolean grabOnIdle, final ResultListener<Boolean> callback) {
        postDebugLog("setPresenterTo participant=" + getMyRoster());
        ApiRequest request = new ApiRequest("SET_PRESENTER");
        request.setObjectId(binderId);
        request.setRequestId(UUID.randomUUID().toString());
        if (grabOnIdle) {
            request.putData("GRAB_ON_IDLE", Boolean.TRUE);
        }
        request.putData("roster_id", ((SessionRoster) getMyRoster()).getId());
        meetClient.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                if (response.isSuccess()) {
                    callback.onSuccess(Boolean.TRUE);
                } else {
                    Log.e(TAG, "setPresenterTo failed to set presenter to " + ((SessionRoster) getMyRoster()).getEmail());
                    postDebugLog("setPresenterTo error=" + response.getErrorDescription());
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void cleanup() {
        Log.w(TAG, "cleanup");

        if (eventHandler != null) {
            eventHandler.cleanup();
            eventHandler = null;
        }

        cancelCommentsRequest();
        cancelRosterRequest();
        cancelPagesRequest();

        rosterListener = null;
        sessionListener = null;
        shareListener = null;
        presenterRosterCache = null;

        saveMeetFilesListener = null;
        saveMeetFilesHandler = null;

        EventBus.getDefault().unregister(this);
    }

    @Override
    public ParticipantState getMyRoster() {
        if (binderId == null) {
            Log.e(TAG, "getMyRoster, Meet isn't initialized!");
            return null;
        }
        String myRosterId = meetClient.getStringValue(binderId, "", "myself_roster");
        // The roster's id field is used as the map key, the same kind of key the other roster
        // handlers store under.
        String identity = meetClient.getStringValue(binderId, myRosterId, "id");

        myRoster = (SessionRoster) rosterMap.get(identity);
        if (myRoster == null) {
            Log.w(TAG, "getMyRoster, don't find the roster, create new one!");
            myRoster = new SessionRoster(meetClient, binderId, myRosterId);
            rosterMap.put(identity, myRoster);
        }
        return myRoster;
    }

    @Override
    public boolean hasVideoRoster() {
        Collection<ParticipantState> participantStates = rosterMap.values();
        if (participantStates != null) {
            for (ParticipantState participantState : participantStates) {
                if (((SessionRoster) participantState).isBroadcasting() && !participantState.isHost()) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public ParticipantState getHostRoster() {
        if (binderId == null) {
            Log.e(TAG, "getHostRoster, Meet isn't initialized!");
            return null;
        }
        String hostRosterId = meetClient.getStringValue(binderId, "", "host_roster");
        if (TextUtils.isEmpty(hostRosterId)) {
            return null;
        } else {
            String identity = meetClient.getStringValue(binderId, hostRosterId, "id");
            SessionRoster r = (SessionRoster) rosterMap.get(identity);
            if (r == null) {
                Log.w(TAG, "getHostRoster, don't find the roster, create new one!");
                r = new SessionRoster(meetClient, binderId, hostRosterId);
            }
            return r;
        }

    }

    @Override
    public boolean isPresenter() {
        if (meetClient == null) {
            return false;
        }
        boolean isPresenter = meetClient.checkPermission(binderId, null, "is_presenter");
        Log.d(TAG, "isPresenter() isPresenter=" + isPresenter);
        return isPresenter;
    }

    @Override
    public boolean isCoBrowsingSharingPage() {
        if (!isPageSwitched()) {
            return false;
        }

        Page sharingPage = getSharingPage();
        if (sharingPage == null) {
            return false;
        }

        return sharingPage.isFixedType() && isCoBrowsing();
    }

    /**
     * Read from the client's desktop_share__is_cobrowsing permission.
     */
    private boolean isCoBrowsing() {
        return meetClient.checkPermission(binderId, null, "desktop_share__is_cobrowsing");
    }

    @Override
    public void unlockMeet(final ResultListener<Void> callback) {
        ApiRequest request = new ApiRequest("MEET_UNLOCK");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);

        Log.d(TAG, "unlockMeet: req={}", request);
        meetClient.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                if(response.getStatus() == JsonResponse.ResponseStatus.SUCCESS){
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void switchToPage(String pageId, final ResultListener<Void> callback) {
        postDebugLog("switchToPage pageId=" + pageId);
        ApiRequest request = new ApiRequest("SWITCH_PAGE");
        request.setObjectId(binderId);
        request.setRequestId(UUID.randomUUID().toString());
        request.putData("page_id", pageId);

        meetClient.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    Log.e(TAG, "switchToPage to " + pageId + " failed");
                    postDebugLog("switchToPage failed pageId=" + pageId + " error=" + response.getErrorDescription());
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public String getBinderId() {
        return binderId;
    }

    @Override
    public boolean isLocked() {
        return meetClient.checkPermission(binderId, "", "is_locked");
    }

    @Override
    public List<ParticipantState> getRosters() {
        return new ArrayList<>(rosterMap.values());
    }

    @Override
    public Board getBoardInfo() {
        return boardInfo;
    }

    @Override
    public void expelUser(SessionRoster roster, final ResultListener<Void> callback) {
        if (roster == null) {
            Log.w(TAG, "expelUser: no target roster!");
            return;
        }

        ApiRequest request = new ApiRequest("REMOVE_ROSTER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);
        request.putData("roster_id", roster.getId());

        Log.d(TAG, "expelUser: req={}", request);
        meetClient.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void updateParticipant(SessionRoster roster, final ResultListener<Void> callback) {
        ApiRequest request = new ApiRequest("UPDATE_ROSTER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);
        request.setItemId(roster.getId());
        meetClient.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                if (callback == null) return;
                if (response.isSuccess()) callback.onSuccess(null);
                else callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        });
    }

    /** Looks the meeting up by its key again; told once its binder is found. */
    @Override
    public void loadMeetDetails(final ResultListener<Void> callback) {
        // Uses the stored session id, so with no session id queryMeet returns early and the
        // callback is never called.
        queryMeet(sessionId, new ResultListener<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                if (callback != null) callback.onSuccess(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) callback.onError(errorCode, message);
            }
        });
    }

    /** The screen share's conference is up: its own status events tell when sharing ends. */
    @Override
    public boolean isWaitingForDS() {
        return screenShareConfStarted;
    }

    @Override
    public void setPageChangeListener(MeetSessionSubscriber.PageSharingListener listener) {
        if (eventHandler != null) eventHandler.setPageSharingListener(listener);
    }

    @Override
    public void notifySaveMeetFilesHandler(boolean result) {
        Log.i(TAG, "notifySaveMeetFilesHandler: result={}", result);
        if (saveMeetFilesListener == null) {
            Log.w(TAG, "notifySaveMeetFilesHandler: listener is empty!");
            return;
        }

        if (saveMeetFilesHandler != null) {
            saveMeetFilesHandler.onSaveResult(result);
        }
    }

    @Override
    public boolean isMeetEndPassively() {
        boolean ret = (saveMeetFilesListener != null && saveMeetFilesHandler != null);
        Log.i(TAG, "isMeetEndPassively: ret={}", ret);
        return ret;
    }

    @Override
    public void setPresenterTo(final ParticipantState participantState, final ResultListener<Boolean> callback) {
        postDebugLog("setPresenterTo participant=" + participantState);
        ApiRequest request = new ApiRequest("SET_PRESENTER");
        request.setObjectId(binderId);
        request.setRequestId(UUID.randomUUID().toString());
        request.putData("roster_id", ((SessionRoster) participantState).getId());
        meetClient.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                if (response.isSuccess()) {
                    callback.onSuccess(Boolean.TRUE);
                } else {
                    Log.e(TAG, "setPresenterTo failed to set presenter to " + ((SessionRoster) participantState).getEmail());
                    postDebugLog("setPresenterTo error=" + response.getErrorDescription());
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public String getTopic() {
        return meetClient == null || TextUtils.isEmpty(binderId)
                ? "" : meetClient.getStringValue(binderId, "", "topic");
    }

    @Override
    public void reclaimHost(final ResultListener<Boolean> callback) {
        postDebugLog("reclaimHost ");
        ApiRequest request = new ApiRequest("RECLAIM_HOST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);
        meetClient.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                if (response.isSuccess()) {
                    callback.onSuccess(Boolean.TRUE);
                } else {
                    Log.e(TAG, "reclaimHost: failed with error=" + response.getErrorDescription());
                    postDebugLog("reclaimHost failed with error=" + response.getErrorDescription());
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Posts a debug message to the server log.
     */
    private void postDebugLog(String message) {
        // Uses the class name as the tag instead of TAG.
        postServerLog("LiveSessionInteractorImpl", message);
    }

    // Relays the presenter's video state of the sharing page to the server.
    @Subscribe
    public void onSubscribeEvent(MessageBusEvent event) {
        // Bus code 506 carries a seek time as Long data and a state in arg1; only the presenter
        // relays it.
        if (event.getWhat() == 506) {
            if (isPresenter()) {
                BinderEntity page = null;
                // The payload must be a non-null Long, since it is cast and unboxed here.
                long seekTime = (Long) event.getPayload();
                int state = event.arg1;
                page = getSharingPage();
                if (page != null) {
                    setVideoStatus(page.getId(), state, seekTime, null);
                }
            }
        }
    }

    @Override
    public void setVideoStatus(String pageId, int status, long timestamp, final ResultListener<Void> callback) {
        postServerLog(TAG, "setVideoStatus pageId=" + pageId + " status=" + status);
        if (pageId == null || pageId.isEmpty()) {
            Log.w(TAG, "setVideoStatus(), <page> cannot be null!");
            return;
        }

        ApiRequest request = new ApiRequest("VIDEO_UPDATE_STATUS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);
        request.putData("page_id", pageId);
        request.putData("state", status);
        request.putData("timestamp", timestamp);
        Log.d(TAG, "setVideoStatus(), req=" + request);
        meetClient.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    postServerLog(TAG, "setVideoStatus with error=" + response);
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });

    }

    /**
     * Decides whether this client sends server logs. Logging is on while undecided, is turned on
     * for a host or presenter or for a roster index below 50, and once on is never turned off
     * again. Every change is told to the server with RESET_MEET_LOG_SEND_STATUS.
     */
    private class ServerLogPolicy {
        private boolean isHostFlag = false;
        private boolean isPresenterFlag = false;
        /**
         * Null means not yet known; serverLogEnabled null counts as enabled.
         */
        private Integer rosterIndex = null;
        private Boolean serverLogEnabled = null;

        ServerLogPolicy() {
        }

        void setHost(boolean isHost) {
            if (isHostFlag != isHost) {
                isHostFlag = isHost;
                Log.d(TAG, "ServerLogPolicy, isHost " + isHost);
                applyPolicy();
            }
        }

        void setPresenter(boolean isPresenter) {
            if (isPresenterFlag != isPresenter) {
                isPresenterFlag = isPresenter;
                Log.d(TAG, "ServerLogPolicy, isPresenter " + isPresenter);
                applyPolicy();
            }
        }

        /**
         * Only the first index is kept; later values are ignored.
         */
        void setRosterIndex(int index) {
            if (rosterIndex == null) {
                rosterIndex = index;
                Log.d(TAG, "ServerLogPolicy, roster index is " + index + ", max index is 50");
                applyPolicy();
            }
        }

        /**
         * Example: not host or presenter with index 49 turns logging on, and index 50 turns it
         * off. Becoming presenter later turns it on, and after that the early return keeps it on.
         */
        void applyPolicy() {
            if (serverLogEnabled != null && serverLogEnabled) {
                return;
            }

            if (isHostFlag || isPresenterFlag) {
                updateServerLog(true);
            } else {
                // Without host or presenter status and without an index, nothing changes.
                if (rosterIndex != null) {
                    updateServerLog(rosterIndex < 50);
                }
            }
        }

        /**
         * Tells the server only when the setting changes or was undecided; is_stop is the inverse
         * of enabled and uses the current sessionId.
         */
        private void updateServerLog(boolean enabled) {
            if (serverLogEnabled == null || serverLogEnabled != enabled) {
                Log.i(TAG, "ServerLogPolicy, set server log " + (enabled ? "ON" : "OFF"));
                ApiRequest request = new ApiRequest("RESET_MEET_LOG_SEND_STATUS");
                request.setRequestId(UUID.randomUUID().toString());
                request.putData("meet_key", sessionId);
                request.putData("is_stop", !enabled);
                Log.d(TAG, "ServerLogPolicy, request={}", request);
                meetClient.sendRequest(request, new BinderSdkApi.ErrorListener() {
                    @Override
                    public void onError(JsonResponse response, String requestId) {
                        Log.d(TAG, "ServerLogPolicy, response={}", response);
                    }
                });
            }
            // Recorded right away, whatever the server's reply, so postServerLog follows the new
            // setting at once.
            serverLogEnabled = enabled;
        }

        boolean isServerLogEnabled() {
            return serverLogEnabled == null || serverLogEnabled;
        }
    }
}
