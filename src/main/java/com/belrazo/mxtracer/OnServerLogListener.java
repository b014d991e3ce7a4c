package com.belrazo.mxtracer;

/**
 * Receives the log lines that MXTracer routes to the server log.
 */
public interface OnServerLogListener {
    void onOutputServerLog(String tag, int level, String log);
}
