/*
 * Wraps a Context's package manager and app-ops service for label, info and permission lookups,
 * plus two caller checks. isCallerInstantApp answers for the current Binder caller and defers to
 * InstantAppChecker's cached answer when the caller is this process. isPackageForUid confirms that
 * a package name belongs to a uid.
 */
package app.packages;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;

import com.google.android.gms.common.util.PlatformVersion;

public class PackageHelper {
    protected final Context context;

    public CharSequence getAppLabel(String packageName) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getApplicationLabel(this.context.getPackageManager().getApplicationInfo(packageName, 0));
    }

    public boolean isCallerInstantApp() {
        // Outside a Binder transaction getCallingUid returns this process's own uid, so direct
        // local calls also take this branch.
        if (Binder.getCallingUid() == android.os.Process.myUid()) {
            return InstantAppChecker.isInstantApp(this.context);
        }
        // Querying another package's instant state by name needs API 26, so below O any foreign
        // caller is reported as not instant.
        if (PlatformVersion.isAtLeastO()) {
            String nameForUid = this.context.getPackageManager().getNameForUid(Binder.getCallingUid());
            // getNameForUid gives null for a uid with no known package, which is treated as not
            // instant.
            if (nameForUid != null) {
                return this.context.getPackageManager().isInstantApp(nameForUid);
            }
            return false;
        }
        return false;
    }

    public final boolean isPackageForUid(int i, String str) {
        // From KitKat, AppOpsManager.checkPackage throws SecurityException when the package does
        // not belong to the uid; returning normally means it does.
        if (PlatformVersion.isAtLeastKitKat()) {
            try {
                AppOpsManager appOpsManager = (AppOpsManager) this.context.getSystemService("appops");
                if (appOpsManager == null) {
                    // This NullPointerException is not caught by the SecurityException handler, so
                    // it propagates to the caller.
                    throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
                }
                appOpsManager.checkPackage(i, str);
                return true;
            } catch (SecurityException e) {
                return false;
            }
        }
        // Older versions scan the uid's packages linearly; a null name or an unknown uid (null
        // array) gives false.
        String[] packagesForUid = this.context.getPackageManager().getPackagesForUid(i);
        if (str != null && packagesForUid != null) {
            for (int index = 0; index < packagesForUid.length; index++) {
                if (str.equals(packagesForUid[index])) {
                    return true;
                }
            }
        }
        return false;
    }

    public PackageHelper(Context context) {
        this.context = context;
    }

    /**
     * Grants if either the current Binder caller or this process holds the permission.
     */
    public int checkSelfPermission(String str) {
        return this.context.checkCallingOrSelfPermission(str);
    }

    /**
     * Argument order follows PackageManager.checkPermission: permission name first, then package
     * name.
     */
    public int checkPermission(String str, String str2) {
        return this.context.getPackageManager().checkPermission(str, str2);
    }

    public ApplicationInfo getAppInfo(String str, int i) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getApplicationInfo(str, i);
    }

    public PackageInfo getPackageInfo(String str, int i) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getPackageInfo(str, i);
    }
}
