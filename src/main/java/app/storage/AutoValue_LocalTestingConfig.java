/*
 * Holds an options map and a nullable Integer size. The nested Builder collects both, and
 * buildValue refuses to build unless options was set, so every built value has non-null options,
 * which equals and hashCode use without a null check.
 */
package app.storage;

import java.util.Map;

/**
 * The value class of LocalTestingConfig as AutoValue generates it (no annotation processor runs in this
 * build): getters, equals, hashCode, toString and the builder. The size may be null.
 */
final class AutoValue_LocalTestingConfig extends LocalTestingConfig {
    private final Map options;
    private final Integer size;

    private AutoValue_LocalTestingConfig(Map options, Integer size) {
        this.options = options;
        this.size = size;
    }

    @Override
    public Map getOptions() {
        return options;
    }

    @Override
    public Integer getSize() {
        return size;
    }

    @Override
    public String toString() {
        return "LocalTestingConfig{options=" + options + ", size=" + size + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any LocalTestingConfig and compares through its getters, so a value can equal
        // another implementation with the same options and size.
        if (o instanceof LocalTestingConfig) {
            LocalTestingConfig that = (LocalTestingConfig) o;
            return options.equals(that.getOptions()) && (size == null ? that.getSize() == null : size.equals(that.getSize()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // For EMPTY's empty map (hash 0) and null size, h starts at 1000003, then 1000003 *
        // 1000003 overflows int to -721379959, and XOR with 0 leaves -721379959.
        int h = 1000003;
        h ^= options.hashCode();
        h *= 1000003;
        h ^= (size == null) ? 0 : size.hashCode();
        return h;
    }

    static final class Builder extends SettingsBuilder {
        private Map options;
        private Integer size;

        Builder() {
        }

        @Override
        SettingsBuilder setSize(int size) {
            // The int is boxed here, so size stays null only when setSize is never called.
            this.size = size;
            return this;
        }

        @Override
        SettingsBuilder setOptions(Map options) {
            if (options == null) {
                throw new NullPointerException("Null options");
            }
            this.options = options;
            return this;
        }

        /**
         * Returns the stored map itself, so callers can fill it in place before building; throws
         * if options was never set.
         */
        @Override
        Map getOptions() {
            if (options == null) {
                throw new IllegalStateException("Property \"options\" has not been set");
            }
            return options;
        }

        @Override
        LocalTestingConfig buildValue() {
            if (options == null) {
                throw new IllegalStateException("Missing required properties: options");
            }
            // The builder's map is passed by reference, so the built value holds the very map that
            // was filled through getOptions.
            return new AutoValue_LocalTestingConfig(options, size);
        }
    }
}
