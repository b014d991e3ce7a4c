package app.meet3;

/**
 * Sends app usage statistics to the server as one string.
 */
public interface AppInteractor {
    /**
     * Update the app statistics
     *
     * @param appStats The app statistics
     * @param callback The callback to be invoked when the asynchronous operation completes
     */
    void updateAppStatistics2(String appStats, ResultCallback<Boolean> callback);
}
