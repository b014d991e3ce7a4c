/*
 * Holds an options map and a size as an immutable AutoValue value; newBuilder presets the options
 * to a new empty HashMap, and EMPTY is built from it.
 */
package app.storage;

import com.google.auto.value.AutoValue;

import java.util.HashMap;
import java.util.Map;

@AutoValue
public abstract class LocalTestingConfig {

    public static final LocalTestingConfig EMPTY = newBuilder().build();

    static SettingsBuilder newBuilder() {
        SettingsBuilder builder = new AutoValue_LocalTestingConfig.Builder();
        builder.setOptions(new HashMap());
        return builder;
    }

    public abstract Map getOptions();

    public abstract Integer getSize();

}
