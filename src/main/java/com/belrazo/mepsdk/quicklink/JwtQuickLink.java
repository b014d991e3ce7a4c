/*
 * Turns a link's subtitle into a JWT. The subtitle holds the JSON that
 * QuickLinkClickHandler.populateJwtLink stored there, and it is passed with a fixed 900000 value
 * to createJwtToken. The token or the error is forwarded to the callback when the callback is not
 * null.
 */
package com.belrazo.mepsdk.quicklink;

import app.actions.ActionLink;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import app.ui.listener.ResultCallback;

import com.belrazo.util.Log;

public class JwtQuickLink implements QuickLinkGenerator {
    @Override
    public void generateLink(ActionLink actionLink, ResultCallback<String> callback) {
        String jwtServiceData = actionLink.getSubtitle();
        Log.i("JwtServiceProvider", "generateLink: {}", jwtServiceData);
        MyProfileInteractorImpl.createJwtToken(900000L, jwtServiceData, new ResultListener<String>() {
            @Override
            public void onSuccess(String token) {
                if (callback != null) {
                    callback.onSuccess(token);
                }
            }

            // Errors from the token service keep their original code and message.
            @Override
            public void onError2(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }
}
