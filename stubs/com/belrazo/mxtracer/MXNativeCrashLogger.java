package com.belrazo.mxtracer;

import android.content.Context;

/**
 * Stand-in for the tracer library's native crash logger (mxtracer), which can't be had: no native
 * code runs here, so there are no native crashes to record.
 */
public class MXNativeCrashLogger {
    public static void initializeLogger(Context context, String folder) {
    }
}
