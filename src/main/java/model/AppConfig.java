/*
 * Holds one web app's configuration, fixed at construction; only the universal flag is read back,
 * and toString prints all four fields, for example in logs.
 */
package model;

/**
 * A web app's configuration as READ_APP_CONFIG answers it.
 */
public class AppConfig {
    private final String clientId;
    private final String appId;
    private final String name;
    private final boolean universal;

    public AppConfig(String clientId, String appId, String name, boolean universal) {
        this.clientId = clientId;
        this.appId = appId;
        this.name = name;
        this.universal = universal;
    }

    public boolean isUniversal() {
        return universal;
    }

    @Override
    public String toString() {
        return "AppConfig{clientId=" + clientId + ", appId=" + appId + ", name=" + name + ", universal=" + universal + "}";
    }
}
