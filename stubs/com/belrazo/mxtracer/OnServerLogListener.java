package com.belrazo.mxtracer;

/**
 * Stand-in for the media engines' tracer library (native): receives log lines meant for the server.
 */
public interface OnServerLogListener {
    void onOutputServerLog(String tag, int level, String log);
}
