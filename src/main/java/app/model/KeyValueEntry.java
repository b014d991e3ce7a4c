package app.model;

/**
 * Read-only view over one key/value property entry.
 */
public class KeyValueEntry extends BinderEntity {
    public String getKey() {
        return getPropertyString("key");
    }

    public String getValue() {
        return getPropertyString("value");
    }

    public long getIntValue() {
        return getPropertyLong("int_value");
    }
}
