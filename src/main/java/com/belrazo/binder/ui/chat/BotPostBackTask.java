/*
 * Sends a bot postback for one feed. doInBackground calls postBack, which reads the feed's view
 * token, builds a nested BotMessage (user, postback and target inside an Event), serializes it
 * with Gson and queues an OkHttp POST. The POST runs on OkHttp's own thread, so postBack returns
 * before any response arrives, and its result reflects only the token check. onPostExecute then
 * hides the caller's progress and shows a failure toast when that result is 20, the one non-zero
 * code postBack returns. Network failures and responses are only logged and are never passed back
 * to the callback.
 */
package com.belrazo.binder.ui.chat;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.belrazo.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

import app.ui.base.BaseView;
import meet.config.ProxyConfig;
import app.meet3.MyProfileInteractorImpl;
import app.kit.ApplicationDelegate;
import app.model.Feed;
import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;
import app.res.StringRes;

public class BotPostBackTask extends AsyncTask {
    private final static String TAG = BotPostBackTask.class.getSimpleName();
    BaseView callback;
    Feed binder;
    String text;
    String payload;
    String clientId;
    String orgId;

    /**
     * All arguments are kept as fields and passed unchanged to postBack when the task runs;
     * callback may be null, in which case onPostExecute skips every UI call.
     */
    public BotPostBackTask(Feed binder, String text, String payload, String clientId, String orgId, BaseView callback) {
        this.binder = binder;
        this.text = text;
        this.payload = payload;
        this.clientId = clientId;
        this.orgId = orgId;
        this.callback = callback;
    }

    static class UserInfo {
        @SerializedName("id")
        String userId;
        @SerializedName("name")
        String userName;
    }

    static class Postback {
        @SerializedName("text")
        String text;

        @SerializedName("payload")
        String payload;
    }

    static class Target2 {
        @SerializedName("id")
        String targetId;
        @SerializedName("object_type")
        String objectType;
    }

    static class Event {
        @SerializedName("timestamp")
        String timestamp;
        @SerializedName("user")
        UserInfo user;
        @SerializedName("postback")
        Postback postback;
        @SerializedName("target")
        Target2 target;
    }

    /**
     * Top-level JSON body. Gson writes each field under its SerializedName and, with its default
     * settings, leaves out any field that is null.
     */
    static class BotMessage {
        @SerializedName("message_id")
        String messageId;
        @SerializedName("message_type")
        String messageType;
        @SerializedName("binder_id")
        String binderId;
        @SerializedName("client_id")
        String clientId;
        @SerializedName("org_id")
        String orgId;
        @SerializedName("access_token")
        String accessToken;
        @SerializedName("event")
        Event event;
    }

    /**
     * Returns 20 when the feed has no view token and 0 otherwise. A 0 only means the request was
     * queued, because the outcome arrives later in the logging callback below.
     */
    public Integer postBack(Feed feed, String text, String payload, String clientId, String orgId) {
        int errorResId = 0;
        String strMessageId;
        String strBinderId;

        String token = feed.getViewToken();
        if (token == null) {
            errorResId = 20;
            return errorResId;
        }

        // The URL starts with the orgId argument, not the org id placed in the body; for board B1
        // and feed sequence 42 it ends in /board/B1/callback/42.
        String url = orgId + "/board/" + feed.getBoardId() + "/callback/" + feed.getFeedSequence();

        //MessageType: bot_postback
        strMessageId = String.valueOf(feed.getFeedSequence());
        strBinderId = feed.getBoardId();
        //UserId, Userame of user
        UserInfo userInfo = new UserInfo();
        userInfo.userId = MyProfileInteractorImpl.getInstance().getConfig().getUserId();
        userInfo.userName = MyProfileInteractorImpl.getInstance().getConfig().getName();

        //Event
        Postback postbackInfo = new Postback();
        postbackInfo.text = text;
        // A null payload is sent as an empty string, so the payload key is always present, whereas
        // a null text is left out of the JSON.
        postbackInfo.payload = payload != null ? payload : "";
        Target2 targetInfo = new Target2();
        targetInfo.targetId = feed.getBoardId();
        targetInfo.objectType = "binder";

        Event eventInfo = new Event();
        eventInfo.timestamp = String.valueOf(System.currentTimeMillis());
        eventInfo.user = userInfo;
        eventInfo.postback = postbackInfo;
        eventInfo.target = targetInfo;

        //Bot message
        BotMessage botMessage = new BotMessage();
        botMessage.messageId = strMessageId;
        botMessage.binderId = strBinderId;
        botMessage.messageType = "bot_postback";
        String groupId = feed.getActor() != null ? feed.getActor().getOrgId() : "";
        // The body's org id comes from the feed's actor when that gives a non-empty value. It
        // falls back to the signed-in profile's org id when there is no actor or the actor's value
        // is empty.
        botMessage.orgId = groupId.isEmpty() ? MyProfileInteractorImpl.getInstance().getConfig().getOrgId() : groupId;
        botMessage.clientId = clientId;
        botMessage.accessToken = token;
        botMessage.event = eventInfo;

        // A new client is built on each call, and it is routed through an HTTP proxy only when
        // ProxyConfig has one configured.
        final OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();
        if (ProxyConfig.getInstance().getProxy() != null) {
            okHttpBuilder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ProxyConfig.getInstance().getProxy().proxy, ProxyConfig.getInstance().getProxy().port)))
                    .proxyAuthenticator(new Authenticator() {
                        @Override
                        public Request authenticate(Route route, Response response) throws IOException {
                            // When the proxy answers with an authentication challenge, basic
                            // credentials are attached only if both name and pass are non-empty;
                            // otherwise the request is rebuilt without a Proxy-Authorization
                            // header.
                            if (ProxyConfig.getInstance().getProxy() != null
                                    && !TextUtils.isEmpty(ProxyConfig.getInstance().getProxy().name) && !TextUtils.isEmpty(ProxyConfig.getInstance().getProxy().pass)) {
                                String credential = Credentials.basic(ProxyConfig.getInstance().getProxy().name, ProxyConfig.getInstance().getProxy().pass);
                                return response.request().newBuilder()
                                        .header("Proxy-Authorization", credential)
                                        .build();
                            } else {
                                return response.request().newBuilder().build();
                            }
                        }
                    });
        }

        final OkHttpClient httpClient = okHttpBuilder.build();
        Gson gson = new Gson();
        String json = gson.toJson(botMessage);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), json);

        // The cookie carries the feed's current user id and token, alongside the access token sent
        // in the body.
        Request request = new Request.Builder()
                .addHeader("Cookie", String.format("c_user=%1s; token=%2s;", feed.getCurrentUserId(), feed.getCurrentUserToken()))
                .url(url)
                .post(requestBody)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "botPostBack Exception:" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d(TAG, "botPostBack result:" + response);
                // Closing the response releases its connection back to the client; the body is
                // never read.
                response.close();
            }
        });

        return errorResId;
    }

    @Override
    protected void onPostExecute(Object o) {
        if (callback != null) {
            callback.hideProgress();
        }
        // The cast holds because doInBackground always returns postBack's Integer.
        int errorResId = ((Integer) o).intValue();
        if (errorResId == 20) {
            if (callback != null) {
                callback.showToast(ApplicationDelegate.getStringResource(StringRes.bot_postback_failed));
            }
        }
        super.onPostExecute(o);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return postBack(binder, text, payload, clientId, orgId);
    }
}
