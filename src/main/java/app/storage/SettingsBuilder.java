package app.storage;

import com.google.auto.value.AutoValue;

import java.util.Collections;
import java.util.Map;

@AutoValue.Builder
abstract class SettingsBuilder {

    abstract SettingsBuilder setSize(int value);

    abstract SettingsBuilder setOptions(Map value);

    abstract Map getOptions();

    /**
     * Wraps the options in an unmodifiable view before building, so the built LocalTestingConfig cannot
     * have its map changed through its getter.
     */
    final LocalTestingConfig build() {
        Map copy = Collections.unmodifiableMap(getOptions());
        setOptions(copy);
        return buildValue();
    }

    abstract LocalTestingConfig buildValue();

}
