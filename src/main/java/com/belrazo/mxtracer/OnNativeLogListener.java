package com.belrazo.mxtracer;

/**
 * Receives the log lines that MXTracer routes from the core.
 */
public interface OnNativeLogListener {
    void onOutputLocalLog(String tag, MXLogLevel level, String log);
}
