/*
 * Exposes a token, key, secret, region and integer version code through getters.
 */
package app.kit;

public interface ServerConfig {

    String getToken();

    String getKey();

    String getSecret();

    String getRegion();

    int getVersionCode();
}
