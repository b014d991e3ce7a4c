package app.splitinstall;

import java.util.Set;

/**
 * Supplies a set of split names.
 */
public interface SplitNamesProvider {
    /**
     * Returns the names.
     */
    Set getNames();
}
