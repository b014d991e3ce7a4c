/*
 * Polls the meeting status for one account. subscribe sends a single QUERY_MEET_STATUS_BY_ACCOUNT
 * request, and after each reply it posts message 100 on a main-thread Handler two seconds later,
 * which calls subscribe again. Replies record the board id once and pass the reported status to
 * the listener set by attach. unsubscribe and release stop the loop by dropping the handler.
 */
package app.meet3;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.sdk.BinderSdkApi;
import session.ServiceLocator;

public class MeetStatusPoller implements MeetStatusSubscriber {

    private static final String logTag = "d4";

    private BinderSdkApi client;

    private MeetStatusListener listener;

    private String meetKey;

    /**
     * Holds the first non-empty board_id seen; a reply without one leaves it empty, so a later
     * reply can still fill it.
     */
    private AtomicReference<String> boardId = new AtomicReference<>(null);

    private final String accountId;

    /**
     * Only message 100 is acted on; it reruns the query and so closes the polling loop.
     */
    private Handler pollHandler = new Handler(Looper.getMainLooper()){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    subscribe();
                    break;
            }
        }
    };

    public MeetStatusPoller(String accountId) {
        this.accountId = accountId;
        client = ServiceLocator.getClient();
    }

    @Override
    public void subscribe() {
        ApiRequest req = new ApiRequest("QUERY_MEET_STATUS_BY_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());

        // An empty account id or meet key is left out of the request instead of being sent blank.
        if (!TextUtils.isEmpty(accountId)) {
            req.putData("account_id", accountId);
        }

        if (!TextUtils.isEmpty(meetKey)) {
            req.putData("meet_key", meetKey);
        }

        client.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                if (response.isSuccess()) {
                    JsonData data = response.getData();
                    if (data != null) {
                        if (TextUtils.isEmpty(boardId.get())) {
                            boardId.set(data.getString("board_id"));
                        }

                        final String status = data.getString("meet_status");
                        final int aosmStatus = data.getInt("aosm_status");
                        final long rsvpUpdatedTime = data.getLong("aosm_status_updated_time");
                        Log.d(logTag, "subscribe: status={}, aosmStatus={}, rsvpUpdatedTime={}", status, aosmStatus, rsvpUpdatedTime);
                        // Statuses other than these four are logged and otherwise ignored.
                        if ("MEET_STATUS_USER_NOT_JOINED".equals(status)) {
                            if (listener != null) {
                                listener.onUserNotJoined(aosmStatus, rsvpUpdatedTime);
                            }
                        } else if ("MEET_ENDED".equals(status)) {
                            if (listener != null) {
                                listener.onMeetEnded();
                            }
                        } else if ("MEET_STATUS_USER_DID_JOINED".equals(status)) {
                            if (listener != null) {
                                listener.onUserJoined();
                            }
                        } else if ("MEET_STATUS_USER_DID_DECLINED".equals(status)) {
                            if (listener != null) {
                                listener.onMeetDeclined();
                            }
                        }
                    }
                }

                // The next poll is scheduled after every reply, success or not, so each reply is
                // followed by a query about 2000 ms later; once unsubscribe has set the handler to
                // null, the chain ends here.
                if (pollHandler != null) {
                    pollHandler.sendEmptyMessageDelayed(100, 2000);
                }
            }
        });
    }

    @Override
    public void unsubscribe() {
        Log.d(logTag, "unsubscribe: ");
        if (pollHandler != null) {
            // Drops pending polls. The handler is then null and never rebuilt, so a later
            // subscribe on this instance sends one query but starts no further polling.
            pollHandler.removeCallbacksAndMessages(null);
            pollHandler = null;
        }
    }

    @Override
    public void attach(final String meetKey, MeetStatusListener listener) {
        this.meetKey = meetKey;
        this.listener = listener;
    }

    @Override
    public void release() {
        // Clearing the listener as well means a reply still in flight notifies no one.
        unsubscribe();
        listener = null;
    }
}
