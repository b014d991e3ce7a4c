package com.belrazo.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Runs tasks on shared pools; results, failures and cancels are delivered on the main thread. */
public final class ThreadHelper {

    private static final ScheduledExecutorService CPU = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() + 1);
    private static final ExecutorService IO = Executors.newCachedThreadPool();
    private static final ExecutorService SINGLE = Executors.newSingleThreadExecutor();

    public static <T> void executeByCpu(Task<T> task) {
        task.future = CPU.submit(task);
    }

    public static <T> void executeByIo(Task<T> task) {
        task.future = IO.submit(task);
    }

    /** Runs on the one shared serial thread, at the given thread priority. */
    public static <T> void executeBySingle(Task<T> task, int priority) {
        task.future = SINGLE.submit(() -> {
            Thread.currentThread().setPriority(priority);
            task.run();
        });
    }

    public static <T> void executeByCpuWithDelay(Task<T> task, long delay, TimeUnit unit) {
        task.future = CPU.schedule(task, delay, unit);
    }

    /** onSuccess runs on every tick until the task is cancelled. */
    public static <T> void executeByCpuAtFixRate(Task<T> task, long initialDelay, long period, TimeUnit unit) {
        task.future = CPU.scheduleAtFixedRate(task, initialDelay, period, unit);
    }

    /** A cancelled task reports onCancel once and never onSuccess or onFail afterwards. */
    public static void cancel(Task<?> task) {
        if (task.cancelled) return;
        task.cancelled = true;
        if (task.future != null) task.future.cancel(true);
        AppExecutors.mainHandler().post(task::onCancel);
    }

    public abstract static class Task<T> implements Runnable {
        volatile Future<?> future;
        volatile boolean cancelled;

        public abstract T doInBackground() throws Throwable;

        public abstract void onSuccess(T result);

        public abstract void onCancel();

        public abstract void onFail(Throwable t);

        /** True once the task has run to its end or was cancelled. */
        public boolean isDone() {
            return future != null && future.isDone();
        }

        @Override
        public void run() {
            try {
                final T result = doInBackground();
                AppExecutors.mainHandler().post(() -> { if (!cancelled) onSuccess(result); });
            } catch (final Throwable t) {
                AppExecutors.mainHandler().post(() -> { if (!cancelled) onFail(t); });
            }
        }
    }
}
