package com.belrazo.audio;

import com.belrazo.mxtp.TPConfig;

/**
 * Stand-in for the join settings of the native audio engine mxaudio.
 */
public class AudioConfig {
    public TPConfig tpConfig = new TPConfig();
    public boolean bJoinMuted;
}
