/*
 * Builds a quick-link URL that needs a token fetched from the link's own host. generateLink gets
 * the user's access token, and fetchSrlToken asks the request service to GET the host's srltoken
 * endpoint with it. onSrlTokenResponse then reads the JSON "token" from the reply and substitutes
 * it for $srltoken in the link URL. Failures are reported to a non-null callback as an error code
 * and message.
 */
package com.belrazo.mepsdk.quicklink;

import android.text.TextUtils;

import com.belrazo.util.Log;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;

import app.actions.ActionLink;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import app.ui.listener.ResultCallback;
import session.ServiceLocator;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

public class SrlQuickLink implements QuickLinkGenerator {
    private void fetchSrlToken(final ActionLink actionLink, String accessToken,
                               final ResultCallback<String> callback) {
        // A missing link or an empty URL is reported as 400 "invalid request" without any network
        // call.
        if (actionLink == null || TextUtils.isEmpty(actionLink.getUrl())) {
            if (callback != null) {
                callback.onError(400, "invalid request");
            }
            return;
        }
        try {
            String realUrl = actionLink.getUrl();
            // The URL is parsed only for its host; a malformed URL ends in the same 400 error from
            // the catch below.
            URL url = new URL(realUrl);

            ApiRequest apiRequest = new ApiRequest("SEND_HTTP_REQUEST");
            apiRequest.setRequestId(UUID.randomUUID().toString());
            apiRequest.setObjectId(MyProfileInteractorImpl.getInstance().getTitle());

            String serviceUrl = "https://{{host}}/srltoken?moxtratoken={{token}}";
            serviceUrl = serviceUrl.replace("{{host}}", url.getHost()).replace("{{token}}", accessToken);

            apiRequest.putData("method", "GET");
            apiRequest.putData("url", serviceUrl);

            Log.d("SRLServiceProvider", "fetchSRLToken: req={}", apiRequest);
            // The service carries the GET as a SEND_HTTP_REQUEST call, and its reply comes back
            // asynchronously to onSrlTokenResponse.
            ServiceLocator.getService().sendRequest(apiRequest, (resp, id) -> onSrlTokenResponse(
                    callback, actionLink, resp, id));
        } catch (MalformedURLException e) {
            if (callback != null) {
                callback.onError(400, "invalid request");
            }
            e.printStackTrace();
        }
    }

    private static void onSrlTokenResponse(final ResultCallback<String> callback, final ActionLink actionLink,
                                           JsonResponse resp, String id) {
        // Stays false unless a non-empty token was delivered. A failed request, missing data,
        // unparsable content or a blank token therefore all end in 401 "invalid access token".
        boolean success = false;
        Log.d("SRLServiceProvider", "fetchSRLToken: resp received");
        if (resp.isSuccess()) {
            JsonData jsonData = resp.getData();
            if (jsonData != null) {
                String content = jsonData.getString("content");
                try {
                    JSONObject contentObj = new JSONObject(content);
                    String srlToken = contentObj.optString("token");

                    if (!TextUtils.isEmpty(srlToken)) {
                        success = true;
                        if (callback != null) {
                            callback.onSuccess(actionLink.getUrl().replace("$srltoken", srlToken));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        Log.d("SRLServiceProvider", "fetchSRLToken: success={}", success);
        if (callback != null && !success) {
            callback.onError(401, "invalid access token");
        }
    }

    @Override
    public void generateLink(ActionLink actionLink, ResultCallback<String> callback) {
        MyProfileInteractorImpl.getAccessToken(new ResultListener<String>() {
            @Override
            public void onSuccess(String token) {
                // An empty access token is reported as 401 before any request is sent. A failure
                // to get the token passes the original code and message through.
                if (!TextUtils.isEmpty(token)) {
                    fetchSrlToken(actionLink, token, callback);
                } else {
                    if (callback != null) {
                        callback.onError(401, "invalid access token");
                    }
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }
}
