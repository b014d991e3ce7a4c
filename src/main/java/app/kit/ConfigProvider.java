/*
 * Single accessor supplying a ServerConfig instance to its callers.
 */
package app.kit;

public interface ConfigProvider {

    ServerConfig getConfig();
}
