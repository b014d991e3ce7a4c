package app.meet3;

/**
 * The outcome of an asynchronous call: a result or an error code with its message. The callers
 * use two names for each (onSuccess or onCompleted, onError2 or onError); each name hands on to
 * the other, so an implementation overrides one of each pair.
 */
public interface ResultListener<T> extends ResultCallback<T> {
    default void onSuccess(T result) {
        onCompleted(result);
    }

    default void onCompleted(T result) {
        onSuccess(result);
    }

    default void onError2(int code, String message) {
        onError(code, message);
    }

    default void onError(int code, String message) {
        onError2(code, message);
    }
}
