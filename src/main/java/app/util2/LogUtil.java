/*
 * Static wrappers that send a tag and message to the native tracer at info, error or warn level;
 * no formatting or filtering happens here.
 */
package app.util2;

import com.belrazo.mxtracer.MXLogLevel;
import com.belrazo.mxtracer.MXTracer;

public class LogUtil {

    static public void logInfo(String tag, String message) {
        MXTracer.outputNativeLog(tag, MXLogLevel.Info, message);
    }

    static public void logError(String tag, String message) {
        MXTracer.outputNativeLog(tag, MXLogLevel.Error, message);
    }

    static public void logWarn(String tag, String message) {
        MXTracer.outputNativeLog(tag, MXLogLevel.Warn, message);
    }
}
