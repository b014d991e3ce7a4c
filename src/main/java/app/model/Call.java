/*
 * Models a call as a Board identified by an id, caching its meeting key after the first non-empty
 * read. It also asks the store for the binder's tags to detect a call flag. The flag, participant
 * count and duration are plain fields set by callers. setCallFlag does not consult queryCallFlag,
 * so the two can disagree.
 */
package app.model;

import android.text.TextUtils;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.sdk.BinderSdkApi;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class Call extends Board {
    /**
     * Holds the meeting key once it has been read; a null or empty value makes getMeetKey read the
     * property again.
     */
    private AtomicReference<String> meetKey = new AtomicReference<>(null);
    private boolean callFlag;
    private int participantCount;
    private int duration;

    public Call(String id) {
        super(id);
    }

    public String getMeetKey() {
        // The cache is refilled only when it is null or empty, so a key that is empty in the
        // stored properties is looked up on every call.
        if (TextUtils.isEmpty(meetKey.get())) {
            meetKey.set(getString(CallProperty.MEET_KEY));
        }
        return meetKey.get();
    }

    // Checks whether the tags of this binder contain the call flag set to "true".
    public boolean queryCallFlag() {
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        // Each query gets a fresh random request id, so repeated calls never share one.
        final String REQUEST_ID = UUID.randomUUID().toString();
        request.setRequestId(REQUEST_ID);
        request.setObjectId(getBinderId());
        request.putData("property", "tags");
        // Sent synchronously, so the listener has set the flag before the result is read.
        final AtomicBoolean hasCallFlag = new AtomicBoolean(false);

        store.postRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String msg) {
                if (response.isSuccess()) {
                    JsonData data = response.getData();
                    if (data != null) {
                        List<JsonData> list = data.getObjectList("tags");
                        if (list != null) {
                            for (JsonData obj : list) {
                                // Each tag is rebuilt as a KeyValueEntry bound to this binder by
                                // its id, and the key and value are then read from that entry
                                // rather than from obj.
                                KeyValueEntry kve = new KeyValueEntry();
                                kve.setId(obj.getString("id"));
                                kve.setBinderId(Call.this.getBinderId());
                                // Both the exact key and the string "true" must match; a value
                                // such as "TRUE" leaves the flag false.
                                if ("API_MXCallFlag".equals(kve.getKey()) && Boolean.TRUE.toString().equals(kve.getValue())) {
                                    hasCallFlag.set(true);
                                }
                            }
                        }
                    }
                }
            }
        });
        // Returns false when the response failed, had no data or no tags, or no tag matched.
        return hasCallFlag.get();
    }

    public void setCallFlag(boolean flag) {
        callFlag = flag;
    }

    public void setParticipantCount(int participantCount) {
        this.participantCount = participantCount;
    }

    public int getParticipantCount() {
        return participantCount;
    }

    public String getTopic()
    {
        return getString("topic");
    }

    public boolean getCallFlag() {
         return callFlag;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    private interface CallProperty {
        String MEET_KEY = "meet_key";
    }
}
