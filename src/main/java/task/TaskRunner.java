package task;

import com.belrazo.util.AppExecutors;

import java.util.concurrent.Executor;

/**
 * Where interactors hand their results back: the default runner posts each result to the main
 * thread, so a presenter may touch its view from the callback.
 */
public final class TaskRunner {

    private static final Executor DEFAULT = command -> AppExecutors.mainHandler().post(command);

    private TaskRunner() {
    }

    public static Executor getDefault() {
        return DEFAULT;
    }
}
