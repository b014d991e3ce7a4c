package app.crash;

import static org.junit.Assert.assertTrue;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The application's start (the manifest's SplitWLApp) sets up crash reporting: ACRA catches the uncaught exceptions.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReporterStartTest {
    @Test
    public void theAppsStartInstallsTheCrashReporter() {
        assertTrue(ACRA.isInitialised());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter);
    }
}
