/*
 * Implements the meeting service on top of a JSON request client. Each operation that talks to the
 * server builds an ApiRequest with a fresh UUID request id, fills its data and option fields,
 * sends it, and turns the response into a ResultListener success or error call. A map from board
 * id to UserBoard caches boards seen in list, owner-query and subscription responses, and a single
 * VendorMeetListener is told about pushed add, update and delete batches. Subscription ids are
 * kept so that disconnect and close can leave them, and close also empties the cache. Many public
 * methods only fill in defaults and delegate to the schedule, update, invite or RSVP senders.
 */
package app.meet3;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import session.ServiceLocator;

import app.model.UserBoard;
import app.model.BinderEntity;

import query.BinderQuery;

import app.sdk.BinderSdkApi;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;

import app.sync.SessionManager;

public class UserMeetsInteractor implements VendorMeetService {

    private static final String TAG = "UserMeetsInteractor";

    /**
     * Taken once from the ServiceLocator in the constructor; every request, join check and
     * subscription in this class goes through this client, which also supplies the user id stamped
     * on each new UserBoard.
     */
    private BinderSdkApi mClient;

    /**
     * Cache keyed by board id. Full list, owner-query and subscription responses put a new
     * UserBoard for each id, replacing any entry already there. Pushed ADD batches insert, DELETE
     * batches remove, and close empties it.
     */
    private Map<String, UserBoard> meetsById = new HashMap<>();

    /**
     * Ids handed to loadBinder by subscribeMeets2. disconnect passes each one to leaveBinder and
     * then clears the list, so every id is left at most once.
     */
    private List<String> subscriptionIds = new ArrayList<>();

    /**
     * A single slot: addListener replaces any earlier listener, and while it is null, pushed
     * batches still change the cache but no one is told.
     */
    private VendorMeetListener listener;
    // Reported by the server in the meet list response
    private boolean meetStateUpToDate = true; 

    public UserMeetsInteractor() {
        mClient = ServiceLocator.getBinderSdkApi();
    }

    /**
     * Handles pushed changes for a subscription. Each entry in "meets" carries an id and an
     * operation, and entries with any other operation are skipped. The three result lists are
     * created only when first needed, and each non-empty list goes to the listener in one call, in
     * the order added, updated, deleted. Example: a batch of ADD x then DELETE x first caches a
     * board for x and then removes it again. The listener then gets the same UserBoard object in
     * both the added and the deleted call.
     */
    private void handleMeetsUpdate(JsonResponse response) {
        Log.d(TAG, "handleMeetsUpdate response = {}", response);
        // A non-success status, or a response with no "meets" list, is ignored and no callback
        // fires.
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonData data = response.getData();
            List<JsonData> metas = data.getObjectList("meets");
            if (metas != null) {
                List<UserBoard> addedMeets = null;
                List<UserBoard> updatedMeets = null;
                List<UserBoard> deletedMeets = null;
                for (JsonData meta : metas) {
                    String boardId = meta.getString("id");
                    String operation = meta.getString("operation");
                    if ("ADD".equals(operation)) {
                        // An existing cached board is reused, so callers holding it see the same
                        // instance. A new board is created and cached only when the id is unknown.
                        UserBoard binder = meetsById.get(boardId);
                        if (binder == null) {
                            binder = new UserBoard();
                            binder.setItemId(boardId);
                            binder.setUserId(mClient.getUserId());
                            meetsById.put(boardId, binder);
                        }
                        if (addedMeets == null) {
                            addedMeets = new ArrayList<>();
                        }
                        addedMeets.add(binder);
                    } else if ("UPDATE".equals(operation)) {
                        // Unlike ADD, a board created here for an unknown id is not put in the
                        // cache, so a later lookup of that id still finds nothing.
                        UserBoard binder = meetsById.get(boardId);
                        if (binder == null) {
                            binder = new UserBoard();
                            binder.setItemId(boardId);
                            binder.setUserId(mClient.getUserId());
                        }
                        if (updatedMeets == null) {
                            updatedMeets = new ArrayList<>();
                        }
                        // invalidate is called whether the board came from the cache or was just
                        // built.
                        binder.invalidate();
                        updatedMeets.add(binder);

                    } else if ("DELETE".equals(operation)) {
                        // remove both drops the cached entry and returns it. If the id was not
                        // cached, a placeholder carrying only the id and user id is reported
                        // instead, so the listener still learns about the deletion.
                        UserBoard binder = meetsById.remove(boardId);
                        if (binder == null) {
                            binder = new UserBoard();
                            binder.setItemId(boardId);
                            binder.setUserId(mClient.getUserId());
                        }
                        if (deletedMeets == null) {
                            deletedMeets = new ArrayList<>();
                        }
                        deletedMeets.add(binder);
                    }
                }

                // The listener is read at dispatch time, after the cache has already been updated
                // for the whole batch.
                if (listener != null) {
                    if (addedMeets != null && !addedMeets.isEmpty()) {
                        listener.onPagesLoaded(addedMeets);
                    }
                    if (updatedMeets != null && !updatedMeets.isEmpty()) {
                        listener.onPagesRemoved(updatedMeets);
                    }
                    if (deletedMeets != null && !deletedMeets.isEmpty()) {
                        listener.onPagesChanged(deletedMeets);
                    }
                }
            }

        }
    }

    /**
     * Handles the initial result of a subscription. Every id in "meets" gets a fresh UserBoard
     * that replaces any cached one. The success callback then receives the values of the whole
     * cache, not only this response's boards. Because HashMap.values() is a live view, later cache
     * changes show through it.
     */
    private void handleMeetsSubscribed(JsonResponse response, final ResultListener<Collection<UserBoard>> listener) {
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonData data = response.getData();
            List<JsonData> metas = data.getObjectList("meets");
            // When "meets" is absent, the cache is left untouched but success is still reported
            // with whatever is already cached.
            if (metas != null) {

                for (JsonData meta : metas) {
                    String boardId = meta.getString("id");
                    UserBoard binder = new UserBoard();
                    binder.setItemId(boardId);
                    binder.setUserId(mClient.getUserId());
                    meetsById.put(boardId, binder);
                }
            }

            if (listener != null) {
                listener.onSuccess(meetsById.values());
            }
        } else {
            if (listener != null) {
                // This failure path passes error code 0 and the response's string form, not the
                // server's code and description as the other handlers do.
                listener.onError2(0, response.toString());
            }
        }
    }

    /**
     * Turns a schedule-meet response into a UserBoard built from the returned "id" and the current
     * user id. The new board is not added to the cache, so it appears there only after a later
     * list or subscription response.
     */
    private void handleScheduleMeetResponse(JsonResponse response, final ResultListener<UserBoard> listener) {
        Log.d(TAG, "scheduleMeet(), response={}", response);
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonData data = response.getData();
            String boardId = data.getString("id");
            UserBoard binder = new UserBoard();
            binder.setItemId(boardId);
            binder.setUserId(mClient.getUserId());

            if (listener != null) {
                listener.onSuccess(binder);
            }
        } else {
            if (listener != null) {
                listener.onError2(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Handles the result of fetchPages. On success it stores the server's "MEET_STATE_UPTODATE"
     * flag, which isSupported then returns. It builds a fresh UserBoard for each id in "meets",
     * both returning it in a new list and caching it over any earlier entry for that id.
     */
    private void handleRetrieveMeetListResponse(final ResultListener listener,
                                                JsonResponse response, String requestId) {
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            ArrayList meets = new ArrayList<>();
            JsonData responseData = response.getData();
            // Overwritten on every successful list response, so isSupported reflects only the most
            // recent one.
            meetStateUpToDate = responseData.getBoolean("MEET_STATE_UPTODATE");
            Log.d(TAG, "retrieveMeetList(), mMeetStateUpToDate={}", meetStateUpToDate);
            List<JsonData> meetsData = responseData.getObjectList("meets");
            // With no "meets" list the listener still gets success with an empty list.
            if (meetsData != null) {
                for (JsonData meetData : meetsData) {
                    String boardId = meetData.getString("id");
                    UserBoard binder = new UserBoard();
                    binder.setItemId(boardId);
                    binder.setUserId(mClient.getUserId());

                    meets.add(binder);
                    meetsById.put(boardId, binder);
                }
            }
            if (listener != null) {
                listener.onSuccess(meets);
            }
        } else {
            if (listener != null) {
                listener.onError2(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Static because it touches no instance state. It returns before looking at the response when
     * there is no listener. Success is judged with isSuccess, and the result value is always null.
     */
    private static void handleUpdateAosmStatusResponse(final ResultListener listener,
                                                       JsonResponse response, String requestId) {
        Log.d(TAG, "updateAOSMStatus(), response={}", response);
        if (listener == null) {
            return;
        }

        if (response.isSuccess()) {
            listener.onSuccess(null);
        } else {
            listener.onError2(response.getErrorCode(), response.getErrorDescription());
        }
    }

    /**
     * Builds and sends a SCHEDULE_MEET request, with the response going to the given callback.
     * Optional strings are normalised to "" or left out, and vendor fields are added only for a
     * non-default service type. Tags are turned into a list of key/value JSON objects.
     */
    private void sendScheduleFenvaRia2(String topic, long startTime, long endTime, String originalBoardId,
                                          String agenda, String timeZoneId,
                                          boolean autoRecording, String ruleForm, long reminderIval,
                                          boolean privateMeet, boolean passwordProtected, boolean waitingRoomEnabled,
                                          Map<String, String> tags, String originalMeetId, boolean silent,
                                          String password, VendorMeetServiceData data, final BinderSdkApi.ErrorListener error) {

        // Throws for an empty topic or a zero start or end time. Negative times pass this check
        // but are then left out by the startTime > 0 and endTime > 0 tests below. For example,
        // startTime -5 produces a request with no "scheduled_start_time".
        if (TextUtils.isEmpty(topic) || startTime == 0 || endTime == 0) {
            throw new IllegalArgumentException("<topic>, <startTime> or <endTime> must be specified");
        }

        ApiRequest request = new ApiRequest("SCHEDULE_MEET");
        request.setRequestId(UUID.randomUUID().toString());
        // The one silent flag drives three options at once, so a silent schedule also sets
        // email_off and sms_off to true.
        request.putOption("silent", silent);
        request.putOption("email_off", silent);
        request.putOption("sms_off", silent);

        request.putData("topic", topic);
        request.putData("timezone", timeZoneId);
        request.putData("original_meet_id", TextUtils.isEmpty(originalMeetId) ? "" : originalMeetId);
        request.putData("original_board_id", TextUtils.isEmpty(originalBoardId) ? "" : originalBoardId);
        agenda = !TextUtils.isEmpty(agenda) ? agenda : "";
        request.putData("agenda", agenda);
        // "is_flexible" is always sent as true. The privacy, password and waiting-room flags are
        // always sent because they are primitives here, unlike in the update path.
        request.putData("is_flexible", Boolean.TRUE);
        request.putData("is_private", privateMeet);
        request.putData("is_password_protected", passwordProtected);
        request.putData("enable_waiting_room", waitingRoomEnabled);
        if (startTime > 0) {
            request.putData("scheduled_start_time", startTime);
        }
        if (endTime > 0) {
            request.putData("scheduled_end_time", endTime);
        }
        request.putData("reminder_interval", reminderIval);
        // Auto recording is sent as the string "1" or "0", not as a boolean.
        request.putData("auto_recording", autoRecording ? "1" : "0");
        if (!TextUtils.isEmpty(ruleForm)) {
            request.putData("rrule", ruleForm);
        }
        if (!TextUtils.isEmpty(password)) {
            request.putData("password", password);
        }
        // A null data object or the "SERVICE_DEFAULT" type sends no vendor fields at all.
        // "SERVICE_ZOOM" maps to vendor type 1, and any other type maps to 20. The three vendor
        // URLs and id are then sent as returned by data, and the owner only when it is non-empty.
        if (data != null && !Objects.equals(data.getServiceType(), "SERVICE_DEFAULT")) {
            if ("SERVICE_ZOOM".equals(data.getServiceType())) {
                request.putData("vendor_service_type", 1);
            } else {
                request.putData("vendor_service_type", 20);
            }
            request.putData("vendor_start_meet_url", data.getStartMeetUrl());
            request.putData("vendor_join_meet_url", data.getJoinMeetUrl());
            request.putData("vendor_meet_id", data.getMeetId());
            if (!TextUtils.isEmpty(data.getServiceOwner())) {
                request.putData("vendor_service_owner", data.getServiceOwner());
            }
        }
        // A null or empty map sends no "tags" key.
        if (tags != null && !tags.isEmpty()) {
            // Convert the key/value map to a list of JSON objects
            List<JSONObject> tagList = new ArrayList<>();
            try {
                for (Map.Entry<String, String> entry : tags.entrySet()) {
                    // Ignore tags with empty keys or values
                    if (TextUtils.isEmpty(entry.getKey()) || TextUtils.isEmpty(entry.getValue())) {
                        // Entries with an empty key or value are dropped. If every entry is
                        // dropped, an empty "tags" list is still sent. Example: {a=1, b=""} is
                        // sent as [{"key":"a","value":"1"}].
                        continue;
                    }
                    // Create a JSON object and put key/value pair
                    JSONObject object = new JSONObject();
                    object.put("key", entry.getKey());
                    object.put("value", entry.getValue());
                    // Add the object to the result list
                    tagList.add(object);
                }
            } catch (JSONException e) {
                // A JSONException is only printed, and whatever objects were built before it are
                // still sent.
                e.printStackTrace();
            }
            request.putData("tags", tagList);
        }

        Log.d(TAG, "sendScheduleFenvaRia(), request={}", request);
        mClient.sendRequest(request, error);
    }

    /**
     * Builds and sends an UPDATE_MEET request for the board's id. Nullable arguments mean "leave
     * unchanged": a null Boolean, Long or String, or a non-positive time, is simply not sent. The
     * reset-member-status and three silent options are always sent.
     */
    private void sendUpdateFenvaRia2(UserBoard binder, String originalBoardId, String topic,
                                        long startTime, long endTime, String timeZoneId,
                                        String agenda,
                                        Boolean autoRecording, String ruleForm, String optFlag,
                                        boolean participantListFlag, boolean silent,
                                        Boolean host, Boolean participant,
                                        Long reminderIval, Boolean mute, Boolean privateMeet,
                                        Boolean passwordProtected, Boolean waitingRoomEnabled, final BinderSdkApi.ErrorListener error) {
        // UPDATE_MEET
        ApiRequest request = new ApiRequest("UPDATE_MEET");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getBoardId());
        // When the client is already joined to this board, the request is flagged silent. This is
        // separate from the silent option added below.
        if (mClient.isJoined(binder.getBoardId())) {
            request.setSilent(true);
        }

        // Unlike topic and timezone, an empty original board id is sent as "" rather than left
        // out.
        request.putData("original_board_id", StringUtils.isEmpty(originalBoardId) ? "" : originalBoardId);
        if (!StringUtils.isEmpty(topic)) {
            request.putData("topic", topic);
        }
        if (!StringUtils.isEmpty(timeZoneId)) {
            request.putData("timezone", timeZoneId);
        }
        // Agenda, rrule and exdate are checked only for null, so an empty string is still sent for
        // them, unlike topic and timezone.
        if (agenda != null) {
            request.putData("agenda", agenda);
        }
        if (startTime > 0) {
            request.putData("scheduled_start_time", startTime);
        }
        if (ruleForm != null) {
            request.putData("rrule", ruleForm);
        }
        if (optFlag != null) {
            request.putData("exdate", optFlag);
        }
        if (endTime > 0) {
            request.putData("scheduled_end_time", endTime);
        }

        if (autoRecording != null) {
            // When the message manager enforces auto recording, only a true value is sent and a
            // false request is dropped. Otherwise either value is sent as "1" or "0".
            if (SessionManager.getInstance().getMessageManager().isAutoRecordingEnforced()) {
                if (autoRecording) {
                    request.putData("auto_recording", "1");
                }
            } else {
                request.putData("auto_recording", autoRecording ? "1" : "0");
            }
        }

        if (reminderIval != null) {
            request.putData("reminder_interval", reminderIval);
        }
        request.putOption("reset_member_status", participantListFlag);
        request.putOption("silent", silent);
        request.putOption("email_off", silent);
        request.putOption("sms_off", silent);

        if (host != null) {
            request.putData("host_video_on", host);
        }
        if (participant != null) {
            request.putData("participant_video_on", participant);
        }
        if (mute != null) {
            request.putData("mute_participants_upon_entry", mute);
        }
        if (privateMeet != null) {
            request.putData("is_private", privateMeet);
        }
        if (passwordProtected != null) {
            request.putData("is_password_protected", passwordProtected);
        }
        if (waitingRoomEnabled != null) {
            request.putData("enable_waiting_room", waitingRoomEnabled);
        }

        Log.d(TAG, "sendUpdateFenvaRia(), request={}", request);
        mClient.sendRequest(request, error);
    }

    /**
     * Requests the user's meetings in a time window, optionally narrowed to one original board id.
     * The response goes to handleRetrieveMeetListResponse, which caches and returns the boards.
     */
    @Override
    public void fetchPages(long startTime, long endTime, String boardId, final ResultListener<Collection<UserBoard>> listener) {

        ApiRequest request = new ApiRequest("USER_LOAD_DURATION_MEETINGS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(mClient.getUserId());
        // The window is sent only when both ends are positive. If either is zero or negative,
        // neither timestamp is sent.
        if (startTime > 0 && endTime > 0) {
            request.putData("from_timestamp", startTime);
            request.putData("to_timestamp", endTime);
        }
        if (!TextUtils.isEmpty(boardId)) {
            request.putData("original_board_id", boardId);
        }

        Log.d(TAG, "retrieveMeetList(), request={}", request);
        mClient.sendRequest(request, (data, requestId) -> {
            handleRetrieveMeetListResponse(listener, data, requestId);
        });
    }

    @Override
    public void deletePage(UserBoard binder, final ResultListener<Void> listener) {
        // Sends RSVP status 20 with the board's scheduled times and rrule. unpublishPage sends the
        // same status but without the rrule.
        updateRsvpStatus(binder.getBoardId(), 20, binder.getScheduledStartTime(), binder.getScheduledEndTime(), binder.getRrule(), listener);
    }

    /**
     * Sends an UPDATE_RSVP_STATUS request for the id passed in time. silent is the status value,
     * view and view2 the start and end, and related an optional rrule. It is marked non-AOSM,
     * which sets it apart from reorderPages.
     */
    public void updateRsvpStatus(String time, int silent, long view, long view2, String related,
                                 final ResultListener<Void> listener) {
        // UPDATE_RSVP_STATUS
        ApiRequest request = new ApiRequest("UPDATE_RSVP_STATUS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(time);
        request.putData("is_aosm", Boolean.FALSE);
        request.putData("rsvp_status", silent);
        request.putData("dtstart", view);
        request.putData("dtend", view2);
        // An empty or null rule is left out instead of being sent as "".
        if (!TextUtils.isEmpty(related)) {
            request.putData("rrule", related);
        }
        Log.d(TAG, "updateRSVPStatus(), request={}", request);
        // The client returns the response to this onError callback whether or not the call
        // succeeded, so the status is checked here. Success reports null.
        mClient.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                Log.d(TAG, "updateRSVPStatus(), response={}", response);
                if (listener == null) {
                    return;
                }

                if (response.isSuccess()) {
                    listener.onSuccess(null);
                } else {
                    listener.onError2(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Sends DISMISS_MEET for the board, with the user id as the object and a dismissed time of 0.
     * Success reports null to the listener.
     */
    @Override
    public void archivePage(UserBoard binder, final ResultListener<Void> listener) {
        // DISMISS_MEET
        ApiRequest request = new ApiRequest("DISMISS_MEET");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(mClient.getUserId());
        request.putData("board_id", binder.getBoardId());
        request.putData("dismissed_time", 0L);

        Log.d(TAG, "updateDismissedTime(), request={}", request);
        mClient.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                Log.d(TAG, "updateDismissedTime(), response={}", response);
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }

                } else {
                    if (listener != null) {
                        listener.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Leaves every subscription that subscribeMeets2 opened and empties the id list. The cache is
     * left as it is; close clears it.
     */
    @Override
    public void disconnect() {
        Log.d(TAG, "unsubscribe: ");
        if (subscriptionIds != null) {
            for (String subscriptionId : subscriptionIds) {
                mClient.leaveBinder(subscriptionId);
            }
            subscriptionIds.clear();
        }
    }

    /**
     * Sends MEET_INVITE for the board with all five invitee lists taken from the query. title is
     * not used in the request.
     */
    @Override
    public void updatePageContent(UserBoard binder, String title, BinderQuery query, boolean inviteDirectly,
                                  boolean silent, String boardId,
                                  final ResultListener<Void> listener) {
        // MEET_INVITE
        ApiRequest request = new ApiRequest("MEET_INVITE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getBoardId());
        // As in the update path, an already joined board makes the whole request silent.
        if (mClient.isJoined(binder.getBoardId())) {
            request.setSilent(true);
        }
        List<String> emails = query.getEmails();
        List<String> userIds = query.getUserIds();
        List<String> teamIds = query.getTeamIds();
        List<String> phoneNums = query.getPhoneNums();
        List<String> uniqueIds = query.getUniqueIds();

        // Each list is put as returned by the query, whether it is null or empty. The silent flag
        // again sets email_off and sms_off together.
        request.putData("original_board_id", TextUtils.isEmpty(boardId) ? "" : boardId);
        request.putData("emails", emails);
        request.putData("user_ids", userIds);
        request.putData("team_ids", teamIds);
        request.putData("phone_nums", phoneNums);
        request.putData("unique_ids", uniqueIds);
        request.putOption("invite_directly", inviteDirectly);
        request.putOption("silent", silent);
        request.putOption("email_off", silent);
        request.putOption("sms_off", silent);

        Log.d(TAG, "inviteToMeet(), request={}", request);
        mClient.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends DELETE_USERBOARD addressed by the board's user id and its own id (getId, not
     * getBoardId). On success the same binder object is handed back, and the cache is not changed.
     */
    @Override
    public void refreshPage(UserBoard binder, final ResultListener<UserBoard> listener) {
        // DELETE_USERBOARD
        ApiRequest request = new ApiRequest("DELETE_USERBOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getUserId());
        request.putData("userboard_id", binder.getId());

        Log.d(TAG, "deleteMeet(), request={}", request);
        mClient.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(binder);
                    }
                } else {
                    if (listener != null) {
                        listener.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Queries boards by an original session key. Each result's id is read from "userboard_id"
     * rather than "id". A fresh UserBoard for each one is cached and returned in a new list, and a
     * missing "meets" list gives an empty success.
     */
    @Override
    public void fetchPagesByOwner(String meetId, final ResultListener<Collection<UserBoard>> listener) {
        // QUERY_MEET_BY_ORIGINAL_SESSION_KEY
        ApiRequest request = new ApiRequest("QUERY_MEET_BY_ORIGINAL_SESSION_KEY");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(mClient.getUserId());
        request.putData("original_session_key", meetId);

        Log.d(TAG, "fetchAllMeetsHasSameMeetTag(), request={}", request);
        mClient.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                Log.d(TAG, "fetchAllMeetsHasSameMeetTag(), response={}", response);
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    ArrayList meets = new ArrayList<>();
                    JsonData responseData = response.getData();
                    List<JsonData> meetsData = responseData.getObjectList("meets");
                    if (meetsData != null) {
                        for (JsonData meetData : meetsData) {
                            String boardId = meetData.getString("userboard_id");
                            UserBoard binder = new UserBoard();
                            binder.setItemId(boardId);
                            binder.setUserId(mClient.getUserId());

                            meets.add(binder);
                            meetsById.put(boardId, binder);
                        }
                    }

                    if (listener != null) {
                        listener.onSuccess(meets);
                    }
                } else {
                    if (listener != null) {
                        listener.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }


    @Override
    public void lockPage(UserBoard binder, final ResultListener<Void> listener) {
        // Sends RSVP status 10 with the board's times and rrule. publishPage sends the same status
        // without the rrule.
        updateRsvpStatus(binder.getBoardId(), 10, binder.getScheduledStartTime(), binder.getScheduledEndTime(), binder.getRrule(), listener);
    }

    @Override
    public void movePage(UserBoard binder, long newReminderIntervalMins, final ResultListener<Void> listener) {
        // CREATE_MEET_REMINDER
        ApiRequest request = new ApiRequest("CREATE_MEET_REMINDER");
        // The object id is the current user, and the board is named in the data.
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(mClient.getUserId());
        request.putData("board_id", binder.getBoardId());
        request.putData("reminder_interval", newReminderIntervalMins);

        Log.d(TAG, "createMeetReminder(), request={}", request);
        mClient.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                Log.d(TAG, "createMeetReminder(), response={}", response);
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void publishPage(UserBoard binder, final ResultListener<Void> listener) {
        // Same as lockPage except that the rrule is not sent.
        updateRsvpStatus(binder.getBoardId(), 10, binder.getScheduledStartTime(), binder.getScheduledEndTime(), null, listener);
    }

    /**
     * Opens a subscription for the user's "meets" property. Equal times, including 0 and 0 from
     * fetchAllPages, pass the check. Only start > end throws.
     */
    public void subscribeMeets2(long startTime, long endTime, final ResultListener<Collection<UserBoard>> listener) {
        if (startTime > endTime) {
            throw new IllegalArgumentException("subscribeMeets(), <startTime> is greater than <endTime>");
        }

        // The same UUID is the id registered with loadBinder, the request id, and the entry that
        // disconnect later passes to leaveBinder.
        String meetSubscriptionId = UUID.randomUUID().toString();
        subscriptionIds.add(meetSubscriptionId);

        // The listener is registered before the request is built. Progress responses go to
        // handleMeetsSubscribed and the listener given here, while responses on the error callback
        // go to handleMeetsUpdate and the shared VendorMeetListener.
        mClient.loadBinder(meetSubscriptionId, new BinderSdkApi.ProgressListener() {

            @Override
            public void onProgress(JsonResponse response, String requestId) {
                handleMeetsSubscribed(response, listener);
            }

            @Override
            public void onError(JsonResponse response, String requestId) {
                handleMeetsUpdate(response);
            }
        });

        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(meetSubscriptionId);
        request.setSubscribe(true);
        request.setObjectId(mClient.getUserId());
        request.putData("property", "meets");
        // Unlike fetchPages, the window is set as request options rather than data, and only when
        // both ends are positive.
        if (startTime > 0 && endTime > 0) {
            request.putOption("from_timestamp", startTime);
            request.putOption("to_timestamp", endTime);
        }

        Log.d(TAG, "subscribeMeets(), request={}", request);
        mClient.cancelRequest(request);
    }

    @Override
    public void reorderPages(String identifier, int numVal, ResultListener<Void> listener) {
        // Sends UPDATE_RSVP_STATUS marked as AOSM, with only the status value and no times or
        // rrule. The response goes to the static handler.
        ApiRequest request = new ApiRequest("UPDATE_RSVP_STATUS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(identifier);
        request.putData("is_aosm", Boolean.TRUE);
        request.putData("rsvp_status", numVal);

        Log.d(TAG, "updateAOSMStatus(), request={}", request);
        mClient.sendRequest(request, (data, requestId) -> {
            handleUpdateAosmStatusResponse(listener, data, requestId);
        });
    }

    @Override
    public void unpublishPage(UserBoard binder, final ResultListener<Void> listener) {
        // Same as deletePage except that the rrule is not sent.
        updateRsvpStatus(binder.getBoardId(), 20, binder.getScheduledStartTime(), binder.getScheduledEndTime(), null, listener);
    }

    @Override
    public void close() {
        // Leaves the subscriptions first, then drops every cached board. The listener and the
        // up-to-date flag are kept.
        disconnect();
        meetsById.clear();
    }

    @Override
    public void updatePageSchedule(UserBoard binder, String topic, long startTime, long endTime, String timeZoneId,
                         String agenda, Boolean autoRecording, String ruleForm, String exdate,
                         Long reminderIval, Boolean privateMeet, Boolean passwordProtected,
                         Boolean waitingRoomEnabled, ResultListener<UserBoard> listener) {
        // Delegates to updatePageDetails with no original board id, no reset or silent options,
        // and false for host video, participant video and mute on entry. Those three flags are
        // therefore always sent as false on this path.
        Boolean off = Boolean.FALSE;
        updatePageDetails(binder, null, topic, startTime, endTime, timeZoneId, agenda, autoRecording, ruleForm,
                exdate, false, false, off, off, reminderIval, off, privateMeet, passwordProtected,
                waitingRoomEnabled, listener);
    }

    @Override
    public void updatePageDetails(UserBoard binder, 
                                  String boardId,
                                  String topic,
                                  long startTime,
                                  long endTime,
                                  String timeZoneId,
                                  String agenda,
                                  Boolean autoRecording,
                                  String ruleForm,
                                  String optFlag,
                                  boolean participantListFlag,
                                  boolean silent,
                                  Boolean host,
                                  Boolean participant,
                                  Long reminderIval,
                                  Boolean muteOnEntry,
                                  Boolean privateMeet,
                                  Boolean passwordProtected,
                                  Boolean waitingRoomEnabled,
                                  ResultListener<UserBoard> listener) {

        // On success the caller's binder is returned as it is, with no fields updated from the
        // response.
        sendUpdateFenvaRia2(binder, boardId, topic, startTime,
                endTime, timeZoneId, agenda, autoRecording, ruleForm, optFlag,
                participantListFlag, silent, host, participant, reminderIval, muteOnEntry,
                privateMeet, passwordProtected, waitingRoomEnabled,  new BinderSdkApi.ErrorListener() {
                    @Override
                    public void onError(JsonResponse data, String requestId) {

                        Log.d(TAG, "updateMeet(), response={}", data);
                        if (data.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                            if (listener != null) {
                                listener.onSuccess(binder);
                            }
                        } else {
                            if (listener != null) {
                                listener.onError2(data.getErrorCode(), data.getErrorDescription());
                            }
                        }
                    }
                });

    }

    @Override
    public void fetchPagesBetween(final long startTime, final long endTime,
                      final ResultListener<Collection<UserBoard>> listener) {
        // Passing a null board id means no "original_board_id" is sent.
        fetchPages(startTime,endTime,null,listener);
    }


    @Override
    public void fetchAllPages(final ResultListener<Collection<UserBoard>> listener) {
        // 0 and 0 make subscribeMeets2 send no time options, so the whole meet list is subscribed.
        subscribeMeets2(0, 0, listener);
    }


    @Override
    public void createPage(String charSequence,
                           long startTime, long endTime, String timeZoneId, String originalBoardId,
                           String agenda, boolean autoRecording, String ruleForm,
                           long reminderIval, boolean privateMeet,
                           boolean passwordProtected, boolean waitingRoomEnabled,
                           Map<String, String> tags, VendorMeetServiceData data,
                           final ResultListener<UserBoard> listener) {

        // Fills in no original meet id, silent false and no password, then schedules through
        // createPageWithOptions.
        createPageWithOptions(charSequence, startTime, endTime, timeZoneId, originalBoardId,
                agenda, autoRecording, ruleForm, reminderIval,
                privateMeet, passwordProtected, waitingRoomEnabled, tags, null,
                false , null, data, listener );
    }

    @Override
    public void updatePage(UserBoard binder, String charSequence, BinderQuery query,
                      final ResultListener<Void> listener) {
        // Invites without invite-directly or silent and with no original board id, so "" is sent
        // for it.
        updatePageContent(binder, charSequence, query, false, false, null, listener );
    }

    @Override
    public boolean isSupported() {
        // Returns the server's up-to-date flag from the last successful list response. It stays
        // true until fetchPages has a successful response.
        return meetStateUpToDate;
    }

    @Override
    public void addListener(VendorMeetListener listener) {
        // Replaces any earlier listener rather than adding to a list.
        this.listener = listener;
    }

    @Override
    public void createPageWithOptions(String topic, long startTime, long endTime, String timeZoneId,
                                      String originalBoardId, String agenda,
                                      boolean autoRecording, String ruleForm,
                                      long reminderIval, boolean privateMeet,
                                      boolean passwordProtected, boolean waitingRoomEnabled,
                                      Map<String, String> tags, String originalMeetId,
                                      boolean silent, String password,
                                      VendorMeetServiceData data,
                                      final ResultListener<UserBoard> listener) {
        // Argument checks happen in sendScheduleFenvaRia2 and throw before anything is sent. The
        // response is turned into a fresh, uncached UserBoard by handleScheduleMeetResponse.
        sendScheduleFenvaRia2(topic, startTime, endTime, originalBoardId, agenda, timeZoneId,
                autoRecording, ruleForm, reminderIval, privateMeet, passwordProtected, waitingRoomEnabled,
                tags, originalMeetId,  silent, password, data,  new BinderSdkApi.ErrorListener() {
                    @Override
                    public void onError(JsonResponse response, String requestId) {
                        handleScheduleMeetResponse(response, listener);
                    }
                });
    }

}
