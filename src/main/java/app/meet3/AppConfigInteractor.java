package app.meet3;

import model.AppConfig;

/**
 * Reads web app configuration from the server. Both lookups report asynchronously through their
 * callback.
 */
public interface AppConfigInteractor {

    /**
     * Retrieve the web app configuration
     *
     * @param webAppId The web app id
     * @param callback The callback to be invoked when the asynchronous operation completes
     */
    void fetchAppConfig2(String webAppId, ResultCallback<AppConfig> callback);

    /**
     * Check whether the web app is universal, based on its configuration
     *
     * @param webAppId The web app id
     * @param callback The callback to be invoked when the asynchronous operation completes
     */
    void isM0App2(String webAppId, ResultCallback<Boolean> callback);

    /**
     * Get the web app id, cached after the first lookup
     *
     * @return The web app id
     */
    String getWebAppId2();

}
