package app.meet3;

/**
 * Generic result callback interface for async operations.
 *
 * @param <T> The result type returned on success
 */
public interface ResultCallback<T> {
    /**
     * Called once with the result when the operation succeeds.
     */
    void onSuccess(T result);
    /**
     * Called instead of onSuccess when the operation fails.
     */
    void onError2(int errorCode, String errorMessage);
}
