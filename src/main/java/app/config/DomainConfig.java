package app.config;

/** The base domain the client was set up with. */
public class DomainConfig {

    private static final DomainConfig instance = new DomainConfig();
    private String domain;

    public static DomainConfig getInstance() {
        return instance;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
