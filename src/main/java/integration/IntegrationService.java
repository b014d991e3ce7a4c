/*
 * Adds no calls beyond those inherited from ClientTokenApi.
 */
package integration;

import api.oauth.ClientTokenApi;

public interface IntegrationService extends ClientTokenApi {
}
