/*
 * Maps a request code to the Android permissions behind it and skips the system prompt when all of
 * them are already held. Otherwise it asks through the host fragment or activity and parks the
 * callback under that code. When the host forwards the result, the parked callback is removed and
 * told of success; on a denial, a RationaleCallback is told whether a rationale may still be
 * shown. A requester built to finish its activity does so when a denial leaves nothing that can be
 * asked again.
 */
package permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.SparseArray;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Asks for the runtime permissions behind a request code (20130 contacts, 20150/20160/20220 files,
 * 20151 images, 20152 videos, 20170/20290 camera, 20171 camera and microphone, 20180 location, 20190
 * microphone) on behalf of an activity or fragment, and calls back once all are granted. The host
 * passes its onRequestPermissionsResult to {@link #handleRequestPermissionsResult}.
 */
public class PermissionRequester<T> {

    public interface PermissionCallback {
        void onPermissionResult(int requestCode);
    }

    /** Also told when a permission is denied; showRationale is false once the user chose "don't ask again". */
    public interface RationaleCallback extends PermissionCallback {
        void onRationaleResult(int requestCode, boolean showRationale);
    }

    /**
     * The factories bound the host to a Fragment or an activity type, and the casts in
     * requestPermissionsIfNeeded and activity() rely on that.
     */
    private final T host;
    private final boolean finishOnDismiss;
    /**
     * Callbacks waiting for a system result, keyed by request code; a second request under the
     * same code before the first result replaces the earlier callback.
     */
    private final SparseArray<PermissionCallback> pending = new SparseArray<>();

    private PermissionRequester(T host, boolean finishOnDismiss) {
        this.host = host;
        this.finishOnDismiss = finishOnDismiss;
    }

    public static <T extends FragmentActivity> PermissionRequester<T> createForDialogHost(T activity) {
        return new PermissionRequester<>(activity, false);
    }

    /** The activity finishes when a permission it needs is refused for good. */
    public static <T extends AppCompatActivity> PermissionRequester<T> createForAppCompatFinishOnDismiss(T activity, boolean finish) {
        return new PermissionRequester<>(activity, finish);
    }

    public static <T extends Fragment> PermissionRequester<T> createForFragmentHost(T fragment) {
        return new PermissionRequester<>(fragment, false);
    }

    public static <T extends Fragment> PermissionRequester<T> createForSupportFragment(T fragment) {
        return new PermissionRequester<>(fragment, false);
    }

    public static <T extends Fragment> PermissionRequester<T> createForFragment(T fragment) {
        return new PermissionRequester<>(fragment, false);
    }

    /**
     * An empty list yields true, so a code that maps to no permissions calls back at once.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    static String[] permissionsFor(int requestCode) {
        // From Android 13 (TIRAMISU) on, reading images and videos needs the media permissions
        // instead of external storage.
        boolean media = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
        switch (requestCode) {
            case 20130:
                return new String[]{Manifest.permission.READ_CONTACTS};
            case 20151:
                return new String[]{media ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE};
            case 20152:
                return new String[]{media ? Manifest.permission.READ_MEDIA_VIDEO : Manifest.permission.READ_EXTERNAL_STORAGE};
            case 20150:
            case 20160:
            case 20220:
                // On Android 13 and later the file codes need no permission: the empty array makes
                // hasPermissions true, so code 20150, for example, calls back without a prompt.
                return media ? new String[0]
                        : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            case 20170:
            case 20290:
                return new String[]{Manifest.permission.CAMERA};
            case 20171:
                return new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
            case 20180:
                return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            case 20190:
                return new String[]{Manifest.permission.RECORD_AUDIO};
            default:
                // Unknown codes also map to no permissions and are granted at once.
                return new String[0];
        }
    }

    public void requestForCode(Context context, int requestCode, PermissionCallback callback) {
        requestPermissionsIfNeeded(context, permissionsFor(requestCode), requestCode, callback);
    }

    public void requestPermission(Context context, int requestCode, PermissionCallback callback) {
        requestForCode(context, requestCode, callback);
    }

    /** Calls back at once when all are held; otherwise asks and calls back from the result. */
    public void requestPermissionsIfNeeded(Context context, String[] permissions, int requestCode, PermissionCallback callback) {
        if (hasPermissions(context, permissions)) {
            if (callback != null) {
                callback.onPermissionResult(requestCode);
            }
            return;
        }
        // A null callback is stored too, which still lets the result be recognised as pending.
        pending.put(requestCode, callback);
        if (host instanceof Fragment) {
            ((Fragment) host).requestPermissions(permissions, requestCode);
        } else {
            ActivityCompat.requestPermissions((Activity) host, permissions, requestCode);
        }
    }

    public void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for codes this requester did not ask for are ignored and leave the other pending
        // requests untouched.
        if (pending.indexOfKey(requestCode) < 0) {
            return;
        }
        PermissionCallback callback = pending.get(requestCode);
        // The entry is removed before any callback runs, so a callback that asks again under the
        // same code is parked afresh, not lost.
        pending.remove(requestCode);
        // An empty result, as when the request is interrupted, counts as denied with no rationale.
        boolean granted = grantResults.length > 0;
        boolean showRationale = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                // The flag is true if any denied permission may still be explained; camera denied
                // with "don't ask again" plus microphone denied normally gives true.
                showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity(), permissions[i]);
            }
        }
        if (granted) {
            if (callback != null) {
                callback.onPermissionResult(requestCode);
            }
            return;
        }
        if (callback instanceof RationaleCallback) {
            ((RationaleCallback) callback).onRationaleResult(requestCode, showRationale);
        }
        // With finishOnDismiss set, the activity finishes only when no denied permission can be
        // asked again, and this includes an empty result.
        if (finishOnDismiss && !showRationale) {
            activity().finish();
        }
    }

    /** Opens this app's page in the system settings, where refused permissions can be granted. */
    public void openAppSettings() {
        Activity activity = activity();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    private Activity activity() {
        // requireActivity throws when the fragment is not attached, so results and the settings
        // call need an attached fragment host.
        return host instanceof Fragment ? ((Fragment) host).requireActivity() : (Activity) host;
    }
}
