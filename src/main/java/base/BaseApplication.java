package base;

import android.app.Application;

import app.modules.FeatureModuleManager;

/**
 * The application's base: a feature module asked for is handed to the module request listener.
 */
public abstract class BaseApplication extends Application {

    public void installModule(String moduleName, FeatureModuleManager.Callback listener) {
        FeatureModuleManager.request(moduleName, listener);
    }
}
