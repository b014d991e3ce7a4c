/*
 * Component interface exposing the SplitInstallManager built by its wiring.
 */
package app.splitinstall;

public interface SplitInstallComponent {
    SplitInstallManager getManager();
}
