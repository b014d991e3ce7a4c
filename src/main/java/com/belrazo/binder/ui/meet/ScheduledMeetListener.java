/*
 * Listens to an ApiClient while a scheduled meet is being started, and starts the meet once the
 * client reports an online change. A regular meet gets a fresh config from the binder's name and
 * board id and starts at once. An audio or UC call reuses the given config, first saves a call
 * flag through the client, and leaves the start to AudioCallStartCallback. Failures and warnings
 * disconnect the client and report to the start listener.
 */
package com.belrazo.binder.ui.meet;

import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;

import app.meet.SessionTypes;
import app.meet3.ApiClient;
import app.model.UserBinder;

class ScheduledMeetListener extends app.meet3.ApiClient.FullListenerAdapter {
    final ApiClient apiClient;
    final UserBinder binder;
    final SessionTypes.SessionConfig config;
    final boolean restart;
    final MeetManager.StartListener listener;
    final MeetManager meetManager;

    ScheduledMeetListener(MeetManager meetManager, ApiClient apiClient,
                          SessionTypes.SessionConfig sessionConfig, UserBinder board, boolean z,
                          MeetManager.StartListener startListener) {
        super();
        this.meetManager = meetManager;
        this.apiClient = apiClient;
        this.config = sessionConfig;
        this.binder = board;
        this.restart = z;
        this.listener = startListener;
    }

    @Override
    public void onOnlineChanged(boolean connected) {
        Log.i("LiveMeetManager", "startScheduledMeet(), auto record enabled? " + this.apiClient.isConnected());
        // A null config counts as a regular meet, so the audio branch runs only with a config
        // marked isAudioCall or isUCCall.
        if (this.config == null || (!this.config.isAudioCall && !this.config.isUCCall)) {
            SessionTypes.SessionConfig sessionConfig2 = new SessionTypes.SessionConfig();
            sessionConfig2.topic = this.binder.getDisplayName();
            sessionConfig2.meetBinderId = this.binder.getBoardId();
            sessionConfig2.autoRecordEnabled = this.apiClient.isConnected();
            sessionConfig2.isRestart = this.restart;
            this.meetManager.startMeetNow(sessionConfig2, null, this.listener);
            this.apiClient.disconnect();
        } else {
            Log.i("LiveMeetManager", "startScheduledMeet: start audio call");
            // Here the caller's config object itself is changed, because AudioCallStartCallback
            // later starts the meet with this same config.
            this.config.topic = this.binder.getDisplayName();
            this.config.meetBinderId = this.binder.getBoardId();
            this.config.autoRecordEnabled = this.apiClient.isConnected();
            this.config.isRestart = this.restart;
            Map<String, String> map = new HashMap<>();
            map.put("API_MXCallFlag", Boolean.TRUE.toString());
            // The client stays connected here. AudioCallStartCallback disconnects it after the
            // save succeeds or fails.
            this.apiClient.saveMap(map, new AudioCallStartCallback(this));
        }
    }

    @Override
    public void onFailure(int code, String description) {
        if (this.apiClient != null) {
            this.apiClient.disconnect();
        }
        if (this.listener != null) {
            this.listener.onFailed(code, description);
        }
    }

    /**
     * Both disconnects and reports to the start listener, as onFailure does, and also logs the
     * error.
     */
    @Override
    public void onWarning(int code, String description) {
        Log.e("LiveMeetManager", "startScheduledMeet(), meet binder load failed, error code is " + code + ", error message is " + description);
        if (this.apiClient != null) {
            this.apiClient.disconnect();
        }
        if (this.listener != null) {
            this.listener.onFailed(code, description);
        }
    }
}
