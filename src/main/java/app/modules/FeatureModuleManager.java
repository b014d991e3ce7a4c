package app.modules;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.modules.api.FeatureModule;

/**
 * The feature modules loaded so far, by their service type, and the listeners that install and
 * resume them.
 */
public class FeatureModuleManager {

    public enum State { INSTALLED, FAILED }

    public interface Callback {
        void onStateChanged(State state);
    }

    public interface ResumeListener {
        void installSplitCompat(Context context);
    }

    public interface ModuleRequestListener {
        void onRequest(String name, Callback callback);
    }

    private static final Map<Class, FeatureModule> modules = new HashMap<>();
    private static ResumeListener resumeListener;
    private static ModuleRequestListener requestListener;

    public static void setResumeListener(ResumeListener listener) {
        resumeListener = listener;
    }

    public static void setRequestListener(ModuleRequestListener listener) {
        requestListener = listener;
    }

    /** The listener that installs requested modules; null when none is set. */
    public static ModuleRequestListener getInstaller() {
        return requestListener;
    }

    public static void request(String name, Callback callback) {
        if (requestListener != null) {
            requestListener.onRequest(name, callback);
        }
    }

    /**
     * A module is named by its split ("QRScanner") or by the class name of its service type; an
     * unknown name has no provider.
     */
    public static Class getServiceType(String name) {
        if ("QRScanner".equals(name)) {
            return app.qrmodule.QrScanModule.class;
        }
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return FeatureModule.class;
        }
    }

    public static FeatureModule getModule(Class serviceType) {
        return modules.get(serviceType);
    }

    public static void putModule(String name, FeatureModule module) {
        modules.put(getServiceType(name), module);
    }
}
