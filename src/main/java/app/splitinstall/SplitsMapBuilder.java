package app.splitinstall;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Collects split names by module, then by language.
 */
public final class SplitsMapBuilder {
    private final Map languageSplits = new HashMap();

    public final SplitsMapBuilder addSplit(String moduleName, String language, String split) {
        // The inner map is created on first use of a module.
        if (!this.languageSplits.containsKey(moduleName)) {
            this.languageSplits.put(moduleName, new HashMap());
        }
        ((Map) this.languageSplits.get(moduleName)).put(language, split);
        return this;
    }

    /**
     * Returns read-only copies, so later adds leave a built map unchanged.
     */
    public final SplitsMap build() {
        HashMap map = new HashMap();
        for (Map.Entry entry : (Set<Map.Entry>) this.languageSplits.entrySet()) {
            map.put((String) entry.getKey(), Collections.unmodifiableMap(new HashMap((Map) entry.getValue())));
        }
        return new SplitsMap(Collections.unmodifiableMap(map), null);
    }
}
