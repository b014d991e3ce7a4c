/*
 * Follows one meeting's join and RSVP status through pushed events. attach stores the meeting key
 * and listener that subscribe later reads, so attach must come first. subscribe registers a
 * handler under a fresh subscription id and builds a SUBSCRIBE_MEET_JOIN_STATUS request carrying
 * that id. unsubscribe, which release also uses, sends the matching UNSUBSCRIBE request, leaves
 * the registration and clears the id.
 */
package app.meet3;

import com.belrazo.util.Log;

import java.util.List;
import java.util.UUID;

import util.StringUtils;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.sdk.BinderSdkApi;
import session.ServiceLocator;

public class MeetStatusSubscriberImpl implements MeetStatusSubscriber {
    private static final String TAG = "z3";
    private BinderSdkApi apiClient = ServiceLocator.getBinderSdkApi();
    private MeetStatusListener listener;
    private String meetKey;
    /**
     * Id shared by the subscribe request, the registered handler and the unsubscribe request; null
     * when not subscribed.
     */
    private String subscriptionId;

    public MeetStatusSubscriberImpl() {
    }

    @Override
    public void attach(String meetKey, MeetStatusListener listener) {
        this.meetKey = meetKey;
        this.listener = listener;
    }

    @Override
    public void subscribe() {
        ApiRequest req = new ApiRequest("SUBSCRIBE_MEET_JOIN_STATUS");
        subscriptionId = UUID.randomUUID().toString();
        req.setRequestId(subscriptionId);
        req.putData("meet_key", meetKey);

        Log.i(TAG, "subscribe: req={}", req);

        // status events arrive on the subscription id registered here
        apiClient.loadBinder(subscriptionId, new BinderSdkApi.ProgressListener() {
            // Only SUCCESS responses are read. Each event is matched by name to one listener call.
            // Unknown names are ignored, and with a null listener events are dropped.
            @Override
            public void onError(JsonResponse response, String feedId) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    JsonData data = response.getData();
                    if (data != null) {
                        List<JsonData> eventList = data.getObjectList("event");
                        if (eventList != null) {
                            for (JsonData event : eventList) {
                                String eventName = event.getString("name");
                                // rsvp_status is read for every event but passed on only for
                                // not-joined and RSVP-update events.
                                int rsvpStatus = event.getInt("rsvp_status");
                                Log.d(TAG, "subscribe: eventName={}, rsvpStatus={}", eventName, rsvpStatus);

                                if ("MEET_STATUS_USER_NOT_JOINED".equals(eventName)) {
                                    if (listener != null) {
                                        // The event carries no join time, so 0 is passed.
                                        listener.onUserNotJoined(rsvpStatus, 0L);
                                    }
                                } else if ("MEET_ENDED".equals(eventName)) {
                                    if (listener != null) {
                                        listener.onMeetEnded();
                                    }
                                } else if ("MEET_STATUS_USER_DID_DECLINED".equals(eventName)) {
                                    if (listener != null) {
                                        listener.onMeetDeclined();
                                    }
                                } else if ("MEET_STATUS_USER_DID_JOINED".equals(eventName)) {
                                    if (listener != null) {
                                        listener.onUserJoined();
                                    }
                                } else if ("MEET_RSVP_STATUS_UPDATED".equals(eventName)) {
                                    if (listener != null) {
                                        listener.onRsvpStatusUpdated(rsvpStatus);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onProgress(JsonResponse response, String feedId) {

            }
        });

        apiClient.cancelRequest(req);
    }

    /**
     * Does nothing when not subscribed, so calling it twice or before subscribe has no effect. The
     * unsubscribe request reuses the subscription id and meet key and is sent without a reply
     * listener.
     */
    @Override
    public void unsubscribe() {
        if (!StringUtils.isEmpty(subscriptionId)) {
            ApiRequest req = new ApiRequest("UNSUBSCRIBE_MEET_JOIN_STATUS");
            req.setRequestId(subscriptionId);
            req.putData("meet_key", meetKey);
            apiClient.sendRequest(req, null);
            apiClient.leaveBinder(subscriptionId);
            subscriptionId = null;
        }
    }

    @Override
    public void release() {
        unsubscribe();
    }

}
