/*
 * Keeps a static facade that sends tagged log messages at numeric levels to a Logger set with
 * setLogger or, when none is set, to android.util.Log. The static level threshold mLevel filters
 * every message, and the format variants build their text through SLF4J's MessageFormatter before
 * taking the same path. setLogLevel also sets MXTracer's level, and setLogger also routes
 * MXTracer's native output into that Logger. All state is static, so every caller in the process
 * shares one level and one logger.
 */
package com.belrazo.util;

import com.belrazo.mxtracer.MXLogLevel;
import com.belrazo.mxtracer.MXTracer;
import com.belrazo.mxtracer.OnNativeLogListener;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

import logging.Logger;

public class Log {

    // Levels: 100 off, 200 error, 300 warn, 400 info, 500 debug, 600 verbose.
    private static int mLevel     = 400;
    /**
     * While this is null, log writes through android.util.Log instead.
     */
    private static Logger mLogger = null;

    /**
     * Prints only the five levels 200 to 600, both here and in the Logger branch below. A level
     * that passes isLoggable but matches no case, such as 100 or 450, prints nothing. The
     * Throwable overload is called only when tr is non-null.
     */
    private static void log(int level, String tag, String msg, Throwable tr) {

        if(isLoggable(level)) {

            // Print to the Android log if no logger set.
            if(null == mLogger) {

                switch (level) {

                    case 600:
                        if(null == tr) {

                            android.util.Log.v(tag, msg);

                        } else {

                            android.util.Log.v(tag, msg, tr);
                        }

                        break;

                    case 500:
                        if(null == tr) {

                            android.util.Log.d(tag, msg);

                        } else {

                            android.util.Log.d(tag, msg, tr);
                        }

                        break;

                    case 400:
                        if(null == tr) {

                            android.util.Log.i(tag, msg);

                        } else {

                            android.util.Log.i(tag, msg, tr);
                        }

                        break;

                    case 300:
                        if(null == tr) {

                            android.util.Log.w(tag, msg);

                        } else {

                            android.util.Log.w(tag, msg, tr);
                        }

                        break;

                    case 200:
                        if(null == tr) {

                            android.util.Log.e(tag, msg);

                        } else {

                            android.util.Log.e(tag, msg, tr);
                        }

                        break;
                }

            } else { // Otherwise, print to foreign logger.

                switch (level) {

                    case 600:
                        if(null == tr) {

                            mLogger.v(tag, msg);

                        } else {

                            mLogger.v(tag, msg, tr);
                        }

                        break;

                    case 500:
                        if(null == tr) {

                            mLogger.d(tag, msg);

                        } else {

                            mLogger.d(tag, msg, tr);
                        }

                        break;

                    case 400:
                        if(null == tr) {

                            mLogger.i(tag, msg);

                        } else {

                            mLogger.i(tag, msg, tr);
                        }

                        break;

                    case 300:
                        if(null == tr) {

                            mLogger.w(tag, msg);

                        } else {

                            mLogger.w(tag, msg, tr);
                        }

                        break;

                    case 200:
                        if(null == tr) {

                            mLogger.e(tag, msg);

                        } else {

                            mLogger.e(tag, msg, tr);
                        }

                        break;
                }
            }
        }
    }

    public static void d(String tag, String msg) {

        log(500, tag, msg, null);
    }

    public static void e(String tag, String msg) {

        log(200, tag, msg, null);
    }

    public static void i(String tag, String msg) {

        log(400, tag, msg, null);
    }

    public static void v(String tag, String msg) {

        log(600, tag, msg, null);
    }

    public static void w(String tag, String msg) {

        log(300, tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {

        log(500, tag, msg, tr);
    }

    public static void e(String tag, String msg, Throwable tr) {

        log(200, tag, msg, tr);
    }

    public static void i(String tag, String msg, Throwable tr) {

        log(400, tag, msg, tr);
    }

    public static void v(String tag, String msg, Throwable tr) {

        log(600, tag, msg, tr);
    }

    public static void w(String tag, String msg, Throwable tr) {

        log(300, tag, msg, tr);
    }

    /**
     * Checks the level before formatting so a dropped message costs no formatting. With format
     * "id={}" and args (7, ex), where ex is a Throwable, the tuple gives the message "id=7" and
     * the throwable ex, which log then passes on as tr.
     */
    private static void formatAndLog(int level, String tag, String format, Object... args) {

        if(isLoggable(level)) {

            FormattingTuple ft = MessageFormatter.arrayFormat(format, args);
            log(level, tag, ft.getMessage(), ft.getThrowable());
        }
    }

    /**
     * A call with exactly one Throwable after the message binds to the (tag, msg, tr) overload
     * instead, because Java prefers a non-varargs match.
     */
    public static void d(String tag, String format, Object... args) {

        formatAndLog(500, tag, format, args);
    }

    public static void e(String tag, String format, Object... args) {

        formatAndLog(200, tag, format, args);
    }

    public static void i(String tag, String format, Object... args) {

        formatAndLog(400, tag, format, args);
    }

    public static void v(String tag, String format, Object... args) {

        formatAndLog(600, tag, format, args);
    }

    public static void w(String tag, String format, Object... args) {

        formatAndLog(300, tag, format, args);
    }

    /**
     * Is logging enabled for a given log level.
     */
    public static boolean isLoggable(int level) {

        // The comparison is inclusive, so a lower number is more severe. With mLevel 400, a level
        // of 300 passes and 500 fails. Setting 100 blocks every level from 200 up.
        if(level <= mLevel) {

            return true;
        }

        return false;
    }

    public static void setLogLevel(int level) {

        mLevel = level;

        // 300 and 400 both map to MXTracer's Warn, and 500 maps to Info. For 600 or any other
        // value, mLevel is still updated but MXTracer keeps its previous level.
        switch (level) {

            case 100:

                MXTracer.setLogLevel(MXLogLevel.Off);
                break;

            case 200:

                MXTracer.setLogLevel(MXLogLevel.Error);
                break;

            case 300:
            case 400:

                MXTracer.setLogLevel(MXLogLevel.Warn);
                break;

            case 500:

                MXTracer.setLogLevel(MXLogLevel.Info);
                break;
        }
    }

    public static void setLogger(Logger logger) {

        mLogger = logger;

        if(null != logger) {

            // The listener reads the mLogger field at call time rather than the logger argument,
            // so a later setLoggerForUnitTest changes where native output goes. Native output
            // skips the mLevel check.
            MXTracer.setNativeLogListener(new OnNativeLogListener() {

                @Override
                public void onOutputLocalLog(String tag, MXLogLevel level, String log) {

                    switch (level) {

                        // Native Info is written at debug level. Any level other than Info, Warn
                        // and Error is dropped by the default case.
                        case Info:
                            mLogger.d(tag, log);
                            break;

                        case Warn:
                            mLogger.w(tag, log);
                            break;

                        case Error:
                            mLogger.e(tag, log);
                            break;

                        default:
                            break;
                    }
                }

            });

        } else {

            // Detaches the listener, so native output is no longer forwarded once the logger is
            // cleared.
            MXTracer.setNativeLogListener(null);
        }
    }

    /**
     * Shouldn't call it directly !!
     * For UnitTest only.
     */
    public static void setLoggerForUnitTest(Logger logger) {

        // Only swaps the field and never touches MXTracer, so a listener installed earlier stays
        // in place and now forwards to this logger.
        mLogger = logger;
    }
}
