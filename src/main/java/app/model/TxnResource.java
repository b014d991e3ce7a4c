/*
 * Holds a resource's name, client uuid and url, fixed once in the constructor and returned
 * unchanged by the three getters.
 */
package app.model;

/**
 * A resource listed in a transaction's custom data.
 */
public class TxnResource {
    private final String name;
    private final String clientUuid;
    private final String url;

    /**
     * No argument is checked, so any of the three may be null.
     */
    public TxnResource(String name, String clientUuid, String url) {
        this.name = name;
        this.clientUuid = clientUuid;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getClientUuid() {
        return clientUuid;
    }

    public String getUrl() {
        return url;
    }
}
