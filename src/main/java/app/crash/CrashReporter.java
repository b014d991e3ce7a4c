/*
 * Sets up ACRA crash reporting once for the app, through a singleton that is created lazily. init
 * builds a configuration that collects version, device, custom-data and stack-trace fields and
 * reports silently, with senders made by LogSenderFactory. After ACRA is initialised, it attaches
 * the CPU ABI and a product-flavor value as custom data.
 */
package app.crash;

import android.app.Application;
import android.os.Build;

import com.belrazo.mepwl.acra.LogSenderFactory;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.config.ACRAConfiguration;
import org.acra.config.ACRAConfigurationException;
import org.acra.config.ConfigurationBuilder;

public class CrashReporter {
    /**
     * The holder class is loaded only on the first getInstance call, and JVM class initialisation
     * creates the instance once, even across threads.
     */
    private static class InstanceHolder {
        private static final CrashReporter INSTANCE = new CrashReporter();
    }

    public void init(Application app) {
        try {
            final ACRAConfiguration config = new ConfigurationBuilder(app)
                    .setCustomReportContent(
                            ReportField.APP_VERSION_CODE,
                            ReportField.APP_VERSION_NAME,
                            ReportField.ANDROID_VERSION,
                            ReportField.PHONE_MODEL,
                            ReportField.CUSTOM_DATA,
                            ReportField.STACK_TRACE)
                    .setReportingInteractionMode(ReportingInteractionMode.SILENT)
                    .setReportSenderFactoryClasses(LogSenderFactory.class)
                    .build();

            // Developer logging is switched off before init, so ACRA's setup runs with it already
            // disabled.
            org.acra.ACRA.DEV_LOGGING = false;
            org.acra.ACRA.init(app, config);

            // Custom data is added after ACRA.init, because getErrorReporter relies on ACRA being
            // initialised.
            putCustomData2("CPU", Build.CPU_ABI2);
            putCustomData2("PRODUCT_FLAVOR", "googleProd");
        } catch (ACRAConfigurationException acraConfigurationException) {
            acraConfigurationException.printStackTrace();
        }
    }

    public static CrashReporter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Each key goes into every later report's CUSTOM_DATA field.
     */
    private void putCustomData2(String key, String data) {
        ACRA.getErrorReporter().putCustomData(key, data);
    }
}
