/*
 * Has no members; the private constructor keeps it from being instantiated.
 */
package app.splitinstall;

public final class SplitInstallUtil {
    private SplitInstallUtil() {
    }
}
