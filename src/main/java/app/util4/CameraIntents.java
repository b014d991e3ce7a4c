/*
 * Builds and launches camera, video-capture and crop intents from a fragment, so each result comes
 * back to that fragment's onActivityResult. Photo capture writes to a URI from FileUriUtils.
 * Before launch it grants read and write access on that URI to each package that resolves the
 * capture intent. Cropping hands a source URI to the Crop library, which produces a square image
 * of at most 400 by 400 in the cache directory. Context comes from the caller or from
 * ApplicationDelegate.
 */
package app.util4;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import app.kit.ApplicationDelegate;

import java.io.File;
import java.util.List;

public class CameraIntents {

    public static String pendingPath;

    /**
     * The output is always the same "cropped" file in the cache directory, so each crop replaces
     * the previous one. The result arrives under the request code Crop.REQUEST_CROP.
     */
    public static void cropImage(Context context, Fragment fragment, Uri source) {
        File outputFile = new File(context.getCacheDir(), "cropped");
        fragment.startActivityForResult(com.soundcloud.android.crop.Crop.of(source, Uri.fromFile(outputFile)).asSquare().withMaxSize(400, 400).getIntent(context), com.soundcloud.android.crop.Crop.REQUEST_CROP);
    }

    public static boolean isActivityAvailable(Context context, String action) {
        final Intent intent = new Intent(action);
        // Counts activities that match the bare action under the default category, and reports
        // true when there is at least one.
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    public static void takePicture(Fragment fragment, int requestId) {
        Context context = ApplicationDelegate.getContext();
        // The file name is fixed, so each capture overwrites the last picture at this path.
        File file = new File(ApplicationDelegate.getDataPath(), "taken_picture.jpg");
        Uri uri = FileUriUtils.getFileUri(ApplicationDelegate.getContext(), file);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        // The output URI travels as an extra, not as the intent's data. For that reason each
        // resolved camera package also gets an explicit grant, on top of the flags added below.
        final List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : list) {
            context.grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        fragment.startActivityForResult(intent, requestId);
    }

    /**
     * Does the same setup as takePicture but for a file the caller chooses, and returns the intent
     * so the caller can launch it.
     */
    public static Intent createCaptureIntent(File file) {
        Context context = ApplicationDelegate.getContext();
        Uri uri = FileUriUtils.getFileUri(ApplicationDelegate.getContext(), file);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        final List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : list) {
            context.grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        return intent;
    }

    /**
     * Returns silently when the fragment is null or when no activity handles video capture. No
     * output URI is given, so the handling app chooses where to store the video.
     */
    public static void startVideoCapture(Fragment fragment, int requestId) {
        if (fragment == null) {
            return;
        }

        if (!isActivityAvailable(ApplicationDelegate.getContext(), MediaStore.ACTION_VIDEO_CAPTURE)) {
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        fragment.startActivityForResult(intent, requestId);

        // Re-enables user interaction only after a launch; the early returns above leave it
        // unchanged.
        ApplicationDelegate.getInstance().setUserInteractionEnabled(true);
    }

    /**
     * Wraps the path as a file-scheme URI before cropping.
     */
    public static void cropImageFromPath(Context context, Fragment  fragment, String path) {
        cropImage(context, fragment, Uri.fromFile(new File(path)));
    }

}
