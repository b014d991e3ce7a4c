/*
 * Exposes a stored key, its text value and a numeric value as read-only accessors.
 */
package app.model;

public class KeyValueEntry extends BinderEntity {
    public String getKey() {
        return getString("key");
    }

    public String getValue() {
        return getString("value");
    }

    public long getIntValue() {
        return getLong("int_value");
    }
}
