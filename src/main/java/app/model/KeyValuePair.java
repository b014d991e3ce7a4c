package app.model;

/**
 * Basic representation of a key-value pair.
 */
public class KeyValuePair {

    /**
     * A plain mutable holder. All fields start null or false.
     */
    private String key; // key string.
    private boolean enabled; // selected or not.
    private String value; // value string.

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
