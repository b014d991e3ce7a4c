/*
 * Finishes starting an audio or UC call after ScheduledMeetListener has saved the call flag. On
 * success it starts the meet with that listener's prepared config, and on either outcome it
 * disconnects that listener's API client.
 */
package com.belrazo.binder.ui.meet;

import app.meet3.ResultListener;

class AudioCallStartCallback implements ResultListener<Void> {
    final ScheduledMeetListener scheduledListener;

    AudioCallStartCallback(ScheduledMeetListener scheduledMeetListener) {
        this.scheduledListener = scheduledMeetListener;
    }

    @Override
    public void onSuccess(Void response) {
        scheduledListener.meetManager.startMeetWhenReady(scheduledListener.config, null, false, scheduledListener.listener);
        if (scheduledListener.apiClient != null) {
            scheduledListener.apiClient.disconnect();
        }
    }

    /**
     * A failure is not reported to the start listener.
     */
    @Override
    public void onError2(int code, String message) {
        if (scheduledListener.apiClient != null) {
            scheduledListener.apiClient.disconnect();
        }
    }
}
