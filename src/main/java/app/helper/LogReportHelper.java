/*
 * Gathers app and device details and hands them, with a timestamped subject, to
 * LogExporter.emailLogs. The version name comes from PackageManager and the build number from
 * AndroidUtils. Either value, when missing or empty, falls back to a fixed value, including when
 * the package lookup throws, so the report always has both fields.
 */
package app.helper;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.belrazo.binder.ui.util.AndroidUtils;

import java.text.SimpleDateFormat;

import app.kit.ApplicationDelegate;
import app.util4.LogExporter;
import app.res.StringRes;

public class LogReportHelper {

    public static void sendLogs(Activity activity, String email) {
        String versionName = "";
        String buildNumber = "";

        final PackageManager manager = activity.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
            versionName = info.versionName;

            buildNumber = AndroidUtils.getBuildNumber(activity);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(versionName))
            versionName = "6.1.0";

        if (TextUtils.isEmpty(buildNumber))
            buildNumber = String.valueOf(240204);

        String subject = "Examplesoft Production Logs At: ";
        // The timestamp uses the device's default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss.SSS");
        subject += sdf.format(System.currentTimeMillis());

        // Each line has the form "Label: [value]" followed by a newline, giving five lines in the
        // body.
        String text = "";
        text += String.format("Product Name: [%s]\n", ApplicationDelegate.getStringResource(StringRes.product_name));
        text += String.format("Product Version: [%s]\n", versionName);
        text += String.format("Product Build Number: [%s]\n", buildNumber);
        text += String.format("Device: [%s]\n", Build.MODEL);
        text += String.format("OS Version: [%s]\n", Build.VERSION.RELEASE);

        LogExporter.emailLogs(activity, subject, text, email);
    }

    public static void sendLogsDefault(Activity activity) {
        sendLogs(activity, null);
    }

}
