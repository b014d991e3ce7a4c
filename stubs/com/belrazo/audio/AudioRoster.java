package com.belrazo.audio;

/**
 * Stand-in for a participant of the native audio engine mxaudio's conference.
 */
public class AudioRoster {
    public long ssrc;
    public String rosterId;
    public boolean isMuted;
}
