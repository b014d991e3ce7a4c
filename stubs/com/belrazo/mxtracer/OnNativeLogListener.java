package com.belrazo.mxtracer;

/**
 * Stand-in for the media engines' tracer library (native): receives the engines' local log lines.
 */
public interface OnNativeLogListener {
    void onOutputLocalLog(String tag, MXLogLevel level, String log);
}
