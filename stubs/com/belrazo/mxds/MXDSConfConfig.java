package com.belrazo.mxds;

import com.belrazo.mxtp.TPConfig;

/**
 * Stand-in for the conference settings of the native screen-share engine.
 */
public class MXDSConfConfig {
    public String dsId;
    public TPConfig tpConfig = new TPConfig();
}
