/*
 * Loads a group's channel list and can keep it current. retrieveChannels sends a one-off
 * RETRIEVE_LIST request for the sr_channels property, and handleChannelsResponse turns the reply
 * into UserBoard objects. subscribe registers a handler under a fresh subscription id, and that
 * handler reacts to pushes by calling retrieveChannels again. subscriptionId is the shared state:
 * subscribe and unsubscribe both end the previous registration through cancelSubscription, so each
 * instance holds at most one.
 */
package app.meet3;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import util.StringUtils;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.model.UserBoard;
import app.sdk.BinderSdkApi;
import session.ServiceLocator;

public class ChannelRetrieverImpl implements ChannelRetriever {
    public static final String TAG = "z4";
    private BinderSdkApi apiClient = ServiceLocator.getBinderSdkApi();
    /**
     * Id of the current push registration; null when none is held.
     */
    private String subscriptionId;

    /**
     * A null response is only logged, and the listener is not called. On success an empty list is
     * delivered when the data or sr_channels is missing, so callers see zero channels rather than
     * an error. Each entry becomes a UserBoard holding its id, with the profile title as org id.
     */
    private void handleChannelsResponse(JsonResponse response, ResultListener<List<UserBoard>> listener) {
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }

        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<UserBoard> channelList = new ArrayList<>();
            JsonData data = response.getData();
            if (data != null) {
                List<JsonData> objList = data.getObjectList("sr_channels");
                if (objList != null && !objList.isEmpty()) {
                    for (JsonData c : objList) {
                        String id = c.getString("id");
                        UserBoard channel = new UserBoard();
                        channel.setOrgId(MyProfileInteractorImpl.getInstance().getTitle());
                        channel.setId(id);
                        channelList.add(channel);
                    }
                }
            }
            if (listener != null) {
                listener.onSuccess(channelList);
            }
        } else {
            if (listener != null) {
                listener.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * The old id is left before it is overwritten; calling this again does nothing because the id
     * is cleared.
     */
    private void cancelSubscription() {
        if (!StringUtils.isEmpty(subscriptionId)) {
            apiClient.leaveBinder(subscriptionId);
            subscriptionId = null;
        }
    }


    /**
     * An empty key fails at once with code 400 and sends no request. The reply, whatever its
     * status, goes to handleChannelsResponse, which picks the success or error path.
     */
    @Override
    public void retrieveChannels(String meetKey, final ResultListener<List<UserBoard>> listener) {
        if (TextUtils.isEmpty(meetKey)) {
            if (listener != null) {
                listener.onError(400, "invalid group object");
            }
            return;
        }

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(meetKey);
        req.putData("property", "sr_channels");

        Log.i(TAG, "retrieveChannels(), req={}", req);

        apiClient.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String feedId) {
                handleChannelsResponse(response, listener);
            }
        });
    }

    /**
     * Rejects an empty key as retrieveChannels does, then ends any earlier registration before
     * registering under a new id.
     */
    public void subscribe(final String meetKey, final ResultListener<List<UserBoard>> listener) {
        Log.i(TAG, "subscribe");
        if (TextUtils.isEmpty(meetKey)) {
            if (listener != null) {
                listener.onError(400, "invalid group object");
            }
            return;
        }

        cancelSubscription();

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        subscriptionId = UUID.randomUUID().toString();
        // any pushed change re-fetches the full channel list
        apiClient.loadBinder(subscriptionId, new BinderSdkApi.ProgressListener() {
            @Override
            public void onError(JsonResponse response, String feedId) {
                retrieveChannels(meetKey, listener);
            }

            @Override
            public void onProgress(JsonResponse response, String feedId) {
                //do nothing
            }
        });

        // The request reuses the registration id and is marked as a subscription.
        req.setRequestId(subscriptionId);
        req.setObjectId(meetKey);
        req.putData("property", "sr_channels");
        req.setSubscribe(true);

        Log.i(TAG, "subscribe(), req={}", req);

        apiClient.cancelRequest(req);
    }

    public void unsubscribe() {
        cancelSubscription();
    }

}
