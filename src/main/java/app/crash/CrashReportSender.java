/*
 * Implements an ACRA report sender that saves each crash locally. send writes the report text to
 * lastcrash.exception in a report directory, dumps logcat to log.txt in the app files directory,
 * and then appends that log to the same crash file. When no directory is given, the report
 * directory is files/binder.data, created on demand.
 */
package app.crash;

import android.content.Context;
import android.text.TextUtils;

import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.IOUtilsCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import app.util4.LogcatDumper;

import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

public class CrashReportSender implements ReportSender {

    private final Context context;
    private String reportDir;

    public CrashReportSender(final Context context) {
        // Passing null selects the default directory under the app files directory.
        this(context, null);
    }

    public CrashReportSender(final Context context, String reportDir) {
        this.context = context;
        this.reportDir = reportDir;
        if (reportDir == null) {
            this.reportDir = getReportDir(context);
        }
    }

    private String getReportDir(Context context) {
        // mkdirs runs only when the path is missing, and its result is not checked, so the path is
        // returned even if creation failed.
        File f = new File(context.getFilesDir(), "binder.data");
        if (!f.exists()) {
            f.mkdirs();
        }
        return f.getAbsolutePath();
    }

    private void copyFile(File src, File dst) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(src);

            // The whole source file is read into one buffer sized by available().
            byte[] b = new byte[in.available()];
            in.read(b);
            // The true flag appends, so the log ends up after the report text already in dst.
            FileUtilsCompat.writeByteArrayToFile(dst, b, true);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtilsCompat.closeQuietly(in);
        }
    }

    @Override
    public void send(Context context, CrashReportData crashReportData) throws ReportSenderException {
        if (crashReportData == null) {
            return;
        }

        // An empty directory path disables saving entirely.
        if (TextUtils.isEmpty(reportDir)) {
           return;
        }

        File crashDir = new File(reportDir);
        File crashLogFile = new File(crashDir, "lastcrash.exception");
        String strContent = crashReportData.toString();

        // write logs
        File log = new File(context.getFilesDir(), "log.txt");
        try {
            // An empty report string is not written, but the logcat dump still runs.
            if (!TextUtils.isEmpty(strContent)) {
                FileUtilsCompat.write(crashLogFile, strContent + "\r\n", "UTF-8");
            }
            LogcatDumper.dumpTo(log);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // append the log to the crash file
        if (log.exists()) {
            copyFile(log, crashLogFile);
        }
    }
}
