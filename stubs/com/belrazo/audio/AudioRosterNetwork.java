package com.belrazo.audio;

/**
 * Stand-in for the network quality the native audio engine mxaudio reports for a participant.
 */
public class AudioRosterNetwork {
    public enum Quality {
        Good(0), Medium(1), Weak(2), Bad(3);

        private final int value;

        Quality(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public long ssrc;
    public Quality quality = Quality.Good;
}
