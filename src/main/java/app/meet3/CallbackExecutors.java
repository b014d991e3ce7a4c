package app.meet3;

import java.util.concurrent.Executor;

import app.sdk.BinderSdkApi;
import api.json.JsonResponse;

/**
 * Runs the services' response listeners through the executor set for their callbacks (setExecutor); with no
 * executor, or no listener, the listener is handed on as given.
 */
final class CallbackExecutors {

    private CallbackExecutors() {
    }

    static BinderSdkApi.ErrorListener wrap(final Executor executor, final BinderSdkApi.ErrorListener listener) {
        if (executor == null || listener == null) {
            return listener;
        }
        return (response, requestId) -> executor.execute(() -> listener.onError(response, requestId));
    }

    static BinderSdkApi.ProgressListener wrap(final Executor executor, final BinderSdkApi.ProgressListener listener) {
        if (executor == null || listener == null) {
            return listener;
        }
        return new BinderSdkApi.ProgressListener() {
            @Override
            public void onProgress(JsonResponse response, String message) {
                executor.execute(() -> listener.onProgress(response, message));
            }

            @Override
            public void onError(JsonResponse response, String reason) {
                executor.execute(() -> listener.onError(response, reason));
            }
        };
    }
}
