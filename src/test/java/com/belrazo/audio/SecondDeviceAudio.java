package com.belrazo.audio;

import android.content.Context;

/** The audio engine of a second device in a test: an engine of its own, joined to a meeting's conference. */
public final class SecondDeviceAudio {
    private SecondDeviceAudio() {
    }

    public static AudioController join(Context context, String meetId, String rosterId) {
        AudioControllerImpl engine = new AudioControllerImpl(context, null);
        AudioConfig config = new AudioConfig();
        config.tpConfig.meetId = meetId;
        config.tpConfig.rosterId = rosterId;
        engine.joinAudio(config, null, null);
        return engine;
    }
}
