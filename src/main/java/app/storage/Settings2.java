package app.storage;

import com.google.auto.value.AutoValue;

import java.util.HashMap;
import java.util.Map;

@AutoValue
public abstract class Settings2 {

    /**
     * Shared instance with an empty options map; building it needs no size to be set.
     */
    public static final Settings2 EMPTY = newBuilder().build();

    static SettingsBuilder newBuilder() {
        SettingsBuilder builder = new AutoValue_Settings2.Builder();
        // Every builder starts with its own empty map, so build never wraps a missing map.
        builder.setOptions(new HashMap());
        return builder;
    }

    public abstract Map getOptions();

    public abstract Integer getSize();

}
