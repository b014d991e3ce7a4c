package app.splitinstall;

import java.util.Set;

import com.google.android.gms.tasks.Task;

/**
 * Installs split modules and reports their install state.
 */
public interface SplitInstallManager {
    /**
     * Returns the modules currently installed in the app.
     */
    Set<String> getInstalledModules();

    /**
     * Registers a listener for install state updates.
     *
     * @param listener the listener
     */
    void registerListener(SplitInstallUpdateListener listener);

    /**
     * Starts installing the modules and languages of a request.
     *
     * @param request the install request
     * @return a task with the install result
     */
    Task<Integer> startInstall(SplitInstallRequest request);
}
