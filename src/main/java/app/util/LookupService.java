/*
 * Lookup contract: checks availability per entity, matches keys and looks up values by key.
 */
package app.util;

public interface LookupService {
    boolean isAvailable(String entity);

    boolean matchesKey(String key, String entity);

    String lookupValue(String key);
}
