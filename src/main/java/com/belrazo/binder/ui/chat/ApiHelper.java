package com.belrazo.binder.ui.chat;

import android.widget.ProgressBar;

/**
 * Helpers for the chat list rows.
 */
public class ApiHelper {

    /**
     * Kept on a voice-message row as its tag_audio_holder tag: the row's playback progress bar,
     * itself tagged with the row's DecoratedFeed.
     */
    public static class AudioHolder {
        public ProgressBar progressBar;
    }
}
