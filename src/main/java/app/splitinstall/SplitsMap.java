/*
 * Lookup from module name to a map of language key to split name, filled by SplitsMapBuilder.
 * getSplitsForLanguages returns, for every module in the map, the set of split names whose key is
 * in the given collection.
 */
package app.splitinstall;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class SplitsMap {
    private final Map splitsByModule;

    SplitsMap(Map map, SplitsMapMarker splitsMapMarker) {
        this.splitsByModule = map;
    }

    public final Map getSplitsForLanguages(Collection collection) {
        HashMap map = new HashMap();
        for (String str : (Set<String>) this.splitsByModule.keySet()) {
            if (!this.splitsByModule.containsKey(str)) {
                map.put(str, Collections.emptySet());
            } else {
                HashSet hashSet = new HashSet();
                for (Map.Entry entry : (Set<Map.Entry>) ((Map) this.splitsByModule.get(str)).entrySet()) {
                    // Example: module "base" mapped to {"en": "base.en", "fr": "base.fr"} with
                    // languages ["fr"] gives {"base": {"base.fr"}}; a module without matches gets
                    // an empty set.
                    if (collection.contains(entry.getKey())) {
                        hashSet.add((String) entry.getValue());
                    }
                }
                // Each inner set is unmodifiable, but the returned outer HashMap is a fresh map
                // the caller may change.
                map.put(str, Collections.unmodifiableSet(hashSet));
            }
        }
        return map;
    }
}
