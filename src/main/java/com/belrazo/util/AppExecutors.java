/*
 * Holds three process-wide executors that are created together on first use: a single-thread
 * executor that runs disk tasks one at a time in submission order, a three-thread pool for network
 * tasks, and a Handler that posts to the main looper.
 */
package com.belrazo.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class AppExecutors {

    private static final int THREAD_COUNT = 3;

    private final Executor diskIO;

    private final Executor networkIO;

    private final Handler mainHandler;

    private AppExecutors(Executor diskIO, Executor networkIO, Handler mainHandler) {
        this.diskIO = diskIO;
        this.networkIO = networkIO;
        this.mainHandler = mainHandler;
    }

    public static Executor diskIO() {
        return Nested.INSTANCE.diskIO;
    }

    public static Handler mainHandler() {
        return Nested.INSTANCE.mainHandler;
    }

    public static Executor networkIO() {
        return Nested.INSTANCE.networkIO;
    }

    /**
     * Holder class: the JVM initializes INSTANCE only when an accessor first touches it, and class
     * initialization creates it exactly once, even under concurrent first calls.
     */
    private static final class Nested {

        private static final AppExecutors INSTANCE = new AppExecutors(Executors.newSingleThreadExecutor(), Executors.newFixedThreadPool(THREAD_COUNT), new Handler(Looper.getMainLooper()));
    }
}
