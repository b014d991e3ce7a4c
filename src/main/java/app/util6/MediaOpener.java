/*
 * Opens audio and video URIs. First it tries this app's own player through a custom action bound
 * to its own package. If nothing resolves, it falls back to ACTION_VIEW through a chooser of other
 * apps. On Android N and later, file URIs are wrapped through this package's FileProvider before
 * use. The public entry points only differ in how they fill the url and flag arguments of openUri,
 * and each returns whether an activity was started.
 */
package app.util6;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import util.StringUtils;

public class MediaOpener {
    /**
     * MATCH_DEFAULT_ONLY only matches activities declaring CATEGORY_DEFAULT, which is why openUri
     * adds that category before this check.
     */
    private static boolean canResolve(Context context, Intent intent) {
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * auto becomes the "auto_close" extra and mini becomes "show_mini_button". url is used only in
     * the fallback's .mov check.
     */
    private static boolean openUri(
            Context context, Uri uri, String url, String mime, boolean auto, boolean mini) {
        if (uri == null)
            return false;
        Intent intent = new Intent("com.belrazo.binder.player.action.VIEW");
        // Binding to this package means the custom action can only resolve to this app's own
        // player.
        intent.setPackage(context.getPackageName());
        intent.putExtra("extension", (String) null);
        intent.putExtra("auto_close", auto);
        intent.putExtra("show_mini_button", mini);

        // On Android N and later a file: URI cannot leave the app, so it is wrapped in a content
        // URI from this package's FileProvider and read/write access is granted. A null scheme
        // is left as it is.
        if (uri.getScheme() != null && uri.getScheme().startsWith("file") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".mxfileprovider", new File(uri.getPath()));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        intent.setDataAndType(uri, mime);

        // NEW_TASK is needed because context may not be an Activity, and Android requires this
        // flag to start an activity from a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (canResolve(context, intent)) {
            context.startActivity(intent);
            return true;
        } else {
            // The fallback intent is new and carries no extras from the first attempt; read access
            // to a FileProvider URI is granted on it again below.
            intent = new Intent(Intent.ACTION_VIEW);
            boolean suc = false;
            if ("video/*".equals(mime)
                    && (uri.getPath().toLowerCase().endsWith(".mov") || !StringUtils.isEmpty(url)
                            && url.endsWith(".mov"))) {
                suc = true;
                intent.setDataAndType(uri, "video/quicktime");
            }
            if (!suc)
                intent.setDataAndType(uri, mime);
            // The authority equals this provider only when the URI was wrapped above or was passed
            // in that form already.
            if ((context.getPackageName() + ".mxfileprovider").equals(uri.getAuthority()))
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return showChooser(context, intent);
        }
    }

    /**
     * An empty url returns false without trying. auto is passed as the mini flag, auto_close is
     * always false, and no url is given, so only the parsed path is checked for .mov.
     */
    public static boolean openVideo(Context context, String url, boolean auto) {
        if (TextUtils.isEmpty(url))
            return false;
        return openUri(context, Uri.parse(url), null, "video/*", false, auto);
    }

    /**
     * Returns false when no other app can handle the target; packages whose name contains
     * "com.belrazo" are excluded.
     */
    private static boolean showChooser(Context context, Intent target) {
        if (target == null) {
            return false;
        }
        // One clone of the target is built per resolving app. With apps A, B and C, A becomes the
        // chooser's main intent and B and C go into EXTRA_INITIAL_INTENTS.
        List<Intent> intents = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> apps = pm.queryIntentActivities(target, 0);
        if (apps != null && !apps.isEmpty()) {
            for (ResolveInfo app : apps) {
                Intent intent = (Intent) target.clone();
                if (!TextUtils.isEmpty(app.activityInfo.packageName)) {
                    if (!app.activityInfo.packageName.contains("com.belrazo")) {
                        intent.setPackage(app.activityInfo.packageName);
                        intents.add(intent);
                    }
                }
            }
            if (intents.isEmpty()) {
                return false;
            }
            // remove(0) takes the first intent out, so it is not listed twice.
            Intent chooserIntent = Intent.createChooser(intents.remove(0), null);
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            chooserIntent
                    .putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[0]));
            context.startActivity(chooserIntent);
            return true;
        } else {
            return false;
        }
    }

    /**
     * auto_close is always false, and auto is passed as the mini flag.
     */
    public static boolean openAudio(Context context, Uri uri, boolean auto) {
        return openUri(context, uri, null, "audio/*", false, auto);
    }

    /**
     * name fills the url slot, so a name ending in ".mov" can select video/quicktime in the
     * fallback. manual becomes auto_close and videoLooping becomes show_mini_button.
     */
    public static boolean openVideoWithUri(Context context, Uri uri, String name, boolean manual, boolean videoLooping) {
        if (uri == null) {
            return false;
        }
        return openUri(context, uri, name, "video/*", manual, videoLooping);
    }


}
